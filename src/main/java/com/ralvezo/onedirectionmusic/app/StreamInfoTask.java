/*
 * Runs off the main thread as an AsyncTask: doInBackground turns the stream URL into the
 * statistics page URL, reads the whole body and hands it to parse. The resulting ListenerStats
 * reaches the listener through TrackInfoTask.onPostExecute.
 */
package com.ralvezo.onedirectionmusic.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's listener statistics from its server's /7.html page, at the stream's host
 * and port. The page body, inside any HTML tags, is "current,status,peak,max,unique,bitrate,title".
 * An unreachable server or a page that does not parse gives ListenerStats.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	/**
	 * Used for both the connect and the read timeouts, so a server that stops sending fails with a
	 * SocketTimeoutException, an IOException, after 5000 ms without data.
	 */
	private static final int TIMEOUT = 5000;

	public StreamInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected ListenerStats doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			// Only the first URI is used, and a malformed one throws MalformedURLException, which
			// returns the empty stats.
			URL stream = new URL(uris[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Such servers answer /7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			StringBuilder body = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				// readLine strips line breaks and the lines are joined with no separator between
				// them.
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					body.append(line);
				}
			}
			return parse(body.toString());
		} catch (IOException e) {
			e.printStackTrace();
			return ListenerStats.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// The title is the last value and may itself hold commas.
	private static ListenerStats parse(String page) {
		// For "<body>3,1,10,100,5,128,Song, Live</body>", the tags go and the limit of 7 keeps
		// "Song, Live" whole as values[6]. A page with fewer than six commas gives the empty
		// stats.
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return ListenerStats.empty();
		}
		try {
			// A non-number in any of the first six values gives the empty stats, never a partly
			// filled one.
			ListenerStats stats = new ListenerStats(values[6].trim());
			stats.currentListeners = Integer.parseInt(values[0].trim());
			stats.streamStatus = Integer.parseInt(values[1].trim());
			stats.peakListeners = Integer.parseInt(values[2].trim());
			stats.maxListeners = Integer.parseInt(values[3].trim());
			stats.uniqueListeners = Integer.parseInt(values[4].trim());
			stats.bitrate = Integer.parseInt(values[5].trim());
			return stats;
		} catch (NumberFormatException e) {
			return ListenerStats.empty();
		}
	}
}
