package com.valdaZa;

import android.widget.Toast;

final class Audio596932$19
		implements Runnable {
	final Audio596932 this$0;

	Audio596932$19(Audio596932 paramAudio) {
		this.this$0 = paramAudio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.this$0,
				R.string.unable_to_get_track_info, 1).show();
	}
}
