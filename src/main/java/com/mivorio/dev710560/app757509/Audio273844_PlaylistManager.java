/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches on the LOAD, EXPAND or SAVE action. Each step
 * records a PlaylistStatus both in a field and in a private SharedPreferences file, so other
 * components can poll it through the static helpers. A successful load or expansion is kept in a
 * static playlist that EXPAND reads as its source and SAVE writes out. CANCEL is acted on in
 * onStartCommand, so it can flag work that is already running.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273844_PlaylistManager extends IntentService {
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status;
	/**
	 * Only onStartCommand sets this flag, and only to true, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance. It is set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio273844_PlaylistManager() {
		super("Audio273844_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only for a fresh, completed load; otherwise it returns null with the
	 * status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load that throws nothing
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String pathAndFilename, final long maxAgeMillis) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore == null)
			return null;

		try {
			// The time is taken before the load, so the age is measured from when the request
			// started.
			final long now = System.currentTimeMillis();
			fileStore.load(this, pathAndFilename);
			if (!fileStore.isCancelled() && !fileStore.isFailed()) {
				final long timeSinceLastModified = now - fileStore.timestamp;
				// A maxAgeMillis of zero or less turns off the age check, and a modification time
				// in the future counts as stale. Example: with the default of one day, a file
				// changed 2 hours ago is FRESH, and one changed 30 hours ago is STALE.
				if (maxAgeMillis <= 0 || (timeSinceLastModified >= 0 && timeSinceLastModified <= maxAgeMillis)) {
					playlist = fileStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (fileStore.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus stored, so any component with a context can query it. It
	 * returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = context.getSharedPreferences("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager",
																 Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name goes straight to ERROR_SAVING, and so does an
	 * IOException. Only a successful save returns early, after the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String pathAndFilename) {
		if (playlist != null && pathAndFilename != null && !"".equals(pathAndFilename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null)
				return;
			try {
				fileStore.save(this, pathAndFilename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager"
						 		 + ".broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev710560.app757509." + "PlaylistManager.extra.FILENAME", pathAndFilename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pathAndFilename, null);
	}

	/**
	 * commit() writes synchronously, so a receiver that reacts to the broadcast sent next reads
	 * the new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences p = getSharedPreferences("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager",
														 Context.MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	/**
	 * The extra carries the status field's current name, so callers call setStatus first. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String pathAndFilename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager" + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app757509." + "PlaylistManager.extra.STATUS", status.name());
		if (pathAndFilename != null)
			intent.putExtra("com.mivorio.dev710560.app757509." + "PlaylistManager.extra.FILENAME", pathAndFilename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev710560.app757509." + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * This helper and the two below read the stored status, not this instance's field, so they
	 * work from outside the service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running loader is marked CANCELLED unless a save is under way, because fileStore also
	 * holds the saver. A running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileStore != null
		&& fileStore.isRunning()) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one intent at a time in arrival
		// order.
		if (intent != null) {
			final String action = intent.getAction();
			if (("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager" + ".action.LOAD").equals(action)) {
				// LOADING is stored before any work starts. The maximum age defaults to one day
				// when the extra is missing.
				setStatus(PlaylistStatus.LOADING);
				final String pathAndFilename = intent.getStringExtra("com.mivorio.dev710560.app757509." + "PlaylistManager"
																+ ".extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app757509." + "PlaylistManager"
																+ ".extra.MAX_AGE_MILLISECS",
															  DateUtils.DAY_IN_MILLIS);
				if (pathAndFilename != null && !"".equals(pathAndFilename)) {
					final Playlist playlist = loadPlaylist(pathAndFilename, maxAgeMillis);
					// Any cancel flag wins over the result, so a playlist that loaded in spite of
					// a cancel is dropped and CANCELLED_LOADING is reported.
					if (cancelled || (fileStore != null && fileStore.isCancelled())
					||   (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pathAndFilename, null);
					} else if (playlist != null) {
						// Broadcast the loaded playlist.
						if (playlist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager"
									 				+ ".broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers can
							// read it with getCurrentPlaylist. The status stays FRESH, as set by
							// loadPlaylist.
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev710560.app757509." + "PlaylistManager.extra.FILENAME",
									  			  pathAndFilename);
							sendBroadcast(resultIntent);
						}
					} else {
						// Broadcast that the playlist could not be loaded.
						final Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager"
											   + ".broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING after a cancel that threw nothing.
						resultIntent.putExtra("com.mivorio.dev710560.app757509." + "PlaylistManager.extra.STATUS",
											  status.name());
						resultIntent.putExtra("com.mivorio.dev710560.app757509." + "PlaylistManager.extra.FILENAME",
											  pathAndFilename);
						sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathAndFilename, null);
				}
			} else if (("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager" + ".action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works from whatever playlist the last LOAD or EXPAND left in the
				// static field.
				final Playlist src = currentPlaylist;
				if (src != null) {
					final String playlistId = src.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesRes = intent.getIntExtra("com.mivorio.dev710560.app757509." + "PlaylistManager"
															+ ".extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("com.mivorio.dev710560.app757509." + "PlaylistManager"
															+ ".extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra("com.mivorio.dev710560.app757509." + "PlaylistManager"
																	 	 	+ ".extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesRes = intent.getIntExtra("com.mivorio.dev710560.app757509." + "PlaylistManager"
															+ ".extra.TRACK_TYPES_RES_ID", 0);
					final String pathAndFilename = intent.getStringExtra("com.mivorio.dev710560.app757509." + "PlaylistManager"
															   + ".extra.FILENAME");
					boolean saveToFile = false;
					// Only an empty name turns off saving. A missing name still reads the flag,
					// and savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(pathAndFilename)) {
						saveToFile = intent.getBooleanExtra("com.mivorio.dev710560.app757509." + "PlaylistManager"
															+ ".extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checking for a cancel before reading resources skips the whole expansion
					// once CANCEL has arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					} else if (src != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(src.id, src.title);
							if (expander != null) {
								// The four string arrays are read from the resource ids in the
								// intent, and the source playlist's title, description, type and
								// track type settings are copied onto the expander.
								final String[] sourceFiles = r.getStringArray(filesRes);
								final String[] names = r.getStringArray(titlesRes);
								final String[] descriptions = r.getStringArray(descriptionsRes);
								final String[] trackTypes = r.getStringArray(trackTypesRes);
								expander.titleSource = src.titleSource;
								expander.descriptionSource = src.descriptionSource;
								expander.typeSource = src.typeSource;
								expander.trackTypeSource = src.trackTypeSource;
								playlist = expander.expand(sourceFiles, names, descriptions, trackTypes).build();
							}
						}
					}
					// The cancel flags are checked again after expansion and win over a built
					// playlist.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast the expanded playlist.
						if (playlist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager"
									 				+ ".broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast.
							// Saving comes after it, so PLAYLIST_EXPANDED is sent before
							// PLAYLIST_SAVED, and the status moves from EXPANDED to SAVING to
							// SAVED.
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev710560.app757509." + "PlaylistManager.extra.PLAYLIST_ID",
									  			  playlist.id);
							sendBroadcast(resultIntent);
						}
						if (saveToFile) {
							savePlaylist(playlist, pathAndFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager" + ".action.SAVE").equals(action)) {
				// Writes out the static playlist. savePlaylist sets SAVING again, then SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String pathAndFilename = intent.getStringExtra("com.mivorio.dev710560.app757509." + "PlaylistManager"
						+ ".extra.FILENAME");
				savePlaylist(currentPlaylist, pathAndFilename);
			} else if (("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager"
					   + ".action.CANCEL").equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread when the intent arrives, before it is queued. That lets
		// CANCEL flag the loader and expander while the worker is busy. The CANCEL intent is still
		// passed to super.onStartCommand afterwards.
		if (intent != null) {
			if (("com.mivorio.dev710560.app757509." + "Audio273844.PlaylistManager" + ".action.CANCEL")
					.equals(intent.getAction())) {
				cancelled = true;
				if (fileStore != null)
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
