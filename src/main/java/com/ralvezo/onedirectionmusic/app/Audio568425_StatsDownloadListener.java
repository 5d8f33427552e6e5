/*
 * Binds one ListenerStatsFetcher download to an owner and an item. Received stats are shown with
 * that item, and an error opens nothing.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Forwards listener-stats results for one item to the owner's track-info display.
 */
final class Audio568425_StatsDownloadListener implements ListenerStatsFetcher.DownloadListener {

  Audio568425_StatsDownloadListener(final Audio568425 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Audio568425 owner;
  final AudioItem   item;

  @Override
  public final void onStatsReceived(final ListenerStats stats) {
    // The item captured at construction is passed, so the stats are shown against the track they
    // were fetched for.
    this.owner.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(final String html, final int code) {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml; all other codes are dropped.
    if (code == -3 || code == -1) {
      this.owner.lastBadHtml = html;
    }
  }
}
