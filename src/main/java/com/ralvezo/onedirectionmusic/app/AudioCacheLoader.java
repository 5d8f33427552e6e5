/*
 * IntentService that loads a serialized AudioCacheMap from a file in the app's private files and
 * reports the outcome as a local broadcast. Requests run one at a time on the service's worker
 * thread.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files and registers the map through
 * AudioCacheService.putCacheMap before broadcasting LOADED. A missing file gives FILE_NOT_FOUND, an
 * unreadable one ERROR. Every reply carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader
extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename;
		filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");

		String result;

		File file;
		// Resolves the name inside the app's files directory. The name must be a plain file name
		// without a path separator, or getFileStreamPath throws IllegalArgumentException.
		file = getFileStreamPath(filename);
		if(!file.exists())
		{
			result = "FILE_NOT_FOUND";
		}
		else
		{
			try
			{
				AudioCacheMap map;
				map = AudioCacheMap.read(file);

				// Registered before the broadcast goes out, so a receiver of LOADED can fetch the
				// map by the same file name.
				AudioCacheService.putCacheMap(
					filename,
					map);

				result = "LOADED";
			}
			catch(IOException | ClassNotFoundException e)
			{
				result = "ERROR";
			}
		}

		Intent reply;
		reply = new Intent("com.ralvezo.onedirectionmusic.app.AudioCacheLoader.broadcast." + result);

		reply.addCategory(Intent.CATEGORY_DEFAULT);

		// Copying the request's extras back lets the receiver match a reply to its request through
		// FILENAME.
		reply.putExtras(intent);

		LocalBroadcastManager.getInstance(this).sendBroadcast(
			reply);
	}
}
