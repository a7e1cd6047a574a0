package com.dalnobex.baransongs.miido;

import android.widget.Toast;

final class Audio521004$19 implements Runnable {
	final Audio521004 audio;

	Audio521004$19(final Audio521004 Audio521004) {
		audio = Audio521004;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
