/*
 * Runs a started and bound Android service that keeps an in-memory AudioCacheMap of downloaded
 * audio files for one named cache file at a time. It starts the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services, and turns their local broadcasts into status
 * changes on the current map and AudioCache broadcasts for listeners. Each started download raises
 * activeDownloads and shows a foreground notification. Each settled pending download lowers the
 * count, and at zero the service saves if changed and leaves the foreground. Status changes flow
 * through cacheStatusRelay, which stamps lastChangeTime, and a save is due while that time is
 * newer than lastSaveTime. A static registry keyed by filename holds map objects, and
 * savingFilename and loadingFilename let a save or load be skipped when one with the same name is
 * already in flight.
 */
package com.lorrolia.djopusremixviral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lorrolia.djopusremixviral.CacheItem.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
	/**
	 * Holds the size limit that getMaxSize passes as the first constructor argument of every
	 * AudioCacheMap created here.
	 */
	private enum DataConstants {
		MAX_SIZE(1024)
		;

		public final int value;
		DataConstants(int v) {
			value = v;
		}
	}

	/** Static Cache Map caching between service restarts */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Handles FileDownloader broadcasts. An event counts as forCurrentCache only when its
	 * AUDIO_CACHE_FILENAME equals currentFilename. Other events still act on the current map when
	 * that map reports the URL as downloaded. The DOWNLOADED, CANCELLED and ERROR events lower
	 * activeDownloads for URLs that count, and when it reaches zero they save changes and leave
	 * the foreground.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String srcUrl;
			boolean forCurrentCache = false;
			String srcCacheFilename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.AUDIO_CACHE_FILENAME");

			// A missing filename extra leaves forCurrentCache false; equals is called on the
			// extra, so a null currentFilename cannot throw here.
			if(srcCacheFilename != null && srcCacheFilename.equals(currentFilename)) {
				forCurrentCache = true;
			}

			if("com.lorrolia.djopusremixviral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				srcUrl = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FROM_URI");
				if(srcUrl != null && srcUrl.length() > 0) {
					if(forCurrentCache || currentCache.isDownloaded(srcUrl)) {
						String destPath = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.TO_PATH");
						currentCache.setStatus(srcUrl, DownloadStatus.DOWNLOADING);
						// Recording the URL as pending lets later terminal events for another
						// cache file still lower the counter; addPending does not touch
						// activeDownloads, which rises only in showForegroundNotification.
						addPending(srcUrl);
						notifyDownloading(srcUrl, destPath);
					}
				}
			}

			if("com.lorrolia.djopusremixviral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				srcUrl = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FROM_URI");
				if(srcUrl != null && srcUrl.length() > 0) {
					// For another cache file whose URL the current map does not list as
					// downloaded, nothing changes on the current map and only the
					// AudioCacheUpdater hand-off below runs.
					if(!forCurrentCache && !currentCache.isDownloaded(srcUrl)) {
						;//continue below
					} else {
						String destPath = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.TO_PATH");
						currentCache.setPinned(srcUrl, true);
						currentCache.setStatus(srcUrl, DownloadStatus.DOWNLOADED);
						// Fires the PendingIntent that enqueueDownload attached; a cancelled
						// PendingIntent is swallowed so the pending and counter bookkeeping below
						// still runs.
						if(intent.getBooleanExtra("com.lorrolia.djopusremixviral.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrolia.djopusremixviral.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									//ignore
								}
							}
						}

						// For the current cache file the counter is lowered even if the URL was
						// never pending; for another file only a pending URL counts. Example: with
						// activeDownloads at 2, the first counted DOWNLOADED leaves 1 and nothing
						// else happens, and the second reaches 0, calls saveIfChanged and removes
						// the notification.
						boolean onFgNotification = true;
						if(!forCurrentCache && !isPending(srcUrl)) {
							onFgNotification = false;
						}
						// An emptied set is reset to null; addPending and isPending both accept
						// null.
						if(pendingUrls != null) {
							pendingUrls.remove(srcUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						notifyDownloaded(srcUrl, destPath);
						if (onFgNotification) {
							activeDownloads--;
							// More terminal events than started downloads clamp the count at zero
							// instead of letting it go negative, so the next
							// showForegroundNotification counts from 1.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A result for another cache file is passed to AudioCacheUpdater, started as a
					// foreground service with all original extras plus the file name, KEY and
					// PATH. AudioCacheUpdaterReceiver listens for that service's result actions.
					if(!forCurrentCache) {
						String destPath = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.TO_PATH");
						// All three strings must be non-empty, otherwise the update is not
						// started.
						if( srcCacheFilename != null && !srcCacheFilename.isEmpty()
							&& srcUrl != null && !srcUrl.isEmpty()
							&& destPath != null && !destPath.isEmpty()
						) {
							Intent updaterIntent = new Intent("com.lorrolia.djopusremixviral.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.lorrolia.djopusremixviral.extra.AUDIO_CACHE_FILENAME", srcCacheFilename);
							updaterIntent.putExtra("com.lorrolia.djopusremixviral.extra.KEY", srcUrl);
							updaterIntent.putExtra("com.lorrolia.djopusremixviral.extra.PATH", destPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.lorrolia.djopusremixviral.FileDownloader.broadcast.PROGRESS".equals(action)) {
				srcUrl = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FROM_URI");
				if(srcUrl != null && srcUrl.length() > 0) {
					if (forCurrentCache || currentCache.isDownloaded(srcUrl)) {
						long totalBytesDownloaded = intent.getLongExtra("com.lorrolia.djopusremixviral.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.lorrolia.djopusremixviral.extra.TOTAL_BYTES", 0);

						String destPath = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.TO_PATH");
						if(destPath == null) {
							destPath = "";
						}
						// Keeps only the file name for the notification text: it cuts after the
						// last '/' or, when there is none, the last backslash, so "music/a.opus"
						// shows as "a.opus" and a missing path shows as empty text.
						int destPos = destPath.lastIndexOf('/');
						if (destPos < 0) {
							destPos = destPath.lastIndexOf('\\');
						}
						if (destPos >= 0) {
							destPath = destPath.substring(destPos+1);
						}
						// The long byte counts are narrowed to int for setProgress. For example,
						// 2,000,000 of 5,000,000 bytes shows the bar 40% full.
						Notification notification = getNotificationBuilder()
								.setContentText(destPath)
								.setProgress((int) totalBytes, (int) totalBytesDownloaded, false)
								.build();
						// Uses the same id as the foreground notification, so each progress update
						// replaces that notification instead of adding a new one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.lorrolia.djopusremixviral.FileDownloader.broadcast.CANCELLED".equals(action)) {
				srcUrl = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FROM_URI");
				if (srcUrl != null && srcUrl.length() > 0) {
					if (!forCurrentCache && !currentCache.isDownloaded(srcUrl)) {
						;//ignore
					} else {
						// A cancel runs the same pending and counter steps as DOWNLOADED, but it
						// sends no DOWNLOADED broadcast and fires no autoplay.
						currentCache.setStatus(srcUrl, DownloadStatus.CANCELLED);

						boolean currentPending = true;
						if (!forCurrentCache && !isPending(srcUrl)) {
							currentPending = false;
						}
						if (currentPending) {
							if (pendingUrls != null) {
								pendingUrls.remove(srcUrl);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.lorrolia.djopusremixviral.FileDownloader.broadcast.ERROR".equals(action)) {
				srcUrl = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FROM_URI");
				if(srcUrl != null && srcUrl.length() > 0) {
					if (!forCurrentCache && !currentCache.isDownloaded(srcUrl)) {
						;//ignore
					} else {
						currentCache.setStatus(srcUrl, DownloadStatus.ERROR);
						// A non-empty ERROR_MESSAGE is rebroadcast as an AudioCache ERROR with the
						// text in the FILE extra; without one, notifyError sends an ERROR whose
						// FILE is empty.
						String errorDesc = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.ERROR_MESSAGE");
						if(errorDesc != null && errorDesc.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.lorrolia.djopusremixviral.extra.FILE", errorDesc);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							notifyError();
						}

						boolean currentPending = true;
						if (!forCurrentCache && !isPending(srcUrl)) {
							currentPending = false;
						}

						if (currentPending) {
							if (pendingUrls != null) {
								pendingUrls.remove(srcUrl);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results whose FILENAME equals savingFilename. Each of SAVED, CANCELLED and
	 * ERROR clears savingFilename so that name can be saved again, then starts any non-empty
	 * pendingLoadFilename. Only SAVED moves lastSaveTime, so after a cancel or an error
	 * hasUnsavedChanges keeps reporting changes.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorrolia.djopusremixviral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					// The receipt time counts as the save time. For example, a change stamped at
					// 1000 and SAVED received at 1500 leave no unsaved changes until a status
					// change after 1500.
					lastSaveTime = System.currentTimeMillis();
					notifySaved(filename);
					savingFilename = "";
					if(pendingLoadFilename != null && pendingLoadFilename.length()>0) {
						startLoader(pendingLoadFilename);
						// startLoader clears pendingLoadFilename itself when it starts that name;
						// this covers the case where it skipped because the same name was already
						// loading.
						pendingLoadFilename = "";
					}
				}
			} else if ("com.lorrolia.djopusremixviral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					notifyCancelled(filename);
					savingFilename = "";
					if(pendingLoadFilename != null && pendingLoadFilename.length()>0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} else if ("com.lorrolia.djopusremixviral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename)) {
					notifyError();
					savingFilename = "";
					if(pendingLoadFilename != null && pendingLoadFilename.length()>0) {
						startLoader(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results keyed by the URL in KEY. SAVED fires autoplay and always
	 * broadcasts DOWNLOADED, while any of the three results lowers activeDownloads only for a URL
	 * still in pendingUrls.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorrolia.djopusremixviral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.KEY");
				if(url != null && url.length()>0) {
					String path = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.PATH");
					if(intent.getBooleanExtra("com.lorrolia.djopusremixviral.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrolia.djopusremixviral.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								//ignore
							}
						}
					}

					// A URL that FileDownloaderReceiver already removed from pendingUrls on
					// DOWNLOADED is not pending here, so the same download is not subtracted from
					// activeDownloads twice.
					boolean onFgNotification = isPending(url);

					if(onFgNotification) {
						if(pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						notifyDownloaded(url, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						notifyDownloaded(url, path);
					}
				}
			} else if ("com.lorrolia.djopusremixviral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.KEY");
				if(url != null && url.length()>0) {
					if (isPending(url)) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.lorrolia.djopusremixviral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.KEY");
				if(url != null && url.length()>0) {
					if (isPending(url)) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes chosen by MERGE_AND_DELETE. A plain load is applied only
	 * when it is for currentFilename. A merge load, as started by loadIfNotFound, folds another
	 * file's registered map into the current one, deletes that file and marks its name not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
				if(filename != null && filename.length()>0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.lorrolia.djopusremixviral.extra.MERGE_AND_DELETE", false);
					boolean merged = false;
					if(mergeAndDelete) {
						if(filename != null && filename.length()>0 && !filename.equals(currentFilename)) {
							// The merge only happens when the registry already holds a map for filename. The
							// merged map then becomes current and is registered under currentFilename, not
							// under filename.
							AudioCacheMap map = AudioCacheService.getCacheMap(filename);
							if(map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = cacheStatusRelay;
								if(map != currentCache) {
									if(currentCache != null) {
										map.mergeFrom(currentCache);
									}
								}
								currentCache = map;
								registerCacheMap(currentFilename, currentCache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; FileDeleteTask deletes the file off this call,
								// and its callback ignores the result.
								File file = getFileStreamPath(filename);
								if(file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteFinished(boolean deleted) {
										}
									}).execute(file.getAbsolutePath());
								}
								// Writes notfound_<filename> into the service's SharedPreferences,
								// so later loadIfNotFound calls for this name start no merge load.
								markNotFound(AudioCacheService.this, filename);

								// Only the registry entry under the merged file's name is dropped;
								// the map object stays registered under currentFilename.
								if(filename != null && filename.length()>0 && cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}
								merged = true;
							}
						}

						// Stamping lastChangeTime marks the merged contents as unsaved, so the
						// next saveIfChanged writes them under currentFilename.
						if(merged) {
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
						}
					} else {
						// For currentFilename, switchCache with merge true takes the registered
						// map for that name and passes the previous current map to its mergeFrom.
						// If no map is registered, switchCache's startLoader call is skipped
						// because loadingFilename still equals this name at that point.
						if(filename.equals(currentFilename)) {
							switchCache(filename, true);
							if(filename.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
				// A cancel matters only for the load in progress, and it frees loadingFilename for
				// a new load.
				if(filename != null && filename.equals(loadingFilename)) {
					notifyCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileNotFound = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lorrolia.djopusremixviral.extra.MERGE_AND_DELETE", false);
				// A missing file in a merge load is marked not found so loadIfNotFound won't retry
				// it; in a plain load only the file being loaded reports an error.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileNotFound);
				} else {
					if(fileNotFound != null && fileNotFound.equals(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}
				}
			} else if ("com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.lorrolia.djopusremixviral.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are not broadcast and not marked, so a later
				// loadIfNotFound may start that merge load again.
				if(!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * An empty value means no file is chosen yet, and setCurrentFile then switches with merging.
	 * FileDownloader events are matched against this name.
	 */
	private String currentFilename = "";
	/**
	 * All public accessors delegate to this map. It is created in the constructor, replaced by
	 * switchCache and merge loads, and set to null in onDestroy, after which the accessors return
	 * their defaults.
	 */
	private AudioCacheMap currentCache;
	private CacheStatusListener.StatusListener externalStatusListener;
	/**
	 * savingFilename and loadingFilename hold the name whose save or load is in flight, or "" when
	 * none; they are set to "" as the receivers register in onCreate.
	 */
	private String savingFilename;
	private String loadingFilename;
	private String pendingLoadFilename = "";

	/**
	 * Both times are System.currentTimeMillis values and start at 0, so hasUnsavedChanges stays
	 * false until the first status change or merge.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private NotificationManager notificationManager;
	/**
	 * Counts started downloads that have not yet settled. It rises in showForegroundNotification
	 * and falls on each counted DOWNLOADED, CANCELLED or ERROR, and at zero the foreground
	 * notification is removed.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set in onCreate; every receiver registration and notify method uses it, so none of them work
	 * before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Given to every AudioCacheMap created here and reattached to maps taken from the registry. It
	 * turns a delete result into a DELETED broadcast, or into an ERROR broadcast whose message is
	 * built from a string resource with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String url, String fullPath, boolean deleted) {
			if(deleted) {
				notifyDeleted(url, fullPath);
			} else {
				String errorDesc = getString(R.string.unable_to_delete_file, fullPath);
				notifyErrorFor(url, errorDesc);
			}
		}
	};

	/**
	 * Attached as statusListener to the current map. Each status report stamps lastChangeTime,
	 * which makes hasUnsavedChanges true, then broadcasts STATUS_CHANGE and forwards to
	 * externalStatusListener when one is set.
	 */
	private CacheStatusListener.StatusListener cacheStatusRelay = new CacheStatusListener.StatusListener() {
		@Override
		public void onStatusChanged(String fromUrl, DownloadStatus status) {
			lastChangeTime = System.currentTimeMillis();
			notifyStatusChange(fromUrl, status);
			if(externalStatusListener != null) {
				externalStatusListener.onStatusChanged(fromUrl, status);
			}
		}
	};

	/**
	 * Field initializers run before the constructor body, so deleteListener already exists here;
	 * statusListener is attached later in onCreate.
	 */
	public AudioCacheService() {
		currentCache = new AudioCacheMap(AudioCacheService.getMaxSize(), deleteListener);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager
				= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache"
					, getString(R.string.audio_manager_notification_channel)
					, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a missing map or the shared EMPTY map with a fresh one, then attaches the relay
		// so status changes are stamped and broadcast.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(AudioCacheService.getMaxSize(), deleteListener);
		}
		currentCache.statusListener = cacheStatusRelay;

		// Each receiver is registered once behind its null check; onDestroy unregisters it and
		// sets it back to null, so a new onCreate registers it again.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorrolia.djopusremixviral.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lorrolia.djopusremixviral.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lorrolia.djopusremixviral.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lorrolia.djopusremixviral.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lorrolia.djopusremixviral.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorrolia.djopusremixviral.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lorrolia.djopusremixviral.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lorrolia.djopusremixviral.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lorrolia.djopusremixviral.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorrolia.djopusremixviral.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.lorrolia.djopusremixviral.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.lorrolia.djopusremixviral.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String filename;
		String action = intent.getAction();
		if (action.equals("com.lorrolia.djopusremixviral.AudioCache.action.START")) {
			;//nothing to do
		} else if (action.equals("com.lorrolia.djopusremixviral.AudioCache.action.SAVE_CACHE")) {
			filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
			// An empty FILENAME falls back to currentFilename; if both are empty, startSaver
			// rejects the call and nothing is saved.
			if((filename == null || filename.length()==0)
					&& currentFilename != null
					&& currentFilename.length()>0)
			{
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED, the save runs only when lastChangeTime is newer than
			// lastSaveTime.
			if(intent.getBooleanExtra("com.lorrolia.djopusremixviral.extra.ONLY_IF_CHANGED", false)) {
				if(hasUnsavedChanges()) {
					saveCache(filename);
				}
			} else {
				saveCache(filename);
			}
		} else if (action.equals("com.lorrolia.djopusremixviral.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FILENAME");
			if((filename == null || filename.length()==0)
					&& currentFilename != null
					&& currentFilename.length()>0)
			{
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.lorrolia.djopusremixviral.AudioCache.action.SET_ITEM")) {
			;//ignored
		} else if (action.equals("com.lorrolia.djopusremixviral.AudioCache.action.DOWNLOAD")) {
			String fromUrl = intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FROM_URI");
			boolean autoplay = intent.getBooleanExtra("com.lorrolia.djopusremixviral.extra.AUTOPLAY", false);
			// The OVERWRITE extra becomes forceUseNetwork, so true skips the check for an existing
			// cached file.
			boolean overwrite = intent.getBooleanExtra("com.lorrolia.djopusremixviral.extra.OVERWRITE", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrolia.djopusremixviral.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUrl, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.lorrolia.djopusremixviral.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.lorrolia.djopusremixviral.extra.FROM_URI"));
		}
		// START_NOT_STICKY keeps the system from recreating the service with a null intent after
		// the process is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Every call raises the counter, and startForeground with the same id replaces the
	 * notification already shown instead of adding one.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves under currentFilename; it is called when activeDownloads reaches zero and in
	 * onDestroy.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSaver(currentFilename, currentCache);
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * The intent carries only the name; the map is put in the static registry under that name
	 * first. A second save for the name in flight is dropped. A save for another name takes over
	 * savingFilename, so results for the earlier name no longer match it.
	 */
	private void startSaver(String filename, AudioCacheMap src) {
		if(filename != null && filename.length() > 0 && src != null && !filename.equals(savingFilename)) {
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, src);
			serviceIntent.putExtra("com.lorrolia.djopusremixviral.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, serviceIntent);
		}
	}

	/**
	 * Skips a name already loading. Started with startService rather than as a foreground service,
	 * and it clears pendingLoadFilename when that name is the one started.
	 */
	void startLoader(String filename) {
		if (filename != null && filename.length() > 0
				&& !filename.equals(loadingFilename))
		{
			Intent newIntent = new Intent(this, AudioCacheLoader.class);
			newIntent.putExtra("com.lorrolia.djopusremixviral.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(newIntent);
			if(filename.equals(pendingLoadFilename)) {
				pendingLoadFilename = "";
			}
		}
	}

	/**
	 * An empty or null name is ignored, and a null map removes the entry for that name.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if(filename != null && filename.length() > 0) {
			if(cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(cacheRegistry != null) {
				if(map != null) {
					cacheRegistry.put(filename, map);
				} else {
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null when the name is empty or null, or when the registry has not been created.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if(filename != null && filename.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(filename);
		}
		return null;
	}

	/**
	 * Starts a merge-and-delete load for a name other than currentFilename unless the preference
	 * notfound_<name> is set. loadingFilename is not touched, so this load neither blocks nor is
	 * blocked by a plain load. A null filename throws on length.
	 */
	public final void loadIfNotFound(String filename) {
		if(filename.length() > 0) {
			boolean missing = false;
			SharedPreferences sharedPreferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				missing = sharedPreferences.getBoolean("notfound_" + filename, false);
			}
			if(!missing && !filename.equals(currentFilename)) {
				//load and crossmerge
				Intent newIntent = new Intent(this, AudioCacheLoader.class);
				newIntent.putExtra("com.lorrolia.djopusremixviral.extra.FILENAME", filename);
				newIntent.putExtra("com.lorrolia.djopusremixviral.extra.MERGE_AND_DELETE", true);
				startService(newIntent);
			}
		}
	}

	/**
	 * With no registered map for filename, it installs and registers a fresh empty map and starts
	 * loading that name. Otherwise it reattaches both listeners to the registered map and, when
	 * merge is set, passes the old current map to its mergeFrom. currentFilename is updated in
	 * both cases.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap map = getCacheMap(filename);
		if(map == null) {
			currentCache = new AudioCacheMap(AudioCacheService.getMaxSize(), deleteListener);
			currentCache.statusListener = cacheStatusRelay;
			registerCacheMap(filename, currentCache);
			startLoader(filename);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = cacheStatusRelay;
			if(merge) {
				if(currentCache != null && map != currentCache) {
					map.mergeFrom(currentCache);
				}
			}
			currentCache = map;
		}
		currentFilename = filename;
	}

	/**
	 * If the name equals currentFilename, nothing happens. If no name is set yet, it switches with
	 * merging. Otherwise the old map is registered and saved under its old name before switching
	 * without merging. A null filename throws on length.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				registerCacheMap(currentFilename, currentCache);

				saveCache(currentFilename);
			}
			switchCache(filename, false);
		}
	}

	/**
	 * True only while the last change is strictly newer than the last confirmed save.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime>lastSaveTime;
	}

	/**
	 * URLs whose download was started or reported DOWNLOADING and not yet settled; null whenever
	 * empty.
	 */
	private Set<String> pendingUrls;
	private void addPending(String srcUrl) {
		if(pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(srcUrl);
	}

	boolean isPending(String srcUrl) {
		return (pendingUrls != null && srcUrl != null)
			&& pendingUrls.contains(srcUrl);
	}

	/**
	 * Requests a download that may be served from the cache, with no autoplay.
	 */
	public final boolean download(String fromUrl) {
		return enqueueDownload(fromUrl, false, false, null);
	}

	/**
	 * The builder is created once and reused, so text and progress set by one caller stay on it
	 * for the next build unless changed; enqueueDownload resets the content text to empty.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder
					= new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URL is already pending, already present as a cached file, or the
	 * download was started. Returns false when there is no map, the URL is empty, or the device is
	 * offline.
	 */
	public final boolean enqueueDownload(String fromUrl, boolean forceUseNetwork, boolean autoplay, PendingIntent autoplayIntent) {
		if(isPending(fromUrl)) {
			return true;
		}

		if(currentCache == null) {
			return false;
		}

		String fullPath;

		if(fromUrl != null && fromUrl.length()>0) {
			// An existing file is reported with READY and an ALREADY_IN_CACHE broadcast, and no
			// download starts.
			if(!forceUseNetwork && currentCache.hasEntry(fromUrl)) {
				fullPath = currentCache.getFilePath(fromUrl);
				if(new File(fullPath).exists()) {
					currentCache.setStatus(fromUrl, DownloadStatus.READY);
					notifyAlreadyCached(fromUrl, fullPath);
					return true;
				}
			}
			// When offline the call returns false without changing the entry's status.
			if(ConnectivityChecker.isOnline()) {
				currentCache.setStatus(fromUrl, DownloadStatus.QUEUED);
				File cacheDir = new File(currentCache.getCacheDir());
				cacheDir.mkdirs();
				// The reserved temp path is stored as the entry's path so that getFilePath hands
				// it to FileDownloader as TO_PATH.
				String tempPath = currentCache.reserveTempPath(fromUrl);
				currentCache.setPath(fromUrl, tempPath);//Start using this as temp path
				Intent newIntent = new Intent(this, FileDownloader.class);
				newIntent.putExtra("com.lorrolia.djopusremixviral.extra.FROM_URI", fromUrl);
				newIntent.putExtra("com.lorrolia.djopusremixviral.extra.TO_PATH", currentCache.getFilePath(fromUrl));
				newIntent.putExtra("com.lorrolia.djopusremixviral.extra.ACCEPT_HEADER", "audio/*");
				newIntent.putExtra("com.lorrolia.djopusremixviral.extra.AUTOPLAY", autoplay);
				newIntent.putExtra("com.lorrolia.djopusremixviral.extra.AUDIO_CACHE_FILENAME", currentFilename);
				newIntent.putExtra("com.lorrolia.djopusremixviral.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null) {
					newIntent.putExtra("com.lorrolia.djopusremixviral.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				newIntent.putExtra("com.lorrolia.djopusremixviral.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				newIntent.putStringArrayListExtra("com.lorrolia.djopusremixviral.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Shown only for a download that starts, so its DOWNLOADED, CANCELLED or ERROR
				// lowers the counter again.
				Notification notification
						= getNotificationBuilder()
						.setContentText("")
						.build();
				showForegroundNotification(notification);
				startService(newIntent);
				// The URL is marked pending only after the notification raised the counter, so the
				// later terminal event lowers the counter for this start.
				addPending(fromUrl);
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Sends a CANCEL action to FileDownloader only for QUEUED or DOWNLOADING entries; the counter
	 * and pending set change only when the CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fromUrl) {
		if(currentCache != null && fromUrl != null && fromUrl.length() > 0) {
			DownloadStatus downloadStatus = currentCache.getStatus(fromUrl);
			if(downloadStatus == DownloadStatus.QUEUED
					|| downloadStatus == DownloadStatus.DOWNLOADING
					) {
				Intent cancelIntent = new Intent("com.lorrolia.djopusremixviral.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.lorrolia.djopusremixviral.extra.FROM_URI", fromUrl);
				cancelIntent.putExtra("com.lorrolia.djopusremixviral.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.lorrolia.djopusremixviral.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true whenever the device is online and the map has the entry, even when its path is
	 * empty. Deletion runs on FileDeleteTask, and on success the entry is unpinned and set to
	 * READY. A file that is already gone gets the same reset right away. Offline, or with no
	 * entry, it returns false.
	 */
	public final boolean deleteCache(final String fromUrl) {
		if(currentCache != null && fromUrl != null && fromUrl.length() > 0) {
			if(ConnectivityChecker.isOnline()) {
				final String fullPath;
				if(currentCache.hasEntry(fromUrl)) {
					fullPath = currentCache.getFilePath(fromUrl);
					if(fullPath != null && fullPath.length()>0) {
						if(new File(fullPath).exists()) {
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleteFinished(boolean deleted) {
									if(deleted) {
										currentCache.setPinned(fromUrl, false);
										currentCache.setStatus(fromUrl, DownloadStatus.READY);
										notifyDeleted(fromUrl, fullPath);
									} else {
										String errorDesc = getString(R.string.unable_to_delete_file, fullPath);
										notifyErrorFor(fromUrl, errorDesc);
									}
								}
							}).execute(fullPath);
						} else {
							currentCache.setPinned(fromUrl, false);
							currentCache.setStatus(fromUrl, DownloadStatus.READY);
						}
					}
					return true;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the current map's cache directory string, or "" when the service has no map.
	 */
	public final String getCurrentFilename() {
		return currentCache != null
				? currentCache.getCacheDir()
				: "";
	}

	public final CacheItem getCacheItem(String fromUrl) {
		return currentCache != null
				? currentCache.getItem(fromUrl)
				: CacheItem.empty();
	}

	public final boolean isDownloaded(String fromUrl) {
		return currentCache != null
				? currentCache.isDownloaded(fromUrl)
				: false;
	}

	public final boolean hasEntry(String fromUrl) {
		return currentCache != null
				? currentCache.hasEntry(fromUrl)
				: false;
	}

	public final void setPinned(String fromUrl, boolean pinned) {
		if(currentCache != null) {
			currentCache.setPinned(fromUrl, pinned);
		}
	}

	public final void setProgress(String fromUrl, int progress) {
		if(currentCache != null) {
			currentCache.setProgress(fromUrl, progress);
		}
	}

	public final void setStatus(String fromUrl, DownloadStatus ds) {
		if(currentCache != null) {
			currentCache.setStatus(fromUrl, ds);
		}
	}

	public final void setProgressAndStatus(String fromUrl, int progress, DownloadStatus status) {
		if(currentCache != null) {
			currentCache.setProgressAndStatus(fromUrl, progress, status);
		}
	}

	public final String getFilePath(String fromUrl) {
		return currentCache != null
				? currentCache.getFilePath(fromUrl)
				: "";
	}

	public final String getTempPath(String fromUrl) {
		return currentCache != null
				? currentCache.getTempPath(fromUrl)
				: "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalServiceBinder wrapping this service instance.
		return new LocalServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		/* Returning true makes the service's
		 * onRebind(Intent) method be called
		 * when new clients bind to it.
		*/
		return true;
	}

	/**
	 * Receivers are unregistered before saveIfChanged starts the final save, so this instance gets
	 * no result for it; listeners are then detached from the map before currentCache is set to
	 * null.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if(currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each notify method sends on LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * in this app process get it.
	 */
	final void notifyDownloaded(String what, String where)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FROM_URI", what);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.TO_PATH", where);
		broadcastManager.sendBroadcast(intent);
	}

	void notifyDownloading(String what, String where)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FROM_URI", what);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.TO_PATH", where);
		broadcastManager.sendBroadcast(intent);
	}

	private void notifyStatusChange(String what, DownloadStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS carries the enum constant's name and FILE carries the URL.
		intent.putExtra("com.lorrolia.djopusremixviral.extra.STATUS", status.name());
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FILE", what);
		broadcastManager.sendBroadcast(intent);
	}

	private void notifyAlreadyCached(String what, String where)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FROM_URI", what);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.TO_PATH", where);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyLoaded(String what)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FILENAME", what);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifySaved(String what)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FILENAME", what);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyCancelled(String what)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FILENAME", what);
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyDeleted(String url, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FROM_URI", url);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The empty FILE extra sets this generic error apart from notifyErrorFor, which names the URL
	 * and adds ERROR_MESSAGE.
	 */
	final void notifyError()
	{
		Intent intent = new Intent();
		intent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void notifyErrorFor(String what, String err)
	{
		Intent intent = new Intent();
		intent.setAction("com.lorrolia.djopusremixviral.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.ERROR_MESSAGE", err);
		intent.putExtra("com.lorrolia.djopusremixviral.extra.FILE", what);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static so it can be called with the service's own context; apply commits the flag in the
	 * background.
	 */
	private static void markNotFound(Context ctx, String filename) {
		if(filename != null && filename.length()>0) {
			SharedPreferences sharedPreferences = ctx.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(editor != null) {
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads DataConstants.MAX_SIZE, the single size shared by every map created here.
	 */
	static int getMaxSize() {
		return DataConstants.MAX_SIZE.value;
	}

}
