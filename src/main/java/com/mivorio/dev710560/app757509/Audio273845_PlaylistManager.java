/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread and set flags that the
 * worker checks. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers even
 * after the service has stopped. Results go back as broadcasts whose extras carry the status and a
 * filename or playlist id. The loaded or expanded Playlist itself is left in a static field for
 * receivers to fetch with getPlaylist.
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

public class Audio273845_PlaylistManager extends IntentService  {
	/**
	 * Shared by every instance and by the static accessors. broadcastLoaded and broadcastExpanded
	 * replace it just before sending, and SAVE and EXPAND requests work on whatever it holds when
	 * they are handled.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can reach it
	 * from the main thread and mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader store;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL request and never cleared, so once true every later load or expand handled
	 * by this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * 86,400,000 ms is 24 hours, used when a LOAD intent carries no max-age extra.
	 */
	private static final int DEFAULT_MAX_PLAYLIST_AGE = 86400000;
	
	public static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev710560.app757509.Audio273845.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	public Audio273845_PlaylistManager() {
		super("Audio273845_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. valueOf would throw
	 * IllegalArgumentException on a string that is not a PlaylistStatus name, and setStatus always
	 * writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component and reflect the last status written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING);
		
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Give the store time to finish saving. It should already 
		// be cancelled but this is the last failsafe.
		if (status != PlaylistStatus.SAVING) {
			// A running loader is marked cancelled only when no save is under way, so a save in
			// progress is left to finish. A pending or running expander is cancelled either way.
			if (store != null && store.isRunning())
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests arrive here one at a time on the worker thread, in the order they were started.
		// CANCEL intents also arrive here, but their work was already done in onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before any work, so isLoadingOrExpanding reports the load at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the 24-hour default; zero or a negative value turns the
				// age check off in loadPlaylist.
				final long maxAgeMs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				handleActionLoad(filename, maxAgeMs);
			} else if (ACTION_SAVE.equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist as it is at this moment. savePlaylist reports an error
				// if the playlist is null or the name is empty.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Later steps use this local copy, while broadcastExpanded replaces the static
				// field with the expanded result.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String filename;
				final String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four ids select the string array resources handed to expand in the order
					// files, titles, descriptions, track types.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; the later savePlaylist call then
					// sends an ERROR_SAVING broadcast instead of saving.
					if (!"".equals(filename)) 
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked before any resources are read, so a CANCEL that arrived while this
					// request was queued skips the expansion; the error broadcast carries
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Seeded with the current playlist's id, title and metadata. It is
								// kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									expander.description = playlist.description;
									expander.album = playlist.album;
									expander.artist = playlist.artist;
									expander.genre = playlist.genre;
									String[] fileArray = resources.getStringArray(filesResId);
									String[] titleArray = resources.getStringArray(titlesResId);
									String[] descriptionArray = resources.getStringArray(descriptionsResId);
									String[] trackTypeArray = resources.getStringArray(trackTypesResId);
									
									expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
								}
							}
						}
					}
			 		// Cancellation is checked again after expand returns and outranks any result,
			 		// so a cancelled expansion is never broadcast or saved.
			 		if (cancelled || (expander != null && expander.isCancelled())) {
			 			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			 			broadcastError(null, playlistId);
			 		} else if (expandedPlaylist != null) {
						// The status and broadcast come first, so currentPlaylist already holds
						// the expanded playlist when the optional save moves the status on to
						// SAVING and SAVED.
						setStatus(PlaylistStatus.EXPANDED);
			 			broadcastExpanded(expandedPlaylist);
						
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no playlist to expand, the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	/**
	 * An empty or null name fails at once. Otherwise loadPlaylist sets FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, and the outcome goes out as one of three broadcasts.
	 */
	private void handleActionLoad(final String filename, final long maxAgeMs) {
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		Playlist newPlaylist = loadPlaylist(filename, maxAgeMs);
		
		// Don't bother about errors if the loading has been cancelled.
		boolean isCancelled = isCancelled();
		// Cancellation outranks the load result, so a playlist read before the cancel landed is
		// dropped and currentPlaylist stays unchanged.
		if (isCancelled) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if (newPlaylist != null) {
			broadcastLoaded(newPlaylist, filename);
		} else {
			// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
			// can tell an old file from a missing one.
			broadcastNotLoaded(filename);
		}
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sendBroadcast so a receiver handling PLAYLIST_LOADED finds the new
			// playlist through getPlaylist; the intent itself holds only the filename.
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(loadedIntent);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(notLoadedIntent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status is the one the caller set just before, so receivers can tell, for example,
		// CANCELLED_LOADING from ERROR_LOADING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// As with loads, the static playlist is replaced before the broadcast, which carries
			// only the id.
			currentPlaylist = playlist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(expandedIntent);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		
		// Kept in the field so a CANCEL handled on the main thread can mark this loader cancelled
		// while load is running.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The clock is read before loading, so time spent in load does not count toward
				// the file's age.
				long startTime = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled load leaves the status at LOADING here, and handleActionLoad then
				// sets CANCELLED_LOADING.
				if (!store.isCancelled() && !store.isFailed()) {
					// Example: with the 24-hour default and a timestamp two hours before
					// startTime, ageMs is 7,200,000 and the result is FRESH. A timestamp 25 hours
					// back, or one after startTime, which gives a negative age, is STALE and
					// returns null.
					long ageMs = startTime - store.timestamp;
					if (maxAgeMs <= 0L || 
							(ageMs >= 0L && ageMs <= maxAgeMs)) {
						playlist = store.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					} else 
						setStatus(PlaylistStatus.STALE);
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so readStatus in any component sees the new value as soon as
	 * this returns; broadcasts report the field copy.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Also covers a loader marked cancelled by onDestroy, which sets no flag.
	 */
	private boolean isCancelled() {
		return cancelled
				|| (store != null && store.isCancelled())
				|| (expander != null && expander.isCancelled());
	}
	
	/**
	 * Runs on the main thread for each start request before the intent is queued, so a CANCEL
	 * reaches the loader and expander while onHandleIntent is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Leads to onDestroy, which repeats the cancellation where needed.
				stopSelf();
			}
		}
		
		// The superclass still queues the CANCEL intent, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reached from SAVE and from a save after expansion. A null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast naming
	 * the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field points a later CANCEL or onDestroy at this saving loader, though
			// onDestroy leaves it running while the status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null)
				return;
			try {
				store.save(this, filename);
				// SAVED is written before the broadcast, so receivers that call readStatus see the
				// finished state.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	public static final String PACKAGE_NAME = "com.mivorio.dev710560.app757509";
	
	/**
	 * Extra keys shared by request intents and result broadcasts; FILENAME is used in both
	 * directions.
	 */
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Request actions handled by this service; the broadcast actions below are sent back with
	 * CATEGORY_DEFAULT added.
	 */
	public static final String ACTION_LOAD = PACKAGE_NAME + ".Audio273845.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE = PACKAGE_NAME + ".Audio273845.PlaylistManager.action.SAVE";
	
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio273845.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio273845.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio273845.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio273845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio273845.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio273845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_ERROR = PACKAGE_NAME + ".Audio273845.PlaylistManager.broadcast.ERROR";
}
