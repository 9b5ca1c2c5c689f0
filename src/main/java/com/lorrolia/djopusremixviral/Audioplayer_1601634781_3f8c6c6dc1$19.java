package com.lorrolia.djopusremixviral;

import android.widget.Toast;

/**
 * Failure path: dialog 3 is removed and a long toast is shown instead of the info dialog.
 */
final class Audioplayer_1601634781_3f8c6c6dc1$19 implements Runnable {
	final Audioplayer_1601634781_3f8c6c6dc1 outer;

	Audioplayer_1601634781_3f8c6c6dc1$19(Audioplayer_1601634781_3f8c6c6dc1 playlistActivity) {
		outer = playlistActivity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
