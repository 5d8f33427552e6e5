/*
 * Answers which player kind to use; the context is not read, and the answer is always STREAM.
 */
package com.ralvezo.onedirectionmusic.app;

import android.content.Context;

/** Player settings: only streaming through the app's own player exists. */
public class PodcastPreferences {

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
