package com.lorrolia.djopusremixviral;

/**
 * Track fetch callback bound to one playlist item of the outer activity.
 */
final class Audioplayer_1601634781_3f8c6c6dc1$16 implements TrackFetcher.TrackCallback {
	final Audioplayer_1601634781_3f8c6c6dc1 outer;
	final AudioItem item;

	Audioplayer_1601634781_3f8c6c6dc1$16(Audioplayer_1601634781_3f8c6c6dc1 playlistActivity, AudioItem track) {
		outer = playlistActivity;
		item = track;
	}

	@Override
	public final void onTrackLoaded(Track track) {
		Audioplayer_1601634781_3f8c6c6dc1.access$2900(outer, item, track);
	}

	@Override
	public final void onTrackError(String errorMsg, int errorCode) {
		// Only these error codes keep their message
		if ((errorCode == -3) || (errorCode == -1)) {
			outer.trackErrorMessage = errorMsg;
		}
	}
}
