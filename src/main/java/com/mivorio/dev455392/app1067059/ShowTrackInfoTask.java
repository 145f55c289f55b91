/*
 * Shows track info using only the item's own title and description. It closes dialog 3, clears the
 * owner's pending task and item, blanks the stream fields, resets scrolling and then opens dialog
 * 2.
 */
package com.mivorio.dev455392.app1067059;

final class ShowTrackInfoTask implements Runnable {

	final Podcast39753 owner;
	final AudioItem item;

	ShowTrackInfoTask(Podcast39753 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearTrackInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
