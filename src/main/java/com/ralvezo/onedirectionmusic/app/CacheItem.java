/*
 * A serializable record of one cached audio entry: its file, whether the download is kept,
 * playback status and progress, plus one shared empty record for keys with no entry.
 */
package com.ralvezo.onedirectionmusic.app;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. pinned is the entry's downloaded flag: it is set while the
 * downloaded file at path is kept.
 */
public class CacheItem
implements Serializable
{
	public enum Status
	{
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Built by the default constructor, so it reads as empty names, NONE, not pinned and zero
	 * progress.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * File name under the map's directory, and the full path of that file.
	 */
	public String filename;
	public String path;
	public boolean pinned;
	public Status status;
	/**
	 * Playback progress in percent.
	 */
	public int progress;

	public CacheItem()
	{
		super();

		filename = "";
		path = "";
		status = Status.NONE;
	}

	/**
	 * One shared instance, returned for keys that have no entry. It must not be changed.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
