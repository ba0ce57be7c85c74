/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast that carries the filename or playlist id. The last
 * loaded or expanded playlist is kept in a static field, so a later expand or save request works
 * on it. Every status change goes both to a volatile field and to shared preferences, so other
 * components can poll progress through the static readStatus helpers. A cancel request is handled
 * in onStartCommand on the main thread, which flags the running loader or expander so the worker
 * sees it once its call returns.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273895_PlaylistManager extends IntentService {

    /**
     * Keeps reference to currently loaded playlist in memory.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Static, so it outlives this service instance; it is replaced only after a successful load or
     * expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Mirrors the last value written by setStatus. It is volatile because the worker thread writes
     * it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared, so it stays true for every later request
     * handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio273895_PlaylistManager() {
        super("Audio273895_PlaylistManager");
    }

    /**
     * Shared by setStatus and readStatus. The stored value is a PlaylistStatus constant name.
     */
    static final String STATUS_PREFS_NAME = "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager";
    static final String STATUS_PREFS_KEY = "STATUS";
    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
            String sName = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(sName);
        }
        return s;
    }

    /**
     * These helpers read the persisted status, so they report the last state written even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //<editor-fold desc="Overridden/interface methods">
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any status change or broadcast.
        if (intent == null) {
            // we don't know what to do with the intent
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist loaded = null;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null filename gives an error broadcast with no filename extra. An empty one
            // includes "" as the filename.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                loaded = loadPlaylist(filename, maxAgeMillis);
                // All three cancel signals are checked after loading returns. A cancel overrides
                // whatever status loadPlaylist set, and the playlist is not stored even if it
                // loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // send broadcast of what happened
                    if (loaded != null) {
                        Intent b = new Intent();
                        b.setAction(BROADCAST_PLAYLIST_LOADED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so receivers that
                        // call getCurrentPlaylist see the new one. The status stays FRESH as set
                        // by loadPlaylist.
                        setCurrentPlaylist(loaded);
                        b.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(b);
                    } else {
                        Intent b = new Intent();
                        b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, for example STALE when the file
                        // is older than maxAgeMillis.
                        b.putExtra(EXTRA_STATUS, status.name());
                        b.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(b);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the in-memory playlist. With none loaded, it falls through to
            // ERROR_EXPANDING and the broadcast has no playlist id.
            final Playlist playlistToExpand = getCurrentPlaylist();
            String playlistId = null;
            Playlist expanded = null;
            if (playlistToExpand != null) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                playlistId = playlistToExpand.id;
                // All four resource ids must be supplied. With the default 0, getStringArray
                // throws Resources.NotFoundException.
                final int locationsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int namesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // An empty filename turns off saving. A null filename with the flag set still
                // gives true, and savePlaylist then rejects it and broadcasts ERROR_SAVING.
                final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This snapshot lets the outcome check below tell a cancel that came before
                // expansion, which is already broadcast, from one that arrives during it.
                final boolean cancelledBeforeExpand = cancelled;
                if (cancelledBeforeExpand) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else {
                    if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand runs, so a cancel from
                            // onStartCommand can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String[] urls = resources.getStringArray(locationsResId);
                                final String[] names = resources.getStringArray(namesResId);
                                final String[] descriptions = resources.getStringArray(descrResId);
                                final String[] types = resources.getStringArray(typesResId);
                                // Metadata that the constructor does not take is copied from the
                                // source playlist before build().
                                expander.author = playlistToExpand.author;
                                expander.info = playlistToExpand.info;
                                expander.annotation = playlistToExpand.annotation;
                                expander.image = playlistToExpand.image;
                                expanded = expander.expand(urls, names, descriptions, types).build();
                            }
                        }
                    }
                }

                // send broadcast for what happened
                if (cancelledBeforeExpand) {
                    // the cancellation was already broadcast above
                } else if (cancelled || (expander != null && expander.isCancelled())) {
                    // A cancel during expansion discards the result, even when build() returned a
                    // playlist, and leaves the current playlist unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent b = new Intent();
                    b.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the optional save, so savePlaylist writes the expanded
                    // playlist. The status then moves from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    setCurrentPlaylist(expanded);
                    b.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    sendBroadcast(b);

                    if (saveAfter) {
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    // broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when expanded is null, for example when getResources() returned
                    // null.
                    broadcastError(null, playlistId);
                }
            } else {
                // send error, EXTRA_PLAYLIST_ID = playlistId
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no filename, savePlaylist sets ERROR_SAVING and
            // broadcasts an error.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the cancel reaches work
        // already in progress instead of waiting behind it. The call to super still queues the
        // cancel intent, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader left from a save is not cancelled while the status is SAVING. A loader from a
        // load request is cancelled only if it has not finished.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    //</editor-fold>

    //<editor-fold desc="Private Instance Methods">
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null on cancel, failure, staleness or a missing file, and each case leaves a
        // different status.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Taken before loading, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                playlist = null;
                // A cancel leaves the status at LOADING. onHandleIntent then replaces it with
                // CANCELLED_LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                long age = now - loader.timestamp;
                // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which
                // exceeds maxAge, so the result is STALE. A timestamp in the future gives a
                // negative age and is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass. The order lets a missing file be reported as NOT_FOUND instead of
            // ERROR_LOADING.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so onDestroy sees this loader with status SAVING and leaves
            // it alone.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here skips the error tail below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist or filename is invalid, or when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is already stored when any following
     * broadcast is received and readStatus is called.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always sent. The filename and playlist id are added only when they are
     * not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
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
    //</editor-fold>

    //<editor-fold desc="Public constants">
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";

    //</editor-fold>

}
