/*
 * Each test starts a loopback HTTP server thread, a fresh AppHost and a saved playlist of four
 * remote tracks. launch registers a receiver for the cache service's broadcasts and then opens the
 * screen. choose builds the screen's context menu for a row, picks the entry of a group id and
 * settles, and the tests check files, cache state and the broadcasts captured in sent.
 */
package com.ralvezo.onedirectionmusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The download cache, through the screen's context menu and the cache service, downloading
 * from the test's own HTTP server on 127.0.0.1. Tracks 0-3: a.mp3, b.mp3, page.mp3 (served as
 * text/html), slow.mp3 (served slowly).
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * The prefix of the extras read from the broadcasts, such as TO_PATH, FROM_URI and
	 * ERROR_MESSAGE.
	 */
	private static final String EXTRA = "com.ralvezo.onedirectionmusic.app.extra.";
	private ServerSocket server;
	private String base;
	private AppHost host;
	private Audio568425 screen;
	private AudioCacheService cache;
	/** The cache service's last broadcast of each kind, by the action's last word. */
	private final Map<String, Intent> sent = new HashMap<>();
	/**
	 * When set, it runs inside the receiver on every DOWNLOADING broadcast, on the main thread,
	 * while the download is still going.
	 */
	private Runnable onDownloading;

	@Before
	public void serveAndSaveList() throws Exception {

		// The registry of maps outlives one test, as it outlives a service in one process.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// Port 0 takes a free port, and the socket listens on loopback only.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		base = "http://127.0.0.1:" + server.getLocalPort() + "/";
		Thread thread = new Thread(this::serve);
		// A daemon thread cannot keep the JVM alive while it is blocked in accept.
		thread.setDaemon(true);
		thread.start();
		// The host is built before the playlist file is written, and both come before launch,
		// which reads the file.
		host = new AppHost();
		JSONArray items = new JSONArray();

		for (String name : new String[] { "a.mp3", "b.mp3", "page.mp3", "slow.mp3" }) {

			items.put(new JSONObject().put("uri", base + name).put("title", name).put("trackType", "REMOTE_FILE"));
		}

		try (OutputStream out = host.app.openFileOutput("Audio568425_playlist.json", Context.MODE_PRIVATE)) {

			out.write(new JSONObject().put("playlistId", Audio568425.class.getName()).put("items", items).toString().getBytes("UTF-8"));
		}
	}

	@After
	public void stopServer() throws Exception {

		// Closing the socket makes accept throw, which ends the serve loop.
		server.close();
	}

	private void serve() {

		while (!server.isClosed()) {

			try (Socket socket = server.accept()) {

				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// The request line "GET /a.mp3 HTTP/1.1" yields the path "/a.mp3".
				String path = in.readLine().split(" ")[1];
				boolean slow = path.contains("slow");

				// Headers are skipped up to the blank line, and any request body is never read.
				while (!in.readLine().isEmpty()) {
				}

				OutputStream out = socket.getOutputStream();
				// An HTTP/1.0 answer with Content-Length lets the client know where the body ends;
				// page.mp3 is labelled text/html.
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (path.contains("page") ? "text/html" : "audio/mpeg")
						+ "\r\nContent-Length: " + (slow ? 100000 : 100) + "\r\n\r\n").getBytes("UTF-8"));

				// slow.mp3 sends 1000 chunks of 100 bytes with 10 ms sleeps, at least ten seconds
				// in all; the other tracks send a single chunk.
				for (int i = 0; i < (slow ? 1000 : 1); i++) {

					out.write(new byte[100]);
					out.flush();
					Thread.sleep(slow ? 10 : 0);
				}

			} catch (Exception e) {
				// the client went away, or the server closed
			}
		}
	}

	private void launch() throws Exception {

		// The receiver is registered on the host's new manager before the screen starts, so
		// broadcasts sent during launch are caught too.
		IntentFilter filter = new IntentFilter();

		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE" }) {

			filter.addAction("com.ralvezo.onedirectionmusic.app.AudioCache.broadcast." + action);
		}

		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// "...broadcast.DOWNLOADED" becomes "DOWNLOADED", and a later broadcast of the
				// same kind replaces the earlier one.
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				sent.put(action, intent);

				if (action.equals("DOWNLOADED")) {

					// Gives ShadowMediaPlayer a 1000 ms duration for the downloaded file so that
					// playing it can prepare.
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra(EXTRA + "TO_PATH")),
							new ShadowMediaPlayer.MediaInfo(1000, 0));

				} else if (action.equals("DOWNLOADING") && onDownloading != null) {

					onDownloading.run();
				}
			}
		}, filter);
		screen = host.<Audio568425>launch().get();
		// The same instance the host keeps bound, so its state is the one the screen uses.
		cache = host.getBoundService(AudioCacheService.class);
	}

	/** Picks the screen's own context entry of that group for the row, then lets the services run. */
	private void choose(int group, int position) throws Exception {

		// Clearing first makes assertions see only this choice's broadcasts.
		sent.clear();
		screen.onContextItemSelected(entry(group, position));
		host.settle();
	}

	private MenuItem entry(int group, int position) {

		// A new menu is built each time from the screen's own method for the row, and the first
		// item of the group is returned.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateTrackMenu(menu, position);

		for (int i = 0; i < menu.size(); i++) {

			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}

		throw new AssertionError("no entry of group " + group);
	}

	/** Runs the main thread until the condition holds (a file delete ends on a worker thread). */
	private void await(BooleanSupplier condition) throws Exception {

		// At most 500 rounds of 10 ms, about five seconds, before the final assert fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {

			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void downloadIsCachedSavedReloadedThenDeleted() throws Exception {

		launch();
		choose(12, 0);

		String uri = base + "a.mp3";
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		// Downloads go to the audio_cache folder under the app's files directory.
		assertEquals(new File(host.app.getFilesDir(), "audio_cache"), file.getParentFile());
		assertTrue(cache.isReady(uri));
		assertEquals(file.getPath(), sent.get("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

		// The cache file saved when the last download ended is read by a new service.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// This service is built directly, outside the host, so nothing binds it, and its only
		// input is the saved file.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setCacheFile("audio_cache.dat");
		host.settle();
		assertTrue(fresh.isReady(uri));
		assertEquals(file.getPath(), fresh.getFilePath(uri));

		// A file already cached is not fetched again.
		choose(12, 0);
		assertEquals(uri, sent.get("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		// Finding the track already cached takes the service out of the foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());

		choose(19, 0);
		await(() -> sent.containsKey("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isReady(uri));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() throws Exception {

		launch();
		choose(11, 1);

		// The download's end leads to playback; isStreaming false shows that the cached file plays
		// rather than the URL.
		AudioService player = host.getBoundService(AudioService.class);
		assertNotNull(sent.get("DOWNLOADED"));
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		assertEquals(base + "b.mp3", player.getCurrentItem().uri);
	}

	@Test
	public void cancelDuringDownloadEndsCancelled() throws Exception {

		launch();
		// The cancel entry is chosen from inside the DOWNLOADING broadcast, so it arrives while
		// slow.mp3 is still being sent.
		onDownloading = () -> screen.onContextItemSelected(entry(13, 3));
		choose(12, 3);

		assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(base + "slow.mp3").status);
		// The partly written file is removed as well.
		assertFalse(new File(cache.getFilePath(base + "slow.mp3")).exists());
	}

	@Test
	public void refusedTypeEndsInError() throws Exception {

		launch();
		// The server labels page.mp3 text/html, and the error message must name that type.
		choose(12, 2);

		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(base + "page.mp3").status);
		assertTrue(sent.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(cache.isReady(base + "page.mp3"));
	}

	@Test
	public void mergeKeepsBothMapsAndDeletesTheOtherFile() throws Exception {

		// Both maps are written before launch, under the two file names the launched service is
		// expected to merge.
		AudioCacheMap current = new AudioCacheMap(null);
		current.setStatus("http://127.0.0.1/one", CacheItem.Status.READY);
		current.write(host.app.getFileStreamPath("audio_cache.dat"));
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("http://127.0.0.1/two", CacheItem.Status.READY);
		File otherFile = host.app.getFileStreamPath("Audio568425_cache.dat");
		other.write(otherFile);

		launch();

		assertTrue(cache.isCached("http://127.0.0.1/one"));
		assertTrue(cache.isCached("http://127.0.0.1/two"));
		// The other file is removed asynchronously, so the test waits for it.
		await(() -> !otherFile.exists());
	}
}
