/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome by a broadcast with the DEFAULT category. LOAD reads
 * a file into the static current playlist, EXPAND builds a new playlist from it plus four
 * string-array resources, and SAVE writes the current playlist to a file. LOAD, EXPAND and SAVE
 * record each stage as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so other components can poll progress through the static status helpers. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the loader or expander while the
 * worker thread may still be busy with them.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app757509.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app757509.Playlist.PlaylistLoader;
import com.mivorio.dev710560.app757509.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273898_PlaylistManager extends IntentService {

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to name
	 * the worker thread, which is important only for debugging.
	 */
	public Audio273898_PlaylistManager() {
		super("Audio273898_PlaylistManager");
	}

	// Actions accepted by caller
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.ERROR";

	// Parameters
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Return parameters
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carried by NOT_LOADED and ERROR broadcasts as a PlaylistStatus name, so receivers can tell,
	 * for example, STALE from NOT_FOUND.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";

	/**
	 * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread, hence volatile; only a CANCEL intent sets it.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status written by setStatus; broadcastError reads it, so setStatus must run before each
	 * error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so a playlist loaded by one intent is still there for a later EXPAND or SAVE even if
	 * this service instance has been destroyed and recreated.
	 */
	private static Playlist currentPlaylist = null;

	// Non-static fields
	private volatile PlaylistLoader loader;
	/**
	 * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel work in progress.
	 */
	private volatile PlaylistExpander expander;

	// Preferences
	public static final String PLAYLIST_PREFS = "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager";
	/**
	 * Holds a PlaylistStatus constant name, which getStatus parses back with valueOf.
	 */
	public static final String PLAYLIST_PREFS_STATUS = "STATUS";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when loading succeeded and it is fresh; every other outcome
	 * returns null and leaves the reason in status, except cancellation, which leaves status at
	 * LOADING for the caller to replace. The loader is stored in the field so a CANCEL can reach
	 * it during the load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// Loading cancelled.
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Got the playlist but check whether it's stale.
					long age = now - loader.timestamp;
					// A maxAgeMillis of zero or less turns the check off. Otherwise a timestamp in
					// the future (negative age) or older than the limit is stale: with the one-day
					// default of 86400000 and a file stamped 90000000 ms before now, the age
					// exceeds the limit and null is returned.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Kept apart from other I/O errors so NOT_LOADED receivers can tell a missing file
				// from a failed read.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any context, not only this
	 * service; gives UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException
	 * if the stored string is not an exact constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_PREFS_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(
					PLAYLIST_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, so a CANCEL during the write
	 * reaches it, while onDestroy leaves it alone because status is SAVING. Success sets SAVED and
	 * broadcasts SAVED with the filename; a null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				// TODO: add proper error reaction
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent ipl = new Intent();
					ipl.setAction(BROADCAST_PLAYLIST_SAVED);
					ipl.addCategory(Intent.CATEGORY_DEFAULT);
					ipl.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(ipl);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_PREFS_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Both extras are optional; EXTRA_STATUS always carries the current status field.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent ip = new Intent();
		ip.setAction(BROADCAST_ERROR);
		ip.addCategory(Intent.CATEGORY_DEFAULT);
		ip.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			ip.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			ip.putExtra(EXTRA_PLAYLIST_ID, id);
		sendBroadcast(ip);
	}

	/**
	 * Compares the persisted status, so callers outside the service can ask without binding to it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Flags a pending or running loader as cancelled unless a save is under way, so the write can
	 * finish, and cancels a pending or running expander.
	 */
	@Override
	public void onDestroy() {
		// TODO: terminate loading/expanding in an orderly way
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * In this method we do any work that is to be done in the background in the
	 * worker thread. Intents are queued for processing by this method on the
	 * worker thread.
	 * 
	 * That means that if your service receives multiple calls to Context
	 * .startService(), there will be a corresponding number of requests to this
	 * method. Understanding this is important in ensuring that your service
	 * doesn't break when presented with multiple requests to perform that task.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time in the order they were queued, so
		// LOAD, EXPAND and SAVE never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// First read the playlist.
				// In case of errors or no result let UI know.
				// Otherwise pass it on for further processing
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; pass zero or less to accept a playlist of any age.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L); // one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load because CANCEL is handled on the main thread and may
					// arrive while loadPlaylist is running.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent ipl = new Intent();
								ipl.setAction(BROADCAST_PLAYLIST_LOADED);
								ipl.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers can read it at once
								// through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								ipl.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(ipl);
							}
						} else {
							// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra says
							// which.
							Intent inf = new Intent();
							inf.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							inf.addCategory(Intent.CATEGORY_DEFAULT);
							inf.putExtra(EXTRA_STATUS, status.name());
							inf.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(inf);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					// Kept so error broadcasts after expansion still name the source playlist.
					String id = playlist.id;
					// All four ids must name string-array resources: getStringArray throws
					// Resources.NotFoundException for an id that does not exist, such as the
					// default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							(int) 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							(int) 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, (int) 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, (int) 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with SAVE_AFTER_EXPANDING true save
					// stays true and savePlaylist later reports ERROR_SAVING; an empty filename
					// turns saving off.
					boolean save = !("".equals(filename));
					save = save
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// Snapshot so a cancellation seen here is reported once, and the check after
					// expansion skips it.
					final boolean cancelledBeforeExpand = cancelled;
					if (cancelledBeforeExpand) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist; only the track
								// lists come from the resources.
								expander.description = playlist.description;
								expander.album = playlist.album;
								expander.author = playlist.author;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
							// TODO: notify error
						}
					}
					if (cancelledBeforeExpand) {
						// Already reported above.
					} else if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent ipl = new Intent();
							ipl.setAction(BROADCAST_PLAYLIST_EXPANDED);
							ipl.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							ipl.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							sendBroadcast(ipl);
						}
						// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
						// to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Also reached when getResources returns null and no expansion was tried.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist ends in ERROR_SAVING without writing any file.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a loader or
	 * expander the worker thread is still using. The CANCEL intent is still passed to super, so it
	 * is also queued for onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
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
