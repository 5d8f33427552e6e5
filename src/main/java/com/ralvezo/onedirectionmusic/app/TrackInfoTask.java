/*
 * Subclasses fetch a ListenerStats from a parameter of type P in doInBackground, and this base
 * holds the listener and delivers the result to it.
 */
package com.ralvezo.onedirectionmusic.app;

import android.os.AsyncTask;

/**
 * Fetches a track's info in the background and hands it to the listener on the main thread.
 * A cancelled task never reaches the listener: AsyncTask then calls onCancelled instead.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ListenerStats> {

	/**
	 * Receives the info; ListenerStats.empty() means there are no listener statistics.
	 */
	public interface TrackInfoListener {
		void onTrackInfo(ListenerStats trackInfo);
	}

	/**
	 * Held for the task's whole life, which lasts until onPostExecute or cancellation.
	 */
	private final TrackInfoListener listener;

	protected TrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(ListenerStats trackInfo) {
		// AsyncTask calls this on the main thread with whatever doInBackground returned, null
		// included, unchanged.
		listener.onTrackInfo(trackInfo);
	}
}
