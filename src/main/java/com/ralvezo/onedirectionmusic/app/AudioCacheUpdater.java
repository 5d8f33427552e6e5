/*
 * IntentService that records a finished download in a cache file. It takes the map registered
 * under AUDIO_CACHE_FILENAME or reads that file, sets the key's file name from PATH, marks the key
 * downloaded with status DOWNLOADED, writes the file back and broadcasts the outcome.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current one, and saves that file. The map registered under that name is used, else
 * the file is read; with neither the reply is CANCELLED. Replies (SAVED, CANCELLED, ERROR) carry
 * every extra of the request, so AUTOPLAY and AUTOPLAY_INTENT come back too.
 */
public class AudioCacheUpdater
extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(
			568002,
			AudioCacheSaver.createNotification(this));

		int ret;
		ret = super.onStartCommand(
			intent,
			flags,
			startId);

		return ret;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.AUDIO_CACHE_FILENAME");

		String key;
		key = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.KEY");

		String path;
		path = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.PATH");

		String result;
		// Stays CANCELLED when no map is registered and the file does not exist, so the key is
		// recorded nowhere.
		result = "CANCELLED";

		File file;
		file = getFileStreamPath(filename);

		try
		{
			AudioCacheMap map;
			map = AudioCacheService.getCacheMap(filename);
			if((map == null)
				&& (file.exists()))
			{
				map = AudioCacheMap.read(file);
			}

			if(map != null)
			{
				// Only the last component of PATH is kept, and setFilename rebuilds the path under
				// the map's audio_cache directory. PATH must therefore point into that directory.
				// A different earlier file of the key is deleted.
				map.setFilename(
					key,
					new File(path).getName());

				map.setDownloaded(
					key,
					true);

				map.setStatus(
					key,
					CacheItem.Status.DOWNLOADED);

				// Written to the file even when the map came from the registry, so the file holds
				// the change without a separate save.
				map.write(file);

				result = "SAVED";
			}
		}
		catch(IOException | ClassNotFoundException e)
		{
			result = "ERROR";
		}

		Intent reply;
		reply = new Intent("com.ralvezo.onedirectionmusic.app.AudioCacheUpdater.broadcast." + result);

		reply.addCategory(Intent.CATEGORY_DEFAULT);

		reply.putExtras(intent);

		LocalBroadcastManager.getInstance(this).sendBroadcast(
			reply);
	}
}
