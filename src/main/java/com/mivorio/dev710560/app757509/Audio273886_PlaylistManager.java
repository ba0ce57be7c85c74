/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Steps hand results to each other
 * through the static currentPlaylist, so an expand or save acts on whatever the last successful
 * load or expand stored there. Each step records its progress in status and in a private
 * SharedPreferences file, which the static readStatus helpers read back for other components.
 * Outcomes go out as broadcasts carrying the filename or playlist id and, for errors, the status
 * name. Cancel intents are caught on the main thread in onStartCommand and flagged through
 * volatile fields that the worker checks after loading and around expanding.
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
 * A background service task which can load, expand and save playlists
 *
 */
public class Audio273886_PlaylistManager extends IntentService {
        
    /**
     * Loader and expander are created on the worker thread but read and cancelled from the main
     * thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set, this flag stays true for the rest of this instance, so every later load or expand
     * it handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared by every instance in the process and not persisted; null until a load or expand
     * succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    
    public Audio273886_PlaylistManager() {
        super("Audio273886_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field for writing, so the loader is left alone while a
        // save is in progress; a running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if ((loader != null) && 
                (loader.isRunning() || loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && 
            (expander.isRunning() || expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles cancel requests as soon as they arrive rather than
     * waiting for them to be queued for onHandleIntent.
     *
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent, which is why cancellation is flagged here rather than waiting in the
        // queue.
        if ((intent != null)) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
        // comes up.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 86400000 ms, which is 24 hours; a value of zero or less
                // turns the age check off in loadFromFile.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && 
                    (!"".equals(filename))) {
                    // Returns null for every outcome except FRESH, and status then tells why.
                    final Playlist playlist = loadFromFile(filename, maxAge);
                    // if the load has been cancelled, broadcast an error instead of the result
                    if ((this.cancelled) || 
                        (loader != null) && (loader.isCancelled()) || 
                        (expander != null) && (expander.isCancelled())) {
                        // the activity has been cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } 
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent onCompleteIntent = new Intent();
                            onCompleteIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            onCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // can fetch it with getCurrentPlaylist as soon as they are told.
                            Audio273886_PlaylistManager.setCurrentPlaylist(playlist);
                            onCompleteIntent.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(onCompleteIntent);
                        }
                    }
                    else {
                        // the playlist could not be loaded
                        Intent onCompleteIntent = new Intent();
                        onCompleteIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        onCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        // It is ERROR_LOADING if the loader failed without throwing.
                        onCompleteIntent.putExtra(EXTRA_STATUS, this.status.name());
                        onCompleteIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(onCompleteIntent);
                    }
                }
                else {
                    // Reached for a null or empty filename; with "" the error broadcast still
                    // carries the empty filename, with null it carries none.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The playlist being expanded and its collection identifier
                final Playlist playlist = Audio273886_PlaylistManager.getCurrentPlaylist();
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfter = false;
                String filename = null;
                String playlistId = null;

                // the expanded playlist
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    // Captured before expanding so error broadcasts can still name the playlist.
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so saveAfter can be true with no
                    // filename; savePlaylist then reports ERROR_SAVING, e.g. filename null plus
                    // flag true gives status ERROR_SAVING and an error broadcast with neither
                    // filename nor id.
                    saveAfter = (!"".equals(filename)) && 
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, playlist.id);
                        return;
                    }
                    else {
                        // now expand the playlist
                        Resources resources;
                        if (playlist != null) {
                            resources = this.getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    // All four resource ids must be passed; the default 0 is not a
                                    // valid resource id, and getStringArray throws
                                    // Resources.NotFoundException for it, which nothing here
                                    // catches.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Album details are carried over from the source playlist so
                                    // the expanded one keeps them.
                                    expander.artist = playlist.artist;
                                    expander.image = playlist.image;
                                    expander.album = playlist.album;
                                    expander.genre = playlist.genre;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked again because a cancel can arrive on the main thread while expand
                    // runs.
                    if (this.cancelled || (this.expander != null) && 
                        (this.expander.isCancelled())) {        
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // Status becomes EXPANDED before the broadcast; if saveAfter is set,
                        // savePlaylist then moves it on to SAVING and SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent onCompleteIntent = new Intent();
                            onCompleteIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            onCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source one, so a later SAVE
                            // writes the expanded version.
                            Audio273886_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            onCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.sendBroadcast(onCompleteIntent);
                        }
                        if (saveAfter) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError((String) null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio273886_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // All validation of playlist and filename happens inside savePlaylist.
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }

    }
        
    /**
     * Replaces the loader field so onStartCommand can cancel this load; status is set on each
     * failure, and FRESH only when a playlist is returned.
     */
    private Playlist loadFromFile(final String filename, final long maxAgeMilliseconds) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before load so the age is measured against when this load started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // Status stays LOADING here; onHandleIntent sees loader.isCancelled and switches
                // it to CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    // the load was cancelled
                } else if (loader.isFailed()) {
                    // the load failed
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // A negative age means the stored timestamp is in the future and also counts
                    // as stale; e.g. with maxAge 86400000 and a file timestamped 90000000 ms ago,
                    // loadAge is 90000000, so status is STALE and null is returned.
                    final long loadAge = (now - loader.timestamp);
                    if ((maxAgeMilliseconds > 0) &&
                        ((loadAge < 0) || (loadAge > maxAgeMilliseconds))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Success broadcasts BROADCAST_PLAYLIST_SAVED and returns early; a null playlist, a null or
     * empty filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) &&
            (filename != null) && 
            (!"".equals(filename))) {
            
            this.setStatus(PlaylistStatus.SAVING);            
            // Overwrites any loader left by an earlier load, so onDestroy's SAVING check refers to
            // this one.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);            

                    Intent onCompleteIntent = new Intent();
                    onCompleteIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    onCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    onCompleteIntent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(onCompleteIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        } 
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Keeps the in-memory status and the persisted copy in step; commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status is always attached, so receivers learn what failed; filename and playlist id are
     * added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent onCompleteIntent = new Intent();
        onCompleteIntent.setAction(Audio273886_PlaylistManager.BROADCAST_ERROR);
        onCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        onCompleteIntent.putExtra(Audio273886_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            onCompleteIntent.putExtra(Audio273886_PlaylistManager.EXTRA_FILENAME, filename);    
        }
        if (playlistId != null) {
            onCompleteIntent.putExtra(Audio273886_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);    
        }
        this.sendBroadcast(onCompleteIntent);
    }

    /**
     * Reports true for EXPANDING as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = Audio273886_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }       
    
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = Audio273886_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }    
    
    /**
     * Reports true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = Audio273886_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }    

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text is read back with valueOf,
     * so it must be an exact PlaylistStatus name, as setStatus writes.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, 0);
        if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
            String s = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio273886_PlaylistManager.currentPlaylist;
    }    
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio273886_PlaylistManager.currentPlaylist = playlist;
    }    
    
    // private const defs
    private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev710560.app757509.Audio273886.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";

    /**
     * Public so receivers outside the class can filter on these results.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.ERROR";    
}
