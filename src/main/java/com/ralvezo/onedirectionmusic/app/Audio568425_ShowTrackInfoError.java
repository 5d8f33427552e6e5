/*
 * Runnable for a failed track-info request. It uses the owner activity as the toast's context and
 * must run on the main thread, because it touches a dialog.
 */
package com.ralvezo.onedirectionmusic.app;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a long toast.
 */
final class Audio568425_ShowTrackInfoError implements Runnable {

  Audio568425_ShowTrackInfoError(final Audio568425 owner) {
    this.owner = owner;
  }

  final Audio568425 owner;

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
