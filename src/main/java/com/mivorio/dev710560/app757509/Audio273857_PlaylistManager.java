/*
 * Runs playlist loading, expansion and saving as background work handled one intent at a time, and
 * reports each outcome through broadcasts that carry the filename, the playlist id or the status
 * name. Every step records a PlaylistStatus in a volatile field and in a private SharedPreferences
 * file, so the static isLoading, isExpanding and isSaving checks can read progress from any
 * context. The loaded or expanded playlist lives in a static field shared across service
 * instances. Expanding reads that playlist, replaces it on success and may then save it. A cancel
 * intent is caught in onStartCommand before queuing, and it flags the running loader and expander
 * so the handler reports a cancelled status.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273857_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the single STATUS key, written by setStatus
	 * and read by readStatus.
	 */
	static final String PLAYLIST_SP_FILENAME = "com.mivorio.dev710560.app757509.Audio273857.PlaylistManager";

	// IntentService actions
	static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Intent and broadcast extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	
	/**
	 * Shared by every instance and by callers through the static accessors. It is set after a
	 * successful load or expand and read by expand and save, so those two need an earlier load or
	 * expand in the same process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loader for the current load or save. onStartCommand and onDestroy switch its state to
	 * CANCELLED from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile; 
	/**
	 * Set by a cancel intent on the main thread and read by the worker thread between steps of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Last status set by this instance; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds a stale or missing file, or hits an IO
	 * error. On cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		Playlist result = null;
			playlistFile = new Playlist.PlaylistLoader();
			if (playlistFile != null) {
				try {
					// The time is taken before the load, so the age is measured from when loading
					// started.
					final long now = System.currentTimeMillis();
					playlistFile.load(this, filename);
					if (playlistFile.isCancelled() || playlistFile.isFailed()) {
						result = null;
						if (!playlistFile.isCancelled())
							setStatus(PlaylistStatus.ERROR_LOADING);
					} else {
						final long age = now - playlistFile.timestamp;
						// A maxAge of zero or less turns the age check off. Otherwise the file
						// must be no older than maxAge and must not carry a future timestamp.
						// Example: with maxAge 86400000, a file saved 90000000 ms ago becomes
						// STALE and the result stays null.
						if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
							result = playlistFile.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else
							setStatus(PlaylistStatus.STALE);
					}
				} catch (FileNotFoundException e) {
					result = null;
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					result = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

		return result;
	}

	/**
	 * Reads the status that setStatus last committed, possibly from another instance, and falls
	 * back to UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = context.getSharedPreferences(PLAYLIST_SP_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * Replaces the shared playlist; the expand action uses this to publish its result.
	 */
	static void setCurrentPlaylist(Playlist value) {
		
		currentPlaylist = value;
	}

	/**
	 * IntentService uses the given name for its worker thread.
	 */
	public Audio273857_PlaylistManager() {
		super("Audio273857_PlaylistManager");
	}

	/**
	 * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException sets ERROR_SAVING and
	 * sends an error broadcast instead.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
				playlistFile = new Playlist.PlaylistLoader(playlist);
				if (playlistFile != null) {
					try {
						playlistFile.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						final Intent result = new Intent();
						result.setAction(Audio273857_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(Audio273857_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(result);
					} catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						
						broadcastError(filename, null);
					}
				}
		} else {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		
	}

	/**
	 * Updates the field first, then persists the name with the synchronous commit, so a readStatus
	 * call right afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		this.status = status;
		
		final SharedPreferences sp = getSharedPreferences(PLAYLIST_SP_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			
			final Editor e = sp.edit();
			if (e != null) {
				
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must set the failing status before calling. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		final Intent result = new Intent();
		result.setAction(Audio273857_PlaylistManager.BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(Audio273857_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null)
			result.putExtra(Audio273857_PlaylistManager.EXTRA_FILENAME, filename);

		if (playlistId != null)
			result.putExtra(Audio273857_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(result);
	}

	static boolean isExpanding(final ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
	 * sees an expand in progress.
	 */
	static boolean isLoading(final ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish. Any other pending or running loader is marked
	 * CANCELLED, and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; a cancel can only reach it through
	 * the volatile fields.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio273857_PlaylistManager.ACTION_LOAD.equals(action)) {
				
				// LOADING is written before the filename is checked, so isLoading reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio273857_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(Audio273857_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load returns. A cancel during loading
					// therefore overrides whatever status loadPlaylist set and is reported as
					// CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						
						// Reached without cancellation when loadPlaylist returned null; the status
						// name tells receivers whether the cause was NOT_FOUND, STALE or
						// ERROR_LOADING.
						final Intent result = new Intent();
						result.setAction(Audio273857_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(Audio273857_PlaylistManager.EXTRA_STATUS, status.name());
						result.putExtra(Audio273857_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(result);
					}
					else if (playlist != null) {
						
						final Intent result = new Intent();
						result.setAction(Audio273857_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The broadcast carries only the filename, and the status stays FRESH.
						// Receivers fetch the playlist itself through getCurrentPlaylist.
						currentPlaylist = playlist;
						result.putExtra(Audio273857_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(result);
					}
				}
			}
			else if (Audio273857_PlaylistManager.ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the playlist left by an earlier load or expand, and its id
				// is kept for the error broadcasts.
				final Playlist unexpanded = Audio273857_PlaylistManager.getCurrentPlaylist();
				final String playlistId = unexpanded != null ? unexpanded.id : null;

				if (unexpanded == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				else {
					// An absent id extra defaults to 0, and getStringArray throws
					// Resources.NotFoundException for that id out of this handler.
					final int filesResId = intent.getIntExtra(Audio273857_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio273857_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio273857_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio273857_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio273857_PlaylistManager.EXTRA_FILENAME);
					// A save needs the flag. An empty filename turns it off, while a null filename
					// passes this check and is later turned into ERROR_SAVING by savePlaylist.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio273857_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					// A cancel that arrived before expansion began ends the request at once, with
					// no EXPANDED broadcast.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, unexpanded.id);
						
						playlist = null;
						return;
					}
					else if (unexpanded == null)
						playlist = null;
					else {
						final Resources res = getResources();
						if (res == null)
							playlist = null;
						else {
							playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							if (playlistExpander == null)
								playlist = null;
							else {
								final String[] fileUrls = res.getStringArray(filesResId);
								final String[] fileTitles = res.getStringArray(titlesResId);
								final String[] fileDescriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The constructor takes only the id and title, so the remaining
								// metadata is copied from the unexpanded playlist to keep it in
								// the rebuilt one.
								playlistExpander.description = unexpanded.description;
								playlistExpander.image = unexpanded.image;
								playlistExpander.author = unexpanded.author;
								playlistExpander.linkUrl = unexpanded.linkUrl;
								
								// The four arrays go in the order files, titles, descriptions,
								// track types.
								playlist = playlistExpander.expand(fileUrls, fileTitles, fileDescriptions, trackTypes).build();
							}
						}
					}
						
					// This is checked again after expanding, so a cancel that arrives during
					// expansion wins over a built playlist.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist == null) {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						final Intent result = new Intent();
						result.setAction(Audio273857_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast goes
						// out, so receivers that call getCurrentPlaylist get the new one.
						Audio273857_PlaylistManager.setCurrentPlaylist(playlist);
						result.putExtra(Audio273857_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(result);

						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or an error.
							savePlaylist(playlist, filename);
						}
					}
				}
			}
			else if (Audio273857_PlaylistManager.ACTION_SAVE.equals(action)) {
				
				// Set here as well as in savePlaylist, so the status reads SAVING even when
				// savePlaylist rejects the input and goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(Audio273857_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio273857_PlaylistManager.EXTRA_FILENAME));
			}
			else if (Audio273857_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
	 * reaches a request that is already being handled instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio273857_PlaylistManager.ACTION_CANCEL.equals(action)) {
				
				cancelled = true;

				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// The cancel intent still passes to the superclass below and is queued, where
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
