/*
 * Drives a screen that lists the tracks of one audio playlist in a RecyclerView and controls their
 * playback through a bound AudioService. It also binds AudioCacheService to keep each row's cache
 * state in step with playback, and listens for broadcasts from the player, the ringtone service
 * and Audio273845_PlaylistManager. When the playlist is expandable it is loaded, expanded and
 * saved by sending intents to Audio273845_PlaylistManager, and the result comes back as a
 * broadcast. Otherwise it is built directly from the resource arrays. onStart binds both services
 * and registers the receivers, and onStop undoes all of it, so service fields may be null at any
 * other time. Shuffle and repeat modes live in a shared preferences file and are applied to both
 * the local playlist and the service's one.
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
import android.content.res.AssetManager;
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
 * Listens to the control buttons through onClick and to row taps and row context menus through the
 * PlaylistAdapter callbacks. The adapter is created in updateList with this activity passed as its
 * listeners.
 */
public class Audio273845 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    
    /**
     * Holds the track rows. Its adapter is always a PlaylistAdapter created by updateList, and
     * several methods cast it back to that type. It stays without an adapter until a playlist has
     * been set.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to save the first fully visible row in savePlaybackPosition and to scroll back to
     * it in updateList.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission result. It
     * is paired with pendingRingtoneType, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this receives the track position from performRingtoneAction and
     * requestWriteSettingsPermission, and onRequestPermissionsResult passes it back as the track
     * position. Every path that finishes or abandons the request resets it to -1 together with
     * pendingRequestCode.
     */
    private int pendingRingtoneType = -1;
    /**
     * The playlist shown in the list. When the service already holds a matching playlist,
     * onServiceConnected replaces this with the service's own instance. A PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast replaces it with the manager's copy.
     */
    private Playlist playlist;
    
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and then reused, so a new message replaces the text of the visible
     * toast instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and indicators. applyToolbarColors recomputes it from the toolbar
     * theme at the end of onCreate, and again from the swatch's text color in
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off. applyToolbarColors derives it from
     * primaryColor through ThemeUtils.getInactiveColor, or sets it equal to primaryColor when no
     * toolbar theme attribute is found.
     */
    private int inactiveColor = -536870913;
    
    /**
     * Passed to AppTitles.getTitle to build the fallback "listening to" share text when no track
     * text can be built.
     */
    int lastSourceId = -1;
    
    /**
     * The view fields below are looked up lazily by their setters. onStop sets titleView and
     * seekBar to null, so the next update finds them again instead of writing to stale references.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Each receiver is registered in onStart only while its field is null, and unregistered and
     * nulled in onStop. A non-null field therefore means "currently registered".
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested marks that bindService was
     * called and the connection may still be pending. onStart checks both so it does not bind
     * twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds bindService's return value until onServiceConnected confirms it. onStop unbinds
     * cacheConnection only while it is true.
     */
    private boolean cacheBound;
    
    /**
     * These flags decide which context-menu entries onCreateTrackMenu adds. onContextItemSelected
     * checks them again before acting on groups 1 to 4.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action with an
     * icon. When false, the item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * When true, the first track is played as soon as both the service and the playlist are ready,
     * either in onServiceConnected or in updateList. Each of these paths resets it to false after
     * use.
     */
    private boolean expandPending;
    /**
     * Whether the playlist comes from Audio273845_PlaylistManager rather than straight from
     * resources. It gates loading in onCreate, reloading in onRestart and saving in onStop, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained from the ServiceBinder in playerConnection and set back to null only in onDestroy.
     * Callers must still check it for null, because it stays null until the first connection
     * completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    
    /**
     * Flipped by the blinker's runnable on each run, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Built with the no-argument constructor while the activity is being created, so it posts to
     * the main looper. Task callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The last text given to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether the title should be cleared on stop.
     */
    private String statusText;
    /**
     * Background color last received in onToolbarSwatchReady and applied to the music controls.
     */
    private int swatchColor;
    
    /**
     * At most one cache sync runs at a time. startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private CacheSession cacheLoadTask;
    
    /**
     * The refresh menu item. It stays null until onCreateOptionsMenu keeps it, and it is set back
     * to null when refresh is removed from the menu. showRefreshAction falls back to
     * startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * A progress request that arrived before the menu existed. onCreateOptionsMenu honours it once
     * the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item should stay in the options menu. It is set whenever the playlist is
     * expandable and is carried through the saved state.
     */
    private boolean refreshNeeded;
    
    /**
     * Display rotation recorded at the end of onCreate, or -1 if no default display was returned.
     */
    private int lastRotation = -1;
    
    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev710560.app757509.R.layout.audio_main);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    /**
     * Lower-cases "Audio" and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventKey() {
        return ("Audio").toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev710560.app757509.R.string.Audio273845_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(com.mivorio.dev710560.app757509.R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls and the list, restores dialog and menu state from the bundle, then
     * either asks Audio273845_PlaylistManager for the playlist or builds it right away from
     * resources. When the manager is already busy, it only restores the refresh state and waits
     * for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(com.mivorio.dev710560.app757509.R.string.Audio273845_activity_title);
        
        // The controls live in a stub, so they must be inflated before the buttons below can be
        // found. setInflatedId(-1) passes View.NO_ID, so the inflated root keeps the id given in
        // the music_controls layout.
        ViewStub viewStub = (ViewStub)findViewById(com.mivorio.dev710560.app757509.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.mivorio.dev710560.app757509.R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        // Only the play and pause buttons are cached, because updatePlayPauseButtons toggles their
        // visibility. The other buttons just get this activity as their click listener, and any
        // button the layout lacks is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev710560.app757509.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev710560.app757509.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(com.mivorio.dev710560.app757509.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.mivorio.dev710560.app757509.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.mivorio.dev710560.app757509.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.mivorio.dev710560.app757509.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // The recycler is used without a null check, so the audio_main layout must contain it.
        // Fixed size lets RecyclerView skip a relayout of itself when rows change.
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev710560.app757509.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Becomes true when a track-info dialog was showing, or a fetch was running, before
        // recreation. It changes the max age used when the playlist is loaded below.
        boolean gettingTrackInfoAtStart = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfoAtStart = showingTrackInfo;
            // The bundle keys here must match those written in onSaveInstanceState, for example
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfoAtStart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring statusText through setTitleText shows the old title at once, before the
            // service reconnects and sends a new one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Always cleared here, whether or not the state was restored.
        expandPending = false;
        
        // A manager that is already loading or expanding keeps its own job. Starting a second one
        // would race with the broadcast already on its way.
        if (!Audio273845_PlaylistManager.isLoadingOrExpanding(this)) {
        
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev710560.app757509.R.array.Audio273845_track_types,
                    com.mivorio.dev710560.app757509.R.array.Audio273845_track_files);
        
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is sent while track info was being shown or fetched. Otherwise it
                // is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                long maxAgeMilliseconds = 0;
                if (!showingTrackInfo && !gettingTrackInfoAtStart) {
                    maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // The non-expandable path builds the playlist synchronously from four resource
                // arrays. updateList can then create the adapter before the service even connects.
                // The storage key, source and modes match those set in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273845/playlist_757509_710560_273845";
                expander = expander.withResources(this,
                        com.mivorio.dev710560.app757509.R.array.Audio273845_track_files,
                        com.mivorio.dev710560.app757509.R.array.Audio273845_track_titles,
                        com.mivorio.dev710560.app757509.R.array.Audio273845_track_descriptions,
                        com.mivorio.dev710560.app757509.R.array.Audio273845_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        }
        else {
            // savedInstanceState is null only on a fresh start. In that case the expandable flag
            // is computed here; otherwise the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev710560.app757509.R.array.Audio273845_track_types,
                        com.mivorio.dev710560.app757509.R.array.Audio273845_track_files);
                refreshNeeded = playlistExpandable;
            }
            // When the manager is expanding, the refresh progress is shown at once. If the menu
            // does not exist yet, showRefreshAction records the request so onCreateOptionsMenu can
            // apply it.
            if (Audio273845_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.mivorio.dev710560.app757509.R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 tells applyToolbarColors to take the colors from the toolbar theme rather
        // than from a given color.
        applyToolbarColors(-1);
    }
    
    /**
     * Cancels any track-info fetch and drops its item so that no callback starts a dialog for a
     * finished activity. It also clears the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    
    /**
     * Binds the player with a START action and player type 0, binds the cache service, and
     * registers the three receivers. The final updateSeekBar may run before the connection exists,
     * in which case it disables the bar until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            // Binding uses BIND_AUTO_CREATE, so the service is created if it is not already
            // running. The connection result arrives later in playerConnection.
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The result of bindService is stored directly. A false result leaves cacheBound
            // false, so onStop will not call unbindService on it.
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Player broadcasts for state, now-playing text, position, track change and error all go
        // to AudioServiceReceiver. The null check keeps one instance from being registered twice
        // before onStop clears it.
        if (audioServiceReceiver == null) {
            //Create the intent filter that we want the broadcast receiver to get broadcasts for.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Ringtone results from SetRingtoneService are delivered to SetRingtoneReceiver while the
        // activity is started.
        if (ringtoneReceiver == null) {
            //Create the intent filter that we want the broadcast receiver to get broadcasts for.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // Load, not-loaded, saved, expanded and error broadcasts from Audio273845_PlaylistManager
        // drive the playlist state changes in PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            //Create the intent filter that we want the broadcast receiver to get broadcasts for.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }
    
    /**
     * Runs only after a stop, so the manager may have finished while the screen was hidden.
     * EXPANDED status expands again, and SAVED status reloads with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273845_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
    }
    
    /**
     * Stores the list position and the player state each time the screen leaves the foreground, so
     * updateList can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaybackPosition();
        configurationChanging = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, stops the blinker, unbinds both services and unregisters every
     * receiver. Views cached for updates are released, and the refresh progress is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio273845_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // onServiceConnected starts the blinker again after onStart rebinds.
        if (blinker != null) {
            blinker.stop();
            // Forces the time label visible, so that stopping the blinker midway does not leave it
            // hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        
        // bindRequested alone also triggers unbinding, so a binding that never connected is still
        // released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these two references makes updateSeekBar and setTitleText look the views up
        // again after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Adopts the bound player and reconciles playlists. An empty service receives this playlist
     * without autoplay. A service holding a matching playlist lends its instance to the activity
     * and the adapter. A service playing anything else is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service restarts the blinking time label that onStop stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                // An empty service receives our playlist at queue index 0 with autoplay off, so
                // nothing starts until the user asks.
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Taking the service's instance means that later changes, such as the current
                    // index and shuffle order, are seen by both sides through one object.
                    if (playlist.matches(temp)) {
                        playlist = temp;

                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                }

                // A play request that arrived before the connection is carried out now, on the
                // first track.
                if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }

            // The indicators are refreshed from the stored preferences, since the service's
            // playlist may have replaced ours.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    
    /**
     * Selects the cache file for this screen and then runs a sync, so the rows show cache and
     * playback states as soon as the service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio273845_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };
    
    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The activity must be set before execute, because doInBackground reads the playlist and
        // both services through it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Walks the playlist in the background and rewrites each track's cache entry to match reality.
     * Finished downloads are reset unless the flag from CacheSettings.isCacheAvailable is set and
     * the file exists. Queued downloads restart when auto-download is on. Stale PLAYING and
     * STREAMING marks become STOPPED, and the current track gets the service's live state. It
     * returns a Boolean that is true when rows may need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        
        Audio273845 activity;
        
        @Override
        protected final Object doInBackground(Object[] p0) {
            // These fields are read once, off the main thread. Changes made after the task starts
            // are not seen by this run.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean mightNeedUpdate = false;
            if (playlist != null && activity.cacheService != null) {
                boolean deleteExistingDownloadsAtStartup = CacheSettings.isCacheAvailable();
                boolean queueUnfinishedDownloadsAtStartup = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                    // When the service is playing a different playlist, each item is compared with
                    // AudioItem.empty() instead of a real current item.
                    AudioItem currentAudioItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The cancellation check is made once per track, so a cancelled task stops
                    // after at most one more item.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.url;
                            boolean itemMatches = item.matches(currentAudioItem);
                            if (activity.cacheService.contains(itemId)) {
                                //This item IS in the cache.
                                CacheItem cacheItem = activity.cacheService.getItem(itemId);
                                // A cached entry has its boolean flag set to false unless the
                                // CacheSettings.isCacheAvailable flag is on and the file path
                                // stored for the item exists on disk.
                                if (cacheItem.cached) {
                                    boolean deleteIt = false;
                                    if (deleteExistingDownloadsAtStartup) {
                                        if (activity.cacheService != null && itemId != null && itemId.length() > 0) {
                                            File cachedFile = new File(activity.cacheService.getStringValue(itemId));
                                            if (cachedFile.exists()) {
                                                deleteIt = true;
                                            }
                                        }
                                    }
                                    if (!deleteIt) {
                                        activity.cacheService.putBoolean(itemId, false); //not finished
                                        mightNeedUpdate = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items restart only when auto-download is enabled and the
                                // item is downloadable and not live. The two false arguments are
                                // the same ones used for the plain "save to cache" menu action.
                                if (queueUnfinishedDownloadsAtStartup && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is kept only on the track the
                                    // service is actually on. Any other track is reset to STOPPED.
                                    if (!playlistIsPlaying || !itemMatches) {
                                        activity.cacheService.putType(itemId, CacheItem.CacheState.STOPPED);
                                        mightNeedUpdate = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it was.
                            if (playlistIsPlaying && itemMatches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putType(itemId, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.putType(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    mightNeedUpdate = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.putType(itemId, CacheItem.CacheState.PAUSED);
                                    mightNeedUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player only the finished-download pass runs; no playback
                    // states are written.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.url;
                            if (activity.cacheService.contains(itemId)) {
                                //This item IS in the cache.
                                CacheItem cacheItem = activity.cacheService.getItem(itemId);
                                if (cacheItem.cached) {
                                    boolean deleteIt = false;
                                    if (deleteExistingDownloadsAtStartup) {
                                        if (activity.cacheService != null && itemId != null && itemId.length() > 0) {
                                            File cachedFile = new File(activity.cacheService.getStringValue(itemId));
                                            if (cachedFile.exists()) {
                                                deleteIt = true;
                                            }
                                        }
                                    }
                                    if (!deleteIt) {
                                        activity.cacheService.putBoolean(itemId, false); //not finished
                                        mightNeedUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(mightNeedUpdate);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Runs on the main thread. It redraws every row only when the task finished uncancelled
         * and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean mightNeedUpdate = (boolean)(Boolean)result;
                if (mightNeedUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each run flips the current-time label between visible and invisible, which makes it blink.
     * It is started when playback pauses. Every stop call is followed by forcing the label
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the bar and time label from the service and schedules itself again after 1000 ms
     * while the service is playing. It stops rescheduling once playback stops, or once the service
     * or seekBar reference is null, as after onStop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) { 
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Negative indexes are ignored. Any other index starts that track through playTrack.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Encodes the action in the group id and the track position in the item id, which
     * onContextItemSelected decodes. For example, sharing row 3 adds item id 3 in group 4. Invalid
     * positions get no menu at all, and the ringtone entry also requires a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (!playlist.isValidIndex(position)) {
                return;
            }
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.mivorio.dev710560.app757509.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.mivorio.dev710560.app757509.R.string.audio_context_menu_title);
            }
            // A device without a cell radio never offers the ringtone entry, because
            // setRingtoneFromItem would refuse it anyway.
            if (ringtoneAllowed && hasCellRadio()) {
                menu.add(1, position, 0, com.mivorio.dev710560.app757509.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.mivorio.dev710560.app757509.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.mivorio.dev710560.app757509.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.mivorio.dev710560.app757509.R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Play hands the whole playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Prev and next go to the service only when it is playing this
     * playlist. Otherwise they just move the local cursor and redraw the rows. Shuffle toggles,
     * and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev710560.app757509.R.id.play) {
                if (audioService != null) {
                    // Handing over the playlist first ensures the index sent in the intent refers
                    // to this playlist and not to one the service held before.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.mivorio.dev710560.app757509.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == com.mivorio.dev710560.app757509.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == com.mivorio.dev710560.app757509.R.id.prev) {
                // When the service is on another playlist, pressing prev must not change that
                // playback. Only the highlighted row moves.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.mivorio.dev710560.app757509.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.mivorio.dev710560.app757509.R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.mivorio.dev710560.app757509.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.mivorio.dev710560.app757509.R.id.indicator_shuffle) {
                // Any stored mode other than SEQUENTIAL counts as on, so a tap from there switches
                // shuffle off.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.mivorio.dev710560.app757509.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.mivorio.dev710560.app757509.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.mivorio.dev710560.app757509.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev710560.app757509.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev710560.app757509.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev710560.app757509.R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Ignores every player broadcast unless this playlist matches the service's, so a screen
     * showing another playlist keeps its controls idle. STATE_CHANGED needs a valid PlaybackState
     * name in the STATE extra, because Enum.valueOf throws on a missing or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateString = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                    switch (playbackState) {
                    // Preparing shows the new title and the pause button, and resets the bar and
                    // time to zero before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateSeekBar resets the bar's maximum to the new duration and restarts
                        // the one-second progress updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // seekBar may have been set to null in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.mivorio.dev710560.app757509.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop, unless it already shows the no_track
                        // text.
                        if (statusText != null
                                && !statusText.equals(getString(com.mivorio.dev710560.app757509.R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the rows and reruns the cache sync, so cache
                    // marks such as PLAYING or PAUSED follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Uses the SEEK_POSITION extra, or 0 when it is missing, for both the bar
                        // and the formatted time.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track. A non-empty text that arrives while
                    // the service is stopped is blanked, unless the title currently reads
                    // no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(com.mivorio.dev710560.app757509.R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(com.mivorio.dev710560.app757509.R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTitleText(nowPlaying);
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title as it is.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }
    
    /**
     * Reacts to Audio273845_PlaylistManager. On a load or an expansion, the manager's playlist
     * replaces the local one, gets the stored modes, and is synced into the service. The list and
     * indicators are then rebuilt. A failed load falls back to expanding from resources, and an
     * expansion error only hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, because the check compares the
                // service's playlist with the old local one. It is true when the service has no
                // playlist or was already playing this one.
                boolean startPlaybackAfterLoad = false;
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    if (temp == null) {
                        startPlaybackAfterLoad = true;
                    }
                    else {
                        if (temp.matches(playlist)) {
                            startPlaybackAfterLoad = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // A null result from the manager leaves the current playlist and list unchanged.
                Playlist temp = Audio273845_PlaylistManager.getPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A freshly loaded playlist is saved again at once, which hands the manager
                    // the copy with the modes applied above.
                    savePlaylist();
                    if (startPlaybackAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    // After a load, a paused matching service restarts the blinking time label.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaybackAfterLoad = false;
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    if (temp == null) {
                        startPlaybackAfterLoad = true;
                    }
                    else {
                        if (temp.matches(playlist)) {
                            startPlaybackAfterLoad = true;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Same replacement as for a load, but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding.
                Playlist temp = Audio273845_PlaylistManager.getPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (startPlaybackAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the progress never stays
                // shown after an expansion.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A missing STATUS extra skips this. A present one must be a valid
                    // PlaylistStatus name, or valueOf throws. Only ERROR_EXPANDING has an effect
                    // here.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Hands newPlaylist to the service while keeping the track it is on. If the service holds a
     * different, non-matching playlist, it returns without handing anything over. If the tracks
     * match, the current index is carried over: from the old playlist when its item is still the
     * current one, otherwise by finding the current item in the new list. For example, a current
     * track that moved from index 4 to index 2 gets index 2. The playback state is copied across
     * as well.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Playlist.reset is a static call made before any comparison, every time the
                // service already holds a playlist.
                Playlist.reset();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    //Tracks are the same. Keep the playing position the same.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // A lookup that failed (-1) or an out-of-range index leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both when the service had no playlist and after a successful index transfer.
            // The queue always restarts at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }
    
    /**
     * Asks the manager to read the JSON playlist file. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. The max age is passed through as given, for example
     * 86,400,000 ms from onRestart.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.action.LOAD",
                null, this, Audio273845_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273845_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.action.SAVE",
                null, this, Audio273845_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273845_playlist.json");
        // The playlist is handed to the manager's static holder before the SAVE intent is sent, so
        // it is already in place when the intent is handled.
        Audio273845_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Seeds the manager with a playlist that carries this screen's storage key, source and current
     * modes. The four resource arrays are sent only as ids in extras, together with the file name
     * and save-after-expanding set to true. The refresh progress stays visible until an EXPANDED
     * or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273845.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio273845_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273845/playlist_757509_710560_273845";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio273845_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev710560.app757509.R.array.Audio273845_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev710560.app757509.R.array.Audio273845_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev710560.app757509.R.array.Audio273845_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev710560.app757509.R.array.Audio273845_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273845_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshAction();
    }
    
    /**
     * Looks up the bar on every call. It enables the bar only while this playlist is the service's
     * one, sets its maximum to the track duration, and shows position and total time, using "0:00"
     * when a value is -1. It starts the progress updater while playing and installs a listener
     * that seeks only on user drags.
     */
    private void updateSeekBar() {
    
        seekBar = (SeekBar)findViewById(com.mivorio.dev710560.app757509.R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isCurrentPlaylistPlaying()) {
            //Enable the seek bar.
            seekBar.setEnabled(true);
            
            boolean canSeek;
            canSeek = audioService.hasTrack();
            if (canSeek) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is taken from the service only when titleView is null. This happens
                // after onStop and playTrack, so a running title is not overwritten on every call.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every call. Seeking is checked again at drag time
            // because the service may have switched playlists since then, but the time label
            // follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            
            // The buttons follow isPlaying here, and updatePlayPauseButtons also checks the
            // playlist match.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            //Disable the seek bar.
            seekBar.setEnabled(false);
        }
    }
    
    /**
     * Despite its name, this records the list scroll as the first fully visible row, using 0 when
     * no row is fully visible. With a playlist it also writes the playback state name and current
     * index to this activity's own preferences, and commits synchronously.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {

            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Moves the playlist cursor, then plays only if the adapter yields a track at that index and
     * the service is connected. The whole playlist is handed over with autoplay off, and a play
     * intent with TRACK_INDEX is sent. titleView is cleared so the next updateSeekBar takes the
     * title from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
            
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);
            
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
                startService(startIntent);
                
                titleView = null;
                
                // If the connection dropped, the service is bound again with the same intent.
                // onServiceConnected then refreshes the bar, so it is refreshed directly only when
                // already bound.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
        
            }
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(com.mivorio.dev710560.app757509.R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(com.mivorio.dev710560.app757509.R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(com.mivorio.dev710560.app757509.R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Requires external storage in the "mounted" state, a valid track position, a track that is
     * not live and, for ringtones, a phone radio. Each failed condition shows its own toast. When
     * all pass, the item, the playlist folder and the type are sent to SetRingtoneService.
     */
    private void setRingtoneFromItem(int trackPosition, int type) {
        String extState = Environment.getExternalStorageState();
        if ("mounted".equals(extState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackPosition)) {
                    audioItem = playlist.getItem(trackPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String msg = getString(com.mivorio.dev710560.app757509.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasCellRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.mivorio.dev710560.app757509.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, com.mivorio.dev710560.app757509.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.mivorio.dev710560.app757509.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            String msg = getString(com.mivorio.dev710560.app757509.R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id carries the track position set by onCreateTrackMenu, and the group picks the
     * action. Groups 1 to 3 need write-settings access first. Group 6 stores the item and shows
     * the progress dialog, whose preparation starts the fetch. Any listed group counts as handled
     * even when its checks fail. Unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Look up which button was pressed in the menu.
        int position = item.getItemId();
        boolean handled = false;
        if (position != -1) {
            int trackPosition = position;
            switch (item.getGroupId()) {
            case 1: // Set ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // The group number doubles as the permission request code, which
                        // onRequestPermissionsResult maps back to the same ringtone type.
                        performRingtoneAction(1, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackPosition);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        performRingtoneAction(2, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackPosition);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        performRingtoneAction(3, trackPosition);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackPosition);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            // An empty description falls back to the listening_to text built from
                            // the app title.
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(com.mivorio.dev710560.app757509.R.string.listening_to, AppTitles.getTitle(this, lastSourceId));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, com.mivorio.dev710560.app757509.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.mivorio.dev710560.app757509.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: // Save to cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        String itemId = audioItem.url;
                        if (cacheService != null) {
                            // With the cache service bound the download is requested directly.
                            // Otherwise an explicit DOWNLOAD intent starts the service, carrying
                            // the same URI and the autoplay flag (true here, false for group 12).
                            cacheService.download(itemId, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                     null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", itemId);
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // Save to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        String itemId = audioItem.url;
                        if (cacheService != null) {
                            cacheService.download(itemId, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                     null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", itemId);
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        String itemId = audioItem.url;
                        cacheService.cancelDownload(itemId);
                    }
                }
                break;
            case 14:
                playTrack(trackPosition);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackPosition);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the
                    // position is its current track. Any other row does nothing.
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
                    if (currentTrack) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
                    if (currentTrack) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Rewinding seeks the service to 0 for the current track. For any track it
                    // also writes 0 under the track's URI in the cache service, and the rows are
                    // redrawn only when something was written.
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition);
                    if (currentTrack) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        changed = true;
                        if (cacheService != null) {
                            changed = true;
                            cacheService.putInt(playlist.getUri(trackPosition), 0);
                        }
                    }
                    else {
                        if (cacheService != null) {
                            changed = true;
                            cacheService.putInt(playlist.getUri(trackPosition), 0);
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackPosition);
                    if (audioItem != null) {
                        String itemId = audioItem.url;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(itemId);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", itemId);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }
        
    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, it
     * shows a rationale dialog or requests it directly. The action then continues in
     * onRequestPermissionsResult under the same code. If the permission is already granted, the
     * group code maps to a RingtoneManager type (for example 2 to TYPE_NOTIFICATION),
     * setRingtoneFromItem runs, and the pending values are cleared.
     */
    private void performRingtoneAction(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackPosition;
        boolean ok = false;
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.mivorio.dev710560.app757509.R.string.file_save_permission_request);
                DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The listener reads pendingRequestCode rather than the method
                            // argument, so this dialog requests with whatever code is pending when
                            // the user confirms.
                            ActivityCompat.requestPermissions(Audio273845.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, permissionListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission has already been granted
            ok = true;
        }
        if (ok) {
            switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    
    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access is
     * now allowed and a request is still pending, the ringtone action continues, and it may still
     * ask for storage permission. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    performRingtoneAction(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Codes 1 to 3 match the group ids used as request codes. On a grant, pendingRingtoneType
     * supplies the track position. The pending values are cleared after every result, including
     * denials and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    
    /**
     * Stores the request, then asks for confirmation before opening the system write-settings
     * screen for this package with request code 50. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackPosition;
        String message = getString(com.mivorio.dev710560.app757509.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, permissionListener, cancelListener);
    }

    /**
     * Keeps the refresh item only while refreshNeeded is set, and remembers it so the progress can
     * be shown on it. A progress request made before the menu existed (startProgressWhenReady) is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev710560.app757509.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(com.mivorio.dev710560.app757509.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // The second null check repeats the outer one, so both calls run whenever the item
                // exists.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev710560.app757509.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev710560.app757509.R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(com.mivorio.dev710560.app757509.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev710560.app757509.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case com.mivorio.dev710560.app757509.R.id.share:
            String shareText = "";
            // Without a loaded service track, the text is built from the playlist's current item.
            // Otherwise the service's now-playing text is wrapped in listening_to, unless it
            // equals no_track, and a remote item's URL is appended. For example, "Song" with a
            // remote item gives the listening_to text for "Song", a space, and the URL.
            if (audioService == null || !audioService.hasTrack()) {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
            }
            else {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    if (!nowPlaying.equals(getString(com.mivorio.dev710560.app757509.R.string.no_track))) {
                        shareText = getString(com.mivorio.dev710560.app757509.R.string.listening_to, nowPlaying);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                }
            }
            if (shareText.length() == 0) {
                shareText = getString(com.mivorio.dev710560.app757509.R.string.listening_to, AppTitles.getTitle(this, lastSourceId));
            }
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(share);
            handled = true;
            break;
        case com.mivorio.dev710560.app757509.R.id.shuffle_mode_on:
            // Both shuffle choices leave handled false, so the same item is also passed to
            // super.onOptionsItemSelected.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case com.mivorio.dev710560.app757509.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case com.mivorio.dev710560.app757509.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case com.mivorio.dev710560.app757509.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case com.mivorio.dev710560.app757509.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case com.mivorio.dev710560.app757509.R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        case com.mivorio.dev710560.app757509.R.id.refresh:
            // The scroll position is saved before expanding, so updateList can return to the same
            // row once the EXPANDED broadcast rebuilds the list.
            savePlaybackPosition();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case com.mivorio.dev710560.app757509.R.id.goto_current_track:
            Toast.makeText(this, com.mivorio.dev710560.app757509.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Checks the submenu entries that match the stored modes each time the menu is shown. Any
     * repeat mode without its own entry shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(com.mivorio.dev710560.app757509.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem shuffleOn = null;
                switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleOn = submenu.findItem(com.mivorio.dev710560.app757509.R.id.shuffle_mode_off);
                    break;
                default:
                    shuffleOn = submenu.findItem(com.mivorio.dev710560.app757509.R.id.shuffle_mode_on);
                    break;
                }
                if (shuffleOn != null) {
                    shuffleOn.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(com.mivorio.dev710560.app757509.R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                MenuItem repeatOn = null;
                switch (repeatMode) {
                case ALL_TRACKS:
                    repeatOn = submenu.findItem(com.mivorio.dev710560.app757509.R.id.repeat_mode_all);
                    break;
                case OFF:
                    repeatOn = submenu.findItem(com.mivorio.dev710560.app757509.R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    repeatOn = submenu.findItem(com.mivorio.dev710560.app757509.R.id.repeat_mode_single);
                    break;
                default:
                    repeatOn = submenu.findItem(com.mivorio.dev710560.app757509.R.id.repeat_mode_off);
                    break;
                }
                if (repeatOn != null) {
                    repeatOn.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Reads "PLAYLIST_MODE" from the shared preferences file, using SEQUENTIAL when the key is
     * absent. A stored name that is not a ShuffleMode makes valueOf throw. The fallback through
     * the playlist, the service and SEQUENTIAL is used only if no mode was read.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences savedValues = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (savedValues != null) {
            mode = Playlist.ShuffleMode.valueOf(savedValues.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    
    /**
     * Same pattern under "REPEAT_MODE", with OFF as the default. Because setRepeatMode writes the
     * name of a RepeatMode, stored values are valid names.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences savedValues = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (savedValues != null) {
            mode = Playlist.RepeatMode.valueOf(savedValues.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }
    
    /**
     * Creates the two managed dialogs. The viewer keeps its inflated view in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields. Its OK button and cancel both
     * clear showingTrackInfo. Cancelling the progress dialog stops the fetch and removes the
     * dialog, so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_HTML_VIEWER:
            trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev710560.app757509.R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(com.mivorio.dev710560.app757509.R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(com.mivorio.dev710560.app757509.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs on every showDialog. For the viewer, it fills the title, or track_has_no_title when
     * empty. The artist, album, year, shoutcast and description sections, each with heading, line
     * and text, are shown only when their text is non-empty. For example, an artist of "" hides
     * all three artist views. For the progress dialog, it starts the fetch that fills those
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_HTML_VIEWER:
            // Nothing is filled when the dialog is being restored without track info, or before
            // the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView)trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                }
                else {
                    titleText.setText(getString(com.mivorio.dev710560.app757509.R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout; scrolling earlier would
                        // have no content height to scroll within. It restores the offset saved in
                        // onSaveInstanceState.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // A live item whose URL is not lastBadHtml is fetched as HTML. A null result records
            // the URL as bad, so the next request skips the fetch and shows empty info. An asset
            // is opened under the playlist folder; for example, folder "audio" and file "a.mp3"
            // give "audio/a.mp3". Any other track goes to RemoteTrackInfoTask with its URL.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    //Live stream track.
                    String html = audioItem.url;
                    if (hasNewHtml(html)) {
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                if (info == null) {
                                    lastBadHtml = audioItem.url;
                                }
                                showTrackInfoDialog(audioItem, info);
                            }
                        };
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{html});
                    }
                    else {
                        showTrackInfoDialog(audioItem, TrackInfo2.empty());
                    }
                }
                else {
                    //Local file or internet file track.
                    pendingTrackItem = audioItem;
                    TrackInfoTask.Listener callback = createTrackInfoCallback(audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask metadataLoader = new AssetMetadataTask(callback);
                        trackInfoTask = metadataLoader;
                        try {
                            String trackFileName = audioItem.url;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String audioPath;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioPath = audioFolder + "/" + trackFileName;
                            }
                            else {
                                audioPath = trackFileName;
                            }
                            AssetManager assets = getAssets();
                            AssetFileDescriptor descriptor = assets.openFd(audioPath);
                            metadataLoader.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(
                                                audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteMetadataLoader = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteMetadataLoader;
                        remoteMetadataLoader.execute(new String[]{audioItem.url});
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed. The removal is posted so it runs after this preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }
    
    /**
     * Applies the mode to the local playlist, shuffling it when switching on, and then to the
     * service's playlist. The service's playlist is shuffled only when temp.hasSameOrder(playlist)
     * is false, so a playlist object shared with the activity is not shuffled twice. Finally it
     * stores the mode name and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist temp;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        else {
            temp = null;
        }
        if (temp != null) {
            temp.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !temp.hasSameOrder(playlist))) {
                temp.shuffle();
            }
        }
        
        updateShuffleIndicator(newMode);
        
        SharedPreferences savedValues = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores the mode
     * name under "REPEAT_MODE", and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        
        updateRepeatIndicator(newMode);
        
        SharedPreferences savedValues = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * SEQUENTIAL, and any other mode, resets the icon and greys it with inactiveColor. SHUFFLE
     * only changes the tint to primaryColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton imageButton = (ImageButton)findViewById(com.mivorio.dev710560.app757509.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (newMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev710560.app757509.R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev710560.app757509.R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one icon, and ALL_TRACKS the plain repeat icon, both tinted
     * primaryColor. OFF and any other mode show the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView imageView = (ImageView)findViewById(com.mivorio.dev710560.app757509.R.id.indicator_repeat);
        if (imageView != null) {
            switch (newMode) {
            case OFF:
                imageView.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev710560.app757509.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev710560.app757509.R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev710560.app757509.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev710560.app757509.R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev710560.app757509.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Empty and null messages are ignored. One Toast is created lazily and reused, so a quick
     * series of taps updates a single toast.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }
    
    /**
     * A color of -1 means "use the toolbar theme's primary color". If the theme attribute is also
     * missing, primaryColor keeps its previous value. The inactive color is derived from the
     * primary one, and all controls are then tinted. The shuffle and repeat indicators are always
     * given inactiveColor, so callers redraw them from the stored modes afterwards.
     */
    private void applyToolbarColors(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev710560.app757509.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = newColor;
        }
        inactiveColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev710560.app757509.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView imageView = (ImageView)findViewById(com.mivorio.dev710560.app757509.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev710560.app757509.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(com.mivorio.dev710560.app757509.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(com.mivorio.dev710560.app757509.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev710560.app757509.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev710560.app757509.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev710560.app757509.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(com.mivorio.dev710560.app757509.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(com.mivorio.dev710560.app757509.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }
    
    /**
     * Returns true unless the telephony service reports PHONE_TYPE_NONE. When no telephony service
     * is returned at all, it assumes a radio is present.
     */
    private boolean hasCellRadio() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Example: title "Song", album "LP", year "1999" and no shareable uri give "Song (LP, 1999)",
     * wrapped in listening_to. Without a title the uri alone is used. An empty result stays "".
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                title = audioItem.url;
                if (title != null && title.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
            else {
                nowPlaying = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses list only the parts present, separated by ", ". For example, an
                // artist "Band" and a year "1999" without an album give "Song (Band, 1999)". A
                // remote item then gets a space and its URL appended.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            }
        }
        // Only a non-empty result is wrapped in listening_to, so callers can test for length 0 to
        // choose their own fallback.
        nowPlaying = nowPlaying.length() == 0 ? "" : getString(com.mivorio.dev710560.app757509.R.string.listening_to, nowPlaying);
        return nowPlaying;
    }
    
    /**
     * Captures the item, so the result is shown for the track that was asked about even if
     * pendingTrackItem changes meanwhile.
     */
    private TrackInfoTask.Listener createTrackInfoCallback(final AudioItem audioItem) {
        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo2 info) {
                showTrackInfoDialog(audioItem, info);
            }
        };
        return callback;
    }
    
    /**
     * Marks the fetch as finished at once, then posts the dialog work to the main-thread handler.
     * Null or empty info gives only the item's title and no listener section. Otherwise the song
     * title is added after two line separators, followed by online status, listener counts and
     * bitrate. Artist, album and year are set empty, so onPrepareDialog hides those sections.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 info) {
        
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                
                String eol = System.getProperty("line.separator");
                // TrackInfo2.empty() is compared by reference, so only that exact object, or null,
                // takes the title-only path.
                if (info == null || info == TrackInfo2.empty()) {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }
                else {
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = audioItem.title + eol + eol + info.getSongTitle();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                
                    StringBuilder shoutcastBuilder = new StringBuilder();
                    shoutcastBuilder.append(
                        info.online != 0 ? getString(com.mivorio.dev710560.app757509.R.string.metadata_status_online) : getString(com.mivorio.dev710560.app757509.R.string.metadata_status_offline));
                    shoutcastBuilder.append(eol);
                    shoutcastBuilder.append(
                        getString(com.mivorio.dev710560.app757509.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                    shoutcastBuilder.append(eol);
                    shoutcastBuilder.append(
                        getString(com.mivorio.dev710560.app757509.R.string.metadata_peak_listeners, info.peakListeners));
                    shoutcastBuilder.append(eol);
                    shoutcastBuilder.append(
                        getString(com.mivorio.dev710560.app757509.R.string.metadata_max_listeners, info.maxListeners));
                    shoutcastBuilder.append(eol);
                    shoutcastBuilder.append(
                        getString(com.mivorio.dev710560.app757509.R.string.metadata_bitrate, info.bitrate));
                    trackInfoShoutcast = shoutcastBuilder.toString();
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_HTML_VIEWER);
                hasNewHtml(audioItem.url);
            }
        });
    }
    
    /**
     * True when the URI is non-null and differs from the last URL whose fetch gave no info. For
     * example, with lastBadHtml set to "x", the URI "x" gives false, and a null URI always gives
     * false.
     */
    private boolean hasNewHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog with back calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Playing counts only when this playlist is the service's one. Exactly one of play and pause
     * is then visible, for each button that exists.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
    
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev710560.app757509.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev710560.app757509.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Writes the keys that onCreate reads back. The viewer's scroll offset is captured only while
     * it is showing; otherwise no offset is written and restoring falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev710560.app757509.R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * A background of -1 keeps the controls' current background. The text color goes through
     * applyToolbarColors, which also treats -1 as "use the theme". The indicators are then
     * recolored from the stored modes, because applyToolbarColors greys both of them.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(com.mivorio.dev710560.app757509.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }
    
    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
    
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Always clears the deferred request, so a menu created later does not show stale progress.
     */
    private void hideRefreshAction() {
    
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.mivorio.dev710560.app757509.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * True whenever the service's playlist matches this one, even while it is paused or stopped. A
     * null service or playlist gives false.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.mivorio.dev710560.app757509.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.mivorio.dev710560.app757509.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Before API 23 there is no user-granted write-settings access to check, so it counts as
     * allowed. From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    /**
     * Creates the adapter on the first call and later only swaps in the new playlist. It then
     * scrolls to the row saved by savePlaybackPosition. A pending expansion plays the first track
     * only when the service is stopped, or is paused on another playlist.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev710560.app757509.R.layout.audio_list_row_audio273845);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
    
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }
            
            if (expandPending && playlist != null && audioService != null) {
                boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
                expandPending = false;
            }
        }
    }
    
    /**
     * Managed dialog ids used with showDialog and removeDialog. They must differ from any id the
     * superclass's onCreateDialog handles.
     */
    private static final int DIALOG_HTML_VIEWER = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * URL of the last live item whose HTML fetch returned no info. It is volatile so a write made
     * in a task callback is visible to the main thread, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    
    /**
     * True while the track-info viewer is meant to be showing. It is cleared by the viewer's OK
     * button and cancel, and decides whether onPrepareDialog fills the fields.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * These text fields feed the viewer sections. showTrackInfoDialog sets them, and they are
     * saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It survives recreation as a Parcelable, so onCreate
     * can treat a fetch as still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cleared when results are shown, when the progress dialog is
     * cancelled, or when the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Vertical scroll of the viewer. showTrackInfoDialog sets it to 0 for new info, and
     * onPrepareDialog restores it after recreation.
     */
    int trackInfoScrollY;

}
