package com.ralvezo.onedirectionmusic.app;

/**
 * Forwards listener-stats results for one item to the owner's track-info display.
 */
final class Audio568425$16 implements ListenerStatsFetcher.DownloadListener {

  Audio568425$16(final Audio568425 this$0, final AudioItem val$item) {
    this.owner = this$0;
    this.item = val$item;
  }

  final Audio568425 owner;
  final AudioItem   item;

  @Override
  public final void onStatsReceived(final ListenerStats stats) {
    this.owner.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(final String html, final int statsListener) {
    // Only codes -3 and -1 keep the returned HTML in lastBadHtml; all other codes are dropped.
    if (statsListener == -3 || statsListener == -1) {
      this.owner.lastBadHtml = html;
    }
  }
}
