/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev455392.app1067059;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

	final Podcast39753 owner;

	TrackInfoFailedTask(Podcast39753 owner) { this.owner = owner; }

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
