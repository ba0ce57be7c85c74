/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A LOAD intent reads
 * a playlist file through a PlaylistLoader and rejects it when it is older than a maximum age. An
 * EXPAND intent builds a new playlist from the current one plus four string-array resources, and a
 * SAVE intent writes the current playlist. Each outcome is broadcast with the filename or playlist
 * id, successful results go into the static currentPlaylist, and every status change is persisted
 * to private SharedPreferences under "STATUS" so the static readStatus helpers can check progress
 * from any context.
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
 * An {@link android.app.IntentService} subclass for loading, expanding, and saving playlists. 
 */
public class Audio273877_PlaylistManager extends IntentService {
	/**
	 * Loader used by the latest load or save; volatile because onStartCommand and onDestroy mark
	 * it cancelled from the main thread while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set when a CANCEL intent arrives and not cleared anywhere in this class, so it stays set for
	 * the rest of this service instance's LOAD and EXPAND work.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last value passed to setStatus, read by onDestroy and attached to
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a service instance: set by a successful load or expand, then used as
	 * the base for EXPAND and the source for SAVE.
	 */
	private static Playlist currentPlaylist;
	
	
	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public Audio273877_PlaylistManager() {
		super("Audio273877_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and its age passes
	 * the check; otherwise returns null with the reason in status. A cancelled load leaves status
	 * at LOADING. Example: maxAgeMillis 86,400,000 and a timestamp 25 hours old gives an age of
	 * 90,000,000, which exceeds the limit, so the result is STALE and null.
	 */
	private Playlist loadFromFile(String filename, long maxAgeMillis) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// began rather than after the file has been read.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAgeMillis = nowMillis - loader.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. When the check is
					// on, a timestamp in the future (negative age) also counts as stale.
					if ((maxAgeMillis > 0) && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when no status has been stored yet; Enum.valueOf
	 * throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(savedStatus);
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Intents arrive here serially on the worker thread, so a LOAD, EXPAND and SAVE never overlap
	 * within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to 1000*24*60*60 = 86,400,000
				// ms, which is one day.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 24 * 60 * 60);
				// A null or empty filename skips loading entirely and reports ERROR_LOADING,
				// passing along whatever filename was given.
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadFromFile(filename, maxAgeMillis);
					// A cancel seen after loading wins over any result, and so does a cancelled
					// loader.
					if (this.cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is assigned before sendBroadcast, so it is
								// already in place when receivers handle PLAYLIST_LOADED.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(localIntent);
							}
						}
						else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the status that loadFromFile set, such as STALE or
							// NOT_FOUND, so receivers can tell why no playlist came back.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(localIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist that is already loaded; without one, the outer else
				// reports ERROR_EXPANDING with no id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					// The id is captured up front so that error broadcasts name the base playlist,
					// even if expansion produces nothing.
					String playlistId = basePlaylist.id;
					boolean saveAfterExpanding = false;
					Playlist playlist = null;
					// All four resource ids are required: a missing extra defaults to 0, and
					// getStringArray throws Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
							&& !("".equals(filename));
					// A cancel that is already pending stops the work before any resources are
					// read.
					if (this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
											basePlaylist.id,
											basePlaylist.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId); 
								// These base-playlist fields are copied onto the expander so the
								// expanded playlist inherits them.
								expander.baseUrl = basePlaylist.baseUrl;
								expander.titlePrefix = basePlaylist.titlePrefix;
								expander.image = basePlaylist.image;
								expander.descriptionPrefix = basePlaylist.descriptionPrefix;
								playlist = expander.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// Cancellation is checked again after expansion and overrides a playlist that
					// was built.
					if (this.cancelRequested || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(localIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; a null playlist or a missing
				// filename ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}	else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the active loader
	 * or expander while the worker thread is still busy. The CANCEL intent is still passed to
	 * super and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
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

	/**
	 * Wraps the playlist in a new loader, replacing the field so that later cancels target the
	 * save, and writes the file. Success sets SAVED, broadcasts and returns; a failed precondition
	 * or an IOException falls through to ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the same value so readStatus callers elsewhere see it; commit
	 * writes synchronously, which this worker-thread code can afford.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Adds the filename and playlist id only when they are non-null, and always includes the
	 * current status so receivers can tell which failure or cancel occurred.
	 */
	private void broadcastError(String dataFile, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (dataFile != null) {
			localIntent.putExtra(EXTRA_FILENAME, dataFile);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(localIntent);
	}


	/**
	 * Intent actions this service accepts; CANCEL is acted on in onStartCommand, the others in
	 * onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.action.EXPAND";

	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast actions sent by this service, each with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.ERROR";
}
