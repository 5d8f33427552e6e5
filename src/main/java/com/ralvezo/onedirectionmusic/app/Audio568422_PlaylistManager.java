/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in a field and in private shared preferences, so other
 * components can query it through the static getters, and reports its outcome with local
 * broadcasts. A load reads a file through Playlist.PlaylistLoader and rejects data older than a
 * maximum age. An expand builds a new playlist from the current one plus four string-array
 * resources, and a save writes the current playlist to a file. The static currentPlaylist,
 * replaced by each successful load or expand, is the input for expand and save, so it must be set
 * before either runs. A cancel request is handled on the main thread in onStartCommand by flagging
 * the loader, the expander and this service, and the worker checks those flags.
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

/**
 * An {@link IntentService} subclass for loading, expanding, and
 * saving our playlist.
 */
public class Audio568422_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * The loader, the expander and cancelled below are shared between the same two threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance and is shared with the static accessors. It
     * is left null until a load, an expand or setCurrentPlaylist assigns it.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
    /**
     * Once set, this is never cleared within an instance, so every later load or expand in that
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio568422_PlaylistManager() {
        super("Audio568422_PlaylistManager");
    }
    
    /**
     * Creates an intent that makes this service load the given playlist
     * file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio568422_PlaylistManager.class);
    	intent.setAction(ACTION_LOAD);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
    	// runs only when the age is above 0.
    	intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Returns the music station playlist read from the given file,
     * or null on error.
     *  
     * @param filename The playlist file to load.
     * @param maxAgeMillis The age, in milliseconds, after which the
     * 	playlist data is too old to use.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Kept in a field so that onStartCommand and onDestroy can mark it cancelled from the main
    	// thread.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		Playlist playlist = null;
	    	try {
	    		long now = System.currentTimeMillis();
	   			loader.load(this, filename);
	   			// On cancellation this returns null and leaves the status as the caller set it; a
	   			// failure without an exception ends as ERROR_LOADING.
	   			if (!loader.isCancelled() && !loader.hasFailed()) {
		   			// Age is measured from just before the load began. A negative age, meaning a
		   			// modification time in the future, also counts as stale. For example, with a
		   			// one-day limit, a file written 25 hours ago gives STALE and null.
		   			long playlistAge = now - loader.lastModified;
		   			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
	       				setStatus(PlaylistStatus.STALE);
	       				return null;
		   			}
		   			playlist = loader.read(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			// AudioService is told about the playlist before onHandleIntent broadcasts the
	    			// result.
	    			AudioService.onPlaylistLoaded(playlist);
	   			} else if (loader.hasFailed()) {
	   				setStatus(PlaylistStatus.ERROR_LOADING);
	   			}
	   		} catch (FileNotFoundException e) {
	       		setStatus(PlaylistStatus.NOT_FOUND);
	       	} catch (IOException e) {
	       		e.printStackTrace();
	       		setStatus(PlaylistStatus.ERROR_LOADING);
	       	}
    		// Null on stale data, a missing file, an I/O error, a loader failure or cancellation.
    		// The status set on each of these paths is what tells them apart.
    		return playlist;
    	}
    	return null;
    }
    
    /**
     * Reads the value persisted by setStatus, so it works from any component and across service
     * instances. UNKNOWN is returned when nothing is stored, and Enum.valueOf throws
     * IllegalArgumentException if the stored text matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
    	return status;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding below.
     */
    static boolean isLoading(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() {
    	return "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves the given playlist to the given file and broadcasts the result.
     */
	private void savePlaylist(Playlist playlist, String filename) {
    	// Needs a playlist and a non-empty filename; otherwise control falls through to
    	// ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename)) {
   			setStatus(PlaylistStatus.SAVING);
    		// Replaces any earlier loader with one that wraps the playlist to write, so a cancel
    		// can still reach it.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
		    	try {
		    		loader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// broadcaster is assigned in onCreate, which the service lifecycle runs before
					// any request arrives.
					broadcaster.sendBroadcast(broadcastIntent);
		    		return;
		    	} catch (IOException ex) {
		    		ex.printStackTrace();
		    	}
    		}
    	}
    	// Reached on invalid arguments or an IOException. A null filename is simply left out of
    	// the error broadcast.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously, so on the worker thread the status is on disk before the next
     * step runs.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	// Also set the shared pref so all components can stay in sync wrt playlist status
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString(PREF_STATUS, status.name());
	    		editor.commit();
    		}
    	}
    }
    
    /**
     * Carries the current status name, so callers must call setStatus first for receivers to learn
     * which failure happened.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null)
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save in progress can complete. A
		// loader that is loading, or saving under some other status, is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
		    	loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    }
	    if (expander != null && (expander.isFinished() || expander.isRunning()))
	    	expander.cancel();
	    super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent joins the worker queue, so a cancel takes
    	// effect at once instead of waiting behind queued work. The cancel intent is still passed
    	// on to super and reaches onHandleIntent, where it does nothing.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (loader != null)
			    	loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			    if (expander != null)
			    	expander.cancel();
			    stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();

	        if (ACTION_LOAD.equals(action)) {
	       		// LOADING is stored before validation, so isLoading reports true for the whole
	       		// request.
	       		setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to one day when the extra is absent; createLoadIntent passes 0 to skip
	        	// the age check.
	        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, PLAYLIST_REFRESH_INTERVAL_MILLISECS);
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	 
	        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	   			// Any of the three cancel signals turns the request into CANCELLED_LOADING, even
	   			// if a playlist was read.
	   			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		   			if (playlist != null) {
		    			if (playlist != null) {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// currentPlaylist changes only on a successful load, so a later expand
			    			// or save uses this playlist.
			    			currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
		    			}
		      		}
			        else {
		    			// A null result that was not cancelled leaves the status that loadPlaylist
		    			// set (STALE, NOT_FOUND or ERROR_LOADING), and that value is sent as
		    			// EXTRA_STATUS.
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcaster.sendBroadcast(broadcastIntent);
	 		        }
	   			}
	   			else {
	   	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	   	    		broadcastError(filename, null);
	   			}
	       } else if (ACTION_EXPAND.equals(action)) {
	       		setStatus(PlaylistStatus.EXPANDING);
	       		
	       		Playlist inputPlaylist = Audio568422_PlaylistManager.currentPlaylist;
	       		if (inputPlaylist == null) {
	       			setStatus(PlaylistStatus.ERROR_EXPANDING);
	       			broadcastError(null, null);
	       			return;
	       		}
	       		String inputPlaylistId = inputPlaylist.playlistId;
	       	    // Missing ids default to 0, which is never a valid resource id, so getStringArray
	       	    // below throws Resources.NotFoundException unless all four extras are supplied.
	       	    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	       	    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	       	    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	       	    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	       	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	       	    // A null filename passes this test; savePlaylist then rejects it with
	       	    // ERROR_SAVING.
	       	    final boolean saveAfterExpanding =
	       	    	!"".equals(filename) &&
	       	    	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	       	    
	       		Playlist outputPlaylist = null;
	       		// Checks for a cancel that arrived before any expansion work started.
	       		if (cancelled) {
		       		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		       		broadcastError(null, inputPlaylist.playlistId);
		       		return;
	       		}

	   			if (inputPlaylist != null) {
		       		final Resources resources = getResources();
		       		if (resources != null) {
		       			 // Kept in a field so a cancel can stop it. It starts from the input's id
		       			 // and root path, and the header fields below are copied across.
		       			 expander = new Playlist.PlaylistExpander(inputPlaylist.playlistId, inputPlaylist.rootPath);
		       			if (expander != null) {
			       			final String [] files = resources.getStringArray(filesResId);
			       			final String [] titles = resources.getStringArray(titlesResId);
			       			final String [] descriptions = resources.getStringArray(descriptionsResId);
			       			final String [] types = resources.getStringArray(trackTypesResId);
			       			
			       			expander.baseUrl = inputPlaylist.baseUrl;
			       			expander.title = inputPlaylist.title;
			       			expander.description = inputPlaylist.description;
			       			expander.trackType = inputPlaylist.trackType;
			       			// The four arrays are handed to expand together, and build() produces
			       			// the new playlist.
			       			outputPlaylist = expander.expand(files, titles, descriptions, types).build();
		       			}
		       		}
	   			}
	   			// The expander may have been cancelled while it was running
	   			if (expander != null && expander.isCancelled()) {
		       		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		       		broadcastError(null, inputPlaylistId);
	   			}
	   			else {
    		        if (outputPlaylist != null) {
    		        	setStatus(PlaylistStatus.EXPANDED);
    		        	// AudioService is notified first. currentPlaylist is then replaced, so the
    		        	// optional save below, and any later save, writes the expanded playlist.
    		        	AudioService.onPlaylistExpanded(outputPlaylist);
    		    		if (outputPlaylist != null) {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = outputPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
    		    		}
		    		    // The save runs inside this same worker call, so the status moves from
		    		    // EXPANDED through SAVING to SAVED or ERROR_SAVING.
		    		    if (saveAfterExpanding)
		        			savePlaylist(outputPlaylist, filename);
		        	}
	    	        else {
	    		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		       			broadcastError(null, inputPlaylistId);
	    	        }
	   			}
	        } else if (ACTION_SAVE.equals(action)) {
	       		setStatus(PlaylistStatus.SAVING);
	       		// Saves whatever currentPlaylist holds now, which is null if nothing has been
	       		// loaded or expanded yet.
	       		Playlist inputPlaylist = Audio568422_PlaylistManager.currentPlaylist;
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(inputPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand
	        }
    	}
    }

    /**
     * The playlist refresh interval in milliseconds 
     */
    final static private long PLAYLIST_REFRESH_INTERVAL_MILLISECS =
    		DateUtils.DAY_IN_MILLIS;
    
    /**
     * Various constants
     */
    final public static String ACTION_LOAD = "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager.action.LOAD";
    final public static String ACTION_EXPAND = "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager.action.EXPAND";
    final public static String ACTION_SAVE = "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager.action.SAVE";
    final public static String ACTION_CANCEL = "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager.action.CANCEL";
    /**
     * Success actions
     */
    final public static String ACTION_BROADCAST_PLAYLIST_LOADED = "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final public static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final public static String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final public static String ACTION_BROADCAST_PLAYLIST_SAVED = "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Failure action
     */
    final public static String ACTION_BROADCAST_PLAYLIST_ERROR = "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.ralvezo.onedirectionmusic.app.PlaylistManager.extra.STATUS";

    /**
     * Preference file and key where setStatus stores the status name for getStatus to read.
     */
    private static final String PREFS_NAME = "com.ralvezo.onedirectionmusic.app.Audio568422.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
}
