/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is fresh enough, EXPAND builds a new playlist from the loaded one plus four
 * string-array resources, and SAVE writes the loaded playlist to a file. The result lives in the
 * static loadedPlaylist, so EXPAND and SAVE need an earlier successful LOAD, EXPAND or
 * setLoadedPlaylist call. Status changes go both to a volatile field and to SharedPreferences,
 * where the static loadStatus helpers read them from any context, and outcomes are announced by
 * broadcasts. CANCEL is caught in onStartCommand on the main thread, which sets a flag and cancels
 * the current loader or expander while the worker is still busy.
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

public class Audio273864_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance and by the static accessors, and it outlives a
     * single service run; it is replaced only by a successful LOAD or EXPAND or by
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError reads it for its
     * STATUS extra, and onDestroy checks it so that a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader from the latest load or save; it is volatile because onStartCommand and
     * onDestroy run on the main thread and cancel it while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, both before and
     * after a load or expand.
     */
    private volatile boolean cancelled;

    public Audio273864_PlaylistManager()
    {
        super("Audio273864_PlaylistManager");
    }

    /**
     * Returns null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist()
    {
        return(loadedPlaylist);
    }

    /**
     * Returns a playlist only when the header reads without cancel or failure and the file is
     * fresh. If the loader reports cancel, the status stays as the caller left it; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        long now;
        Playlist playlist = null;
        // Stored in the field rather than a local so that a CANCEL arriving mid-load can set this
        // loader's state to CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before reading, so a file's age is measured from when the load
                // started.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    // A file is stale when it is older than the maximum age or its timestamp lies in
                    // the future. A maximum age of zero or less accepts any file.
                    long fileAge = now - loader.timestamp;
                    // With the default maximum of 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // is STALE and one stamped 3,600,000 ms ago is FRESH.
                    if(maxAgeMS <= 0 || (fileAge >= 0 && fileAge <= maxAgeMS))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }


    /**
     * Reads the status last persisted by setStatus, under the same preferences name and key, or
     * UNKNOWN if none was ever written. The stored value survives after the service stops, and
     * onDestroy writes none.
     */
    static PlaylistStatus loadStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents act on.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to
     * ERROR_SAVING. An IOException only prints a trace, after which saved is still false and ends
     * up on the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field's loader, and while the status is SAVING onDestroy leaves it
            // uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    saved = true;
                    // SAVED is stored before the broadcast, so a receiver that calls loadStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent completedIntent = new Intent();
                    completedIntent.setAction("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(completedIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        if(!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is in place before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus before this.
     * EXPAND errors pass a playlist id, and LOAD and SAVE errors pass a filename.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            errorIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            errorIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return(loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = loadStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = loadStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // The loader is cancelled by setting its state directly, but not while saving, so a save
        // under way is allowed to finish writing.
        if(status != PlaylistStatus.SAVING && loader != null)
        {
            if(loader.isPending() || loader.isRunning())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null)
        {
            if(expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                Playlist playlist = null;
                if(filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that loaded while
                    // CANCEL was arriving is dropped and loadedPlaylist keeps its old value. An
                    // expander left over from an earlier EXPAND also counts.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent completedIntent = new Intent();
                            completedIntent.setAction("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast so that receivers
                            // calling getLoadedPlaylist get the new one; the status stays FRESH as
                            // set in loadPlaylist.
                            loadedPlaylist = playlist;
                            completedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(completedIntent);
                        }
                    }
                    else
                    {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent completedIntent = new Intent();
                        completedIntent.setAction("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        completedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
                        completedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(completedIntent);
                    }
                }
                else
                {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot keeps the source fixed even if setLoadedPlaylist runs during
                // the expand.
                final Playlist sourcePlaylist = loadedPlaylist;
                if(sourcePlaylist != null)
                {
                    Playlist playlist = null;
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // All four resource ids must be supplied: with the default 0, getStringArray
                    // throws Resources.NotFoundException, and nothing here catches it.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist gets null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // This check runs before any resources are read, so an early CANCEL skips the
                    // expand entirely.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, sourcePlaylistId);
                        return;
                    }
                    else if(sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // Stored in the field so that CANCEL or onDestroy can reach it; the
                            // source's author, annotation, info and image are copied onto it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if(expander != null)
                            {
                                final String[] fileStrings = resources.getStringArray(filesResId);
                                final String[] titleStrings = resources.getStringArray(titlesResId);
                                final String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                expander.author = sourcePlaylist.author;
                                expander.annotation = sourcePlaylist.annotation;
                                expander.info = sourcePlaylist.info;
                                expander.image = sourcePlaylist.image;
                                playlist = expander.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
                            }
                        }
                    }
                    // The second check catches a CANCEL that arrived during expand().
                    if(cancelled || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, sourcePlaylistId);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null)
                        {
                            Intent completedIntent = new Intent();
                            completedIntent.setAction("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            completedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(completedIntent);
                        }
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED or an error, and the
                        // status moves on from EXPANDED to SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, sourcePlaylistId);
                    }
                }
                else
                {
                    // With no loaded playlist there is no id to report, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            }
            else if("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.action.SAVE".equals(action))
            {
                // If loadedPlaylist is null, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist sourcePlaylist = loadedPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
                savePlaylist(sourcePlaylist, filename);
            }
            else if("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
     * while an earlier intent is still being handled instead of waiting behind it. The intent is
     * still passed on, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }
}
