/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * step is recorded as a PlaylistStatus in a volatile field and, through setStatus, in private
 * SharedPreferences under "STATUS", and each outcome is sent as a broadcast. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE, while CANCEL is acted on in onStartCommand on the main thread
 * so it can reach a job that is already running. The static currentPlaylist links the jobs: LOAD
 * and EXPAND replace it on success, and EXPAND and SAVE read it, so those two depend on an earlier
 * load or setCurrentPlaylist call. The static status helpers let other components poll progress
 * from preferences.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273868_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by CANCEL and read by the worker, hence volatile; nothing in this
	 * class clears it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts read it to
	 * report why a job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by each loadPlaylist and savePlaylist call and left set afterwards, so cancellation
	 * in onStartCommand and onDestroy acts on whichever job last used it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by EXPAND and kept after it finishes, so the cancellation check in a later LOAD also
	 * consults it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio273868_PlaylistManager() {
		super("Audio273868_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are missing; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev710560.app757509.Audio273868.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These helpers read the persisted value rather than the field, so any component can call them
	 * with its own context.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * CANCEL must be handled here, because onHandleIntent takes intents one at a time and would
	 * reach a queued CANCEL only after the running job ended. Setting the loader state and
	 * cancelling the expander let the running job see the request, and stopSelf then ends the
	 * service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.Audio273868.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed on so IntentService queues it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev710560.app757509.Audio273868.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// LOAD needs a non-empty filename; the age limit defaults to 86400000 ms, which is
				// 24 hours.
				final String filename = intent
						.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
				final long maxAgeMs = intent.getLongExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					
					// Checked after loading because CANCEL can arrive during the load; a cancel
					// flag on the loader, or on an expander left from an earlier EXPAND, also
					// turns the result into CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent
										.setAction("com.mivorio.dev710560.app757509.Audio273868.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction("com.mivorio.dev710560.app757509.Audio273868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev710560.app757509.Audio273868.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Copied to a local so the job keeps working on one playlist even if the static
				// field is replaced meanwhile.
				Playlist origPlaylist = currentPlaylist;
				
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistID = origPlaylist.id;
					// Each of the four ids must name a string-array resource; a missing extra
					// gives 0, which is not a valid resource id, so getStringArray throws
					// Resources.NotFoundException.
					final int filesResID = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
					// Example: a null filename still yields true here, since "".equals(null) is
					// false, and savePlaylist then rejects it with ERROR_SAVING; only an empty
					// string switches saving off.
					final boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(descriptionsResID);
								final String[] trackTypes = res.getStringArray(trackTypesResID);
								// Copies the source playlist's artist, image, album and genre onto
								// the expander before expand runs.
								expander.artist = origPlaylist.artist;
								expander.image = origPlaylist.image;
								expander.album = origPlaylist.album;
								expander.genre = origPlaylist.genre;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Rechecked because a CANCEL handled on the main thread may have cancelled the
					// expander while expand was running.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent
										.setAction("com.mivorio.dev710560.app757509.Audio273868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, as in LOAD, so receivers read the
								// expanded playlist.
								currentPlaylist = playlist;
								expandedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								sendBroadcast(expandedIntent);
							}
							
							// The save runs after the EXPANDED broadcast, so the persisted status
							// moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273868.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; if none was loaded, expanded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			
			} else if ("com.mivorio.dev710560.app757509.Audio273868.PlaylistManager.action.CANCEL".equals(action)) {
				//This is handled in onStartCommand().
			}
		}
	}


	/**
	 * Also runs after stopSelf from CANCEL; only a loader or expander that is still running or
	 * pending gets cancelled.
	 */
	@Override
	public void onDestroy() {
		//A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}	
	
	/**
	 * Returns the playlist only when loading succeeds and the file is young enough. Otherwise it
	 * returns null and leaves the reason in status as STALE, ERROR_LOADING or NOT_FOUND, while a
	 * cancelled load keeps LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading does not add to the file's age.
				final long nowTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long fileAge = nowTime - loader.timestamp;
					
					// Example: with the default 86400000 ms, a timestamp 25 hours old gives
					// fileAge 90000000, which is over the limit, so the result is STALE. A
					// timestamp in the future, giving a negative age, is stale too, and a maxAgeMs
					// of 0 or less turns the check off.
					if (maxAgeMs > 0 && (fileAge < 0 || fileAge > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
								
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file reports NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Checks its input, saves through a loader built around the playlist, and ends with either a
	 * PLAYLIST_SAVED broadcast or an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist origPlaylist,
			String filename) {
		if (origPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set before the loader is replaced, so onDestroy, which skips cancelling the loader
			// while saving, leaves this save running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(origPlaylist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent savedIntent = new Intent();
				savedIntent.setAction("com.mivorio.dev710560.app757509.Audio273868.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}	

	/**
	 * commit writes synchronously, so the new value is stored before any broadcast that follows,
	 * and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		//Sync status with shared preferences so that other components can read it
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev710560.app757509.Audio273868.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Reads status for the STATUS extra, so each caller sets the status first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent i = new Intent();
		i.setAction("com.mivorio.dev710560.app757509.Audio273868.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(i);
	}
}
