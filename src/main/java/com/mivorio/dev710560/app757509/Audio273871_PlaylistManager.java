/*
 * Handles load, expand and save requests for a Playlist, one at a time on the IntentService worker
 * thread, and keeps the latest loaded or expanded playlist in a static field that other classes in
 * the package read. Every step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so the static helpers can report progress from any ContextWrapper. Outcomes
 * are sent as broadcasts carrying the filename, the status or a playlist id. A CANCEL request is
 * acted on in onStartCommand on the main thread: it sets a flag and stops the current loader or
 * expander, and the worker checks for this after each long step. EXPAND reads its content arrays
 * from resources by id and can then save the result through the same save path that SAVE uses.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Playlists on a background thread and broadcasts the results of each operation.
 */
public class Audio273871_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * replaces it; each load and each save installs a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request; the LOAD and EXPAND branches read it after their long steps,
     * and nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read it for the STATUS
     * extra, and onDestroy uses it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * LOAD and EXPAND replace this on success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public Audio273871_PlaylistManager() {
        super("Audio273871_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable or stopped by the loader. Status is
     * then NOT_FOUND, STALE, ERROR_LOADING or, when cancelled, still LOADING.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist result = null;

        //Kept in a field so that a cancel request can stop the loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long loadStartTimeMillis = System.currentTimeMillis();
                // A missing file throws FileNotFoundException and maps to NOT_FOUND below; any
                // other IOException maps to ERROR_LOADING.
                loader.load(this, playlistFileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    //A saved playlist older than maxAgeMillis is reported as stale instead of being read.
                    long age = loadStartTimeMillis - loader.timestamp;
                    // With the default of 86400000 ms, a playlist stamped 25 hours before the load
                    // began has age 90000000 and is STALE; a timestamp later than the start
                    // (negative age) is stale too, and maxAgeMillis of zero or less turns the
                    // check off.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the value that setStatus persisted, so it works without a service instance, and
     * returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Writes through a new loader that wraps the playlist, then broadcasts PLAYLIST_SAVED with the
     * filename; a null playlist, a null or empty filename, or an IOException each end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveOk = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a later cancel or onDestroy acts on this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saveOk = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saveOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then persists the name with commit(), which writes synchronously, so
     * getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Uses the current status for the STATUS extra, so callers set the status before calling; the
     * filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String originalPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
        }

        if (originalPlaylistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistId);
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status rather than the field, so code outside the service
     * can call them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            //A save in progress is left to finish.
            if (loader != null && loader.isRunning()) {
                //Just set the stop flag if we're reading/writing.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        //Stop expanding regardless.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Invoked on the worker thread with each queued request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see activity
                // even when the request turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Any of three cancel sources (the service flag, the loader state or an
                    // expander left from an earlier EXPAND) sends CANCELLED_LOADING instead of a
                    // result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                //Let receivers know we have a new Playlist to work with.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The field is set before the broadcast goes out, so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                                        playlistFileName);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            //Failed to load it - broadcast an event.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                            // ERROR_LOADING, so receivers can tell why nothing loaded.
                            broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                                    playlistFileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        //Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                }
                else {
                    //No filename provided to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever LOAD or an earlier EXPAND left in the static field.
                Playlist playlistToExpand = currentPlaylist;
                boolean saveAfterExpanding = false;
                String originalPlaylistId = null;
                String playlistFileName = null;
                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    originalPlaylistId = playlistToExpand.id;

                    // Absent ids default to 0, which is not a valid resource id, so getStringArray
                    // below would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    playlistFileName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so saving can be requested with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(playlistFileName)) {
                        //Set whether to save the expanded Playlist.  If no filename to save it to, don't try to save it.
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
                            //NOTE: Expander is kept in a field so that a cancel request can stop it.
                            if (expander != null) {
                                String[] contentFileNames = resources.getStringArray(filesResId);
                                String[] contentTitles = resources.getStringArray(titlesResId);
                                String[] contentDescriptions = resources.getStringArray(descriptionsResId);
                                String[] contentTrackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits the source's options, attributes,
                                // flags and extras; only the id and title go to the constructor.
                                expander.options = playlistToExpand.options;
                                expander.attributes = playlistToExpand.attributes;
                                expander.flags = playlistToExpand.flags;
                                expander.extras = playlistToExpand.extras;
                                expandedPlaylist = expander.expand(contentFileNames, contentTitles,
                                        contentDescriptions, contentTrackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes priority over a result: a playlist built just before the
                    // cancel is dropped, and currentPlaylist keeps the unexpanded one.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            //Let receivers know we have a new Playlist to work with.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so the status then moves to
                        // SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    }
                    else {
                        // Reached when getResources returned null, which leaves expandedPlaylist
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    //No Playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.action.SAVE".equals(action)) {
                //Save the current playlist's data to the filename specified.
                setStatus(PlaylistStatus.SAVING);
                String playlistFileName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
                // Saves currentPlaylist as it stands; a null playlist or a missing filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFileName);
            }
            else if ("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.action.CANCEL".equals(action)) {
                //Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start before super queues the intent, so a cancel
        // takes effect while a load or expand is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.action.CANCEL".equals(action)) {
                //Stop loading or expanding the current playlist.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy above.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
