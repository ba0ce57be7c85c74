/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a broadcast. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can query progress through the static getStatus
 * helpers even when the service is not running. A successful load or expand stores its result in
 * the static loadedPlaylist, which later EXPAND and SAVE requests use as their input, so a LOAD or
 * setLoadedPlaylist call has to come first. CANCEL is caught in onStartCommand on the main thread,
 * where it sets a flag and cancels the current loader or expander, and the worker checks these
 * after each step.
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

public class Audio273888_PlaylistManager extends IntentService {

	public Audio273888_PlaylistManager() {
		super("Audio273888_PlaylistManager");
	}

	private static final String PREFERENCES = "com.mivorio.dev710560.app757509.Audio273888.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD =
		"com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
		"com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME =
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS =
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING =
		"com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by all instances and callers. It is set by a successful load or expand and by
	 * setLoadedPlaylist, and it is read as the input playlist by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Returns the <code>Playlist</code> that was most recently loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy read and write them on the
	 * main thread while onHandleIntent runs on the worker thread; status mirrors the value last
	 * written to preferences.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loads a <code>Playlist</code> from storage, and ensures that it is no
	 * more than <code>maxAgeMillisecs</code> old.  If the playlist is successfully
	 * loaded and its age is no more than <code>maxAgeMillisecs</code>,
	 * the playlist is returned; otherwise, <code>null</code> is returned.
	 * <p/>
	 * This method accesses the file system, and should not be run in the UI thread.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// This local shadows the static field; only onHandleIntent publishes the result to the
		// static.
		Playlist loadedPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The clock is read before the load starts, so the age is measured from when the
				// read began.
				long t = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled or failed load returns null, but only a failure records
				// ERROR_LOADING here; cancellation is reported by the caller, which checks
				// isCancelled itself.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					loadedPlaylist = null;
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long playlistAgeMillisecs =  (t - playlistStore.timestamp);
					// A non-positive maxAgeMillisecs turns the age check off, and a negative age
					// (saved timestamp later than now) counts as stale. Example: with a limit of
					// 86400000 and a timestamp saved 90000000 ms before t, the age 90000000
					// exceeds the limit, so the result is STALE and null.
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
					} else {
						loadedPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when the key is absent; a stored string that
	 * does not match a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String str = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str);
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// onDestroy checks for SAVING to leave the store running.
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier store, so a cancel or destroy that happens now acts on this save.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is updated first, then commit writes the preference synchronously, so getStatus in
	 * other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status name is included so receivers can tell which step failed; the filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a pending or running load is marked
		// cancelled; a pending or running expander is cancelled in both cases.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // default to 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if a playlist came back.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is replaced before broadcasting, so receivers calling
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// The status extra (STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist)
						// tells receivers why nothing was loaded.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current loadedPlaylist; without one the result is
				// ERROR_EXPANDING with no id.
				Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					// A missing resource-id extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one does not; in that case
					// savePlaylist reports ERROR_SAVING after the expanded broadcast.
					boolean savePlaylist = ("".equals(filename)
							? false : intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false));
					// The cancel flag is read once before the work, so a cancel that arrives
					// earlier is reported here only, and the later check catches one that arrives
					// during expansion.
					boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the base playlist's id, title, author, info,
							// annotation and image, and takes its tracks from four parallel string
							// arrays.
							playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								playlistExpander.author = basePlaylist.author;
								playlistExpander.info = basePlaylist.info;
								playlistExpander.annotation = basePlaylist.annotation;
								playlistExpander.image = basePlaylist.image;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (cancelledBeforeExpanding) {
						// already reported as CANCELLED_EXPANDING above
					} else if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save follows the EXPANDED broadcast, so receivers get that first and
						// then SAVED or an error; the status moves on from EXPANDED to SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever loadedPlaylist holds, and if there is none it reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * another intent is being handled instead of waiting behind it; the CANCEL intent is still
	 * queued and then does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
