/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. A loaded or expanded
 * playlist goes into a process-wide static slot. Later expand and save requests read that slot, so
 * a load (or setCurrentPlaylist) has to come first. Each status change is written both to a field
 * and to a private SharedPreferences entry, so other components can query progress through the
 * static helpers. A cancel intent is handled on the main thread in onStartCommand and sets
 * volatile flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev710560.app757509.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app757509.Playlist.PlaylistLoader;
import com.mivorio.dev710560.app757509.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273852_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mivorio.dev710560.app757509";

	/**
	 * Preferences file and key under which setStatus stores the status name and readStatus reads
	 * it back.
	 */
	private static final String STATUS_PREFS_NAME = PACKAGE_NAME + ".Audio273852.PlaylistManager";
	private static final String STATUS_PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Cancel is matched in onStartCommand, which runs on the main thread, so it can act while an
	 * earlier request is still busy on the worker thread.
	 */
	private static final String COMMAND_CANCEL = PACKAGE_NAME + ".Audio273852.PlaylistManager.action.CANCEL";
	
	private static final String INTENT_ACTION_LOAD = PACKAGE_NAME + ".Audio273852.PlaylistManager.action.LOAD";
	private static final String INTENT_ACTION_EXPAND = PACKAGE_NAME + ".Audio273852.PlaylistManager.action.EXPAND";
	private static final String INTENT_ACTION_SAVE = PACKAGE_NAME + ".Audio273852.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio273852.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio273852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio273852.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio273852.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".Audio273852.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared by every instance in the process. It is written by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null; 

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	
	public Audio273852_PlaylistManager() {
		super("Audio273852_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise it converts the stored enum
	 * name back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY_STATUS)) {

			String s = prefs.getString(STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()); 
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	/**
	 * For example, a stored "EXPANDING" gives true here and in isSavingOrExpanding, but true in
	 * isExpanding only for EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, cancelled or failed. The status
	 * becomes NOT_FOUND, ERROR_LOADING or STALE, or stays LOADING on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {

		Playlist playlist = null;

		// Kept in a field rather than a local so that a cancel arriving in onStartCommand can mark
		// this loader CANCELLED while it runs.
		store = new PlaylistLoader();

		if (store != null) {
			try {
				// The time is taken before the load, so age is measured from the start of the
				// request, not from after a slow read.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled load returns null without touching the status; onHandleIntent then
				// turns that into CANCELLED_LOADING.
				if (store.isCancelled() || store.isFailed()) {				
					if (store.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					
					long age = now - store.timestamp;
					// maxAgeMs of zero or less disables the age check. With the 86400000 ms (24
					// hour) default, a file stamped 90000000 ms ago is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			store = new PlaylistLoader(playlist);
			if (store != null) {
				try {
					
					store.save(this, filename);
					
					// The status becomes SAVED before the broadcast goes out, so receivers that
					// call readStatus see the final state.
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);

					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(intent); 

					// Returning here keeps a successful save from falling through to the error
					// status and error broadcast.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the stored copy together. commit writes synchronously, so the new
	 * value is visible to readStatus before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		
		SharedPreferences prefs;
		prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();		
			if (prefsEditor != null) {

				prefsEditor.putString(STATUS_PREFS_KEY_STATUS, status.name());

				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status name is included so receivers can tell which failure, or which cancellation,
	 * produced the error.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			
		if (intent != null && COMMAND_CANCEL.equals(intent.getAction())) {

			cancelled = true;
			
			// Flags the running loader and expander, if any. The worker notices this after load or
			// expand returns.
			if (store != null) {
				store.state = LoaderState.CANCELLED; 
			}
			
			if (expander != null) {
				expander.cancel(); 
			}

			stopSelf();  
		}

		// The cancel intent also goes to super and is queued for onHandleIntent, where it matches
		// no action and does nothing.
		return super.onStartCommand(intent, flags,  startId);
	}

	@Override
	public void onDestroy() {
		
		// A loader that is saving is left alone so the save is not cut off; only a running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && store != null) {        	
			if (store.isRunning()) {
				store.state = LoaderState.CANCELLED; 
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); 
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();

			if (INTENT_ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMs); 

					// Cancellation is checked before success, so a playlist returned just as a
					// cancel arrived is dropped, not published.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						if (playlist != null) {

							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static slot is set before the broadcast so receivers can fetch
							// the playlist at once through getCurrentPlaylist.
							currentPlaylist = playlist;

							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(playlistLoadedIntent); 
						}

					} else {

						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, so receivers can
						// tell these cases apart.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(playlistNotLoadedIntent); 
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					
					String playlistId = playlist.id;

					// Each extra must carry a string-array resource id for getStringArray below;
					// absent extras default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still counts as a save request when the flag is true.
					// savePlaylist then rejects it and ends in ERROR_SAVING.
					boolean save = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);  

					// If cancel came before expansion started, the status is already
					// CANCELLED_EXPANDING here, which keeps the checks below from reporting it
					// twice.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;

					} else if (playlist != null) {

						Resources resources = getResources();
						if (resources != null) {

							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = playlist.author; 
								expander.linkUrl = playlist.linkUrl;   
								expander.description = playlist.description; 
								expander.image = playlist.image;
								// Expanding and building replaces the loaded playlist with a new
								// one made from the four resource arrays plus the metadata copied
								// above.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// This catches a cancel that arrived during expansion, unless the early-cancel
					// branch above has already reported one.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && (cancelled || expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {

							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist  = playlist;

							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							sendBroadcast(playlistExpandedIntent); 
						}

						// Saving after a successful expand moves the status on from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, expandedFilename);
						}

					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {

					// With nothing loaded there is no playlist id, so the error broadcast carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (INTENT_ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static slot holds; savePlaylist handles a null playlist as an
				// error.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
		}
	}
}
