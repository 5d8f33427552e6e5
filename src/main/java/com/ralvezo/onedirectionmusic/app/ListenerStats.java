/*
 * A plain value holder for one stream's listener counts and bitrate; its stream name is fixed when
 * it is constructed.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * A live stream's listener statistics, as its server's /7.html page gives them. The one shared
 * empty instance stands for "no statistics", so callers compare against empty() by identity.
 */
public class ListenerStats {

	/**
	 * Its counts are all zero and its name is empty, so a real result with the same values is
	 * still told apart from it only by identity.
	 */
	private static final ListenerStats EMPTY = new ListenerStats("");

	public int currentListeners;
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private final String streamName;

	ListenerStats(String streamName) {
		this.streamName = streamName;
	}

	public static ListenerStats empty() {
		return EMPTY;
	}

	/**
	 * The title the server streams now; empty when it gives none.
	 */
	public String getStreamName() {
		return streamName;
	}
}
