/*
 * Receives fetched track details. It closes dialog 3 and clears the pending task, then fills the
 * owner's fields. Title and description come from the item, and artist, album and year come from
 * trackInfo. It then clears the item and opens dialog 2.
 */
package com.mivorio.dev455392.app1067059;

final class TrackInfoLoadedCallback implements TrackInfoListener {

	final Podcast39753 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast39753 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}
