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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time. Status is also
 * written to SharedPreferences so the static helpers can read it without a service instance.
 */
public class Audio273874_PlaylistManager  extends IntentService {

    // Intent actions
    //
    //
    // Used by the caller to start the service to load a local playlist file
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.action.LOAD";

    // Used by the caller to start the service to expand the playlist
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.action.EXPAND";

    // Used by the caller to save the playlist
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.action.SAVE";

    // Used by the caller to cancel a running task
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.action.CANCEL";

    // Intent broadcasts
    //
    //
    // Broadcast when the playlist has loaded from a local file
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast when the playlist is not loaded from a local file
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast when the playlist has been expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast when the playlist has been saved
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast when the playlist has been cancelled or an error occurred
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.ERROR";

    // Extended data in the intent
    //
    //
    // Pass a filename string used to save the file
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev710560.app757509.PlaylistManager" + ".extra.FILENAME";

    // Pass the maximum age in milliseconds of the local file
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev710560.app757509.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";

    // Pass an integer resource ID of the files list for expansion
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev710560.app757509.PlaylistManager" + ".extra.FILES_RES_ID";

    // Pass an integer resource ID of the titles list for expansion
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev710560.app757509.PlaylistManager" + ".extra.TITLES_RES_ID";

    // Pass an integer resource ID of the descriptions list for expansion
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev710560.app757509.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";

    // Pass an integer resource ID of the track types list for expansion
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev710560.app757509.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

    // Pass whether to save the playlist after expanding
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev710560.app757509.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

    // Status extra
    public static final String EXTRA_STATUS =
            "com.mivorio.dev710560.app757509.PlaylistManager" + ".extra.STATUS";

    // Playlist id extra
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev710560.app757509.PlaylistManager" + ".extra.PLAYLIST_ID";

    // SharedPreferences file and preference names
    // Preferences file name
    public static final String PREFERENCES_FILE_NAME =
            "com.mivorio.dev710560.app757509.Audio273874.PlaylistManager";

    // Preference keys
    //
    // Status preference
    private static final String PREF_STATUS = "STATUS";

    // The current playlist
    private static Playlist currentPlaylist;

    // Cancellation flag
    private volatile boolean cancelled;

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current playlist file object
    private volatile Playlist.PlaylistLoader playlistFile;

    // Current playlist expander
    private volatile Playlist.PlaylistExpander expander;

    // Instance methods
    public Audio273874_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio273874_PlaylistManager");
    }

    // Called when the service is created
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * An active save is deliberately not marked cancelled, so a save in progress is not flagged as
     * cancelled when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // If running, cancel the playlist file object
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {

            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        // If running, cancel the expander
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // reaches a job already running in onHandleIntent, instead of waiting in line behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This is volatile because the worker thread reads it in onHandleIntent while the main
            // thread writes it here.
            cancelled = true;

            // Cancel the playlist file object if present
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel the expander if present
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // super still queues the cancel intent, so it later reaches onHandleIntent. It has no
        // effect there.
        return super.onStartCommand(intent, flags, startId);
    }

    // Called when an intent is received
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        long maxAge;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        Playlist playlist;
        Playlist currentList;
        Resources resources;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename ends the load with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    // Load the local file
                    playlist = loadPlaylist(filename, maxAge);

                    // Check if cancelled or the task was cancelled, and broadcast error if so
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        // Cancellation is checked before the result. A cancelled load never
                        // replaces currentPlaylist, even if a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                        // Check for success, and broadcast if so
                    } else if (playlist != null) {

                        if (playlist != null) {
                            // Broadcast an intent to show loading is complete
                            Intent broadcastIntent = new Intent();
                            // On success the status stays FRESH, as set by loadPlaylist. No
                            // separate loaded status is recorded.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // At this point we set the current playlist
                            currentPlaylist = playlist;

                            // Put the filename in the intent, and broadcast
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }

                        // Playlist was not successfully loaded
                    } else {

                        // Broadcast that the playlist was not loaded
                        Intent broadcastIntent = new Intent();
                        // The status extra holds what loadPlaylist left behind. That is NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Put the status in the intent
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        // Put the filename in the intent
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }

                    // Filename was blank, and there is no file to load
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                playlist = null;
                filename = null;

                // The static field is read into a local once, so setCurrentPlaylist cannot swap
                // the source list part way through expanding.
                currentList = currentPlaylist;

                // It is not possible to expand without there being an underlying playlist
                // available
                if (currentList != null) {
                    // The id is kept so error broadcasts after expanding still name the playlist
                    // that was being expanded.
                    String oldId = currentList.id;

                    // Callers must pass all four IDs. A missing one defaults to 0, which is not a
                    // valid resource ID, and getStringArray rejects it with
                    // Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Save after expanding if flag is set and filename is not blank
                    boolean saveExpanded = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Check if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentList.id);

                        // Check if resources are available, and expand playlist
                    } else if (currentList != null) {
                        resources = getResources();

                        if (resources != null) {
                            // The expander is held in a field so onStartCommand and onDestroy can
                            // cancel it from the main thread while expand runs.
                            expander = new Playlist.PlaylistExpander(currentList.id,
                                    currentList.title);

                            // Check if the expander has been created, and expand playlist
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the current list so the expanded
                                // playlist keeps its description, album, artist and artwork.
                                expander.description = currentList.description;
                                expander.album = currentList.album;
                                expander.artist = currentList.artist;
                                expander.image = currentList.image;

                                // Expand the current playlist using the resource arrays
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If cancelled or the expander was cancelled, broadcast error
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation before expanding has already been broadcast
                    } else if (cancelled || (expander != null && expander.isCancelled())) {
                        // Cancellation is checked after expand returns, because a cancel can
                        // arrive while expand is running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);

                        // Check the generated playlist, and broadcast if good
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Broadcast an intent to show expanding is complete
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // At this point we set the current playlist
                            currentPlaylist = playlist;

                            // Put the id in the intent
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // If flag is set to save after expanding, and filename is not blank, then
                        // save playlist
                        if (saveExpanded) {
                            // Saving happens after the EXPANDED broadcast. The final status then
                            // becomes SAVED or ERROR_SAVING, not EXPANDED.
                            savePlaylist(playlist, filename);
                        }

                        // Playlist was not successfully expanded
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }

                    // Current playlist is currently null
                } else {
                    // The broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Set the status to show saving in progress
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist with the given filename
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand(), so nothing is done here
            }
        }
    }

    // Load a playlist input file
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;
        long currentTime;

        // Initialize to null
        playlist = null;

        // Create the playlist file info object
        playlistFile = new Playlist.PlaylistLoader();

        // Check if the object was successfully created before using it and loading the stored data.
        if (playlistFile != null) {

            // The time is read before loading, so time spent reading the file does not add to its
            // age.
            try {
                // Get the current system time
                currentTime = System.currentTimeMillis();

                // Load the playlist from local file
                playlistFile.load(this, filename);

                // Check that the task was not cancelled and did not fail before checking the age and
                // reading the playlist
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

                    // Check if the file age is within the maximum allowed age in milliseconds
                    // (no limit if the maximum age is not positive)
                    long fileAge = currentTime - playlistFile.timestamp;

                    // A maximum age of zero or less disables the check. A timestamp in the future
                    // gives a negative age, which counts as stale. Example: with maxAge 86400000
                    // (24 * 60 * 60 * 1000), a file written 90000000 ms ago is STALE.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {

                        // Get the playlist from the loaded file
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // File is too old
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                // This catch must stay ahead of IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Save a playlist to a file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist covers a save requested before any load or expand has succeeded.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // The status will be set to saved and an intent broadcast if this succeeds
            setStatus(PlaylistStatus.SAVING);

            // Create the playlist file
            playlistFile = new Playlist.PlaylistLoader(playlist);

            // Do nothing if the playlist file could not be created
            if (playlistFile == null) {
                return;
            }

            try {
                // The field now refers to the saving file object. onDestroy skips cancelling it
                // while the status is SAVING.
                playlistFile.save(this, filename);

                // SAVED is set only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Put the filename in the intent
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Set and save the current status
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance, and the preference serves the static getters.
        status = newStatus;

        // Save the new status in shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Get the status, and convert it into a string to save in the preferences
                editor.putString(PREF_STATUS, newStatus.name());

                // Save to ensure changes are written
                editor.commit();
            }
        }
    }

    // Send an error broadcast
    private void broadcastError(String filename, String playlistId) {
        // The status extra is read from the field, so callers set the status before calling this.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set the status extra
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            // Put the filename in the intent
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        // Set the playlist id, if not null
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    // Static methods
    // Check whether the playlist is expanding
    static boolean isExpanding(ContextWrapper myContext) {
        // These helpers read the persisted status, not the instance field, so they work when no
        // service instance exists.
        return getStatus(myContext) == PlaylistStatus.EXPANDING;
    }

    // Check whether the playlist is loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper myContext) {
        PlaylistStatus currentStatus = getStatus(myContext);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    // Check whether the playlist is saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper myContext) {
        PlaylistStatus currentStatus = getStatus(myContext);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    // Get the current playlist
    static Playlist getCurrentPlaylist() {
        // The playlist is null until a load or expand succeeds or setCurrentPlaylist is called. It
        // is held only for the life of the process.
        return currentPlaylist;
    }

    // Get the current status record from shared preferences
    static PlaylistStatus getStatus(ContextWrapper myContext) {
        PlaylistStatus status;
        String preference;

        status = PlaylistStatus.UNKNOWN;

        // Read the status from shared preferences
        SharedPreferences prefs = myContext.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        // When no status has ever been written, UNKNOWN is returned.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            preference = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(preference);
        }

        return status;
    }

    // Set the current playlist object
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
}
