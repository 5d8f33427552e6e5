/*
 * Callback that turns one item's fetched metadata into the owning screen's track-info dialog. It
 * removes dialog 3, resets the owner's track-info state and copies the item's title and
 * description together with the metadata's artist, album and year into the owner's fields. It then
 * fills the views, sets showingTrackInfo and shows dialog 2. The owner and the item are fixed at
 * construction, so the dialog always describes the item that the request was made for.
 */
package com.ralvezo.onedirectionmusic.app;

final class Audio568422_MetadataListener implements MetadataListener {
    final Audio568425 audio;
    final AudioItem item;

    Audio568422_MetadataListener(Audio568425 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Fills the track info for the item and opens dialog 2. Null metadata leaves artist, album and
     * year empty, and the shoutcast field is always cleared.
     */
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Removed before any field changes, so dialog 3 is gone by the time dialog 2 opens at the
        // end.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.fillTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // Here the scroll is reset after the views have been filled and the flag set.
        this.audio.clearTrackInfoViews();
        this.audio.showDialog(2);
    }
}
