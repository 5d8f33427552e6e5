/*
 * Defines the two outcomes a statistics download reports: parsed stats, or the raw page with a
 * code.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Holds the callback type of a listener-statistics download.
 */
public final class ListenerStatsFetcher {

	/**
	 * Gets the statistics, or on failure the page's HTML and an error code.
	 */
	public interface DownloadListener {
		void onStatsReceived(ListenerStats stats);

		void onError(String html, int code);
	}
}
