/*
 * Shows a track list with a playback control bar. It binds to AudioService for playback and to
 * AudioCacheService for downloads, and hears back from those services and from
 * Audio568425_PlaylistManager through local broadcasts. The playlist is either built straight from
 * array resources in onCreate or, when it is expandable, loaded or expanded by the playlist
 * manager service and handed over by PlaylistManagerReceiver, which swaps it into the list and the
 * service. Service bindings and receivers are set up in onStart and released in onStop, so the
 * service fields can be null at many points and most methods check them first. Shuffle and repeat
 * modes are kept in a named preferences file, while list scroll and player state go to the
 * activity's own preferences.
 */
package com.ralvezo.onedirectionmusic.app;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control bar click listener and both AudioListAdapter listener interfaces, so
 * refreshList can pass this activity three times to the adapter constructor. Row taps, row long
 * presses and control button taps all come back here.
 */
public class Audio568425 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	private static boolean initialized = true;
	/**
	 * One helper instance is shared by every instance of the activity through this static field;
	 * isParentReachable is its only use in this class.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set from the binder in playConnection.onServiceConnected and cleared only in onDestroy, so
     * it can still refer to the service after onStop unbinds; every use checks it for null first.
     */
    private AudioService audioService;
	/**
	 * serviceBound and serviceBinding together stop onStart from binding twice. serviceBinding
	 * turns true when bindService is called and serviceBound when the connection arrives. onStop
	 * unbinds if either is set, which also releases a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private ServiceConnection playConnection;
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set by cacheConnection and nulled in onStop. When it is null, the context menu download and
	 * delete cases start AudioCacheService with an intent instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set to true in onStart before bindService is called, not when the connection arrives. A
	 * second onStart before the connection therefore does not bind again, and onStop still
	 * unbinds.
	 */
	private boolean cacheBound;
	private ServiceConnection cacheConnection;
	private CacheState cacheState;

	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean serviceBinding = false;
	/**
	 * Holds a sound-setting request across the write-settings screen and the storage permission
	 * dialog. The code is 1 for ringtone, 2 for notification and 3 for alarm, matching the context
	 * menu groups, and -1 in both fields means nothing is pending. Every path that finishes or
	 * drops the request puts both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These four flags gate both the entries added in onCreateTrackMenu and the matching cases in
	 * onContextItemSelected, so an entry and its handler are enabled together.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	private boolean shareEnabled = true;
	/**
	 * Replaced in onCreate by the app's accent color while it still holds white; used when sharing
	 * to build the fallback application name.
	 */
	int accentColor = Color.WHITE;

	/**
	 * The refresh item found in onCreateOptionsMenu; it is null until the menu exists and whenever
	 * the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu expands the
	 * refresh action later; it is saved and restored across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * A request to play track 0 once both the service and the playlist are present; refreshList or
	 * the service connection clears it, whichever acts first.
	 */
	private boolean playFirstPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private int toolbarColor;
	/**
	 * highlightColor tints active controls and dimColor tints inactive indicators;
	 * applyThemeColors recomputes both from the theme or from the toolbar text color.
	 */
	private int highlightColor = -536870913;
    private int dimColor = -536870913;
	/**
	 * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
	 * can be saved in onSaveInstanceState and compared against the no-track placeholder.
	 */
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted work runs on the main thread; track info
	 * callbacks use it to do their dialog work there.
	 */
	private final Handler uiHandler = new Handler();
	private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. playTrack runs
	 * on it once, from refreshList or onServiceConnected, and it is then reset to -1 so later
	 * refreshes do not replay it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * State of the track info dialog (id 2): whether it is open, its scroll offset and the texts
	 * it shows. All of them go into onSaveInstanceState, so the dialog comes back with the same
	 * contents after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	/**
	 * The item whose info is being fetched while progress dialog 3 is shown. It is saved as a
	 * parcelable so onPrepareDialog can restart the fetch after recreation. currentTask is the
	 * running fetch, which the progress dialog and onDestroy cancel.
	 */
	AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Restored from and saved to instance state under the LastBad7Html key, and compared with an
     * item's uri by hasHtmlChanged. It is declared volatile, so a value written on one thread is
     * seen on another.
     */
    volatile String lastBadHtml;

    /**
     * Most control updates and the whole AudioServiceReceiver depend on this. It is false while
     * the service is not connected, when this screen has no playlist, or when the service is
     * playing a playlist that isSamePlaylist does not match.
     */
    private boolean isPlayingPlaylist() {

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Each entry's group id is the action code and its item id is the row position, which
     * onContextItemSelected reads back. For example, long-pressing row 3 adds Share as group 4, id
     * 3, and selecting it makes the handler share playlist item 3.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {

        // Out-of-range positions leave the menu with no entries and no header.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);

	    if (audioItem != null) {

		    menu.setHeaderTitle(audioItem.title);

		    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

	    } else {

		    menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }

		// Ringtone is offered only on devices with telephony, the same test setSoundFromTrack uses
		// to refuse a ringtone.
		if (ringtoneAllowed && hasCellularRadio()) {

            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {

			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {

			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {

			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}

		// Groups 11-19 are offered under the same conditions their onContextItemSelected cases
		// check.
		if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {

			menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
		}

		if (audioCacheService != null) {

			menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
		}

		menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);

		// Pause and stop are offered only for the row the service is currently on, from this same
		// playlist; the handlers for groups 16 and 17 check the same condition again.
		boolean isServiceTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& playlist.isCurrentTrack(position);

		if (isServiceTrack) {

			menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
			menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
		}

		// Restart appears for the current track, and for any track once both services are bound,
		// because for other tracks it only resets the cached progress through the cache service.
		if (isServiceTrack || (audioService != null && audioCacheService != null)) {

			menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
		}

		if (audioItem != null) {

			menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
    }

    /**
     * Marks the index as current in the local playlist, hands the playlist to the service and
     * sends the play action with the index through startService. Without a connected service, or
     * without an adapter item at that index, only the local current index changes.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {

            playlist.setCurrentIndex(trackIndex);
        }

	    // The item is looked up through the adapter rather than the playlist, so an index the
	    // adapter does not have stops here.
	    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
	    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

	    if (audioItem != null && audioService != null) {

		    audioService.setPlaylist(playlist);
		    audioService.startIndex = 0;
		    audioService.setPendingPlay(false);

		    Intent playIntent =
				    new Intent(audioService.getPlayAction(), null, this,
						    audioService.getClass());
		    playIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.TRACK_INDEX", trackIndex);

		    startService(playIntent);

	        // Dropping the cached title view makes the next setTrackTitle look it up again.
	        trackTitleView = null;

	        // serviceBinding is set before bindService, so onStart skips its own bind and onStop
	        // releases this one even if the connection has not arrived.
	        if (!serviceBound) {

	            serviceBinding = true;

	            bindService(playIntent, playConnection, Context.BIND_AUTO_CREATE);

	        } else {

	            updateControls();
	        }
	    }
    }

	@Override
	public void onTrackSelected(int trackIndex) {

		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (trackIndex < 0) return;

		playTrack(trackIndex);

		eventName();
		getActivityTitleForAnalytics();
	}

    /**
     * Saves the first fully visible row into the activity's own preferences, plus the player state
     * name and current index when there is a playlist. refreshList reads listIndex back to scroll.
     * This runs from onPause and before a manual refresh.
     */
    private void savePlaybackState() {

	    if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // When no row is fully visible, NO_POSITION (-1) is stored as 0, so the later
            // scrollToPosition gets a valid row.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
	            firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
	    }
    }

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into it, then scrolls to
	 * the saved listIndex (0 if none). When both the playlist and the service are present it may
	 * start playback, and an AutoPlayTrack index from the launching intent wins over a pending
	 * play of track 0.
	 */
	private void refreshList() {

        if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio568425));
		} else {

			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {

				adapter.setPlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {

			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {

				layoutManager.scrollToPosition(listIndex);
			}
		}

        if (playlist != null && audioService != null) {

	        if (autoPlayTrack >= 0) {

		        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

		        // Playback starts only when the service is active, or paused on a different
		        // playlist. For example, AutoPlayTrack=2 with an active service calls
		        // playTrack(2); either way the index is then reset to -1.
		        if (audioService.isActive() || (audioService.isPaused() && !serviceHasPlaylist)) {

			        playTrack(autoPlayTrack);
		        }

		        autoPlayTrack = -1;

	        } else {

		        // Nothing more to do unless a play of the first track is pending.
		        if (!playFirstPending) return;

		        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

		        if (audioService.isActive() || (audioService.isPaused() && !serviceHasPlaylist)) {

                    playTrack(0);
                }
            }

            // Cleared once a service has been seen, so a later refresh does not start track 0
            // again.
            playFirstPending = false;
        }
    }

	/**
	 * A preferences file shared by name that holds REPEAT_MODE and PLAYLIST_MODE;
	 * savePlaybackState uses the separate per-activity file from getPreferences instead.
	 */
	private SharedPreferences getAppPrefs() {

		return getSharedPreferences("com.ralvezo.onedirectionmusic.app.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Reads the stored enum name, with OFF as the default when nothing has been saved;
     * setRepeatMode writes it. The playlist, the service or OFF are used only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {

	    Playlist.RepeatMode mode = null;

	    SharedPreferences prefs = getAppPrefs();

	    if (prefs != null) {

		    mode = Playlist.RepeatMode.valueOf(prefs.getString(
				    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	    }

	    if (mode == null) {

		    if (playlist != null) {

			    mode = playlist.repeatMode;

		    } else if (audioService != null) {

			    mode = audioService.getRepeatMode();

		    } else {

			    mode = Playlist.RepeatMode.OFF;
		    }
	    }

	    return mode;
    }

	/**
	 * Same scheme as getRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as the default;
	 * setShuffleMode writes it.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAppPrefs();

		if (prefs != null) {

			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {

			if (playlist != null) {

				mode = playlist.shuffleMode;

			} else if (audioService != null) {

				mode = audioService.getShuffleMode();

			} else {

				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}


	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event".
	 */
	private static String eventName() {

		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio568425_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission is now granted and a request is still pending, the sound setting resumes with
	 * the stored code and index; otherwise the pending request is dropped. Other results pass to
	 * super unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {

			if (canWriteSettings()) {

				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}

			} else {

				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Order matters here. Controls and list are set up first, then saved state and the launching
     * intent are read, then the playlist is obtained in one of three ways, and only then are the
     * two ServiceConnection objects created. Binding itself happens in onStart, which Android
     * calls after onCreate, so the connections already exist by then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Audio568425_activity_title);

		// The controls come from a ViewStub. With the inflated id set to NO_ID, the inflated
		// layout keeps its own id; if inflation yields nothing, the stub is hidden.
		ViewStub controls = findViewById(R.id.music_controls);

		if (controls != null) {

			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);

			if (controls.inflate() == null) {

				controls.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {

			this.playButton = findViewById(R.id.play);
		}

		if (playButton != null) {

			playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {

			this.pauseButton = findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {

			this.pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = findViewById(R.id.prev);

		if (previousButton != null) {

			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null) {

			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {

			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {

			repeatButton.setOnClickListener(this);
		}

        // The list and its layout manager are set up before any playlist exists; refreshList later
        // attaches or updates the adapter.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

		// Resolved only while the field still holds its white default.
		if (accentColor == Color.WHITE) {

			accentColor = AppNames.getAccentColor(this);
		}

	    // fetchLists becomes true when a track info dialog was open or being fetched before
	    // recreation. Together with showingTrackInfo, it selects the zero maximum age passed to
	    // requestPlaylistLoad below.
	    boolean fetchLists = false;

		if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        fetchLists = showingTrackInfo;
	        // The key must match the one written in onSaveInstanceState.
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restoring pendingItem lets onPrepareDialog restart the fetch when Android recreates
            // dialog 3.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

	        if (pendingItem != null) {

		        fetchLists = true;
	        }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// Shows the saved title at once, so it survives rotation before the service
			// reconnects.
			if (statusText != null) {

				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {

			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// While the playlist manager is already loading, for example after recreation during a
		// load, no new load is requested, and its result still arrives through
		// PlaylistManagerReceiver. Expandability is computed here only on a fresh start, because
		// otherwise it was restored from the bundle.
		if (Audio568425_PlaylistManager.isLoading(this)) {

			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(this, R.array.Audio568425_track_types, R.array.Audio568425_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is in the middle of an expansion, the refresh spinner is shown again.
			if (Audio568425_PlaylistManager.isExpanding(this)) {

				showRefreshAction();
			}

		} else {

			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio568425_track_types, R.array.Audio568425_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;

				// Passes a maximum age of one day. It passes 0 instead when a track info dialog was
				// open or being fetched before recreation.
				requestPlaylistLoad(!showingTrackInfo && !fetchLists ? DateUtils.DAY_IN_MILLIS : 0L);

			} else {

				// A non-expandable playlist is built synchronously from four parallel array
				// resources and shown at once, with no broadcast round trip. The key and
				// playlistId are the same ones expandPlaylist uses.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistKey = "Audio568425/playlist_1008315_841366_568425";

				playlistExpander = playlistExpander.withResources(this,
						R.array.Audio568425_track_files, R.array.Audio568425_track_titles, R.array.Audio568425_track_descriptions, R.array.Audio568425_track_types);

				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.playlistId = this.getClass().getName();

				playlist = playlistExpander.build();

				refreshList();
			}
		}

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /*
         *  Set up connection to Service
         */

	    playConnection = new ServiceConnection() {

		    // Called on the main thread when a bind started in onStart or playTrack completes.
		    // After taking the service it reconciles playlists: an empty service playlist receives
		    // this one, and a matching one replaces this one, so the list shows the service's own
		    // instance with its current index and state. Then a pending auto-play runs.
		    @Override
		    public void onServiceConnected(ComponentName name, IBinder service) {

			    // serviceReference may yield null, which is why the later steps in this callback
			    // still test audioService.
			    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			    serviceBound = true;

			    updateControls();

                // If the service is paused on this playlist, the current time starts blinking.
                if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.AudioPlayerState.Paused) {

                    if (blinkTimer != null) {

                        blinkTimer.start();
                    }
                }

			    if (playlist != null && audioService != null) {

				    Playlist servicePlaylist = audioService.getPlaylist();

				    if (servicePlaylist == null || servicePlaylist.size() == 0) {

					    audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
					    audioService.setPendingPlay(false);

				    } else {

					    boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);

					    if (playlistsMatch) {

						    // From here on the activity and the service share one Playlist object,
						    // so index changes made by the service show in the list without
						    // copying.
						    playlist = servicePlaylist;

						    audioService.startIndex = 0;
						    audioService.setPendingPlay(false);

						    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						    if (adapter != null) {

							    adapter.setPlaylist(servicePlaylist);
						    }
					    }
				    }

				    // The launch intent's track takes priority over a pending play of track 0.
				    // Both flags are cleared afterwards, so refreshList does not repeat the play.
				    if (autoPlayTrack >= 0) {

					    playTrack(autoPlayTrack);

					    autoPlayTrack = -1;
					    playFirstPending = false;

				    } else if (playFirstPending) {

					    playTrack(0);

					    playFirstPending = false;
				    }

                }

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

		    @Override
		    public void onServiceDisconnected(ComponentName name) {
			    // Only the flag is cleared; audioService keeps its last value until the next
			    // connection or onDestroy.
			    serviceBound = false;
		    }

	    };

        cacheConnection = new ServiceConnection() {

            // Once the cache service is bound, it is told which cache file to use and asked to
            // load this activity's cache data. CacheSyncTask starts here because it reads
            // audioCacheService from this activity.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

                cacheBound = true;

                audioCacheService.setCacheFile("audio_cache.dat");
				audioCacheService.requestLoad("Audio568425_cache.dat");

				// The cache pass needs the cache service, so it starts once that is bound. onStop
				// cancels it.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio568425.this;
				cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;

	            cacheState = null;
            }
        };

		AdManager.loadAd(this,
		    findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {

            displayRotation = display.getRotation();
        }

		// -1 means no toolbar text color is known yet, so the theme's colors are used.
		applyThemeColors(-1);
    }

	/**
	 * Stores the text in statusText before looking up the view, so the value is kept even when the
	 * view is missing.
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		if (this.trackTitleView == null) {

			this.trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {

			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {

		// The view is looked up once and cached; onStop and playTrack null some of these caches to
		// force a fresh lookup.
		if (this.currentTimeView == null) {

			this.currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {

			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {

		if (this.totalTimeView == null) {

			this.totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {

			totalTimeView.setText(time);
		}
	}

	/**
	 * Looks the seek bar up again on every call. When no service is connected, or it plays another
	 * playlist, the bar is reset to an idle no-track state and the rows are redrawn. Otherwise the
	 * bar is enabled, its maximum set to the duration, the position and times shown, and the
	 * one-second progress updater scheduled while playing. The seek listener is installed again
	 * each time.
	 */
	private void updateControls() {

		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (this.audioService == null || !isPlayingPlaylist()) {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {

				seekBar.setMax(audioService.getDuration());

				// The service's title replaces the current one only when none is shown or it is
				// the no-track placeholder, so text set by AudioServiceReceiver, such as an error
				// message, stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

					setTrackTitle(audioService.getTrackTitle());
				}

				int currentPosition = audioService.getPosition();
				String currentTimeText;

				// A position of -1 means the service has none, so the bar and the time show zero.
				if (currentPosition != -1) {

					seekBar.setProgress(currentPosition);
					currentTimeText = TimeFormatter.format(currentPosition);

				} else {

					seekBar.setProgress(0);
					currentTimeText = "0:00";
				}

				setCurrentTime(currentTimeText);

				int totalTime = this.audioService.getDuration();

				String totalTimeText = totalTime != -1 ?
						TimeFormatter.format(totalTime) : "0:00";

				setTotalTime(totalTimeText);

				if (audioService.isPlaying()) {

					// progressUpdater posts itself again every second while playing; this call
					// starts that chain.
					seekBar.postDelayed(progressUpdater, 1000L);

				}

			} else {

				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					// Only moves made by the user seek, and only when the service is on this
					// playlist; otherwise just the time label follows the thumb.
					if (fromUser && audioService != null) {

						if (isPlayingPlaylist()) {

                            audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows exactly one of the two buttons: pause only when playing and the service is on this
	 * playlist, play in every other case. Missing buttons are looked up and cached first.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		if (isPlaying && isPlayingPlaylist()) {

			if (this.playButton == null) {

				playButton = findViewById(R.id.play);
			}

			if (playButton != null) {

				playButton.setVisibility(View.GONE);
			}

			if (this.pauseButton == null) {

				pauseButton = findViewById(R.id.pause);
			}

			if (pauseButton != null) {

				pauseButton.setVisibility(View.VISIBLE);
			}

		} else {

			if (this.playButton == null) {

				playButton = findViewById(R.id.play);
			}

			if (playButton != null) {

				playButton.setVisibility(View.VISIBLE);
			}

			if (this.pauseButton == null) {

				pauseButton = findViewById(R.id.pause);
			}

			if (pauseButton != null) {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts the playlist manager service with the file name and the maximum age, in milliseconds,
	 * of the stored playlist. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver, which expands the playlist on the second.
	 */
	private void requestPlaylistLoad(long refreshInterval) {

		Intent intent = new Intent("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.action.LOAD", null,
				this, Audio568425_PlaylistManager.class);
		intent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME", "Audio568425_playlist.json");
		intent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);

		startService(intent);
	}

	/**
	 * Hands a freshly built base playlist to the manager through its static setCurrentPlaylist,
	 * then starts the EXPAND action with the four array resource ids, the file name and a request
	 * to save afterwards. The result arrives as PLAYLIST_EXPANDED. The spinner shown here is
	 * hidden on that broadcast, on ERROR_EXPANDING, or in onStop.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio568425_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistKey = "Audio568425/playlist_1008315_841366_568425";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.playlistId = this.getClass().getName();

		Audio568425_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568425_track_files);
		intent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568425_track_titles);
		intent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568425_track_descriptions);
		intent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568425_track_types);
        intent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME", "Audio568425_playlist.json");
		intent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

    /**
     * The playlist is passed to the manager through its static setter rather than the intent, so
     * it must be set before the SAVE action is started.
     */
    private void savePlaylist() {

	    Intent intent = new Intent("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.action.SAVE", null,
			    this, Audio568425_PlaylistManager.class);

	    intent.putExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME", "Audio568425_playlist.json");

        Audio568425_PlaylistManager.setCurrentPlaylist(playlist);

	    startService(intent);
    }

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {

		// -1 means the swatch has no background color, so the controls keep their background.
		if (bgColor != -1) {

			this.toolbarColor = bgColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);

			if (musicControls != null) {

				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * With -1, the highlight color is the primary color of the toolbar theme; otherwise it is the
	 * given toolbar text color. The dim color is derived from the theme and the highlight, and
	 * when the theme attribute does not resolve (id 0) the previous colors are kept. Buttons and
	 * times get the highlight, and the shuffle and repeat indicators get the dim color until their
	 * update methods change it.
	 */
	private void applyThemeColors(int toolbarTextColor) {

		if (toolbarTextColor == -1) {

			int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

			if (toolbarThemeResId != 0) {

				highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.createTheme(this, toolbarThemeResId));
			}

		} else {

			highlightColor = toolbarTextColor;
		}

		dimColor = highlightColor;
		int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

		if (toolbarThemeResId != 0) {

			dimColor = ThemeUtils.getDimColor(ThemeUtils.createTheme(this, toolbarThemeResId), highlightColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {

			playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {

			pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {

			trackTitle.setTextColor(highlightColor);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {

			currentTime.setTextColor(highlightColor);
		}

		ImageView previousButton = findViewById(R.id.prev);
		if (previousButton != null) {

			previousButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {

			nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {

			shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {

			repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {

			totalTime.setTextColor(highlightColor);
		}


	}

	// Hands the new playlist to the service, keeping the service's current track position where possible.
	private void loadServicePlaylist(Playlist newPlaylist) {

		// Without a connected service or a new playlist, nothing happens. When the service has no
		// playlist yet, the new one is set directly without carrying any index.
		if (audioService != null && newPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.prepare();

				// The position is carried over only when the service's playlist is no longer the
				// activity's old one. If it is also not the same playlist as the new one, the
				// service keeps playing its own and is left untouched.
				if (!servicePlaylist.matches(playlist)) {

					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {

						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					// The service playlist's index is reused as is while it still points at the
					// service's current item. Otherwise the item is searched in the new playlist,
					// first as an item and then by uri. For example, a track that moved to row 6
					// is found there; if it is gone, -1 leaves the new index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {

							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1) {

								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}

						} else {

							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex)) {

						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The service's player state is copied into the new playlist, so the list shows
				// the same playing or paused state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Returns false without a bound cache service or for a null or empty path; otherwise it checks
	 * the file on disk. CacheSyncTask calls it from its background thread.
	 */
	private boolean cachedFileExists(String path) {

		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	/**
	 * The same listener serves the OK and Cancel buttons and tells them apart by the which
	 * argument; the cancel listener covers back presses and touches outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending request and explains why the permission is needed. On OK it opens the
	 * system screen that lets this package write system settings, with request code 50, which
	 * onActivityResult picks up. Cancel or dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:

								Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettingsIntent.setData(Uri.parse("package:com.ralvezo.onedirectionmusic.app"));
								startActivityForResult(writeSettingsIntent, 50);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:

								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Second step after the write-settings check. Without storage permission it asks for it,
	 * through a rationale dialog when Android suggests one, and uses the sound code 1, 2 or 3 as
	 * the request code so onRequestPermissionsResult knows which sound to set. With permission it
	 * maps the code to a RingtoneManager type, sets the sound and clears the pending request.
	 */
	private void setSoundWithPermission(int setSoundRequestCode, int trackIndex) {

		pendingRequestCode = setSoundRequestCode;
		pendingTrackIndex = trackIndex;

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {

									case DialogInterface.BUTTON_POSITIVE:

										ActivityCompat.requestPermissions(Audio568425.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);

										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:

										pendingRequestCode = -1;
										pendingTrackIndex = -1;

										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setSoundRequestCode);
			}

		} else {

			switch (setSoundRequestCode) {

				case 1:

					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);

					break;

				case 2:

					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

					break;

				case 3:

					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);

					break;

				default:

					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Codes 1 to 3 are the sound requests made in setSoundWithPermission, and the track comes from
	 * the pendingTrackIndex stored there. A cancelled request delivers an empty array and does
	 * nothing. The pending request is cleared afterwards in every case, including codes passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case 1: {

				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted

					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {

				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted

					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {

				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted

					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Needs mounted external storage and a playlist. Live streams are refused for every sound
	 * type, and a ringtone is refused on devices without telephony. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setSoundFromTrack(int trackIndex, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			AudioItem audioItem = null;

			if (playlist != null) {

				audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				return;
			}

			if (audioItem != null) {

				if (audioItem.trackType.isLiveStream()) {

					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

				} else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

				} else {

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ralvezo.onedirectionmusic.app.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.ralvezo.onedirectionmusic.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ralvezo.onedirectionmusic.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}

			} else {

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}

		} else {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any other type; the callers in this class pass only the three RingtoneManager
	 * constants handled here.
	 */
	private String getSoundTypeName(int ringtoneType) {

		switch (ringtoneType) {

			case RingtoneManager.TYPE_RINGTONE:

				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:

				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:

				return getString(R.string.alarm_sound);

			default:

				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

    /**
     * Below API 23 there is no runtime check for writing settings, so it is treated as granted.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

	/**
	 * Returns true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE counts
	 * as having no cellular radio.
	 */
	private boolean hasCellularRadio() {

		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Dialog 2 shows track info, and dialog 3 is the indeterminate progress shown while that info
	 * is fetched. Dialog 2's inflated view is kept in trackInfoView for fillTrackInfoViews and
	 * onSaveInstanceState. Closing it with OK or cancel clears showingTrackInfo, so it is not
	 * restored.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {

		Dialog dialog = null;

		switch (dialogId) {

			case 2:

				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								showingTrackInfo = false;
							}
						});

				dialog = builder.create();

				break;

			case 3:

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						// Cancelling the progress dialog stops the fetch, forgets the item and
						// removes the dialog, so the next showDialog(3) builds a new one and
						// onPrepareDialog runs again.
						if (currentTask != null) {

							currentTask.cancel(true);
							currentTask = null;

							pendingItem = null;

							removeDialog(3);
						}

					}
				});

				dialog = progressDialog;

				break;

			default:

				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

    /**
     * Runs on every showDialog, including Android's own re-show after recreation, so the fetch for
     * dialog 3 starts here. Live streams use StreamInfoTask only when hasHtmlChanged passes and
     * otherwise show empty stats. Assets are opened from the playlist folder, and other items go
     * through UrlInfoTask. Each task's listener leads to showTrackInfo.
     */
    @Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {

		super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {

	        fillTrackInfoViews();

        } else if (dialogId == 3) {

	        final AudioItem item = pendingItem;

	        if (item != null) {

		        if (item.trackType.isLiveStream()) {

			        if (hasHtmlChanged(item.uri)) {

				        pendingItem = item;

				        TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {

					        @Override
					        public void onTrackInfo(ListenerStats trackInfo) {

						        showTrackInfo(item, trackInfo);
					        }
				        };

				        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
				        currentTask = streamInfoTask;
				        streamInfoTask.execute(item.uri);

				        return;
			        }

			        showTrackInfo(item, ListenerStats.empty());

			        return;
		        }

		        pendingItem = item;

		        TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {

			        @Override
			        public void onTrackInfo(ListenerStats trackInfo) {

				        showTrackInfo(item, trackInfo);
			        }
		        };

		        if (item.isAsset()) {

			        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
			        currentTask = assetInfoTask;

			        try {

				        String fileName = item.uri;
				        String audioFolder = playlist.folder;
				        // With folder "audio" and uri "a.mp3" the path is "audio/a.mp3"; a null or
				        // empty folder leaves just "a.mp3".
				        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;

				        assetInfoTask.execute(getAssets().openFd(path));

			        } catch (IOException e) {

				        e.printStackTrace();

				        currentTask = null;
				        pendingItem = null;

				        if (uiHandler != null) {

					        // Posted so the dialog is removed after onPrepareDialog returns,
					        // followed by the info dialog with empty stats.
					        uiHandler.post(new Runnable() {

						        @Override
						        public void run() {

							        removeDialog(3);
							        showTrackInfo(item, ListenerStats.empty());
						        }
					        });
				        }
			        }

			        return;
		        }

		        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
		        currentTask = urlInfoTask;
		        urlInfoTask.execute(item.uri);

	        } else {

		        // With no item to fetch, for example after the cancel listener cleared it, the
		        // progress dialog is removed on the next pass of the message loop.
		        if (uiHandler != null) {

			        uiHandler.post(new Runnable() {

				        @Override
				        public void run() {

					        removeDialog(3);
				        }
			        });

		        }
	        }
        }
	}

	/**
	 * Fills dialog 2's views from the trackInfo fields.
	 */
	void fillTrackInfoViews() {

        // Does nothing unless the dialog is flagged open and its view exists. Each of the five
        // sections shows its heading, divider line and text when its field is non-empty, and hides
        // all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {

	        TextView titleView = trackInfoView.findViewById(R.id.title_text);

	        if (titleView != null) {

		        // A null or empty title shows the track_has_no_title string instead.
		        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
	        }

	        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
	        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
	        TextView artistView = trackInfoView.findViewById(R.id.artist_text);

	        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

		        if (artistHeadingView != null) {

			        artistHeadingView.setVisibility(View.VISIBLE);
		        }

		        if (artistLineView != null) {

			        artistLineView.setVisibility(View.VISIBLE);
		        }

		        if (artistView != null) {

			        artistView.setText(trackInfoArtist);
			        artistView.setVisibility(View.VISIBLE);

		        }

	        } else {

		        if (artistHeadingView != null) {

			        artistHeadingView.setVisibility(View.GONE);
		        }

		        if (artistLineView != null) {

			        artistLineView.setVisibility(View.GONE);
		        }

		        if (artistView != null) {

			        artistView.setVisibility(View.GONE);
		        }
	        }

	        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
	        View albumLineView = trackInfoView.findViewById(R.id.album_line);
	        TextView albumView = trackInfoView.findViewById(R.id.album_text);

	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

		        if (albumHeadingView != null) {

			        albumHeadingView.setVisibility(View.VISIBLE);
		        }

		        if (albumLineView != null) {

			        albumLineView.setVisibility(View.VISIBLE);
		        }

		        if (albumView != null) {

			        albumView.setText(trackInfoAlbum);
			        albumView.setVisibility(View.VISIBLE);

		        }

	        } else {

		        if (albumHeadingView != null) {

			        albumHeadingView.setVisibility(View.GONE);
		        }

		        if (albumLineView != null) {

			        albumLineView.setVisibility(View.GONE);
		        }

		        if (albumView != null) {

			        albumView.setVisibility(View.GONE);
		        }
	        }

	        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
	        View yearLineView = trackInfoView.findViewById(R.id.year_line);
	        TextView yearView = trackInfoView.findViewById(R.id.year_text);

	        if (trackInfoYear != null && trackInfoYear.length() > 0) {

		        if (yearHeadingView != null) {

			        yearHeadingView.setVisibility(View.VISIBLE);
		        }

		        if (yearLineView != null) {

			        yearLineView.setVisibility(View.VISIBLE);
		        }

		        if (yearView != null) {

			        yearView.setText(trackInfoYear);
			        yearView.setVisibility(View.VISIBLE);

		        }

	        } else {

		        if (yearHeadingView != null) {

			        yearHeadingView.setVisibility(View.GONE);
		        }

		        if (yearLineView != null) {

			        yearLineView.setVisibility(View.GONE);
		        }

		        if (yearView != null) {

			        yearView.setVisibility(View.GONE);
		        }
	        }

	        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
	        TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);

	        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

		        if (shoutcastHeadingView != null) {

			        shoutcastHeadingView.setVisibility(View.VISIBLE);
		        }

		        if (shoutcastLineView != null) {

			        shoutcastLineView.setVisibility(View.VISIBLE);
		        }

		        if (shoutcastView != null) {

			        shoutcastView.setText(trackInfoShoutcast);
			        shoutcastView.setVisibility(View.VISIBLE);

		        }

	        } else {

		        if (shoutcastHeadingView != null) {

			        shoutcastHeadingView.setVisibility(View.GONE);
		        }

		        if (shoutcastLineView != null) {

			        shoutcastLineView.setVisibility(View.GONE);
		        }

		        if (shoutcastView != null) {

			        shoutcastView.setVisibility(View.GONE);
		        }
	        }

	        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
	        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
	        TextView descriptionView = trackInfoView.findViewById(R.id.description_text);

	        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

		        if (descriptionHeadingView != null) {

			        descriptionHeadingView.setVisibility(View.VISIBLE);
		        }

		        if (descriptionLineView != null) {

			        descriptionLineView.setVisibility(View.VISIBLE);
		        }

		        if (descriptionView != null) {

			        descriptionView.setText(trackInfoDescription);
			        descriptionView.setVisibility(View.VISIBLE);

			        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

			        if (scrollView != null) {

				        // Posted so the saved offset is applied after the new text has been laid
				        // out.
				        scrollView.post(new Runnable() {

					        @Override
					        public void run() {
						        scrollView.scrollTo(0, trackInfoScrollY);
					        }
				        });
			        }

		        }

	        } else {

		        if (descriptionHeadingView != null) {

			        descriptionHeadingView.setVisibility(View.GONE);
		        }

		        if (descriptionLineView != null) {

			        descriptionLineView.setVisibility(View.GONE);
		        }

		        if (descriptionView != null) {

			        descriptionView.setVisibility(View.GONE);
		        }
	        }
        }
	}

	/**
	 * Drops the running info fetch and its item.
	 */
	void resetTrackInfoState() {

		currentTask = null;
		pendingItem = null;
	}

	/**
	 * Puts the info dialog's scroll back at the top.
	 */
	void clearTrackInfoViews() {

		trackInfoScrollY = 0;

		if (trackInfoView != null) {

			trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
		}
	}

	/**
	 * May be called from a task callback, so the fields are cleared at once and all dialog work is
	 * posted to the main thread: remove the progress dialog, fill the texts, reset the scroll,
	 * then show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats trackInfo) {

		currentTask = null;
		pendingItem = null;

		if (uiHandler != null) {

			uiHandler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(3);

					fillTrackInfo(item, trackInfo);

					trackInfoScrollY = 0;

					// The flag must be set before showDialog(2), because onPrepareDialog fills the
					// views only while showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(2);

					hasHtmlChanged(item.uri);
				}
			});
        }
	}

	// Fills the track info dialog texts; stream statistics are only listed when stats are available.
	private void fillTrackInfo(AudioItem item, ListenerStats trackInfo) {

		String shoutcastText;

		// The comparison with ListenerStats.empty() is by reference. With stats, a title "Live"
		// and stream name "Radio" give "Live", two line breaks and "Radio", while an empty stream
		// name leaves "Live". The stats text has five lines: status, current and unique listeners,
		// peak, maximum and bitrate.
		if (trackInfo != null && trackInfo != ListenerStats.empty()) {

			String newline = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getStreamName().length() > 0 ? item.title + newline + newline + trackInfo
					.getStreamName() : item.title;

			shoutcastText = getString(trackInfo.streamStatus != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);

		} else {

			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always emptied, so their sections stay hidden; only the
		// title, the stats and the item description show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


    /**
     * Returns false for a null string or one equal to lastBadHtml, and true otherwise.
     */
    private boolean hasHtmlChanged(String htmlString) {

        return htmlString != null && !htmlString.equals(lastBadHtml);
    }

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens, so they
	 * follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {

			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {

				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null) {

					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {

			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {

				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch (repeatMode) {

					case ONE_TRACK:

						checkedId = R.id.repeat_mode_single;

						break;

					case ALL_TRACKS:

						checkedId = R.id.repeat_mode_all;

						break;

					default:

						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null) {

					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds AudioService with the START action and player type 0 unless a bind exists or is in
	 * progress, binds the cache service, registers the three local receivers, then updates the
	 * controls. Until the connection arrives, updateControls shows the idle state, and
	 * onServiceConnected updates again.
	 */
	@Override
	protected void onStart() {

		super.onStart();

	    this.playerType = PodcastPreferences.getPlayerType(this);

	    if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent startIntent =
                    new Intent("com.ralvezo.onedirectionmusic.app.audio.action.START", null, this,
                            AudioService.class);
            startIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playConnection, Context.BIND_AUTO_CREATE);
	    }

	    if (!cacheBound) {

		    cacheBound = true;
		    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    }

        if (audioReceiver == null) {

            // These five actions are dispatched in AudioServiceReceiver; the two blocks below
            // route SetRingtoneService and playlist manager results the same way.
            IntentFilter filter = new IntentFilter("com.ralvezo.onedirectionmusic.app.broadcast.STATE_CHANGED");
            filter.addAction("com.ralvezo.onedirectionmusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralvezo.onedirectionmusic.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralvezo.onedirectionmusic.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralvezo.onedirectionmusic.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {

                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.ralvezo.onedirectionmusic.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralvezo.onedirectionmusic.app.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {

				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter filter = new IntentFilter("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {

				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
    }

	/**
	 * Saves an expandable playlist unless a save is already running, and cancels CacheSyncTask. It
	 * then unbinds both services, unregisters every receiver registered in onStart, drops cached
	 * views and collapses the refresh spinner.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable && !Audio568425_PlaylistManager.isSaving(this)) {

			savePlaylist();
		}

		if (cacheSyncTask != null) {

			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {

			unbindService(playConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {

			unbindService(cacheConnection);

			cacheBound = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {

			broadcastManager.unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {

			broadcastManager.unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {

			broadcastManager.unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

    /**
     * Cancels a running info fetch and forgets the item and the service before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {

	    if (currentTask != null) {

		    currentTask.cancel(true);
            currentTask = null;
	    }

	    pendingItem = null;
        audioService = null;

		super.onDestroy();
	}

    @Override
    protected void onPause() {

        super.onPause();

		// Runs on every pause, so the scroll position and player state are saved before the
		// activity may be stopped.
		savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

	/**
	 * For expandable playlists, resyncs with the manager when coming back from the stopped state:
	 * after an expansion it expands again, and after a save it loads the file with a one-day
	 * maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus status = Audio568425_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {

				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {

				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
    }

	/**
	 * Share is shown as an action with its icon while shareEnabled is set. The refresh item stays
	 * only when needRefreshAction is set, and if showRefreshAction ran before the menu existed,
	 * its spinner is expanded now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareEnabled) {

			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {

			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {

				showRefreshAction();
			}

		} else {

			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Items not handled here go to super; the repeat entries count as handled only when a playlist
	 * exists.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

	        case R.id.goto_current_track:

		        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

		        handled = true;

		        break;

            case R.id.refresh:

	            // The scroll position is saved first, so refreshList can restore it when the
	            // expanded playlist arrives.
	            savePlaybackState();

	            expandPlaylist();

	            eventName();
	            getActivityTitleForAnalytics();

	            handled = true;

                break;

            case R.id.stop:

                if (audioService != null) {

	                Intent stopIntent =
			                new Intent(audioService.getStopAction(), null, this,
							        audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;

                break;

            case R.id.share:

                String messageToShare = "";

                // Prefers what the service is playing: the listening_to text with its title, then
                // a space and the uri if it is shareable. For example, title "Song" and uri U give
                // the listening_to text for "Song" followed by " U". Without a service track it
                // describes this playlist's current item, and when both give nothing the
                // application name is used.
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {

                        messageToShare = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareableUrl()) {

                        if (messageToShare.length() > 0) {

                            messageToShare += " ";
                        }

                        messageToShare += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    messageToShare = describeTrack(playlist.getCurrentItem());
                }

				if (messageToShare.length() == 0) {

					String applicationName = AppNames.getName(this, accentColor);
					messageToShare = getString(R.string.listening_to, applicationName);
				}

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
                startActivity(sendIntent);

                handled = true;

                break;

	        case R.id.shuffle_mode_on:

		        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

		        break;

	        case R.id.shuffle_mode_off:

		        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

		        break;

	        case R.id.repeat_mode_off:

		        if (playlist != null) {

			        setRepeatMode(Playlist.RepeatMode.OFF, null);

			        handled = true;
		        }

		        break;

	        case R.id.repeat_mode_single:

		        if (playlist != null) {

			        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

			        handled = true;
		        }

		        break;

	        case R.id.repeat_mode_all:

		        if (playlist != null) {

			        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

			        handled = true;
		        }

		        break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {

		// Item ids are the row positions set in onCreateTrackMenu; -1 means the entry did not come
		// from the track menu.
		int trackIndex = item.getItemId();
		AudioItem selectedItem = null;

		if (trackIndex == -1) {

			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

			// For the three sound groups, write-settings permission comes first. With it, the
			// storage permission step runs; without it, the user is sent to the settings screen
			// and the request resumes in onActivityResult.
			case 1:

				if (ringtoneAllowed) {

					if (canWriteSettings()) {

						setSoundWithPermission(1, trackIndex);

					} else {

						requestWriteSettingsPermission(1, trackIndex);
					}
				}

				break;

			case 2:

				if (notificationAllowed) {

					if (canWriteSettings()) {

						setSoundWithPermission(2, trackIndex);

					} else {

						requestWriteSettingsPermission(2, trackIndex);
					}
				}

				break;

			case 3:

				if (alarmAllowed) {

					if (canWriteSettings()) {

						setSoundWithPermission(3, trackIndex);

					} else {

						requestWriteSettingsPermission(3, trackIndex);
					}
				}

				break;

			case 4:

				if (shareAllowed) {

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {

							String trackDescription = describeTrack(audioItem);

							if (trackDescription.length() == 0) {

								String applicationName = AppNames.getName(this, accentColor);
								trackDescription = getString(R.string.listening_to, applicationName);
							}

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

							startActivity(intent);

						} else {

							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;

            // Info stores the item and shows progress dialog 3; the fetch itself starts in
            // onPrepareDialog.
            case 6:

				if (playlist != null) {

					selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null) {

						selectedItem.trackType.isLiveStream();

						pendingItem = selectedItem;
						showDialog(3);
                    }
                }

                break;

            // Download and play builds a PendingIntent for the PLAY action carrying the index,
            // playlist id, manager action prefix, title and a nested PendingIntent that reloads
            // the playlist file, and gives it to the cache service as the download's autoplay
            // intent. The two IdGenerator codes keep the PendingIntents distinct, since
            // PendingIntents that match in intent and request code are shared even when extras
            // differ.
            case 11:

                if (playlist != null) {

	                selectedItem = playlist.getItem(trackIndex);

	                if (selectedItem != null && selectedItem.isDownloadable() && (!selectedItem.trackType.isLiveStream())) {

		                int requestCode = IdGenerator.next();

		                Intent playIntent = new Intent("com.ralvezo.onedirectionmusic.app.audio.action.PLAY", null, this, AudioService.class);

		                playIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.TRACK_INDEX", trackIndex);
		                playIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.PLAYER_TYPE", 0);

		                if (playlist != null) {

			                playIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.PLAYLIST_ID", playlist.playlistId);
		                }

		                playIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.PLAYLIST_MANAGER_PREFIX", Audio568425_PlaylistManager.getActionPrefix());

		                if (selectedItem.title != null && !selectedItem.title.isEmpty()) {

			                playIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.TITLE", selectedItem.title);
		                }

		                Intent playlistLoadIntent = Audio568425_PlaylistManager.createLoadIntent(this, "Audio568425_playlist.json");

		                playIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.PLAYLIST_LOAD_INTENT",
				                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

		                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

		                if (autoplayIntent != null) {

                            // Without a bound cache service, the same download is requested by
                            // starting AudioCacheService with the DOWNLOAD action.
                            if (audioCacheService != null) {

                                audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);

                            } else {

                                Intent intent = new Intent("com.ralvezo.onedirectionmusic.app.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY", true);
                                intent.putExtra("com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(intent);
                            }

			                eventName();
			                getActivityTitleForAnalytics();

		                } else {

			                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		                }
	                }
                }

                break;

			// Queues a download without autoplay, using the same eligibility test as group 11.
			case 12:

                if (playlist != null) {

	                selectedItem = playlist.getItem(trackIndex);

	                if (selectedItem != null && selectedItem.isDownloadable() && (!selectedItem.trackType.isLiveStream())) {

                        if (audioCacheService != null) {

                            audioCacheService.queueDownload(selectedItem.uri);

                        } else {

                            Intent intent = new Intent("com.ralvezo.onedirectionmusic.app.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.ralvezo.onedirectionmusic.app.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;

			case 13:

				if (playlist != null && audioCacheService != null) {

					selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null) {

						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}

				break;

            case 14:

            case 15:

				playTrack(trackIndex);

	            eventName();
	            getActivityTitleForAnalytics();

                break;

            // Pause and stop act only on the current track of this playlist in the service, the
            // same condition that offered them.
            case 16:

                if (audioService != null && playlist != null
		                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {

					audioService.startIndex = 0;
					audioService.setPendingPlay(false);

					Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(pauseIntent);
				}

                break;

            case 17:

                if (audioService != null && playlist != null
		                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {

					audioService.startIndex = 0;
					audioService.setPendingPlay(false);

					Intent stopIntent =
							new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(stopIntent);
				}

                break;

            // Restart seeks to zero when the row is the service's current track, and resets the
            // stored cache progress to zero. For any other row only the progress is reset, which
            // needs the cache service. The rows are redrawn when something changed.
            case 18:

                boolean needsUpdate = false;

                if (audioService != null && playlist != null) {

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {

						audioService.startIndex = 0;
						audioService.setPendingPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {

							audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);
						}

						needsUpdate = true;

					} else if (audioCacheService != null) {

						audioCacheService.updateProgress(playlist.getUri(trackIndex), 0);

						needsUpdate = true;
					}

					if (needsUpdate) {

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					}
				}

                break;

            // Deletes the cached file directly, or through a DELETE intent when no cache service
            // is bound.
            case 19:

                if (playlist != null) {

	                selectedItem = playlist.getItem(trackIndex);

	                if (selectedItem != null) {

                        if (audioCacheService != null) {

                            audioCacheService.deleteCachedFile(selectedItem.uri);

                        } else {

                            Intent intent = new Intent("com.ralvezo.onedirectionmusic.app.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.ralvezo.onedirectionmusic.app.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }
                    }
                }

                break;

            default:

                return super.onContextItemSelected(item);
        }

		return true;
    }



	/**
	 * Builds the title followed by album, artist and year in brackets, then the uri if it is
	 * shareable. For example, title "T", album "A", no artist and year "Y" give "T (A, Y)".
	 * Without a title only the uri is used. Non-empty results are wrapped in listening_to;
	 * otherwise the empty string lets callers pick a fallback.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackTitle = "";

		if (audioItem != null) {

			if (audioItem.title != null && audioItem.title.length() > 0) {

				boolean hasAlbumTitle = audioItem.album != null && audioItem.album.length() > 0;
				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

				trackTitle = audioItem.title;

				if (hasAlbumTitle || hasArtist || hasYear) {

					trackTitle += " (";

					if (hasAlbumTitle) {

						trackTitle += audioItem.album;

						if (hasArtist) {

							trackTitle += ", " + audioItem.artist;
						}

						if (hasYear) {

							trackTitle += ", " + audioItem.year;
						}

					} else if (hasArtist) {

						trackTitle += audioItem.artist;

						if (hasYear) {

							trackTitle += ", " + audioItem.year;
						}

					} else if (hasYear) {

						trackTitle += audioItem.year;
					}

					trackTitle += ")";
				}

				if (audioItem.isShareableUrl()) {

					if (trackTitle.length() > 0) {

						trackTitle += " ";
					}

					trackTitle += audioItem.uri;
				}

			} else {

				if (audioItem.uri != null && audioItem.uri.length() > 0) {

					trackTitle = audioItem.uri;
				}
			}
		}

		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Keys must match the ones read in onCreate. The scroll offset is read from the live scroll
	 * view only while dialog 2 is open; otherwise the key is absent and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

		outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set when Android asks for a retained instance during a configuration change; onPause
        // clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Expands the refresh item's action view. When the menu has not been created yet, it sets
	 * progressWhenReady instead, so onCreateOptionsMenu does it later.
	 */
	private void showRefreshAction() {

		if (refreshMenuItem != null) {

			MenuItemCompat.expandActionView(refreshMenuItem);

			progressWhenReady = false;

		} else {

			progressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if present and drops any deferred request.
	 */
	private void hideRefreshAction() {

		if (refreshMenuItem != null) {

			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

    /**
     * Play hands this playlist to the service and plays its current index, or index 0 without a
     * playlist. Next and previous go to the service only when it is on this playlist; otherwise
     * they just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {

        if (view == null) return;

        switch (view.getId()) {

            case R.id.play:

                if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

	                Intent playIntent =
			                new Intent(audioService.getPlayAction(), null, this,
									audioService.getClass());
                    playIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

					playIntent.putExtra("com.ralvezo.onedirectionmusic.app.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

	                eventName();
	                getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:

                if (audioService != null) {

	                Intent pauseIntent =
			                new Intent(audioService.getPauseAction(), null, this,
							                audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case R.id.stop:

                if (audioService != null) {

	                Intent stopIntent =
			                new Intent(audioService.getStopAction(), null, this,
							                audioService.getClass());
                    startService(stopIntent);
                }

                break;

            case R.id.next:

                if (isPlayingPlaylist()) {

	                Intent nextIntent =
			                new Intent(audioService.getNextAction(), null, this,
							                audioService.getClass());
                    startService(nextIntent);

	            } else {

		            if (playlist != null) {

			            playlist.advance(Playlist.Advance.MANUAL);

			            RecyclerView.Adapter adapter = recyclerView.getAdapter();

			            if (adapter != null) {

				            adapter.notifyDataSetChanged();
			            }

		            } else {

			            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
	            }

	            break;

            case R.id.prev:

				if (isPlayingPlaylist()) {

					Intent previousIntent =
							new Intent(audioService.getPrevAction(), null, this,
										audioService.getClass());
					startService(previousIntent);

				} else {

					if (playlist != null) {

						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}

					} else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				break;

            case R.id.indicator_shuffle:

	            // Toggles between sequential and shuffle, with a toast naming the new mode.
	            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

	            } else {

		            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }

                break;

            case R.id.indicator_repeat:

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {

                    case OFF:

	                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:

	                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        return;

                    case ALL_TRACKS:

	                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;

                    default:

                        return;
                }

                break;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the highlight color; any other mode
     * restores the shuffle icon and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

	    ImageButton imageButton = findViewById(R.id.indicator_shuffle);

	    if (imageButton != null) {

		    switch (mode) {

				case SHUFFLE:

					imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

					break;

				case SEQUENTIAL:

					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

					break;

			    default:

				    imageButton.setImageDrawable(getResources().getDrawable(
						    R.drawable.ic_shuffle_black_24dp));
				    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

				    break;
		    }
	    }
    }

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
	 * dimmed for OFF and highlighted for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null) {

			switch (mode) {

				case OFF:

					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

					break;

				case ONE_TRACK:

					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

					break;

				default:

					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * Applies the mode to the local and the service playlist, updates the indicator and stores the
	 * mode name under PLAYLIST_MODE. The service playlist is reshuffled only when its order
	 * differs from the local one. When both refer to one object, the local shuffle has already
	 * reordered it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String showingToastText) {

		if (playlist != null) {

			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {

			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				if (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true) {

					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getAppPrefs();

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString("PLAYLIST_MODE", mode.name());

				editor.commit();
			}
		}

		if (showingToastText != null && showingToastText.length() > 0) {

			showToast(showingToastText);
		}
	}

	/**
	 * Sets the mode on the service through its setter and on the local playlist, updates the
	 * indicator, and stores the name under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String showingToastText) {

		if (audioService != null) {

			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {

			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getAppPrefs();

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString("REPEAT_MODE", mode.name());

				editor.commit();
			}
		}

		if (showingToastText != null && showingToastText.length() > 0) {

			showToast(showingToastText);
		}
	}

	/**
	 * One Toast is created on first use, then reused with new text for each message.
	 */
	private void showToast(String showingToastText) {

		if (showingToastText != null && showingToastText.length() > 0) {

			if (toast == null) {

				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {

				toast.setText(showingToastText);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	// Blinks the current time while playback is paused.
	private ToggleTimer blinkTimer = new ToggleTimer(new Runnable() {

		@Override
		public void run() {

			// Each tick flips the current time between visible and invisible; nothing happens
			// until the view has been looked up.
			if (currentTimeView != null) {

				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Leaves the time visible after the timer stops, whatever state the last tick left it in.
	 */
	private void stopBlinking() {

		if (blinkTimer != null && currentTimeView != null) {

			blinkTimer.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reposts itself every second while the service is playing. The chain ends when playback
	 * pauses or stops, and updateControls, which the Playing state calls, starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {

					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {

						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));

					} else {

						seekBar.setProgress(currentPosition);

						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {

						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with the
	 * stored repeat and shuffle modes, reconcile it with the service and redraw the list. Only the
	 * loaded case saves it again and refreshes the controls. PLAYLIST_NOT_LOADED falls back to
	 * expanding, and ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced: the service follows the new
				// playlist only if it had none or was on the old one.
				boolean needsServiceUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist activePlaylist = Audio568425_PlaylistManager.getCurrentPlaylist();

				if (activePlaylist != null) {

					playlist = activePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					loadServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (needsServiceUpdate) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

                    // Blinking restarts when the reloaded playlist is the one paused in the
                    // service.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.AudioPlayerState.Paused) {

                        if (blinkTimer != null) {

                            blinkTimer.start();
                        }
                    }
				}

			} else if ("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();

			} else if ("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean needsServiceUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist activePlaylist = Audio568425_PlaylistManager.getCurrentPlaylist();

				if (activePlaylist != null) {

					playlist = activePlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					loadServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needsServiceUpdate) {

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();

            } else if ("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                //The playlist was saved successfully.
	        } else if ("com.ralvezo.onedirectionmusic.app.Audio568425.PlaylistManager.broadcast.ERROR".equals(action)) {

		        String statusKey = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.STATUS");

		        // The status extra is the name of a PlaylistStatus constant; without it, nothing
		        // happens.
		        PlaylistStatus status = statusKey != null ? PlaylistStatus.valueOf(statusKey) : null;

		        if (status != null) {

			        switch (status) {

				        case ERROR_LOADING:

				        case ERROR_SAVING:

					        break;

				        case ERROR_EXPANDING:

					        hideRefreshAction();

					        break;

				        default:

					        break;
			        }
		        }
	        }
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralvezo.onedirectionmusic.app.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ralvezo.onedirectionmusic.app.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist, so playback of another
     * playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingPlaylist()) return;

            if ("com.ralvezo.onedirectionmusic.app.broadcast.STATE_CHANGED".equals(action)) {

                final String stateKey = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.STATE");

				intent.getIntExtra("com.ralvezo.onedirectionmusic.app.extra.PLAYER_TYPE", 0);

				// Preparing resets the bar and shows the title with the pause button. Paused shows
				// play and blinks the time, and Playing refreshes everything and starts the
				// progress updater. Stopped resets the bar and clears the title unless it is the
				// placeholder. The rows are redrawn after each state change.
				AudioService.AudioPlayerState state = AudioService.AudioPlayerState.valueOf(stateKey);

                switch (state) {

                    case Preparing:

						if (audioService != null) {

							setTrackTitle(audioService.getTrackTitle());
						}

	                    updatePlayPauseButtons(true);

	                    stopBlinking();

	                    if (seekBar != null) {

		                    seekBar.setProgress(0);
	                    }

						setCurrentTime("0:00");

                        break;

                    case Paused:

	                    updatePlayPauseButtons(false);

	                    if (blinkTimer != null) {

		                    blinkTimer.start();
	                    }

                        break;

                    case Playing:

						updateControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Stopped:

                        if (seekBar == null) {

	                        seekBar = findViewById(R.id.seekbar);
                        }

						if (seekBar != null) {

							seekBar.setProgress(0);
						}

	                    setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

		                    setTrackTitle("");
	                    }

                        break;

					default:

						break;
				}

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ralvezo.onedirectionmusic.app.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {

					// The position extra defaults to 0 when absent.
					int currentPosition = intent.getIntExtra("com.ralvezo.onedirectionmusic.app.extra.SEEK_POSITION", 0);

					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}

            } else if ("com.ralvezo.onedirectionmusic.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String trackTitle = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no-track placeholder. A text that arrives while the
				// service is stopped and a title is shown blanks the title instead.
				if (trackTitle != null && trackTitle.length() != 0) {

					if (audioService != null && audioService.getState() == AudioService.AudioPlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {

						trackTitle = "";
					}

				} else {

					trackTitle = getString(R.string.no_track);
				}

				setTrackTitle(trackTitle);

            } else if ("com.ralvezo.onedirectionmusic.app.broadcast.TRACK_CHANGED".equals(action)) {

	            /* NOOP */

            } else if ("com.ralvezo.onedirectionmusic.app.broadcast.ERROR".equals(action)) {

				// The error text replaces the title, and updateControls keeps it there because it
				// is not the placeholder.
				String errorMessage = intent.getStringExtra("com.ralvezo.onedirectionmusic.app.extra.ERROR_MESSAGE");

				if (errorMessage != null) {

					setTrackTitle(errorMessage);
				}
			}
        }
    }


	/**
	 * Runs off the main thread and reads the owner's fields directly while walking the playlist to
	 * bring each cache entry in line with connectivity and playback. Pinned entries are unpinned
	 * unless on Wi-Fi with the file present, and unpinned downloaded entries are pinned in that
	 * case or reset to NONE. Queued entries are queued again while online, playing or streaming
	 * entries of tracks not playing become STOPPED, and the current track gets STREAMING, PLAYING
	 * or PAUSED. Without a service, only the pin rules apply.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio568425 owner;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean changed = false;

			if (owner.playlist != null && owner.audioCacheService != null) {

				boolean isWifi = ConnectivityUtil.isWifi();
				boolean isOnline = ConnectivityUtil.isOnline();

				if (owner.audioService != null) {

					boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					// When the service plays another playlist, the comparison item is
					// AudioItem.empty(), and isCurrentTrack only matters together with
					// isPlayingPlaylist.
					AudioItem currentTrack = isPlayingPlaylist ?
							owner.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = owner.playlist.size();

					// isCancelled is checked on each pass, so the cancel in onStop ends the walk
					// early.
					for (int index = 0; index < trackCount && !isCancelled(); index++) {

						AudioItem audioItem = owner.playlist.getItem(index);

						if (audioItem != null) {

							String trackUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSame(currentTrack);

							if (owner.audioCacheService.isCached(trackUri)) {

								CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);

								if (cacheItem.pinned) {

									if (!(isWifi && owner.cachedFileExists(cacheItem.path))) {

										owner.audioCacheService.updateFlag(trackUri, false);

										changed = true;
									}

								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

									if (isWifi && owner.cachedFileExists(cacheItem.path)) {

										owner.audioCacheService.updateFlag(trackUri, true);

									} else {

										owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
									}

									changed = true;
								}

								CacheItem.Status status = cacheItem.status;

								if (isOnline && status == CacheItem.Status.QUEUED) {

									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {

										owner.audioCacheService.queueDownload(audioItem.uri);
									}

								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!isPlayingPlaylist || !isCurrentTrack)) {

									owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.STOPPED);

									changed = true;
								}
							}

							if (isPlayingPlaylist && isCurrentTrack) {

								if (owner.audioService.isPlaying()) {

									if (owner.audioService.isStreaming()) {

										owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.STREAMING);

									} else {

										owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.PLAYING);
									}

									changed = true;

								} else if (owner.audioService.isPaused()) {

									owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.PAUSED);

									changed = true;
								}
							}
						}
					}

				} else {

					int trackCount = owner.playlist.size();

					for (int index = 0; index < trackCount && !isCancelled(); index++) {

						AudioItem audioItem = owner.playlist.getItem(index);

						if (audioItem != null) {

							String trackUri = audioItem.uri;

							if (owner.audioCacheService.isCached(trackUri)) {

								CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);

								if (cacheItem.pinned) {

									if (isWifi && owner.cachedFileExists(cacheItem.path)) {

										// continue skips the changed flag for entries that are
										// left as they are.
										continue;
									}

									owner.audioCacheService.updateFlag(trackUri, false);

								} else {

									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {

										continue;
									}

									if (isWifi && owner.cachedFileExists(cacheItem.path)) {

										owner.audioCacheService.updateFlag(trackUri, true);

									} else {

										owner.audioCacheService.setItemStatus(trackUri, CacheItem.Status.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}

			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {

			// Redraws the rows on the main thread only for a run that was not cancelled and
			// changed something.
			if (!isCancelled() && changed && owner.recyclerView != null) {

                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
