/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. A load reads a file through a PlaylistLoader, rejects it
 * by age, and publishes the result into the static currentPlaylist. An expand builds a new
 * playlist from that current one plus four string-array resources, and can then save it; a save
 * writes the current playlist to a named file. Every state change goes through setStatus, which
 * also persists the status to shared preferences so the static isLoading, isSaving and isExpanding
 * checks can read it without a service instance. Cancel intents are caught in onStartCommand on
 * the main thread, so they can flag the running loader or expander before the queued work
 * finishes.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273892_PlaylistManager extends IntentService {
	/**
	 * Shared-preferences file that holds the persisted status; KEY_PLAYLIST_MANAGER_STATUS_KEY is
	 * its single entry, stored as the PlaylistStatus name.
	 */
	public final static String KEY_PLAYLIST_MANAGER_STATUS = "com.mivorio.dev710560.app757509.Audio273892.PlaylistManager";
	public final static String KEY_PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	
	// Actions for the manager to perform
	public final static String ACTION_LOAD_PLAYLIST = "com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE_PLAYLIST = "com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.action.CANCEL";
	
	// Returned Intent actions
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.ERROR";
	
	// ExtrAs for input for ACTION_LOAD_PLAYLIST or results returned by most broadcasts
	public final static String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	
	// ExtrAs for input for ACTION_EXPAND_PLAYLIST
	public final static String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// ExtrA for input for ACTION_LOAD_PLAYLIST
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
	 * onDestroy read them on the main thread to cancel the current job.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand; no code in this class clears it, so it stays set
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a service instance and can be read or replaced through
	 * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, failed or cancelled. A failed load
	 * gives ERROR_LOADING; a cancelled one leaves the status at whatever it was, normally LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
			try {
                // Time is taken before load, so the time spent reading the file is not added to
                // the playlist's age.
                final long nowMillisecs = System.currentTimeMillis(); 
				playlistLoader.load(this, fileName);
				if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
					//Check for a stale playlist
                    final long playlistAgeMillisecs = nowMillisecs - playlistLoader.timestamp;
                    // With the default limit of 86400000, a timestamp 90000000 ms old gives STALE
                    // and null. A negative age, meaning a timestamp later than now, is also STALE,
                    // and a limit of zero or less accepts any age.
                    if ((maxAgeMillisecs > 0) &&
                        ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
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
	 * Turns the persisted status name back into the enum, giving UNKNOWN when nothing has been
	 * stored yet; a stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(KEY_PLAYLIST_MANAGER_STATUS, 0);
		if (sp != null && sp.contains(KEY_PLAYLIST_MANAGER_STATUS_KEY)) {
			String statusName = sp.getString(KEY_PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a loader built around it and broadcasts BROADCAST_PLAYLIST_SAVED
	 * with the file name. A null playlist, a null or empty file name, or an IOException sets
	 * ERROR_SAVING and sends BROADCAST_ERROR instead.
	 */
	private void savePlaylist (Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning playlistLoader here lets onDestroy see this loader; since status is SAVING
			// at that point, onDestroy leaves it uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio273892_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	public Audio273892_PlaylistManager() {
		super("Audio273892_PlaylistManager");
	}

	/**
	 * Updates the field first and then commits synchronously, so a readStatus call made after this
	 * returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(KEY_PLAYLIST_MANAGER_STATUS, 0);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(KEY_PLAYLIST_MANAGER_STATUS_KEY, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so setStatus must be called first for receivers to get the
	 * right cause; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio273892_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus (context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand request replaces the current
	 * playlist and may save it afterwards.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus (context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a write already under way is
		// not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// The load counts as cancelled if the cancel flag is set or either worker
					// reports cancelled. A cancel during loading ends as CANCELLED_LOADING with an
					// error broadcast, even if a playlist was read.
					if (!cancelled && 
						(playlistLoader == null || !playlistLoader.isCancelled()) && 
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio273892_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared current playlist before
								// receivers are notified.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result covers NOT_FOUND, STALE and ERROR_LOADING;
							// EXTRA_STATUS tells receivers which one it was.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio273892_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expansion needs a playlist already set by a load or setCurrentPlaylist; without
				// one it fails at once with ERROR_EXPANDING and no file name or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// Each of the four ids must name a string-array resource; a missing extra
					// yields 0, which getStringArray rejects with Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off. A null one keeps the requested flag,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					if (!cancelled) {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and title and
								// copies its annotation, info, author and image before the four
								// arrays are passed to expand.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (playlistExpander != null) {
									String [] files = resources.getStringArray(filesResourceId);
									String [] titles = resources.getStringArray(titlesResourceId);
									String [] descriptions = resources.getStringArray(descriptionsResourceId);
									String [] trackTypes = resources.getStringArray(trackTypesResourceId);
									playlistExpander.annotation = currentPlaylist.annotation;
									playlistExpander.info = currentPlaylist.info;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.image = currentPlaylist.image;
									newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					
					// Cancellation is checked again after expand, since a cancel intent can arrive
					// while it runs; the id captured before expanding is the one reported.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio273892_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared current one before the
							// broadcast, and it is the playlist saved when saveAfterExpanding is
							// set.
							Audio273892_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is set before savePlaylist checks its inputs, so isSaving reports true
				// from this point even if the save then fails.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives, whereas onHandleIntent would see it only after the running job ends.
			// The intent is still passed to super and queued, but onHandleIntent does nothing with
			// it.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
