/*
 * Binds one ListenerStatsFetcher download to an owner and an item. On success, the stats and that
 * item go to the owner's showTrackInfo. A failure never calls showTrackInfo, so this listener
 * opens no dialog on error.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Shows the fetched listener stats in the track info for one item.
 */
final class Audio568422_StatsDownloadListener implements ListenerStatsFetcher.DownloadListener {
    final Audio568425 audio;
    final AudioItem item;

    Audio568422_StatsDownloadListener(Audio568425 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onStatsReceived(ListenerStats listenerStats) {
        this.audio.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Other errors are dropped.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
