/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the resulting playlist in a static field that the app reads, and reports each outcome
 * by broadcast. Every step records a status both in a volatile field and in private
 * SharedPreferences, so other components can query progress through the static getStatus helpers
 * without binding. A CANCEL action is handled on the main thread in onStartCommand: it flags
 * cancellation and stops the active loader or expander so the running request can notice. EXPAND
 * and SAVE work on whatever currentPlaylist holds, so a successful LOAD or EXPAND must come first.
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

public class Audio273897_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it, while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, and kept so a main-thread cancel can reach the instance
	 * that is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance; LOAD and EXPAND set it and EXPAND and SAVE read
	 * it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// IntentService for loading, expanding and saving playlists.
	public Audio273897_PlaylistManager() {
		super("Audio273897_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}	

	@Override
	public void onDestroy() {
		// Be nice and put the loader into a non-running state - unless we're saving which
		// should never be interrupted once started.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The CANCEL check runs here, before queueing, because onHandleIntent would only see it
		// after the current request finished; super still queues it, and onHandleIntent ignores
		// it.
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if(expander != null) { expander.cancel(); }
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000·60·60·24 = 86,400,000 ms, one day; zero or less
				// disables the age check.
				long maxCacheTimeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxCacheTimeMillisecs);
					// The cancellation check comes before the null check, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					} else {
						// Loaded the playlist.
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getCurrentPlaylist; the status stays FRESH.
							Audio273897_PlaylistManager.currentPlaylist = playlist;
							i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
				}
			} else if("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if(playlistToExpand != null) {
					String playlistToExpandId = playlistToExpand.id;
					// Each resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so senders must supply all four.
					int filesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
					boolean saveUponComplete = false;
					// A null filename passes this test, so the save flag is still read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if("".equals(filename) == false) {
						saveUponComplete = intent.getBooleanExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					final Playlist expandedPlaylist = expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					// expandPlaylist has already broadcast its own error when cancellation was
					// flagged before it started.
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported by expandPlaylist.
					} else if(cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistToExpandId);
					} else if(expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistToExpandId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(i);
						}
						// The save follows the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if(saveUponComplete) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager.action.CANCEL".equals(action)) {			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxCacheTimeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so age = now − loader.timestamp; with a
				// timestamp 2 hours old and the one-day limit the load is FRESH, and at 2 days old
				// it is STALE and null is returned.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if((loader.isCancelled() || loader.isFailed()) == false) {
					long loadToNowDiffTime = now - loader.timestamp;
					// If max age of zero or negative - ignore cache time.
					if(maxCacheTimeMillisecs <= 0L || (loadToNowDiffTime >= 0L && loadToNowDiffTime <= maxCacheTimeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.isFailed()) {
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

	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist playlistExpanded = null;
		// playlist.id is read before the null check; the only caller passes a non-null playlist.
		if(cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError((String)null, playlist.id);
		} else if(playlist != null) {
			Resources res = getResources();
			if(res != null) {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if(expander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] types = res.getStringArray(trackTypesResId);
					expander.author = playlist.author;
					expander.info = playlist.info;
					expander.annotation = playlist.annotation;
					expander.image = playlist.image;
					// The four resource arrays are passed to the expander in order: files, titles,
					// descriptions, types.
					playlistExpanded = expander.expand(files, titles, descriptions, types).build();
				}
			}
		}
		return playlistExpanded;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping this playlist replaces the field, and status is SAVING, so
			// onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so getStatus in another component sees the new value as
		// soon as this returns.
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra is whatever the caller set just before, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) { i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename); }
		if(playlistId != null) { i.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		sendBroadcast(i);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving here, as it does in isLoading.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev710560.app757509.Audio273897.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException on a name that is not a constant; only
			// setStatus writes this key, using name().
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
}
