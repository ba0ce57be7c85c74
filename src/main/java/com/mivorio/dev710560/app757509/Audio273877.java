/*
 * Shows a list of audio tracks with transport, shuffle and repeat controls. Playback requests go
 * to a bound AudioService as start-service intents, and the activity reads the service's state for
 * the seek bar and title. The list comes straight from resource arrays or, when it is expandable,
 * from Audio273877_PlaylistManager, which exchanges the Playlist through a static setter and
 * getter and reports back by broadcast. onStart binds the player and cache services and registers
 * three receivers, and onStop undoes each of these. Context menu entries set ringtones through
 * SetRingtoneService after permission steps, show track info fetched in the background, and drive
 * caching.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio273877 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  	/**
  	 * Builds the analytics event name from a fixed word: "Audio" lowercased gives "audio", so the
  	 * result is "audio_event".
  	 */
  	private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Holds the last text handed to setTrackTitle, even when no title view exists. It is saved as
     * "StatusText" and written back to the view in onCreate. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    private static boolean initialized = true;
    /**
     * Passed to AppTitles.getTitle to name the app in share text when no track text is available.
     */
    int defaultTitleRes = -1;

    // For starting additional activities after asking for permission
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, remembers which sound type and which playlist index the
     * user picked. They are needed because permission dialogs and the write-settings screen answer
     * in separate callbacks. A value of -1 in either means nothing is pending. onActivityResult
     * continues only when both are set, and every cancel or result path resets both.
     */
    private int pendingItemIndex = -1;
    /**
     * Activity-level sound types that also serve as runtime-permission request codes.
     * onRequestPermissionsResult can therefore tell from the request code alone which
     * RingtoneManager type to apply: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;

    /**
     * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Group ids for the track context menu. Each entry's item id carries the playlist index, so
     * onContextItemSelected switches on the group and reads the index back from getItemId.
     * onCreateTrackMenu adds entries only for the ringtone, notification, alarm, share and track
     * info groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_START_DOWNLOAD_FOR_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_START_DOWNLOAD_FOR_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;

    /**
     * Background color of the music controls. It is taken from the toolbar swatch in
     * onToolbarSwatchReady when the swatch color is not -1.
     */
    private int toolbarColor;
    /**
     * These flags decide both whether onCreateTrackMenu offers an entry and whether
     * onContextItemSelected acts on it. The ringtone entry also needs a phone radio, as reported
     * by hasTelephony.
     */
    private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with a share icon; when
     * false, the share item is removed from the menu.
     */
    private boolean shareInMenu = true;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is kept for the activity, so quick successive messages from showToast replace
     * each other's text instead of queuing separate toasts.
     */
    private Toast toast = null;

    // Button tint color
    private int activeColor = -536870913;
    /**
     * Tint colors for the controls. activeColor paints play, pause, previous, next and the time
     * and title text, while inactiveColor marks shuffle and repeat when they are off. Both start
     * at a fixed value and are replaced in applyToolbarTheme.
     */
    private int inactiveColor = -536870913;
    
    // The player
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart checks both so that a bind still in flight is not
     * requested twice. onStop unbinds when either flag is set, because the connection is
     * registered from the moment bindService is called.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Information about the tracks this activity can play
    private Playlist playlist;

    /**
     * Set from the binder in cacheConnection and null until then. CacheSyncTask, cachedFileExists
     * and the cache-related menu actions check it before use, and the menu actions fall back to
     * start-service intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so it is true once the bind request is accepted,
     * before the service has connected. onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private CacheSession cacheBinding;

    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView. A null
     * trackTitleView also tells updateSeekBar to reload the title from the service, which is why
     * playTrackAt clears it after starting a track.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

	/**
	 * Only one of these is visible at a time; updatePlayPauseButtons switches between them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Non-null only while the options menu keeps its refresh entry. startRefreshAnimation and
     * stopRefreshAnimation act on it when it is present.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each receiver field is non-null only while that receiver is registered. onStart registers a
     * receiver only when its field is null, and onStop unregisters and clears it. This keeps
     * registration and unregistration paired across repeated start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it finds the item. The flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry. onCreate sets it to true whenever the
     * playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track list is expanded and saved by the playlist manager service instead of
     * being built directly from resources. It controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, whichever of refreshPlaylistView or onServiceConnected first finds both a
     * playlist and the service plays track 0 and clears the flag. onCreate starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * Flipped on each blinker tick so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity, so posted runnables run on the thread that constructed
     * it. It moves track info results and dialog removal out of the current call.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * At most one cache sync runs at a time. startCacheSync cancels the previous task, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        // cancel(true) may interrupt the old background run, and onPostExecute checks isCancelled,
        // so a replaced task does not redraw the list. The activity reference must be set before
        // execute because doInBackground reads the activity's fields at once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shared by all instances; isParentReachable queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * These are fixed switches. With isCacheSyncEnabled false, the service's autoplay is always
     * turned off.
     */
    private static boolean isSeekBarUpdateEnabled() {
        return true;
    }

    private static boolean isSeekBarLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      	// Display the selected title
        setToolbarTitle(R.string.Audio273877_activity_title);

		// Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A ViewStub removes itself from the layout when inflated, so on a later lookup the stub
        // is null and this block is skipped. setInflatedId(View.NO_ID) leaves the inflated root
        // with the id declared in music_controls.
        if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				// Failed to inflate - hide the placeholder
				stub.setVisibility(View.GONE);
			}
        }

		// Connect to the music control buttons
        if (playButton == null) {
            // Each button field is filled only if it is still null. updatePlayPauseButtons follows
            // the same lazy pattern, so either place may do the first lookup.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

		if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffleIndicator != null) {
            btnShuffleIndicator.setOnClickListener(this);
        }

        ImageButton btnRepeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeatIndicator != null) {
            btnRepeatIndicator.setOnClickListener(this);
        }

		// Setup the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, so adapter changes need not trigger
		// a full relayout of the RecyclerView.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // True when the restored state had a track info fetch running or the info dialog open. In
        // that case the playlist is loaded with a maximum age of 0 instead of one day.
        boolean trackInfoPending;

		// Restore the saved state, if any
		if (savedInstanceState != null) {
			// These keys must match those written in onSaveInstanceState, including
			// "LastBad7Html", which is used as written in both places.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the title that was on screen before recreation. setTrackTitle looks up the
			// view itself, which exists by now.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Reset on every creation, so a restored activity does not start playback by itself.
		pendingAutoPlay = false;
		// If the manager service is already loading or expanding, earlier work is under way and
		// its result arrives as a broadcast, so nothing new is started. Otherwise this instance
		// starts the load or builds the list itself.
		if (!Audio273877_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist needs to be loaded from the resource file
      		playlistExpandable = Playlist.isExpandable(this, R.array.Audio273877_track_types, R.array.Audio273877_track_files);
			if (playlistExpandable) {
      			needRefreshAction = true;
				// A saved playlist is accepted if it is at most MILLISECS_PER_DAY (86,400,000 ms)
				// old. When a track info fetch or dialog is being restored, a maximum age of 0 is
				// passed instead.
				if (!showingTrackInfo && !trackInfoPending) {
					loadPlaylist(MILLISECS_PER_DAY);
				} else {
					loadPlaylist(0);
				}
			} else {
                // A list that is not expandable is built synchronously from the file, title,
                // description and type arrays. It uses the same storage key as expandPlaylist,
                // plus the shuffle and repeat modes from preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio273877/playlist_757509_710560_273877";
                Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Audio273877_track_files,
                        R.array.Audio273877_track_titles, R.array.Audio273877_track_descriptions,
                        R.array.Audio273877_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // Attaches the adapter for the new list and scrolls to the saved position.
                refreshPlaylistView();
			}
		} else {
			// On a fresh start the expandable flags are recomputed; on a restore, the values just
			// read from the bundle stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio273877_track_types, R.array.Audio273877_track_files);
			}
			// Shows the refresh animation now, or marks it to start once the options menu exists.
			if (Audio273877_PlaylistManager.isExpanding(this)) {
				// The playlist is being fetched or expanded. Show the feedback UI
				// for the duration of the background work.
				startRefreshAnimation();
			}
		}

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create the ads layout
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize the last rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
		// Passing -1 makes applyToolbarTheme take the active color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE creates the player service if it is not running. The
		// intent carries the START action and player type 0. playTrackAt binds with its own play
		// intent if the service is still unbound when a track starts.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playerIntent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound with its own START action. Once connected, cacheConnection
		// switches its cache file and starts a cache sync.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Register for broadcasts
        if (audioServiceReceiver == null) {
            // Build the intent filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            // These five player broadcasts feed AudioServiceReceiver, which acts on them only
            // while the service is playing this activity's list.
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            // Register the receiver
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for set-ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            // Build the intent filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            // Results of SetRingtoneService go to SetRingtoneReceiver.
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Register the receiver
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for playlist manager service broadcasts
        if (playlistManagerReceiver == null) {
            // Build the intent filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Results of the playlist manager. PlaylistManagerReceiver reacts to LOADED,
            // NOT_LOADED, EXPANDED and ERROR; PLAYLIST_SAVED matches none of its branches.
            filter.addAction("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Register the receiver
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// Set initial UI values
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Every pause saves the scroll position and the current index and playback state, so
		// refreshPlaylistView can restore the position when the list is next shown.
		super.onPause();
		// Save the persistent state
        savePlaybackState();
        retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is handed to the manager for saving only while the manager is neither saving
		// nor expanding. savePlaylistToFile replaces the manager's static playlist before starting
		// the service.
		if (playlistExpandable && !Audio273877_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist to a file
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			// Cancel it so it doesn't post anything
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService uses the same playerConnection that was given to bindService. Both flags
		// are reset so that the next onStart binds afresh.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// The blinker may have left the time hidden mid-cycle, so it is stopped and the time view
		// is forced visible.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
        // Receivers are unregistered here and registered again in onStart, so service broadcasts
        // are not handled while the activity is stopped.
        if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		trackTitleView = null;
		// These fields are cleared so the next updateSeekBar looks the views up again and reloads
		// the title from the service. The progress updater also stops reposting once it finds
		// seekBar null.
		seekBar = null;
		// Ensure that the refresh button stops animating
		stopRefreshAnimation();
	}

    @Override
    protected void onDestroy() {
		// The track info fetch is cancelled only when the activity is destroyed, not when it
		// stops. The audioService reference is dropped here because onStop has already unbound the
		// service.
		super.onDestroy();

		// Stop fetching the track info
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, onRestart refreshes the ad and reads the status stored by the
        // manager. EXPANDED triggers a fresh expand, SAVED loads the file if it is at most a day
        // old, and any other status leaves the current list in place.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273877_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The item is stored only while a fetch is running. On restore, a missing key reads back
		// as null, which gives the same state.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the dialog only while it is showing. Otherwise no value
		// is stored, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the current scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	protected void onUserLeaveHint() {
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch color, and the controls keep their current background.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // applyToolbarTheme paints both indicators with inactiveColor, so they must be updated
        // afterwards to show activeColor for modes that are on.
        applyToolbarTheme(textColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInMenu set, the share action is pinned to the toolbar and given the share
        // icon; otherwise it is taken out of the menu.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					// Move it to the toolbar
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure the refresh button if needed
		if (needRefreshAction) {
			// Remember if the view is added
			refreshMenuItem = menu.findItem(R.id.refresh);
			// The refresh animation may have been requested before this menu existed.
			// startRefreshAnimation now finds refreshMenuItem, expands it and clears the flag.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			// Without a refresh action, the item is removed and the field cleared. Later starts
			// and stops of the animation then only update startProgressWhenReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the checkmark on the shuffle menu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Only one entry in each submenu is checked. Shuffle maps SEQUENTIAL to "off" and any
        // other mode to "on". Repeat maps ONE_TRACK and ALL_TRACKS to their own entries and
        // anything else, including OFF, to "off".
        if (shuffleItem != null) {
            final SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Update the checkmark on the repeat menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem item = null;
                switch (mode) {
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here, and the shuffle entries, which leave processed false, are also
		// offered to super.onOptionsItemSelected. Repeat entries count as handled only when a
		// playlist exists.
		boolean processed = false;

        final int id = item.getItemId();
        // savePlaybackState writes the scroll index that refreshPlaylistView restores once the
        // expanded list arrives.
        if (id == R.id.refresh) {
            // Save the scroll position so it is preserved during the refresh
            savePlaybackState();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            processed = true;
        } else if (id == R.id.goto_current_track) {
            // This entry only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (id == R.id.stop) {
           // The stop request goes through startService, using the action the service itself
           // reports; nothing happens without a bound service.
           if (audioService != null) {
				// Request that the service stop
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
            }
            processed = true;
        } else if (id == R.id.share) {
			// Share text is chosen in this order. First comes the service's now-playing text
			// wrapped in listening_to, unless it is empty or equals no_track, followed by the
			// current item's URL for a remote item. Without a service track, it is
			// buildNowPlayingText of the list's current item. Failing both, it is listening_to
			// with the app title.
			String title = "";
			if (audioService != null && audioService.hasTrack()) {
				// Try to get a title so it can be extra text for the share
				String extraText = audioService.getNowPlayingText();
				if (extraText != null && extraText.length() > 0 && !extraText.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, extraText);
				}
                // Now add the url of the current track if it has one to share
				AudioItem audioItem = audioService.getCurrentItem();
                // Example: now-playing text "Song" with a remote item gives the listening_to
                // phrase for "Song", a space, then the item URL. With empty now-playing text, only
                // the URL is used and no space is added.
                if (audioItem != null && audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTitleRes));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
            processed = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the TYPE_* value the request was made with. A cancelled request
		// leaves grantResults empty, and a denied one is not granted; in both cases nothing is
		// set. The pending values are reset after every result, including codes passed on to
		// super.
		switch (requestCode) {
            case TYPE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TYPE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TYPE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
	}

    /**
     * Request code for the system write-settings screen. The value 50 keeps it apart from the
     * TYPE_* permission codes 1 to 3.
     */
    private static final int RQS_CHECKWRITESETTINGS = 50;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
            case RQS_CHECKWRITESETTINGS:
                // The result code is not examined; the permission is queried again directly. If it
                // is granted, the flow continues to the storage permission step with the saved
                // type and index. If not, the pending choice is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	private void showToast(final String alert) {
		// Null or empty text is ignored. The single toast is reused, so a new message replaces the
		// text of one still on screen.
		if (alert != null && alert.length() > 0) {
			if (toast == null) {
				// It is necessary to pass in a string or all that happens
				// is an empty space appears
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				// Set the text for the toast and show it
				toast.setText(alert);
				toast.show();
			}
		}
	}

    // Theme-related
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * For example, title "Song", album "LP", artist "Band" gives "Song (LP, Band)", and a title
	 * with only an artist gives "Song (Band)". A shareable URI is appended after a space. With no
	 * title, the URI is used, or "" if there is none. A non-empty result is wrapped in
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String title;
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				// Check for album, artist and year tags
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: album "LP" and year "Y" with no artist give "Song (LP, Y)". Artist
				// "Band" and year "Y" with no album give "Song (Band, Y)". Year alone gives "Song
				// (Y)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Remote items get their URL appended after the tags, separated by one space.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.url;
				}
			} else {
				// Untitled items use the URL alone, whether they are remote or not, and items with
				// neither title nor URL give "".
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					title = audioItem.url;
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}
		// An empty result stays "" instead of becoming an empty listening_to phrase, so callers
		// can detect it and substitute the app title.
		return title.length() == 0 ? "" : getString(R.string.listening_to, title);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The preference stores the enum constant's name. A stored name that is not a ShuffleMode
		// constant makes valueOf throw. Because valueOf returns a constant or throws, the
		// fallbacks below run only when prefs is null.
		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			// Same scheme as getShuffleMode, with OFF as the stored default and the playlist,
			// service and OFF as fallbacks.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file. The list position and playback
	 * state use getPreferences, the file tied to this activity class.
	 */
	final static String AUDIO_ACTIVITY_PREFERENCES = "com.mivorio.dev710560.app757509.AudioActivity";
	final static String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	final static String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

	final static String LIST_INDEX_KEY = "listIndex";
	final static String PLAYER_STATE_KEY = "playerState";
	final static String CURRENT_TRACK_KEY = "currentTrack";

	private void savePlaybackState() {
		// Records the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1
		// when no row is fully visible, for example on an empty list, and that case is stored as
		// 0.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor e = preferences.edit();
				if (e != null) {
					e.putInt(LIST_INDEX_KEY, listIndex);

					// Playback state and current index are written only when a playlist exists;
					// otherwise the previously saved values remain.
					if (playlist != null) {
						e.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						e.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					e.commit();
				}
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel and tells them apart by the which argument.
		// Dismissing the dialog with Back goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		// False when either the service or the list is missing; otherwise Playlist.matches decides
		// whether the service is playing this list.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.matches(servicePlaylist);
		}
		return result;
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000, well within int range.
	 */
	private static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273877_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private String getSoundTypeName(int soundType) {
		String name;
		// Maps RingtoneManager types to the display names used in error toasts. Any other type
		// throws IllegalArgumentException.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private void setRingtoneFromItem(int index, int type) {
        // Make sure that the sdcard is ready to receive this file
        String state = Environment.getExternalStorageState();
        // The checks run in this order: storage mounted, playlist present, index valid, item
        // present, item not live, and a phone radio for ringtones. The first failing check shows
        // its toast and stops the method.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(Audio273877.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio273877.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start a service so the user can do something else while this completes
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type, and does the work off this screen. Its
                        // RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio273877.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio273877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio273877.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    	/**
    	 * State of the track info feature: the running fetch task, the inflated dialog view, the
    	 * item being fetched, and the texts and scroll offset the dialog shows. All but the task
    	 * and the view are saved in onSaveInstanceState, so a fetch or open dialog can be
    	 * restored.
    	 */
    	private TrackInfoTask trackInfoTask;
		private View trackInfoView;
		AudioItem gettingTrackInfoItem;
		int trackInfoScrollY;
                String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * URL of the last live stream whose fetch returned null info; isNewBadHtml uses it to skip
	 * fetching that stream again. volatile makes a write on one thread visible to reads on others.
	 */
	volatile String lastBadHtml;

	private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available. Otherwise a phone type of
        // PHONE_TYPE_NONE means there is no radio.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

	private void applyToolbarTheme(int color) {
		// A color of -1 asks for the primary color of the toolbar theme. If the theme attribute is
		// missing (0), activeColor keeps its previous value.
		if (color == -1) {
			// Pick a text color that will be different from the toolbar background
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}

		// inactiveColor is derived from activeColor through the toolbar theme, and equals
		// activeColor when there is no toolbar theme.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

        // Play, pause, previous, next and all text are painted with activeColor. Shuffle and
        // repeat get inactiveColor here, and their update methods recolor them afterwards.
        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView imgPrev = (ImageView) findViewById(R.id.prev);
        if (imgPrev != null) {
            imgPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgNext = (ImageView) findViewById(R.id.next);
        if (imgNext != null) {
            imgNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgShuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgShuffleIndicator != null) {
            imgShuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgRepeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgRepeatIndicator != null) {
            imgRepeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
			// The adapter is created once. Later reloads only hand it the new list, so the same
			// adapter object stays attached.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273877));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls to the row saved by savePlaybackState, or to 0 when none was saved.
                int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto play starts track 0 only if the service is stopped, or is paused on a different
            // list; a paused playback of this same list is left alone. The flag stays set while
            // the playlist or service is missing, so onServiceConnected can act on it later.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * The playlist reaches the manager service through its static setter before the SAVE intent is
     * sent, so the service finds it when it handles the request.
     */
    private void savePlaylistToFile() {
        // Start up the service and request that it save the playlist to a file
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.action.SAVE", null, this, Audio273877_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273877_playlist.json");
        // The playlist is handed over through a static variable in the playlist manager class
        Audio273877_PlaylistManager.setCurrentPlaylist(playlist);
        // Start the service
        startService(intent);
    }

	/**
	 * The selection is moved even when nothing can be played, so the list shows the new current
	 * track. The service receives the whole playlist plus the index, with its queue index reset
	 * and autoplay turned off.
	 */
	private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        // The item is read from the adapter, which holds the list set in refreshPlaylistView.
        // recyclerView must already exist, as it does after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        // Nothing is sent unless there is both an item and a service. The service gets the whole
        // list, queueIndex 0 and autoplay off before the play request arrives.
        if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);
            
            // The play action carries the chosen index in TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Pass the playlist index
            intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
            // Start the service
            startService(intent);
            // Signal the UI to update itself
            trackTitleView = null;

            // Get the service for future calls
            if (!serviceBound) {
                // When unbound, the same play intent is used to bind, and onServiceConnected then
                // updates the seek bar. When already bound, the seek bar is updated at once.
                bindRequested = true;
    			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the controls in the UI
                updateSeekBar();
            }
		}
	}

	/**
	 * The manager receives a template playlist carrying the storage key, modes and owner class,
	 * plus the resource ids of the four arrays. The intent asks it to save after expanding, under
	 * the same file name that loadPlaylist reads, and PlaylistManagerReceiver picks up the result.
	 */
	private void expandPlaylist() {
        // Start up the service and request that it expand the playlist
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273877_PlaylistManager.class);

        // Create a playlist to use as a template
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.storageKey = "Audio273877/playlist_757509_710560_273877";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio273877_PlaylistManager.setCurrentPlaylist(pe.build());

        // Build the intent using resources associated with this activity
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273877_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273877_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273877_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273877_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273877_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Start the service
        startService(intent);

		// Show the "fetching data" feedback
        startRefreshAnimation();
	}

	private void startRefreshAnimation() {
        // Show the "fetching data" feedback
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Deferred while the menu item does not exist yet; onCreateOptionsMenu starts it
            // later.
            startProgressWhenReady = true;
        }
	}

	/**
	 * Asks the manager for the saved file with a maximum age in milliseconds. A PLAYLIST_LOADED
	 * answer replaces the list, and PLAYLIST_NOT_LOADED makes the receiver expand it instead.
	 */
	private void loadPlaylist(long maxLoadAge) {
        // Start up the service and request that it load the playlist
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.action.LOAD", null, this, Audio273877_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273877_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        // Start the service
        startService(intent);
	}

	/**
	 * Collapses the refresh action view and clears the pending flag, so a menu created later does
	 * not start the animation again.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
	}

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrackAt(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void setSoundWithPermission(int type, int itemIndex) {
        // Set the type and item index now so they can be used by
        // the results callback when this returns
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        // If storage permission is already granted, the sound is set at once. Otherwise, if a
        // rationale is due, a dialog explains first, and only its OK button sends the request.
        // Denial or cancel clears the pending values.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // pendingPermissionType is used as the request code, so
                            // onRequestPermissionsResult gets the same TYPE_* value back.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ok to start request
                                ActivityCompat.requestPermissions(Audio273877.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                // Cancel from dialog
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel from dialog
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio273877.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM matches no case and
            // sets nothing, but the pending values are still cleared.
            switch (type) {
                case TYPE_RINGTONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean allowedToWrite = true;
        // Before Android 6.0 (API 23), writing system settings needs no per-app grant, so true is
        // returned.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            allowedToWrite = Settings.System.canWrite(this);
        }
        return allowedToWrite;
    }

    /**
     * Saves the choice and shows an explanation. Its OK button opens the system screen where the
     * user can let this package change system settings, and onActivityResult resumes with
     * RQS_CHECKWRITESETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        // Set the type and item index now so they can be used by
        // the results callback when this returns
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        // Show an explanation to the user; after the user
        // sees the explanation, the system settings screen is opened.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ok, start the system UI in order to allow this settings
                        // change by the user
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                        startActivityForResult(intent, RQS_CHECKWRITESETTINGS);
                        break;
                    default:
                        // Cancel from dialog
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The cache service maps a URL to a local path. The track counts as present only when a
     * service is bound, the URL is non-empty and that file exists.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getStringValue(url)).exists();
    }

    // Hands the given playlist to the service, keeping the selected track in step with the service
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens when the service or the new list is missing. When the service has a
        // list, the new list's selection and playback state are aligned with the service before
        // the list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The comparison is with the playlist field, which the callers in this class have
                // already set to newPlaylist. If the service list differs from it but still
                // matches newPlaylist, the selection is carried over. If it matches neither, the
                // method returns without handing the list to the service.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it is set and its item is
                    // the service's current item. Otherwise the current item is found in the new
                    // list, first by item and then by URL. Example: the playing item moved from
                    // index 3 to index 5 gives 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Get the selected track by getting the current one from the service
                        AudioItem selectedAudioItem = audioService.getCurrentItem();
                        if (selectedAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(selectedAudioItem);
                            if (trackIndex == -1) {
                                // Try to match by URI
                                trackIndex = newPlaylist.indexOfUri(selectedAudioItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied into the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // queueIndex is reset to 0 on each hand-over, as it is wherever this class calls
            // setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

	/**
	 * Runs off the main thread and reads the activity's playlist, audioService and cacheService
	 * through the activity field set in startCacheSync. It returns whether any cache record
	 * changed, and onPostExecute then redraws the list on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio273877 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Copied to locals once, so the loop works on one list and one service even if the
            // fields are replaced meanwhile.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean stateUpdated;
            if (playlist != null && activity.cacheService != null) {
                // Read once per run: whether cached files are checked on disk, and whether queued
                // tracks are downloaded.
                final boolean checkCachedFiles = CacheSettings.isCacheAvailable();
                final boolean includeQueuedTracks = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is playing another list, AudioItem.empty() serves as the
                    // comparison item for the current-track checks.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate through the play list
                    int count = playlist.size();
                    stateUpdated = false;
                    // The loop checks isCancelled on every item, so a cancelled run stops early
                    // and returns only the changes made so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // A record marked as cached is cleared unless file checks are on
                                // and the file exists. Example: with checkCachedFiles false, every
                                // cached record in the list is cleared; with it true, only those
                                // whose file is missing are cleared.
                                if (item.cached && !(checkCachedFiles && activity.cachedFileExists(url))) {
                                    // The cache service thinks this is cached
                                    activity.cacheService.putBoolean(url, false);
                                    stateUpdated = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // Queued tracks are downloaded without autoplay only when auto
                                // download is on and the item is downloadable and not live. A
                                // record left in PLAYING or STREAMING for any track other than the
                                // service's current one in this list is set to STOPPED.
                                if (includeQueuedTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        // This track is queued and it is ok to cache it
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    // Set it to be stopped because it is not playing currently
                                    activity.cacheService.putType(url, CacheItem.CacheState.STOPPED);
                                    stateUpdated = true;
                                }
                            }
                            // The current track's record then follows the player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused, and unchanged in any
                            // other state.
                            if (playingThisPlaylist && isCurrentItem) {
                                // Update the current track
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        stateUpdated = true;
                                    } else {
                                        activity.cacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        stateUpdated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    stateUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flags are reconciled and play states are
                    // left as they are.
                    int count = playlist.size();
                    stateUpdated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached
                                    && !(checkCachedFiles && activity.cachedFileExists(url))) {
                                activity.cacheService.putBoolean(url, false);
                                stateUpdated = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cs = activity.cacheService;
                }
                stateUpdated = false;
            }
            return new Boolean(stateUpdated);
        }

        @Override
        protected final void onCancelled() {
		}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean stateUpdated = (Boolean) result;
            // The list is redrawn only after a run that was not cancelled and changed something.
            if (!isCancelled() && stateUpdated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist gives an empty menu. Each entry stores the
        // playlist index as its item id.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				// Use the title when there is one
				menu.setHeaderTitle(audioItem.title);
				// Track info needs an item, so it is offered only when one exists, and the item's
				// title then becomes the menu header.
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both its flag and a phone radio; the notification and alarm
			// entries need only their flags.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
       	    }
            if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id is the playlist index. A value of -1 means the entry did not come from a
        // track row, so it goes to the base class.
        int playlistIndex = item.getItemId();

        if (playlistIndex != -1) {
            switch (item.getGroupId()) {
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						audioItem.type.isLive();
						// Show the progress dialog while fetching the info that it shows
						gettingTrackInfoItem = audioItem;
						// gettingTrackInfoItem is set before showDialog because onPrepareDialog
						// reads it to start the fetch.
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;
            case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Write-settings access is checked first and storage permission second; either
					// step can pause the flow until the user answers.
					if (canWriteSettings()) {
						setSoundWithPermission(TYPE_RINGTONE, playlistIndex);
					} else {
						requestWriteSettingsPermission(TYPE_RINGTONE, playlistIndex);
					}
				}
				break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(TYPE_NOTIFICATION, playlistIndex);
					} else {
						requestWriteSettingsPermission(TYPE_NOTIFICATION, playlistIndex);
					}
				}
				break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(TYPE_ALARM, playlistIndex);
					} else {
						requestWriteSettingsPermission(TYPE_ALARM, playlistIndex);
					}
				}
				break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            // If the item gives no text, the message falls back to listening_to
                            // with the app title.
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio273877.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio273877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_START_DOWNLOAD_FOR_PLAY:
                // Download the track in the background and play it when it completes
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // starts the service with the URI and an AUTOPLAY flag, true here and
                        // false in the cache-only entry below.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            String url = audioItem.url;
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", url);
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);

                            // Start the service
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
					}
				}
				break;
            case CONTEXT_MENU_GROUP_START_DOWNLOAD_FOR_CACHE:
                // Download the track in the background so it is available
                // next time the user wants to listen to it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            String url = audioItem.url;
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", url);
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);

                            // Start the service
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
                // Stop any download of this item that is in progress
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY:
                playTrackAt(playlistIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				break;
            case CONTEXT_MENU_GROUP_RESUME:
                playTrackAt(playlistIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
				break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause if this is the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    // Pause and stop act only on the current track of a list the service is
                    // playing. Autoplay is turned off and queueIndex reset before the request is
                    // sent.
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				break;
            case CONTEXT_MENU_GROUP_STOP:
                // Stop if this is the current track
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean updated;
                    // For the current track, the service seeks to 0 and the saved resume position
                    // for its URI is set to 0. For any other track, only the saved position is
                    // reset, so without a cache service nothing changes and the list is not
                    // redrawn.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(playlistIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        // Set a resume position of 0 so the track starts from the beginning
                        // next time
                        cacheService.putInt(playlist.getUri(playlistIndex), 0);
                        updated = true;
                    } else {
                        updated = false;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
                // Remove this item from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        // The file is removed through the bound service when there is one, or else
                        // by a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            String url = audioItem.url;
                            cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", url);

                            // Start the service
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Every handled group reports true; unknown groups return the base class result from
            // the default branch.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, so this works after onStop has cleared
		// the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service is playing this list. Otherwise it is
			// disabled, and its listener and the buttons are left untouched.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so progress and playback position
					// share one unit.
					seekBar.setMax(audioService.getDuration());

					// Set the current track name
					if (trackTitleView == null) {
						// The title is reloaded from the service only when trackTitleView has been
						// cleared.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 is shown as progress 0 and "0:00"; a duration of -1 also
					// shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// Set the total time
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTimeText(TimeFormatter.format(position));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progressUpdater while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Each call installs a new listener in place of the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	  				@Override
	   				public void onStopTrackingTouch(SeekBar seekBar) {
	   					// No action
	  				}

	  				@Override
	  				public void onStartTrackingTouch(SeekBar seekBar) {
	   					// No action
	  				}

	  				@Override
	  				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	   					// Check if the user did this
	   					if (fromUser && audioService != null) {
	   						// A user drag seeks only when the service is playing this list, but
	   						// the time text follows the thumb in both cases.
	   						if (isPlayingCurrentPlaylist()) {
	   							audioService.seekTo(progress);
							}
	   						setCurrentTimeText(TimeFormatter.format(progress));
                        }
	  				}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the whole list to the service with the current index, or 0
					// without a list, and player type 0. It does nothing until the service is
					// bound.
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Pass the playlist index
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", 0);
                    }
                    // Pass the type of player
					intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

					// Start the service
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Request that the service pause
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Request that the service stop
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, previous and next are sent to it as
				// requests. Otherwise only the selection moves in the local list and the rows are
				// redrawn, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					// Request that the service move to the previous track
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
                    if (playlist != null) {
                        // Select the previous track and update the list in the UI
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No play list to do that on
                        Toast.makeText(Audio273877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					// Request that the service move to the next track
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
                    if (playlist != null) {
                        // Select the next track and update the list in the UI
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No play list to do that on
                        Toast.makeText(Audio273877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and any other stored
                // mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
		}
	}

    /**
     * Applies the mode to the activity's list, the service's list, the indicator and preferences,
     * then shows the feedback if there is any. The options menu passes null, so menu changes show
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {

        // Apply the mode to the current play list
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SEQUENTIAL only sets the mode; it does not reorder the list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may be playing its own copy of the play list,
        // so apply the mode to it as well
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when no activity list exists or hasSameOrder
            // reports an order different from the list just shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Check if it is a different shuffle order
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    // It is different so re-shuffle
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Saved under PLAYLIST_MODE_PREFERENCE, where getShuffleMode reads it next time.
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        // Display some feedback
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes activeColor. SEQUENTIAL and any other mode
     * reset the shuffle icon and take inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // Set the color to the inactive color
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // Color the icon to match the active icons
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // Set the color to the inactive color
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        // The repeat mode goes to the service, the activity list, the indicator and preferences,
        // in that order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Save the new repeat mode in the active playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        // Display some feedback
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one icon, while OFF, ALL_TRACKS and any other mode use the
            // plain repeat icon. Only OFF and unknown modes are tinted with inactiveColor.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Set the color to the inactive color
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // Repeat one track - color the icon to match the active icons
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Repeat all tracks - color the icon to match the active icons
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The last filter set is the one kept, so the icon ends up in activeColor like
                    // ONE_TRACK.
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Set the color to the inactive color
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while playing with the service on this list; in every other
		// case the play button shows.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Handles results from the playlist manager service. It swaps in the new playlist, reconnects
     * it to the player and stops the refresh feedback. Both the LOADED and EXPANDED branches
     * compute isPlaylistBeingPlayed before the playlist field is replaced. After the swap,
     * matches(playlist) would compare the service list with the new list instead of the old
     * one. A service that has no playlist at all also counts as playing this list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Capture the relevant settings before replacing the playlist
                boolean isPlaylistBeingPlayed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes are read from preferences before the swap, so the new list keeps the
				// user's current settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Recreate the playlist
                Playlist newPlaylist = Audio273877_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
					playlist = newPlaylist;

                    // Apply the settings to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconnect to the service
                    mergeWithServicePlaylist(playlist);

					// Set the adapter to use the new playlist
					refreshPlaylistView();
                    // Indicators are repainted from the stored modes to match the new list.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

					// Save the new playlist
					savePlaylistToFile();

                    // mergeWithServicePlaylist can return without handing the list over. If the
                    // old list was the one being played, the new list is handed over here
                    // regardless.
                    if (isPlaylistBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

					// Update the playback controls
                    isSeekBarUpdateEnabled();
                    // Refreshes the seek bar and buttons against the new list.
                    updateSeekBar();
                    isSeekBarLoggingEnabled();

                    // A player paused on this list makes the current time blink again.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
						}
					}
                    isCacheSyncEnabled();
				}
            } else if ("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// Expand and then save the play list
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Capture the relevant settings before replacing the playlist
                boolean isPlaylistBeingPlayed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Recreate the playlist
                Playlist newPlaylist = Audio273877_PlaylistManager.getCurrentPlaylist();
                // Same swap as for LOADED, but without resaving, since the expand request already
                // asked the manager to save. Afterwards the refresh feedback is stopped whether or
                // not a list came back.
                if (newPlaylist != null) {
                    playlist = newPlaylist;

					// Apply the settings to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconnect to the service
                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaylistBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    isCacheSyncEnabled();
				}

				// Stop the feedback that the playlist is being loaded
				stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app757509.Audio273877.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// Get the current status
                String statusExtra = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
				// A status name that is not a PlaylistStatus constant makes valueOf throw; only
				// ERROR_EXPANDING has an effect.
				if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
					case ERROR_EXPANDING:
                        // Stop the feedback that the playlist is being loaded
                        stopRefreshAnimation();
            			break;
					default:
                        break;
                    }
				}
			}
		}
	}

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action);
            }
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object is taken from the binder's serviceRef, and the bound flag is set
			// only now.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

            // The seek bar and buttons are refreshed as soon as the service is available, and a
            // paused player starts the blinking time.
            updateSeekBar();
            isSeekBarLoggingEnabled();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            	if (blinkTimer != null) {
            		blinkTimer.start();
				}
			}

			// Compare the shared playlist (if there is one) against the instance playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with items is preferred when it matches, and the activity then
                // uses that same object and points the adapter at it. If it does not match, both
                // lists stay as they are. A null or empty service list is replaced by the
                // activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service playlist since it has a history
                    if (playlist.matches(servicePlaylist)) {
                        // Set the current playlist to be the updated version
                        playlist = servicePlaylist;

                        audioService.queueIndex = 0;
                        // isCacheSyncEnabled always returns false, so the service's autoplay is
                        // always turned off here.
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        // Tell the PlaylistAdapter where to find the data now
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service version of the play list doesn't have a history, so
                    // hand it the activity instance version of the play list
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // Plays track 0 when auto play was deferred until the service connected.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are repainted from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the cache file named after this activity, "Audio273877_cache.dat", before
            // syncing, so the records read belong to this list.
            cacheService.switchCache("Audio273877" + "_cache.dat");
            // The sync starts only once the cache service exists, because doInBackground needs it.
            startCacheSync();
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
            isCacheSyncEnabled();
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's list, so
			// playback of another list does not touch these controls.
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
					String playbackState = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                    switch (state) {
						// Preparing shows the pause button early, stops the blinking, and resets
						// progress to 0 and "0:00" before position updates arrive.
						case Preparing:
							// Set the current track
                    		if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Prepare for position change callbacks
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						// Stopped resets progress and time, shows play and stops the blinking. It
						// also blanks the title unless the title already shows no_track.
						case Stopped:
							if (seekBar == null) {
                        		seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

                        	if (blinkTimer != null && currentTimeView != null) {
                            	blinkTimer.stop();
                            	currentTimeView.setVisibility(View.VISIBLE);
                        	}

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Playing reloads the seek bar, which also restarts the progress updater.
						case Playing:
							isSeekBarUpdateEnabled();
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows play and makes the current time blink.
						case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
							break;
						default:
							break;
					}
					// Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows and restarts a cache sync, so the play
                    // states in the cache records follow the player.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        isSeekBarLoggingEnabled();
                    }
                } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String nowPlayingTitle = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					// Example: empty text shows the no_track string. Non-empty text arriving while
					// the player is stopped becomes "" unless the title already shows no_track.
					if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
						nowPlayingTitle = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingTitle = "";
							}
						}
					}
					setTrackTitle(nowPlayingTitle);
				} else if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
					// The error message replaces the title, and a missing message leaves the title
					// as it is. TRACK_CHANGED matches none of these branches.
					String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Inform the user
						setTrackTitle(errorMessage);
					}
				}
			}
        }
	}

    /**
     * Reschedules itself every 1000 ms while the service plays. The chain ends when playback
     * stops, when onStop has cleared seekBar, or when there is no service reference.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
                } else {
                    isSeekBarLoggingEnabled();
                }
			}
		}
	};

	/**
	 * The Blinker drives this runnable. Each tick shows the time if blinkVisible is true and hides
	 * it otherwise, then flips the flag, so the time alternates. The pause handlers start it, and
	 * the other state changes and onStop stop it.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		   @Override
		   public void run() {
			   if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
				   blinkVisible = !blinkVisible;
			   }
		   }
	});

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs before each showing of a managed dialog, including the re-showing after recreation,
		// so a restored gettingTrackInfoItem restarts its fetch here.
		switch (id) {
		case DIALOG_SHOW_INFO:
			// The fields come from the trackInfo values set by showTrackInfo or restored from the
			// bundle.
			if (showingTrackInfo && trackInfoView != null) {
				// Fill in the current info
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A missing title shows track_has_no_title instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream statistics, description) is
				// shown with its heading and divider only when its text is non-empty, and hidden
				// together with them otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeadingView != null) {
                        shoutCastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLineView != null) {
                        shoutCastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastView != null) {
                        shoutCastView.setText(trackInfoShoutcast);
                        shoutCastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutCastHeadingView != null) {
                        shoutCastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutCastLineView != null) {
                        shoutCastLineView.setVisibility(View.GONE);
                    }
                    if (shoutCastView != null) {
                        shoutCastView.setVisibility(View.GONE);
                    }
                }

    		    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Get the scroll view and scroll to the retained position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog lays out the new text.
                        // trackInfoScrollY is 0 for fresh info, or the saved offset after
                        // recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
	                            public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
								}
	                		});
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
			}
            break;
        case DIALOG_GETTING_INFO: {
            // A local copy, so the listeners keep using this item even after gettingTrackInfoItem
            // changes.
            final AudioItem trackItem = gettingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLive()) {
                    // A live stream whose URL last gave no info is not fetched again; its dialog
                    // opens with empty info instead.
                    if (isNewBadHtml(trackItem.url)) {
                        gettingTrackInfoItem = trackItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // Null info records the URL, so the next request for that stream
                                // skips the fetch.
                                if (info == null) {
                                    lastBadHtml = trackItem.url;
                                }
                                showTrackInfo(trackItem, info);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.url});
                    } else {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = trackItem;
                    TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(trackItem, info);
                        }
                    };
                    // Asset tracks are read from the app's packaged assets; other files are
                    // fetched by URL.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(fileListener);
                        trackInfoTask = task;
                        try {
                            String fileName = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URL "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and
                            // empty info is shown. The display is posted so it runs after this
                            // prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(fileListener);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.url});
                    }
                }
            } else if (handler != null) {
                // Without an item, the progress dialog is removed in a posted runnable, after this
                // call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
			break;
        }
		default:
			break;
		}
	}

	// Check if the url differs from the last one that returned bad html
	private boolean isNewBadHtml(String url) {
		// True only for a non-null URL that differs from lastBadHtml; while lastBadHtml is null,
		// every non-null URL gives true.
		return url != null && !url.equals(lastBadHtml);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
			// trackInfoView is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			case DIALOG_SHOW_INFO:
				// Create the view for the track info dialog that will be displayed
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Create the dialog
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// shown again after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_INFO:
				// Create a progress dialog that stops the download when cancelled
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				// Set the message
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Make it a spinner instead of a progress bar
				progressDialog.setIndeterminate(true);
				// Handle cancel so it can stop the download
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the task and removes the dialog only while a task is
						// running. removeDialog makes the next showDialog create a fresh dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}	
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The pending state is cleared at once, while view work is posted to the handler. Null info,
	 * or a reference equal to TrackInfo2.empty(), shows only the item title. Otherwise the stream
	 * title is added after a blank line, for example "Song", a blank line, then "Live set".
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 metadata) {
		// Cleared right away on the calling thread, so a cancel arriving before the posted work
		// runs finds no task to stop.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		final AudioItem currentItem = item;
		final TrackInfo2 info = metadata;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
				public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    if (info != null && info != TrackInfo2.empty()) {
                        // Uses the platform line separator to build multi-line text for the
                        // dialog's text views.
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = currentItem.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = currentItem.title;
                        }
                        String online;
                        // Any non-zero online value counts as online.
                        if (info.online != 0) {
                            online = getString(R.string.metadata_status_online);
                        } else {
                            online = getString(R.string.metadata_status_offline);
                        }
                        // The statistics text has these lines: online or offline, current and
                        // unique listeners, peak listeners, maximum listeners, then bitrate.
                        online = online + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = online;
                    } else {
                        trackInfoTitle = currentItem.title;

                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared each time, so those sections stay hidden,
                    // and the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
					trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set just before showDialog, so onPrepareDialog fills the
                    // view instead of skipping it.
                    showDialog(DIALOG_SHOW_INFO);
                    isNewBadHtml(currentItem.url);
				}
			});
		}
    }
}
