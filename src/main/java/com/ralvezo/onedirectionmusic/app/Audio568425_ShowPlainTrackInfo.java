/*
 * Runnable for an item without fetched metadata. It removes dialog 3, resets the owner's
 * track-info state and clears its views first. It then writes the title and description from the
 * item, fills the views, sets showingTrackInfo and opens dialog 2.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * empty strings.
 */
final class Audio568425_ShowPlainTrackInfo implements Runnable {

  Audio568425_ShowPlainTrackInfo(final Audio568425 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Audio568425 owner;
  final AudioItem   item;

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfoState();
    this.owner.clearTrackInfoViews();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.fillTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
