/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through a broadcast. The current PlaylistStatus is kept in the status
 * field and also written to private shared preferences, so other components can query it through
 * the static getStatus, isLoading, isSaving and isExpanding helpers without a reference to the
 * service. The result of a successful LOAD or EXPAND goes into the static currentPlaylist, which
 * EXPAND and SAVE then read, so one of them (or setCurrentPlaylist) has to run first. CANCEL is
 * caught in onStartCommand on the main thread as soon as it arrives; it sets the volatile flags
 * that onHandleIntent checks after each load or expansion.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio273865_PlaylistManager extends IntentService {

    /**
     * Actions matched in onHandleIntent; CANCEL is also handled in onStartCommand, so it takes
     * effect while an earlier intent is still being processed.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.action.CANCEL";

    /**
     * The four *_RES_ID extras carry string-array resource ids read by EXPAND, and EXTRA_STATUS
     * carries a PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; LOADED and SAVED carry EXTRA_FILENAME,
     * EXPANDED carries EXTRA_PLAYLIST_ID, and NOT_LOADED and ERROR carry EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.ERROR";

    public static final String PREFERENCE_FILE = "com.mivorio.dev710560.app757509.Audio273865.PlaylistManager";
    public static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives the service instance; it is replaced only after a
     * successful LOAD or EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The volatile fields are written on the worker thread and read or changed from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the latest loader, whether for loading or saving, so a cancel or onDestroy can reach
     * it; it is replaced by each operation and never cleared.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; LOAD and EXPAND both check it after their work, and EXPAND also
     * checks it before starting.
     */
    private volatile boolean cancelled;

    /**
     * Returns null on any failure. Status becomes NOT_FOUND, ERROR_LOADING or STALE, or stays
     * unchanged when the loader ends cancelled; FRESH only on success.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The clock is read before loading, so the age is measured against the moment the
            // request began rather than after a slow read.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load gives no playlist.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A non-positive maximum age accepts a playlist of any age.
            long age = now - loader.timestamp;
            // With the default of 86400000 ms, a file stamped 90000000 ms ago gives an age above
            // the limit and is rejected as STALE; a timestamp in the future gives a negative age
            // and is rejected as well.
            if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            newPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return newPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * status moves to SAVING, a loader wrapping the playlist writes the file, and the method ends
     * with SAVED plus a SAVED broadcast, or with ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;

        }
        setStatus(PlaylistStatus.SAVING);

        // The loader is stored in the shared field; onDestroy leaves it alone while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREFERENCE_STATUS))
                retval = PlaylistStatus.valueOf(pref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    /**
     * commit writes synchronously, so the new status is persisted before the caller goes on to
     * broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(PREFERENCE_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Always includes the current status so receivers can tell which failure happened; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * EXPANDING counts as expanding, loading and saving, so all three queries return true during
     * an expansion.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio273865_PlaylistManager() {
        // The name is the one IntentService gives its worker thread.
        super("Audio273865_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread for each intent before it is queued, which lets CANCEL mark the
     * loader and expander cancelled while onHandleIntent is still busy. The CANCEL intent is still
     * passed on to super, and its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, but a running or pending load is cancelled; the
        // expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Processes one intent at a time on the worker thread; results go out only as broadcasts and
     * the persisted status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day, 86400000 ms.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after loadPlaylist returns, so a cancel wins even
                    // over a successful load. The new playlist is then dropped and currentPlaylist
                    // keeps its old value. A cancelled expander still held from an earlier EXPAND
                    // also counts here.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only here, once cancellation has been
                            // ruled out.
                            currentPlaylist = newPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist set, for example STALE or
                        // NOT_FOUND.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from four parallel string-array resources and gives it the
                // id, title and playback settings of the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist oldPlaylist = getCurrentPlaylist();

                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    Playlist newPlaylist = null;

                    // Each id must name an existing string-array resource, because all four are
                    // passed to getStringArray.
                    final int itemsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion happens only when the flag is true and the filename
                    // is not the empty string.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the expansion started ends the request without
                    // reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the shared field so onStartCommand and
                            // onDestroy can cancel it during expand.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] items = resources.getStringArray(itemsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // These settings are copied so the expanded playlist keeps the
                                // wrapping and filtering behaviour of the playlist it replaces.
                                expander.usePlaybackWrapper = oldPlaylist.usePlaybackWrapper;
                                expander.upnpWrapFlags = oldPlaylist.upnpWrapFlags;
                                expander.shoutcastWrap = oldPlaylist.shoutcastWrap;
                                expander.filterNonMediaFiles = oldPlaylist.filterNonMediaFiles;
                                Playlist expandedPlaylist = expander.expand(items, titles, descriptions, trackTypes).build();
                                newPlaylist = expandedPlaylist;
                            }
                        }
                    }

                    // As in LOAD, a cancel during expansion drops the result and leaves the old
                    // currentPlaylist in place.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // EXPANDED is set and broadcast first; if a save follows, the status then
                        // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist was loaded or expanded last; if there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

}
