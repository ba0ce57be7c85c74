/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through broadcasts with CATEGORY_DEFAULT. Each step records a
 * PlaylistStatus both in the volatile status field and in private shared preferences, so other
 * components can poll it through the static getStatus helpers. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, setting flags the worker checks around loading and expanding.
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

public class Audio273878_PlaylistManager extends IntentService {
	
	private static final String PREFS = "com.mivorio.dev710560.app757509.Audio273878.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Default maximum age for LOAD: 24 * 60 * 60 * 1000 = 86400000 ms.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

	// actions
	private static final String ACTION_LOAD =
			"com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.action.CANCEL";
	
	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.ERROR";

	// extras
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age in milliseconds; zero or less turns off the staleness check in loadPlaylist.
	 */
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
	private static final String EXTRA_STATUS =
			"com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so it outlives one service instance within the process; LOAD and EXPAND set it
	 * before broadcasting, so receivers can read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	

// fields
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the loader and expander are replaced on each load, save and
	 * expand, so a cancel reaches the one in use.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by a CANCEL intent; once set, this instance treats later loads and expansions as
	 * cancelled.
	 */
	private volatile boolean cancelled = false;

// methods
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio273878_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns null unless a fresh playlist was read. A cancelled load leaves the status unchanged;
	 * a failed one gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: with the default maxAge of 86400000 and a timestamp 90000000 ms
					// before now, age exceeds maxAge and the status is STALE; a timestamp 1000 ms
					// ahead gives age -1000, also STALE.
					long age = now - playlistLoader.timestamp;
					// a saved playlist older than maxAge (or dated in the future) is not used
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND rather than ERROR_LOADING, and onHandleIntent
				// passes that on in the NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		return result;
	}
	

	/**
	 * Reads the status last written by setStatus from any component with a context; UNKNOWN when
	 * nothing was stored yet. A stored name matching no PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an EXPAND request
	 * can finish with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name; a null playlist, a
	 * null or empty name, or an IOException ends instead in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status field, so callers must set the failure status
	 * first; file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	public Audio273878_PlaylistManager() {
		super("Audio273878_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so onDestroy does not cut off a playlist being written; a
		// load is cancelled by setting the loader state directly.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here because onStartCommand runs on the main thread at once,
			// whereas onHandleIntent would see it only after the current request finishes; the
			// intent is still queued and onHandleIntent ignores it.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY_IN_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation wins even when a playlist was read, so a late result is not
					// published.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so PLAYLIST_LOADED receivers can fetch it
							// through getCurrentPlaylist; the status stays FRESH.
							Audio273878_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static playlist from an earlier LOAD or setCurrentPlaylist;
				// with none it fails with ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String currentPlaylistId = playlistToExpand.id;
					// Each id names a string array resource; an absent extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null FILENAME also passes this check, and savePlaylist then rejects the
					// null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before this point skips the expansion and returns
					// right after the error broadcast.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies id, title, author, info, annotation and image
							// from the current playlist; expand then adds entries from the four
							// resource arrays and build yields the new playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesId);
								
								String[] titles = res.getStringArray(titlesId);
								
								String[] descriptions = res.getStringArray(descriptionsId);

								String[] trackTypes = res.getStringArray(trackTypesId);
								
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.info = playlistToExpand.info;
								playlistExpander.annotation = playlistToExpand.annotation;
								playlistExpander.image = playlistToExpand.image;
								
								Playlist.PlaylistExpander expander =
										playlistExpander.expand(files, titles,
												descriptions, trackTypes);
								playlist = expander.build();
							}
						}
					}
					// A cancel during expansion discards the result and keeps the old current
					// playlist.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						// The expanded playlist replaces the current one before the broadcast; an
						// optional save then moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio273878_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

}
