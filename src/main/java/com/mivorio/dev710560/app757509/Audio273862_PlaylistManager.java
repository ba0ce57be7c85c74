package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app757509.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app757509.Playlist.PlaylistLoader;
import com.mivorio.dev710560.app757509.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and
 * saving playlists, and keeping a track of the status of the operation.
 */
public class Audio273862_PlaylistManager extends IntentService {

	/**
	 * The status of the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A flag to indicate that a request to stop has been received. If so, may
	 * wish to return as soon as possible without saving changes or broadcasting
	 * success.
	 */
	private volatile boolean cancelled;

	/**
	 * Used to load or save the current playlist. Save here so can inspect to
	 * decide how to cancel it if necessary.
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Used to expand the current playlist. Save here so can inspect to decide
	 * whether the expander is running and how to cancel it.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * The latest playlist to have been loaded or expanded.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * 
	 * @return the latest playlist to have been loaded or expanded
	 */
	static Playlist getCurrentPlaylist() {
		// Shared by every instance and caller in the process. It is replaced only after a
		// successful load or expand, so a failed or cancelled request leaves the previous playlist
		// in place.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return the current status of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The status is read from shared preferences rather than the field, so callers without the
		// service instance see the last status even after the service has stopped.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			final String statusValue = prefs.getString(SHARED_PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusValue);
		}

		return status;
	}

	/**
	 * Utility method to determine whether {@link #status} is
	 * {@link PlaylistStatus#EXPANDING}.
	 * 
	 * @return whether the service is currently expanding a playlist or not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Utility method to determine whether {@link #status} indicates that the
	 * playlist is being saved in any form.
	 * 
	 * @return whether the service is currently saving a playlist or not.
	 */
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING counts as saving because an expand request may save the playlist once it is
		// expanded.
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	final static String SHARED_PREFS_FILENAME = "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager";
	final static String SHARED_PREFS_KEY_STATUS = "STATUS";

	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Audio273862_PlaylistManager() {
		super("Audio273862_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent runs on the worker thread. A cancel
		// therefore takes effect at once instead of waiting behind the current request. The cancel
		// intent is still passed to super and later handled as a no-op.
		final String action = intent != null ? intent.getAction() : null;
		if (intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				// These fields are volatile so the worker thread sees the cancelled mode.
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stop the loader unless we are supposed to be saving.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		// Don't wait for the expander to finish
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// A cancel from any source wins over a loaded result. That playlist is not
					// stored, and CANCELLED_LOADING is broadcast as an error.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final Intent broadcast = playlist == null ? null
									: new Intent();
							if (broadcast != null) {
								broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcast
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// Tell the app that the playlist was not loaded
							final Intent broadcast = new Intent();
							broadcast
									.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcast.putExtra(
									EXTRA_STATUS, status.name());
							broadcast
									.putExtra(EXTRA_FILENAME, filename);
							Audio273862_PlaylistManager.this.sendBroadcast(broadcast);
						}
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String identifier = playlist.id;
					// Missing resource IDs default to 0, so all four extras are needed for
					// getStringArray to find the arrays.
					final int filesId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename leaves it on, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !""
							.equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// A cancel received before expansion starts skips the expander entirely.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesId);
								final String[] titles = resources
										.getStringArray(titlesId);
								final String[] descriptions = resources
										.getStringArray(descriptionsId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesId);
								expander.options = playlist
										.options;
								expander.settings = playlist.settings;
								expander.extras = playlist.extras;
								expander.metadata = playlist.metadata;
								// The expanded playlist is built fresh and carries over options,
								// settings, extras and metadata from the current one.
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// A cancel during expansion wins over a built playlist, which is then
					// discarded.
					if (cancelledBeforeExpanding) {
						// Already reported before the expander was skipped.
					} else if (cancelled || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, identifier);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Tell the parent that the playlist has now been expanded
						final Intent broadcast = playlist == null ? null
								: new Intent();
						if (broadcast != null) {
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// Saving follows the EXPANDED broadcast, so listeners hear of the
						// expansion before SAVING or SAVED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, identifier);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here as we've already got rid of any previous
				// playlist resources in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;

		// The loader is stored in the field before loading so onStartCommand and onDestroy can
		// cancel it mid-load.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured against the moment the
				// request began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// A cancel is reported by the caller; a failure is recorded here.
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {

					// With the default limit of 86,400,000 ms, a playlist saved 25 hours ago
					// (90,000,000 ms) is STALE. A maximum age of 0 or less disables the check. A
					// negative age, a timestamp in the future, is also STALE.
					final long ageMillisecs = now - loader.timestamp;
					if (maxAgeMillisecs > 0L
							&& (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						// The saved playlist is too old, or the clock has
						// since been put back.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Every failure path falls through to ERROR_SAVING: a null playlist, a null or empty filename,
	 * or an IOException. Success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onDestroy can see the save is running and leave it alone.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preference in step. commit() writes synchronously on the worker
	 * thread, so getStatus elsewhere sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS,
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Broadcast Action: Returned after the playlist manager has loaded a
	 * playlist successfully.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast Action: Returned after the playlist manager has failed to load
	 * a playlist.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast Action: Returned after the playlist manager has expanded a
	 * playlist successfully.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast Action: Returned after the playlist manager has successfully
	 * saved a playlist.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast Action: Returned when an error has been detected by the
	 * playlist manager.
	 */
	final static String ACTION_BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.ERROR";

	/**
	 * Action to load a playlist from a file.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.action.LOAD";

	/**
	 * Action to expand the current playlist using the resource IDs supplied as
	 * extras.
	 */
	static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the current playlist to the filename supplied.
	 */
	static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel loading, expanding or saving.
	 */
	final static String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.action.CANCEL";

	/**
	 * @see #ACTION_LOAD
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";

	/**
	 * @see #ACTION_EXPAND
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * @see #ACTION_BROADCAST_PLAYLIST_EXPANDED
	 */
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * In the case of a playlist not loading, expanding or saving successfully,
	 * stores the failure status.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";

	/**
	 * Maximum age of a saved playlist that may still be loaded; 0 or less for
	 * no limit.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000. This is computed in int, which fits below 2,147,483,647,
	 * then widened to long.
	 */
	private final static long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
}
