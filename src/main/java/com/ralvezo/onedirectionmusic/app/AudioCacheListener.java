/*
 * Callback types for cache status changes. StatusListener receives the entry key and its new
 * status.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Implemented by AudioCacheService. StatusListener receives each status change of a cache entry.
 */
public interface AudioCacheListener
{
	interface StatusListener
	{
		void onStatusChange(
			String key,
			CacheItem.Status status);
	}
}
