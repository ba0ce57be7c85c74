/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, handling one
 * queued intent at a time, and reports each outcome by broadcast. The resulting playlist is kept
 * in a static field that other code can read and set. Each status change is written to private
 * shared preferences, so the static status queries work without a service instance. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through the volatile
 * cancelled flag and the loader and expander state. A save can also follow an expansion, and a
 * save in progress is not cancelled when the service is destroyed.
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

/**
 * Loads and processes playlists asynchronously.
 */
public class Audio273890_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev710560.app757509.Audio273890.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	/**
	 * Shared by every instance and by callers of getPlaylist and setPlaylist; this service
	 * replaces it after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status passed to setStatus; volatile because onDestroy reads it
	 * on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the latest load or save, so the main thread can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent and never cleared here, so it also affects later intents handled by
	 * the same instance.
	 */
	private volatile boolean cancelled;

	public Audio273890_PlaylistManager() {
		super("Audio273890_PlaylistManager");
	}

	// static calls


	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context; with no
	 * stored value it gives UNKNOWN. Here the stored string is written only by setStatus from an
	 * enum name, so valueOf matches a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, before the intent is queued, so it can stop
		// work already running in onHandleIntent instead of waiting behind it.
		if (intent != null
				&& "com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// if already expanding, mark expander as cancelled also
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// if saving to a file, don't cancel
		if (status != PlaylistStatus.SAVING && loader != null
				&& loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
				// The default age limit is 86400000 ms, which is one day; zero or less turns off
				// the age check in loadFromFile.
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				boolean dontLoad = false;
				// A missing or empty name is reported at once as ERROR_LOADING; dontLoad then
				// keeps the PLAYLIST_NOT_LOADED broadcast below from also being sent.
				if (fileName == null || "".equals(fileName)) {
					dontLoad = true;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadFromFile(fileName, maxAge);
					// Any cancel flag seen after the load discards even a loaded playlist and sets
					// the status to CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						dontLoad = true;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						playlist = null;
					}
				}
				// load was successful
				if (playlist != null) {
					if (playlist != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(loadIntent);
					}
				} else {
					// Reached when loadFromFile returned null without a cancel; the extra carries
					// the status it set, such as STALE or NOT_FOUND.
					if (!dontLoad) {
						Intent loadIntent = new Intent();
						loadIntent.setAction("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
						loadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(loadIntent);
					}
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null) {
					// Captured now because the broadcasts below need the id even when no expanded
					// playlist is produced.
					final String playlistId = playlist.id;
					boolean dontExpand = false;
					Playlist expandedPlaylist = null;
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean saveAfterExpanding = false;
					final String fileName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
					// A null file name passes this check and reads the save flag; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// A cancel that arrived before expansion returns early, so no expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						dontExpand = true;
						return;
					}
					if (!dontExpand
							&& playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.linkUrl);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.lastModified = playlist.lastModified;
								expander.baseUrl = playlist.baseUrl;
								expander.fileName = playlist.fileName;
								expander.cacheKey = playlist.cacheKey;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// test whether task was cancelled
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent expandIntent = new Intent();
							expandIntent.setAction("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getPlaylist see the expanded one.
							currentPlaylist = expandedPlaylist;
							expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else { // an error occurred
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // playlist null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. Cancelled
	 * loads leave the status at LOADING; failed ones give ERROR_LOADING.
	 */
	private Playlist loadFromFile(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// No status is set here when the loader was cancelled; the caller detects the
				// cancel.
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// Example: now 90000000 and timestamp 0 give an age of 90000000, above the
						// default 86400000, so the status becomes STALE and null is returned. A
						// timestamp later than now gives a negative age and is also STALE, unless
						// maxAge is zero or less.
						long age = now - loader.timestamp;
						if (maxAge <= 0L // no limit
								|| (age >= 0L && age <= maxAge)) { // not too old
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for NOT_FOUND to be reported separately.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Stays true unless the save and its PLAYLIST_SAVED broadcast both complete, so a null
		// playlist, a null or empty name, or an IOException each end in ERROR_SAVING.
		boolean broadcastError = true;
		if (playlist != null
				&& fileName != null
				&& !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy can see it; while the status is SAVING,
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent saveIntent = new Intent();
					saveIntent.setAction("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(saveIntent);
					broadcastError = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field is updated first because broadcastError reads it. Commit writes synchronously, so
	 * the stored status is in place before the broadcast that usually follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus must be called first; the file name and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status set by any
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
