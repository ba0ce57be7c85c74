/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through a broadcast carrying the filename, playlist id or status name
 * as extras. A loaded or expanded playlist becomes the static current playlist, which views read
 * and which expand and save operate on, so an expand or save needs a prior load or
 * setCurrentPlaylist call. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can query progress through the static helpers. Cancel
 * requests are acted on in onStartCommand on the main thread, setting flags that the worker checks
 * after loading or expanding.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273856_PlaylistManager extends IntentService {
	private static final String TAG = "Audio273856_PlaylistManager";
	/**
	 * Private preferences file holding the single STATUS key that setStatus writes and readStatus
	 * reads.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager";

	/**
	 * Actions
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.action.EXPAND";
	/**
	 * Handled in onStartCommand and not only in onHandleIntent, because a queued intent would wait
	 * behind the request it is meant to cancel.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions
	 */
	public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Error broadcasts always carry EXTRA_STATUS; the filename and playlist id extras are added
	 * only when known.
	 */
	public static final String ERROR = "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extras
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	/**
	 * When absent, loading uses one day (DateUtils.DAY_IN_MILLIS); a value of 0 or less turns the
	 * age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are resource ids of string arrays passed to the expander; missing ids read
	 * as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so it outlives a service instance; written on the worker thread after a successful
	 * load or expand and replaced only then.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Playlist shared between the service and the views.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * 
	 * @param filename  Name of the playlist file to read
	 * @param maxAgeMillis  Maximum allowed age of the playlist in milliseconds. 0 or less means allow a playlist of any age.
	 * 						Anything older will simply not be loaded.
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// Taken before the read, so age is measured from when loading started.
			long currentTime = System.currentTimeMillis();
			
			// Read the playlist file
			loader.load(this, filename);

			// Skip reading the playlist if loading was cancelled or failed
			if (!loader.isCancelled() && !loader.isFailed()) {
				long ageMillis = currentTime-loader.timestamp;
				// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age exceeds the
				// limit, status becomes STALE and null is returned; a timestamp in the future
				// gives a negative age and is treated as stale too.
				if (maxAgeMillis>0 && (ageMillis<0 || ageMillis>maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent saveIntent = new Intent();
				saveIntent.setAction(PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saveIntent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				// After a failed write, control falls through to ERROR_SAVING and the error
				// broadcast.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save status in preferences in case need to read later
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString("STATUS", status.name());
			    // commit writes synchronously, so readStatus in another component sees the new
			    // value as soon as setStatus returns.
			    editor.commit();
		    }
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusString);
		}
		return currentStatus;
	}

	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while these are set and
	 * used on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    private volatile  boolean cancelled;

    
	public Audio273856_PlaylistManager() {
		super(TAG);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * already running; the cancel intent is still passed on and later hits the empty branch in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel in a special way
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		} 
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
			if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Playlists older than the maximum age are not loaded.
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because a cancel can arrive mid-read; a playlist read
				// before the cancel is then dropped and the current playlist stays unchanged.
				if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(loadIntent);
					}
				} else {
					// Broadcast explicitly so the view knows the playlist was not loaded.
					Intent loadIntent = new Intent();
					// The status extra tells the view why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					loadIntent.setAction(PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(loadIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Read once so the whole expansion works on the same playlist even if a view sets
				// another meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistID = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a non-empty filename and the flag; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename))?intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false):false;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist!=null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(typesResId);
								// Carries the old playlist's expansion state and dates into the
								// rebuilt playlist.
								expander.autoExpand = oldPlaylist.autoExpand;
								expander.expansionCount = oldPlaylist.expansionCount;
								expander.dateCreated = oldPlaylist.dateCreated;
								expander.expandedDate = oldPlaylist.expandedDate;
								newPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked again after expanding because a cancel may have arrived during
					// expand.
					if (cancelled || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(PLAYLIST_EXPANDED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the save below so callers of getCurrentPlaylist see the
							// expanded playlist at once; the save then moves status through SAVING
							// to SAVED or ERROR_SAVING.
							currentPlaylist = newPlaylist;
							loadIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(loadIntent);
						}
						if (save) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistID);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing as handled in onStartCommand
			}
		}
	}

	/**
	 * Sends the status field as it stands, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);		
	}

	
	/**
	 * These helpers read the persisted status, so any context can query progress without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; loading is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whether or not a save is running, as long as it is still
		// pending or running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
