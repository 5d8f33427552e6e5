/*
 * Exercises the playlist managers and Playlist's expander and loader. A list saved to the app's
 * files is loaded on launch when fresh and expanded again from resources when stale or missing.
 * The managers report each outcome as local broadcasts, which listen collects. serve runs a
 * one-request HTTP server whose answer a latch can hold back, so a cancel can arrive while an
 * expansion waits on the network, and UrlFeedManager points the manager's feed entry at that
 * server.
 */
package com.ralvezo.onedirectionmusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The saved list, its expansion, refresh and cancel through the playlist managers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	static final String NAME = "Audio568425_playlist.json";
	static final String KEY = "Audio568425/playlist_1008315_841366_568425";
	/**
	 * The action prefix of Audio568425's manager, on which the actions and broadcast names below
	 * are built.
	 */
	static final String P = Audio568425_PlaylistManager.getActionPrefix();
	static final String E = "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.";
	/**
	 * The five titles that expanding the screen's resource arrays yields, with the feed supplying
	 * the last two.
	 */
	static final List<String> EXPANDED = Arrays.asList("Studio Sample", "Remote Track", "Live Radio", "Episode 1", "Episode 2");
	static final List<String> SAVED = Arrays.asList("Saved A", "Saved B");
	/**
	 * Three items, the middle one without an enclosure, so the feed expands to Web 1 and Web 2
	 * only.
	 */
	static final String FEED = "<rss><channel><item><title>Web 1</title><enclosure url=\"http://127.0.0.1/w1.mp3\"/></item>"
			+ "<item><title>No audio</title></item><item><title>Web 2</title><enclosure url=\"http://127.0.0.1/w2.mp3\"/></item></channel></rss>";

	/** The playlist manager as the app has it, its track files naming the test's feed in place of the asset one. */
	public static class UrlFeedManager extends Audio568425_PlaylistManager {

		static String feed;

		@Override
		public Resources getResources() {

			Resources res = super.getResources();

			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {

				@Override
				public String[] getStringArray(int id) {

					String[] ret = super.getStringArray(id);

					// Entry 3 of the track files is the feed, and only that array changes, so
					// titles and types stay as the app has them.
					if (id == R.array.Audio568425_track_files) ret[3] = feed;

					return ret;
				}
			};
		}
	}

	/** Writes SAVED as the screen's list, its tracks on 127.0.0.1. */
	static void save(Context context) throws Exception {

		String[] files = { "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3" };
		String[] types = { "REMOTE_FILE", "REMOTE_FILE" };
		String[] titles = SAVED.toArray(new String[0]);
		// The titles double as descriptions.
		Playlist list = new Playlist.PlaylistExpander(Audio568425.class.getName(), KEY).expand(files, titles, titles, types).build();

		// The file is written to the app's files under NAME with a modification time of now, so a
		// launch right after finds it fresh.
		new Playlist.PlaylistLoader(list).save(context, NAME);
	}

	/** The STATUS of each NOT_LOADED and ERROR broadcast of the manager with this prefix. */
	static List<String> listen(Context context, String prefix) {

		final List<String> ret = new ArrayList<>();
		// Adding CATEGORY_DEFAULT lets broadcasts that carry that category match, since a filter
		// rejects any intent with a category it lacks.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);

		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context c, Intent intent) {

				ret.add(intent.getStringExtra(E + "STATUS"));
			}
		}, filter);

		// The list fills later, on the main thread, as broadcasts arrive, so callers read it after
		// settling.
		return ret;
	}

	/** Answers one request on 127.0.0.1 with FEED once `hold` opens; `asked` opens when the request is in. */
	static String serve(final CountDownLatch asked, final CountDownLatch hold) throws Exception {

		// Port 0 takes any free port, with a backlog of 1, bound to loopback only.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(() -> {

			try (Socket socket = server.accept(); ServerSocket s = server) {

				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				// Reads the request's header lines up to the blank line that ends them.
				while (!in.readLine().isEmpty()) { }

				asked.countDown();
				hold.await();
				// HTTP/1.0 with no length, so closing the socket, which the try block does, marks
				// the end of the body.
				socket.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + FEED).getBytes("UTF-8"));

			} catch (Exception e) {

				e.printStackTrace();
			}
		});
		// A daemon thread, so a server still waiting never keeps the JVM from exiting.
		thread.setDaemon(true);
		thread.start();

		return "http://127.0.0.1:" + server.getLocalPort() + "/feed.xml";
	}

	static List<String> titles(Playlist list) {

		List<String> ret = new ArrayList<>();

		for (int i = 0; i < list.size(); i++) ret.add(list.getItem(i).title);

		return ret;
	}

	@Test
	public void startWithinADayLoadsSavedListAndRefreshExpandsIt() throws Exception {

		AppHost host = new AppHost();
		save(host.app);
		Audio568425 screen = host.<Audio568425>launch().get();

		// The file was just saved, so the launch shows SAVED as loaded, without expanding.
		assertEquals(SAVED, StartTest.rowTitles(screen));

		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);

		// While the refresh runs, its item shows a progress bar as its expanded action view, and
		// settling ends the expansion and collapses it.
		assertTrue(refresh.isActionViewExpanded() && refresh.getActionView() instanceof ProgressBar);
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(EXPANDED, StartTest.rowTitles(screen));
	}

	@Test
	public void oldFutureOrMissingSavedListIsExpandedAgain() throws Exception {

		AppHost host = new AppHost();
		List<String> statuses = listen(host.app, P);

		// A file 25 hours old and one dated an hour ahead both report STALE, and age 0 deletes the
		// file instead, which reports NOT_FOUND. Each case still launches onto the five expanded
		// titles.
		for (long age : new long[] { 25 * 3600000L, -3600000L, 0L }) {

			save(host.app);
			File file = host.app.getFileStreamPath(NAME);
			assertTrue(age == 0L ? file.delete() : file.setLastModified(System.currentTimeMillis() - age));

			ActivityController<Audio568425> controller = host.launch();
			assertEquals(EXPANDED, StartTest.rowTitles(controller.get()));
			controller.pause().stop().destroy();
			host.settle();
		}

		assertEquals(Arrays.asList("STALE", "STALE", "NOT_FOUND"), statuses);
	}

	@Test
	public void waitingPlayStartsOnTheExpandedList() throws Exception {

		AppHost host = new AppHost();
		String x = "com.ralvezo.onedirectionmusic.app.extra.";
		// Gives the remote track's address a 60 s media info so the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/track.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		PendingIntent load = PendingIntent.getService(host.app, 1, Audio568425_PlaylistManager.createLoadIntent(host.app, NAME), 0);

		// The service is asked to play index 1 of the screen's list, with a pending load intent,
		// before that list exists. The launch's expansion supplies the list, and playback then
		// starts at Remote Track.
		host.app.startService(new Intent("com.ralvezo.onedirectionmusic.app.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra(x + "TRACK_INDEX", 1).putExtra(x + "PLAYLIST_ID", Audio568425.class.getName()).putExtra(x + "PLAYLIST_LOAD_INTENT", load));
		host.launch();

		AudioService service = host.getBoundService(AudioService.class);
		assertEquals(AudioService.AudioPlayerState.Playing, service.getState());
		assertEquals("Remote Track", service.getTrackTitle());
	}

	@Test
	public void feedByUrlListsItsEpisodes() throws Exception {

		// A hold latch already at zero makes the server answer at once.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).expand(
				new String[] { "sample.wav", serve(new CountDownLatch(1), new CountDownLatch(0)) }, new String[] { "Studio Sample", "Podcast" },
				new String[] { "", "" }, new String[] { "ASSET", "PODCAST_FEED" });
		Playlist list = expander.build();

		assertTrue(expander.isFinished() && !expander.isRunning() && !expander.isCancelled());
		assertEquals(Arrays.asList("Studio Sample", "Web 1", "Web 2"), titles(list));
		// The item without audio is dropped, so index 2 is Web 2.
		assertEquals("http://127.0.0.1/w2.mp3", list.getUri(2));
	}

	@Test
	public void cancelStopsRunningAndQueuedExpansionsAndSaveWithoutListFails() throws Exception {

		AppHost host = new AppHost();
		host.settle();
		List<String> statuses = listen(host.app, P);
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch hold = new CountDownLatch(1);
		UrlFeedManager.feed = serve(asked, hold);
		// An empty list, built without expanding, is set as the manager's current one before the
		// EXPANDs arrive.
		Audio568425_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(Audio568425.class.getName(), KEY).build());

		Intent expand = new Intent(P + "action.EXPAND", null, host.app, UrlFeedManager.class)
				.putExtra(E + "FILES_RES_ID", R.array.Audio568425_track_files).putExtra(E + "TITLES_RES_ID", R.array.Audio568425_track_titles)
				.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio568425_track_descriptions)
				.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio568425_track_types);

		// The worker waits for the feed while a second EXPAND is queued and the CANCEL arrives.
		for (Intent intent : new Intent[] { expand, new Intent(expand), new Intent(P + "action.CANCEL", null, host.app, UrlFeedManager.class) }) {

			host.app.startService(intent);
			host.deliver(shadowOf(host.app).getNextStartedService());
			// The first EXPAND's request opens asked. For the queued EXPAND and the CANCEL the
			// latch is already open, so the wait returns at once.
			assertTrue(asked.await(10, TimeUnit.SECONDS));
		}
		// Releasing the server lets the held request finish after the cancel.
		hold.countDown();
		host.settle();

		// With no current list, SAVE has nothing to write and reports ERROR_SAVING.
		Audio568425_PlaylistManager.setCurrentPlaylist(null);
		host.app.startService(new Intent(P + "action.SAVE", null, host.app, Audio568425_PlaylistManager.class).putExtra(E + "FILENAME", NAME));
		host.settle();

		// Both the running and the queued EXPAND report the cancel.
		assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_EXPANDING", "ERROR_SAVING"), statuses);
	}

	@Test
	public void otherManagerAnswersItsOwnLoad() throws Exception {

		AppHost host = new AppHost();
		save(host.app);
		// Audio568422's manager loads the file of the same name and takes it as its own current
		// list.
		host.app.startService(Audio568422_PlaylistManager.createLoadIntent(host.app, NAME));
		host.settle();

		assertEquals(PlaylistStatus.FRESH, Audio568422_PlaylistManager.getStatus(host.app));
		assertEquals(SAVED, titles(Audio568422_PlaylistManager.getCurrentPlaylist()));
	}
}
