/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, choosing the
 * work from the LOAD, EXPAND, SAVE and CANCEL action strings and reporting each result as a
 * broadcast. Progress is kept in a status field and also written to a private SharedPreferences
 * "STATUS" key, which the static readers let other components poll without a service instance. The
 * loaded or expanded playlist lives in a static field that outlives single requests, so EXPAND and
 * SAVE work on whatever a prior LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is caught in
 * onStartCommand on the main thread, so it can stop work already running instead of waiting in the
 * queue.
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

public class Audio273870_PlaylistManager extends IntentService {
	
	/**
	 * Replaced by a successful LOAD or EXPAND and read by EXPAND and SAVE; a null value makes
	 * EXPAND report ERROR_EXPANDING and SAVE report ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the stored status rather than the instance field, so they reflect the last
	 * setStatus call even when no service instance is reachable.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Gives UNKNOWN when nothing has been stored yet; setStatus stores name(), which valueOf maps
	 * back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager", 
		        Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}		
        return ret;		
	}
	
    /**
     * loader and expander hold the current operation so onStartCommand and onDestroy, which run on
     * the main thread, can cancel it while onHandleIntent runs on the worker thread; volatile
     * makes the writes visible across both threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * it into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
    /**
     * maxAge indicates the maximum number of milliseconds a pre-expanded playlist file
     * will be considered acceptable for use. If the file is older than that, loadPlaylist
     * will return null. A maxAge of zero or less means the file is used regardless of its age.
     */    
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			long now;
			try {
			    // The time is taken before loading, so age is measured from the start of the
			    // request rather than from when loading finished.
			    now = System.currentTimeMillis();
			    loader.load(this, filename);
	        	// A cancelled load sets no status here and returns null, leaving onHandleIntent to
	        	// report CANCELLED_LOADING.
	        	if (!loader.isCancelled() && !loader.isFailed()) {
				    final long age = now - loader.timestamp;
	                // Example: with maxAge 86400000 and a timestamp 90000000 ms in the past, age
	                // exceeds maxAge, so the status becomes STALE and null is returned; a
	                // timestamp in the future gives a negative age and is also STALE.
	                if (maxAge > 0 && (age < 0 || age > maxAge)) {
	                    setStatus(PlaylistStatus.STALE);
				    }
				    else {
	                    ret = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
				    }
	            }
	        	else if (loader.isFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        }
	        catch (FileNotFoundException fnfe) {
	            setStatus(PlaylistStatus.NOT_FOUND);	            
	        } catch (IOException e) {
                e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);	                        
	        }	        
        }
        return ret;
	}

    private void savePlaylist(final Playlist pl, final String filename) {
        // A null playlist or a null or empty filename skips saving and goes straight to the
        // ERROR_SAVING path below.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);	            
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);	            

    			Intent sendBroadcastIntent = new Intent();
    			sendBroadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			sendBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			sendBroadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
    		    sendBroadcast(sendBroadcastIntent);
    		    // Returning here keeps the error status and broadcast below for bad input or an
    		    // IOException only.
    		    return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);	
        broadcastError(filename, null);
    }
    
    /**
     * The field is set before the preference write; commit() writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager",
		        Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
                e.putString("STATUS", status.name());		
                e.commit();
			}
		}
    }
	
    /**
     * The STATUS extra comes from the status field, so callers call setStatus before this; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
		Intent sendBroadcastIntent = new Intent();
		sendBroadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager.broadcast.ERROR");
		sendBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			sendBroadcastIntent.putExtra(
					"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			sendBroadcastIntent.putExtra(
					"com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
	    sendBroadcast(sendBroadcastIntent);    	
    }
	
	public Audio273870_PlaylistManager() {
		super("Audio273870_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }	

	@Override
    public void onDestroy() {
		// A loader used for saving is left running; a load in progress is marked CANCELLED, and an
		// expander that is running or pending is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}    	
        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread, in the order they were queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);	            
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
                // Without the extra, maxAge is 86400000 ms, i.e. 24 hours.
                final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename != null && !"".equals(filename)) {
                	final Playlist pl = loadPlaylist(filename, maxAge);
                	// A cancel request seen after loading takes precedence over any playlist that
                	// was loaded and over the status loadPlaylist set.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else if (pl != null) {
                		if (pl != null) {
    	        			Intent sendBroadcastIntent = new Intent();
    	        			sendBroadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	        			sendBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        			// currentPlaylist is replaced before the broadcast, so receivers that
    	        			// call getCurrentPlaylist get the new playlist.
    	        			currentPlaylist = pl;
    	        			sendBroadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);
    	        		    sendBroadcast(sendBroadcastIntent);
                		}
        			}
                    else {
        				// The STATUS extra carries whatever loadPlaylist left, for example STALE,
        				// NOT_FOUND or ERROR_LOADING.
        				Intent sendBroadcastIntent = new Intent();
        				sendBroadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        				sendBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				sendBroadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name());
               	        sendBroadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename);        	            
        	            sendBroadcast(sendBroadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);	            
                    broadcastError(filename, null);                	
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);	            
                // The expansion input is the shared current playlist; when it is null, nothing is
                // expanded and the error broadcast has no playlist id.
                final Playlist unexpanded = currentPlaylist;
                final Playlist expanded;
                if (unexpanded != null) {
                	final String playlistId = unexpanded.id;
                    // Each of the four ids must name a string array resource; getStringArray
                    // throws for an id that doesn't exist, such as the default 0.
                    final int filesId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trkTypesId = intent.getIntExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveTo = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and saveTo not empty; a null saveTo still passes
                    // this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(saveTo) && (intent.getBooleanExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Checking here skips the resource reads and the expansion when CANCEL arrived
                    // before this request started.
                    if (cancelled) {
                    	expanded = null;
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, unexpanded.id);
                		return;
                    }
                    else {
                    	if (unexpanded != null) {
                        	final Resources res = getResources();
                        	if (res != null) {
                                expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                                if (expander != null) {
                                	final String[] files = res.getStringArray(filesId);
                                	final String[] titles = res.getStringArray(titlesId);
                                	final String[] descriptions = res.getStringArray(descsId);                	
                                	final String[] trackTypes = res.getStringArray(trkTypesId);
                                	// The expander is built with the playlist's id and title, and
                                	// these copies carry format, baseUrl and tag over into the
                                	// expanded playlist.
                                	expander.format = unexpanded.format;
                            		expander.title = unexpanded.title;
                            		expander.baseUrl = unexpanded.baseUrl;
                                	expander.tag = unexpanded.tag;
                                	expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                                else {
                                	expanded = null;
                                }
                        	}
                        	else {
                        		expanded = null;
                        	}
                		}
                    	else {
                    		expanded = null;
                    	}                		
                    }
                    // A cancel that arrives during expansion wins over the result, and the
                    // expanded playlist is not stored.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		if (expanded != null) {
    	        			Intent sendBroadcastIntent = new Intent();
    	        			sendBroadcastIntent.setAction("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	        			sendBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        			// The expanded playlist replaces the unexpanded one before the
    	        			// broadcast, so receivers can read it right away.
    	        			currentPlaylist = expanded;
    	        			sendBroadcastIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
    	        		    sendBroadcast(sendBroadcastIntent);
                		}
                		// Saving runs after the EXPANDED broadcast, and savePlaylist then
                		// overwrites the status with SAVING and then SAVED or ERROR_SAVING.
                		if (save) {
                			savePlaylist(expanded, saveTo);
                		}
            		}                		
                    else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);	            
                		broadcastError(null, playlistId);
                    }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);	            
                	broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);	            
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME");
                // Saves whatever is current at this point, which may be the result of an earlier
                // EXPAND.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev710560.app757509.Audio273870.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. It raises the shared flag,
        // cancels any active loader or expander and calls stopSelf. The intent is still passed to
        // super, so it reaches onHandleIntent, where the CANCEL branch does nothing.
        if (intent != null && "com.mivorio.dev710560.app757509.Audio273870.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
    
}
