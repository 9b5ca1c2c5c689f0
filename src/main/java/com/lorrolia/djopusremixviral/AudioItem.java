/*
 * Plain holder whose four public fields are set by the constructor and can be reassigned;
 * AudioService matches tracks by file.
 */
package com.lorrolia.djopusremixviral;

/**
 * One track of a playlist: its audio file URL, title, details link and track type.
 */
public class AudioItem {
	public String file;
	public String title;
	public String link;
	public String type;

	public AudioItem(String file, String title, String link, String type) {
		this.file = file;
		this.title = title;
		this.link = link;
		this.type = type;
	}
}
