/*
 * Playback service that holds one Playlist and at most one MediaPlayer. onStartCommand maps the
 * PLAY, PAUSE, STOP, NEXT and PREV intents to onPlay, pause, stop and playIndex. playIndex
 * releases the old player, builds a new one for the item's source and prepares it asynchronously;
 * the player callbacks then start it, advance on completion or fail. setState keeps the state, the
 * list's playerState and the STATE_CHANGED broadcast in step. A PLAY for a list not yet held waits
 * in the pending fields until a playlist manager calls onPlaylistLoaded or onPlaylistExpanded,
 * which post the play to the main thread.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound service that plays one Playlist with a MediaPlayer. Commands arrive as service
 * intents (the screen binds with the START action, which needs no handling here); every change of
 * state, track, title and position goes out as a local broadcast with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared. Only in Playing and Paused does the
	 * player report position and duration.
	 */
	public enum AudioPlayerState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	/**
	 * Prefixes from which the action getters, every broadcast and every extra key build their
	 * strings.
	 */
	private static final String ACTION = "com.ralvezo.onedirectionmusic.app.audio.action.";
	private static final String BROADCAST = "com.ralvezo.onedirectionmusic.app.broadcast.";
	private static final String EXTRA = "com.ralvezo.onedirectionmusic.app.extra.";

	/**
	 * The running instance, so a playlist manager thread can hand it a list that was loaded or
	 * expanded. Set in onCreate, cleared in onDestroy.
	 */
	private static volatile AudioService instance;

	/**
	 * Track a PLAY without an index starts at when the list has no current track. The screen
	 * resets it to 0 whenever it hands over a list.
	 */
	public int startIndex;

	/**
	 * onPlaylistReady may be called from any thread; changes to the list and the player are posted
	 * through this handler to the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private Playlist playlist;
	private AudioPlayerState state = AudioPlayerState.Stopped;
	private MediaPlayer player;
	/** Item the player was last given, which can differ from the list's after a list swap. */
	private AudioItem currentItem;
	/** True while the player reads a URL rather than an asset or a cached file. */
	private boolean streaming;
	/**
	 * Sent in every STATE_CHANGED broadcast. Each start intent may replace it through its
	 * PLAYER_TYPE extra; otherwise the last value stays.
	 */
	private int playerType = PlayerType.STREAM.ordinal();
	/** Set while a PLAY waits for the list `pendingPlaylistId` to be loaded or expanded. */
	private boolean pendingPlay;
	private String pendingPlaylistId;
	/** Track the pending play starts at, kept apart from startIndex, which the screen resets. */
	private int pendingIndex;

	private AudioCacheService cacheService;
	/**
	 * Records whether bindService succeeded, so that onDestroy unbinds only in that case.
	 */
	private boolean cacheBound;

	/**
	 * The cache service tells whether a remote track is already downloaded. When it cannot be
	 * reached (no binder, or one of another kind), remote tracks stream from their URL.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			if (service instanceof ServiceBinder) {

				// The cast assumes that the binder's reference belongs to AudioCacheService.
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			cacheService = null;
		}
	};

	@Override
	public void onCreate() {

		super.onCreate();

		// Set first, so that onPlaylistReady finds this instance as soon as it exists.
		instance = this;

		broadcaster = LocalBroadcastManager.getInstance(this);

		// BIND_AUTO_CREATE starts the cache service if needed. The connection arrives later on the
		// main thread, so tracks played before that stream from their URL.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {

		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent carries no command and is ignored.
		if (intent == null) return START_NOT_STICKY;

		String action = intent.getAction();

		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);

		if (getPlayAction().equals(action)) {

			onPlay(intent);

		} else if (getPauseAction().equals(action)) {

			pause();

		} else if (getStopAction().equals(action)) {

			stop();

			// Stopped by request: the service ends once no client is bound.
			stopSelf();

		} else if (getNextAction().equals(action)) {

			// Past the last track (-1) the current one goes on.
			int index = playlist != null ? playlist.advance(Playlist.Advance.MANUAL) : -1;

			if (index >= 0) {

				playIndex(index);
			}

		} else if (getPrevAction().equals(action)) {

			if (playlist != null) {

				// Whatever previous() returns goes to playIndex, which stops playback for an index
				// outside the list.
				playIndex(playlist.previous());
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {

		stop();

		if (cacheBound) {

			unbindService(cacheConnection);

			cacheBound = false;
		}

		if (instance == this) {

			instance = null;
		}

		super.onDestroy();
	}

	public String getPlayAction() {

		return ACTION + "PLAY";
	}

	public String getPauseAction() {

		return ACTION + "PAUSE";
	}

	public String getStopAction() {

		return ACTION + "STOP";
	}

	public String getNextAction() {

		return ACTION + "NEXT";
	}

	public String getPrevAction() {

		return ACTION + "PREV";
	}

	/**
	 * A PLAY naming a list this service does not hold waits for it: the list is requested through
	 * the PLAYLIST_LOAD_INTENT and onPlaylistLoaded/onPlaylistExpanded start the track. Otherwise
	 * the TRACK_INDEX plays, and a paused track resumes when that index is the paused one.
	 */
	private void onPlay(Intent intent) {

		// -1 means the intent gave no index.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

		// A PLAY without PLAYLIST_ID uses the list already held. An id equal to the current list's
		// id does not reload the list.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {

			pendingPlaylistId = playlistId;
			pendingIndex = index;
			// A later PLAY for another list overwrites these fields, so only the latest waiting
			// request plays when its list arrives.
			setPendingPlay(true);

			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

			if (loadIntent != null) {

				try {

					loadIntent.send();

				} catch (PendingIntent.CanceledException e) {

					// The list never arrives, so the play stays pending until replaced.
				}
			}

			return;
		}

		// With no list and no id to load, the PLAY is ignored.
		if (playlist == null) return;

		// No index given: the list's current track, else startIndex (the first track).
		if (index < 0) {

			index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : startIndex;
		}

		// Resumes only when the chosen index holds the paused item, compared by uri, title and
		// type. For example, while paused on index 2, a PLAY with index 2 resumes from the paused
		// position, and a PLAY with index 3 starts track 3 from the beginning.
		if (state == AudioPlayerState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {

			playlist.setCurrentIndex(index);

			player.start();

			setState(AudioPlayerState.Playing);

		} else {

			playIndex(index);
		}
	}

	/**
	 * Makes `index` current and prepares its item: an asset from the list's folder, a remote file
	 * the cache holds from that file, anything else from its URL. An invalid index (-1 at the end
	 * of the list) stops.
	 */
	private void playIndex(int index) {

		if (playlist == null || !playlist.isValidIndex(index)) {

			stop();

			return;
		}

		// Callbacks from a player replaced here fail the mediaPlayer == player checks below and
		// are ignored.
		releasePlayer();

		playlist.setCurrentIndex(index);

		currentItem = playlist.getItem(index);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try {

			// Looked up for every item but used only for non-asset items; getCachedPath returns
			// null for assets anyway.
			String cachedPath = getCachedPath(currentItem);

			if (currentItem.isAsset()) {

				// Asset uris are relative to the list's folder: folder "music" and uri "a.mp3"
				// open "music/a.mp3". openFd throws for assets stored compressed, which leads to
				// fail().
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);

				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

				// The descriptor may be closed once setDataSource returns, because the player
				// keeps its own copy.
				fd.close();

			} else if (cachedPath != null) {

				player.setDataSource(cachedPath);

			} else {

				player.setDataSource(currentItem.uri);

				// Set only in the URL case. releasePlayer resets it, so the flag describes the
				// current player alone.
				streaming = true;
			}

		} catch (IOException | IllegalArgumentException e) {

			// A missing asset or an unusable URI never reaches prepare.
			fail();

			return;
		}

		// Sent before the state changes to Preparing, so receivers learn the new track and its
		// title first.
		sendBroadcast("TRACK_CHANGED", null);
		sendBroadcast("NOW_PLAYING_TEXT_CHANGED", getTrackTitle());

		setState(AudioPlayerState.Preparing);

		// Asynchronous, so a slow stream does not block the main thread; onPrepared or onError
		// follows.
		player.prepareAsync();
	}

	/**
	 * Path of the downloaded copy of a remote item, or null when the cache service is not reachable
	 * or has no file for it.
	 */
	private String getCachedPath(AudioItem item) {

		if (cacheService == null || item.isAsset() || !cacheService.isReady(item.uri)) return null;

		String path = cacheService.getFilePath(item.uri);

		// A path that the cache reports but that is missing on disk counts as not cached, and the
		// track streams instead.
		return path != null && new File(path).exists() ? path : null;
	}

	private void pause() {

		// A PAUSE in any other state, Preparing included, does nothing.
		if (state == AudioPlayerState.Playing) {

			player.pause();

			setState(AudioPlayerState.Paused);
		}
	}

	private void stop() {

		releasePlayer();

		// Broadcasts Stopped even when playback was already stopped, since setState always sends
		// the broadcast.
		setState(AudioPlayerState.Stopped);
	}

	private void releasePlayer() {

		if (player != null) {

			player.release();

			player = null;
		}

		streaming = false;
	}

	/**
	 * Stops, then broadcasts ERROR naming the track, so the message follows the Stopped state
	 * (which clears the screen's title) and stays shown.
	 */
	private void fail() {

		// Taken before stop(), which releases the player but keeps currentItem.
		String title = currentItem != null ? currentItem.title : "";

		stop();

		sendBroadcast("ERROR", getString(R.string.error_playing_track, title));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {

		// A callback from a player that has since been replaced is ignored.
		if (mediaPlayer != player) return;

		player.start();

		setState(AudioPlayerState.Playing);
	}

	/**
	 * The list decides what follows a finished track (repeat and shuffle); -1 ends playback.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {

		if (mediaPlayer != player) return;

		// Without a list this gives -1, which playIndex turns into stop().
		playIndex(playlist != null ? playlist.advance(Playlist.Advance.AUTOMATIC) : -1);
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

		if (mediaPlayer == player) {

			fail();
		}

		// Returning true tells MediaPlayer that the error was handled, so onCompletion is not
		// called for it.
		return true;
	}

	/**
	 * The list's playerState follows the service, and each change is broadcast with the state's
	 * name and the player type.
	 */
	private void setState(AudioPlayerState newState) {

		state = newState;

		if (playlist != null) {

			// Shared with AudioListAdapter, which reads playerState to mark the current row.
			playlist.playerState = newState;
		}

		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends BROADCAST + `name`; a text goes in the extra that broadcast carries.
	 */
	private void sendBroadcast(String name, String text) {

		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if ("NOW_PLAYING_TEXT_CHANGED".equals(name)) {

			intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);

		} else if ("ERROR".equals(name)) {

			intent.putExtra(EXTRA + "ERROR_MESSAGE", text);
		}

		broadcaster.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {

		return playlist;
	}

	public void setPlaylist(Playlist playlist) {

		this.playlist = playlist;

		if (playlist != null) {

			// The new list starts with the service's current state, even while the player still
			// holds a track of the previous list.
			playlist.playerState = state;
		}
	}

	public void setPendingPlay(boolean pendingPlay) {

		this.pendingPlay = pendingPlay;
	}

	public AudioPlayerState getState() {

		return state;
	}

	/**
	 * Free to start something: neither playing nor paused.
	 */
	public boolean isActive() {

		// True in Stopped and in Preparing.
		return !isPaused() && !isPlaying();
	}

	public boolean isPaused() {

		return state == AudioPlayerState.Paused;
	}

	public boolean isPlaying() {

		return state == AudioPlayerState.Playing;
	}

	/**
	 * True when the player reads a URL, false for an asset or a cached file.
	 */
	public boolean isStreaming() {

		return streaming;
	}

	/**
	 * A prepared track: only then are duration and position known.
	 */
	public boolean hasTrack() {

		// During Preparing there is a player but no prepared track, so duration and position stay
		// -1 until Playing.
		return player != null && (state == AudioPlayerState.Playing || state == AudioPlayerState.Paused);
	}

	/** Milliseconds, -1 when unknown. */
	public int getDuration() {

		return hasTrack() ? player.getDuration() : -1;
	}

	/** Milliseconds, -1 when unknown. */
	public int getPosition() {

		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {

		if (hasTrack()) {

			// The broadcast carries the requested position, not the position where the player ends
			// up after seeking.
			player.seekTo(position);

			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA + "SEEK_POSITION", position);

			broadcaster.sendBroadcast(intent);
		}
	}

	/** Title of the item last played, "" before any. */
	public String getTrackTitle() {

		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public AudioItem getCurrentItem() {

		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {

		// Without a list the answer is OFF, and setRepeatMode has nothing to change.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {

		if (playlist != null) {

			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {

		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Called by a playlist manager (any thread) after it read a saved list. */
	public static void onPlaylistLoaded(Playlist playlist) {

		onPlaylistReady(playlist);
	}

	/** Called by a playlist manager (any thread) after it expanded a list from resources. */
	public static void onPlaylistExpanded(Playlist playlist) {

		onPlaylistReady(playlist);
	}

	/**
	 * The running instance takes the list on the main thread and plays the pending index when a
	 * play was waiting for a list with that id.
	 */
	private static void onPlaylistReady(final Playlist ready) {

		// Read once into a local, because onDestroy may clear the volatile field in the meantime.
		final AudioService service = instance;

		if (service == null || ready == null) return;

		// Posted to the main thread, where onStartCommand and the player callbacks also run, so
		// the pending fields are read and changed on a single thread.
		service.mainHandler.post(new Runnable() {

			@Override
			public void run() {

				// A list that arrives when no play is waiting, or that has another id, is dropped,
				// and setPlaylist is not called.
				if (service.pendingPlay && ready.playlistId != null
						&& ready.playlistId.equals(service.pendingPlaylistId)) {

					service.setPendingPlay(false);
					service.setPlaylist(ready);
					// The index goes straight to playIndex; startIndex and the list's current
					// track are not consulted here, and -1 stops playback.
					service.playIndex(service.pendingIndex);
				}
			}
		});
	}
}
