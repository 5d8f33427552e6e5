/*
 * Background task that opens the stream of the given asset descriptor, reads a single byte and
 * closes both. The result is ListenerStats.empty() whether the read succeeded or threw.
 */
package com.ralvezo.onedirectionmusic.app;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that an asset track can be read, then closes its descriptor. A file has no listener
 * statistics, so the answer is ListenerStats.empty() either way; the screen then shows the title.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected ListenerStats doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is used. Try-with-resources closes the stream and then the
		// descriptor, even when the read throws.
		try (AssetFileDescriptor descriptor = descriptors[0]; InputStream in = descriptor.createInputStream()) {
			in.read();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ListenerStats.empty();
	}
}
