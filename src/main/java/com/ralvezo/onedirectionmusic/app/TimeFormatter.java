/*
 * Turns a millisecond count into minutes-and-seconds text.
 */
package com.ralvezo.onedirectionmusic.app;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", for example 83000 as "1:23".
 */
public final class TimeFormatter {

	public static String format(int millis) {

		// Negative input shows 0:00 and partial seconds are dropped, so 83999 gives "1:23";
		// minutes never roll over into hours.
		int seconds = Math.max(millis, 0) / 1000;

		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
