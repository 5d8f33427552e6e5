/*
 * A single-value state the bound screen keeps for the cache.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Cache state the screen holds while the cache service is bound.
 */
public enum CacheState {

	UNKNOWN
}
