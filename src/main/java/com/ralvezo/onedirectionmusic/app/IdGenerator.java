/*
 * Hands out increasing ints from one atomic counter shared by all threads; the first call returns
 * 1.
 */
package com.ralvezo.onedirectionmusic.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique within the process, such as request codes for pending intents.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {

		return lastId.incrementAndGet();
	}
}
