/*
 * A single-method callback that delivers track metadata to its caller.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Gets a track's metadata; null when there is none.
 */
public interface MetadataListener {
	void onMetadata(TrackMetadata metadata);
}
