/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which writes a PlaylistStatus both to a field and to shared preferences under the key
 * STATUS, so the static getStatus, isLoading, isExpanding and isSaving can read it from any
 * context. Results go out as local broadcasts carrying filename, playlist id or status extras. A
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE then work on, so a
 * load must come first. A CANCEL intent is acted on in onStartCommand on the main thread, which
 * flags the service and cancels the active loader and expander.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568425_PlaylistManager extends IntentService
{
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. It is never reset, so once set, every later load or expand handled by this
   * service instance reports a cancellation.
   */
  private volatile boolean                   cancelled;
  private LocalBroadcastManager              broadcastManager;
  private volatile PlaylistStatus            status;
  private volatile Playlist.PlaylistLoader   loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static so the playlist outlives this service instance: an IntentService stops once its queue
   * is empty, and a later EXPAND or SAVE runs on a fresh instance that reads it from here.
   */
  private static Playlist                    currentPlaylist;

  public Audio568425_PlaylistManager()
  {
    super("Audio568425_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * The zero max age turns off the staleness check in loadPlaylist; without this extra,
   * onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {

    Intent playlistManagerLoadIntent = new Intent(
        "com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.action.LOAD", null, context,
        Audio568425_PlaylistManager.class);
    playlistManagerLoadIntent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME",
        filename);
    playlistManagerLoadIntent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);
    return playlistManagerLoadIntent;
  }

  /**
   * Returns null on cancellation, load failure, missing file, I/O error or a stale file, and
   * records a matching status for every case except cancellation, which onHandleIntent detects
   * itself.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {

    // Held in the field before loading starts so onStartCommand or onDestroy can mark it cancelled
    // mid-load.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      try
      {
        long startTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isCancelled()) return playlist;
        if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // Example: start 10,000, lastModified 4,000 gives age 6,000; with a max age of 5,000 the
        // file is STALE. A negative age, from a modification time later than the start, is also
        // treated as stale.
        long age = startTime - this.loader.lastModified;
        // a max age of zero or less disables the staleness check
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = this.loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist before onHandleIntent sends the PLAYLIST_LOADED
        // broadcast.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return playlist;
      } catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
    } else
    {
      return playlist;
    }

  }

  /**
   * Falls back to UNKNOWN when no status was ever stored; a stored string that is not a
   * PlaylistStatus constant name makes valueOf throw.
   */
  static PlaylistStatus getStatus(final ContextWrapper ctx)
  {

    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(
        "com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
        PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getActionPrefix()
  {

    return "com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist currentPlaylist)
  {

    Audio568425_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null playlist, null filename or empty filename skips straight to ERROR_SAVING and an error
   * broadcast; an IOException from save falls through to the same ending. Success returns early so
   * those lines are not reached.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {

    if (playlist != null && filename != null && !("".equals(filename)))
    {

      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a later cancel or onDestroy acts on this save rather than an
      // earlier load.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
      {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(
            "com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME",
            filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
        return;
      } catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);


  }

  /**
   * The field is set first because broadcastError reads it. commit writes synchronously, so a
   * getStatus call right after this returns sees the new value.
   */
  private void setStatus(final PlaylistStatus status)
  {

    this.status = status;

    SharedPreferences prefs = this.getSharedPreferences(
        "com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putString("STATUS", status.name());
    editor.commit();
  }

  /**
   * The STATUS extra comes from the status field, so every caller sets the status before calling
   * this.
   */
  private void broadcastError(final String filename, final String playlistId)
  {

    Intent   playlistManagerErrorIntent = new Intent();
    playlistManagerErrorIntent.setAction(
        "com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.ERROR");
    playlistManagerErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistManagerErrorIntent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.STATUS",
        this.status.name());
    if (filename != null)
    {
      playlistManagerErrorIntent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME",
          filename);
    }

    if (playlistId != null)
    {
      playlistManagerErrorIntent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }

    broadcastManager.sendBroadcast(playlistManagerErrorIntent);
  }

  static Playlist getCurrentPlaylist()
  {

    return Audio568425_PlaylistManager.currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper ctx)
  {

    PlaylistStatus currentStatus = Audio568425_PlaylistManager.getStatus(ctx);
    return currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper ctx)
  {

    PlaylistStatus currentStatus = Audio568425_PlaylistManager.getStatus(ctx);
    // EXPANDING counts as busy for loading as well as for saving below.
    return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(final ContextWrapper ctx)
  {

    PlaylistStatus currentStatus = Audio568425_PlaylistManager.getStatus(ctx);
    return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {

    super.onCreate();
    // Created here, before any intent is handled, because every broadcast sent from the worker
    // thread uses it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {

    // The loader is marked cancelled only when no save is under way, so stopping the service does
    // not cut a save short.
    if (this.status != PlaylistStatus.SAVING && this.loader != null
        && (this.loader.isLoading() || this.loader.isSaving()))
    {
      this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (this.expander != null && (this.expander.isFinished() || this.expander.isRunning()))
    {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {

    if (intent == null) return;
    final String action = intent.getAction();
    if ("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      final String filename =
          intent.getStringExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME");
      // Falls back to one day when the extra is absent; createLoadIntent always sets zero.
      final long maxAgeMillis = intent.getLongExtra(
          "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Checked after loadPlaylist returns because a CANCEL handled meanwhile in onStartCommand
      // may have set any of these flags.
      final boolean loadCancelled = this.loader != null && this.loader.isCancelled();
      // An expander left from an earlier EXPAND in this same instance also counts here.
      final boolean expansionCancelled = this.expander != null && this.expander.isCancelled();
      if (this.cancelled || loadCancelled || expansionCancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist != null)
      {
        Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction(
            "com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_LOADED");
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Stored before the broadcast so a receiver that calls getCurrentPlaylist sees the new
        // playlist.
        currentPlaylist = playlist;

        playlistLoadedIntent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME",
            filename);
        playlistLoadedIntent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.PLAYLIST_ID",
            playlist.playlistId);
        broadcastManager.sendBroadcast(playlistLoadedIntent);
        return;
      }

      // The STATUS extra tells receivers why nothing loaded, such as NOT_FOUND, STALE or
      // ERROR_LOADING.
      Intent playlistNotLoaded = new Intent();
      playlistNotLoaded.setAction(
          "com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
      playlistNotLoaded.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.STATUS",
          this.status.name());
      playlistNotLoaded.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME",
          filename);
      broadcastManager.sendBroadcast(playlistNotLoaded);
      return;
    }

    if ("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      final String playlistId = playlist.playlistId;
      // Resource ids of string arrays for files, titles, descriptions and track types, passed to
      // the expander in that order.
      final int filesResId =
          intent.getIntExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titlesResId =
          intent.getIntExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptionsResId = intent.getIntExtra(
          "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int trackTypesResId = intent.getIntExtra(
          "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String playlistFilename =
          intent.getStringExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME");
      // Saving needs the flag and a non-empty filename; a null filename still passes this test,
      // and savePlaylist then reports ERROR_SAVING.
      final boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra(
          "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      Playlist expandedPlaylist;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.playlistId);
        return;
      }
      else
      {
        final Resources resources = getResources();
        if (resources != null)
        {
          // Kept in the field so a CANCEL arriving during expansion can reach it.
          expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.rootPath);
          if (expander != null)
          {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(trackTypesResId);
            expander.baseUrl = playlist.baseUrl;
            expander.title = playlist.title;
            expander.description = playlist.description;
            expander.trackType = playlist.trackType;
            expandedPlaylist = expander.expand(files, titles, descriptions, types)
                .build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }

      // Catches a cancel that arrived while expand was running, before any result is published.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);

        Intent playlistExpandedIntent = new Intent();
        playlistExpandedIntent.setAction(
            "com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Replaces the current playlist before the broadcast and before the optional save, so the
        // save writes the expanded version.
        currentPlaylist = expandedPlaylist;

        playlistExpandedIntent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.PLAYLIST_ID",
            expandedPlaylist.playlistId);
        broadcastManager.sendBroadcast(playlistExpandedIntent);
        if (save)
        {
          savePlaylist(expandedPlaylist, playlistFilename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }

    if ("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever playlist is current; if none has been loaded, savePlaylist sets
      // ERROR_SAVING and broadcasts an error.
      setStatus(PlaylistStatus.SAVING);
      final String filename =
          intent.getStringExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, filename);
      return;
    }

    if ("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {

    // Runs on the main thread as soon as the intent arrives, so the cancel reaches a request the
    // worker is busy with instead of waiting behind it in the queue. The intent is still passed to
    // super and queued, where onHandleIntent ignores it; stopSelf leads on to onDestroy.
    if (intent != null && "com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {

      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (this.expander != null)
      {
        this.expander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
