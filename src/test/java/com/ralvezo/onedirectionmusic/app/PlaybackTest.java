/*
 * Drives the Audio568425 screen through AppHost with Robolectric's media player shadow, and checks
 * both the screen's views and the bound AudioService's state, current index and title. Each test
 * starts from a freshly launched screen. Each helper feeds one input, then calls host.settle so
 * that service and view updates finish before the assertions. play advances the main looper's
 * clock so that positions move and tracks end.
 */
package com.ralvezo.onedirectionmusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Playing, the controls, shuffle and repeat, share, go to current track. Every
 * track lasts 1:23. Rows: 0 asset, 1 remote file, 2 live stream, 3 and 4 the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private AppHost host;
	private Audio568425 screen;
	private AudioService service;

	@Before
	public void start() throws Exception {

		// Every data source reports 83000 ms with no preparation delay, which the views show as
		// 1:23 and which play(84000) runs past to end a track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(83000, 0));
		host = new AppHost();
		screen = host.<Audio568425>launch().get();
		service = host.getBoundService(AudioService.class);
	}

	private void tap(int row) throws Exception {

		screen.onTrackSelected(row);
		host.settle();
	}

	private void click(int id) throws Exception {

		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) throws Exception {

		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.settle();
	}

	/**
	 * Moves the main looper's clock on by millis, running the playback work that falls due, such
	 * as position updates and the end of a track.
	 */
	private void play(long millis) throws Exception {

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private String text(int id) {

		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int current() {

		return service.getPlaylist().getCurrentIndex();
	}

	/**
	 * Playing shows pause and hides play entirely, so checking both catches a half-switched pair.
	 */
	private boolean showsPause() {

		return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
				&& screen.findViewById(R.id.play).getVisibility() == View.GONE;
	}

	@Test
	public void tappingRowPlaysItAndControlsFollow() throws Exception {

		tap(0);
		play(1500);

		assertEquals(AudioService.AudioPlayerState.Playing, service.getState());
		assertEquals("Studio Sample", text(R.id.track_title));
		// 1500 ms shows as 0:01, so the time is cut to whole seconds, not rounded.
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("1:23", text(R.id.time_total));
		assertTrue(showsPause());
		RecyclerView rows = screen.findViewById(R.id.recycler);
		// The playing row's label gains a leading play triangle.
		assertEquals("\u25B6 Studio Sample", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void playerErrorShowsItsMessage() throws Exception {

		// Preparing the stream's address fails with an IOException, so tapping row 2 leaves the
		// player stopped and puts the error in the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/stream"), new IOException("refused"));
		tap(2);

		assertEquals(AudioService.AudioPlayerState.Stopped, service.getState());
		assertEquals("Unable to play Live Radio", text(R.id.track_title));
		assertFalse(showsPause());
	}

	@Test
	public void buttonsDriveServiceOnThisListAndOnlySelectionOtherwise() throws Exception {

		tap(0);
		click(R.id.pause);
		play(600);
		assertEquals(AudioService.AudioPlayerState.Paused, service.getState());
		assertFalse(showsPause());
		// After 600 ms paused, the elapsed time view is INVISIBLE rather than GONE, so it still
		// holds its place in the layout.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.AudioPlayerState.Playing, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.next);
		assertEquals(1, current());
		assertEquals("Remote Track", text(R.id.track_title));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Only a change marked as coming from the user seeks, and 30000 ms then shows both in the
		// service and as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.prev);
		assertEquals(0, current());
		assertEquals("Studio Sample", text(R.id.track_title));

		// The service on another list: next and previous only move this list's selection.
		Playlist mine = service.getPlaylist();
		// A list with another id takes the service off this screen's list, whose index is 0 at
		// this point.
		Playlist other = new Playlist();
		other.playlistId = "other";
		service.setPlaylist(other);
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		// From 0, next, next and previous give 0 to 1 to 2 to 1 on the screen's list, while the
		// service keeps playing the first track.
		assertEquals(1, mine.getCurrentIndex());
		assertEquals("Studio Sample", service.getTrackTitle());
		assertEquals(AudioService.AudioPlayerState.Playing, service.getState());

		service.setPlaylist(mine);
		menu(R.id.stop);
		assertEquals(AudioService.AudioPlayerState.Stopped, service.getState());
		assertFalse(showsPause());
	}

	@Test
	public void shuffleAndRepeatButtonsStoreShowAndApply() throws Exception {

		// Row 4 is the last, so a next that leaves it can only come from the shuffled order.
		tap(4);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Repeat is off: in order, next at the last track would stay there.
		click(R.id.next);
		assertNotEquals(4, current());

		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		int track = current();
		// 84000 ms passes the 83000 ms track end once, and under ONE_TRACK the track plays again
		// instead of moving or stopping.
		play(84000);
		assertEquals(track, current());
		assertEquals(AudioService.AudioPlayerState.Playing, service.getState());

		// The modes persist in the preferences file named after AudioActivity, not after the
		// screen's own class.
		SharedPreferences stored = screen.getSharedPreferences("com.ralvezo.onedirectionmusic.app.AudioActivity", 0);
		assertEquals("SHUFFLE", stored.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", stored.getString("REPEAT_MODE", null));
		// A newly built menu checks the entries that match the stored modes.
		MenuBuilder options = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void shareSendsDescribedTrack() throws Exception {

		tap(1);
		menu(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// A remote track's share text is its title and its address, while the asset row below gets
		// the title alone.
		assertEquals("Listening to Remote Track http://localhost:8000/track.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

		ContextMenu rowMenu = new ContextMenuBuilder(screen);
		screen.onCreateTrackMenu(rowMenu, 0);
		MenuItem share = null;

		for (int i = 0; i < rowMenu.size(); i++) {

			// Group 4 holds the row menu's share entry.
			if (rowMenu.getItem(i).getGroupId() == 4) share = rowMenu.getItem(i);
		}

		screen.onContextItemSelected(share);
		assertEquals("Listening to Studio Sample", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackToasts() throws Exception {

		menu(R.id.goto_current_track);
		// Nothing was tapped, so there is no track to go to.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackEndFollowsRepeatMode() throws Exception {

		tap(3);
		// With repeat off, row 3's end moves on to row 4, and the end of row 4, the last, stops
		// playback.
		play(84000);
		assertEquals(4, current());
		play(84000);
		assertEquals(AudioService.AudioPlayerState.Stopped, service.getState());

		menu(R.id.repeat_mode_all);
		tap(4);
		play(84000);
		// Under repeat all, the last track's end wraps round to row 0.
		assertEquals(0, current());

		menu(R.id.repeat_mode_single);
		play(84000);
		assertEquals(0, current());
		assertEquals(AudioService.AudioPlayerState.Playing, service.getState());
	}

	@Test
	public void previousAtFirstTrackRestartsItOrWrapsUnderRepeatAll() throws Exception {

		tap(0);
		play(5500);
		// At 0:05 on the first track, previous restarts it from 0:00 without moving or pausing.
		click(R.id.prev);
		assertEquals(0, current());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(AudioService.AudioPlayerState.Playing, service.getState());

		menu(R.id.repeat_mode_all);
		click(R.id.prev);
		// Under repeat all, the same step wraps round to row 4, the last.
		assertEquals(4, current());
	}

	@Test
	public void shuffleKeepsCurrentTrackAndPlaysEveryOtherOnce() throws Exception {

		tap(2);
		menu(R.id.shuffle_mode_on);
		// Turning shuffle on keeps row 2 current with its title unchanged.
		assertEquals(2, current());
		assertEquals("Live Radio", service.getTrackTitle());

		Set<Integer> played = new HashSet<>();

		// Four nexts cover the other four rows, 0, 1, 3 and 4, each once and never row 2 again.
		for (int i = 0; i < 4; i++) {

			click(R.id.next);
			played.add(current());
		}

		assertEquals(4, played.size());
		assertFalse(played.contains(2));
		// Every track played: next at the end of the order keeps the last one.
		int last = current();
		click(R.id.next);
		assertEquals(last, current());
	}
}
