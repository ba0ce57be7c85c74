package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results by broadcast.
 */
public class Audio273872_PlaylistManager extends IntentService {
    // Constants
    private static final String PRÊFIX = "com.mivorio.dev710560.app757509.Audio273872.";
    /**
     * 24 × 60 × 60 × 1000 ms. This is used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_IN_MS = 86400000L; // 1 day

    // Intent actions
    private static final String EXTRA_PRÊFIX = "com.mivorio.dev710560.app757509.PlaylistManager.extra.";
    private static final String ACTION_LOAD = PRÊFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PRÊFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PRÊFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PRÊFIX + "PlaylistManager.action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME = EXTRA_PRÊFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MS = EXTRA_PRÊFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PRÊFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PRÊFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PRÊFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PRÊFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PRÊFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PRÊFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PRÊFIX + "PLAYLIST_ID";

    // Broadcast category and action
    private static final String BROADCAST_CATEGORY_PLAYLIST = "android.intent.category.DEFAULT";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = PRÊFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PRÊFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = PRÊFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PRÊFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = PRÊFIX + "PlaylistManager.broadcast.ERROR";

    // Preferences File
    private static final String PREFERENCES_FILE = PRÊFIX + "PlaylistManager";

    // Preferences values
    private static final String STATUS_PREFERENCE = "STATUS";

    // Static members
    private static Playlist currentPlaylist = null;

    // Instance members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written by onStartCommand on the main thread and read by the worker thread,
     * so they are volatile to make those writes visible.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Returns the current playlist
     *
     * @return the <code>Playlist</code> currently being used to return track info etc.
     */
    static Playlist getCurrentPlaylist() {
        // This is static so the playlist outlives the service, which IntentService stops once its
        // queue is empty.
        return currentPlaylist;
    }

    /**
     * Set the value of the current Playlist
     *
     * @param playlist the <code>Playlist</code> currently being used to return track info etc.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * This reads the status persisted by updateStatus, so other components can query it without
     * binding. If nothing is stored, it returns UNKNOWN. A stored value that is not a constant
     * name makes valueOf throw.
     */
    static PlaylistStatus readStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expand request can save afterwards.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio273872_PlaylistManager() {
        // The name labels the worker thread.
        super("Audio273872_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so observers see the request
                // even when it is rejected right away.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MS, DEFAULT_MAX_AGE_IN_MS);
                if (filename != null && !"".equals(filename)) {
                    // This leaves status at FRESH, STALE, NOT_FOUND or ERROR_LOADING. The
                    // not-loaded broadcast forwards this value.
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMs);
                    // Any cancel signal overrides the result, even a playlist that was fully read.
                    // This check must come before the null test so a cancelled read is reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send "Playlist Loaded" broadcast message
                            Intent localIntent = new Intent();

                            //Set the action to be filled in the Intent
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);

                            // Add the default category
                            localIntent.addCategory(BROADCAST_CATEGORY_PLAYLIST);

                            // Store the Playlist in a static member
                            currentPlaylist = playlist;

                            // Store the playlist filename
                            localIntent.putExtra(EXTRA_FILENAME, filename);

                            // Broadcast the Intent
                            sendBroadcast(localIntent);
                        }
                    } else {
                        // Send "Playlist Not Loaded" broadcast message
                        Intent localIntent = new Intent();

                        //Set the action to be filled in the Intent
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);

                        // Add the default category
                        localIntent.addCategory(BROADCAST_CATEGORY_PLAYLIST);

                        // Store the current status
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        // Broadcast the Intent
                        sendBroadcast(localIntent);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The local variable takes a snapshot of the static playlist. Without one, the
                // request fails with ERROR_EXPANDING and no playlist ID.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = currentPlaylist.id;
                    // A missing extra gives 0, which is never a valid resource ID, and
                    // getStringArray then throws Resources.NotFoundException. All four IDs must be
                    // supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final boolean cancelledBeforeStart = cancelled;
                    if (cancelledBeforeStart) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create the expander for the current playlist
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titleResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] audioTypes = resources.getStringArray(trackTypeResId);

                                // Set expander properties
                                expander.artist = currentPlaylist.artist;
                                expander.image = currentPlaylist.image;
                                expander.album = currentPlaylist.album;
                                expander.genre = currentPlaylist.genre;

                                // Start the Expansion
                                playlist = expander.expand(filenames, titles, descriptions, audioTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion is reported as cancelled even if it returned a
                    // playlist.
                    if (cancelledBeforeStart) {
                        // Already reported as cancelled above
                    } else if (cancelled || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The expanded broadcast goes out before the save, so status then moves on
                        // to SAVING and SAVED (or ERROR_SAVING).
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Send "Playlist Expanded" broadcast message
                            Intent localIntent = new Intent();

                            //Set the action to be filled in the Intent
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);

                            // Add the default category
                            localIntent.addCategory(BROADCAST_CATEGORY_PLAYLIST);

                            // Store the Playlist in a static member
                            Audio273872_PlaylistManager.currentPlaylist = playlist;

                            // Add the ID of the expanded playlist
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast the Intent
                            sendBroadcast(localIntent);
                        }
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves the static current playlist. A null playlist or a missing filename
                // gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This should not be necessary here as the onStartCommand handles it
            }
        }
    }

    /**
     * Handles cancel requests right away on the main thread, before they reach the worker queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread while the worker may still be busy. The flags reach a
        // running loader or expander directly. The intent still goes to super, which queues it,
        // and onHandleIntent ignores it. The cancelled flag stays set, so later requests on this
        // instance are reported as cancelled.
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

    /**
     * Loads a playlist from a file unless it is older than the given age
     *
     * @param filename the name of the file to load the playlist from
     * @param maxAge   the maximum age (in milliseconds) that the playlist should have in order to be
     *                 considered current enough; zero or less accepts any age
     * @return the loaded playlist, or <code>null</code> if it is stale, was not read or an error occurred
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the header is read, so read time does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Zero or less accepts any age. A negative age, meaning a timestamp in the
                    // future, counts as stale. For example, with maxAge 86400000, a file written 2
                    // h ago has age 7200000 and is loaded.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = loader.getPlaylist(this);
                        // FRESH is set even if readPlaylist returns null.
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The writer is stored in the loader field so that onStartCommand and onDestroy can reach it
     * during the write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set again here for the expand-then-save path.
            updateStatus(PlaylistStatus.SAVING);
            try {
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    // Send Playlist Saved broadcast message
                    Intent localIntent = new Intent();

                    //Set the action to be filled in the Intent
                    localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);

                    // Add the default category
                    localIntent.addCategory(BROADCAST_CATEGORY_PLAYLIST);

                    // Add the name of the file in which the playlist is being saved
                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcast the Intent
                    sendBroadcast(localIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the saved status of the playlist manager (to be used by interested observers)
     *
     * @param newStatus the new status value
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        // commit writes synchronously, which is acceptable on the worker thread. Readers of the
        // preference see the new value once it returns.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status
     *
     * @param filename   the filename that had problems
     * @param playlistId the ID of the playlist that could not be expanded
     */
    private void broadcastError(String filename, String playlistId) {
        // Send "Error" broadcast message
        Intent localIntent = new Intent();

        //Set the action to be filled in the Intent
        localIntent.setAction(BROADCAST_ACTION_ERROR);

        // Add the default category
        localIntent.addCategory(BROADCAST_CATEGORY_PLAYLIST);

        // Store the current status
        localIntent.putExtra(EXTRA_STATUS, status.name());

        // Add the name of the file that had problems
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        // Add the ID of the playlist that could not be expanded
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the Intent
        sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        // Unless the playlist is being saved, cancel a loader that is still working
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
}
