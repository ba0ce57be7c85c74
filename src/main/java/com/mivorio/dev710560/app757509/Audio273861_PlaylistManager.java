/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome with a broadcast sent with CATEGORY_DEFAULT. Every step records a
 * PlaylistStatus twice: in the volatile field, and in a private SharedPreferences file that the
 * static getStatus, isLoading, isExpanding and isSaving helpers read from any context. A
 * successful load or expand stores its result in the static s_playlist, and that is the playlist
 * EXPAND and SAVE work on. So a load or a setPlaylist call must come first, or those actions end
 * in an error status. CANCEL is handled on the main thread in onStartCommand: it flags the service
 * and cancels the current loader and expander, and the worker checks these after loading or
 * expanding.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273861_PlaylistManager extends IntentService {

	/**
	 * Name of the private preferences file that keeps the last status under STATUS_KEY, so the
	 * status outlives this service instance.
	 */
	public static final String PREFS_FILE_NAME = "com.mivorio.dev710560.app757509.Audio273861.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";
	
	/**
	 * Actions for onHandleIntent; ACTION_CANCEL does its work in onStartCommand, and the queued
	 * copy does nothing.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so it is shared by every instance of the service and by callers of getPlaylist and
	 * setPlaylist; it is replaced only after a successful load or expand, or by setPlaylist.
	 */
	static private Playlist s_playlist;
	/**
	 * Written by the worker thread and read by onDestroy on the main thread. broadcastError and
	 * the not-loaded broadcast send its current value, so it has to be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared here, so once set it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Hold the job in progress so that onStartCommand and onDestroy, on the main thread, can
	 * cancel it while the worker is inside load or expand.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	public Audio273861_PlaylistManager() {
		super("Audio273861_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return s_playlist;
	}

	/**
	 * Returns null unless the stored playlist loads without cancel or failure and is within
	 * maxAge. Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. A failure reported without
	 * an exception also gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the age. With the default maxAge of 86400000 and a timestamp two days old, age
				// is 172800000, which is more than maxAge, so the status is STALE and null is
				// returned.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled load that has not failed leaves the status as LOADING here;
				// onHandleIntent notices the cancel and sets CANCELLED_LOADING.
				if (!store.isCancelled() && !store.isFailed()) {
					long age = now - store.timestamp;
					// A maxAge of zero or less accepts a stored playlist of any age
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();			
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences store = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (store != null && store.contains(STATUS_KEY)) {
			String sVal = store.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sVal);
		}
		
        return status;
	}

	static void setPlaylist(Playlist playlist) {
		s_playlist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
       	// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
       	// broadcast. A save that succeeds returns early, so the lines at the end run only on
       	// failure.
       	if (playlist != null && filename != null && !"".equals(filename)) {
       		setStatus(PlaylistStatus.SAVING);
    		store = new Playlist.PlaylistLoader(playlist);
    		if (store == null) {
    			return;
    		}
            try {
            	store.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedBroadcastIntent = new Intent();
				playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(playlistSavedBroadcastIntent);
    			return;
			} catch (IOException e) {
				e.printStackTrace();			
			}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so other components reading through getStatus see the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences store = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY,  status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorBroadcastIntent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio273861_PlaylistManager.getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = Audio273861_PlaylistManager.getStatus(ctx);
        // EXPANDING counts as both loading and saving, so callers polling either helper also wait
        // on an expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = Audio273861_PlaylistManager.getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress, so the save can finish. A
		// pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
    		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default max age is 86400000 ms, which is 24 hours; zero or less accepts a file
			// of any age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);		
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAge);
				// The cancel check comes first, so a playlist read just before cancelling is
				// dropped, and s_playlist keeps its earlier value.
				if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedBroadcastIntent = new Intent();
						playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						s_playlist = playlist;
						playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			sendBroadcast(playlistLoadedBroadcastIntent);
					}
				} else {
					// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING, or LOADING if loadPlaylist set nothing else.
					Intent playlistNotLoadedBroadcastIntent = new Intent();
					playlistNotLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			sendBroadcast(playlistNotLoadedBroadcastIntent);
	    		}
			}
		} else
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist expandedPlaylist = null;
			String[] files = null;
			String[] titles = null;
			String[] descriptions =  null;
			String[] trackTypes = null;
			// Expansion works on the playlist stored by an earlier load or setPlaylist; with none,
			// it ends in ERROR_EXPANDING with no id.
			playlist = Audio273861_PlaylistManager.getPlaylist();
        	if (playlist != null) {
    			String playlistId = playlist.id;
    			// Each resource id defaults to 0 and is passed unchanged to getStringArray, so the
    			// caller has to supply all four.
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			boolean saveAfterExpand = false;
    			// A null filename also passes this test; savePlaylist then rejects it, giving
    			// ERROR_SAVING after the expanded broadcast.
    			if (!"".equals(filename)) {
    				saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			}
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				return;
        		} else if (playlist != null) {
        			Resources res = getResources();
    				if (res != null) {
    					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
    					if (expander != null) {
    						files = res.getStringArray(filesResId);
    	    				titles = res.getStringArray(titlesResId);
    	    				descriptions = res.getStringArray(descriptionsResId);
    	    				trackTypes = res.getStringArray(trackTypesResId);
    	    				// Playlist-level fields are copied onto the expander so the built
    	    				// playlist keeps them; the four arrays are used as parallel per-track
    	    				// lists.
    	    				expander.linkUrl = playlist.linkUrl;
    	    				expander.useLinks = playlist.useLinks;
    	    				expander.useTunes = playlist.useTunes;
    	    				expander.dateCreated = playlist.dateCreated;
    	    				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
    					}
    				}
    			}
				// Cancellation is checked after the expansion, so a cancelled result is dropped
				// and s_playlist is left as it was.
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
    			} else if (expandedPlaylist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent playlistExpandedBroadcastIntent = new Intent();
						playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// s_playlist is replaced before the broadcast is sent, so receivers
						// calling getPlaylist get the expanded playlist.
						s_playlist = expandedPlaylist;
						playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    			sendBroadcast(playlistExpandedBroadcastIntent);
					}
    				// The save runs after the EXPANDED broadcast, moving the status on to SAVING
    				// and then SAVED or ERROR_SAVING.
    				if (saveAfterExpand) {
    					savePlaylist(expandedPlaylist, filename);
    				}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
        	} else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
        	}
		} else 
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audio273861_PlaylistManager.getPlaylist();
			// The playlist saved is whatever s_playlist holds right now, which may be null;
			// savePlaylist turns that into ERROR_SAVING.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist,  filename);
		} else
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
		    		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
