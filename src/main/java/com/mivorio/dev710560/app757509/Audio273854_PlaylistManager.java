/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome both as a broadcast and as a status name stored in shared preferences.
 * onHandleIntent dispatches by action: load reads a file through a PlaylistLoader and checks its
 * age, expand builds a new playlist from string-array resources through a PlaylistExpander, and
 * save writes the current playlist. The static currentPlaylist is shared between requests: a
 * successful load or expansion replaces it, and expand and save act on whatever was last placed
 * there. Cancel arrives through onStartCommand on the main thread, which sets volatile flags and
 * loader or expander state that the worker checks after each step.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273854_PlaylistManager extends IntentService {
    // Actions the service handles
    public static final String ACTION_LOAD =
            "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.ERROR";

    // Parameters for ACTION_LOAD
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent it defaults to 24 hours (86,400,000 ms), and a value of zero or
     * below turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Parameters for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honored when the filename extra is not the empty string; a missing filename leaves the
     * flag set, and savePlaylist then rejects the null name with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Parameters used in broadcasts
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";

    // SharedPreferences for retaining playlist load/expand/save status
    public static final String PREFERENCES_NAME =
            "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager";
    /**
     * Key under which updateStatus stores the enum name and from which getStoredStatus parses it
     * back with valueOf.
     */
    public static final String STATUS = "STATUS";

    // Currently selected playlist
    private static Playlist currentPlaylist = null;

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flag set when cancelling
    private volatile boolean cancelled;

    // Playlist storage and expander
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Both fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread to cancel in-flight work.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audio273854_PlaylistManager() {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Audio273854_PlaylistManager");
    }

    /**
     * Returns a playlist only when the file loads without cancel or failure and is fresh;
     * otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status
     * unchanged on cancel. A stale file is read but still yields null. Example: maxAgeMillis
     * 86,400,000 and a file stamped 90,000,000 ms before now gives STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // A new loader per call, kept in the field so onStartCommand and onDestroy can mark it
        // cancelled while it reads.
        storage = new Playlist.PlaylistLoader();

        if (storage == null) {
            return null;
        }

        try {
            //
            // The file is to be loaded, so it must exist.  If there's a
            // problem, an exception is thrown.
            //
            long now = System.currentTimeMillis();

            // Because now is captured before this call, the time spent reading is not counted in
            // the file's age.
            storage.load(this, filename);

            // Returns null; a failure reported without an exception sets ERROR_LOADING. The caller
            // tells a cancel apart through storage.isCancelled().
            if(storage.isCancelled() || storage.isFailed()) {
                if(storage.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            //
            // A negative age means the device clock was changed since the
            // file was saved, so the file is treated as stale as well.
            //
            long fileAgeMillis = now - storage.timestamp;

            // With maxAgeMillis of zero or below the check is skipped and any loaded file counts
            // as fresh, even one with a future timestamp.
            if (maxAgeMillis > 0 &&
                    (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                // Playlist loaded but too old (or dated suspiciously)
                updateStatus(PlaylistStatus.STALE);
            }
            else {
                // Playlist loaded and not too old
                playlist = storage.getPlaylist(this);
                // FRESH is recorded only after getPlaylist returns, so a failure inside it leaves
                // the LOADING status set by the caller.
                updateStatus(PlaylistStatus.FRESH);
            }
        }
        catch (FileNotFoundException e) {
            // Playlist not found
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            // Playlist not loaded, some other error
            e.printStackTrace();
            // Reached for I/O failures other than FileNotFoundException, which the earlier catch
            // takes first since it is a subclass of IOException.
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Static, so the playlist outlives any one service instance and other classes in the package
     * can read or replace it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it moves status through SAVING to SAVED and sends
     * BROADCAST_PLAYLIST_SAVED with the filename, or to ERROR_SAVING with an error broadcast when
     * the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // The loader is stored in the field so a cancel can flag it, while onDestroy leaves it
        // alone as long as status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);

        if(storage == null) {
            return;
        }

        try {
            storage.save(this, filename);

            updateStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(Audio273854_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(Audio273854_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(savedIntent);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory copy that broadcastError and onDestroy read, and commits synchronously
     * to preferences so a getStoredStatus call made right after sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // Save internally so we don't have to access preferences
        status = newStatus;

        // Also save in shared preferences so app can grab it
        SharedPreferences preferences
                = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status field, so callers set the failure status with
     * updateStatus before calling this; otherwise the broadcast would carry the previous state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio273854_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio273854_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(Audio273854_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(Audio273854_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * Yields UNKNOWN when nothing has been stored yet; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(
                Audio273854_PlaylistManager.PREFERENCES_NAME,
                MODE_PRIVATE
        );

        if(preferences != null &&
                preferences.contains(Audio273854_PlaylistManager.STATUS)) {
            String status =
                    preferences.getString(Audio273854_PlaylistManager.STATUS,
                            PlaylistStatus.UNKNOWN.name());
            storedStatus = PlaylistStatus.valueOf(status);
        }

        return storedStatus;
    }

    /**
     * This and the next two helpers read preferences on each call, so they reflect the last
     * updateStatus even when no service instance is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = Audio273854_PlaylistManager.getStoredStatus(context);
        return (storedStatus == PlaylistStatus.SAVING
                || storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus =
                Audio273854_PlaylistManager.getStoredStatus(context);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audio273854_PlaylistManager.getStoredStatus(context) ==
                PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread: a load is marked cancelled but a save in progress is allowed to
     * finish, while any pending or running expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop any loading, but let a save finish
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop any expanding
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order, so load, expand and
     * save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (Audio273854_PlaylistManager.ACTION_LOAD.equals(action)) {
            // Set before reading extras so isLoadingOrExpanding reports true from the start of the
            // request.
            updateStatus(PlaylistStatus.LOADING);

            final String filename =
                    intent.getStringExtra(Audio273854_PlaylistManager.EXTRA_FILENAME);

            //
            // Default max age is 24 hours.
            //
            final long maxAgeMillisecs =
                    intent.getLongExtra(
                            Audio273854_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                            24 * 60 * 60 * 1000);

            // An empty filename is rejected before any loader is created, so the error broadcast
            // carries ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                // Load the playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancel is checked before the result, so a playlist that loaded before the cancel
                // arrived is discarded. A loader cancel returns null from loadPlaylist without
                // changing status, and this branch then records CANCELLED_LOADING.
                if(cancelled ||
                        (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // Tell the activity we loaded this playlist
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio273854_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers can fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent
                                .putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // Not found, stale or failed to load
                    Intent notLoadedIntent = new Intent();
                    // Only the filename and the status are sent, so receivers tell STALE,
                    // NOT_FOUND and ERROR_LOADING apart by EXTRA_STATUS.
                    notLoadedIntent.setAction(Audio273854_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(Audio273854_PlaylistManager.EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(Audio273854_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(notLoadedIntent);
                }
            }
        }
        else if (Audio273854_PlaylistManager.ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Reads the static into a local so a concurrent setCurrentPlaylist cannot swap the
            // playlist partway through the expansion.
            final Playlist playlist = currentPlaylist;

            if(playlist != null) {
                // Basic information for broadcasts
                final String playlistId = playlist.id;

                // Get arguments and array identifiers from intent
                final int filesResId =
                        intent.getIntExtra(Audio273854_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                // Each resource id defaults to 0 when its extra is missing, and 0 is passed
                // unchanged to getStringArray below.
                final int titlesResId =
                        intent.getIntExtra(Audio273854_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        Audio273854_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        Audio273854_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                        intent.getStringExtra(Audio273854_PlaylistManager.EXTRA_FILENAME);

                // Whether to save immediately after expanding.  Ignore if filename
                // is blank.
                boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(
                                        Audio273854_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                        false);

                // Initialize the playlist being expanded
                Playlist expandedPlaylist = null;

                // This flag is checked once before expansion starts; a cancel that arrives later
                // is caught by the check after expand returns.
                if(this.cancelled) {
                    // Cancelled expanding, go to CANCELLED_EXPANDING
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if(playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if(expander != null) {
                            //
                            // Fetch resource strings from passed-in identifiers
                            //
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypesString =
                                    res.getStringArray(trackTypesResId);

                            //
                            // Carry the original playlist's settings over to
                            // the expansion.
                            //
                            expander.mode = playlist.mode;
                            expander.settings = playlist.settings;
                            expander.options = playlist.options;
                            expander.extras = playlist.extras;

                            // Now expand the playlist and get the expanded playlist
                            expandedPlaylist = expander.expand(files,
                                    titles,
                                    descriptions,
                                    trackTypesString).build();
                        }
                    }
                }

                // If the user cancelled the expansion, consider that cancelled
                if(cancelled || (expander != null && expander.isCancelled())) {
                    // Checked after expand returns, so a cancel during expansion discards the
                    // result even when build produced a playlist.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    // Tell the activity we expanded this playlist
                    if (expandedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent
                                .setAction(Audio273854_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with load, the static playlist is replaced before the broadcast,
                        // which identifies it only by EXPANDED playlist id.
                        currentPlaylist = expandedPlaylist;
                        loadedIntent
                                .putExtra(Audio273854_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(loadedIntent);
                    }

                    if (saveAfterExpanding) {
                        // Runs on this worker thread after the EXPANDED broadcast, so the stored
                        // status ends as SAVED or ERROR_SAVING instead of EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // Expanding was not successful, broadcast error and leave.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            }
            else {
                //
                // Expanding was not successful, broadcast error and leave.  We
                // don't have a playlist to expand.
                //
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                // No playlist exists here, so the error broadcast carries neither filename nor
                // playlist id.
                broadcastError(null, null);
            }
        }
        else if (Audio273854_PlaylistManager.ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing filename leads savePlaylist to replace this
            // SAVING with ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(
                            Audio273854_PlaylistManager.EXTRA_FILENAME));
        }
        else if (Audio273854_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before it is queued, so cancel takes
     * effect while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancelled is never cleared, so any load or expand this instance handles afterwards is
        // reported as cancelled.
        if (intent != null && Audio273854_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Stop any loading
            this.cancelled = true;

            // Stop any loading or saving
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Stop any expanding
            if (this.expander != null) {
                this.expander.cancel();
            }

            // Stop the service
            stopSelf();
        }

        // The cancel intent is still passed to super and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
