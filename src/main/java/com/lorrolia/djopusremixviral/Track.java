/*
 * Immutable value that TrackFetcher builds from a cache broadcast's FROM_URI and TO_PATH extras.
 */
package com.lorrolia.djopusremixviral;

/**
 * A playlist track fetched through the audio cache: its URL and the local file that holds it.
 */
public class Track {
	public final String url;
	public final String path;

	public Track(String url, String path) {
		this.url = url;
		this.path = path;
	}
}
