/*
 * Drives the row context menu's track info action on the main screen and reads the dialog it
 * opens. Each test first writes a four-row playlist file: a bundled asset, an absent asset, a live
 * stream on a StreamServerStub, and a live stream on a bare server socket that the test controls.
 * It then launches, so the screen loads those rows instead of the defaults. Statistics are fetched
 * off the main thread, so infoDialog pumps the main looper until the info dialog appears, and stop
 * closes both servers after every test.
 */
package com.ralvezo.onedirectionmusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Track info from the context menu, on a saved list whose live streams are on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Port 0 lets the stub bind a free port; 100 maximum listeners, 128 kbps and Stub FM are the
	 * values the live-stream test expects to see in the dialog.
	 */
	private final StreamServerStub stub = new StreamServerStub(0, 100, 128, "Stub FM");
	/**
	 * Bound in the constructor, so it exists before any test. It accepts nothing unless a test
	 * starts its own accept thread, so a fetch sent to it waits for a reply.
	 */
	private final ServerSocket page = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	private Audio568425 screen;

	public TrackInfoTest() throws Exception {
	}

	@After
	public void stop() throws Exception {
		stub.stop();
		page.close();
	}

	/** Saves a list (asset, missing asset, the stub's stream, a stream on the page server), then starts. */
	private void launch() throws Exception {
		stub.start();
		String stream = "\"trackType\":\"LIVE_STREAM\",\"description\":\"On air\",\"uri\":\"http://127.0.0.1:";
		String json = "{\"playlistId\":\"" + Audio568425.class.getName() + "\",\"rootPath\":\"Audio568425/playlist_1008315_841366_568425\","
				+ "\"folder\":\"Audio568425/playlist_1008315_841366_568425\",\"items\":["
				+ "{\"uri\":\"sample.wav\",\"title\":\"Studio Sample\",\"description\":\"A sample\",\"trackType\":\"ASSET\"},"
				+ "{\"uri\":\"missing.wav\",\"title\":\"Lost\",\"description\":\"Gone\",\"trackType\":\"ASSET\"},"
				+ "{\"title\":\"Live\"," + stream + stub.getPort() + "/stream\"},"
				+ "{\"title\":\"Odd\"," + stream + page.getLocalPort() + "/stream\"}]}";
		AppHost host = new AppHost();
		// Written through the application context before launch, under the file name StartTest
		// finds after a default start, so the screen reads these rows.
		try (FileOutputStream out = host.app.openFileOutput("Audio568425_playlist.json", 0)) {
			out.write(json.getBytes("UTF-8"));
		}
		screen = host.<Audio568425>launch().get();
	}

	/** Chooses "track info" in the row's context menu. */
	private void trackInfo(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateTrackMenu(menu, position);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Every item whose group id is 6 is passed to onContextItemSelected, in menu order.
			if (item.getGroupId() == 6) {
				screen.onContextItemSelected(item);
			}
		}
	}

	/** Runs the main thread until dialog 2 shows; its dialog, or null after five seconds. */
	private Dialog infoDialog() throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The title_text lookup tells the info dialog apart from the progress dialog that
			// shows while statistics load.
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
		}
		return null;
	}

	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A hidden or gone view reads as null, which lets tests assert that a section was left
		// out.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void liveStreamShowsStubStatistics() throws Exception {
		launch();
		// Opening the stream and reading one byte keeps a real listener connected, so the stub
		// counts one current, peak and unique listener.
		InputStream listener = new URL("http://127.0.0.1:" + stub.getPort() + "/stream").openStream();
		listener.read();
		trackInfo(2);
		Dialog dialog = infoDialog();
		String newline = System.getProperty("line.separator");
		assertEquals("Live" + newline + newline + "Stub FM", text(dialog, R.id.title_text));
		assertEquals("Stream is online" + newline + "Listeners: 1 (1 unique)" + newline + "Peak listeners: 1" + newline
				+ "Maximum listeners: 100" + newline + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		listener.close();
	}

	@Test
	public void pageThatDoesNotParseGivesInfoWithoutStatistics() throws Exception {
		new Thread(() -> {
			try (Socket client = page.accept(); OutputStream out = client.getOutputStream()) {
				// Reads the request once, then answers with an HTML page that carries no
				// statistics line.
				client.getInputStream().read(new byte[4096]);
				out.write("HTTP/1.0 200 OK\r\n\r\n<html><body>Server busy</body></html>".getBytes("UTF-8"));
			} catch (Exception e) {
				// The test closed the server.
			}
		}).start();
		launch();
		trackInfo(3);
		Dialog dialog = infoDialog();
		assertEquals("Odd", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("On air", text(dialog, R.id.description_text));
	}

	@Test
	public void assetShowsTitleAndDescriptionOnly() throws Exception {
		launch();
		trackInfo(0);
		Dialog dialog = infoDialog();
		assertEquals("Studio Sample", text(dialog, R.id.title_text));
		assertEquals("A sample", text(dialog, R.id.description_text));
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.shoutcast_heading }) {
			assertNull(text(dialog, id));
		}
	}

	@Test
	public void secondInfoOnTheSameScreenShowsItsOwnTrack() throws Exception {
		launch();
		trackInfo(2);
		((AlertDialog) infoDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first dialog is closed with its positive button before this request, so leftover
		// info from row 2 would show up here.
		trackInfo(0);
		Dialog dialog = infoDialog();
		assertEquals("Studio Sample", text(dialog, R.id.title_text));
		assertEquals("A sample", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void assetThatCannotBeOpenedStillShowsTitle() throws Exception {
		launch();
		trackInfo(1);
		assertEquals("Lost", text(infoDialog(), R.id.title_text));
	}

	@Test
	public void cancellingProgressCancelsTaskAndDropsItem() throws Exception {
		launch();
		// The page server never accepts, so the fetch waits until the test closes it.
		trackInfo(3);
		// The task and the progress dialog are taken right after the menu choice, while the fetch
		// to the page server is still waiting.
		AsyncTask<?, ?, ?> task = screen.currentTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing the page server ends the blocked fetch so the task can finish; the loop below
		// waits up to five seconds for that.
		page.close();
		assertTrue(task.isCancelled());
		assertNull(screen.pendingItem);
		for (long end = System.currentTimeMillis() + 5000; task.getStatus() != AsyncTask.Status.FINISHED
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		assertFalse(progress.isShowing());
		assertFalse(screen.showingTrackInfo);
	}
}
