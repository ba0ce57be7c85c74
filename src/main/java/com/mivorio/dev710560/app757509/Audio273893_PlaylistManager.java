/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and keeps the result in a static field that other code reads through getCurrentPlaylist.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences
 * under "STATUS", so other components can poll progress through readStatus and the is...Expanding
 * helpers. Results go out as broadcasts carrying the filename or playlist id and, on failure, the
 * status name. A CANCEL intent is acted on in onStartCommand on the main thread, which sets flags
 * that the worker checks after loading or expanding.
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

/**
 * A background {@link android.app.IntentService} used to load, expand and save a Playlist.
 */
public class Audio273893_PlaylistManager extends IntentService
{
	// The playlist shared with the rest of the app
	private static Playlist currentPlaylist;
	
	// Last status, also persisted to the SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The expander, the loader and the cancel flag are written on the worker thread and read or
	 * changed from onStartCommand and onDestroy on the main thread, which is why they are
	 * volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent in onStartCommand. onHandleIntent checks it before expanding and
	 * after loading or expanding.
	 */
	private volatile boolean cancelled;
	
	public Audio273893_PlaylistManager()
	{
		super( "Audio273893_PlaylistManager" );
	}

	/**
	 * Return the current Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist, or null when the load is cancelled, fails, finds no file,
	 * throws an I/O error or finds the file too old. Each of these cases except plain cancellation
	 * sets its own status. The loader is stored in the field so that a CANCEL intent or onDestroy
	 * can mark it cancelled while load runs.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if ( loader == null )
		{
			return null;
		}

		try
		{
			// The time is taken before loading, so the time the load itself takes does not count
			// toward the file's age.
			long now = System.currentTimeMillis();
			loader.load( this, filename );
			if ( loader.isCancelled() || loader.isFailed() )
			{
				if ( loader.isFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				return null;
			}

			long age = now - loader.timestamp;
			// A maxAge of zero or less turns off the age check. With the default one-day limit of
			// 86400000 ms, a file stamped 90000000 ms before now is STALE and yields null. A
			// negative age, from a timestamp later than now, also counts as STALE.
			if ( ( maxAge > 0 ) && ( ( age < 0 ) || ( age > maxAge ) ) )
			{
				setStatus( PlaylistStatus.STALE );
			}
			else
			{
				playlist = loader.getPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
			}
		}
		catch ( FileNotFoundException e )
		{
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch ( IOException e )
		{
			setStatus( PlaylistStatus.ERROR_LOADING );
			e.printStackTrace();
		}

		return playlist;
	}

	/**
	 * Return the STATUS of the PlayListManager Service, as written to the SharedPreferences as each milestone is reached.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The preference file name must match the one in setStatus, or readers never see the
		// worker's status.
		SharedPreferences prefs = context.getSharedPreferences( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			if ( prefs.contains( "STATUS" ) )
			{
				result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
			}
		}

		return result;
	}

	/**
	 * Set the current Playlist.
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
	 * that carries only the status. On success, PLAYLIST_SAVED is broadcast with the filename.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( ( playlist == null ) || ( filename == null ) || ( "".equals( filename ) ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		// SAVING is set before writing starts, because onDestroy reads this status and leaves the
		// loader running so that a save in progress is not cancelled.
		setStatus( PlaylistStatus.SAVING );
		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader == null )
		{
			return;
		}

		try
		{
			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			broadcastIntent.putExtra(
					"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename );
			sendBroadcast( broadcastIntent );
		}
		catch ( IOException e )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			e.printStackTrace();
		}
	}

	/**
	 * The field is updated first, so broadcastError can include the new status even when the
	 * preferences are unavailable. commit writes synchronously, so the stored value is in place
	 * before the next step runs.
	 */
	private void setStatus( PlaylistStatus textVersion )
	{
		status = textVersion;

		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs == null )
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if ( editor == null )
		{
			return;
		}

		editor.putString( "STATUS", textVersion.name() );
		editor.commit();
	}

	/**
	 * The STATUS extra is taken from the status field, so callers must call setStatus before this
	 * method. The second argument goes under the PLAYLIST_ID extra, and callers pass the playlist
	 * id in it.
	 */
	private void broadcastError( String filename, String resourceId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

		broadcastIntent.putExtra( "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS", status.name() );

		if ( filename != null )
		{
			broadcastIntent.putExtra( "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename );
		}
		if ( resourceId != null )
		{
			broadcastIntent.putExtra( "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID", resourceId );
		}

		sendBroadcast( broadcastIntent );
	}

	/**
	 * These helpers read the stored status rather than the field, so any component with a context
	 * can use them without a reference to the service.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus currentStatus = readStatus( context );
		return ( currentStatus == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus currentStatus = readStatus( context );
		return ( ( currentStatus == PlaylistStatus.LOADING ) || ( currentStatus == PlaylistStatus.EXPANDING ) );
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus currentStatus = readStatus( context );
		return ( ( currentStatus == PlaylistStatus.SAVING ) || ( currentStatus == PlaylistStatus.EXPANDING ) );
	}

	@Override
	public void onCreate()
	{

		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While a save is running, the loader is left alone. Otherwise a pending or running loader
		// is marked cancelled by setting its state directly.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( ( loader != null ) && ( loader.isPending() || loader.isRunning() ) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		Playlist playlist = null;

		if ( intent == null )
		{
			return;
		}

		// The action string picks one of four branches: LOAD, EXPAND, SAVE or CANCEL. Any other
		// action, or a null action, does nothing.
		final String action = intent.getAction();
		if ( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.action.LOAD".equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );

			String filename = intent.getStringExtra(
					"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME" );
			// The max age defaults to 86400000 ms, which is 24 hours, when the intent carries no
			// MAX_AGE_MILLISECS extra.
			long maxAge = intent.getLongExtra(
					"com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L );

			if ( ( filename == null ) || ( "".equals( filename ) ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}

			playlist = loadPlaylist( filename, maxAge );

			// Cancellation is checked before the result, so a cancelled run reports
			// CANCELLED_LOADING even if a playlist came back.
			if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
			}
			else if ( playlist == null )
			{
				// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that value
				// goes out in the STATUS extra.
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS",
						status.name() );
				broadcastIntent.putExtra(
						"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( broadcastIntent );
			}
			else if ( playlist != null )
			{
				// Other objects pick this up from a static call
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_LOADED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// The static field is set before the broadcast is sent, so receivers that call
				// getCurrentPlaylist get the new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(
						"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( broadcastIntent );
			}
		}
		else if ( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.action.EXPAND".equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );

			boolean save = false;
			String playlistId = null;
			playlist = null;

			// Expansion works on whatever playlist is current, so a LOAD or a setCurrentPlaylist
			// call must come first.
			Playlist unexpandedPlaylist = currentPlaylist;
			if ( unexpandedPlaylist == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}

			playlistId = unexpandedPlaylist.id;
			// All four ids must name string-array resources. A missing extra leaves 0, which
			// getStringArray rejects with Resources.NotFoundException.
			int filesResId = intent.getIntExtra(
					"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", 0 );
			int titlesResId = intent.getIntExtra(
					"com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", 0 );
			int descriptionsResId = intent
					.getIntExtra(
							"com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0 );
			int trackTypesResId = intent
					.getIntExtra(
							"com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0 );
			String filename = intent.getStringExtra( "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME" );
			// An empty filename turns saving off whatever SAVE_AFTER_EXPANDING says.
			if ( !"".equals( filename ) )
			{
				save = intent
						.getBooleanExtra(
								"com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false );
			}

			if ( cancelled )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, unexpandedPlaylist.id );
				return;
			}
			else
			{
				// Get access to resource files
				Resources res = getResources();
				if ( ( unexpandedPlaylist != null ) && ( res != null ) )
				{
					expander = new Playlist.PlaylistExpander( unexpandedPlaylist.id, unexpandedPlaylist.title );
					if ( expander != null )
					{
						String[] paths = res.getStringArray( filesResId );
						String[] titles = res.getStringArray( titlesResId );
						String[] descriptions = res.getStringArray( descriptionsResId );
						String[] trackTypes = res.getStringArray( trackTypesResId );

						// The shuffle mode, current index, repeat mode and position are copied
						// over, so the expanded playlist keeps the playback state of the one it
						// replaces.
						expander.shuffleMode = unexpandedPlaylist.shuffleMode;
						expander.currentIndex = unexpandedPlaylist.currentIndex;
						expander.repeatMode = unexpandedPlaylist.repeatMode;
						expander.position = unexpandedPlaylist.position;
						playlist = expander.expand( paths, titles, descriptions, trackTypes ).build();
					}
				}
			}

			if ( cancelled || ( ( expander != null ) && expander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
			}
			else if ( playlist == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
			}
			else
			{
				setStatus( PlaylistStatus.EXPANDED );

				if ( playlist != null )
				{
					// Other objects pick this up from a static call
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// As with loading, the static field is updated before PLAYLIST_EXPANDED is
					// sent.
					currentPlaylist = playlist;
					broadcastIntent
							.putExtra( "com.mivorio.dev710560.app757509.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id );
					sendBroadcast( broadcastIntent );
				}

				// Saving runs after the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if ( save )
				{
					savePlaylist( playlist, filename );
				}
			}
		}
		else if ( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.action.SAVE".equals( action ) )
		{
			setStatus( PlaylistStatus.SAVING );

			String filename = intent.getStringExtra( "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME" );
			// SAVE writes whatever playlist is current. A null current playlist leads to
			// ERROR_SAVING inside savePlaylist.
			savePlaylist( currentPlaylist, filename );
		}
		else if ( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.action.CANCEL".equals( action ) )
		{
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// This runs on the main thread before the intent joins the worker's queue, so CANCEL takes
		// effect while a LOAD or EXPAND is still running. The super call still queues the CANCEL
		// intent, and onHandleIntent then ignores it.
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.action.CANCEL".equals( action ) )
			{
				cancelled = true;
				if ( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null )
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

}
