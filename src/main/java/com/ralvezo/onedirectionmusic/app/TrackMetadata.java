/*
 * A plain holder whose public fields stay null until set; the year is kept as text.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * A track's artist, album and year.
 */
public class TrackMetadata {

	public String artist;
	public String album;
	public String year;
}
