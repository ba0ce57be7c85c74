/*
 * Shows one playlist in a RecyclerView and drives playback through a bound AudioService, with an
 * AudioCacheService keeping per-track cache and playback state. Expandable playlists are loaded or
 * rebuilt by the Audio273847_PlaylistManager service, which answers with broadcasts.
 * PlaylistManagerReceiver swaps in the new playlist, hands it to the audio service through
 * assignPlaylistToService and redraws the list. Control clicks and context menu entries send
 * action intents to the services, and AudioServiceReceiver mirrors state broadcasts into the
 * buttons, seek bar, title and blinking time label. Shuffle and repeat modes are persisted in
 * shared preferences and read back on every use. The activity binds both services and registers
 * its receivers in onStart and releases them in onStop, so callbacks arrive only while it is
 * started.
 */
package com.mivorio.dev710560.app757509;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself as listener for the play, pause, previous, next, shuffle and repeat buttons in
 * onCreate, and to the PlaylistAdapter constructor in refreshPlaylistView, which reports row taps
 * to onTrackClick and builds row menus through onCreateTrackMenu.
 */
public class Audio273847
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog.
	 * onSaveInstanceState reads its scroll view's position while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * Saved under TrackInfoScrollY only while the dialog shows, read back with a default of 0,
	 * reset to 0 by showTrackInfo, and applied through a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track info dialog, written by showTrackInfo and carried across recreation
	 * through the saved state bundle. onPrepareDialog hides a section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set by the track info menu entry and cleared by
	 * showTrackInfo, by cancelling the progress dialog and by onDestroy. When one is restored in
	 * onCreate, the playlist load there uses a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, kept so it can be cancelled from the progress dialog or onDestroy,
	 * and cleared when showTrackInfo runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose fetch gave null info. isNewBadHtml makes a repeat request
	 * for that same URL skip the fetch and show empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should show its content. Set by showTrackInfo, cleared by OK or
	 * cancel, and saved so onPrepareDialog fills the dialog again after recreation.
	 */
	boolean showingTrackInfo;

    /**
     * Background for the music controls row, taken from the toolbar swatch only when that value
     * isn't -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText, saved and restored with the instance. The Stopped handling
     * compares it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Remembers a request to show refresh progress that arrived before refreshItem existed.
     * onCreateOptionsMenu replays it, and hideRefreshItem clears it.
     */
    private boolean startProgressPending;
	/**
	 * Keeps the refresh entry in the options menu. onCreate sets it true only for an expandable
	 * playlist, and it is saved with the instance.
	 */
	private boolean needRefreshAction;
	/**
	 * Refresh menu item, found in onCreateOptionsMenu when needRefreshAction is set, else null.
	 * showRefreshItem and hideRefreshItem expand and collapse its action view.
	 */
	private MenuItem refreshItem;
    /**
     * The activity's playlist. It is built from resources in onCreate, adopted from the service in
     * onServiceConnected when the two match, or replaced by the manager's playlist in
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays. It decides between
     * loading through the manager and building from resources, and enables the save in onStop and
     * the resync in onRestart.
     */
    private boolean playlistExpandable;
	/**
	 * When true, onServiceConnected and refreshPlaylistView start track 0 and then clear it.
	 * onCreate sets it false.
	 */
	private boolean refreshPending;
	/**
	 * Display rotation read in onCreate; -1 until a display is available.
	 */
	private int displayRotation = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * At most one update task is tracked. startCacheUpdate cancels the previous one, and onStop
	 * cancels and drops it.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheOperation;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy, so it is null before binding and
	 * every use checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Stays -1 here and is passed to AppTitles.getTitle for the fallback share text.
	 */
	int currentMediaId = -1;
	private static boolean sPlaybackEnabled = true;
	/**
	 * Request code and track index carried through the write-settings dialog, the system settings
	 * screen and the permission callback; -1 means no request is pending. Every outcome resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so each new message updates the same Toast rather than
	 * creating another.
	 */
	private Toast toast = null;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Tint for active controls and time labels, recomputed by applyThemeColors.
	 */
	private int highlightColor = 0xDFFFFFFF;
	/**
	 * Tint for shuffle and repeat when they are off, derived from highlightColor in
	 * applyThemeColors.
	 */
	private int dimColor = 0xDFFFFFFF;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set from bindService's return value in onStart, so it turns true as soon as the bind is
	 * accepted, before the connection callback runs.
	 */
	private boolean cacheBound;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Marks a bind issued but not yet connected, so onStart doesn't bind twice. onStop unbinds
	 * when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Gates which context menu entries onCreateTrackMenu adds and whether onContextItemSelected
	 * acts on them. Ringtone, notification and alarm start false, share starts true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
	/**
	 * Whether the toolbar share item stays in the options menu.
	 */
	private boolean shareVisible = true;
	/**
	 * Visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Toggles the current time view on each tick while playback is paused.
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick makes successive ticks alternate between visible and
				// invisible.
				blinkVisible = !blinkVisible;
			}
		}
	});

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
	{
		setContentView(R.layout.audio_main);
    }

	/**
	 * A color value of -1 means the swatch had no such color. The indicators are refreshed last
	 * because applyThemeColors tints shuffle and repeat with dimColor whatever their mode.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
		if (toolbarColor != -1)
		{
            this.toolbarColor = toolbarColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

	/**
	 * With accentColor -1, highlightColor becomes the primary color of the toolbar_theme
	 * attribute; if that attribute is missing, highlightColor keeps its previous value. onCreate
	 * calls this with -1 so controls are tinted before any swatch arrives.
	 */
	private void applyThemeColors(int accentColor)
	{
		// Fall back to the toolbar theme's title color when no accent color was found.
		if (accentColor == -1)
		{
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		}
		else
		{
			highlightColor = accentColor;
		}

		// dimColor equals highlightColor unless the toolbar theme exists, in which case
		// ThemeUtils.getInactiveColor derives it from highlightColor.
		dimColor = highlightColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			int mediaControlsColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes),
				highlightColor);
			dimColor = mediaControlsColor;
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(highlightColor);
        }

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(highlightColor);
		}

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

		// Shuffle and repeat are always dimmed here; callers then call updateShuffleIndicator and
		// updateRepeatIndicator to highlight whichever mode is on.
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
		{
			shuffleImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			repeatImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(highlightColor);
		}
	}

    @Override
    protected boolean getHandleCustomWindowColor()
	{
		return false;
    }

	@Override
	protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio273847_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event". The click and menu handlers
     * below call it next to getActivityTitleForAnalytics.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Copies the service position into the seek bar and the current-time label. It re-posts itself
     * one second later only while isPlaying is true, so a pause or stop ends the loop until
     * updatePlaybackControls posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
				if (seekBar != null)
				{
					int newPosition = audioService.getPosition();
					// A position of -1 means the service reports no position, so the label shows
					// 0:00.
					if (newPosition != -1)
					{
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
					else
					{
						seekBar.setProgress(newPosition);
						setCurrentTimeText("0:00");
					}

                    if (audioService.isPlaying())
                    {
                        // Update again in one second.
						seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection for AudioService, bound in onStart or, for a first play, in playTrack, and
     * released in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
			// The binder carries a reference to the service instance, and the instance is
			// unwrapped from it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
			updatePlaybackControls();
			// Starts the blinker for a service that is already paused when the activity binds,
			// matching the Paused case of AudioServiceReceiver, since no state broadcast announces
			// that pause to this new connection.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// A service with no or an empty playlist gets this one with autoplay off. A service
			// holding a matching playlist lends its instance, so the activity and service share
			// one object. Any other playlist is left alone, and isPlayingPlaylist then stays
			// false.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// The service already holds the same playlist, so use its instance.
					playlist = servicePlaylist;
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
					// Assign the new playlist to the adapter.
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (refreshPending)
				{
					// Start playing the first track, in whatever order it was set to.
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
	    	serviceBound = false;
        }
    };

	/**
	 * Connection for AudioCacheService, bound in onStart and released in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
			// Selects this activity's cache file before the first cache update runs, so the update
			// works against these entries.
			cacheService.switchCache("Audio273847_cache.dat");
			startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheOperation = null;
        }
    };

    /**
     * Broadcasts from AudioService, registered in onStart for five actions.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

			// Every action is ignored unless the service's playlist matches this activity's, so
			// playback of some other playlist never changes these controls.
			if (isPlayingPlaylist())
			{
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action))
				{
					String playbackStateName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlaybackState constant; valueOf throws
					// for null or any other string.
					switch (AudioService.PlaybackState.valueOf(playbackStateName))
					{
						// A new track is loading: show its text, switch to the pause button, stop
						// blinking with the time visible, and reset the position to zero.
						case Preparing:
							if (audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							// onStop sets seekBar to null, so it is looked up again before it is
							// reset.
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayButtons(false);
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked only when it shows something other than the
							// no_track text, so a no-track message stays visible after stopping.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
							break;

						// updatePlaybackControls sets the seek bar maximum to the new duration and
						// restarts progressUpdater.
						case Playing:
							updatePlaybackControls();
							updatePlayButtons(true);
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayButtons(false);
							if (blinker != null)
							{
								blinker.start();
							}
							break;

						default:
							break;
					}

					// Every state change redraws all rows and reruns the cache update, which
					// records PLAYING, STREAMING or PAUSED for the current item.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					startCacheUpdate();
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Moves the bar and the label together, in the same units that
						// updatePlaybackControls uses for the bar maximum.
						int newPosition = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, non-empty text is
					// blanked unless the title already reads no_track, matching the Stopped case
					// above.
					if ((text == null) || (text.length() == 0))
					{
						text = getString(R.string.no_track);
					}
					else
					{
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
						{
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
					setTitleText(text);
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");

					if (errorMessage != null)
					{
						setTitleText(errorMessage);
					}
				}
			}
        }
    }

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Results from the playlist manager service. A load or an expansion installs the manager's
	 * current playlist, a failed load starts an expansion, and an expansion error collapses the
	 * refresh item.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			 if ("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			 {
				 // Computed before playlist is replaced, so it compares the service with the old
				 // playlist. It is also true when the service has no playlist.
				 boolean playingNewSameAsLoaded = (audioService != null)
					 && ((audioService.getPlaylist() == null)
					 || audioService.getPlaylist().matches(playlist));

				 Playlist.RepeatMode newRepeatMode = getRepeatMode();
				 Playlist.ShuffleMode newShuffleMode = getShuffleMode();

				 Playlist loadedPlaylist = Audio273847_PlaylistManager.getCurrentPlaylist();
				 if (loadedPlaylist != null)
				 {
					 // The shuffle and repeat modes come from preferences, not from the loaded
					 // playlist, so the user's latest choice wins.
					 playlist = loadedPlaylist;
					 playlist.repeatMode = newRepeatMode;
					 playlist.shuffleMode = newShuffleMode;
					 assignPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saved right after loading. The expanded branch doesn't save here because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylistToService();

					// A service that was on the old playlist is moved to the new instance here,
					// even when assignPlaylistToService left it unchanged.
					if (playingNewSameAsLoaded)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					updatePlaybackControls();

					// Put the blinker in the correct state based on the playlist.
					if ((audioService != null) && isPlayingPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			 }
			 else if ("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			 {
				 // No usable saved playlist, so it is rebuilt from the resource arrays.
				 expandPlaylist();
			 }
			 else if ("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			 {
				 boolean playingNewSameAsExpanded = (audioService != null)
					 && ((audioService.getPlaylist() == null)
					 || audioService.getPlaylist().matches(playlist));

				 Playlist.RepeatMode newRepeatMode = getRepeatMode();
				 Playlist.ShuffleMode newShuffleMode = getShuffleMode();

				 Playlist loadedPlaylist = Audio273847_PlaylistManager.getCurrentPlaylist();
				 if (loadedPlaylist != null)
				 {
					 playlist = loadedPlaylist;
					 playlist.repeatMode = newRepeatMode;
					 playlist.shuffleMode = newShuffleMode;
					 assignPlaylistToService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingNewSameAsExpanded)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				// Runs whether or not the manager produced a playlist, so the refresh progress
				// always collapses once an expansion finishes.
				hideRefreshItem();
			}
			else if ("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the bound service and carries the service's playback position over to
	 * it. If the service has no playlist yet, newPlaylist is handed over with no index or state
	 * copied. A playlist whose content differs from the service's is not handed over at all. With
	 * no bound service or a null newPlaylist, nothing happens.
	 */
	// Starts a new cache update task in place of a running one.
	private void startCacheUpdate()
	{
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
		}
		cacheUpdateTask = new CacheUpdateTask();
		// The task reads playlist, audioService and cacheService through owner when it starts
		// running, not when execute is called. It is started on cache connection and after every
		// playback state change.
		cacheUpdateTask.owner = this;
		cacheUpdateTask.execute();
	}

	private void assignPlaylistToService(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();

				// At both call sites playlist has already been set to newPlaylist, so this
				// compares the service's playlist with the new one. When they are equal, only the
				// playback state is carried over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// Keeps the service playlist's current index if it still points at the item
					// the service is playing. Otherwise the service's current item is looked up in
					// the new list, first with indexOf and then by URL. Example: the service plays
					// the item at index 4 and the new list has it at index 7, so 7 becomes
					// current.
					int newCurrentTrack = servicePlaylist.getCurrentIndex();
					if ((newCurrentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(newCurrentTrack),
						audioService.getCurrentItem()))
					{
						AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
						if (audioServiceCurrentItem != null)
						{
							newCurrentTrack = newPlaylist.indexOf(audioServiceCurrentItem);

							// If we couldn't find the current item in the new playlist, scan for an item
							// with the same URL.
							if (newCurrentTrack == -1)
							{
								newCurrentTrack = newPlaylist.indexOfUri(audioServiceCurrentItem.url);
							}
						}
						else
						{
							newCurrentTrack = -1;
						}
					}

					// An index of -1, or one outside the new list, leaves newPlaylist's own
					// current index untouched.
					if (newPlaylist.isValidIndex(newCurrentTrack))
					{
						newPlaylist.setCurrentIndex(newCurrentTrack);
					}
				}

				// The state carries over even when no matching index was found.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no playlist, which then receives newPlaylist with
			// no index or state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
    {
    }

	/**
	 * This is called to initialize the activity. The Bundle parameter is the saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio273847_activity_title);

		// Show the "Play", "Stop", etc. controls.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub inflates the music_controls layout in place, and it is hidden if inflation
		// yields nothing.
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if (inflated == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		/*
		 * Save a reference to the Play button and add a listener to it.
		 */
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		/*
		 * Save a reference to the Pause button and add a listener to it.
		 */
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; later code calls playlistView without null
		// checks.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Restore saved state.
		boolean wasShowingTrackInfoBeforeCreate = false;
		// Restores the track info dialog texts, the title and the refresh flags saved by
		// onSaveInstanceState. Missing keys read as null, false or 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a fetch was in progress, which makes the playlist load below use
			// a max age of 0.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				wasShowingTrackInfoBeforeCreate = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;

		// Start loading the playlist if it hasn't been loaded.
		if (!Audio273847_PlaylistManager.isLoading(this))
		{
			// Expandable playlists are loaded asynchronously by the manager, and the
			// PlaylistManagerReceiver result fills the list. Others are built at once from the
			// title, file, description and type resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273847_track_types,
				R.array.Audio273847_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A max age of 0 while track info is involved, otherwise EXPIRES_MILLISECS, which
				// is one day or 86,400,000 ms.
				loadPlaylist(showingTrackInfo || wasShowingTrackInfoBeforeCreate ? 0 : EXPIRES_MILLISECS);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio273847/playlist_757509_710560_273847";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Audio273847_track_files, R.array.Audio273847_track_titles,
					R.array.Audio273847_track_descriptions, R.array.Audio273847_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
		   // A load is already running. A fresh start recomputes expandability, while a recreated
		   // instance keeps the flags restored from the bundle.
		   if (savedInstanceState == null)
		   {
			   playlistExpandable = Playlist.isExpandable(this, R.array.Audio273847_track_types,
				   R.array.Audio273847_track_files);
			   needRefreshAction = playlistExpandable;
		   }

		   // Shows the refresh progress at once if the manager is in the middle of an expansion.
		   if (Audio273847_PlaylistManager.isExpanding(this))
		   {
			   showRefreshItem();
		   }
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the adView.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Read after the layout is set up. A null display leaves displayRotation at -1.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

        // Tints the controls with the theme's colors before any toolbar swatch is delivered.
        applyThemeColors(-1);
	}

	/**
	 * Asks the playlist manager to load Audio273847_playlist.json with maxAgeMillis as its max
	 * age. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.action.LOAD", null,
			this, Audio273847_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273847_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Request codes 1, 2 and 3 also pick the sound type when permission arrives: ringtone,
	 * notification and alarm. Code 50 identifies the return from the system write-settings screen
	 * in onActivityResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	private static final int REQUEST_SAVE_TO_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SAVE_TO_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;


	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on a device without
	 * telephony, counts as non-phone, which blocks setting a ringtone.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (Settings.System.canWrite(this))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	/**
	 * First step for a sound-type request. It stores the request, asks for confirmation, then
	 * opens the system write-settings screen for this package. onActivityResult continues with
	 * requestStorageForRingtone once access is granted; declining or cancelling clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
						startActivityForResult(settingsIntent, REQUEST_WRITE_SYSTEM_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Clear pending requests but don't do anything else.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			// Clear pending requests but don't do anything else.
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Second step for a sound-type request. Without storage permission it asks for it, showing a
	 * rationale dialog first when the system says to, and onRequestPermissionsResult finishes the
	 * job. With permission it sets the sound at once and clears the pending request.
	 */
	private void requestStorageForRingtone(final int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String[] permissions =
						{
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
						};
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The anonymous listener reads the stored pendingRequestCode,
								// which equals requestCode at this point.
								ActivityCompat.requestPermissions(Audio273847.this,
									permissions, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear pending requests but don't do anything else.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					// Clear pending requests but don't do anything else.
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				String[] permissions =
				{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
				};
				// The request code comes back in onRequestPermissionsResult, which maps it to a
				// sound type.
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		else
		{
			// Example: REQUEST_SAVE_TO_NOTIFICATION_SOUND (2) sets the item as the notification
			// sound. Any other code does nothing but still clears the pending request.
			switch (requestCode)
			{
				case REQUEST_WRITE_EXTERNAL_STORAGE:
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_SAVE_TO_NOTIFICATION_SOUND:
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_SAVE_TO_ALARM_SOUND:
				{
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
	 * that the track isn't a live stream and, for TYPE_RINGTONE, that the device is a phone; each
	 * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
	 * folder and the type, and its results are broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int itemIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * The callback carries only the request code, so the track index comes from pendingItemIndex.
	 * The pending request is cleared after every outcome, including denial and codes handled by
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE:
				if (grantResults.length > 0) // If request is cancelled, the result arrays are empty.
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case REQUEST_SAVE_TO_NOTIFICATION_SOUND:
				if (grantResults.length > 0) // If request is cancelled, the result arrays are empty.
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case REQUEST_SAVE_TO_ALARM_SOUND:
				if (grantResults.length > 0) // If request is cancelled, the result arrays are empty.
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return from settings, access is checked again with canWriteSettings instead of trusting
	 * resultCode. If it is granted and a request is pending, the storage step follows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
				{
					requestStorageForRingtone(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Menu items come from audio_list_options_menu, and items not wanted in this state are removed
	 * right after inflation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Define menu options.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is always in the action bar with the share icon; otherwise it is
        // removed from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

		// The refresh item is kept so showRefreshItem and hideRefreshItem can expand or collapse
		// its action view later, and a progress request made before the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, checking the submenu entries that match the stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the on entry.
				int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem chosenModeItem = shuffleSubMenu.findItem(menuItemId);
				if (chosenModeItem != null)
				{
					chosenModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				switch (newRepeatMode)
				{
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem chosenModeItem = repeatSubMenu.findItem(menuItemId);
				if (chosenModeItem != null)
				{
					chosenModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Without a refresh item yet, the request is kept in startProgressPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Clears the pending flag even when there is no item, so a menu created later doesn't show
	 * stale progress.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Returns true for handled items. Anything not handled falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;

		// Handle item selection.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
                Toast.makeText(Audio273847.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            // The shuffle cases leave itemHandled false, so super also receives the item after the
            // mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				itemHandled = true;
				break;

			// Saves the list position and track, then rebuilds the playlist from resources through
			// the manager. The refresh item shows progress until PLAYLIST_EXPANDED or an expansion
			// error arrives.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;

            // Prefers the service's now-playing text, plus the URL for a remote item. Without a
            // service track it uses the activity playlist's current item. When both give nothing,
            // it shares listening_to with the app title.
            case R.id.share:
            {
                String currentTrackText = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.
						equals(getString(R.string.no_track)))
					{
						currentTrackText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (currentTrackText.length() > 0)
							{
								currentTrackText += " ";
							}
							currentTrackText += currentItem.url;
						}
					}
                }
				else
				{
					// Without a service track, a current index of -1 leaves the text empty, which
					// leads to the fallback below.
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						currentTrackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Example: a service playing remote track "Song" at URL u shares
                // listening_to("Song") followed by a space and u.
                String currentTrackMessage = currentTrackText;
                if (currentTrackMessage.length() == 0)
                {
                    currentTrackMessage = getString(R.string.listening_to,
                        AppTitles.getTitle(Audio273847.this, currentMediaId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackMessage);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            }

            default:
            	break;
    	}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * The group id encodes the action and the item id carries the track index, and
	 * onContextItemSelected decodes both. Groups are 6 for track info, 1 to 3 for the sound types
	 * and 4 for share.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int itemIndex)
	{
		if ((playlist != null) && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Only tracks that exist get the info entry; the sound-type and share entries are
				// added for any valid index.
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a phone device, the same rule setRingtone enforces.
			if (ringtoneAllowed && isPhoneDevice())
			{
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set by the track menu, with the item id as track index. Most
	 * branches act only when their service or playlist is present, but they still report the item
	 * as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		boolean handled = false;
		int itemIndex = item.getItemId();
		// An id of -1 carries no track index, so the item goes to super.
		if (itemIndex != -1)
		{
			switch (item.getGroupId())
			{
				case 6:
					// Track information.
					if ((playlist != null))
					{
						AudioItem trackItem = playlist.getItem(itemIndex);
						if (trackItem != null)
						{
							trackItem.type.isLive();
							pendingTrackItem = trackItem;
							// Showing the progress dialog is what starts the fetch;
							// onPrepareDialog reads pendingTrackItem.
							showDialog(REQUEST_MENU_TRACK_INFORMATION);
						}
					}
					handled = true;
					break;

				// Each sound type needs write-settings access first and storage permission second,
				// and whichever is missing is requested first.
				case 1:
					// Set Ringtone.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageForRingtone(REQUEST_WRITE_EXTERNAL_STORAGE, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE, itemIndex);
						}
					}
					handled = true;
					break;

				case 2:
					// Set Notification Sound.
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageForRingtone(REQUEST_SAVE_TO_NOTIFICATION_SOUND, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SAVE_TO_NOTIFICATION_SOUND, itemIndex);
						}
					}
					handled = true;
					break;

				case 3:
					// Set Alarm Sound.
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStorageForRingtone(REQUEST_SAVE_TO_ALARM_SOUND, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_SAVE_TO_ALARM_SOUND, itemIndex);
						}
					}
					handled = true;
					break;

				case 4:
					// Share.
					if (shareAllowed)
					{
						intent = null;

						if (playlist != null)
						{
							AudioItem listItem = playlist.getItem(itemIndex);
							if (listItem != null)
							{
								String nowPlayingText = buildNowPlayingText(listItem);
								String shareText = nowPlayingText;
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
										AppTitles.getTitle(this, currentMediaId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					handled = true;
					break;

				case 14:
					playTrack(itemIndex);
					eventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 15:
					playTrack(itemIndex);
					eventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				// Pause and stop act only when the service plays this playlist and the row is its
				// current track.
				case 16:
					// Pause.
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
							if (isPlayingPlaylist && playlist.isCurrentIndex(itemIndex))
							{
								audioService.queueIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					handled = true;
					break;

				case 17:
					// Stop.
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
							if (isPlayingPlaylist && playlist.isCurrentIndex(itemIndex))
							{
								audioService.queueIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
					}
					handled = true;
					break;

				// Stores position 0 for the row's URI. If the row is the one playing, the service
				// also seeks to 0. The list redraws only when something was written.
				case 18:
					// Reset the saved position.
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean resetRequested = false;
							boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
							if (isPlayingPlaylist && playlist.isCurrentIndex(itemIndex))
							{
								audioService.queueIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									// Write position 0 for the requested index.
									cacheService.putInt(playlist.getUri(itemIndex), 0);
								}
								resetRequested = true;
							}
							else
							{
								if (cacheService != null)
								{
									// Write position 0 for the requested index.
									cacheService.putInt(playlist.getUri(itemIndex), 0);
									resetRequested = true;
								}
							}
							if (resetRequested)
							{
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					handled = true;
					break;

				// Works only for downloadable, non-live items. A bound cache service downloads
				// directly, with the last argument matching the AUTOPLAY extra; otherwise an
				// intent starts the cache service with the same URL and flag.
				case 11:
					// Download and play.
					if (playlist != null)
					{
						AudioItem listItem = playlist.getItem(itemIndex);
						if (listItem != null)
						{
							if (listItem.isDownloadable())
							{
								if (!listItem.type.isLive())
								{
									if (cacheService != null)
									{
										cacheService.download(listItem.url, false, true);
									}
									else
									{
										intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", listItem.url);
										intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
										startService(intent);
									}
									eventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					handled = true;
					break;

				case 12:
					// Download.
					if (playlist != null)
					{
						AudioItem listItem = playlist.getItem(itemIndex);
						if (listItem != null)
						{
							if (listItem.isDownloadable())
							{
								if (!listItem.type.isLive())
								{
									if (cacheService != null)
									{
										cacheService.download(listItem.url, false, false);
									}
									else
									{
										intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", listItem.url);
										intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					handled = true;
					break;

				// Cancelling requires a bound cache service. Without one the request is dropped.
				case 13:
					// Stop downloading.
					if (playlist != null)
					{
						if (cacheService != null)
						{
							AudioItem listItem = playlist.getItem(itemIndex);
							if (listItem != null)
							{
								cacheService.cancelDownload(listItem.url);
							}
						}
					}
					handled = true;
					break;

				// Deletes through the bound cache service, or by intent when it isn't bound.
				case 19:
					// Delete the downloaded file.
					if (playlist != null)
					{
						AudioItem listItem = playlist.getItem(itemIndex);
						if (listItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(listItem.url);
							}
							else
							{
								intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", listItem.url);
								startService(intent);
							}
						}
					}
					handled = true;
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the share text for an item. Example: title Song, artist A, year 2000, no album and
	 * remote URL u give "Song (A, 2000) u" wrapped by listening_to. Without a title, only the URL
	 * is used, remote or not.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				nowPlayingText = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistExists = (artist != null) && (artist.length() > 0);
				boolean albumExists = (album != null) && (album.length() > 0);
				boolean yearExists = (year != null) && (year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and present parts are joined with ", ".
                if (artistExists || albumExists || yearExists)
                {
                    nowPlayingText += " (";
					if (artistExists)
					{
						nowPlayingText += artist;
						if (albumExists)
						{
							nowPlayingText += ", " + album;
						}
						if (yearExists)
                        {
                        	nowPlayingText += ", " + year;
						}
					}
					else if (albumExists)
					{
						nowPlayingText += album;
						if (yearExists)
                        {
                        	nowPlayingText += ", " + year;
						}
					}
                    else if (yearExists)
                    {
                    	nowPlayingText += year;
					}
                    nowPlayingText += ")";
                }

                // A remote item's URL is added after the title part, separated by a space.
                if (audioItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            }
            else
            {
                // An item with neither title nor URL gives an empty string.
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0))
                {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        // An empty result stays empty, so callers can detect it and use their own fallback.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

	/**
	 * Stores the state that onCreate restores.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise the key
		// is absent and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollViewParent = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewParent != null)
			{
				trackInfoScrollY = scrollViewParent.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called by the Android runtime when the current activity is being paused.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position each time the activity leaves the foreground, so
		// refreshPlaylistView can scroll back to it.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Only records the flag; the retained object is whatever super returns.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences, along with the
	 * playlist's playback state and current index. commit writes synchronously before returning.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, as with an empty list or one row taller than the
			// screen, so 0 is stored.
			int completelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisiblePos == -1)
			{
				completelyVisiblePos = 0;
			}
			final SharedPreferences prefs =
				Audio273847.this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", completelyVisiblePos);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Called by the Android runtime when the current activity is being continued.
	 */
    @Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * For expandable playlists, resyncs with the manager on return: an EXPANDED status triggers a
	 * fresh expansion, and a SAVED status triggers a load with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio273847_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(EXPIRES_MILLISECS);
			}
		}
	}

	/**
	 * Cancels any track info fetch and drops the item and service references.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop need a bound service.
	 * Previous and next fall back to moving the local index.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			if (v.getId() == R.id.play)
			{
				// Play always hands the service the activity's playlist first, so a changed list
				// or index takes effect. It plays from the playlist's current index, or 0 without
				// a playlist.
				if (audioService != null)
				{
					// Make sure this is current everywhere, even if it just changed.
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (v.getId() == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (v.getId() == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (v.getId() == R.id.prev)
			{
				// With the service on this playlist, the service changes track. Otherwise only the
				// local index moves, so the next Play starts from the new row.
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else
				{
					// Not playing this playlist, so just move the current index and update the list.
					if (playlist != null)
					{
						playlist.previous();

						// Tell adapter to update item appearance.
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (v.getId() == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					// Not playing this playlist, so just move the current index and update the list.
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						// Tell adapter to update item appearance.
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (v.getId() == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (v.getId() == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				switch (newRepeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Called with the mode just set or just read from preferences.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode)
	{
		ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
		{
			// SHUFFLE keeps the current drawable with the highlight tint. Every other mode resets
			// the drawable and dims it.
			switch (newShuffleMode)
			{
				case SEQUENTIAL:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service's, and stores it under
	 * PLAYLIST_MODE, where getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service's playlist is shuffled separately only when hasSameOrder reports that its
		// order differs from the freshly shuffled local list.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() :
			null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean hasSameItems = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!hasSameItems)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newShuffleMode);

		// The preferences file is shared by getShuffleMode, getRepeatMode and setRepeatMode.
		final SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. OFF and unknown modes are dimmed, and ALL_TRACKS is
	 * highlighted.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode)
	{
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			switch (newRepeatMode)
			{
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the service and the local playlist, then the indicator, then stores the mode under
	 * REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIndicator(newRepeatMode);

		final SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Preferences decide the mode. getString returns OFF's name when nothing is stored, so the
	 * playlist and service fallbacks run only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode2 = null;

		final SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// A stored name that isn't a RepeatMode constant makes valueOf throw.
			repeatMode2 = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode2 == null)
		{
			if (playlist != null)
			{
				repeatMode2 = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode2 = audioService.getRepeatMode();
			}
			else
			{
				repeatMode2 = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode2;
	}

	/**
	 * Works like getRepeatMode, with a default of SEQUENTIAL and the PLAYLIST_MODE key.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Binds both services and registers the three receivers; onStop releases them all, so the
		// pairs stay balanced across start and stop cycles.
		playerType = PodcastPreferences.getPlayerType(this);

		/*
		 * Invoke the bindService() method to bind to the service.
		 */
		if (!serviceBound && !bindRequested)
		{
			// Set before binding so that a second onStart before connection doesn't bind again.
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The return value is kept, so a refused bind leaves cacheBound false and onStop doesn't
		// unbind it.
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter1 = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
			filter1.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter1);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter1 = new IntentFilter("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter1.addAction("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter1.addAction("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter1.addAction("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter1.addAction("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter1);
			}
		}

		// Refreshes the controls for a service that is already bound. A new binding is handled by
		// onServiceConnected.
		updatePlaybackControls();
	}

	/**
	 * True only with a bound service and a playlist that matches the service's playlist; both
	 * receivers and the controls use it.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean playing = (audioService != null) && (playlist != null)
			&& playlist.matches(audioService.getPlaylist());
		return playing;
	}

	/**
	 * Called when you are no longer visible to the user. You will next receive either onRestart(),
	 * onDestroy(), or nothing, depending on later user activity.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist through the manager unless a save is already running.
		if (playlistExpandable && !Audio273847_PlaylistManager.isSaving(this))
		{
			savePlaylistToService();
		}

		// Cancels the cache update so it stops between items, and its result won't redraw a
		// stopped activity.
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbind from the service.
		if (serviceBound || bindRequested)
		{
			// A bind that is still pending is unbound too, because bindService has already
			// registered the connection.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so they are looked up again; setTitleText and updatePlaybackControls find them
		// on next use.
		titleView = null;
		seekBar = null;

		hideRefreshItem();

		// onServiceConnected starts the blinker again while the service is paused.
		if (blinker != null)
		{
			blinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the manager to save the playlist to Audio273847_playlist.json. The manager replies with
	 * PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylistToService()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.action.SAVE", null,
			this, Audio273847_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273847_playlist.json");
		// The playlist is handed over through the manager's static current playlist before the
		// service starts, and the intent carries only the file name.
		Audio273847_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Has the manager build the playlist from the resource arrays and save it afterwards. The
	 * finished playlist arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273847.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio273847_PlaylistManager.class);

		// Seeds the manager with a playlist that carries the storage key, the source, the stored
		// modes and this class as owner, while the resource ids travel in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio273847/playlist_757509_710560_273847";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio273847_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273847_track_files);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273847_track_titles);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273847_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273847_track_types);

		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273847_playlist.json");
		// Saving after expanding is why the PLAYLIST_EXPANDED branch doesn't save on its own.
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the row stored by savePlaylistState.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView != null)
		{
			// The same adapter is kept across reloads, so the RecyclerView keeps its scroll state.
			if (playlistView.getAdapter() == null)
			{
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio273847);
				playlistView.setAdapter(playlistAdapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// listIndex defaults to 0 when nothing was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending && (playlist != null) && (audioService != null))
			{
				// Start playing the first track, in whatever order it was set to.
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

				// Starts track 0 only when the service is stopped, or paused on some other
				// playlist, so ongoing playback of this list isn't restarted.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Treats the cache's string value for the key as a file path. The result is true only with a
	 * bound cache, a non-empty key and an existing file.
	 */
	private boolean cachedFileExists(String key)
	{
		return (cacheService != null) && (key != null) && (key.length() > 0)
			&& new File(cacheService.getStringValue(key)).exists();
	}

	/**
	 * Background pass over the playlist that brings cache entries in line with playback. It clears
	 * the cached flag where the file is gone, starts queued downloads and fixes PLAYING and
	 * STREAMING marks. It returns whether anything was written, so onPostExecute redraws only
	 * then.
	 */
	final class CacheUpdateTask
		extends AsyncTask
	{
		Audio273847 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Reads the activity's fields once at the start; later changes to them don't affect
			// this pass.
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean modified = false;
			if ((playlist != null) && (owner.cacheService != null))
			{
				// An entry stays cached only when the cache is available and its file exists;
				// otherwise its cached flag is set false.
				boolean shouldRemoveExpired = CacheSettings.isCacheAvailable();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				// Get the current item of the attached audio service, if it exists,
				// and if the current playlist is the same as the playlist that the service is using.
				if (audioService != null)
				{
					boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

					// When the service plays some other playlist, the comparison uses an empty
					// item, so no row counts as current.
					AudioItem mediaPlayerCurrentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int numItems = playlist.size();
					// isCancelled is checked on every item, so cancel(true) from startCacheUpdate
					// or onStop ends the loop early.
					for (int i = 0; (i < numItems) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String key = item.url;
							boolean isCurrentAudioListItem = item.matches(mediaPlayerCurrentItem);

							// Only items for which contains(key) returns true have their expiry and
							// state looked at. The current-track state further down is recorded
							// either way.
							if (owner.cacheService.contains(key))
							{
								// Only entries for which contains returns true are read here.
								CacheItem cacheItem = owner.cacheService.getItem(key);
								if (cacheItem.cached)
								{
									boolean shouldExpire = true;
									if (shouldRemoveExpired && owner.cachedFileExists(key))
									{
										shouldExpire = false;
									}
									if (shouldExpire)
									{
										owner.cacheService.putBoolean(key, false);
										modified = true;
									}
								}

								// If it's a queued item, start downloading it.
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued entries are downloaded only when auto-download is enabled
								// and the item is downloadable and not live.
								if (downloadQueued && (cacheItemState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable())
									{
										if (!item.type.isLive())
										{
											owner.cacheService.download(item.url, false, false);
										}
									}
								}
								else if (((cacheItemState == CacheItem.CacheState.PLAYING) ||
									(cacheItemState == CacheItem.CacheState.STREAMING)) &&
									(!isPlayingPlaylist || !isCurrentAudioListItem))
								{
									// Example: a row was PLAYING but the service moved on to the
									// next track. The old row becomes STOPPED and the new row
									// receives PLAYING below.
									owner.cacheService.putType(key, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// Record the playback state of the current audio item in the cache.
							if (isPlayingPlaylist && isCurrentAudioListItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										owner.cacheService.putType(key,
											CacheItem.CacheState.STREAMING);
										modified = true;
									}
									else
									{
										owner.cacheService.putType(key,
											CacheItem.CacheState.PLAYING);
										modified = true;
									}
								}
								else if (audioService.isPaused())
								{
									owner.cacheService.putType(key,
										CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the cached flags are checked; stored play states stay
					// as they are.
					int numItems = playlist.size();
					for (int i = 0; (i < numItems) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String key = item.url;

							if (owner.cacheService.contains(key))
							{
								CacheItem cacheItem = owner.cacheService.getItem(key);
								if (cacheItem.cached)
								{
									boolean shouldExpire = true;
									if (shouldRemoveExpired && owner.cachedFileExists(key))
									{
										shouldExpire = false;
									}
									if (shouldExpire)
									{
										owner.cacheService.putBoolean(key, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast holds.
			boolean hasChanged = (Boolean) result;
			if (!isCancelled() && hasChanged)
			{
				if (owner.playlistView != null)
				{
					RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Brings the seek bar, the time labels and the buttons in line with the service. The bar is
	 * enabled only when the service plays this playlist.
	 */
	private void updatePlaybackControls()
	{
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				// The bar maximum is the duration, and the bar, the labels and the position
				// broadcasts all use the same units.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					int newPosition = audioService.getPosition();
					if (newPosition != -1)
					{
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the one-second polling loop, which ends when playback stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. A user drag seeks the service only when
				// it plays this playlist, but the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows exactly one of play and pause: pause when playing this playlist, play otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		// Playing some other playlist shows the play button.
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, which mean no row, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sets the local index first, then plays only when the adapter has an item at that index and a
	 * service is bound. The service receives the playlist with autoplay off and a play intent
	 * carrying TRACK_INDEX.
	 */
	private void playTrack(final int requestedTrackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(requestedTrackIndex);
		}

		// Expects playlistView to have been set in onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(requestedTrackIndex) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", requestedTrackIndex);
			startService(playIntent);

			// We need to clear the title so it will once again get set from the service.
			titleView = null;

			// Without a completed connection the play intent also serves as the bind intent, and
			// onServiceConnected then updates the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackControls();
			}
		}
	}

	private void setTitleText(String description)
	{
		// Stored even without a view, so the text survives recreation through the saved state.
		statusText = description;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(description);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// Example: two quick shuffle toggles show "on" and then "off" in one toast rather than
			// two queued ones.
			if (toast == null)
			{
				toast = Toast.makeText(Audio273847.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}


	/**
	 * A dialog id, separate from the permission request codes even though it shares the value 3
	 * with REQUEST_SAVE_TO_ALARM_SOUND.
	 */
	private static final int REQUEST_MENU_TRACK_INFORMATION = 3;

	/**
	 * Creates the two managed dialogs: DIALOG_TRACK_INFO, which holds the info view, and
	 * REQUEST_MENU_TRACK_INFORMATION, an indeterminate progress dialog shown during a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
				// can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case REQUEST_MENU_TRACK_INFORMATION:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(REQUEST_MENU_TRACK_INFORMATION);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs before every showDialog. Track info fills its view from the stored texts, and progress
	 * starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Content is filled only while showingTrackInfo is set, which showTrackInfo does
				// just before showDialog.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null)
						{
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							{
								titleView.setText(trackInfoTitle);
							}
							else
							{
								titleView.setText(getString(R.string.track_has_no_title));
							}
						}

						View headingView = trackInfoView.findViewById(R.id.artist_heading);
						View lineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Each section's heading, divider and text appear only for non-empty text
						// and hide together otherwise; album, year, shoutcast and description
						// below follow the same rule.
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (artistView != null)
							{
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (artistView != null)
							{
								artistView.setVisibility(View.GONE);
							}
						}

						headingView = trackInfoView.findViewById(R.id.album_heading);
						lineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (albumView != null)
							{
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (albumView != null)
							{
								albumView.setVisibility(View.GONE);
							}
						}

						headingView = trackInfoView.findViewById(R.id.year_heading);
						lineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (yearView != null)
							{
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (yearView != null)
							{
								yearView.setVisibility(View.GONE);
							}
						}

						headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						lineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null)
							{
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (shoutcastView != null)
							{
								shoutcastView.setVisibility(View.GONE);
							}
						}


						headingView = trackInfoView.findViewById(R.id.description_heading);
						lineView = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.VISIBLE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null)
							{
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);

								// Restore the saved scroll position.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll happens after layout has measured the
									// new text; an earlier scroll would be clamped to the old
									// content height.
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (headingView != null)
							{
								headingView.setVisibility(View.GONE);
							}
							if (lineView != null)
							{
								lineView.setVisibility(View.GONE);
							}
							if (descriptionView != null)
							{
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			// Starts the fetch chosen by item kind: a live stream, a bundled asset or a remote
			// file. For every kind with an item, the result reaches showTrackInfo.
			case REQUEST_MENU_TRACK_INFORMATION:
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					if (trackItem.type.isLive())
					{
						// A live stream that last returned no info skips the fetch and shows empty
						// info at once.
						if (isNewBadHtml(trackItem.url))
						{
							pendingTrackItem = trackItem;
							TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(TrackInfo2 info)
								{
									// Remember streams that returned no information.
									if (info == null)
									{
										lastBadHtml = trackItem.url;
									}
									showTrackInfo(trackItem, info);
								}
							};
							HtmlFetchTask task = new HtmlFetchTask(streamListener);
							trackInfoTask = task;
							task.execute(new String[] { trackItem.url });
						}
						else
						{
							showTrackInfo(trackItem, TrackInfo2.empty());
						}
					}
					else
					{
						// Read the track's metadata.
						pendingTrackItem = trackItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								showTrackInfo(trackItem, info);
							}
						};

						// Assets are read from the app package, and other files by
						// RemoteTrackInfoTask.
						if (trackItem.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try
							{
								String assetName = trackItem.url;
								String playlistfolder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and url "a.mp3" give the asset path
								// "audio/a.mp3"; a null or empty folder leaves the url as is.
								if ((playlistfolder != null) && !"".equals(playlistfolder))
								{
									assetName = playlistfolder + "/" + assetName;
								}
								// openFd throws IOException for a missing asset, and for a
								// compressed one, since it needs uncompressed asset data.
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
							}
							catch (IOException e)
							{
								// On failure the task state is cleared and empty info is shown
								// through the handler, so the progress dialog is still removed.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null)
								{
									uiHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(trackItem, TrackInfo2.empty());
										}
									});
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { trackItem.url });
						}
					}
				}
				else
				{
					// With no pending item, as after a recreation that lost it, the progress
					// dialog is removed without showing info.
					if (uiHandler != null)
					{
						uiHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(REQUEST_MENU_TRACK_INFORMATION);
							}
						});
					}
				}
				break;
		}
	}

	private boolean isNewBadHtml(String url)
	{
		// True for a non-null URL that differs from lastBadHtml; a null URL gives false.
		boolean newStringIsNewBadHtml = (url != null) && !url.equals(lastBadHtml);
		return newStringIsNewBadHtml;
	}

	/**
	 * May be called from a task callback. It clears the fetch state immediately and posts the
	 * dialog work to uiHandler, which swaps the progress dialog for the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(REQUEST_MENU_TRACK_INFORMATION);

					// Null info, or info identical to TrackInfo2.empty(), shows only the item's
					// title with an empty shoutcast section.
					if (info == null || info == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Example: item title Station and song title Tune give Station, a blank
						// line, then Tune.
						String EOL = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						String shoutcastAddendum = "";
						// A nonzero online value shows the online status. The following lines list
						// current and unique listeners, peak and maximum listeners, and bitrate,
						// one per line.
						shoutcastAddendum += info.online != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						shoutcastAddendum += EOL + getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);
						shoutcastAddendum += EOL + getString(R.string.metadata_peak_listeners,
							info.peakListeners);
						shoutcastAddendum += EOL + getString(R.string.metadata_max_listeners,
							info.maxListeners);
						shoutcastAddendum += EOL + getString(R.string.metadata_bitrate,
							info.bitrate);
						trackInfoShoutcast = shoutcastAddendum;
					}

					// Artist, album and year are emptied for every item, so those sections stay
					// hidden for info shown here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * One day, 86,400,000 ms, used as the max age for playlist loads.
	 */
	private static final long EXPIRES_MILLISECS = DateUtils.DAY_IN_MILLIS;
	/**
	 * Dialog id for the track info dialog, separate from the progress dialog id 3.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
}
