/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Progress is written both to a field and to
 * SharedPreferences, so other components can query it through the static read helpers. The current
 * playlist lives in a static field: LOAD and EXPAND replace it, and SAVE and EXPAND read it, so an
 * expand needs a playlist to have been loaded or set first. A CANCEL intent is handled in
 * onStartCommand rather than in the queue, so it can stop the loader or expander that is already
 * running.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273885_PlaylistManager extends IntentService {

	private static final String INTENT_PREFIX = "com.mivorio.dev710560.app757509.Audio273885.";
    private static final String PREFS_NAME = INTENT_PREFIX + "PlaylistManager";
    /**
     * Holds PlaylistStatus.name(); readStatus turns it back with valueOf, so only enum constant
     * names may be stored under this key.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String INTENT_ACTION_CANCEL = INTENT_PREFIX + "PlaylistManager.action.CANCEL";    
    private static final String INTENT_ACTION_EXPAND = INTENT_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String INTENT_ACTION_LOAD = INTENT_PREFIX + "PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_SAVE = INTENT_PREFIX + "PlaylistManager.action.SAVE";
    
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_ERROR = INTENT_PREFIX + "PlaylistManager.broadcast.ERROR";
    
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String INTENT_EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Mirrors the last writeStatus call for this instance; broadcasts copy it into their STATUS
     * extra, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives service instances and is shared with callers through the two
     * accessors below.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Kept in fields so that a cancel arriving on the main thread can reach the operation running
     * on the worker thread; volatile makes the assignment visible across those threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so once set it affects every later
     * intent handled by this instance.
     */
    private volatile boolean cancelled;
    
    static Playlist currentPlaylist() {
    	return currentPlaylist;
    }
    
    static void currentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }   
   
    /**
     * Counts EXPANDING as loading because an expand also produces a new current playlist; it reads
     * the persisted value, so it reports the last status written by any instance.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus s = readStatus(context);
    	return 	(s == PlaylistStatus.LOADING) ||
				(s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
   
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus s = readStatus(context);
    	return 	(s == PlaylistStatus.SAVING) ||
				(s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a constant name
     * would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
  		}
    	
    	return status;
    }
    
    
    /**
     * The field is set before the synchronous commit, so broadcasts built right after this call
     * carry the new status and readStatus callers see it once commit returns.
     */
    private void writeStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }
    
    public Audio273885_PlaylistManager() {
        super("Audio273885_PlaylistManager");
     }

    @Override 
    public void onCreate() {
    	super.onCreate();
    }
    
    /**
     * A loader that is saving is left alone, so an interrupted save is not marked cancelled; a
     * pending or running expander is always cancelled.
     */
    @Override 
    public void onDestroy() {
    	// Release anything that might be out there
    	if (status != PlaylistStatus.SAVING &&
    		loader != null &&
    		(loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null &&
    		(expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }    
    
    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
    		 
    		if (INTENT_ACTION_LOAD.equals(action)) {
    			// LOADING is written before the filename is checked, so an empty or missing name
    			// moves LOADING to ERROR_LOADING.
    			writeStatus(PlaylistStatus.LOADING);
    			
    			String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
    			// defaults to one day
    			long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			
    			if (filename != null && !("".equals(filename))) {    	 			
    				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    				
    				// Checked after the load returns, so a cancel that arrived mid-load overrides
    				// whatever status loadPlaylist wrote.
    				if (cancelled ||
    					(loader != null && loader.isCancelled()) ||
        				(expander != null && expander.isCancelled())) {
    					writeStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    				else if (playlist != null) {
	    				if (playlist != null) {					
	    					Intent result = new Intent();
	    					result.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
	    					result.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The static playlist is replaced before the broadcast, so receivers
	    					// that call currentPlaylist() get the new one.
	    					currentPlaylist = playlist;
	    					result.putExtra(INTENT_EXTRA_FILENAME, filename);
	    					sendBroadcast(result);
	    				}
    				}
    				else {
    					Intent result = new Intent();
    					result.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
    					result.addCategory(Intent.CATEGORY_DEFAULT);
    					// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND.
    					result.putExtra(INTENT_EXTRA_STATUS, status.name());
    					result.putExtra(INTENT_EXTRA_FILENAME, filename);
    					sendBroadcast(result);
    				}
    			}
    			else {
    				writeStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		}
    		else if (INTENT_ACTION_EXPAND.equals(action)) {
    			writeStatus(PlaylistStatus.EXPANDING);
    			
				// Taken into a local so a later call to the static setter cannot swap the source
				// during the expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					
    				// A missing extra yields 0, which getStringArray rejects with
    				// Resources.NotFoundException, so callers must supply all four array ids.
    				int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
    				// Only an empty name is excluded here; with a null name and the flag set, the
    				// expand succeeds and savePlaylist then writes ERROR_SAVING and broadcasts an
    				// error.
    				boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
    				
    				// Create a new playlist from the files, titles and descriptions records
					Playlist updatedPlaylist = null;
    				if (cancelled) {
    					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, sourcePlaylist.id);
    				}
    				else if (sourcePlaylist != null) {
						Resources res = getResources();
		    			if (res != null) {
							// Stored in the field before expand runs so a CANCEL can call cancel()
							// on it; the source's metadata is copied across so the result keeps
							// it.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
			    			if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] types = res.getStringArray(trackTypeResId);
								expander.description = sourcePlaylist.description;
								expander.album = sourcePlaylist.album;
								expander.artist = sourcePlaylist.artist;
								expander.image = sourcePlaylist.image;
								updatedPlaylist = expander.expand(files, titles, descriptions, types).build();
	    					}
		    			}
    				}
    				
    				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
    					// Already reported by the cancelled check above.
    				}
    				else if (cancelled || (expander != null && expander.isCancelled())) {
    					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, sourcePlaylistId);
    				}
    				else if (updatedPlaylist != null) {
						// When saveAfterExpanding is set, savePlaylist soon overwrites EXPANDED
						// with SAVING and then SAVED or ERROR_SAVING.
						writeStatus(PlaylistStatus.EXPANDED);

						if (updatedPlaylist != null) {					
	    					Intent result = new Intent();
	    					result.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
	    					result.addCategory(Intent.CATEGORY_DEFAULT);
	    					currentPlaylist = updatedPlaylist;
	    					result.putExtra(INTENT_EXTRA_PLAYLIST_ID, updatedPlaylist.id);
	    					sendBroadcast(result);
	    				};
    				
						if (saveAfterExpanding) {
							savePlaylist(updatedPlaylist, filename);
						}
	    			}
	    			else {
	    				writeStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, sourcePlaylistId);
	    			}
    			}
				else {
					// There is no source playlist, so the error broadcast carries neither a
					// filename nor a playlist id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
    		}
    		else if (INTENT_ACTION_SAVE.equals(action)) {
    			writeStatus(PlaylistStatus.SAVING);
    			
    			String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
    			// currentPlaylist may be null here, in which case savePlaylist records
    			// ERROR_SAVING and broadcasts an error.
    			savePlaylist(currentPlaylist, filename);
    		}
    		else if (INTENT_ACTION_CANCEL.equals(action)) {
    		}
    		else {
    		}
    	}
    }
    
    /**
     * This runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while onHandleIntent is busy; the cancel intent is still queued by super and reaches
     * the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		
    		if (INTENT_ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			if (expander != null) {
    				expander.cancel();
    			}
    			
    			stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns a playlist only when the load succeeds and its timestamp is fresh; the time is
     * captured before load, so load duration is not counted. Example: now 1,000,000, timestamp
     * 900,000, max age 86,400,000 gives an age of 100,000, so FRESH; a timestamp of 1,100,000
     * gives −100,000, so STALE; a max age of 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;    
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load leaves the status at LOADING here; the caller's cancellation
				// check then writes CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else if (maxAgeMillis <= 0L || 
					(((now - loader.timestamp) >= 0L && (now - loader.timestamp) <= maxAgeMillis))) {
					playlist = loader.getPlaylist(this);
					writeStatus(PlaylistStatus.FRESH);
				}
				else {
					writeStatus(PlaylistStatus.STALE);
				}
			} 
			catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}      
		}
    
    	return playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. The loader field is
     * replaced by one that wraps the playlist, and onDestroy skips cancelling it while the status
     * is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null &&
    		filename != null &&
    		!("".equals(filename))) {
       		writeStatus(PlaylistStatus.SAVING);
       		
	    	loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
		    		loader.save(this, filename);
		    		writeStatus(PlaylistStatus.SAVED);
		    		
		    		Intent result = new Intent();
					result.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(INTENT_EXTRA_FILENAME, filename);
					sendBroadcast(result);
				} 
				catch (IOException e) {
					e.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
    	else {
    		writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }
   
    /**
     * The STATUS extra comes from the field, so callers must call writeStatus before this;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(INTENT_BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(result);
    }   
}
