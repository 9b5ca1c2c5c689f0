/*
 * Holds the mutable record a cache map keeps for one URL: local path, temporary path, download
 * status, progress and a pinned flag.
 */
package com.lorrolia.djopusremixviral;

/**
 * One entry of an AudioCacheMap: the URL, where its file is kept, and how its download stands.
 */
public class CacheItem {
	public enum DownloadStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public final String url;
	/**
	 * Paths start as empty strings, not null.
	 */
	public String path = "";
	public String tempPath = "";
	public DownloadStatus status = DownloadStatus.READY;
	public int progress;
	public boolean pinned;

	CacheItem(String url) {
		this.url = url;
	}

	/**
	 * Stands for a URL that has no entry.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
