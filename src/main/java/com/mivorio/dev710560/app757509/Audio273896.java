/*
 * Shows an audio playlist in a RecyclerView and drives two bound services: AudioService for
 * playback and AudioCacheService for per-track cache entries. The playlist is either built on the
 * spot from resource arrays, or loaded, expanded and saved by Audio273896_PlaylistManager, which
 * reports back through broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns
 * playback broadcasts into seek bar, title, play/pause and blinking-time updates, and restarts
 * CacheSyncTask so cache entries follow the player state. Shuffle and repeat modes live in one
 * shared preferences file and are pushed to both the activity playlist and the service playlist.
 * onStart binds both services and registers the three receivers, and onStop undoes each of these
 * steps, so the two methods must stay paired.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Besides handling the transport buttons as the click listener, the activity is the adapter's
 * row-click and row-context-menu callback. PlaylistAdapter therefore routes taps to onTrackClick
 * and long-press menus to onCreateTrackMenu, whose choices come back through
 * onContextItemSelected.
 */
public class Audio273896 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * The three values below serve two purposes: they are the request codes passed to
     * ActivityCompat.requestPermissions, and they are the action selectors in
     * requestRingtonePermission and onRequestPermissionsResult, so they must stay distinct from
     * one another.
     */
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int SET_ALARM_SOUND_PERMISSION = 3;
    /**
     * This request code is for the system write-settings screen. It is matched only in
     * onActivityResult, which then resumes the pending ringtone action.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The checker is static, so every instance of this activity shares it. isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();

    private static boolean firstRunFlag = true;
    /**
     * The list and its layout manager are created in onCreate. The layout manager also supplies
     * and restores the scroll position that is saved under "listIndex".
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This is set only in onCreateOptionsMenu while needRefreshAction is true, and is null
     * otherwise. When it is null, startRefreshAnimation falls back to the startProgressWhenReady
     * flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * This is a deferred request to expand the refresh action view, for when the menu did not yet
     * exist at the time of the request. It is saved in the instance state, and onCreateOptionsMenu
     * honours it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * This decides whether the refresh item survives onCreateOptionsMenu. It is saved in the
     * instance state so that a recreated activity keeps or drops the item in the same way.
     */
    private boolean needRefreshAction;
    /**
     * When true, the playlist goes through Audio273896_PlaylistManager (load, expand, save); when
     * false, onCreate builds it directly. onStop and onRestart act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * This is true while track-info dialog 2 is open. It is cleared by the dialog's OK button or
     * by cancelling it, and saved so that onCreate can decide whether a track-info pass was in
     * progress.
     */
    boolean showingTrackInfo;

    /**
     * This is the activity's playlist. When it matches the service's playlist, onServiceConnected
     * replaces it with the service's own instance, so both sides then share the same object.
     */
    private Playlist playlist;
    /**
     * While true, the next onServiceConnected or setupTrackList starts playback of track 0 and
     * then clears it. onCreate resets it to false.
     */
    private boolean needsPlaylistLoad;
    private CacheSession cacheTaskState;
    /**
     * At most one sync task is tracked at a time. startCacheSync cancels the previous task before
     * creating a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * This is refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The view references below are looked up lazily by their setters. onStop nulls titleView and
     * seekBar so that they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This is the last text passed to setTrackTitle. It is kept in the instance state and compared
     * with the no_track string, to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * These toggles gate both the context-menu entries added in onCreateTrackMenu and the matching
     * branches in onContextItemSelected. Neither method changes them; they keep their initial
     * values.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationSoundEnabled = false;

    private boolean alarmSoundEnabled = false;

    /**
     * This lets the share entry into the track context menu and enables its handler in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;

    /**
     * When true, the toolbar share action is forced into the action bar with its icon; when false,
     * it is removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * This is passed to AppTitles.getTitle to build the fallback share text when there is nothing
     * track-specific to share.
     */
    int defaultTitleIndex = -1;

    /**
     * One Toast is reused by showToast, so rapid shuffle or repeat toggles replace its text rather
     * than queueing several toasts.
     */
    private Toast toast = null;

    /**
     * This is set before bindService is called, so that a second onStart cannot bind again while
     * the connection is still pending. onStop unbinds when either this flag or serviceBound is
     * set.
     */
    private boolean serviceBindRequested = false;

    /**
     * This is set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private AudioService audioService;
    /**
     * Only the connection callbacks and onStop change this flag. onServiceDisconnected clears it
     * but keeps the audioService reference.
     */
    private boolean serviceBound = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // This runs on connection and reconciles the activity playlist with whatever the service
        // already holds. It then refreshes the seek bar and the mode indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService; the cast fails on any other binder.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed now that a service exists, which enables it if the service
            // is playing this activity's playlist.
            updateSeekBar();

            // When the service is already paused on connection, the current-time blink starts at
            // once, without waiting for a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (refreshBlinkTimer != null) {
                    refreshBlinkTimer.start();
                }
            }

            // There are two cases. If the service has no playlist, or an empty one, it takes ours
            // at queue index 0 with autoplay off. If the playlists match, the activity adopts the
            // service's instance instead, so the current index and state come from the service,
            // and the adapter is switched to it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested initial playback starts only here, once the service exists to play
                // it. The flag is then cleared so that a reconnect does not restart track 0.
                if (needsPlaylistLoad) {
                    playTrack(0);
                    needsPlaylistLoad = false;
                }
            }

            // The indicator icons are redrawn from the stored preference values, not from the
            // service, because the preferences are the source the menus read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio273896_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the binding also forgets the cache task state.
            cacheServiceBound = false;
            cacheTaskState = null;
        }
    };

    private boolean blinkVisible = false;
    /**
     * Each tick flips the visibility of the current-time label. Starting from blinkVisible false,
     * the first tick hides the label and sets the flag true, and the next tick shows it again. The
     * blink is started when playback is paused. Stopping it on Preparing, Playing, Stopped or
     * onStop always comes with an explicit VISIBLE, so the label is never left hidden.
     */
    private Blinker refreshBlinkTimer = new Blinker(new Runnable() {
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

    /**
     * This handler is created with the activity on the UI thread. showTrackInfo and the
     * asset-error path post through it, so their dialog work always runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * This polls the service position once a second while playing. It reschedules itself only
     * while isPlaying() is true, so pausing or stopping ends the loop by itself. A position of -1
     * means there is no position, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // The repost goes through the seek bar's own message queue, so removing or
                    // replacing the seek bar view does not affect other posts on the handler.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * This is captured once in onCreate, from the default display, when one is available.
     */
    private int displayRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the shared static checker,
        // under the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event" on every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273896_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity reads the parent class names from this resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, the music_controls stub and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * This inflates the transport controls, wires their listeners and restores the saved UI state.
     * It then either builds the playlist at once, asks the playlist manager for it, or waits for a
     * load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean needTrackInfoTask = false;

        setToolbarTitle(R.string.Audio273896_activity_title);

        // The controls are placed through a ViewStub. With NO_ID as the inflated id, the inflated
        // view keeps the id from its own layout. If inflation yields nothing, the stub is hidden
        // so that it takes no space.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept as fields because updatePlayPauseButtons switches their
        // visibility on every state change. The other buttons are only given a click listener.
        if (playButton == null) {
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without a null check, so audio_main must provide it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These keys must match those written in onSaveInstanceState. A track-info pass is
        // considered in progress when an item was still being fetched or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfoTask = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back on screen before any service broadcast arrives.
            if (statusText != null){
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistLoad = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file. The
        // maximum age is 86,400,000 ms, which is one day, but 0 is passed while a track-info pass
        // is in progress. The refresh item is also enabled for this case.
        if (!Audio273896_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273896_track_types, R.array.Audio273896_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !needTrackInfoTask) ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // It carries the stored shuffle and repeat modes and this class name as owner, and
                // the list is set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273896/" + "playlist_757509_710560_273896";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio273896_track_files, R.array.Audio273896_track_titles, R.array.Audio273896_track_descriptions, R.array.Audio273896_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                setupTrackList();
            }
        }
        else {
            // When the manager is busy, its broadcast will deliver the playlist. Only a fresh
            // start recomputes the expandable and refresh flags, because a restored state already
            // holds them.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio273896_track_types, R.array.Audio273896_track_files);
            }

            // The refresh spinner is shown only while the manager is expanding. If the menu does
            // not exist yet, startRefreshAnimation records the request for onCreateOptionsMenu.
            if (Audio273896_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // tells window to set Music volume using hardware keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A banner ad is loaded into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The value -1 asks applyThemeColors to take the primary colour from the toolbar theme,
        // not from a given colour.
        applyThemeColors(-1);
    }

    /**
     * Every onStart must be balanced by onStop. The services are bound and the receivers
     * registered here only when they are not already bound or registered, so repeated starts do
     * nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with the START action and a player type of 0.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value. It becomes true as soon as binding has
            // started, before the connection arrives, so onStop unbinds even if the connection
            // never arrived.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, which keeps registrations one-to-one.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The seek bar is refreshed at once. If the service is not bound yet, it stays disabled
        // until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and the playlist's playback state and index are persisted on every
     * pause, so that setupTrackList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * This only records that a configuration-change retain is under way, then defers to the base
     * class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * This tears down everything onStart set up, in addition to possibly saving the playlist.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved here unless the manager is already saving or expanding,
        // which avoids starting a second write over one in progress.
        if (playlistExpandable && !Audio273896_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields from the background, so it is cancelled before the
        // services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also needed when the bind was only requested and never connected. Both
        // flags are then cleared, so the next onStart binds afresh.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // The blink is stopped and the time label forced visible, so the label is not left hidden
        // while the activity is stopped.
        if (refreshBlinkTimer != null) {
            refreshBlinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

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

        // The cached title and seek bar views are dropped. setTrackTitle and updateSeekBar then
        // look them up again, and a null titleView makes updateSeekBar re-apply the now-playing
        // text.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Any pending metadata fetch is cancelled, and its item and the service reference are
     * released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * For an expandable playlist, the ad is refreshed and the manager's stored status chooses the
     * next step. EXPANDED leads to another expansion, and SAVED leads to a reload with a one-day
     * maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio273896_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The key names must match those read back in onCreate. The pending item is written only when
     * one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog is shown. Otherwise
        // the key is absent, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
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

    /**
     * The check marks in the shuffle and repeat submenus are set from the stored modes each time
     * the menu is shown. An unrecognised repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem checkedItem;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        checkedItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        checkedItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                        checkedItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    default:
                        checkedItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                }

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This inflates the options menu, then keeps or removes the share and refresh items according
     * to the two flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // With the refresh item kept, a start request deferred while the menu did not exist is
        // honoured here. Without it, the field is nulled, so that the refresh animation only
        // toggles the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu, with false as the last argument, and
        // its result is returned unchanged.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Each recognised item sets result to true, except the shuffle items, so for those the base
     * class also sees the selection. The repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's stop action, not
                    // through a direct call on the bound instance.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
            case R.id.refresh:
                // A manual refresh persists the scroll and playback position first, then
                // re-expands the playlist from resources.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;

                break;
            case R.id.share:
                String text = "";

                // The share text is built in this order. If the service has a track, it uses the
                // service's now-playing text, unless that is empty or equal to no_track, and
                // appends the item's url for remote items. Otherwise it uses the activity
                // playlist's current item, and only when an index is set. Otherwise it uses a
                // generic listening_to text built from the app title.
                if (audioService != null && audioService.hasTrack()) {
                    String audioServiceState = audioService.getNowPlayingText();
                    if (audioServiceState != null && audioServiceState.length() > 0 && !audioServiceState.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioServiceState);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item2.url;
                    }
                }
                else if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }

                // When nothing was found, the text falls back to listening_to formatted with the
                // default title.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTitleIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                result = true;

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;
        }

        // Items not handled above, and the shuffle items, are passed on to the base class.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    //-------- SHUFFLE/REPEAT MODES --------//
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The new mode is applied to the service and to the activity playlist, shown on the
        // indicator and committed synchronously under REPEAT_MODE. The toast appears only for a
        // non-empty message, so menu selections, which pass null, show none.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK are tinted with the primary colour, and ONE_TRACK gets its own
     * icon. OFF and any other value use the plain repeat icon tinted with the inactive icon
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The stored REPEAT_MODE name, or OFF when none is stored, decides the mode. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            String modeValue = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeValue);
        }

        // If we don't have a repeat mode yet, use the one from
        // the playlist or the audio service
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Both colours start at a fixed constant and are replaced by applyThemeColors, which runs in
     * onCreate and again in onToolbarSwatchReady.
     */
    private int iconColor = -536870913;
    private int primaryColor = -536870913;

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Switching to SHUFFLE reshuffles the activity playlist. SEQUENTIAL only changes the field
        // and does not restore the earlier order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Only shuffle the service playlist if it's different data
            // from the activity playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when hasSameOrder reports a different
                // order. When the service already shares the activity's shuffled order, this
                // avoids a second, different shuffle.
                boolean hasSameData = false;
                if (playlist != null) {
                    hasSameData = servicePlaylist.hasSameOrder(playlist);
                }
                if (!hasSameData) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is committed synchronously under PLAYLIST_MODE, in the same preferences file as
        // REPEAT_MODE.
        SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This mirrors getRepeatMode, reading PLAYLIST_MODE with a SEQUENTIAL default. valueOf throws
     * for an unknown stored name, and the null fallback runs only when no preferences object was
     * obtained.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            String modeValue = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeValue);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * SHUFFLE only re-tints the current drawable with the primary colour. SEQUENTIAL and any other
     * value reset it to the shuffle icon tinted with the inactive icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Empty or null messages are ignored. Otherwise the shared Toast is created with blank text on
     * first use, then retexted and shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the primary colour comes from the toolbar theme, if that attribute resolves to a
     * non-zero resource; otherwise the previous primary colour is kept. Any other value is used
     * directly. The icon colour starts equal to the primary colour and becomes the theme's
     * inactive variant when the toolbar theme resolves.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = themeColor;
        }

        iconColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // The transport buttons, title and time labels take the primary colour. The shuffle and
        // repeat indicators take the icon colour, so callers repaint those indicators afterwards
        // to show an active mode.
        ImageView tintedView = (ImageView)findViewById(R.id.play);
        if (tintedView != null) {
            tintedView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        tintedView = (ImageView)findViewById(R.id.pause);
        if (tintedView != null) {
            tintedView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        titleText = (TextView)findViewById(R.id.time_current);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        tintedView = (ImageView)findViewById(R.id.prev);
        if (tintedView != null) {
            tintedView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        tintedView = (ImageView)findViewById(R.id.next);
        if (tintedView != null) {
            tintedView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        tintedView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (tintedView != null) {
            tintedView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        tintedView = (ImageView)findViewById(R.id.indicator_repeat);
        if (tintedView != null) {
            tintedView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        titleText = (TextView)findViewById(R.id.time_total);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
    }

    /**
     * The view is looked up once and cached. Calls made before the controls exist are silently
     * dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTrackTitle(String title) {
        // The text is recorded even when the title view cannot be found, so it is still saved in
        // the instance state and compared in the Stopped handling.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Like setCurrentTime, this caches the total-time label on first use and ignores calls while
     * it is absent.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void startRefreshAnimation() {
        // If the menu item exists, its action view is expanded now and the deferred flag cleared.
        // Otherwise the request is remembered until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The action view collapses if there is one. The deferred flag is cleared in either case,
        // so a later menu creation does not restart the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    //-------- BROADCAST RECEIVERS --------//
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each of these is non-null only between its registration in onStart and its unregistration in
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * This applies the playlist manager's results. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED falls back to expansion, and ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean forceRewind = true;
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Should we rewind after updating the playlist
                // Yes, if it's the same as the current service playlist
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    forceRewind = false;
                }

                // The modes are read before the playlist is replaced, because the loaded playlist
                // does not carry them.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio273896_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Since we don't save the entire old playlist when the
                    // activity is paused or stopped, but only a few values,
                    // set those values before updating the adapter.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    // The playback position is restored into the new playlist before the adapter
                    // sees it, so the list shows the right current track at once.
                    restorePlaybackState(playlist);
                    setupTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update our playlist cache
                    savePlaylist();

                    // Only tell the service to advance to 0 if the
                    // update playlist is the same one we were playing
                    if (forceRewind) {
                        // The service takes the freshly loaded instance, restarting at queue index
                        // 0.
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, the time label starts blinking,
                    // matching what a Paused broadcast would do.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (refreshBlinkTimer != null) {
                                refreshBlinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is rebuilt from resources. That ends
                // in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Should we rewind after updating the playlist
                // Yes, if it's the same as the current service playlist
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    forceRewind = false;
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio273896_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Since we don't save the entire old playlist when the
                    // activity is paused or stopped, but only a few values,
                    // set those values before updating the adapter.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    restorePlaybackState(playlist);
                    setupTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only tell the service to advance to 0 if the
                    // update playlist is the same one we were playing
                    if (forceRewind) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // The spinner stops even when the manager has no playlist, so a finished expansion
                // always clears it.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf. Only ERROR_EXPANDING has an effect: it
                // stops the spinner that expandPlaylist started.
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                        default:
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This reflects service broadcasts in the controls. It returns at once unless the service is
     * playing this activity's playlist, so broadcasts about any other playlist, errors included,
     * are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant for valueOf to succeed.
                AudioService.PlaybackState stateType = AudioService.PlaybackState.valueOf(state);
                switch (stateType) {
                    // Preparing shows the new now-playing text, switches to the pause button,
                    // stops any blink and resets the progress to 0:00 before the track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (refreshBlinkTimer != null) {
                            if (currentTimeView != null) {
                                refreshBlinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                    }
                    break;

                    // Stopped resets the progress, shows the play button and stops the blink. It
                    // also blanks the title unless the title already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (refreshBlinkTimer != null) {
                            if (currentTimeView != null) {
                                refreshBlinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Paused swaps back to the play button and starts blinking the time label,
                    // which keeps blinking until another state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (refreshBlinkTimer != null) {
                            refreshBlinkTimer.start();
                        }
                    }
                    break;

                    // Playing refreshes the seek bar, which restarts the once-a-second progress
                    // polling, and makes sure the label is visible.
                    case Playing: {
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (refreshBlinkTimer != null) {
                            if (currentTimeView != null) {
                                refreshBlinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                    default:
                }

                // After any state change, the rows are redrawn and a fresh cache sync mirrors the
                // new player state into the cache entries.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached; after onStop they
                // are dropped until updateSeekBar finds the view again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped is replaced with an empty one, unless the title currently reads
                // no_track. For example, with the service stopped and the title showing a track
                // name, the title is blanked.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title text; a missing message leaves
                // the title as it is.
                String status = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //-------- VIEW/CLICK/MENU HANDLERS --------//
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The adapter is created only once, after which its playlist is swapped. The list then scrolls
     * to the "listIndex" value that savePlaylistState stored in the activity preferences, which is
     * 0 when nothing was stored.
     */
    private void setupTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273896));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences section000 = getPreferences(MODE_PRIVATE);
            if (section000 != null) {
                int listIndex = section000.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaylistLoad) {
                if (playlist != null && audioService != null) {
                    boolean hasSameData = playlist.matches(audioService.getPlaylist());

                    // If playlist is stopped or paused, and has different data from the new playlist,
                    // play the new playlist
                    if (audioService.isStopped() || audioService.isPaused() && !hasSameData) {
                        playTrack(0);
                    }
                    needsPlaylistLoad = false;
                }
            }
        }
    }

    /**
     * The first fully visible row is stored; NO_POSITION, when no row is fully visible, is stored
     * as 0. The playlist's playback state name and current index are stored alongside it, and
     * commit writes them synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences section000 = getPreferences(MODE_PRIVATE);
            if (section000 != null) {
                SharedPreferences.Editor prefEditor = section000.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button counts as active only when the service is playing this activity's
        // playlist. Exactly one of play and pause is visible after every call.
        boolean playerPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);

        }
        if (playButton != null) {
            if (playerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays the track from the current playlist at the requested index.
     *
     * @param index the index of the track to play from the current playlist
     */
    private void playTrack(int index) {
        // The index is set on the activity playlist first. The item, however, is taken from the
        // adapter, so nothing starts when there is no adapter, no item at that index, or no
        // service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem startTrack = null;
        if (adapter != null) {
            startTrack = (AudioItem)adapter.getItem(index);
        }

        if (startTrack != null && audioService != null) {
            // The service gets this playlist at queue index 0 with autoplay off. The START
            // intent's TRACK_INDEX then chooses the track to play.
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
            startService(startIntent);

            // force the titleView to null so that we are sure we get an update when the state changes
            titleView = null;

            // If the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected refreshes the controls. Otherwise the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // This is false whenever the service or the playlist is null, and otherwise depends on
        // matches().
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE
        // returns false.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Play always hands the activity playlist to the service and starts at its current index, or 0
     * without a playlist. Prev and next go to the service only when it is playing this playlist;
     * otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the
                // new mode with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with a toast. Starting from OFF, one tap repeats the current song, and two
                // taps repeat all songs.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }
    /**
     * This is the url of a live stream whose status fetch failed. isNewHtml refuses that url, so
     * the fetch is not repeated, and the value is saved in the instance state under
     * "LastBad7Html".
     */
    private volatile String lastBadHtml;

    //-------- RINGTONE HANDLING --------//
    private void setRingtoneFromItem(int trackIndex, int type) {
        // Each guard shows a toast naming the sound type and returns. The guards are, in order:
        // external storage mounted, a playlist present, a valid index, a track that is not a live
        // stream, and, for ringtones only, telephony present.
        String state = android.os.Environment.getExternalStorageState();

        if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder and the type. Its
                // outcome is broadcast to SetRingtoneReceiver.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);

                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void requestRingtonePermission(final int action, final int itemIndex) {
        // The action and index are stored first, so the rationale dialog and
        // onRequestPermissionsResult can resume the right request. Comparing with 0 tests for
        // PERMISSION_GRANTED.
        pendingPermissionRequest = action;
        pendingRingtoneType = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After a rationale dialog, OK requests the permission using the stored action as
                // the request code. Cancel, any other button and dismissal all clear the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio273896.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                            break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else {
            // When storage access is already granted, the action maps straight to a ringtone type.
            // The pending values are then cleared, because no callback will follow.
            switch (action) {
                case SET_RINGTONE_PERMISSION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMISSION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Back or
        // an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types have a name; any other type throws
        // IllegalArgumentException.
        String typeName = null;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A value of -1 in either field means no permission flow is pending; every exit path of the
     * flow resets both to -1.
     */
    int pendingPermissionRequest = -1;
    int pendingRingtoneType = -1;
    /**
     * Each entry carries its action as the group id and the track position as the item id;
     * onContextItemSelected reads both back. The track-info entry needs a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This may be called from task callbacks, so the dialog work is posted to the UI handler. It
     * closes progress dialog 3, fills the info fields and opens dialog 2. For example, a title
     * with a song title gives "title", two line separators, then the song title.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String br = System.getProperty("line.separator");
                    // The empty marker is compared by reference; only a non-empty result adds the
                    // song title and the five-line listener summary.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + br + br + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }

                        String status;
                        if (trackInfo.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        }
                        else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // Five lines: status, current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = status + br +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + br +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections. Only the title, listener summary and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(track.url);
                }
            });
        }
    }

    /**
     * Below API 23 (Marshmallow) there is no runtime write-settings permission, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            if (!canWrite) {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(final int permissionReq, final int itemIndex) {
        // The pending action is stored before the dialog. OK opens the system write-settings
        // screen for this package, whose result arrives in onActivityResult with
        // WRITE_SETTINGS_REQUEST. Any other choice clears the pending values.
        pendingPermissionRequest = permissionReq;
        pendingRingtoneType = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                    break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A first grant result of 0 (PERMISSION_GRANTED) runs the pending action on the stored
        // track position. The pending values are cleared afterwards in every case, including codes
        // passed to the base class.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case SET_NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_ALARM_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent intent) {
        // On return from the settings screen, the flow continues to the storage-permission step if
        // writing is now allowed and a request is pending. Otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, result, intent);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog, and cancelling it cancels the metadata task.
     * Dialog 2 inflates the info view, keeps it in trackInfoView and clears showingTrackInfo on OK
     * or cancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * metadata fetch for pendingTrackItem, or closes itself if there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each of the five sections below hides its heading, divider and text when its
                // value is empty, and shows all three when it is not.
                View section = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView section_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (section_text != null) {
                        section_text.setVisibility(View.GONE);
                    }
                }
                else {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (section_text != null) {
                        section_text.setText(trackInfoArtist);
                        section_text.setVisibility(View.VISIBLE);
                    }
                }

                section = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                section_text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (section_text != null) {
                        section_text.setVisibility(View.GONE);
                    }
                }
                else {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (section_text != null) {
                        section_text.setText(trackInfoAlbum);
                        section_text.setVisibility(View.VISIBLE);
                    }
                }

                section = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                section_text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (section_text != null) {
                        section_text.setVisibility(View.GONE);
                    }
                }
                else {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (section_text != null) {
                        section_text.setText(trackInfoYear);
                        section_text.setVisibility(View.VISIBLE);
                    }
                }

                section = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                section_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (section_text != null) {
                        section_text.setVisibility(View.GONE);
                    }
                }
                else {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (section_text != null) {
                        section_text.setText(trackInfoShoutcast);
                        section_text.setVisibility(View.VISIBLE);
                    }
                }

                section = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                section_text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null || trackInfoDescription.length() == 0)) {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (section_text != null) {
                        section_text.setVisibility(View.GONE);
                    }
                }
                else {

                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (section_text != null) {
                        section_text.setText(trackInfoDescription);
                        section_text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored in a posted runnable, so that it is
                        // applied after the text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams use HtmlFetchTask, unless this url already failed, in which case an
                // empty result is shown at once. A failure stores the url, so later requests skip
                // the fetch.
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                if (trackInfo == null) {
                                    onError();
                                    return;
                                }
                                showTrackInfo(item, trackInfo);
                            }

                            public void onError() {
                                // remember the failing stream so its status page is not requested again
                                lastBadHtml = item.url;
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };

                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        metadataTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            if (trackInfo == null) {
                                onError();
                                return;
                            }
                            showTrackInfo(item, trackInfo);
                        }

                        public void onError() {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    };
                    // Asset tracks are read through a file descriptor from the app assets. Any
                    // other track goes to RemoteTrackInfoTask with its url.
                    if (item.isAsset()) {
                        AssetMetadataTask fileTask = new AssetMetadataTask(callback);

                        metadataTask = fileTask;

                        try {
                            String filename = item.url;
                            String path = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and url "a.mp3" give "music/a.mp3"; a
                            // null or empty folder gives "a.mp3".
                            String assetPath = path != null && !"".equals(path) ? path + "/" + filename : filename;

                            fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        metadataTask = remoteTask;

                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    TrackInfoTask metadataTask;
    View trackInfoView;
    AudioItem pendingTrackItem;
    /**
     * The item id is the track position and the group id is the action, as set in
     * onCreateTrackMenu. Every recognised group returns true whether or not it acted, and a
     * position of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        int groupId = menuItem.getGroupId();

        boolean result = false;
        if (position != -1) {
            result = true;
            switch (groupId) {
                case 14:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // PAUSE
                    // Pause and stop act only on the track the service is currently playing from
                    // this playlist; for any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // STOP
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: // Reset
                    // Reset rewinds the service when the row is its current track, and stores 0 in
                    // the cache entry for the track's uri when the cache service is bound. For any
                    // other row only the cache entry is reset. The list redraws only if something
                    // was reset.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean hasData = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (hasData) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String filename = playlist.getUri(position);
                                audioCacheService.putInt(filename, 0);
                            }

                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            String filename = playlist.getUri(position);

                            audioCacheService.putInt(filename, 0);

                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 1: // RINGTONE
                    // The three sound actions first need write-settings access and then storage
                    // permission. Each step stores the position as pending, and the chain ends in
                    // setRingtoneFromItem.
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, position);
                        } else {
                            requestRingtonePermission(SET_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;
                case 2: // NOTIFICATION SOUND
                    if (notificationSoundEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION, position);
                        } else {
                            requestRingtonePermission(SET_NOTIFICATION_SOUND_PERMISSION, position);
                        }
                    }
                    break;
                case 3: // ALARM SOUND
                    if (alarmSoundEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION, position);
                        } else {
                            requestRingtonePermission(SET_ALARM_SOUND_PERMISSION, position);
                        }
                    }
                    break;
                case 6: // TRACK INFO
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLive();
                            // Showing dialog 3 makes onPrepareDialog start the fetch for the
                            // stored item.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Downloads accept only downloadable items that are not live streams. They
                        // go to the bound cache service, or to a DOWNLOAD start intent when it is
                        // not bound; group 11 asks for autoplay and group 12 does not.
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true);
                            }
                            else {

                                Intent startIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                                startIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                startService(startIntent);

                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, false);
                            }
                            else {
                                Intent startIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                                startIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; deleting a cached file
                    // falls back to a DELETE start intent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            }
                            else {

                                Intent startIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                case 4: // SHARE
                    // Sharing uses the row's own text, falling back to the app title, and toasts
                    // when there is no playlist or no item.
                    if (shareEnabled) {
                        String whatToSay = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                whatToSay = buildNowPlayingText(item);
                                if (whatToSay.length() == 0) {
                                    whatToSay = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTitleIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, whatToSay);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    private String buildNowPlayingText(AudioItem item) {
        // Trace for title "T", artist "A", no album and year "Y": "T (A, Y)". A remote item adds a
        // space and its url. With no title the url alone is used, and an empty result stays empty
        // instead of being wrapped in listening_to.
        String NowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String trackMetadata = " (";
                    if (hasArtist) {
                        trackMetadata += artist;
                        if (hasAlbum) {
                            trackMetadata += ", " + album;
                        }
                        if (hasYear) {
                            trackMetadata += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackMetadata += album;
                        if (hasYear) {
                            trackMetadata += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackMetadata += year;
                    }
                    trackMetadata += ")";

                    title += trackMetadata;
                }

                NowPlayingText = title;
                if (item.isRemote()) {
                    if (NowPlayingText.length() > 0) {
                        NowPlayingText += " ";
                    }
                    NowPlayingText += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    NowPlayingText = item.url;
                }
            }
        }

        NowPlayingText = NowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, NowPlayingText);

        return NowPlayingText;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorPrimary) {
        // A swatch of -1 means none, and the control background is left alone. The indicators are
        // repainted after applyThemeColors, because that resets them to the icon colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout frame = (LinearLayout)findViewById(R.id.music_controls);
            if (frame != null) {
                frame.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(colorPrimary);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private int toolbarColor;

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isNewHtml(String url) {
        // A null url is never treated as new; otherwise only the url recorded in lastBadHtml is
        // refused.
        return url != null && !url.equals(lastBadHtml);
    }

    //-------- CACHE HANDLING --------//
    private boolean hasCachedFile(String url) {
        // The cache service stores each cached file's path as a string value under the track url.
        // This returns true only when that path exists on disk.
        return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getStringValue(url)).exists();
    }

    /**
     * This runs on an AsyncTask thread, reads the activity's playlist, service and cache service
     * through the activity field, and makes cache entries match the player. It returns whether
     * anything changed; onPostExecute redraws the list only for an uncancelled task that changed
     * something.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273896 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed;
            if (playlist != null && activity.audioCacheService != null) {
                // These settings flags are read once for the whole pass.
                boolean autoRemoveStale = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {

                    boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with an empty
                    // item instead of the service's current item.
                    AudioItem currentItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isSameMedia = item.matches(currentItem);
                            boolean isCached = activity.audioCacheService.contains(url);
                            if (isCached) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached flag is cleared unless the stale-removal flag is on and
                                // the file still exists. With that flag off, every entry marked
                                // cached is cleared.
                                if (cacheItem.cached && !(autoRemoveStale && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.putBoolean(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start a download without autoplay when
                                // auto-download is on. Playing or streaming entries that are not
                                // the service's current track are set back to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isSameMedia) {
                                        activity.audioCacheService.putType(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // mirror the player state on the current track
                            if (isPlaylist && isSameMedia) {
                                // The current track's entry is overwritten with STREAMING, PLAYING
                                // or PAUSED, after any change made above.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the cached-flag check runs.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).cached
                                    && !(autoRemoveStale && activity.hasCachedFile(url))) {
                                activity.audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    //-------- SERVICE PLAYLIST HANDLING --------//
    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        // cancel(true) stops the old loop at its next isCancelled check. The new task gets the
        // activity before execute, because doInBackground reads it at once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void restorePlaybackState(Playlist newPlaylist) {
        // This restores the service's position into a newly loaded playlist. The search runs only
        // when the service's playlist differs from the old activity playlist but matches the new
        // one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The method returns early without giving the playlist to the service when that
                // playlist matches neither the old nor the new activity playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service's index is unset or points at a different item, the index
                    // is looked up again: first by item in the new playlist, then by uri. An index
                    // that is still invalid is not applied.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied into the new playlist, which then
                // replaces the service's playlist at queue index 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager loads the saved JSON file if it is younger than the given age and replies
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.action.LOAD", null, this, Audio273896_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273896_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadIntent);
    }

    private void expandPlaylist() {
        // The manager's current playlist is seeded with one built from the expander without
        // resources; the resource ids go in the intent. The manager saves the result to the same
        // file and broadcasts PLAYLIST_EXPANDED, which stops the spinner.
        Intent expandIntent = new Intent("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273896_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273896/" + "playlist_757509_710560_273896";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio273896_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273896_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273896_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273896_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273896_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273896_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The manager saves its static current playlist, so that playlist must be set before the
        // service starts.
        Intent saveIntent = new Intent("com.mivorio.dev710560.app757509.Audio273896.PlaylistManager.action.SAVE", null, this, Audio273896_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273896_playlist.json");

        Audio273896_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call and stays disabled unless the service is playing
        // this playlist. The maximum is the track duration. The title is refreshed only while
        // titleView is null, which playTrack forces.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null){
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The total time uses the same -1 convention as the position, so an unknown
                    // duration shows 0:00.
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. User drags seek only when this
                // playlist is playing, but the time label follows the thumb regardless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });

                // The buttons are updated last, from the service's live playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
}
