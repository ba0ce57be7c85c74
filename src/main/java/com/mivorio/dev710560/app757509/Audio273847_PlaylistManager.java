/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. onHandleIntent dispatches on the action. LOAD reads
 * a file through PlaylistLoader and checks its age. EXPAND builds a new playlist from four
 * string-array resources through PlaylistExpander. SAVE writes the shared playlist through a
 * loader. The static currentPlaylist carries a loaded or expanded result to later EXPAND and SAVE
 * requests and to callers of getCurrentPlaylist. Each status change is also committed to private
 * SharedPreferences so the static status checks work without a service instance, while CANCEL is
 * acted on at once in onStartCommand.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273847_PlaylistManager extends IntentService
{
    /**
     * Private preferences file; the only key used here is STATUS_KEY, which holds the name of the
     * last PlaylistStatus set.
     */
    private static final String PREFS_FILE = "com.mivorio.dev710560.app757509.Audio273847.PlaylistManager";
    
    /**
     * Actions this service broadcasts, each sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR also
     * carry STATUS_EXTRA so receivers can tell the cause.
     */
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_ACTION = "com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.ERROR";
    /**
     * Actions accepted in start intents; CANCEL takes effect in onStartCommand rather than waiting
     * in the worker queue.
     */
    public static final String LOAD_ACTION = "com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.action.LOAD";
    public static final String EXPAND_ACTION = "com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.action.EXPAND";
    public static final String SAVE_ACTION = "com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION = "com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.action.CANCEL";
    /**
     * FILENAME is read by LOAD, EXPAND and SAVE, the four resource-id extras name string arrays
     * for EXPAND, MAX_AGE applies to LOAD and SAVE_AFTER_EXPANDING to EXPAND.
     */
    public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS_EXTRA = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
    public static final String FILENAME_EXTRA = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String STATUS_KEY = "STATUS";
    
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L*3600L*1000L; // one day; older saved playlists count as stale
    
    /**
     * Static, so it outlives each service instance: set after a successful load or expand, read by
     * EXPAND and SAVE, and handed to callers through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
     * and onDestroy, hence volatile; a new loader is assigned for each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent; checked after loading and both before and after expansion.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored value, and the
     * broadcasts read it for STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Reads the stored status, so it reflects the last setStatus of any instance, or UNKNOWN if
     * none was ever written; setStatus stores name(), which valueOf maps back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return result;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so a caller polling either
     * check sees an expansion as busy.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio273847_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio273847_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A loader running while status is SAVING is writing the file and is left to finish; any
        // other running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && loader.isRunning())
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander that is still pending or running is cancelled whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first, then commit() writes synchronously, so getStatus on another
        // thread sees the new value once this returns.
        status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The intent carries the current status name, so callers must set the failure status
        // first; a null filename or id is left out of the intent rather than sent as a null extra.
        Intent intent = new Intent();

        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId); 

        sendBroadcast(intent);
    }
    
    /**
     * Returns the playlist only when it loaded and is fresh. Otherwise it returns null with status
     * NOT_FOUND, ERROR_LOADING or STALE, or leaves the status LOADING when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the time spent loading is not counted
                // toward the age.
                long nowMillisecs = System.currentTimeMillis();

                loader.load(this, filename);
                // Freshness is judged only for a load that was neither cancelled nor failed; a
                // cancelled load sets no status here.
                boolean freshenIfNeeded = (!loader.isCancelled() && !loader.isFailed());

                if (freshenIfNeeded)
                {
                    // Example with the default limit of 86,400,000 ms: a file stamped 2 hours
                    // earlier has age 7,200,000 and is FRESH, one stamped 25 hours earlier has age
                    // 90,000,000 and is STALE, and a max age of 0 or less accepts any timestamp.
                    long ageMillisecs = nowMillisecs - loader.timestamp;

                    // A playlist older than the threshold (or dated in the future) counts as stale.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch
                // must precede the IOException one because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The write goes through a loader wrapping the playlist; storing it in the field lets
            // onDestroy see a save in progress and leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that checks isSaving
                    // already sees the save as finished.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    
                    Intent intent = new Intent();

                    intent.setAction(PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRA, filename);

                    sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    // On a write error, saved stays false and the shared failure path below
                    // reports it.
                    e.printStackTrace();
                }
            }
        }
        
        if (!saved)
        {
            // The status is set before broadcastError because the error intent carries it.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
        // after another, so a cancel would otherwise wait behind the work it targets; the flags
        // stop the running loader and expander, and stopSelf asks the service to stop, which leads
        // to onDestroy.
        if ((intent != null) && (CANCEL_ACTION.equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
            	expander.cancel();
            stopSelf();
        }

        // The intent is still passed to the superclass, so CANCEL is also queued for
        // onHandleIntent, where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (LOAD_ACTION.equals(action))
            {
                // LOADING is stored first so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, the one-day default applies; pass 0 or less to accept any
                // age.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if ((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Checked before the result, because a cancelled loader yields null and leaves
                    // the status at LOADING; this turns it into CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // No status is set on success, because loadPlaylist already stored
                            // FRESH.
                            Intent intent2 = new Intent();

                            intent2.setAction(PLAYLIST_LOADED_ACTION);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = playlist; // Kept until callers fetch it via getCurrentPlaylist()
                            
                            intent2.putExtra(FILENAME_EXTRA, filename);
                            
                            sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        // Reached for NOT_FOUND, ERROR_LOADING or STALE. STATUS_EXTRA lets
                        // receivers tell these apart.
                        Intent intent2 = new Intent();

                        intent2.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(STATUS_EXTRA, status.name());
                        intent2.putExtra(FILENAME_EXTRA, filename);
                        
                        sendBroadcast(intent2);
                    }
                }
                else // No file name given
                {
                    // A null or empty filename fails at once, with no load attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever the last LOAD or EXPAND left in currentPlaylist;
                // with none, it fails with ERROR_EXPANDING and no id.
                Playlist playlist = currentPlaylist;
                String playlistId = (playlist != null ? playlist.id : null);
                Playlist newPlaylist = null;

                if (playlist != null)
                {
                    // Each id defaults to 0 when absent; callers must pass valid string-array
                    // resource ids, since getStringArray throws Resources.NotFoundException for an
                    // id it cannot find.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Any filename other than the empty string, together with the extra set to
                    // true, enables the later save; a null filename passes this test and then ends
                    // in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                    // A cancel received before this point ends the request before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (playlist != null ? playlist.id : null));
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
        	                    String[] files = resources.getStringArray(filesResId);
        	                    String[] titles = resources.getStringArray(titlesResId);
        	                    String[] descriptions = resources.getStringArray(descriptionsResId);
        	                    String[] trackTypes = resources.getStringArray(trackTypesResId);

        	                    // Metadata is copied from the source playlist so that the built
        	                    // playlist keeps it.
        	                    expander.description = playlist.description;
        	                    expander.copyright = playlist.copyright;
        	                    expander.author = playlist.author;
        	                    expander.image = playlist.image;
        	                    
        	                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Rechecked after expansion because onStartCommand may cancel the expander
                    // while it runs; a cancelled expansion is reported even if a playlist was
                    // built.
                    if (cancelled || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null)
                        {
                            Intent intent2 = new Intent();

                            intent2.setAction(PLAYLIST_EXPANDED_ACTION);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = newPlaylist; // Kept until callers fetch it via getCurrentPlaylist()
                            
                            intent2.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            
                            sendBroadcast(intent2);
                        }
                        
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                    else
                    {
                        // Reached when resources were unavailable or the build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action))
            {
                // savePlaylist sets SAVING again itself; with no current playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action))
            {
            }
        }
    }
}
