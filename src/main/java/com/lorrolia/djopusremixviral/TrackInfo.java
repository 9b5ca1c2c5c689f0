/*
 * Immutable holder for the artist, details text and image URL that TrackFetcher.fetchInfo reads
 * from a track's JSON.
 */
package com.lorrolia.djopusremixviral;

/**
 * A track's info, read from its details URL.
 */
public class TrackInfo {
	public final String artist;
	public final String details;
	public final String imageUrl;

	public TrackInfo(String artist, String details, String imageUrl) {
		this.artist = artist;
		this.details = details;
		this.imageUrl = imageUrl;
	}
}
