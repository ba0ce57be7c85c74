/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a broadcast with CATEGORY_DEFAULT. Every status change goes through
 * setStatus, which also writes it to SharedPreferences, so other components can query it with
 * readStatus and its helpers without binding to the service. Loading or expanding with success
 * replaces the static currentPlaylist, and ACTION_EXPAND needs one to be set already, by an
 * earlier load or by setCurrentPlaylist. Cancel requests are caught on the main thread in
 * onStartCommand, which sets the volatile cancelled flag and cancels the loader and expander held
 * in fields.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273882_PlaylistManager extends IntentService {
	/**
	 * Preferences file in which setStatus stores the latest status name under the key STATUS.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	public static final String PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * ERROR broadcasts carry EXTRA_STATUS with the status current when they are sent, plus the
	 * filename or playlist id when one is known.
	 */
	public static final String ERROR = "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";

	/**
	 * Resource ids of the four string arrays that ACTION_EXPAND reads; each defaults to 0 when the
	 * extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of zero or less turns the age check
	 * in loadFromFile off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Static, so it outlives one service instance and other classes in the package can read it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the work
	 * the worker thread is doing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;

	public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.action.CANCEL";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio273882_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio273882_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) &&
						!"".equals(filename)) {
					playlist = loadFromFile(filename, maxAgeMillisecs);

					// If cancelled, even a loaded playlist is dropped: currentPlaylist stays as it
					// was and an ERROR broadcast with CANCELLED_LOADING goes out.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {

								Intent b = new Intent();    	
								b.setAction(PLAYLIST_LOADED);
								b.addCategory(Intent.CATEGORY_DEFAULT);

								// The status stays FRESH, as loadFromFile set it.
								currentPlaylist = playlist;

								b.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(b);
							}
						} else {
							Intent b = new Intent();    	
							b.setAction(PLAYLIST_NOT_LOADED);
							b.addCategory(Intent.CATEGORY_DEFAULT);

							// EXTRA_STATUS gives the reason set by loadFromFile: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING if the loader was cancelled while opening.
							b.putExtra(EXTRA_STATUS, status.name());
							b.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(b);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Resources resources;

				// Read the shared field once so that a call to setCurrentPlaylist during the
				// expansion cannot change the playlist being used.
				final Playlist p = currentPlaylist;
				final String playlistId;

				if (p != null) {
					playlistId = p.id;

					// The caller must supply all four ids, since getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; when the flag is set, savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterCreating = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError((String) null, p.id);
						return;
					} else {
						if (p != null) {
							resources = getResources();
							if (resources != null) {
								// Stored in the field before expand runs so that a cancel arriving
								// on the main thread can reach it.
								expander = new Playlist.PlaylistExpander(p.id, p.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The expander starts from the four offsets of the current
									// playlist.
									expander.fileOffset = p.fileOffset;
									expander.titleOffset = p.titleOffset;
									expander.descriptionOffset = p.descriptionOffset;
									expander.trackTypeOffset = p.trackTypeOffset;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}  
					}

					// A cancelled expansion throws away its result and leaves currentPlaylist
					// unchanged.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError((String) null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {

								Intent b = new Intent();    	
								b.setAction(PLAYLIST_EXPANDED);
								b.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								sendBroadcast(b);
							}

							// Saving happens after the EXPANDED broadcast, so listeners see
							// EXPANDED first and then PLAYLIST_SAVED or ERROR.
							if (saveAfterCreating) {
								savePlaylist(playlist, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError((String) null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError((String) null, (String) null);						
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel itself was already applied in onStartCommand; the queued copy has
				// nothing left to do.
				return;
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the write can finish, while an expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {			
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {			
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before they are queued behind running work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {			
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {			
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; on success it sets SAVED and sends
	 * PLAYLIST_SAVED, and on IOException it sets ERROR_SAVING and sends ERROR.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field; while the status is SAVING, onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent b = new Intent();    	
					b.setAction(PLAYLIST_SAVED);
					b.addCategory(Intent.CATEGORY_DEFAULT);

					b.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(b);					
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
	 * commit writes the change synchronously, so a readStatus call made just afterwards in another
	 * component already sees the new value.
	 */
	private void setStatus(final PlaylistStatus s) {				
		status = s;

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS, s.name());
				prefsEditor.commit();	
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent b = new Intent();    	
		b.setAction(ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);

		b.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			b.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(b);
	}

	/**
	 * Returns the loaded playlist only when the loader neither failed nor was cancelled and its
	 * timestamp is within maxAgeMillisecs; in every other case it returns null and records why in
	 * the status.
	 */
	private Playlist loadFromFile(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taking now before the load means the time the load takes does not add to the
				// age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// If the loader was cancelled during open, status stays LOADING and null is
				// returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					// Example: with the default 86,400,000 ms and a timestamp 90,000,000 ms old,
					// age exceeds the limit and the result is STALE; a timestamp later than now
					// gives a negative age and is also STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException for
	 * a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(STATUS)) {
			s = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	static void setCurrentPlaylist(final Playlist p) {		
		currentPlaylist = p;
	}

	/**
	 * These helpers read the stored status, so they report the last recorded state whether or not
	 * the service is running.
	 */
	static boolean isExpanding(final ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


}
