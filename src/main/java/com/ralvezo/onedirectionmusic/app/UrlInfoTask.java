/*
 * Runs off the main thread as an AsyncTask, opening the URL once, and returns through
 * TrackInfoTask to the listener.
 */
package com.ralvezo.onedirectionmusic.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks that a track's URL can be opened. A file has no listener statistics, so the answer is
 * ListenerStats.empty() either way; the screen then shows the title and description.
 */
public class UrlInfoTask extends TrackInfoTask<String> {

	private static final int TIMEOUT = 5000;

	public UrlInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		try {
			URLConnection connection = new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Opening the input stream makes the request, and closing it at once reads no body;
			// for HTTP, an error status throws an IOException here.
			connection.getInputStream().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The same empty result comes back whether the open failed or not, so the listener cannot
		// tell the two apart.
		return ListenerStats.empty();
	}
}
