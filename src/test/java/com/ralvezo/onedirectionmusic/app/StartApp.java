/*
 * Launches the app's main screen under Robolectric and prints a text picture of it: the action bar
 * title, each list row as number, title and description, the player bar's track, times and
 * play-or-pause state, and the text of the ad area's first child. It then draws the window's decor
 * view into an ARGB bitmap and saves it as a PNG; any failure in that step is printed instead of
 * failing the test.
 */
package com.ralvezo.onedirectionmusic.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app through AppHost, prints what the screen shows
 * and, where Robolectric's native graphics run, writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {

		Audio568425 screen = new AppHost().<Audio568425>launch().get();
		StringBuilder out = new StringBuilder("== " + screen.getSupportActionBar().getTitle() + " ==\n");
		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();

		for (int i = 0; i < adapter.getItemCount(); i++) {

			AudioItem item = (AudioItem) adapter.getItem(i);
			out.append(i + 1).append(". ").append(item.title).append(" - ").append(item.description).append('\n');
		}

		// Only the play button is checked: a visible play button prints (play), and anything else
		// prints (pause), so a bar with both buttons hidden would also read (pause).
		out.append("[").append(text(screen, R.id.track_title)).append("] ").append(text(screen, R.id.time_current))
				.append(" / ").append(text(screen, R.id.time_total)).append("  ")
				.append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "(play)" : "(pause)").append('\n');
		out.append("ad area: ").append(((TextView) ((android.view.ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
		System.out.println(out);

		try {

			View root = screen.getWindow().getDecorView();
			// createBitmap throws for a zero width or height, and that lands in the catch below
			// like any other drawing failure.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));

			try (FileOutputStream file = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
			}

			System.out.println("wrote target/screen.png");

		} catch (Throwable e) {

			System.out.println("no PNG: native graphics unavailable here (" + e + ")");
		}
	}

	private static String text(Audio568425 screen, int id) {

		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
