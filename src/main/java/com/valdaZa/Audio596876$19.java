package com.valdaZa;

import android.widget.Toast;

/**
 * Failure path: closes progress dialog 3 and shows a long toast. No track-info field changes.
 */
final class Audio596876$19 implements Runnable {
	final Audio596876 owner;

	Audio596876$19(Audio596876 audio596876) {
		owner = audio596876;
	}

	@Override
	public final void run() {
		// Dismiss progress overlay for acquiring track info.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
