/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each step records a PlaylistStatus in shared
 * preferences so other components can poll it through readStatus and the isX helpers. Load reads a
 * file through a PlaylistLoader and publishes the result in the static currentPlaylist. Save and
 * expand both read from that field, so a load or setCurrentPlaylist must come first. Expand
 * rebuilds the playlist from four string-array resources through a PlaylistExpander and can save
 * it afterwards. Cancel requests are caught in onStartCommand on the main thread, which sets a
 * flag and cancels the active loader or expander so the worker sees it between steps.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 */
public class Audio273884_PlaylistManager extends IntentService {
    /**
     * Request actions this service accepts; CANCEL is acted on in onStartCommand and is a no-op
     * once it reaches the worker.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273884.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273884.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273884.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273884.PlaylistManager.action.CANCEL";
    
    /**
     * Result broadcast actions; every broadcast built here also carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273884.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273884.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273884.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev710560.app757509.Audio273884.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS always holds a
     * PlaylistStatus constant name.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * setStatus persists the status under this file and key, so readStatus can read it from any
     * ContextWrapper without binding to the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app757509.Audio273884.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read and cancel them on the main thread. The loader field holds the saving loader
     * as well as the loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status, used for the EXTRA_STATUS of broadcasts; each new service
     * instance starts at UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true here, so after a cancel every later request handled by this instance
     * is treated as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static so the playlist outlives individual service instances and acts as the handoff between
     * load, expand, save and outside callers.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if(settings != null && settings.contains(PREF_STATUS)){
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads preferences afresh, so the result reflects the last committed setStatus
     * even from another service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    public Audio273884_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio273884_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but not while SAVING, because the loader field then
        // holds the saving loader. The expander is cancelled whether it is running or only
        // pending.
        if(status != PlaylistStatus.SAVING && loader != null && loader.isRunning()){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Cancel right away instead of waiting for the queued intent to reach the worker thread.
                cancelled = true;
                if(loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
                // stopSelf without a startId stops the service even if requests are still queued,
                // which triggers onDestroy.
                stopSelf();
            }
        }
        // The intent is still handed to super, so it is queued and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Updates the field and then persists it with commit, which writes synchronously, so readers
     * of the preferences see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if(settings != null){
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null){
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The current status name is included so receivers can tell an error from a cancellation.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    
    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maxAge is 86400000 ms, which is 24 hours; a value of 0 or less turns
                // off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if(filename==null||"".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that was read
                    // before the cancel arrived is discarded. An expander left over from an
                    // earlier EXPAND in this instance also counts.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null){
                        if(playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadPlaylist has already set FRESH; the playlist is published before
                            // the broadcast, so receivers can fetch it right away.
                            setCurrentPlaylist(playlist);
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        // The playlist is null without cancellation, so the status set by
                        // loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) is sent so receivers
                        // can tell which.
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultIntent);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; savePlaylist turns a null playlist into
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if(playlist != null){
                    playlistId = playlist.id;
                    final Resources resources = getResources();
                    // Missing resource ids arrive as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this check and may enable saving, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if(!"".equals(filename)){
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Cancel is checked before expanding so that no resource work starts after a
                    // cancel.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if(playlist != null) {
                        playlist = expandPlaylist(playlist, resources, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // Checked again because a cancel can arrive while the expander is running.
                    if(cancelled || (expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(resultIntent);
                        }
                        if(saveAfterExpanding) {
                            // Saving runs after the EXPANDED broadcast, so the status moves on to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Returns a playlist only when the read succeeds and is fresh. For example, with maxAge
     * 86400000 and a file stamped 25 hours ago, age is 90000000, which is over the limit, so the
     * status becomes STALE and null is returned. A timestamp in the future gives a negative age
     * and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist playlist = null;
        // A new loader for each call, stored in the field so that a cancel from the main thread
        // can reach it.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before the read, so time spent loading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read returns null and leaves the status unchanged. A read with an
                // error returns null with ERROR_LOADING.
                if(!loader.isCancelled() && !loader.isFailed()){
                    long age = now - loader.timestamp;
                    if(maxAge > 0 && (age < 0 || age > maxAge)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if(loader.isFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; it
                // gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename goes straight to the ERROR_SAVING tail. On
     * success it broadcasts and returns early. An IOException falls through to the same error
     * tail.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, which is why onDestroy checks for SAVING before
            // it cancels the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                    return;
                } catch(IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds a new playlist with the same id and title from four parallel string arrays, copying
     * repeat mode, current index, shuffle mode and position from the old one. Returns null when
     * resources is null.
     */
    private Playlist expandPlaylist(Playlist playlist, Resources resources, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId){
        Playlist expanded = null;
        if(resources != null) {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if(expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Carry the existing playlist's settings over to the expanded one.
                expander.repeatMode = playlist.repeatMode;
                expander.currentIndex = playlist.currentIndex;
                expander.shuffleMode = playlist.shuffleMode;
                expander.position = playlist.position;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return expanded;
    }

}
