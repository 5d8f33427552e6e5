/*
 * Keeps one in-memory AudioCacheMap for the cache file named by currentFile and coordinates the
 * separate loader, saver, downloader and updater services, hearing their results through four
 * local broadcast receivers and re-broadcasting its own results. Requests arrive as start-command
 * actions or as direct calls through the binder. The loader, saver and receivers share a static
 * registry of maps keyed by cache filename. The fields loadingFile and savingFile let one load and
 * one save run at a time, and pendingFile holds a load to start once the running save ends. Each
 * started download raises activeDownloads and puts the service in the foreground. Each finished,
 * cancelled or failed download lowers it, and when it reaches zero the map is saved if it has
 * changed and the foreground notification is removed.
 */
package com.ralvezo.onedirectionmusic.app;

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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The four receivers and the lifecycle callbacks run on the main thread, because
 * LocalBroadcastManager delivers on the main looper. They read and write the instance fields below
 * without locking.
 */
public class AudioCacheService
extends Service
implements AudioCacheListener
{
	/**
	 * Handles results from AudioCacheLoader. A LOADED broadcast comes in one of two modes. In
	 * merge-and-delete mode, which requestLoad asks for, another file's map is folded into the
	 * current map and that file is then removed. In a plain load, the map is adopted only if its
	 * file is still the current one.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			action = intent.getAction();
			if("com.ralvezo.onedirectionmusic.app.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename;
				filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");
				// A missing or empty filename is ignored, so every branch below can use the name
				// without checking it again.
				if((filename != null)
					&& (filename.length() > 0))
				{
					boolean mergeAndDelete;
					mergeAndDelete = intent.getBooleanExtra(
						"com.ralvezo.onedirectionmusic.app.extra.MERGE_AND_DELETE",
						false);
					if(mergeAndDelete)
					{
						boolean success;
						success = false;

						// ok, this is a background load -- we're combining the
						// other file's contents with the current in-memory cache,
						// then deleting the other ones from disk.
						// Do some error checking first to confirm it's a sane request.
						if((filename.length() > 0)
							&& (!filename.equals(currentFile)))
						{
							AudioCacheMap loaded;
							// The map to merge is looked up in the static registry by filename. If
							// none is registered under that name, nothing is merged, deleted or
							// flagged.
							loaded = getCacheMap(filename);
							if(loaded != null)
							{
								if(loaded != null)
								{
									// The map is rebound to this service's callbacks, so deletions
									// and status changes on it reach this service's broadcasts.
									loaded.deleteCallback =
										mapDeleteCallback;

									loaded.statusListener =
										statusCallback;

									// The current map's entries are merged into the loaded one,
									// and the loaded one becomes current. It is then registered
									// under currentFile, so the registry key follows the current
									// file, not the source file.
									if((loaded != cacheMap)
										&& (cacheMap != null))
									{
										loaded.merge(cacheMap);
									}

									cacheMap = loaded;

									putCacheMap(currentFile, cacheMap);
								}

								// go ahead and delete the original file
								File origFile;
								// getFileStreamPath resolves the bare name inside the app's
								// private files directory. A name without a separator is expected
								// here.
								origFile = getFileStreamPath(filename);

								String filepath;
								filepath = origFile.getAbsolutePath();

								// delete on a worker thread
								if(origFile.exists())
								{
									// The file is deleted on a worker task, and its result is not
									// used. The entry is removed from the registry below whether
									// or not the file existed.
									FileDeleteTask deleter;
									deleter = new FileDeleteTask(
										new FileDeleteTask.FileDeleteCallback()
										{
											@Override
											public void onComplete(boolean success)
											{
												// the result is ignored
											}
										});
									deleter.execute(filepath);
								}

								// prevent attempts to reload the old file
								markNotFound(AudioCacheService.this, filename);

								// Dropping the old name from the registry stops a later
								// getCacheMap on it from returning the map that is now current.
								if((filename.length() > 0)
									&& (cacheMaps != null))
								{
									cacheMaps.remove(filename);
								}

								success = true;
							}
						}

						if(success)
						{
							// Advancing lastChangeTime makes hasUnsavedChanges true, so the next
							// saveCurrent or ONLY_IF_CHANGED save writes the merged data.
							lastChangeTime = System.currentTimeMillis();

							sendLoaded(filename);
						}
					}
					else
					{
						// A plain load is applied only if its file is still current. A result for
						// a file switched away from in the meantime is dropped here.
						if(filename.equals(currentFile))
						{
							// With merging on, setCurrentFile picks up whatever map the registry
							// now holds for this name. If that is a different map from the
							// in-memory one, the in-memory entries are merged into it. If it is
							// the same map, no merge happens.
							setCurrentFile(
								filename,
								true);

							if(filename.equals(pendingFile))
							{
								pendingFile = "";
							}

							lastChangeTime = System.currentTimeMillis();

							sendLoaded(filename);

							// reset loading queue state
							loadingFile = "";
						}
					}
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename;
				filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");
				// Only the load this service is waiting on is reported. Cancellations for other
				// names, including merge loads, are ignored.
				if((filename != null)
					&& (filename.equals(loadingFile)))
				{
					sendCancelled(filename);

					// reset loading queue state
					loadingFile = "";
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename;
				filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");
				boolean mergeAndDelete;
				mergeAndDelete = intent.getBooleanExtra(
					"com.ralvezo.onedirectionmusic.app.extra.MERGE_AND_DELETE",
					false);
				// A merge request whose file is missing is only flagged, so requestLoad will not
				// ask for it again. No error is broadcast, because the current map is unaffected.
				if(mergeAndDelete)
				{
					// merge request: remember that this file does not exist,
					// so it is not requested again.
					markNotFound(
						AudioCacheService.this,
						filename);
				}
				else
				{
					// we were loading with a particular intent to be loaded into memory,
					// so trigger error
					if((filename != null)
						&& (filename.equals(loadingFile)))
					{
						sendError();

						// reset loading queue state
						loadingFile = "";
					}
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename;
				filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");
				boolean mergeAndDelete;
				mergeAndDelete = intent.getBooleanExtra(
					"com.ralvezo.onedirectionmusic.app.extra.MERGE_AND_DELETE",
					false);
				// Errors on merge loads are dropped without setting the not-found flag, so
				// requestLoad may try that file again later.
				if(!mergeAndDelete)
				{
					// we were loading with a particular intent to be loaded into memory,
					// so trigger error
					if((filename != null)
						&& (filename.equals(loadingFile)))
					{
						sendError();

						// reset loading queue state
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheSaver. Any final result (saved, cancelled or error) for the
	 * save in flight clears savingFile and then starts the load waiting in pendingFile, if there
	 * is one. Results for other filenames are ignored.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			action = intent.getAction();
			if("com.ralvezo.onedirectionmusic.app.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename;
				filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");
				if((filename != null)
					&& (filename.equals(savingFile)))
				{
					// hasUnsavedChanges stays false after this until a later change time goes past
					// this save time.
					lastSaveTime = System.currentTimeMillis();

					sendSaved(filename);

					// reset saving queue state
					savingFile = "";

					// A load put off while a save ran is started now. pendingFile is cleared
					// afterwards so it runs once.
					if((pendingFile != null)
						&& (pendingFile.length() > 0))
					{
						loadFile(pendingFile);

						pendingFile = "";
					}
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename;
				filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");
				if((filename != null)
					&& (filename.equals(savingFile)))
				{
					sendCancelled(filename);

					// reset saving queue state
					savingFile = "";

					if((pendingFile != null)
						&& (pendingFile.length() > 0))
					{
						loadFile(pendingFile);

						pendingFile = "";
					}
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename;
				filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");
				if((filename != null)
					&& (filename.equals(savingFile)))
				{
					sendError();

					// reset saving queue state
					savingFile = "";

					if((pendingFile != null)
						&& (pendingFile.length() > 0))
					{
						loadFile(pendingFile);

						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Mirrors FileDownloader progress into the current map. A broadcast is handled when it is
	 * tagged with the current cache filename, or when the current map already holds the URI.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			action = intent.getAction();

			String audioCacheFilename;
			// The tag is the currentFile that download() or cancelDownload wrote into the request.
			// After a switch of cache file, downloads requested under the earlier file no longer
			// count as current.
			audioCacheFilename = intent.getStringExtra(
				"com.ralvezo.onedirectionmusic.app.extra.AUDIO_CACHE_FILENAME");

			boolean inCurrentCache;
			inCurrentCache = false;
			if((audioCacheFilename != null)
				&& (audioCacheFilename.equals(currentFile)))
			{
				inCurrentCache = true;
			}

			if("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri;
				fromUri = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI");

				if((fromUri != null)
					&& (fromUri.length() > 0))
				{
					if(inCurrentCache
						|| (cacheMap.contains(fromUri)))
					{
						// the file downloader reports that this
						// file is being downloaded
						String toPath;
						toPath = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.TO_PATH");

						// Calling trackDownload again for a URI that download() already tracked is
						// harmless, because the set holds each URI once. It also adopts downloads
						// started by others for entries in this map.
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

						trackDownload(fromUri);

						sendDownloading(
							fromUri,
							toPath);
					}
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri;
				fromUri = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI");

				if((fromUri != null)
					&& (fromUri.length() > 0))
				{
					if(inCurrentCache
						|| (cacheMap.contains(fromUri)))
					{
						String toPath;
						toPath = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.TO_PATH");

						// The entry is flagged as downloaded and its status set before any
						// listener or autoplay target is told.
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						boolean autoplay;
						autoplay = intent.getBooleanExtra(
							"com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY",
							false);

						// The requester's PendingIntent is fired only when the autoplay flag is
						// set. If its target has been cancelled, it is skipped quietly.
						if(autoplay)
						{
							PendingIntent autoplayIntent;
							autoplayIntent = intent.getParcelableExtra("com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{
									// ignored
								}
							}
						}

						boolean wasDownloading;
						// The result is computed before the URI is removed from the set. After
						// removal, isDownloading would always return false.
						wasDownloading = (inCurrentCache
							|| isDownloading(fromUri));

						// The set is nulled once it is empty. isDownloading and trackDownload both
						// accept a null set.
						if(downloading != null)
						{
							downloading.remove(fromUri);

							if(downloading.isEmpty())
							{
								downloading = null;
							}
						}

						sendDownloaded(
							fromUri,
							toPath);

						// Only downloads counted by this service lower activeDownloads. The
						// counter is held at zero, and reaching zero saves changes and leaves the
						// foreground. Example: with 2 active, the first DOWNLOADED gives 1 and the
						// second gives 0, which triggers a save.
						if(wasDownloading)
						{
							// don't do updates for downloads that were from different
							// queues than the current one.
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveCurrent();

								stopForeground(true);
							}
						}
					}

					// If the tag names a different cache file, the result is passed to
					// AudioCacheUpdater so that file's entry can be marked. This happens even when
					// the current map also held the URI and was updated above.
					if(!inCurrentCache)
					{
						// this was not from the current cache, so hand the result
						// to the updater for the cache file it belongs to.
						String toPath;
						toPath = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.TO_PATH");
						if((audioCacheFilename != null)
							&& (audioCacheFilename.length() > 0)
							&& (fromUri != null)
							&& (fromUri.length() > 0)
							&& (toPath != null)
							&& (toPath.length() > 0))
						{
							Intent updateIntent;
							updateIntent = new Intent(
								"com.ralvezo.onedirectionmusic.app.AudioCacheUpdater.action.SET_DOWNLOADED",
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);

							if(intent != null)
							{
								Bundle origExtras;
								origExtras = intent.getExtras();

								// All of the original extras, including any autoplay extras, are
								// copied. The cache filename, key and path are then written
								// explicitly so the updater can find the entry.
								updateIntent.putExtras(origExtras);
							}

							updateIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updateIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.KEY", fromUri);
							updateIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.PATH", toPath);

							// From API 26, a service started this way must call startForeground
							// soon after, or the system stops it.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri;
				fromUri = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI");

				if((fromUri != null)
					&& (fromUri.length() > 0))
				{
					if(inCurrentCache
						|| (cacheMap.contains(fromUri)))
					{
						long progressBytes;
						progressBytes = intent.getLongExtra("com.ralvezo.onedirectionmusic.app.extra.PROGRESS_BYTES", 0);

						long totalBytes;
						totalBytes = intent.getLongExtra("com.ralvezo.onedirectionmusic.app.extra.TOTAL_BYTES", 0);

						String toPath;
						toPath = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.TO_PATH");

						String filename;
						filename = "";
						if(toPath != null)
						{
							// Takes the last path part for display. Example:
							// "/data/cache/track.mp3" gives "track.mp3", and "dir\\song.mp3" gives
							// "song.mp3". A path with no separator is shown whole.
							int lastIndex;
							lastIndex = toPath.lastIndexOf('/');
							if(lastIndex < 0)
							{
								lastIndex = toPath.lastIndexOf('\\');
							}

							filename = toPath;

							if(lastIndex >= 0)
							{
								filename = toPath.substring(lastIndex + 1);
							}
						}

						Notification notification;
						// The byte counts are cast to int for setProgress, so values above
						// Integer.MAX_VALUE wrap. The shared builder keeps this text and progress
						// for later builds until they are overwritten.
						notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress(
								(int)totalBytes,
								(int)progressBytes,
								false)
							.build();

						// Posting with the same id that startForeground used replaces the
						// foreground notification in place instead of adding a second one.
						notificationManager.notify(
							R.id.audio_download_notification,
							notification);
					}
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri;
				fromUri = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI");

				if((fromUri != null)
					&& (fromUri.length() > 0))
				{
					if(inCurrentCache
						|| (cacheMap.contains(fromUri)))
					{
						// The cancelled status is recorded even for downloads this service did not
						// count. The count and the tracking set change only for tracked downloads
						// or ones tagged as current.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

						if(inCurrentCache
							|| isDownloading(fromUri))
						{
							if(downloading != null)
							{
								downloading.remove(fromUri);

								if(downloading.isEmpty())
								{
									downloading = null;
								}
							}

							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveCurrent();

								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri;
				fromUri = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI");

				if((fromUri != null)
					&& (fromUri.length() > 0))
				{
					if(inCurrentCache
						|| (cacheMap.contains(fromUri)))
					{
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

						String errorMessage;
						errorMessage = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.ERROR_MESSAGE");
						if((errorMessage != null)
							&& (errorMessage.length() > 0))
						{
							// A downloader message is passed on with an empty file field. Without
							// a message, a plain error broadcast is sent.
							sendErrorMessage("", errorMessage);
						}
						else
						{
							sendError();
						}

						if(inCurrentCache
							|| isDownloading(fromUri))
						{
							if(downloading != null)
							{
								downloading.remove(fromUri);

								if(downloading.isEmpty())
								{
									downloading = null;
								}
							}

							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveCurrent();

								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads passed on to another cache file. Only
	 * keys still in the downloading set change activeDownloads and the tracking set. All others
	 * only lead to broadcasts.
	 */
	public class AudioCacheUpdaterReceiver
	extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			action = intent.getAction();

			if("com.ralvezo.onedirectionmusic.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key;
				key = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.KEY");

				if((key != null)
					&& (key.length() > 0))
				{
					String path;
					path = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.PATH");

					boolean autoplay;
					autoplay = intent.getBooleanExtra(
						"com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY",
						false);

					if(autoplay)
					{
						PendingIntent autoplayIntent;
						autoplayIntent = intent.getParcelableExtra("com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
								// ignored
							}
						}
					}

					boolean wasDownloading;
					// A SAVED result is re-broadcast as DOWNLOADED in both branches. Only a
					// tracked key also lowers the counter and may end foreground mode.
					wasDownloading = isDownloading(key);
					if(wasDownloading)
					{
						// don't do updates for downloads that were from different
						// queues than the current one.

						if(downloading != null)
						{
							downloading.remove(key);

							if(downloading.isEmpty())
							{
								downloading = null;
							}
						}

						sendDownloaded(
							key,
							path);

						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveCurrent();

							stopForeground(true);
						}
					}
					else
					{
						// not related to the current cache, so don't make any calls to it.

						sendDownloaded(
							key,
							path);
					}
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key;
				key = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.KEY");

				if((key != null)
					&& (key.length() > 0))
				{
					// A cancelled or failed update for a key this service did not track has no
					// effect here and sends no broadcast.
					if(isDownloading(key))
					{
						// don't do updates for downloads that were from different
						// queues than the current one.

						if(downloading != null)
						{
							downloading.remove(key);

							if(downloading.isEmpty())
							{
								downloading = null;
							}
						}

						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveCurrent();

							stopForeground(true);
						}
					}
				}
			}
			else if("com.ralvezo.onedirectionmusic.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key;
				key = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.KEY");

				if((key != null)
					&& (key.length() > 0))
				{
					if(isDownloading(key))
					{
						// don't do updates for downloads that were from different
						// queues than the current one.

						if(downloading != null)
						{
							downloading.remove(key);

							if(downloading.isEmpty())
							{
								downloading = null;
							}
						}

						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveCurrent();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Number of downloads counted as started and not yet finished. While it is above zero the
	 * service stays in the foreground. It is held at zero and never goes negative.
	 */
	private int activeDownloads;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Both are wall-clock milliseconds and start at 0. The map counts as unsaved only when
	 * lastChangeTime is later than lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheListener.StatusListener statusListener;
	/**
	 * URIs of downloads this service counts. The set is null when empty, trackDownload creates it
	 * lazily, and every removal site sets it back to null once it empties.
	 */
	private Set<String> downloading;
	/**
	 * Given to every AudioCacheMap this service owns. It turns the map's deletion results into
	 * DELETED broadcasts, or into ERROR broadcasts that carry a formatted message.
	 */
	private AudioCacheMap.MapDeleteCallback mapDeleteCallback =
		new AudioCacheMap.MapDeleteCallback()
		{
			@Override
			public void onDeleted(
				String key,
				String path,
				boolean success)
			{
				if(success)
				{
					sendDeleted(
						key,
						path);
				}
				else
				{
					sendErrorMessage(
						key,
						getString(
							R.string.unable_to_delete_file,
							path));
				}
			}
		};
	/**
	 * Name of the cache file behind cacheMap, used as its registry key. An empty string means no
	 * file has been chosen yet.
	 */
	private String currentFile;
	/**
	 * A load to start once the running save finishes. An empty string means none.
	 */
	private String pendingFile;
	/**
	 * Name of the load in flight, or an empty string when idle. loadFile refuses to start a second
	 * load of the same name while it is set.
	 */
	private String loadingFile;
	/**
	 * Name of the save in flight, or an empty string when idle. startSaver skips a second save of
	 * the same name while it is set.
	 */
	private String savingFile;
	/**
	 * Field initializers run in declaration order, so mapDeleteCallback, declared above, is
	 * already set here. Moving this line above it would pass null. statusCallback is declared
	 * below, so it is attached later, in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);
	/**
	 * Static, so maps outlive this service instance within the process and are shared with the
	 * loader and saver. ConcurrentHashMap rejects null keys and values, which is why putCacheMap
	 * removes the entry when given a null map.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Attached to each current map. Each status change stamps lastChangeTime so a later save sees
	 * unsaved work, then re-broadcasts the change and forwards it to statusListener if one is set.
	 */
	private AudioCacheListener.StatusListener statusCallback =
		new AudioCacheListener.StatusListener()
		{
			@Override
			public void onStatusChange(
				String key,
				CacheItem.Status status)
			{
				lastChangeTime = System.currentTimeMillis();

				sendStatusChange(
					key,
					status);

				if(statusListener != null)
				{
					statusListener.onStatusChange(
						key,
						status);
				}
			}
		};

	/**
	 * Set in onCreate. Every send method and receiver registration depends on it, so none of them
	 * can run before onCreate.
	 */
	LocalBroadcastManager broadcaster;

	public AudioCacheService()
	{
		super();

		// loadingFile and savingFile are set to empty strings in onCreate, when their receivers
		// are registered.
		currentFile = "";
		pendingFile = "";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		LocalBinder<AudioCacheService> binder;
		// Each bind returns a new LocalBinder wrapping this instance, so clients call the public
		// methods directly.
		binder = new LocalBinder<AudioCacheService>(this);
		return binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel id must match the one getNotificationBuilder uses. On API 26 and later,
		// startForeground needs a notification posted to an existing channel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			CharSequence channelName;
			channelName = getString(R.string.audio_manager_notification_channel);
			int importance;
			importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel;
			channel = new NotificationChannel(
				"audio_cache",
				channelName,
				importance);

			// The channel is low importance, hidden on the lock screen, and has no badge, lights
			// or vibration. The download notification is shown only as a quiet ongoing status.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already built a map. Here a new map replaces it only when it is
		// null or is the shared EMPTY instance.
		if((cacheMap == null)
			|| (cacheMap == AudioCacheMap.EMPTY))
		{
			cacheMap = new AudioCacheMap(mapDeleteCallback);
		}

		// The status callback is attached here, not in the initializer, because the statusCallback
		// field is declared after cacheMap.
		cacheMap.statusListener =
			statusCallback;

		if(downloaderReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast.ERROR");

			// An intent matches a filter only if every category it carries is in the filter. The
			// broadcasts sent here carry CATEGORY_DEFAULT, so each filter lists it too.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
			{
				broadcaster.registerReceiver(
					downloaderReceiver,
					filter);
			}
		}

		if(saverReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.ralvezo.onedirectionmusic.app.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				broadcaster.registerReceiver(
					saverReceiver,
					filter);

				savingFile = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.ralvezo.onedirectionmusic.app.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ralvezo.onedirectionmusic.app.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				broadcaster.registerReceiver(
					loaderReceiver,
					filter);

				loadingFile = "";
			}
		}

		if(updaterReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.ralvezo.onedirectionmusic.app.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
			{
				broadcaster.registerReceiver(
					updaterReceiver,
					filter);
			}
		}
	}

	/**
	 * The receivers are unregistered first, so no broadcast can touch the map while it is being
	 * detached. The save has to come before cacheMap is nulled, or startSaver would see a null map
	 * and skip the save.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);

			saverReceiver = null;

			// Resetting savingFile here also means the saveCurrent call below cannot be skipped as
			// a repeat of an earlier save.
			savingFile = "";
		}

		if(loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;

			loadingFile = "";
		}

		if(updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		// save any unsaved changes before shutting down
		saveCurrent();

		// The map may still be held in the static registry. Detaching its callbacks stops it from
		// calling into this destroyed instance. setCurrentFile attaches new callbacks when a later
		// instance picks the map up again.
		if(cacheMap != null)
		{
			cacheMap.statusListener =
				null;

			cacheMap.deleteCallback =
				null;
		}

		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * The intent and its action are used without null checks. Returning START_NOT_STICKY means the
	 * system does not restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int ret;
		ret = START_NOT_STICKY;

		String action;
		action = intent.getAction();

		if(action.equals("com.ralvezo.onedirectionmusic.app.AudioCache.action.START"))
		{
			ret = START_NOT_STICKY;
		}
		else if(action.equals("com.ralvezo.onedirectionmusic.app.AudioCache.action.SAVE_CACHE"))
		{
			String filename;
			filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");

			// An empty or missing filename falls back to currentFile. If both are empty,
			// startSaver receives an empty name and does nothing.
			if((filename == null)
				|| (filename.length() == 0))
			{
				if((currentFile != null)
					&& (currentFile.length() > 0))
				{
					filename = currentFile;
				}
			}

			boolean onlyIfChanged;
			onlyIfChanged = intent.getBooleanExtra(
				"com.ralvezo.onedirectionmusic.app.extra.ONLY_IF_CHANGED",
				false);

			// With ONLY_IF_CHANGED set, the save starts only when hasUnsavedChanges is true.
			// Otherwise it is always requested.
			if((!onlyIfChanged)
				|| (hasUnsavedChanges()))
			{
				saveFile(filename);
			}
		}
		else if(action.equals("com.ralvezo.onedirectionmusic.app.AudioCache.action.LOAD_CACHE"))
		{
			String filename;
			filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");

			if((filename == null)
				|| (filename.length() == 0))
			{
				if((currentFile != null)
					&& (currentFile.length() > 0))
				{
					filename = currentFile;
				}
			}

			// loadFile ignores a null or empty name, and a name that is already loading.
			loadFile(filename);
		}
		else if(action.equals("com.ralvezo.onedirectionmusic.app.AudioCache.action.SET_ITEM"))
		{
			// no action is taken for this request
		}
		else if(action.equals("com.ralvezo.onedirectionmusic.app.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra(
				"com.ralvezo.onedirectionmusic.app.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra(
				"com.ralvezo.onedirectionmusic.app.extra.OVERWRITE",
				false);

			boolean autoplay = intent.getBooleanExtra(
				"com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY",
				false);

			PendingIntent autoplayIntent = intent.getParcelableExtra(
				"com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY_INTENT");

			// A missing FROM_URI reaches download() as null. download() then counts the request,
			// finds nothing to fetch and undoes the count at once.
			download(
				fromUri,
				overwrite,
				autoplay,
				autoplayIntent);
		}
		else if(action.equals("com.ralvezo.onedirectionmusic.app.AudioCache.action.DELETE"))
		{
			String fromUri;
			fromUri = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI");

			deleteCachedFile(fromUri);
		}

		return ret;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * updateProgress, setItemStatus and updateFlag all write through to the current map. They do
	 * nothing once onDestroy has set it to null.
	 */
	public void updateProgress(
		String key,
		int percent)
	{
		if(cacheMap != null)
		{
			cacheMap.setProgress(
				key,
				percent);
		}
	}

	public void setItemStatus(
		String key,
		CacheItem.Status status)
	{
		if(cacheMap != null)
		{
			cacheMap.setStatus(
				key,
				status);
		}
	}

	public void updateFlag(
		String key,
		boolean flagValue)
	{
		if(cacheMap != null)
		{
			cacheMap.setDownloaded(
				key,
				flagValue);
		}
	}

	/**
	 * Returns true once the preconditions pass (a live map, a non-empty key, an available network
	 * and an entry flagged as downloaded), even if the path is empty or the delete later fails.
	 * The real outcome comes later as a DELETED or ERROR broadcast.
	 */
	public boolean deleteCachedFile(final String key)
	{
		boolean ret;
		ret = false;

		if((cacheMap != null)
			&& (key != null)
			&& (key.length() > 0)
			&& (ConnectivityUtil.isNetworkAvailable())
			&& (cacheMap.isDownloaded(key)))
		{
			final String path;
			path = cacheMap.getPath(key);
			if((path != null)
				&& (path.length() > 0))
			{
				File target;
				target = new File(path);
				// If the file is already gone, the entry is just reset to not downloaded and
				// READY, without any broadcast.
				if(target.exists())
				{
					FileDeleteTask.FileDeleteCallback callback;
					// The callback reads the cacheMap field when it runs, so it acts on whichever
					// map is current at that time, not necessarily the map the request was made
					// against.
					callback = new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public void onComplete(boolean success)
						{
							if(success)
							{
								cacheMap.setDownloaded(
									key,
									false);

								cacheMap.setStatus(
									key,
									CacheItem.Status.READY);

								sendDeleted(key, path);
							}
							else
							{
								sendErrorMessage(
									key,
									getString(
										R.string.unable_to_delete_file,
										path));
							}
						}
					};

					FileDeleteTask deleter;
					deleter = new FileDeleteTask(callback);

					deleter.execute(path);
				}
				else
				{
					cacheMap.setDownloaded(
						key,
						false);

					cacheMap.setStatus(
						key,
						CacheItem.Status.READY);
				}
			}

			ret = true;
		}

		return ret;
	}

	/**
	 * Same as download() with overwrite off, autoplay off and no autoplay intent.
	 */
	public boolean queueDownload(String fromUri)
	{
		boolean ret;
		ret = download(
			fromUri,
			false,
			false,
			null);

		return ret;
	}

	public void cancelDownload(String fromUri)
	{
		if((cacheMap != null)
			&& (fromUri != null)
			&& (fromUri.length() > 0))
		{
			CacheItem.Status status;
			status = cacheMap.getStatus(fromUri);

			// Only queued or downloading entries are cancelled. The downloader's CANCELLED
			// broadcast then updates the status and the counter through FileDownloaderReceiver.
			if((status == CacheItem.Status.QUEUED)
				|| (status == CacheItem.Status.DOWNLOADING))
			{
				Intent cancelIntent;
				cancelIntent = new Intent(
					"com.ralvezo.onedirectionmusic.app.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class);

				cancelIntent.putExtra(
					"com.ralvezo.onedirectionmusic.app.extra.FROM_URI",
					fromUri);

				long now;
				now = System.currentTimeMillis();

				cancelIntent.putExtra(
					"com.ralvezo.onedirectionmusic.app.extra.TIMESTAMP",
					now);

				cancelIntent.putExtra(
					"com.ralvezo.onedirectionmusic.app.extra.AUDIO_CACHE_FILENAME",
					currentFile);

				startService(cancelIntent);
			}
		}
	}

	/**
	 * isReady, isCached, getFilePath and getCacheItem all read the current map and return false,
	 * an empty string or CacheItem.empty() when there is no map.
	 */
	public boolean isReady(String key)
	{
		boolean ret;
		ret = false;

		if(cacheMap != null)
		{
			ret = cacheMap.isDownloaded(key);
		}

		return ret;
	}

	public boolean isCached(String key)
	{
		boolean ret;
		ret = false;

		if(cacheMap != null)
		{
			ret = cacheMap.contains(key);
		}

		return ret;
	}

	public String getFilePath(String key)
	{
		String ret;
		ret = "";

		if(cacheMap != null)
		{
			ret = cacheMap.getPath(key);
		}

		return ret;
	}

	public CacheItem getCacheItem(String key)
	{
		CacheItem ret;

		if(cacheMap != null)
		{
			ret = cacheMap.getItem(key);
		}
		else
		{
			ret = CacheItem.empty();
		}

		return ret;
	}

	void loadFile(String filename)
	{
		if((filename != null)
			&& (filename.length() > 0)
			&& (!filename.equals(loadingFile)))
		{
			Intent intent;
			intent = new Intent(
				this,
				AudioCacheLoader.class);

			intent.putExtra(
				"com.ralvezo.onedirectionmusic.app.extra.FILENAME",
				filename);

			// loadingFile is set before the loader starts, so a second call with the same name
			// before the result arrives is ignored.
			loadingFile = filename;

			startService(intent);

			// A load that was waiting for a save has now started, so it is cleared from
			// pendingFile and not started again.
			if(filename.equals(pendingFile))
			{
				pendingFile = "";
			}
		}
	}

	/**
	 * Saves the current map under the given name. startSaver applies the guards against empty
	 * names and duplicate saves.
	 */
	private void saveFile(String filename)
	{
		startSaver(
			filename,
			cacheMap);
	}

	/**
	 * filename must not be null. The same name does nothing. With no current file, the new file is
	 * adopted and merged with the entries gathered so far. Otherwise the old map is registered and
	 * saved before the switch. Example: current "a", call "b": registry["a"] is the map, a save of
	 * "a" starts, then setCurrentFile("b", false) runs.
	 */
	public void setCacheFile(String filename)
	{
		if(filename.length() > 0)
		{
			if(cacheMap != null)
			{
				if(filename.equals(currentFile))
				{
					return;
				}

				if((currentFile == null)
					|| (currentFile.length() <= 0))
				{
					setCurrentFile(
						filename,
						true);
					return;
				}

				// store and save the previous cache before switching
				putCacheMap(currentFile, cacheMap);

				saveFile(currentFile);
			}

			// This is also reached when cacheMap is null. The switch then happens without
			// registering or saving anything.
			setCurrentFile(
				filename,
				false);
		}
	}

	/**
	 * If the registry has no map for the name, a fresh empty map is registered and a load starts.
	 * When it arrives, the LOADED handler calls back here with merging on. Otherwise the
	 * registered map is reused and its callbacks are attached again. currentFile changes last but
	 * before returning, so the LOADED result is matched against the new name.
	 */
	private void setCurrentFile(
		String filename,
		boolean mergeCurrent)
	{
		AudioCacheMap loaded;
		loaded = getCacheMap(filename);
		if(loaded == null)
		{
			cacheMap = new AudioCacheMap(
				mapDeleteCallback);

			cacheMap.statusListener =
				statusCallback;

			putCacheMap(filename, cacheMap);

			loadFile(filename);
		}
		else
		{
			loaded.deleteCallback =
				mapDeleteCallback;

			loaded.statusListener =
				statusCallback;

			if((mergeCurrent)
				&& (cacheMap != null)
				&& (loaded != cacheMap))
			{
				loaded.merge(cacheMap);
			}

			cacheMap = loaded;
		}

		currentFile = filename;
	}

	/**
	 * Example: a change at 1000 ms with the last save at 900 gives true. A save at 1200 gives
	 * false.
	 */
	private boolean hasUnsavedChanges()
	{
		boolean ret;
		ret = (lastChangeTime > lastSaveTime);
		return ret;
	}

	/**
	 * Built once and reused. setContentText and setProgress change this shared builder, so values
	 * from one caller carry into later builds unless they are overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(),
				"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Static, so the loader and saver can reach it without an instance. Empty or null names are
	 * ignored, and a null map removes the entry. The registry is created on the first put.
	 */
	public static void putCacheMap(
		String audioFile,
		AudioCacheMap map)
	{
		if((audioFile != null)
			&& (audioFile.length() > 0))
		{
			if(cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			}

			if(cacheMaps != null)
			{
				if(map != null)
				{
					cacheMaps.put(
						audioFile,
						map);
				}
				else
				{
					cacheMaps.remove(audioFile);
				}
			}
		}
	}

	/**
	 * Returns null when the name is empty, when nothing has been stored yet, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String audioFile)
	{
		AudioCacheMap ret;
		ret = null;

		if((audioFile != null)
			&& (audioFile.length() > 0)
			&& (cacheMaps != null))
		{
			ret = cacheMaps.get(audioFile);
		}

		return ret;
	}

	/**
	 * Asks the loader to read another cache file so it can be merged into the current one and then
	 * removed. Names flagged as not found, and the current file, are skipped. It does not use
	 * loadingFile, so it can run alongside a direct load. audioFile must not be null.
	 */
	public void requestLoad(String audioFile)
	{
		if(audioFile.length() > 0)
		{
			boolean notFound;
			notFound = AudioCacheService.isNotFound(
				this,
				audioFile);

			if((!notFound)
				&& (!audioFile.equals(currentFile)))
			{
				Intent loadIntent;
				loadIntent = new Intent(
					this,
					AudioCacheLoader.class);

				loadIntent.putExtra(
					"com.ralvezo.onedirectionmusic.app.extra.FILENAME",
					audioFile);

				loadIntent.putExtra(
					"com.ralvezo.onedirectionmusic.app.extra.MERGE_AND_DELETE",
					true);

				startService(loadIntent);
			}
		}
	}

	private static boolean isNotFound(
		Context context,
		String filename)
	{
		boolean ret;
		ret = false;

		if((filename != null)
			&& (filename.length() > 0))
		{
			SharedPreferences prefs;
			prefs = context.getSharedPreferences(
				"AudioCacheService",
				Context.MODE_PRIVATE);
			if(prefs != null)
			{
				String key;
				// Example: "songs.dat" is stored under the key "notfound_songs.dat" in the private
				// "AudioCacheService" preferences file. A missing key reads as false.
				key = "notfound_" + filename;

				ret = prefs.getBoolean(
					key,
					false);
			}
		}

		return ret;
	}

	private static void markNotFound(
		Context context,
		String filename)
	{
		if((filename != null)
			&& (filename.length() > 0))
		{
			SharedPreferences prefs;
			prefs = context.getSharedPreferences(
				"AudioCacheService",
				Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEd;
				prefsEd = prefs.edit();
				if(prefsEd != null)
				{
					String key;
					key = "notfound_" + filename;

					prefsEd.putBoolean(
						key,
						true);

					// apply() writes to disk in the background but updates the in-memory
					// preferences at once, so isNotFound sees the flag right away.
					prefsEd.apply();
				}
			}
		}
	}

	/**
	 * Used when the download counter reaches zero and on destroy. Nothing is written unless a
	 * change came after the last save.
	 */
	private void saveCurrent()
	{
		if(hasUnsavedChanges())
		{
			startSaver(
				currentFile,
				cacheMap);
		}
	}

	/**
	 * The parameter hides the field. The intent carries only the filename, and the map is put in
	 * the static registry under that name just before the saver starts. A save under a different
	 * name replaces savingFile, so results for the earlier save are then ignored.
	 */
	private void startSaver(
		String filename,
		AudioCacheMap cacheMap)
	{
		if((filename != null)
			&& (filename.length() > 0)
			&& (cacheMap != null)
			&& (!filename.equals(savingFile)))
		{
			Intent intent;
			intent = new Intent(
				this,
				AudioCacheSaver.class);

			putCacheMap(filename, cacheMap);

			intent.putExtra(
				"com.ralvezo.onedirectionmusic.app.extra.FILENAME",
				filename);

			savingFile = filename;

			// The saver is started as a foreground service, so it must call startForeground soon
			// after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void trackDownload(String fromUri)
	{
		if(downloading == null)
		{
			downloading = new ArraySet<String>();
		}

		downloading.add(
			fromUri);
	}

	boolean isDownloading(String fromUri)
	{
		boolean ret;
		ret = ((downloading != null)
			&& (fromUri != null)
			&& (downloading.contains(fromUri)));

		return ret;
	}

	/**
	 * Each request not already tracked adds to activeDownloads and enters the foreground before
	 * any checks. The end undoes this when no download was tracked. Example: count 0 and file
	 * already cached: the count goes to 1, ALREADY_IN_CACHE is broadcast, then the count drops to
	 * 0 and foreground stops. With no network, the same happens but the result is false.
	 */
	public boolean download(
		String fromUri,
		boolean overwrite,
		boolean autoplay,
		PendingIntent autoplayIntent)
	{
		boolean ret;
		ret = false;

		// A URI that is already tracked is treated as done. It is not counted or requested again.
		if(isDownloading(fromUri))
		{
			// already downloading, so activity is considered
			// complete.
			ret = true;
		}
		else
		{
			Notification notification;
			notification = getNotificationBuilder()
				.setContentText("")
				.build();

			activeDownloads++;

			startForeground(
				R.id.audio_download_notification,
				notification);

			if((cacheMap != null)
				&& (fromUri != null)
				&& (fromUri.length() > 0))
			{
				// Without overwrite, an entry flagged as downloaded whose file still exists is
				// only re-marked READY and announced. If the file is missing, it falls through and
				// is fetched again.
				if((!overwrite)
					&& (cacheMap.isDownloaded(fromUri)))
				{
					String toPath;
					toPath = cacheMap.getPath(fromUri);

					File file;
					file = new File(toPath);
					if(file.exists())
					{
						cacheMap.setStatus(
							fromUri,
							CacheItem.Status.READY);

						Intent alreadyIntent;
						alreadyIntent = new Intent();
						alreadyIntent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.ALREADY_IN_CACHE");

						alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);

						alreadyIntent.putExtra(
							"com.ralvezo.onedirectionmusic.app.extra.FROM_URI",
							fromUri);

						alreadyIntent.putExtra(
							"com.ralvezo.onedirectionmusic.app.extra.TO_PATH",
							toPath);

						broadcaster.sendBroadcast(
							alreadyIntent);

						ret = true;
					}
				}

				// an entry whose file is missing is downloaded again
				if(!ret)
				{
					boolean networkAvailable;
					networkAvailable = ConnectivityUtil.isNetworkAvailable();
					if(networkAvailable)
					{
						cacheMap.setStatus(
							fromUri,
							CacheItem.Status.QUEUED);

						File targetDir;
						targetDir = new File(
							cacheMap.getDirectory());

						// The result of mkdirs is not checked. It returns false when the directory
						// already exists, which is the usual case after the first download.
						targetDir.mkdirs();

						String targetFileName;
						// The generated name is stored before getPath is called below, so TO_PATH
						// holds the full target path built from the map's directory and this name.
						targetFileName = cacheMap.createFilename(fromUri);

						cacheMap.setFilename(
							fromUri,
							targetFileName);

						Intent intent;
						intent = new Intent(
							this,
							FileDownloader.class);

						intent.putExtra(
							"com.ralvezo.onedirectionmusic.app.extra.FROM_URI",
							fromUri);

						intent.putExtra(
							"com.ralvezo.onedirectionmusic.app.extra.TO_PATH",
							cacheMap.getPath(fromUri));

						intent.putExtra(
							"com.ralvezo.onedirectionmusic.app.extra.ACCEPT_HEADER",
							"audio/*");

						intent.putExtra(
							"com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY",
							autoplay);

						// Tagging the request with currentFile lets the receivers tell later
						// whether a result belongs to the current cache or must be passed to the
						// updater.
						intent.putExtra(
							"com.ralvezo.onedirectionmusic.app.extra.AUDIO_CACHE_FILENAME",
							currentFile);

						long now;
						now = System.currentTimeMillis();

						intent.putExtra(
							"com.ralvezo.onedirectionmusic.app.extra.TIMESTAMP",
							now);

						if(autoplayIntent != null)
						{
							intent.putExtra(
								"com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						}

						// the downloader is always told not to overwrite
						intent.putExtra(
							"com.ralvezo.onedirectionmusic.app.extra.OVERWRITE",
							false);

						// A text/html response is rejected, for example when a server returns an
						// error page instead of audio data.
						ArrayList<String> unacceptableMimeTypes;
						unacceptableMimeTypes = new ArrayList<String>();

						unacceptableMimeTypes.add(
							"text/html");

						intent.putStringArrayListExtra(
							"com.ralvezo.onedirectionmusic.app.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptableMimeTypes);

						startService(intent);

						// The URI is tracked only after the downloader starts, which ties its
						// later DOWNLOADED, CANCELLED or ERROR broadcast to the counter raised
						// above.
						trackDownload(fromUri);

						ret = true;
					}
				}
			}

			// A request that started no download (a cached file, no network) ends its foreground
			// time here, as a finished download does.
			if(!isDownloading(fromUri))
			{
				activeDownloads--;
				if(activeDownloads <= 0)
				{
					activeDownloads = 0;

					stopForeground(true);
				}
			}
		}

		return ret;
	}

	/**
	 * The send methods below each post a local broadcast carrying CATEGORY_DEFAULT, so listeners
	 * must include that category in their filters. The extras carry the filename, URI and path
	 * that the caller passes in.
	 */
	void sendLoaded(String filename)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.LOADED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.FILENAME",
			filename);

		broadcaster.sendBroadcast(
			intent);
	}

	void sendSaved(String filename)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.SAVED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.FILENAME",
			filename);

		broadcaster.sendBroadcast(
			intent);
	}

	void sendCancelled(String filename)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.CANCELLED");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.FILENAME",
			filename);

		broadcaster.sendBroadcast(
			intent);
	}

	void sendStatusChange(
		String key,
		CacheItem.Status status)
	{
		Intent statusIntent;
		statusIntent = new Intent();
		statusIntent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.STATUS_CHANGE");

		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by enum name, so a listener can rebuild it with
		// CacheItem.Status.valueOf. The entry key travels in the FILE extra.
		statusIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.STATUS", status.name());
		statusIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.FILE", key);

		broadcaster.sendBroadcast(
			statusIntent);
	}

	void sendDownloading(String fromUri, String toPath)
	{
		Intent downloadingIntent;
		downloadingIntent = new Intent();
		downloadingIntent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.DOWNLOADING");

		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

		downloadingIntent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.FROM_URI",
			fromUri);

		downloadingIntent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.TO_PATH",
			toPath);

		broadcaster.sendBroadcast(
			downloadingIntent);
	}

	void sendDownloaded(String fromUri, String toPath)
	{
		Intent downloadedIntent;
		downloadedIntent = new Intent();
		downloadedIntent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.DOWNLOADED");

		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		downloadedIntent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.FROM_URI",
			fromUri);

		downloadedIntent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.TO_PATH",
			toPath);

		broadcaster.sendBroadcast(
			downloadedIntent);
	}

	void sendDeleted(String fromUri, String toPath)
	{
		Intent deletedIntent;
		deletedIntent = new Intent();
		deletedIntent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.DELETED");

		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		deletedIntent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.FROM_URI",
			fromUri);

		deletedIntent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.TO_PATH",
			toPath);

		broadcaster.sendBroadcast(
			deletedIntent);
	}

	/**
	 * Sends the ERROR action with an empty FILE extra, for failures that are not tied to one
	 * entry.
	 */
	void sendError()
	{
		Intent intent;
		intent = new Intent();
		intent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.FILE",
			"");

		broadcaster.sendBroadcast(
			intent);
	}

	void sendError(String file)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.FILE",
			file);

		broadcaster.sendBroadcast(
			intent);
	}

	/**
	 * Uses the same ERROR action as sendError and adds the message text, so a listener tells them
	 * apart by whether ERROR_MESSAGE is present.
	 */
	void sendErrorMessage(String file, String errorMessage)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast.ERROR");

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.ERROR_MESSAGE",
			errorMessage);

		intent.putExtra(
			"com.ralvezo.onedirectionmusic.app.extra.FILE",
			file);

		broadcaster.sendBroadcast(
			intent);
	}
}
