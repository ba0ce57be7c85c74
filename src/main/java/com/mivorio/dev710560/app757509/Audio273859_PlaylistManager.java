/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, each
 * chosen by the action of the incoming intent, and reports each outcome by broadcast. Progress is
 * kept in a PlaylistStatus that setStatus writes both to the status field and to a private
 * SharedPreferences file, so other components can poll it through the static getStatus helpers
 * without binding to the service. A successful load or expand replaces the shared static current
 * playlist, which a later EXPAND starts from and a later SAVE writes out. A CANCEL intent is
 * handled on the main thread before it is queued, and it flags the loader and expander that the
 * worker is using.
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

public class Audio273859_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and expander that the worker thread is using are volatile because onStartCommand
	 * and onDestroy run on the main thread and read them to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent on the main thread, and checked by the worker after loading and both
	 * before and after expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared across the process through getCurrentPlaylist and setCurrentPlaylist, and replaced by
	 * this service only after a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;

	public Audio273859_PlaylistManager() {
		super("Audio273859_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, the file is stale, missing or unreadable. On
	 * cancel the status is not changed here; on failure it is set to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long now;
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null)
			return null;

		try {
			// The time is taken before the load, so the age is measured from when the load began.
			now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// The caller spots this case through playlistLoader.isCancelled() and sets
			// CANCELLED_LOADING.
			if (playlistLoader.isCancelled())
				return null;
			if (playlistLoader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = now - playlistLoader.timestamp;
			// A maxAge of zero or less turns the age check off, and a negative age (a timestamp
			// later than now) also counts as stale. Example: with maxAge 86400000, a file stamped
			// 90000000 ms ago is STALE and one stamped 3600000 ms ago is FRESH. A stale file
			// leaves playlist null.
			if (maxAge > 0 && (age < 0 || age > maxAge))
				setStatus(PlaylistStatus.STALE);
			else {
					playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its parent IOException, so a missing file is
			// told apart from a read error.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus pbStatus = PlaylistStatus.UNKNOWN;
		// The preferences name and STATUS key must match those in setStatus, because this static
		// reader and that writer share the status only through them.
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains("STATUS")) {
				// The stored text is an enum constant name written by setStatus, so valueOf turns
				// it back into the same constant. With no STATUS key, the result stays UNKNOWN.
				String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				pbStatus = PlaylistStatus.valueOf(s);
			}
		return pbStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
			// A missing playlist or a null or empty filename fails at once with ERROR_SAVING and
			// an ERROR broadcast carrying whatever filename was given.
			if (playlist == null || filename == null || "".equals(filename)) {
				// Something went wrong
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		setStatus(PlaylistStatus.SAVING);

		// The loader is stored in the shared field so onDestroy can see it, and onDestroy does not
		// cancel it while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null)
			return;

		try {
			playlistLoader.save(this, filename);
			// SAVED is set only after save returns without an IOException, and the PLAYLIST_SAVED
			// broadcast then carries the filename.
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);

			sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor e = settings.edit();
			if (e != null) {
				e.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a getStatus call made after setStatus returns
				// reads the new value.
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra always holds whatever setStatus stored last, so callers set the error
		// status before calling this; filename and playlist id are added only when non-null.
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, which can be left over from an earlier run of the
	 * service, because it outlives the instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not flagged while saving, so a save in progress is not cancelled here; the
		// expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// the worker is still busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent matches no action for it, so it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
				// MAX_AGE defaults to 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					// Something went wrong
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as CANCEL arrived is dropped rather than published.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					   	(playlistExpander != null && playlistExpander.isCancelled())) {
						// Load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before PLAYLIST_LOADED goes out, so
							// receivers calling getCurrentPlaylist see the new one; the status
							// stays FRESH from loadPlaylist.
							currentPlaylist = playlist;
							intentLoaded.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(intentLoaded);
						}
					} else {
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						intentNotLoaded.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
						intentNotLoaded.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(intentNotLoaded);
					}
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				boolean saveAfterExpanding;
				final String filename;
				if (playlist != null) {
					// The id is kept apart because playlist may be set to null below, and the
					// error broadcasts still need it.
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
					// This needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty. A
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
					Resources res;
					// A cancel that arrived before expanding starts ends the request here, without
					// building an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist == null || (res = getResources()) == null) {
						playlist = null;
					} else {
						// The expander is stored in the field first, so a CANCEL on the main
						// thread can reach it while expand runs; artist, album, genre and image
						// are copied from the current playlist.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.artist = playlist.artist;
							expander.album = playlist.album;
							expander.genre = playlist.genre;
							expander.image = playlist.image;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					}
					// This is checked again after expanding, so a cancel during expand discards
					// the result and keeps the old current playlist.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Expand was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Expand was successful
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before
							// PLAYLIST_EXPANDED is sent, and any save that follows writes this
							// expanded version.
							currentPlaylist = playlist;
							intentExpanded.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intentExpanded);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {							// Something went wrong
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {								// Something went wrong
					// With no current playlist to expand, the ERROR broadcast carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273859.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
				// This saves whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left.
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or no
				// filename.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
}
