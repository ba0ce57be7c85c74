/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome as a broadcast. Each step's PlaylistStatus is also written to private shared
 * preferences, so the static getters can tell other components what the service is doing.
 * onHandleIntent dispatches on the action: LOAD goes through loadPlaylist, EXPAND rebuilds the
 * static currentPlaylist from string-array resources and can chain into savePlaylist, and SAVE
 * writes currentPlaylist. Cancel requests are picked up in onStartCommand on the main thread, so
 * they can flip the volatile flags and stop the loader or expander while a queued request is still
 * running.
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

public class Audio273873_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file; it holds only the PREFS_STATUS key, whose value is a
	 * PlaylistStatus constant name.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES       = "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager";
	private static final String PREFS_STATUS                       = "STATUS"         ;
    private static final String ACTION_LOAD                        = "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.action.LOAD"                 ;
    private static final String ACTION_SAVE                        = "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.action.SAVE"                 ;
    private static final String ACTION_EXPAND                      = "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.action.EXPAND"               ;
    private static final String ACTION_CANCEL                      = "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.action.CANCEL"               ;
    private static final String ACTION_PLAYLIST_LOADED             = "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_LOADED"      ;
    private static final String ACTION_PLAYLIST_NOT_LOADED         = "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"  ;
    private static final String ACTION_PLAYLIST_SAVED              = "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_SAVED"       ;
    private static final String ACTION_PLAYLIST_EXPANDED           = "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_EXPANDED"    ;
    private static final String ACTION_PLAYLIST_ERROR              = "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.ERROR"                 ;
    private static final String EXTRA_FILENAME                     = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME"                          ;
    private static final String EXTRA_SAVE_AFTER_EXPANDING         = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING"              ;
    private static final String EXTRA_FILES_RES_ID                 = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID"                      ;
    private static final String EXTRA_TITLES_RES_ID                = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID"                     ;
    private static final String EXTRA_DESCRIPTIONS_RES_ID          = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID"               ;
    private static final String EXTRA_TRACK_TYPES_RES_ID           = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID"                ;
    private static final String EXTRA_STATUS                       = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS"                            ;
    private static final String EXTRA_PLAYLIST_ID                  = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID"                       ;
    private static final String EXTRA_MAX_AGE_MILLISECS            = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS"                 ;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; this is the default max age when a load intent
     * has no max-age extra.
     */
    private static final long   PLAYLIST_MAX_AGE                   = 1000 * 60 * 60 * 24;
    
    /**
     * Used for loading and, in savePlaylist, for saving too. It is volatile because onStartCommand
     * and onDestroy read it on the main thread while onHandleIntent replaces it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader   loader;
    /**
     * Set only by a cancel intent. Once set, it stays true for the rest of this service instance,
     * so requests still queued behind the cancel also see it.
     */
    private volatile boolean                   cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; onDestroy reads it to decide whether
     * the loader may be cancelled.
     */
    private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; access is not synchronized.
     */
    private static Playlist currentPlaylist;
	
    /**
     * Reads the persisted status and returns UNKNOWN when the key is absent. valueOf throws if the
     * stored string is not a constant name, which setStatus avoids by always writing name().
     */
    static PlaylistStatus getStatus (ContextWrapper ctxWrap) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrap.getSharedPreferences (PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains (PREFS_STATUS)) {
        	status = PlaylistStatus.valueOf (prefs.getString (PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));        	
        }
        
        return status;
    }

    /**
     * Based only on the persisted status, so it reflects the last setStatus call made by any
     * instance of the service.
     */
    static boolean isLoadingOrExpanding (ContextWrapper ctxWrap) {
        PlaylistStatus status = getStatus (ctxWrap);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper ctxWrap) {
        PlaylistStatus status = getStatus (ctxWrap);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding (ContextWrapper ctxWrap) {
        return (getStatus (ctxWrap) == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio273873_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist (Playlist playlist) {
        Audio273873_PlaylistManager.currentPlaylist = playlist;
    }
    
    public Audio273873_PlaylistManager() {
        super("Audio273873_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver (see savePlaylist), so it is left alone
        // here so that a destroy does not mark an in-progress save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Loader cancellation is done by setting its state field directly; the loader
                    // is expected to notice the CANCELLED state while it works.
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

    @Override
    protected void onHandleIntent (Intent intent) {
    	// A null intent does nothing, and neither does an unknown action.
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals (action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus (PlaylistStatus.LOADING);
                String  filename = intent.getStringExtra (EXTRA_FILENAME);
                // A max age of zero or less turns off the staleness check in loadPlaylist.
                long    maxAge   = intent.getLongExtra   (EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);
                
                Playlist loadedPlaylist = null;
                
                if (filename != null && !"".equals (filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns and wins even if a playlist
                    // was loaded; that playlist is then discarded and currentPlaylist is left
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                        
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction (ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success. The status stays FRESH
                            // as set by loadPlaylist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra (EXTRA_FILENAME, filename);
                            sendBroadcast (broadcastIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
                        // receivers which of these happened.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction (ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra (EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra (EXTRA_FILENAME, filename);
                        sendBroadcast (broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is treated as a load error without creating a
                    // loader.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            
            } else if (ACTION_EXPAND.equals (action)) {
                setStatus (PlaylistStatus.EXPANDING);
                
                // The current list is the source of the expansion; its id, title and playback
                // state are carried into the rebuilt list.
                Playlist trashedList = currentPlaylist;
                Playlist oldOrExpandedList;
                
                if (trashedList != null) {
                    String playlistId          = trashedList.id                                                                ;
                    // Callers must supply all four array ids. A missing extra becomes 0, and
                    // getStringArray cannot resolve 0 as a resource id.
                    int    filesResId          = intent.getIntExtra      (EXTRA_FILES_RES_ID          , 0)                   ;
                    int    titlesResId         = intent.getIntExtra      (EXTRA_TITLES_RES_ID         , 0)                   ;
                    int    descriptionsResId   = intent.getIntExtra      (EXTRA_DESCRIPTIONS_RES_ID   , 0)                   ;
                    int    trackTypesResId     = intent.getIntExtra      (EXTRA_TRACK_TYPES_RES_ID    , 0)                   ;
                    String oldListFilename     = intent.getStringExtra   (EXTRA_FILENAME)                                       ;
                    // Saving after expanding needs the flag and a filename that is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals (oldListFilename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    // A cancel that arrived before expansion started returns at once, leaving
                    // currentPlaylist untouched.
                    if (cancelled) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError ((String) null, trashedList.id);
                        oldOrExpandedList = null;
                        return;
                    } else if (trashedList == null) {
                        oldOrExpandedList = null;
                    } else {
                        Resources resources = getResources();                        
                        if (resources == null) {
                            oldOrExpandedList = null;
                        } else {
                            // Stored in the field before expanding so that onStartCommand or
                            // onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander (trashedList.id, trashedList.title);
                            if (expander == null) {
                                oldOrExpandedList = null;
                            } else {
                                String[] files         = resources.getStringArray (filesResId        );
                                String[] titles        = resources.getStringArray (titlesResId       );
                                String[] descriptions  = resources.getStringArray (descriptionsResId );
                                String[] trackTypeStrs = resources.getStringArray (trackTypesResId   );
                                // Copies index, shuffle, repeat and position so that playback
                                // resumes at the same point in the expanded list.
                                expander.currentIndex = trashedList.currentIndex;
                                expander.shuffleMode      = trashedList.shuffleMode;
                                expander.repeatMode   = trashedList.repeatMode;
                                expander.position     = trashedList.position;
                                oldOrExpandedList = expander.expand (files, titles, descriptions, trackTypeStrs).build();
                            }
                        }
                    }
    
                    // As with loading, a cancel during expansion discards the result and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError ((String) null, playlistId);
                    } else if (oldOrExpandedList != null) {
                        setStatus (PlaylistStatus.EXPANDED);
                        if (oldOrExpandedList != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction (ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is swapped before the broadcast, so receivers
                            // calling getCurrentPlaylist already get the expanded list.
                            currentPlaylist = oldOrExpandedList;
                            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, oldOrExpandedList.id);
                            sendBroadcast (broadcastIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                            // ERROR_SAVING, and sends its own broadcast after the expanded one.
                            savePlaylist (oldOrExpandedList, oldListFilename);
                        }
                    } else {
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError ((String) null, playlistId);
                    }
                } else {
                    setStatus (PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    broadcastError ((String) null, (String) null);
                }
            
            } else if (ACTION_SAVE.equals (action)) {
                setStatus (PlaylistStatus.SAVING);
                // If currentPlaylist is null or the filename is missing or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist (currentPlaylist, intent.getStringExtra (EXTRA_FILENAME));
            
            } else if (ACTION_CANCEL.equals (action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel acts on the
            // request that is running now instead of waiting behind it.
            if (ACTION_CANCEL.equals (action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand (intent, flags, startId);
    }
    
    /**
     * Returns the playlist only when it loaded, was not cancelled and is fresh; otherwise it
     * returns null, with the reason left in status. A cancelled load leaves status at LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        // A new loader is stored in the field for each load so that a cancel reaches the one
        // currently running.
        loader                  = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Time is taken before loading, so the time the load itself takes does not add to
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load (this, filename);
                
                if (loader.isCancelled() || loader.isFailed()) {
                    loadedPlaylist = null;
                    if (loader.isFailed()) {
                        setStatus (PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000 > maxAge, so the result is STALE and null. A timestamp in the
                    // future gives a negative age and is stale too.
                    long age = now - loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus (PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist (this);
                        setStatus (PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * The field is updated first, and commit writes synchronously, so a status read through
     * getStatus right afterwards already sees the new value.
     */
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences (PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString (PREFS_STATUS, newStatus.name());
                prefsEd.commit();
            }
        }
    }
    
    /**
     * Any invalid input or IOException falls through to ERROR_SAVING plus an error broadcast; only
     * a successful save returns early.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals (filename)) {
            setStatus (PlaylistStatus.SAVING);
            // Replaces the loader field with a saver for this playlist, which is why onDestroy
            // skips loader cancellation while status is SAVING.
            loader = new Playlist.PlaylistLoader (playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save (this, filename);
                setStatus (PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction (ACTION_PLAYLIST_SAVED);
                intent.addCategory (Intent.CATEGORY_DEFAULT);
                intent.putExtra (EXTRA_FILENAME, filename);
                sendBroadcast (intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }
    
    /**
     * The current status name is always included. Filename and playlist id are added only when
     * non-null, so receivers must handle either one being absent.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction (ACTION_PLAYLIST_ERROR);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA_STATUS, status.name());
        if (filename != null       ) intent.putExtra (EXTRA_FILENAME   , filename  );
        if (playlistId != null     ) intent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast (intent);
    }
}
