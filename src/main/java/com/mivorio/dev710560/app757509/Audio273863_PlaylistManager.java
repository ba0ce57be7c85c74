/*
 * Runs playlist work (loading from a file, expanding from string-array resources, and saving to a
 * file) on the IntentService worker thread, one request at a time, with the playlist held in a
 * static field shared across service instances. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can query progress through
 * the static getStatus helpers without binding to the service. Outcomes are reported as
 * broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name. CANCEL
 * intents are acted on in onStartCommand, on the main thread, so they can stop a loader or
 * expander that onHandleIntent is still running. EXPAND and SAVE work on whatever an earlier LOAD,
 * EXPAND or setCurrentPlaylist left in the static field.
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

public class Audio273863_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist survives after the service stops itself when its queue drains; a
	 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio273863_PlaylistManager() {
		super("Audio273863_PlaylistManager");
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when no STATUS key has been
	 * stored yet; valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Must match the name used in setStatus, or readers would only ever see UNKNOWN.
		String prefsName = "com.mivorio.dev710560.app757509.Audio273863.PlaylistManager";
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		return isExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}
	
	/**
	 * Keeps the in-memory status and the shared preference in step; commit writes before
	 * returning, which is tolerable because callers here run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		String prefsName = "com.mivorio.dev710560.app757509.Audio273863.PlaylistManager";
		SharedPreferences prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				
				if (loader != null) {
					// The loader is cancelled by setting its state directly; loadPlaylist and
					// onHandleIntent then see it through isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The intent is still passed on and queued, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    public void onDestroy() {
		// A loader running while the status is SAVING is performing a save, so it is left to
		// finish; the expander is cancelled regardless of status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status sent here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, letting receivers tell why nothing loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							// On success the status stays FRESH as set by loadPlaylist.
							currentPlaylist = playlist;
						
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = "";
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				String filename = null;
				boolean save = false;
				
				// Local snapshot, shadowing the static field, so the whole expansion uses one
				// playlist even if setCurrentPlaylist runs meanwhile.
				Playlist currentPlaylist = Audio273863_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = currentPlaylist.id;
					
					// Each extra is a string-array resource id; the four arrays are passed
					// together to expand.
					int filesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
					// Saving is requested only with the flag set and a non-empty filename; a null
					// filename still passes here, and savePlaylist then reports ERROR_SAVING.
					save = intent.getBooleanExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a CANCEL or onDestroy can cancel the expansion
							// while expand runs.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								this.expander.artist = currentPlaylist.artist;
								this.expander.album = currentPlaylist.album;
								this.expander.description = currentPlaylist.description;
								this.expander.image = currentPlaylist.image;
								
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above.
					} else if (cancelRequested || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Audio273863_PlaylistManager.currentPlaylist = playlist;
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so receivers learn of the expansion
						// before the save reports SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves the current playlist as is; a null playlist or missing filename ends in
				// ERROR_SAVING with an error broadcast.
				Playlist playlist = Audio273863_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads, is not cancelled or failed, and is young
	 * enough, leaving status FRESH; otherwise returns null with status STALE, ERROR_LOADING,
	 * NOT_FOUND, or LOADING if cancelled. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms
	 * old gives age > maxAge, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					long timestamp = this.loader.timestamp;
					
					long age = now - timestamp;
					// A maxAge of zero or less turns the age check off; a timestamp in the future
					// (negative age) counts as stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						// The playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field with a loader wrapping the playlist; with status SAVING,
			// onDestroy leaves this loader running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sends the current status name; filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio273863_PlaylistManager.currentPlaylist = playlist;
	}
}
