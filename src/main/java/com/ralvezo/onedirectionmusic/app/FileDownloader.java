/*
 * Runs file downloads one after another on a single worker thread. A cancel request is marked at
 * once on the main thread, and its mark is cleared only when the request reaches the front of the
 * same queue. onHandleIntent passes each download request to download, which picks the outcome and
 * does the HTTP exchange. transfer then copies the body while checking the shared cancelled set.
 * Each request ends with exactly one result broadcast, built by createReply.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, sending ACCEPT_HEADER and
 * refusing a response whose type starts with one of UNACCEPTABLE_MIME_TYPES. Broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; at most twice a second), then DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE), each with all of the request's extras. Without OVERWRITE an
 * existing TO_PATH counts as downloaded. A download that does not complete leaves no file.
 */
public class FileDownloader
extends IntentService
{
	/**
	 * URIs whose CANCEL has arrived but has not yet gone through the queue.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL is marked here, on the main thread, so the download running on the worker thread
	 * stops at its next read. It is then queued like any request, and the mark is cleared when it
	 * comes out of the queue: every download requested before it has ended by then.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if("com.ralvezo.onedirectionmusic.app.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// The set is keyed by URI, so one cancel stops every request for that URI queued
			// before it, not just one of them.
			cancelled.add(intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI"));
		}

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
		String fromUri;
		fromUri = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI");

		if("com.ralvezo.onedirectionmusic.app.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			// A cancel only clears its mark and sends no broadcast of its own.
			cancelled.remove(fromUri);
		}
		else
		{
			download(
				intent,
				fromUri);
		}
	}

	private void download(
		Intent intent,
		String fromUri)
	{
		File target;
		target = new File(intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.TO_PATH"));

		boolean overwrite;
		overwrite = intent.getBooleanExtra(
			"com.ralvezo.onedirectionmusic.app.extra.OVERWRITE",
			false);

		String result;
		result = "DOWNLOADED";

		String errorMessage;
		errorMessage = null;

		// Cancelled before it started: no connection is made, and an existing file at TO_PATH is
		// left as it is.
		if(cancelled.contains(fromUri))
		{
			result = "CANCELLED";
		}
		else if(overwrite
			|| (!target.exists()))
		{
			HttpURLConnection connection;
			connection = null;
			try
			{
				connection = (HttpURLConnection)new URL(fromUri).openConnection();

				String acceptHeader;
				acceptHeader = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.ACCEPT_HEADER");
				if(acceptHeader != null)
				{
					connection.setRequestProperty(
						"Accept",
						acceptHeader);
				}

				int responseCode;
				// getResponseCode sends the request, so the Accept header has to be set before
				// this call.
				responseCode = connection.getResponseCode();

				String contentType;
				contentType = connection.getContentType();

				// Any status other than 200, such as 206 or 404, is an error, and the body is
				// never read.
				if(responseCode != HttpURLConnection.HTTP_OK)
				{
					errorMessage = "HTTP " + responseCode + " " + fromUri;
				}
				else if(isUnacceptable(
					contentType,
					intent.getStringArrayListExtra("com.ralvezo.onedirectionmusic.app.extra.UNACCEPTABLE_MIME_TYPES")))
				{
					errorMessage = "Unacceptable type " + contentType + " " + fromUri;
				}
				else
				{
					result = transfer(
						intent,
						fromUri,
						connection,
						target);
				}
			}
			catch(IOException e)
			{
				// This also catches a failure in the middle of the copy, after part of the file
				// was written.
				errorMessage = e.toString();
			}
			finally
			{
				if(connection != null)
				{
					connection.disconnect();
				}
			}

			if(errorMessage != null)
			{
				result = "ERROR";
			}

			// Cancelled and failed fetches both remove what was written, so an unfinished fetch
			// leaves no partial file behind.
			if(!result.equals("DOWNLOADED"))
			{
				target.delete();
			}
		}

		// When the file already existed and OVERWRITE was not set, nothing is fetched, and the
		// reply is still DOWNLOADED.
		Intent reply;
		reply = createReply(
			result,
			intent);

		if(errorMessage != null)
		{
			reply.putExtra(
				"com.ralvezo.onedirectionmusic.app.extra.ERROR_MESSAGE",
				errorMessage);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(
			reply);
	}

	/**
	 * Returns DOWNLOADED, or CANCELLED when a CANCEL for fromUri arrives during the copy.
	 */
	private String transfer(
		Intent intent,
		String fromUri,
		HttpURLConnection connection,
		File target)
		throws IOException
	{
		String ret;
		// Stays DOWNLOADED unless the loop sees a cancel mark. Read and write failures leave as
		// exceptions instead.
		ret = "DOWNLOADED";

		LocalBroadcastManager broadcaster;
		broadcaster = LocalBroadcastManager.getInstance(this);

		broadcaster.sendBroadcast(
			createReply(
				"DOWNLOADING",
				intent));

		long totalBytes;
		// This is -1 when the server gives no length, and that -1 is sent as TOTAL_BYTES.
		totalBytes = connection.getContentLength();

		long progressBytes;
		progressBytes = 0;

		long lastProgressTime;
		// Starting at zero makes the first chunk always send PROGRESS, since elapsed time since
		// boot is far past 500 ms.
		lastProgressTime = 0;

		byte[] buffer;
		buffer = new byte[8192];

		InputStream in;
		in = connection.getInputStream();

		OutputStream out;
		out = new FileOutputStream(target);
		try
		{
			int count;
			count = in.read(buffer);
			while(count >= 0)
			{
				// The mark is checked after each read and before the write, so the chunk just read
				// is dropped and copying stops at once.
				if(cancelled.contains(fromUri))
				{
					ret = "CANCELLED";
					break;
				}

				out.write(
					buffer,
					0,
					count);

				progressBytes += count;

				long now;
				now = SystemClock.elapsedRealtime();
				// Worked example: with chunks arriving every 100 ms, about one chunk in five sends
				// PROGRESS. The last chunks may send none, so the final PROGRESS can be below
				// TOTAL_BYTES.
				if(now - lastProgressTime >= 500)
				{
					lastProgressTime = now;

					Intent progressIntent;
					progressIntent = createReply(
						"PROGRESS",
						intent);

					progressIntent.putExtra(
						"com.ralvezo.onedirectionmusic.app.extra.PROGRESS_BYTES",
						progressBytes);

					progressIntent.putExtra(
						"com.ralvezo.onedirectionmusic.app.extra.TOTAL_BYTES",
						totalBytes);

					broadcaster.sendBroadcast(
						progressIntent);
				}

				count = in.read(buffer);
			}
		}
		finally
		{
			// The file is closed before transfer returns, so its data is flushed before the
			// DOWNLOADED broadcast goes out.
			out.close();

			in.close();
		}

		return ret;
	}

	/**
	 * A type such as "text/html; charset=utf-8" is refused when it starts with a listed type.
	 */
	private static boolean isUnacceptable(
		String contentType,
		ArrayList<String> unacceptableMimeTypes)
	{
		boolean ret;
		ret = false;

		if((contentType != null)
			&& (unacceptableMimeTypes != null))
		{
			String type;
			// Only the response type is lowercased, so a listed type must be lowercase to match.
			type = contentType.toLowerCase(Locale.US);

			for(String unacceptable : unacceptableMimeTypes)
			{
				if(type.startsWith(unacceptable))
				{
					ret = true;
				}
			}
		}

		return ret;
	}

	private static Intent createReply(
		String result,
		Intent request)
	{
		Intent ret;
		// The action ends in the result, for example ...broadcast.PROGRESS, so receivers filter by
		// result.
		ret = new Intent("com.ralvezo.onedirectionmusic.app.FileDownloader.broadcast." + result);

		ret.addCategory(Intent.CATEGORY_DEFAULT);

		// Copying every request extra lets a receiver match a reply to its request by FROM_URI or
		// TO_PATH.
		ret.putExtras(request);

		return ret;
	}
}
