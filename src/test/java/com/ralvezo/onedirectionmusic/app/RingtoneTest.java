/*
 * Checks that choosing a row's ringtone, notification or alarm entry copies the track into the
 * matching public folder, inserts it into the media store and makes it the default for that type.
 * MediaProvider, registered as the media authority, keeps the inserted rows so that a default's
 * URI can be traced back to its values. Setup grants the storage and settings rights, and single
 * tests take them away to drive the permission prompt, the settings dialog and the refusal toasts.
 */
package com.ralvezo.onedirectionmusic.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A track set as ringtone, notification or alarm sound from the context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/** The media store's part: rows kept in memory, each typed by its own mime type. */
	public static class MediaProvider extends ContentProvider {

		final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		/**
		 * Ids count from 1 in insert order, and row maps an id back to index id minus 1, so the
		 * second insert gets id 2 and sits at index 1.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
		@Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }

		ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private MediaProvider media;
	private AppHost host;
	private Audio568425 screen;

	@Before
	public void start() throws Exception {

		// Registered under the media authority, so media store inserts reach this provider.
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		canWriteSettings(true);
		host = new AppHost();
		screen = host.<Audio568425>launch().get();
	}

	/** Settings.System.canWrite reads the app's WRITE_SETTINGS app op. */
	private void canWriteSettings(boolean allowed) {

		// MODE_ERRORED makes canWrite false, and MODE_ALLOWED makes it true.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The row's context menu entry of that group, null when the menu has none. */
	private MenuItem item(int group, int position) {

		ContextMenu menu = new ContextMenuBuilder(screen);
		screen.onCreateTrackMenu(menu, position);

		for (int i = 0; i < menu.size(); i++) {

			// The first entry of that group wins.
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}

		return null;
	}

	@Test
	public void eachTypeSetsTheAssetTrackAsItsDefault() throws Exception {

		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] kinds = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		byte[] asset = app.getAssets().open("Audio568425/playlist_1008315_841366_568425/sample.wav").readAllBytes();

		for (int i = 0; i < 3; i++) {

			// Groups 1, 2 and 3 are the ringtone, notification and alarm entries, and row 0 is the
			// asset track.
			screen.onContextItemSelected(item(i + 1, 0));
			host.settle();

			// The system default now names the inserted row, and its DATA path locates the copied
			// file.
			ContentValues row = media.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));

			assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "sample.wav"), file);
			assertEquals("Studio Sample", row.getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(row.getAsBoolean(kinds[i]));
			// The copy holds exactly the asset's bytes.
			assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void storagePermissionDeniedSetsNothingGrantedSets() throws Exception {

		// The right is withdrawn once, so only the prompt's answer differs between the two rounds.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		for (int result : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {

			screen.onContextItemSelected(item(2, 0));
			// The system's permission prompt answers through the activity result it was started for.
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(screen).getLastRequestedPermission().requestedPermissions)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
			host.settle();

			// Only the granted answer leaves a notification default.
			assertEquals(result == PackageManager.PERMISSION_GRANTED,
					RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
		}
	}

	@Test
	public void writeSettingsResultWithoutTheRightDropsTheRequest() throws Exception {

		for (boolean granted : new boolean[] { false, true }) {

			// Each round starts without the settings right, so choosing the alarm entry first asks
			// through a dialog.
			canWriteSettings(false);
			screen.onContextItemSelected(item(3, 0));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the work that the dialog's click left on the main looper, so the settings
			// screen has been started before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());

			// A result without the right drops the request: a later one with it has nothing to resume.
			if (!granted) screen.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
			// The request resumes only on a result that arrives with the right on. The resultCode
			// is CANCELED in both calls, so only canWrite decides.
			canWriteSettings(true);
			screen.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
			host.settle();

			// The alarm default is set only in the round with no early result.
			assertEquals(granted, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
		}
	}

	@Test
	public void liveStreamNoRadioAndNoStorageToastAndStartNothing() throws Exception {

		// Row 2 is the live stream, so the entry toasts instead of setting anything.
		screen.onContextItemSelected(item(2, 2));
		assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

		// Taken while the device still has a phone, so the entry can be chosen after the menu
		// stops offering it.
		MenuItem ringtone = item(1, 0);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(item(1, 0));
		screen.onContextItemSelected(ringtone);
		assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());

		// Without mounted storage, the alarm entry refuses with a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.onContextItemSelected(item(3, 0));
		assertEquals("No storage to set the alarm sound", ShadowToast.getTextOfLatestToast());

		// None of the refusals started a service.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
