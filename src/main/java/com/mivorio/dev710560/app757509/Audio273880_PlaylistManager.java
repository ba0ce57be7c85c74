/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist's tracks from string-array resources, and saves a playlist to a file,
 * reporting each outcome by broadcast. Loaded and expanded results go into the static
 * currentPlaylist, which is also the input for expand and save, so a load (or setCurrentPlaylist)
 * has to come before either. Every status change goes through setStatus, which keeps it in a field
 * and commits it to SharedPreferences so other components can query it through readStatus and the
 * is* helpers. Cancellation is handled in onStartCommand on the main thread, which sets flags that
 * onHandleIntent checks after the work is done.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273880_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.action.SAVE";

	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.ERROR";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app757509.Audio273880.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

	/**
	 * 60*60*24*1000 = 86,400,000 ms, one day; used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 60 * 60 * 24 * 1000;

	/**
	 * Static, so the result outlives this service instance and is shared with other classes
	 * through the accessors below.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the next three fields are volatile for the same reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a cancel intent and never cleared on this instance, so any load or expand handled
	 * afterwards by the same instance reports cancellation; save does not check it.
	 */
	private volatile boolean cancelled;

	public Audio273880_PlaylistManager() {
		super("Audio273880_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; setStatus stores the enum's name(), which
	 * valueOf maps back to the constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * EXPANDING counts as both loading and saving (see isSaving), because an expand can be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While SAVING, the loader field holds the save loader, so it is left alone here; only a load
	 * or expand still running or pending is marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the worker thread; cancel intents have already taken
	 * effect in onStartCommand and need no work here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Intent broadcast;
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result: the flag from onStartCommand, or
					// a loader or expander marked cancelled by onStartCommand or onDestroy. The
					// expander may be left from an earlier expand on this instance.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Published before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist; status is already FRESH
							// from loadPlaylist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once, so the expansion keeps working from the same input even if the
				// static field is replaced meanwhile.
				Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					String playlistId = inputPlaylist.id;

					Playlist playlist = null;

					// Missing resource extras default to 0, so callers must supply all four array
					// ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save, but a null filename passes this test;
					// savePlaylist then rejects null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// Cancelled before starting, so expansion is skipped; the later check finds
					// status already CANCELLED_EXPANDING and does not broadcast a second time.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					}

					// Expand the playlist's tracks from the resource arrays
					else if (inputPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							expander = new Playlist.PlaylistExpander(
									inputPlaylist.id, inputPlaylist.title);

							if (expander != null) {

								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Copies the input's metadata so the built playlist keeps it
								// alongside the expanded tracks.
								expander.description = inputPlaylist.description;
								expander.category = inputPlaylist.category;
								expander.subtitle = inputPlaylist.subtitle;
								expander.image = inputPlaylist.image;
								playlist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					if (cancelled || (expander != null && expander.isCancelled())) {
						// Prevents a second error broadcast when the early cancel branch above
						// already sent one.
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaces the shared playlist before the broadcast and before any
							// save, so both see the expanded version.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// Runs on the same worker thread, moving status from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is shared at this point, such as the result of a load or expand
				// handled earlier in the queue.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			}
		}
	}

	/**
	 * Returns the playlist only when the load succeeded and is fresh; otherwise it returns null
	 * with status STALE, ERROR_LOADING or NOT_FOUND, or still LOADING if the loader was cancelled
	 * without failing. The loader is kept in a field so onStartCommand and onDestroy can cancel
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// Taken before the load so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {

					long ageMillisecs = now - loader.timestamp;

					// Example with the one-day default: a timestamp 25 hours old gives 90,000,000
					// > 86,400,000, so STALE and null. A timestamp in the future (negative age) is
					// stale as well, and a max age of 0 or less turns the check off.
					if (maxAgeMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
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
		}

		return playlist;
	}

	/**
	 * Needs both a playlist and a non-empty filename. It replaces the loader field with a save
	 * loader, which onDestroy leaves running. Any failure (null playlist, bad filename or
	 * IOException) ends in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveSucceeded = false;

		boolean validFilename = filename != null && !"".equals(filename);
		if (playlist != null && validFilename) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					saveSucceeded = true;
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saveSucceeded) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status extra is taken from the field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread when the intent is delivered, before it is queued, so a cancel takes
	 * effect while the worker is busy. The intent is still passed to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so the new status is visible
	 * to readStatus in other components once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
}
