/*
 * Background worker that loads, expands and saves one shared playlist. It takes requests as
 * intents, which IntentService runs one at a time on its worker thread, and reports each outcome
 * by broadcast. onHandleIntent dispatches on the action to loadPlaylist, the expander or
 * savePlaylist, and each step records a PlaylistStatus through setStatus. setStatus also writes
 * the status to private shared preferences so other components can poll it through the static
 * getStatus helpers. A load or expand result goes into the static loadedPlaylist, which a later
 * expand or save reads, while cancel intents are acted on in onStartCommand on the calling thread.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273887_PlaylistManager extends IntentService {

	/**
	 * Preferences file and key under which the name of the current status is stored; getStatus
	 * reads them back from outside the service.
	 */
	public static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app757509.Audio273887.PlaylistManager"; //$NON-NLS-1$
	public static final String STATUS_PREF = "STATUS"; //$NON-NLS-1$
	private static final String PACKAGE_NAME = "com.mivorio.dev710560.app757509.";
	/**
	 * Request actions handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = PACKAGE_NAME + "Audio273887.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_SAVE = PACKAGE_NAME + "Audio273887.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = PACKAGE_NAME + "Audio273887.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = PACKAGE_NAME + "Audio273887.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	/**
	 * Broadcasts are sent with CATEGORY_DEFAULT; LOADED and SAVED carry the filename, EXPANDED the
	 * playlist id, and NOT_LOADED and ERROR also carry the status name.
	 */
	private static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + "Audio273887.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "Audio273887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + "Audio273887.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + "Audio273887.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String ACTION_ERROR = PACKAGE_NAME + "Audio273887.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	private static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	/**
	 * Ids of string-array resources; the four arrays are read from the app's resources and handed
	 * to the expander in files, titles, descriptions, track types order.
	 */
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	/**
	 * If true, the expanded playlist is saved to the given filename after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	/**
	 * The maximum age of the loaded playlist measured in milliseconds. Any older and the<br/>
	 * playlist will be regarded as stale. If this value is 0 or negative, it is ignored.<br/>
	 * Defaults to 24 hours (86400000 milliseconds).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so later load or expand requests handled by
	 * this same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; broadcastError reads it, so setStatus must run before
	 * any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist loadedPlaylist;

	/** 
	 * Used to name the worker thread, important only for debugging.
	 */
	public Audio273887_PlaylistManager() {
		super("Audio273887_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Replaces the loaded playlist; pass null to unload it.
	 * @param playlist
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		Audio273887_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return Audio273887_PlaylistManager.loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save also runs through the loader, so the loader is cancelled only when the status is
		// not SAVING; the expander is cancelled whenever it is pending or running.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here because onHandleIntent runs queued intents one after
			// another, so a cancel waiting in that queue would only be seen after the work it
			// should stop; setting the flag and loader state from this thread reaches the running
			// job directly.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// The cancel intent is still passed to super below, which queues it, and
				// onHandleIntent then does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the load completed and is fresh, otherwise null with a status
	 * giving the reason; a cancelled load leaves the status at LOADING for onHandleIntent to
	 * replace.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_milliseconds) {
		Playlist _playlist = null;
		this.loader =  new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long _now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long _lastModifiedAgeMilliSecs = _now - this.loader.timestamp;
					// With the default max age of 86400000 ms, a timestamp 25 hours before _now
					// gives an age of 90000000 ms and is STALE; a timestamp after _now gives a
					// negative age and is also STALE; a max age of 0 or less skips the check and
					// yields FRESH.
					if (max_age_milliseconds > 0 && (_lastModifiedAgeMilliSecs < 0 || _lastModifiedAgeMilliSecs > max_age_milliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The playlist is only built from the loader when it passes the age check,
						// so a stale file returns null.
						_playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException nf) {
				// A missing file is told apart from other read errors, so PLAYLIST_NOT_LOADED
				// receivers get NOT_FOUND in the status extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return _playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);				
			// The loader is replaced by one wrapping the playlist to write; the SAVING status set
			// just above keeps onDestroy from cancelling it.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent _saved_broadcast = new Intent();
					_saved_broadcast.setAction(ACTION_PLAYLIST_SAVED);
					_saved_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					_saved_broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(_saved_broadcast);
					// Returning here skips the error path below, which is reached on bad input or
					// an IOException.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus the_status) {
		this.status = the_status;
		final SharedPreferences _shared_prefs = getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (_shared_prefs != null) {
			final SharedPreferences.Editor _editor = _shared_prefs.edit();
			if (_editor != null) {
				_editor.putString(STATUS_PREF, the_status.name());
				// commit writes synchronously, so the new status is stored before this method
				// returns and before any broadcast that follows.
				_editor.commit();
			}
		}		
	}

	/**
	 * Reads the status from shared preferences rather than from a service instance, so any
	 * component with a context can query it; if no status was ever stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		final SharedPreferences _shared_prefs = context.getSharedPreferences(SHARED_PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (_shared_prefs != null && _shared_prefs.contains(STATUS_PREF)) {
			_status = PlaylistStatus.valueOf(_shared_prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return _status;
	}

	private void broadcastError(final String filename, final String playlist_id) {
		final Intent _error_broadcast = new Intent();
		_error_broadcast.setAction(ACTION_ERROR);
		_error_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		_error_broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			_error_broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			_error_broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}				
		sendBroadcast(_error_broadcast);
	}	

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both saving and loading, since an expand request can end in a save.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus _status = getStatus(context);
		return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus _status = getStatus(context);
		return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty filename first
				// shows LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String _filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is 1000 * 60 * 60 * 24 = 86400000 ms, one day.
				final long _max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (_filename != null && !"".equals(_filename)) { //$NON-NLS-1$
					final Playlist _playlist = loadPlaylist(_filename, _max_age_milliseconds);
					// Cancellation wins over the load result: even a playlist that loaded is
					// discarded, and CANCELLED_LOADING is broadcast as an error.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(_filename, null);								
					}
					else if (_playlist != null) {
						if (_playlist != null) {
							final Intent _loaded_broadcast = new  Intent();
							_loaded_broadcast.setAction(ACTION_PLAYLIST_LOADED);
							_loaded_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so a
							// receiver calling getLoadedPlaylist sees the new one.
							Audio273887_PlaylistManager.loadedPlaylist = _playlist;
							_loaded_broadcast.putExtra(EXTRA_FILENAME, _filename);
							sendBroadcast(_loaded_broadcast);
						}
					}
					else {
						// Reached for stale, missing or unreadable files; the status extra carries
						// the reason set in loadPlaylist.
						final Intent _not_loaded_broadcast = new  Intent();
						_not_loaded_broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						_not_loaded_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						_not_loaded_broadcast.putExtra(EXTRA_STATUS, this.status.name());
						_not_loaded_broadcast.putExtra(EXTRA_FILENAME, _filename);
						sendBroadcast(_not_loaded_broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(_filename, null);				
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load or expand; without one the
				// request ends in ERROR_EXPANDING with no id.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String _playlist_id = playlist.id;
					final int _files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int _titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int _descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int _track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String _filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a filename other than the
					// empty string.
					final boolean _save_after_expanding = !"".equals(_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
					Playlist _expanded_playlist = null;
					// A cancel that arrived before this point skips expansion entirely.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);						
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the source playlist's id and title, and its
							// author, link, description and image are set on it before expand is
							// called.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								final String[] _files = resources.getStringArray(_files_res_id);
								final String[] _titles = resources.getStringArray(_titles_res_id);
								final String[] _descriptions = resources.getStringArray(_descriptions_res_id);
								final String[] _track_types = resources.getStringArray(_track_types_res_id);
								this.expander.author = playlist.author;
								this.expander.linkUrl = playlist.linkUrl;
								this.expander.description = playlist.description;
								this.expander.image = playlist.image;
								_expanded_playlist = this.expander.expand(_files, _titles, _descriptions, _track_types).build();
							}
						}
					}
					final Playlist.PlaylistExpander expander = this.expander;
					if (this.cancelled || (expander != null && expander.isCancelled())) {
						// The status test avoids a second cancel broadcast when the early check
						// above already sent one.
						if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, _playlist_id);
						}
					}
					else if (_expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (_expanded_playlist != null) {
							final Intent _expanded_broadcast = new Intent();
							_expanded_broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							_expanded_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE or
							// EXPAND works on it.
							loadedPlaylist= _expanded_playlist;
							_expanded_broadcast.putExtra(EXTRA_PLAYLIST_ID, _expanded_playlist.id);
							sendBroadcast(_expanded_broadcast);
						}
						if (_save_after_expanding) {
							// savePlaylist moves the status on from EXPANDED to SAVED or
							// ERROR_SAVING and sends its own broadcast.
							savePlaylist(_expanded_playlist, _filename);
						}
					}
					else {
						// Reached when no playlist was built, for example when getResources
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, _playlist_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				final String _filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist _playlist = loadedPlaylist;
				// SAVING is stored even when the filename or loaded playlist is missing;
				// savePlaylist then replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(_playlist, _filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

}
