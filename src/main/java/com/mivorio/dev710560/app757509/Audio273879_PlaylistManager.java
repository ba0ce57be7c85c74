/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that any code in the process can read. Each
 * step writes a PlaylistStatus to private shared preferences, so other components can call
 * readStatus and its helpers at any time, even after a restart, to decide whether to wait for a
 * broadcast. Results go out as broadcasts that carry the filename or playlist id, and failures
 * carry the status that caused them. A cancel request is handled in onStartCommand on the main
 * thread, before it is queued. It sets a flag and cancels the active loader or expander, and
 * onHandleIntent checks for this after its work and reports a cancelled status instead of the
 * result.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// PlaylistManager also has a singleton instance to hold the currently loaded playlist.
/*
 * The PlaylistManager holds the singleton instance to the current playlist.
 * Other clients can query the status of the Playlist Manager at any time, and can then determine if they need
 * to wait for one or more broadcasts before using playlist data.
 * Loading and saving can be time consuming and the status of the Playlist Manager is persisted across restarts 
 * so that the app's UI can be updated to reflect the status of the task.
 * The current playlist is loaded or expanded by starting the Playlist Manager service with the appropriate action.
 * For files to be loaded, a filename must be passed as extra data.
 * For files to be saved, another filename must be passed as extra data.
 * If a playlist needs to be expanded, another filename can optionally be passed as extra data so that 
 * the newly expanded playlist is automatically saved.
 * The current playlist is saved by another action.
 * For an expansion, the resource ids of the playlist arrays must be passed as extra data.
 */

public class Audio273879_PlaylistManager extends IntentService {
	
	/**
	 * Intent actions accepted by onHandleIntent; ACTION_CANCEL does its work in onStartCommand,
	 * and its queued copy does nothing.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509" + ".Audio273879." + "PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509" + ".Audio273879." + "PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509" + ".Audio273879." + "PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509" + ".Audio273879." + "PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcasts sent when a request finishes; every failure and cancel goes out as
	 * BROADCAST_ERROR with EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509" + ".Audio273879." + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509" + ".Audio273879." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509" + ".Audio273879." + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509" + ".Audio273879." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509" + ".Audio273879." + "PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509" + "." + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509" + "." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509" + "." + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509" + "." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509" + "." + "PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509" + "." + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509" + "." + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509" + "." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509" + "." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static so the playlist outlives each service instance for as long as the process lives; it
	 * is written on the worker thread and read from other threads without locking.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel request sets this, and nothing here clears it, so it applies to every later
	 * intent this instance handles.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared preferences file and key where setStatus stores the status enum name.
	 */
	static final String APP_PREFS_PLAYLIST_MANAGER = "com.mivorio.dev710560.app757509" + ".Audio273879." + "PlaylistManager";
	static final String APP_PREFS_KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a constant name
	 * makes PlaylistStatus.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(APP_PREFS_KEY_PLAYLIST_MANAGER_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(APP_PREFS_KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	}
	
	/**
	 * Updates the in-memory status, which broadcastError reads, and persists it with commit, a
	 * synchronous write, so a reader who gets the following broadcast and calls readStatus sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		this.status = theStatus;
		SharedPreferences prefs = getSharedPreferences(APP_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(APP_PREFS_KEY_PLAYLIST_MANAGER_STATUS, theStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this; null filename or
	 * id extras are left out.
	 */
	private void broadcastError(String theFilename, String thePlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (theFilename != null) {
			intent.putExtra(EXTRA_FILENAME, theFilename);
		}
		if (thePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, thePlaylistId);
		}
		this.sendBroadcast(intent);
	}
	
	/**
	 * The string names the worker thread that IntentService creates.
	 */
	public Audio273879_PlaylistManager() {
		super("Audio273879_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread, while onHandleIntent may still be busy with an earlier intent, so
	 * only here can a cancel reach the running loader or expander.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
		        }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled. The time is taken
	 * before reading, so read time does not add to the age. If the loader stops with an error, the
	 * status is ERROR_LOADING; on a cancel it stays as the caller set it.
	 */
	private Playlist loadPlaylist(String theFilename, long theMaxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, theFilename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: now = 10,000,000 and timestamp = 9,000,000 gives age 1,000,000,
					// which is fresh under the one-day default; a timestamp later than now gives a
					// negative age and counts as stale, and a max age of 0 or less turns the check
					// off.
					long age = now - playlistLoader.timestamp;
					if (theMaxAgeMillisecs > 0 && (age < 0 || age > theMaxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist thePlaylist, String theFilename) {
		// A null playlist, or a null or empty filename, skips the save and goes straight to
		// ERROR_SAVING with an error broadcast.
		if (thePlaylist != null && theFilename != null&& !"".equals(theFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(thePlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, theFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, theFilename);
					this.sendBroadcast(intent);
					// Returning here is what keeps a successful save from reaching the error lines
					// below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(theFilename, null);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save under way at shutdown is not
		// marked cancelled; loads and expansions still pending or running are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
	        if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
	        }
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread for one queued intent at a time, so load, expand and save never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlistTemp = loadPlaylist(filename, maxAge);
					// A cancel wins even when a playlist was read, so the current playlist is left
					// unchanged after a cancelled load.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlistTemp != null) {
				        if (playlistTemp != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlistTemp);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						}
					} else {
						// Reached for stale, missing or unreadable files; EXTRA_STATUS carries
						// whatever status loadPlaylist left, for example STALE or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without trying to
					// read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistTemp = null;
				// Local copy of the static playlist, so a setCurrentPlaylist from another thread
				// cannot change the source while it is being expanded.
				Playlist currentTemp = currentPlaylist;
				String playlistId = null;
				if (currentTemp != null) {
					playlistId = currentTemp.id;
					// Callers must pass all four array ids; for a missing one the default is 0,
					// and getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename switches the save off here; a null filename still
					// passes, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)?intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false):false;
					// Checks for a cancel before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentTemp.id);
						return;
					} else if (currentTemp != null) {
				        Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentTemp.id, currentTemp.title);
				        	if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
		        	    		// The expander constructor takes only id and title, so the
		        	    		// remaining metadata is copied over from the current playlist
		        	    		// here.
		        	    		playlistExpander.description = currentTemp.description; 
		        	    		playlistExpander.image = currentTemp.image; 
		        	    		playlistExpander.author = currentTemp.author; 
		        	    		playlistExpander.dateCreated = currentTemp.dateCreated; 
								playlistTemp = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				        	}
				        }
					}
			        if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistTemp != null) {
				        // EXPANDED is set and broadcast before the optional save, so listeners get
				        // the expanded playlist even if the save then fails; savePlaylist moves
				        // the status on to SAVED or ERROR_SAVING.
				        setStatus(PlaylistStatus.EXPANDED);
				        if (playlistTemp != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlistTemp);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistTemp.id);
							this.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlistTemp, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// has no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist; the first write covers the moment before
				// savePlaylist runs.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled at start of command
			}
		}
	}
	
}
