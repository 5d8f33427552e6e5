/*
 * Names the kinds of track the app handles and answers two questions about a kind.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Kind of a track. The values of the *_track_types arrays are these constant names. A podcast feed
 * is the one expandable type: expanding lists the feed's episodes as remote files.
 */
public enum TrackType {

	/**
	 * An array value is turned into a constant by its exact name, so renaming a constant breaks
	 * the lookup of stored values.
	 */
	ASSET,
	REMOTE_FILE,
	LIVE_STREAM,
	PODCAST_FEED;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}

	public boolean isExpandable() {
		return this == PODCAST_FEED;
	}
}
