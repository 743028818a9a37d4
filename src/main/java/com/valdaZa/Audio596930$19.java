package com.valdaZa;

import android.widget.Toast;

/**
 * Failure path: closes progress dialog 3 and shows a long toast. No track-info field changes.
 */
final class Audio596930$19 implements Runnable {
	final Audio596930 owner;

	Audio596930$19(Audio596930 audio596930) {
		owner = audio596930;
	}

	@Override
	public final void run() {
		// Dismiss progress overlay for acquiring track info.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
