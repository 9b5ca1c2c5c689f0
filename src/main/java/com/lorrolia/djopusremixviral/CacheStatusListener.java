/*
 * Callback told when the download status for a URL changes; the outer interface only nests it.
 */
package com.lorrolia.djopusremixviral;

import com.lorrolia.djopusremixviral.CacheItem.DownloadStatus;

public interface CacheStatusListener {
	interface StatusListener {
		void onStatusChanged(String fromUrl, DownloadStatus status);
	}
}
