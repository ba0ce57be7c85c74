/*
 * Runs on an IntentService worker thread, one intent at a time, to load, expand or save a single
 * playlist, and reports each outcome by broadcast. Every step goes through setStatus, which keeps
 * the status in a field and in private shared preferences, so other components can poll it through
 * getStatus and the isXxx helpers. A successful load or expand replaces the static
 * currentPlaylist, which later expand and save intents read instead of receiving a playlist, and
 * an expand can chain into a save. Cancel intents are caught in onStartCommand on the main thread,
 * so they can flag the running loader or expander while onHandleIntent is still busy.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273849_PlaylistManager
extends IntentService
{
    // Actions handled by the service
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.action.CANCEL";    
    /**
     * Needs EXTRA_FILENAME and may carry EXTRA_MAX_AGE_MILLISECS; the result is
     * BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.action.LOAD";
    /**
     * Works on currentPlaylist and needs all four string-array resource id extras; a missing extra
     * reads as 0, which is not a valid resource id.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.action.SAVE";
    
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.ERROR";
    
    // Intent extra data keys
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds; zero or negative means load regardless of age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
    
    // Shared preferences key for persisting status
    public static final String PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY = "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager";    
    /**
     * Holds PlaylistStatus.name() of the last status written by setStatus.
     */
    public static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty; it is written after a successful load or expand and through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing here clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save; onDestroy and the cancel path mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Field copy of the last setStatus value, read by broadcastError and the NOT_LOADED broadcast
     * for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Creates the service with a named worker thread.
     */
    public Audio273849_PlaylistManager() 
    {
        // The name is given to the worker thread that IntentService creates.
        super("Audio273849_PlaylistManager");
    }
    
    // Package-private methods
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last value written even after the service has
     * stopped; with no stored key it returns UNKNOWN. valueOf throws IllegalArgumentException for
     * a string that is not a constant name, and setStatus only ever writes status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFERENCE_STATUS))
			{
				playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
				
		return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) 
    {
        boolean expanding = false;
        
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }
        
        return expanding;
    }

    /**
     * True for LOADING or EXPANDING as last persisted; the value is not checked against whether
     * the service is still alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) 
    {
        boolean expanding = false;
        
        PlaylistStatus status = getStatus(context);
        
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }
        
        return expanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) 
    {
        boolean expanding = false;

        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }

        return expanding;
    }

    // Service lifecycle
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /**
     * The loader is left alone while status is SAVING, because playlistFile then holds the loader
     * that is writing the file.
     */
    @Override
    public void onDestroy()
    {
        // Stop loading or expanding
        if (status != PlaylistStatus.SAVING && playlistFile != null)
        {
            if (playlistFile.isPending() || playlistFile.isRunning())
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Called on the worker thread; intents queue up, so a cancel intent only reaches this method
     * after earlier work has finished.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
                // LOADING is set before the filename is checked, so a bad name moves the stored
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms, which fits in int arithmetic before widening to
                // long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);    // Default to 24 hours
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over the result, so a playlist read before the cancel
                    // arrived is thrown away. The expander check also sees an expander left over
                    // from an earlier expand in this instance.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Broadcast that playlist has been (re)loaded
                            Intent broadcastedIntent = new Intent();
                            broadcastedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist. The status stays FRESH, as
                            // set by loadPlaylist.
                            Audio273849_PlaylistManager.currentPlaylist = playlist;
                            broadcastedIntent.putExtra(Audio273849_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastedIntent);
                        }
                    }
                    else
                    {
                    	Intent broadcastedIntent = new Intent();
                    	broadcastedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND. If
                    	// the loader failed without an exception, the status is ERROR_LOADING.
                    	broadcastedIntent.putExtra(Audio273849_PlaylistManager.EXTRA_STATUS, status.name());
                    	broadcastedIntent.putExtra(Audio273849_PlaylistManager.EXTRA_FILENAME, filename);
                    	sendBroadcast(broadcastedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Don't need to pass in the playlist - get the current playlist
                Playlist playlist = currentPlaylist;
                
                // Expansion has no playlist to work on unless an earlier load, expand or
                // setCurrentPlaylist has set one.
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  null);
                }
                else
                {
                    // Captured before expansion so the error broadcasts below can name the
                    // playlist even when no expanded playlist is built.
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving even when the extra is true. A null
                    // filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (this.cancelled)
                    {
                        // Reported as CANCELLED_EXPANDING below
                        playlist = null;
                    }
                    else if (playlist != null) 
                    {
                        Playlist source = playlist;
                        // Cleared so that any path that builds nothing ends at ERROR_EXPANDING
                        // below.
                        playlist = null;
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before expand runs, so a cancel handled in
                            // onStartCommand can reach it mid-expansion. Artist, image, album and
                            // genre are copied from the source playlist below.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                expander.artist = source.artist;
                                expander.image = source.image;
                                expander.album = source.album;
                                expander.genre = source.genre;
                                
                                // The four arrays are passed in the same order as the resource
                                // ids; the built result becomes the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Determine how the expansion finished
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled()))
                    {
                        // Checked before success, so an expansion cancelled after it finished
                        // building is still reported as cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            // Broadcast that playlist has been (re)expanded
                            Intent broadcastedIntent = new Intent();
                            broadcastedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, as in the load path.
                            Audio273849_PlaylistManager.currentPlaylist = playlist;
                            broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastedIntent);
                        }
                        // Saves the expanded playlist, not the source, after EXPANDED has been
                        // broadcast; savePlaylist moves the status on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again only if its arguments pass; otherwise the status
                // goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                // Save the current playlist under the filename given in the intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING and
                // BROADCAST_ERROR.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is why
     * cancellation is done here rather than in onHandleIntent. The cancel intent is still passed
     * to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (this.playlistFile != null)
                {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                // stopSelf() with no start id asks to stop regardless of other queued intents;
                // onDestroy then cancels any pending loader or expander again.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    // Private methods
    
    private void broadcastError(String filename, String playlistId)
    {
        // EXTRA_STATUS comes from the status field, so each caller sets the error status first;
        // filename and playlist id are added only when non-null.
        Intent broadcastedIntent = new Intent();
        broadcastedIntent.setAction(BROADCAST_ERROR);
        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastedIntent.putExtra(Audio273849_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastedIntent.putExtra(Audio273849_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastedIntent.putExtra(Audio273849_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastedIntent);
    }
    
    /**
     * Load a playlist from file.
     * 
     * @param filename   Filename of the playlist to load.
     * @param maxAgeMillisecs   If the file is older than maxAgeMillisecs, or its timestamp lies in the future, the file will not be loaded.  If maxAgeMillisecs is not positive the file will be loaded.
     * @return  The loaded playlist.  Null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
            
        // Stored in the field so onStartCommand and onDestroy can mark this loader CANCELLED while
        // load runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                
                // If the loader was cancelled, the status stays LOADING and null is returned;
                // onHandleIntent then sees the cancellation and reports CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    boolean okayToLoad = false;
                    
                    long playlistAge = now - playlistFile.timestamp;
                    // With maxAge 86,400,000, a file stamped 90,000,000 ms ago, or 1,000 ms in the
                    // future (age -1,000), is STALE; with maxAge 0 any timestamp loads.
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs))
                    {
                        okayToLoad = true;
                    }
                    else
                    {
                        // The playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    
                    if (okayToLoad)
                    {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.isFailed())
                {
                    // A failure without an exception ends here with ERROR_LOADING and a null
                    // result.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } 
            catch (FileNotFoundException e)
            {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) 
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Save a playlist to file.
     *
     * @param playListToSave   Playlist to save
     * @param filepath      File path to save as
     */
    private void savePlaylist(Playlist playListToSave, String filepath)
    {
        // A null playlist or a null or empty path skips to the error tail, and the error broadcast
        // then carries no filename when the path is null.
        if (playListToSave != null && filepath != null && !"".equals(filepath))
        {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field; because status is SAVING here, onDestroy leaves this
            // loader uncancelled.
            playlistFile = new Playlist.PlaylistLoader(playListToSave);
            if (playlistFile != null)
            {
                try 
                {
                    playlistFile.save(this, filepath);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filepath);
                    sendBroadcast(intent);
                    
                    // Returns early so the error tail below runs only when saving was skipped or
                    // threw.
                    return;
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        
        // If we get here there has been an error saving the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepath, null);
    }

    /**
     * The field is set first so broadcasts built afterwards carry the new status. commit() writes
     * synchronously on the worker thread, so a reader that polls after a broadcast sees the
     * matching value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
		// Set the status so it can be retrieved by other activities
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
    }
}
