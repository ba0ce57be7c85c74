/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from each intent's action in onHandleIntent. The results are kept in the
 * static currentPlaylist, which other classes read and replace through the package accessors.
 * Every step records its state with setStatus, both in the volatile field and in a private
 * SharedPreferences entry, so readStatus and the is* helpers can poll progress from any component.
 * Outcomes go out as broadcasts that carry the filename, the playlist id or the status name.
 * Cancel intents are caught in onStartCommand on the main thread and flag the active loader or
 * expander, so the running job sees the cancel on its next check.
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

public class Audio273876_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance. It is replaced only after a load or expand
	 * succeeds, and it is the input for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, which is why they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio273876_PlaylistManager()
    {
        super("Audio273876_PlaylistManager");
    }
		
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns a playlist only when the load finishes without being cancelled or failing and the
	 * file is not stale. Otherwise it returns null, and status holds the reason. Example: with
	 * maxAgeMillis 86,400,000 and a timestamp 100,000,000 ms before now, the age exceeds the
	 * limit, so the result is STALE and null. A maxAgeMillis of zero or less turns off the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{	
		Playlist playlist = null;
		
		// Kept in the field so a cancel arriving through onStartCommand can mark this loader while
		// load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load(), so the age is measured from the moment the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent detects the cancel
				// afterwards and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;
					// A negative age means the saved timestamp lies after now, and it is treated
					// as stale as well.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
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
	 * A null playlist or a null or empty filename falls straight to the error path. An IOException
	 * leaves error true, which produces ERROR_SAVING and an error broadcast. On success, SAVED is
	 * set before the saved broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = true;
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so onDestroy sees the saving loader and leaves it alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					error = false;
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					if (broadcastIntent != null)
					{	
						broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (error == true)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored status is already visible to readStatus before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, so callers must set the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		if (broadcastIntent != null)
		{	
			broadcastIntent.setAction(INTENT_BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
			if (filename != null)
			{
				broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
			}
			if (playlistId != null)
			{
				broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
			}
			sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING)) ? true : false;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING)) ? true : false;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		// onStartCommand runs on the main thread before the intent is queued, so the cancel takes
		// effect at once instead of waiting behind the running job. The intent is still queued
		// afterwards, and onHandleIntent ignores it.
		if ((intent != null) && (INTENT_ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startID);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (INTENT_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// When the extra is absent, the default maximum age is 86,400,000 ms, which is 24
				// hours.
				long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
														86400000L);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel sources after the load reports CANCELLED_LOADING
					// instead of a result.
					if ((cancelled) || 
						((loader != null) && (loader.isCancelled())) ||
						((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (newPlaylist != null)
						{
							if (newPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								if (broadcastIntent != null)
								{	
									broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// currentPlaylist is set before the broadcast, so receivers
									// that call getCurrentPlaylist see the new playlist.
									currentPlaylist = newPlaylist;
									broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
									sendBroadcast(broadcastIntent);
								}
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							if (broadcastIntent != null)
							{	
								broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
								broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (INTENT_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the current playlist. Without one, error stays true and
				// ERROR_EXPANDING is broadcast with a null id.
				Playlist playlist = currentPlaylist;
				String playlistID = null;
				boolean error = true;
				
				if (playlist != null)
				{
					playlistID = playlist.id;
					
					Playlist newPlaylist = null;
					int filesResID = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descRestID = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResID = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so a save request with
					// no filename reaches savePlaylist and ends in ERROR_SAVING.
					boolean save = ((!"".equals(filename)) && 
							intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING,
							false)) ? true : false;
					
					// The early return skips the error block at the end, so only the cancel
					// broadcast is sent.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander takes the id and title at construction, and the
								// remaining metadata is copied onto it before expand() runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descRestID);
									String[] types = resources.getStringArray(typesResID);
									expander.description = playlist.description;
									expander.image = playlist.image;
									expander.author = playlist.author;
									expander.category = playlist.category;
									newPlaylist = expander.expand(files,
															titles, 
															descriptions,
															types).build();
								}
							}
						}
					}
					
					// error is cleared here so a cancel yields only the CANCELLED_EXPANDING
					// broadcast and no ERROR_EXPANDING.
					if (cancelled || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						error = false;
						broadcastError(null, playlistID);
					}
					else
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							error = false;
							
							if (newPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								if (broadcastIntent != null)
								{	
									broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// Replaced before the save step, although savePlaylist is
									// given newPlaylist directly.
									currentPlaylist = newPlaylist;
									broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, newPlaylist.id);
									sendBroadcast(broadcastIntent);
								}
							}
							
							if (save)
							{
								savePlaylist(newPlaylist, filename);
							}
						}
					}
				}
				
				if (error == true)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (INTENT_ACTION_SAVE.equals(action))
			{
				// Set before savePlaylist checks its inputs, so pollers see SAVING even when the
				// save is then rejected.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (INTENT_ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// A running loader is cancelled unless a save is in progress, so a save is allowed to
		// finish. A running expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			((loader.isRunning()) || (loader.isRunning())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isRunning()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Intent extra keys. Senders and receivers must use these exact strings.
	 */
	static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME";
	static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID";
	static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID";
	static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String INTENT_EXTRA_STATUS = "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS";
	static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String INTENT_ACTION_LOAD = "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.action.LOAD";
	static final String INTENT_ACTION_EXPAND = "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.action.EXPAND";
	static final String INTENT_ACTION_SAVE = "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.action.SAVE";
	static final String INTENT_ACTION_CANCEL = "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions. Each is sent with CATEGORY_DEFAULT, so receiver filters should match both
	 * the action and that category.
	 */
	static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String INTENT_BROADCAST_ERROR = "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.ERROR";
	
	private static final String PLAYLIST_MANAGER_PREF_FILE = "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager";
}
