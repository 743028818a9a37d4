package com.valdaZa;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched
 */
final class Audio596935$19 implements Runnable {

	final Audio596935 activity;

	Audio596935$19(Audio596935 activity) {
	    this.activity = activity;
	}

	@Override
	public final void run() {				
		// Dialog 3 is removed so it does not stay open after the failure.
		activity.removeDialog(3);

	 	Toast.makeText(activity
	 			, R.string.unable_to_get_track_info
				, Toast.LENGTH_LONG).show(); 
	}
}
