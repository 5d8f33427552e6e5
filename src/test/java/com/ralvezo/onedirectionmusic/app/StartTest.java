/*
 * Checks the first screen after a launcher start: the action bar says Music, the list holds the
 * five default tracks in order, the playlist file has been written to app storage, and the player
 * bar is idle, showing No track with only play visible.
 */
package com.ralvezo.onedirectionmusic.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app starts from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Titles come from asking the adapter for each position, so they reflect the adapter's data
	 * rather than which rows the RecyclerView has laid out.
	 */
	static List<String> rowTitles(Audio568425 screen) {

		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();

		for (int i = 0; i < adapter.getItemCount(); i++) {

			titles.add(((AudioItem) adapter.getItem(i)).title);
		}

		return titles;
	}

	@Test
	public void startShowsTitleTracksAndIdleControls() throws Exception {

		AppHost host = new AppHost();
		Audio568425 screen = host.<Audio568425>launch().get();

		assertEquals("Music", screen.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Studio Sample", "Remote Track", "Live Radio", "Episode 1", "Episode 2"), rowTitles(screen));
		assertTrue(screen.getFileStreamPath("Audio568425_playlist.json").exists());
		assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}
}
