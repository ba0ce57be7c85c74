/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the result in
 * one static current playlist that other classes read through getCurrentPlaylist. Each step
 * records its progress in the status field and in a private SharedPreferences file, so other
 * components can poll it through readStatus and the is... helpers. Each outcome is reported by
 * broadcast: loaded, not loaded, expanded, saved, or error carrying the status name. Expand and
 * save both work on the current playlist, so a successful load or setCurrentPlaylist must come
 * first. Cancel intents are caught in onStartCommand on the main thread and set flags that the
 * worker checks between steps.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273855_PlaylistManager extends IntentService {
	/**
	 * The status is stored under the STATUS key in this private preferences file as the enum
	 * constant's name, and readStatus parses it back with valueOf.
	 */
	private static final String SHARED_PREF_NAME = "com.mivorio.dev710560.app757509.Audio273855.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273855.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273855.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273855.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273855.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273855.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273855.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273855.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273855.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Volatile because onHandleIntent writes it on the worker thread, while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader, whether it is loading or saving, so that onStartCommand and
	 * onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent. Nothing in this class clears it, so once it is set, later
	 * actions on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives any single service instance and is shared through the
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	public Audio273855_PlaylistManager() {
		super("Audio273855_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from the file system into memory.
	 */
	private Playlist loadPlaylistFile(final String filename, final long maxPlaylistAgeMS) {
		Playlist playlist = null;

		// Create a playlist loader to handle loading the playlist from the file system.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured against when the load
				// started.
				final long loadTime = System.currentTimeMillis();
				loader.load(this, filename);

				// If the loader fails after the header, the status is set to ERROR_LOADING; a
				// cancelled load leaves it as LOADING. Either way null is returned.
				if (!(loader.isCancelled() || loader.isFailed())) {
					// A loader timestamp later than loadTime gives a negative age, which counts as
					// stale. A maxPlaylistAgeMS of zero or less turns the age check off.
					final long timeSinceLastWrite = loadTime - loader.timestamp;
					// Example: with the one-day default of 86,400,000 ms, a file written 2 hours
					// ago (7,200,000 ms) is FRESH and returned. One written 25 hours ago is STALE
					// and null is returned.
					if (maxPlaylistAgeMS <= 0 || (timeSinceLastWrite >= 0 && timeSinceLastWrite <= maxPlaylistAgeMS)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		String statusStr = null;
		
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			statusStr = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			statusValue = PlaylistStatus.valueOf(statusStr);
		}
		
		return statusValue;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio273855_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * On success this sets SAVED, broadcasts the filename and returns. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Reject the save if the path or the playlist are invalid.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Create a playlist loader to write the playlist to the file system.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

					return;
				} catch (final IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The in-memory field and the persisted copy are updated together. commit writes
	 * synchronously, so readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus statusValue) {
		status = statusValue;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(SHARED_PREF_STATUS, statusValue.name());
				edit.commit();
			}
		}
	}

	/**
	 * The broadcast carries whatever status is current, so callers set the status before calling
	 * this. A null filename or id is simply left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component with a
	 * context can query it without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus pstatus = readStatus(context);
		return pstatus == PlaylistStatus.LOADING || pstatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus pstatus = readStatus(context);
		return pstatus == PlaylistStatus.SAVING || pstatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so only a pending or running load
		// is marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the intent has no max-age extra, the age limit defaults to one day.
				final long maxPlaylistAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxPlaylistAgeMS);
					// Cancellation is checked before the result, so a cancel still reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						// Got the playlist. Make it the current playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only when the load succeeds; STALE,
						// NOT_FOUND and errors leave the previous one in place.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
						// If the loader failed without an exception, the status is ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist items = currentPlaylist;
				if (items != null) {
					// Do expand operation.
					final String originalListId = items.id;
					// A missing resource-id extra reads as 0 and is passed to getStringArray
					// unchanged.
					final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean shouldSave = false;
					// A null filename passes this test as well, so shouldSave can be true without
					// a filename; savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// This first cancel check returns before any resource arrays are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, items.id);
						return;
					} else if (items != null) {
						// Extract resources.
						final Resources res = getResources();
						if (res != null) {
							// Create a playlist expander to expand the playlist items.
							expander = new Playlist.PlaylistExpander(items.id, items.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesID);
								final String[] titles = res.getStringArray(titlesID);
								final String[] descriptions = res.getStringArray(descriptionsID);
								final String[] trackTypes = res.getStringArray(trackTypesID);
								expander.artist = items.artist;
								expander.image = items.image;
								expander.album = items.album;
								expander.year = items.year;
								// Expand the playlist.
								items = expander.expand(files, titles, descriptions, trackTypes).build();
								// Set a reference to the expanded items.
								playlist = items;
								// Dispose of the original list.
								items = null;
							}
						}
					}
					// Cancellation is checked again after expansion. originalListId is used
					// because items has been cleared by now.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalListId);
						return;
					} else if (playlist == null) {
						// Expansion failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalListId);
						return;
					} else {
						// Expansion succeeded.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is swapped before the broadcast, so receivers
							// that call getCurrentPlaylist see the expanded list.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Begin auto-save if option is enabled and filename is valid.
						if (shouldSave) {
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * If this is a cancel intent, cancels the running work and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expand that is still running on the worker thread. The cancel
			// intent is then queued as usual and does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
