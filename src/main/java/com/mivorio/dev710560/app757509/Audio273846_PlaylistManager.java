/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. CANCEL is handled earlier, in onStartCommand on the main
 * thread, so it can flag the loader or expander while the worker is busy. Each step goes through
 * setStatus, which writes the status to SharedPreferences so that the static query methods can
 * read it without a service instance. A static field holds the current playlist: a load or expand
 * sets it, and expand and save read it.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273846_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy reads it on the main thread while setStatus writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so any later load or expand handled by the
	 * same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any one service instance for as long as the process lives. A
	 * successful load, a successful expand and setLoadedPlaylist replace it.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio273846_PlaylistManager() {
		super("Audio273846_PlaylistManager");
	}
	
	private static final String SHARED_PREFS_APP_NAME = "com.mivorio.dev710560.app757509.Audio273846.PlaylistManager"; 
	private static final String PREFS_STATUS = "STATUS"; 
	
	public static final String ACTION_LOAD =
		"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL =
		"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE =
		"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
		"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.action.EXPAND";
	
	public static final String EXTRA_FILENAME = 
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = 
		"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.ERROR";
	
	static Playlist getLoadedPlaylist() {
		return(loadedPlaylist);
	}
	
	/**
	 * Reads the persisted value rather than the field, so callers see the last status written by
	 * any instance; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_APP_NAME, 0);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return(ret);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While a save is running, its loader is not marked cancelled, so destroying the service does
	 * not interrupt the write; a pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs before the intent is queued, so a cancel reaches a load or expand that is already in
	 * progress; the CANCEL intent is still queued, but onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms (24 hours); loadPlaylist skips the age check when the
				// value is zero or less.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				Playlist playlist = null;
				// A null or empty filename fails before any loader is created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation wins over whatever the loader returned, and the check also covers
				// an expander left from an earlier expand on this instance.
				if (cancelled || (playlistLoader != null &&
						playlistLoader.isCancelled()) ||
						(playlistExpander != null &&
						playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the
					// NOT_LOADED broadcast carries that status.
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so that receivers calling getLoadedPlaylist
							// see the new playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Snapshot of the static field, so a reassignment elsewhere does not change the
				// source during expansion.
				Playlist srcPlaylist = loadedPlaylist;
				if (srcPlaylist != null) {
					playlistId = srcPlaylist.id;
					final Resources res = getResources();
					// All four ids must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, including the
					// default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces this to false; a null filename with the flag
					// set reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (srcPlaylist != null && res != null) {
						// Kept in a field so that onStartCommand and onDestroy can cancel it while
						// expand is running.
						playlistExpander = new Playlist.PlaylistExpander(
									srcPlaylist.id, srcPlaylist.title);
						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the ordering flag, image and link from the source, since the
							// constructor receives only the id and title.
							playlistExpander.ordered = srcPlaylist.ordered;
							playlistExpander.title = srcPlaylist.title;
							playlistExpander.image = srcPlaylist.image;
							playlistExpander.linkUrl = srcPlaylist.linkUrl;
							playlist = playlistExpander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel that arrives during expansion discards the built playlist.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded, so the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is loaded when this intent is handled; if none is
				// loaded, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns a playlist only if the file loads, is neither cancelled nor failed, and is within
	 * maxAge. If the loader reports cancelled, the status stays LOADING; if failed, it becomes
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		// Stored in the field so that a cancel can set its state during load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
				// exceeds maxAge, so the status becomes STALE and null is returned. A timestamp
				// later than now gives a negative age and is treated as stale too.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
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
		
		return(playlist);
	}
	
	private void savePlaylist(
			final Playlist playlist, final String filename) {
		boolean saved = false;
		// do-while(false) acts as a block that can be broken out of: every break skips to the
		// single error path below, and saved becomes true only when save returns without throwing.
		do {
			if (playlist != null) {
				if (filename != null && !"".equals(filename)) {
					setStatus(PlaylistStatus.SAVING);
					// Replacing the field means onDestroy, which sees status SAVING, leaves this
					// loader alone.
					playlistLoader = new Playlist.PlaylistLoader(playlist);
					if (playlistLoader != null) {
						try {
							playlistLoader.save(this, filename);
							setStatus(PlaylistStatus.SAVED);
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_SAVED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent);
							saved = true;
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					} else {
						break;
					}
				} else {
					break;
				}
			} else {
				break;
			}
		} while (false);
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * method returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_APP_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
}
