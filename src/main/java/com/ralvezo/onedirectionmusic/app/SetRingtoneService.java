/*
 * The intent extras name the track, its asset folder and the sound type, and the type picks the
 * public folder and the media store flag. The steps then run in a fixed order: copyTrack writes
 * the file, register makes a media store row pointing at that file, and the row's content Uri
 * becomes the system default for the type. A broadcast reports the result. IntentService runs each
 * intent on its worker thread, one at a time, so two requests never copy at once.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared storage folder of a sound type, registers the copy with the
 * media store as that kind of sound and makes it the default of the type. The outcome is
 * broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.ralvezo.onedirectionmusic.app.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.ralvezo.onedirectionmusic.app.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.ralvezo.onedirectionmusic.app.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * broadcast adds CATEGORY_DEFAULT to every intent, so a receiver's filter must list that
	 * category as well as the action to match.
	 */
	private static final String ACTION_RINGTONE_SET = "com.ralvezo.onedirectionmusic.app.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.ralvezo.onedirectionmusic.app.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A missing item extra leaves item null, and copyTrack then throws a NullPointerException;
		// that is a RuntimeException, so the result is ERROR.
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Any type other than notification or alarm, including a missing extra, gets the ringtone
		// folder and IS_RINGTONE, yet the type itself is still passed to
		// setActualDefaultRingtoneUri unchanged.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// Each sound type has its own shared folder and its own media store flag.
		String directoryType = Environment.DIRECTORY_RINGTONES;
		String kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;

		if (type == RingtoneManager.TYPE_NOTIFICATION) {

			directoryType = Environment.DIRECTORY_NOTIFICATIONS;
			kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;

		} else if (type == RingtoneManager.TYPE_ALARM) {

			directoryType = Environment.DIRECTORY_ALARMS;
			kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
		}

		try {

			// The copy must exist before register, because the row's DATA column points at this
			// file's path.
			File file = copyTrack(item, folder, directoryType);
			Uri uri = register(file, item.title, kindColumn);

			// The Uri from the media store insert is what the system stores as this type's
			// default. A SecurityException from the settings write is a RuntimeException and also
			// ends in ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			broadcast(ACTION_RINGTONE_SET);

		} catch (IOException | RuntimeException e) {

			// Listeners learn only that some step failed, and a file copied before the failure
			// stays in the folder.
			broadcast(ACTION_ERROR);
		}
	}

	/**
	 * Copies the asset or remote file into the public folder of the sound type, named as the
	 * track's file.
	 */
	private File copyTrack(AudioItem item, String folder, String directoryType) throws IOException {

		// The return of mkdirs is ignored; if the folder cannot be made, FileOutputStream throws
		// FileNotFoundException, an IOException.
		File directory = Environment.getExternalStoragePublicDirectory(directoryType);
		directory.mkdirs();

		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
		HttpURLConnection connection = null;

		try {

			InputStream in;

			// An asset is opened at folder + "/" + uri; folder "tracks" and uri "a.mp3" open
			// "tracks/a.mp3".
			if (item.isAsset()) {

				in = getAssets().open(folder + "/" + item.uri);

			} else {

				// An HTTP error status makes getInputStream throw, which reports ERROR.
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				in = connection.getInputStream();
			}

			// Both streams close even when the copy fails, and so does the input if opening the
			// output throws.
			try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {

				byte[] buffer = new byte[8192];
				int count;

				// read returns -1 only at end of stream, and each pass writes just the count bytes
				// it filled.
				while ((count = input.read(buffer)) != -1) {

					out.write(buffer, 0, count);
				}
			}

		} finally {

			// Only a remote track has a connection; assets leave it null.
			if (connection != null) {

				connection.disconnect();
			}
		}

		return file;
	}

	/**
	 * Adds the file to the media store as the kind of sound its flag column names, replacing an
	 * older row for the same path.
	 */
	private Uri register(File file, String title, String kindColumn) throws IOException {

		// The same absolute path is both the stored DATA value and the key of the delete below.
		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// Only the one flag of this sound type is set; the other kind flags are left out of the
		// row.
		values.put(kindColumn, true);

		// The public folders lie in shared external storage, so the row belongs to the external
		// volume (what getContentUriForPath(path) gives on a device).
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		// The old row for this path is deleted first, so setting the same track again replaces its
		// row instead of adding a second one; the deleted count is not used.
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });

		Uri uri = resolver.insert(contentUri, values);

		// A null from insert becomes an IOException, so onHandleIntent reports ERROR instead of
		// setting a null default.
		if (uri == null) {

			throw new IOException("Media store refused " + path);
		}

		return uri;
	}

	/**
	 * The intent carries no extras, and LocalBroadcastManager delivers it only to receivers in
	 * this process.
	 */
	private void broadcast(String action) {

		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
