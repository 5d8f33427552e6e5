/*
 * Runnable for the failure path of a track-info request. It uses the owner activity as the toast's
 * context and must run on the main thread, because it touches a dialog and a toast.
 */
package com.ralvezo.onedirectionmusic.app;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio568422_ShowTrackInfoError implements Runnable {
    final Audio568425 audio;

    Audio568422_ShowTrackInfoError(Audio568425 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
