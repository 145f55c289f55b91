package com.mivorio.dev455392.app1067059;

import com.mivorio.dev455392.app1067059.MetadataTask.PlaylistCallback;

/**
 * Routes metadata results for one audio item back to the owning activity.
 */
final class MetadataCallback implements PlaylistCallback {

	final Podcast39753 owner;
	final AudioItem item;

	MetadataCallback(Podcast39753 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String playlistUrl, int httpStatusCode) {
		// Only the status codes -3 and -1 remember the address
		if (httpStatusCode == -3 || httpStatusCode == -1) owner.lastBadHtml = playlistUrl;
		// The item's own title and description are shown without stream details.
		owner.showTrackInfo(item, StreamInfo.empty());
	}

	@Override
	public final void onStreamInfo(final StreamInfo info) { owner.showTrackInfo(item, info); }
}
