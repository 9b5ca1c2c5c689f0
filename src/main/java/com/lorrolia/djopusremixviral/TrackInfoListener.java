/*
 * Single-method callback to which TrackFetcher.fetchInfo posts a successful result.
 */
package com.lorrolia.djopusremixviral;

/**
 * Receives the info read for a track, on the main thread.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
