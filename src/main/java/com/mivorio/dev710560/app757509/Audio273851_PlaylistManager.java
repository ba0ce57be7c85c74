/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time, choosing
 * LOAD, EXPAND or SAVE by the intent action in onHandleIntent. Each step writes a PlaylistStatus
 * to a private SharedPreferences file under the key STATUS and keeps a copy in _status, so the
 * static readStatus and is* helpers can report progress to other components. Results go out as
 * broadcasts carrying filename, status or playlist id extras. The static _currentPlaylist links
 * the actions: LOAD and EXPAND set it on success, EXPAND uses it as its template and SAVE writes
 * it. CANCEL is caught in onStartCommand on the main thread, which sets flags that the worker
 * checks once the current step returns.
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

public class Audio273851_PlaylistManager extends IntentService
{

	 // Assume that there is only a single instance of the playlist 
	private static Playlist _currentPlaylist = null;

	/**
	 * Last status passed to persistStatus, read by broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast for their STATUS extra.
	 */
	private volatile PlaylistStatus _status;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is only ever set to true.
	 */
	private volatile boolean _cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy, running on the main thread, can cancel the
	 * loader or expander that the worker is using.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
	
	static Playlist getCurrentPlaylist(){
		return _currentPlaylist;
	}
	
    /**
     * Returns null on cancel, failure, a stale file, a missing file or an IO error. It only
     * persists the status; the caller sends the broadcast. On cancel no status is written, so
     * LOADING stays stored; a failure stores ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){ 
            Playlist loadedPlaylist = null;
            // Stored in the field before load() starts, so a CANCEL arriving during the load can
            // mark this loader as cancelled.
            _loader = new Playlist.PlaylistLoader();
            if (_loader != null){
            	try{
                    // Taken before the load, so the age is measured from when the request started.
                    long utcTimestamp = System.currentTimeMillis();
                    _loader.load(this, filename);
                    if (_loader.isCancelled() || _loader.isFailed()){
                            loadedPlaylist = null;
                            if (_loader.isFailed()){
                                    persistStatus(PlaylistStatus.ERROR_LOADING);
                            }
                    }else{
                            // Make sure play list is not too old
                            long ageMillis = utcTimestamp - _loader.timestamp;
                            // Example: with the LOAD default of 86400000 ms and a saved timestamp
                            // 90000000 ms old, the age exceeds the limit and STALE is stored; a
                            // negative age (a timestamp in the future) is also STALE; maxAgeMillis
                            // of 0 or less turns the check off.
                            if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))){
                                    persistStatus(PlaylistStatus.STALE);
                                    loadedPlaylist = null;
                            }else{
                                    loadedPlaylist = _loader.getPlaylist(this);
                                    persistStatus(PlaylistStatus.FRESH);
                            }
                    }
            	}catch(FileNotFoundException fnfe){
            		// FileNotFoundException is a subclass of IOException, so this catch must stay
            		// before the general one or NOT_FOUND would never be stored.
            		persistStatus(PlaylistStatus.NOT_FOUND);
            		loadedPlaylist = null;
            	}catch(IOException ioe){
                    ioe.printStackTrace();
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    loadedPlaylist = null;
            	}
            }
            return loadedPlaylist;
    }
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException. The preferences file name must match the
	 * one in persistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")){
			String stat = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(stat);
		}
		return status;
	}
	
    /**
     * Lets callers install the playlist that a later EXPAND uses as its template or that SAVE
     * writes.
     */
    static void setCurrentPlaylist(Playlist playlist){
    	_currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename stores ERROR_SAVING and broadcasts an error.
     * Otherwise the playlist is wrapped in a new loader stored in _loader, and onDestroy leaves
     * that loader alone while the status is SAVING. Success stores SAVED before PLAYLIST_SAVED is
     * sent.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if ((playlist == null) || (filename == null) || ("".equals(filename))){
                persistStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);		        	
        }else{
                persistStatus(PlaylistStatus.SAVING);
	            _loader = new Playlist.PlaylistLoader(playlist);
	            if (_loader == null){
	                return;
	            }else{
	            	try{
				        _loader.save(this, filename);
				        persistStatus(PlaylistStatus.SAVED);
						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_SAVED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent);
	            	}catch(IOException ioe){
	                    ioe.printStackTrace();
		                persistStatus(PlaylistStatus.ERROR_SAVING);
		                broadcastError(filename, null);		        	
	            	}
	            }
        }
    }

    /**
     * Sets _status first, so a broadcastError that follows reports this status; commit() writes
     * synchronously, so the stored value is in place before any broadcast sent after it.
     */
    private void persistStatus(PlaylistStatus status){
		_status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null){
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }

    /**
     * The STATUS extra comes from _status, so persistStatus must run before this; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", _status.name());
		if (filename != null){
			intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null){
			intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
    }

	static boolean isExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * These helpers read the stored status, not the _status field, so they answer with the last
	 * persisted state even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

    public Audio273851_PlaylistManager()
    {
            // IntentService uses this name for its worker thread; _status starts as UNKNOWN so
            // broadcastError always has a name to send.
            super("Audio273851_PlaylistManager");
            _status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate(){
            super.onCreate();
    }

	@Override
	public void onDestroy(){
	        // A running loader is marked cancelled unless a save is in progress, so a save is left
	        // to finish; a pending or running expander is always cancelled.
	        if ((PlaylistStatus.SAVING != _status) && (_loader != null) && _loader.isRunning()){
	                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if ((_expander != null) && (_expander.isPending() || _expander.isRunning())){
	                _expander.cancel();
	        }
	        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// CANCEL must be handled here because onHandleIntent only sees an intent after the queued
		// work before it has finished. super is still called, so the CANCEL intent is also queued
		// and later reaches the empty branch in onHandleIntent.
		if ((intent != null) && "com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.action.CANCEL".equals(intent.getAction())){
		        _cancelled = true;
                if (_loader != null){
                        _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (_expander != null){
                        _expander.cancel();
                }
		        stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
            // This is a blocking method

            if (intent != null){
	            final String action = intent.getAction();
	            if ("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.action.LOAD".equals(action)) {
	                    persistStatus(PlaylistStatus.LOADING);
	                    String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
	                    // The default maximum age is 86400000 ms, that is 24 hours.
	                    long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	                    if ((filename == null) || ("".equals(filename))){
	                            persistStatus(PlaylistStatus.ERROR_LOADING);
	                            broadcastError(filename, null);
	                    }else{
	                            Playlist loadedList = null;
	                            loadedList = loadPlaylist(filename, maxAgeMillis);
	                            // Reports CANCELLED_LOADING if the cancel flag is set or if the
	                            // loader or an expander left over from an earlier EXPAND in this
	                            // instance is cancelled, even when loadPlaylist returned a
	                            // playlist.
	                            if (_cancelled || ((_loader != null) && _loader.isCancelled()) || ((_expander != null) && _expander.isCancelled())){
	                                    persistStatus(PlaylistStatus.CANCELLED_LOADING);
	                                    broadcastError(filename, null);
	                            }else{
		                            Intent loadedIntent = null;
		                            if (loadedList != null){
		                            	if (loadedList != null){
		                            		loadedIntent = new Intent();
			                                loadedIntent.setAction("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                                        // The shared playlist is replaced only after a
	                                        // successful load; failures leave the previous one in
	                                        // place.
	                                        _currentPlaylist = loadedList;
			                                loadedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
		                            	}
		                            }else{
		                                loadedIntent = new Intent();
		                                loadedIntent.setAction("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                                // STATUS tells why nothing loaded: STALE, NOT_FOUND or
		                                // ERROR_LOADING.
		                                loadedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", _status.name());
		                                loadedIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
		                            }
		                            if (loadedIntent != null){
		                                    sendBroadcast(loadedIntent);
		                            }
	                            }
	                    }
	            }else if ("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.action.EXPAND".equals(action)){
	                    // Get playlist parts as resources and expand into a full playlist.
	                    persistStatus(PlaylistStatus.EXPANDING);
	                    String playlistId = null;
		                Playlist playlist = null;
		                String filename = null;
	                    // EXPAND needs a playlist already present from a LOAD or from
	                    // setCurrentPlaylist; without one only ERROR_EXPANDING is reported.
	                    Playlist templateList = _currentPlaylist;
	                    if (templateList == null){
	                            persistStatus(PlaylistStatus.ERROR_EXPANDING);
	                            broadcastError(null, null);
	                    }else{
		                    playlistId = templateList.id;
		                    // A missing extra leaves an id of 0, for which getStringArray throws
		                    // Resources.NotFoundException, so all four resource ids must be
		                    // supplied.
		                    int filesResourceId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", 0);
		                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", 0);
		                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		                    boolean save = false;
		                    filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
		                    // Saving is read only for a non-empty filename; a null filename also
		                    // passes this test, and savePlaylist then stores ERROR_SAVING.
		                    if (!"".equals(filename)){
		                            save = intent.getBooleanExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		                    }
		                    // The flag is captured once so that the early-cancel path broadcasts a
		                    // single time and the later check skips it.
		                    boolean cancelledEarly = _cancelled;
		                    if (cancelledEarly){
		                            persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                            broadcastError(null, templateList.id);
		                    }else{
			                    Resources resources = null;
			                    if (templateList != null){
			                    	resources = getResources();
			                    	if (resources != null){
			                            // The expander is kept in the field so a cancel can reach
			                            // it during expand(); the template's metadata is copied
			                            // over before the arrays are expanded and built.
			                            _expander = new Playlist.PlaylistExpander(templateList.id, templateList.title);
			                            if (_expander != null){
					                            String[] filenames = resources.getStringArray(filesResourceId);
					                            String[] titles = resources.getStringArray(titlesResourceId);
					                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
					                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
				                        		_expander.description = templateList.description;
				                        		_expander.copyright = templateList.copyright;
				                        		_expander.author = templateList.author;
				                        		_expander.image = templateList.image;
					                            playlist = _expander.expand(filenames, titles, descriptions, trackTypes).build();
			                            }
			                    	}
			                    }
		                    }
	                        if (cancelledEarly){
	                                // CANCELLED_EXPANDING was already stored and broadcast above.
	                        }else if (_cancelled || ((_expander != null) && _expander.isCancelled())){
	                                persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                                broadcastError(null, playlistId);
	                        }else{
			                    if (playlist == null){
		                            persistStatus(PlaylistStatus.ERROR_EXPANDING);
		                            broadcastError(null, playlistId);
			                    }else{
			                            // EXPANDED is stored and broadcast before any save, so
			                            // listeners get PLAYLIST_EXPANDED first and then
			                            // PLAYLIST_SAVED or an error.
			                            persistStatus(PlaylistStatus.EXPANDED);
			                            if (playlist != null){
			                            	Intent intent2 = new Intent();
			                                intent2.setAction("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                                        _currentPlaylist = playlist;
			                                intent2.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                                sendBroadcast(intent2);
			                            }
			                            if (save){
			                                    savePlaylist(playlist, filename);
			                            }
			                    }
	                        }
	                    }
	            }else if ("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.action.SAVE".equals(action)){
	                    // Writes whatever _currentPlaylist holds; when it is null, savePlaylist
	                    // replaces SAVING with ERROR_SAVING.
	                    persistStatus(PlaylistStatus.SAVING);
	                    Playlist playlist = _currentPlaylist;
	                    String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
	                    savePlaylist(playlist, filename);
	            }else if ("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.action.CANCEL".equals(action)){
	            }
            }
	}
}
