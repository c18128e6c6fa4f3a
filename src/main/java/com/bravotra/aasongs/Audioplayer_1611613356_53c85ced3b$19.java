package com.bravotra.aasongs;

import android.widget.Toast;

final class Audioplayer_1611613356_53c85ced3b$19 implements Runnable {
	final Audioplayer_1611613356_53c85ced3b this$0;

	Audioplayer_1611613356_53c85ced3b$19(Audioplayer_1611613356_53c85ced3b activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
