/*
 * Runnable that shows dialog 2 for an item without fetched metadata. After dialog 3 is removed and
 * the owner's state is reset, only the item's title and description are copied. The other four
 * fields become empty strings, and showingTrackInfo is set before the dialog opens.
 */
package com.ralvezo.onedirectionmusic.app;

/**
 * Shows track info using only the item's title and description. Every other field is cleared, and
 * the scroll is reset before the fields are filled.
 */
final class Audio568422_ShowPlainTrackInfo implements Runnable {
    final Audio568425 audio;
    final AudioItem item;

    Audio568422_ShowPlainTrackInfo(Audio568425 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoState();
        this.audio.clearTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.fillTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
