/*
 * Metadata callback tied to one owner and one item. It clears dialog 3, resets the owner's
 * track-info state, copies the item's title and description and the metadata's artist, album and
 * year, and sets the shoutcast field to an empty string. It then fills the views, sets
 * showingTrackInfo and opens dialog 2.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Fills the owner's track-info fields for one item from fetched metadata, then shows dialog 2.
 */
final class Audio568425_MetadataListener implements MetadataListener {

  Audio568425_MetadataListener(final Audio568425 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  final Audio568425 owner;
  final AudioItem   item;

  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfoState();
    this.owner.trackInfoTitle = this.item.title;
    // Null metadata leaves artist, album and year as empty strings, not null.
    if (metadata != null) {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Every field is assigned before fillTrackInfoViews is called. Here clearTrackInfoViews runs
    // after it, whereas the plain-info runnable calls it before filling.
    this.owner.fillTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.clearTrackInfoViews();
    this.owner.showDialog(2);
  }
}
