/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast intent. onHandleIntent picks the work by action:
 * loading goes through loadPlaylist, which also checks the file's age, and expanding builds a new
 * playlist from the static current playlist plus four string-array resources, then may call
 * savePlaylist. Each step records its status through setStatus, both in a field and in shared
 * preferences, and the static accessors at the end read it from there. Cancel requests are caught
 * in onStartCommand on the main thread, so they can flag a loader or expander the worker is
 * running.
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

public class Audio273889_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.ERROR";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int; it is the default maximum age for
	 * ACTION_LOAD.
	 */
	public static final int MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These four fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, in onStartCommand, which then calls stopSelf.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public static final String STATUS_PREF_KEY = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance; load and expand replace it and save reads
	 * it.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio273889_PlaylistManager() {
		super("Audio273889_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
    public void onDestroy() {
		// attempt to cancel playlist loading unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel expanding if there are any active tasks
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// if loading playlist, just attempt loading, then notify any registered clients that playlist has been loaded
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A value of zero or less turns off the age check in loadPlaylist.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_IN_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation wins over a playlist that did load, because a cancel can arrive
					// while the load is running.
					if (cancelled || (loader !=  null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers calling
							// getCurrentPlaylist see the new one; status stays FRESH as set by
							// loadPlaylist.
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					}
					else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						// A loader that fails without throwing also gives ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				String playlistId;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Kept so the error broadcasts below can name the playlist.
					playlistId = playlist.id;
					// expand the currently loaded playlist (using the specified resources) then save the playlist to the specified filename (if any)
					Playlist expandedPlaylist = null;
					// Each extra names a string-array resource, and the arrays go to expand in
					// this order: files, titles, descriptions, track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag true savePlaylist runs
					// and reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel in onStartCommand or onDestroy can
							// reach it during expand; it takes the current playlist's id, title,
							// description, image, author and category.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] audioFiles = res.getStringArray(filesResId);
								final String[] audioTitles = res.getStringArray(titlesResId);
								final String[] audioDescriptions = res.getStringArray(descriptionsResId);
								final String[] audioTrackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.image = playlist.image;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander
									.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes)
									.build();
							}
						}
					}
					// Without this branch a cancel seen before expansion would be reported a
					// second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancellation has already been reported above
					}
					else if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// told.
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set before the save so onDestroy leaves the save loader alone.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand(). Nothing to do here (apart from validating argument)
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel the loading or expanding of the playlist as soon as the cancel request arrives
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while the worker may still be busy with an earlier
			// intent. The cancel intent is still passed to super, so it is queued and reaches
			// onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh; otherwise it returns null with
	 * STALE, NOT_FOUND or ERROR_LOADING set, or with LOADING unchanged if the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;

		// Replaces any earlier loader so a cancel reaches the one now running.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so the time the load takes does not count
				// toward the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long timeSinceSaved = currentTimeMillis - loader.timestamp;
					// Example: with a maximum of 86,400,000 and a save 90,000,000 ms ago, the
					// playlist is STALE. A timestamp later than now gives a negative age and is
					// STALE too.
					if (maxAgeInMillisecs > 0 && (timeSinceSaved < 0 || timeSinceSaved > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// if the file doesn't exist then leave playlist null and fall through
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	}
	
	/**
	 * Checks its input, wraps the playlist in a new loader to write it, then broadcasts SAVED or
	 * an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field, so a cancel in onStartCommand sets this save
			// loader's state whatever the status is.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(intent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Writes the field and the shared preference; commit writes synchronously, so the static
	 * accessors in other components read the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		final SharedPreferences prefs = this.getSharedPreferences(
			"com.mivorio.dev710560.app757509.Audio273889.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra takes the current status, so each caller sets the status before calling
	 * this; the filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(intent);
	}
	
	// accessors for other classes based on status stored in shared preferences
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored; stored names come from setStatus, and
		// valueOf throws if a name is not a PlaylistStatus constant.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
			"com.mivorio.dev710560.app757509.Audio273889.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			final String statusName = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	/**
	 * Reads the stored status, so the result reflects the last setStatus call, even from another
	 * component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
}
