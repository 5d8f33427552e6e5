/*
 * IntentService that persists a registered AudioCacheMap. onStartCommand first moves the service
 * to the foreground with the shared notification and then queues the intent. onHandleIntent looks
 * up the map by FILENAME, writes it with AudioCacheMap.write and broadcasts the result with the
 * request's extras. createNotification is also used by AudioCacheUpdater.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * app's files: SAVED, or ERROR when writing fails, or CANCELLED when no map is registered.
 * Started through startForegroundService, so every start goes to the foreground first.
 */
public class AudioCacheSaver
extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs before super.onStartCommand, so every start reaches the foreground within the time
		// Android allows after startForegroundService. 568001 differs from the updater's 568002,
		// so the two services post separate notifications.
		startForeground(
			568001,
			createNotification(this));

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
		filename = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FILENAME");

		String result;

		AudioCacheMap map;
		map = AudioCacheService.getCacheMap(filename);
		if(map == null)
		{
			result = "CANCELLED";
		}
		else
		{
			try
			{
				map.write(getFileStreamPath(filename));

				result = "SAVED";
			}
			catch(IOException e)
			{
				result = "ERROR";
			}
		}

		Intent reply;
		reply = new Intent("com.ralvezo.onedirectionmusic.app.AudioCacheSaver.broadcast." + result);

		reply.addCategory(Intent.CATEGORY_DEFAULT);

		reply.putExtras(intent);

		LocalBroadcastManager.getInstance(this).sendBroadcast(
			reply);
	}

	/**
	 * The foreground notification of the saver and the updater, on the "audio_cache" channel that
	 * AudioCacheService creates before it starts either of them.
	 */
	static Notification createNotification(Context context)
	{
		Notification ret;
		// setOnlyAlertOnce keeps repeated starts, which post this notification again under the
		// same id, from alerting each time.
		ret = new NotificationCompat.Builder(
			context,
			"audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();

		return ret;
	}
}
