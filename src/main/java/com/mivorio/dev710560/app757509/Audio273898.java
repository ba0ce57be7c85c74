/*
 * Runs a track-list player screen that binds to a playback service and a cache service, and
 * mirrors their state in a toolbar control strip. onCreate builds the playlist in one of two ways:
 * directly from resource arrays, or through the playlist manager service, whose broadcasts return
 * the result to PlaylistManagerReceiver. onStart binds both services and registers the broadcast
 * receivers, and onStop undoes each of these. The playlist field and the service's list are
 * compared with matches(), and that comparison decides whether controls, seek bar and broadcasts
 * refer to this screen's list. Shuffle and repeat modes are stored in shared preferences.
 * Context-menu group ids route a track position to info dialogs, sharing, cache downloads or the
 * permission chain that ends in setTrackAsSound.
 */
package com.mivorio.dev710560.app757509;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click listener for the toolbar buttons and its own track click and track
 * context-menu listener, so PlaylistAdapter receives this instance three times in refreshAdapter.
 */
public class Audio273898 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static ParentChecker parentResolver = new ParentChecker(); // used to determine the parent intent
    /**
     * Passed to AppTitles.getTitle whenever share text has nothing more specific to say.
     */
    int themeIndex = -1; // used to determine the app title for chooser text
    private int toolbarColor; // overall toolbar background color (usually matches music_controls background color)
    /**
     * Replaced by applyToolbarColor, either from the toolbar theme or from the swatch color,
     * before the controls are tinted.
     */
    private int textColor = 0xdfffffff; // default text color for all text, icons and indicators
    /**
     * applyToolbarColor derives this from textColor; the shuffle and repeat indicators use it for
     * their off state and textColor for their on state.
     */
    private int iconColor = 0xDfffffff; // color for the inactive shuffle and repeat indicators

    /**
     * The list the adapter shows. It may become the same object the service holds:
     * onServiceConnected adopts the service's instance when the two match.
     */
    private Playlist playlist; // list of tracks
    private PlaylistManagerReceiver playlistReceiver; // broadcast receiver for playlist manager results

    private String statusText; // text shown as the track title

    private SeekBar seekBar; // progress seekbar
    private TextView titleView; // current selected track info in toolbar/status bar
    private TextView currentTimeView; // current time of seekbar in toolbar/status bar
    private TextView totalTimeView; // total time in toolbar/status bar
    private ImageButton playButton; // play button for controls in toolbar/status bar
    private ImageButton pauseButton; // pause button for controls in toolbar/status bar

    // player service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService; any
            // other binder fails these casts.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // updateSeekBar runs again here because onStart's call ran before the service existed
            // and so left the seek bar disabled.
            updateSeekBar();
            // blink if needed
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two lists. If the service holds no tracks, it receives this list with
            // queue index 0 and autoplay off. If it holds a matching list, this screen adopts the
            // service's instance so current index and state are shared, and the adapter is pointed
            // at it. Otherwise the service keeps its own, different list.
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(sp)) {
                    playlist = sp;
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sp);
                    }
                }
                // Starts the first track only once both the list and the service exist, then
                // clears the flag so later reconnections do not restart playback.
                if (pendingTrackScroll) {
                    playTrackAt(0);
                    pendingTrackScroll = false;
                }
            }
            // Update shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            // Icons are read back from preferences so they show the saved modes after every
            // (re)connection.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference survives until onDestroy, so
            // code that checks audioService for null still sees a service object.
            serviceBound = false;
        }
    };
    private AudioService audioService; // audio service (if available)
    private AudioServiceReceiver audioServiceReceiver; // broadcast receiver for audio service
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected, onStop and nowhere
     * else.
     */
    private boolean serviceBound = false; // indicates player service is bound
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart and playTrackAt do not
     * issue a second bind while one is pending.
     */
    private boolean serviceBinding = false; // indicates player service bind is underway
    private boolean ringtoneEnabled = false; // allow user to set ringtone
    private boolean notificationEnabled = false; // allow user to set notification sound
    private boolean alarmEnabled = false; // allow user to set alarm sound
    private boolean shareEnabled = true; // enables/disables share option for a particular track
    private boolean shareMenuVisible = true; // enables/disables share option in action bar

    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted here run on the UI
     * thread; showTrackInfo relies on this to touch views from task callbacks.
     */
    private final Handler handler = new Handler();
    // toggles the current time text while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time text between visible and invisible; the Blinker
            // decides when runs happen, and onStop and the playing states stop it and force the
            // text visible.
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
     * Root of the info dialog's content; created in onCreateDialog(2) and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved only while the dialog shows and reapplied by a
     * post in onPrepareDialog(2).
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the info dialog. They are saved with the instance state so
     * the dialog can be refilled after a rotation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; it also makes onCreate load
     * the playlist with a zero maximum age.
     */
    boolean showingTrackInfo = false;
    /**
     * The item whose info is being fetched; non-null also means dialog 3 is in progress, and it is
     * parcelled across rotation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url whose live page fetch returned null; isNewHtml then makes later info requests for that
     * url skip the network. Volatile so a write from a task callback is visible on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist comes from the playlist manager service; it gates the reload in
     * onRestart and the save in onStop, and survives rotation in the saved state.
     */
    private boolean playlistExpandable;

    private boolean needRefreshAction; // whether the options menu keeps the refresh item
    private MenuItem refreshMenuItem; // keep reference to progress button (if any)
    /**
     * startRefreshAnimation sets this when there is no menu item yet, and onCreateOptionsMenu
     * consumes it once the refresh item exists.
     */
    private boolean startProgressWhenReady; // keep this until onCreateOptionsMenu is called

    /**
     * At most one refresh runs at a time, because startCacheRefresh cancels the previous task
     * before starting a new one.
     */
    private CacheRefreshTask cacheRefreshTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the first refresh so that the refresh reads this
            // screen's entries.
            cacheService.switchCache("Audio273898_cache.dat");
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The session handle is dropped with the connection; nothing here recreates it.
            cacheHandle = null;
        }
    };
    /**
     * Set from bindService's return value in onStart, so it is true once the bind request is
     * accepted, before the connection arrives; onStop unbinds on that basis.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSession cacheHandle;

    private SetRingtoneReceiver ringtoneReceiver; // broadcast receiver for ringtones
    private boolean pendingTrackScroll; // start the first track once the list and the service are ready

    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm, matching the context-menu groups) across the
     * settings screen and permission prompt; -1 means nothing is pending.
     */
    private int pendingRequestType = -1; // used to request permission and then deal with it
    /**
     * Track position that goes with pendingRequestType; both are reset together to -1 when a
     * request ends or is refused.
     */
    private int pendingTrackIndex = -1; // used to request permission and then deal with it

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i1) {
        if (i != -1) {
            toolbarColor = i; // remember it
            LinearLayout leb = (LinearLayout) findViewById(R.id.music_controls);
            if (leb != null) {
                leb.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(i1); // set text and icon colors
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273898_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start so a preference change made on another screen takes effect when this
        // one returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep onStart from binding twice when it runs again before onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // create audio player service and bind to it
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
            // The bind intent also carries the start action and a player type of 0.
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is stored directly; a refused bind leaves cacheBound false and it is
            // retried on the next onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register audioServiceReceiver receiver for audio service
        if (audioServiceReceiver == null) {
            // Each receiver is registered here and unregistered in onStop, so broadcasts are
            // handled only between those calls; the null checks stop a second registration.
            IntentFilter ff = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            ff.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ff.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            ff.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            ff.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            ff.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, ff);
            }
        }

        // register ringtone receiver
        if (ringtoneReceiver == null) {
            // Listens for the ringtone service's success and error results.
            IntentFilter ff = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            ff.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            ff.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ff);
            }
        }

        // register playlist manager filter
        if (playlistReceiver == null) {
            // Listens for load, not-loaded, saved, expanded and error results from the playlist
            // manager.
            IntentFilter ff = new IntentFilter("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ff.addAction("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ff.addAction("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ff.addAction("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ff.addAction("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.ERROR");
            ff.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, ff);
            }
        }

        // Before the service connects, isPlaylistPlaying is false, so this only disables the seek
        // bar; onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built lists are refreshed on return. An EXPANDED status re-expands. A SAVED
        // status reloads the file, accepting a copy up to 86400000 ms old (24 × 60 × 60 × 1000,
        // one day).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273898_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the current list unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio273898_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist(); // save anything we haven't saved yet
        }
        // The refresh task reads activity.cacheService, so it is cancelled before the cache
        // connection goes away.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // A bind still in progress is also unbound, so a late connection does not arrive after
        // stop.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (blinker != null) {
            // Stopping the blink and forcing the time visible keeps the text from staying hidden
            // when the screen returns.
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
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
        // Clearing these forces fresh lookups. A null titleView also lets updateSeekBar rewrite
        // the title from the service on the next start.
        titleView = null;
        seekBar = null;
        // Collapses the refresh spinner and drops any pending start request.
        stopRefreshAnimation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set music control button listeners before updating seekbar
        setToolbarTitle(R.string.Audio273898_activity_title);
        // The control strip is inflated from a stub. With NO_ID, the inflated root keeps its own
        // id from the layout, which onToolbarSwatchReady looks up as a LinearLayout.
        ViewStub vnc = (ViewStub) findViewById(R.id.music_controls);
        if (vnc != null) {
            vnc.setLayoutResource(R.layout.music_controls);
            vnc.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden instead.
            if (vnc.inflate() == null) {
                vnc.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them on every
        // state change; the other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton iContListener = (ImageButton) findViewById(R.id.prev);
        if (iContListener != null) {
            iContListener.setOnClickListener(this);
        }

        iContListener = (ImageButton) findViewById(R.id.next);
        if (iContListener != null) {
            iContListener.setOnClickListener(this);
        }

        iContListener = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iContListener != null) {
            iContListener.setOnClickListener(this);
        }

        iContListener = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iContListener != null) {
            iContListener.setOnClickListener(this);
        }

        // The recycler view and its layout manager are set up before the playlist code, because
        // refreshAdapter and savePlaylistState use both.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Records whether a track-info fetch was in progress before recreation; onCreate then
        // loads the playlist with a zero maximum age.
        boolean restoredGetting7 = false;

        // restore screen state (save screen state before going to a different screen or rotating)
        if (savedInstanceState != null) {
            // Restores the state written by onSaveInstanceState, using the same keys. A stored
            // status text is shown at once, before the service reports anything.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoredGetting7 = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            // The refresh-spinner flags are restored too, so a spinner that was pending or running
            // is restarted when the menu is rebuilt.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // create or restore the playlist
        pendingTrackScroll = false;
        // If the manager is not already loading or expanding, expandability is decided from the
        // track type and file arrays. An expandable list is loaded from its saved file, and the
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Otherwise the list is built
        // synchronously right here.
        if (!Audio273898_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273898_track_types, R.array.Audio273898_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh action in the options menu.
                needRefreshAction = true;
                // a track info dialog in progress forces a fresh load
                long cacheExpiry = showingTrackInfo || restoredGetting7 ? 0L : 86400000L;
                loadPlaylistFile(cacheExpiry);
            } else {
                // A non-expandable list is built from the file, title, description and type
                // arrays. It gets the same storage key as expandPlaylist and the modes stored in
                // preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                String str = "Audio273898/playlist_757509_710560_273898";
                expander.storageKey = str;
                Playlist.PlaylistExpander withTracks = expander
                    .withResources(this,
                        R.array.Audio273898_track_files,
                        R.array.Audio273898_track_titles,
                        R.array.Audio273898_track_descriptions,
                        R.array.Audio273898_track_types
                    );
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();

                // The adapter is created or updated at once, because no broadcast will deliver
                // this list.
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will bring the list. A fresh start
            // still needs to recompute the flags that a restore would have supplied.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio273898_track_types, R.array.Audio273898_track_files);
            }
            // Restarts the spinner for an expansion begun before recreation; it is deferred if the
            // menu does not exist yet.
            if (Audio273898_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, bannerContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Uses the theme-derived colors until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColor(-1);
    }

    // ===== SCREEN STATE & NAVIGATION =====

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name; renaming one side
        // drops that piece of state.
        super.onSaveInstanceState(outState);

        // save the track info state, including its scroll position
        if (gettingTrackInfoItem != null) {
            // Storing the pending item lets the recreated activity know a fetch was in flight, so
            // it can reload without a cached playlist.
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog shows; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing saves the list scroll, playback state and current index to the activity's own
        // preferences; refreshAdapter reads the scroll index back.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an outstanding info fetch so it does not call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // Dropping the reference here is the only place it becomes null after a connection.
        audioService = null; // release reference
    }

    // ===== MUSIC CONTROLS =====

    @Override
    public void onClick(View view) {
        // handle a button click
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this list to the service with queue index 0. It then sends the play action
        // with the playlist's current index, or 0 when there is no list.
        if (id == R.id.play) { // play button was pressed
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;

                // start the current track of the playlist
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int queueIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", queueIndex);
                intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) { // pause button was pressed
            // Pause and stop send the service's own action strings to its class and need only a
            // service reference.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) { // stop button was pressed
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) { // prev button was pressed
            // If the service holds this list, the service moves to the previous track. Otherwise
            // only the local cursor moves back and the rows are redrawn. With no list at all, a
            // toast is shown.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) { // otherwise just move back in the playlist
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) { // next button was pressed
            // Next works like prev: the service advances when it holds this list, otherwise the
            // local list advances with the MANUAL reason.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) { // otherwise just advance the playlist
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) { // shuffle mode indicator was clicked
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) { // repeat mode indicator was clicked
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; each step
            // shows its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    @Override
    public void onTrackClick(int position) {
        // Positions below zero, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the track position;
        // onContextItemSelected decodes both. Groups here are 6 info, 1 ringtone, 2 notification,
        // 3 alarm and 4 share, and each is added only when its flag allows it.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // avoid setting ringtone on devices without phone capability
            if (ringtoneEnabled && isPhoneDevice()) {
                // Group 1 is offered only when ringtones are enabled and the device reports a
                // phone type.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is either shown with its icon when there is room, or removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. Keeping its reference lets a spinner
        // requested before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check shuffle mode and repeat mode items
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens; an unknown repeat mode checks "off".
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentItem = submenu.findItem(id);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int id = 0;
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem currentItem = submenu.findItem(id);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // respond to options menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // This branch only shows a toast.
        if (id == R.id.goto_current_track) {

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (id == R.id.shuffle_mode_off) {

            // The shuffle branches leave handled false, so the item is also passed to the
            // superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.shuffle_mode_on) {

            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.repeat_mode_off) {

            // Each repeat entry acts only when a playlist exists, and counts as handled only then.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {

            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;

        } else if (id == R.id.refresh) {

            // Refresh saves the scroll position, then asks the manager to rebuild the list; the
            // result arrives as PLAYLIST_EXPANDED.
            savePlaylistState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;

        } else if (id == R.id.share) {
            // Share text is built in priority order. First comes the service's now-playing text,
            // skipped when it equals the no-track string, followed by the url for a remote current
            // item. Without a service track, the current playlist item is described. If still
            // empty, the text names the app title.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += ai.url;
                }
            } else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    text += describeItem(ai);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the track position set in onCreateTrackMenu; an id of -1 goes straight to
        // the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Info opens progress dialog 3; onPrepareDialog(3) then starts the fetch for
                // gettingTrackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            ai.type.isLive();
                            gettingTrackInfoItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 first need write-settings access from Android M onward, then
                // storage permission; both routes end in setTrackAsSound. Group 3 becomes sound
                // type 4 there.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // if we have permission, go ahead and set ringtone
                            requestStorageThenSet(1, position);
                        } else {
                            requestSettingsWriteThenSet(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, position);
                        } else {
                            requestSettingsWriteThenSet(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, position);
                        } else {
                            requestSettingsWriteThenSet(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    // Sharing one track uses describeItem, falling back to the app title; a
                    // missing item or list shows a toast instead.
                    if (shareEnabled) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                String text = describeItem(ai);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected track.
                case 14:
                case 15: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Download and play: only downloadable, non-live items qualify. The bound cache
                // service is called directly; without one, a DOWNLOAD intent with AUTOPLAY true
                // goes to the cache service.
                case 11: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(ai.url, false, true);
                            } else {
                                Intent ci = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                ci.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", ai.url);
                                ci.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                startService(ci);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as group 11, but with autoplay off.
                case 12: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(ai.url, false, false);
                            } else {
                                Intent ci = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                ci.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", ai.url);
                                ci.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                startService(ci);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.url);
                        }
                    }
                    break;
                }
                // Deletes the cached copy, through the bound service or a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(ai.url);
                            } else {
                                Intent di = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                di.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", ai.url);
                                startService(di);
                            }
                        }
                    }
                    break;
                }
                // Resets a track to its start. If the service is on this list and this track, it
                // seeks to 0 and also stores 0 under the track's uri in the cache. Otherwise only
                // the cache value is reset, when a cache service exists. The rows are redrawn only
                // if something changed.
                case 18: {
                    // seek to the beginning of the track
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Stop applies only to the track the service is currently on in this same list.
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Pause has the same guard as stop.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognized group counts as handled, even when its checks leave nothing to do.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // ===== DIALOGS =====

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 3 is the spinner shown while info is fetched, and dialog 2 shows the result. Both
        // are managed dialogs, so removeDialog(3) makes the next showDialog(3) build a new one and
        // run onPrepareDialog again.
        switch (id) {
            // progress dialog while getting track info
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops and forgets the fetch; if no task was started,
                                // the dialog just closes and the pending item stays set.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is stored in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a later rotation does not bring
                        // the dialog back.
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
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled from the trackInfo fields. The title falls back to a no-title
        // string. Artist, album, year, statistics and description each show their heading, divider
        // and text when non-empty, and all three are hidden otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View vh = trackInfoView.findViewById(R.id.artist_heading);
                View vl = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vh = trackInfoView.findViewById(R.id.album_heading);
                vl = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vh = trackInfoView.findViewById(R.id.year_heading);
                vl = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vh = trackInfoView.findViewById(R.id.shoutcast_heading);
                vl = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vh = trackInfoView.findViewById(R.id.description_heading);
                vl = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vh != null) {
                        vh.setVisibility(View.VISIBLE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (vh != null) {
                        vh.setVisibility(View.GONE);
                    }
                    if (vl != null) {
                        vl.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three fetch paths. For a live item whose url has not failed before, the page is
            // fetched, and a null result marks the url as bad. A live url that failed before gets
            // empty info at once. Other items read metadata from the asset file or the remote url.
            if (gettingTrackInfoItem != null) {
                final AudioItem ai = gettingTrackInfoItem;
                if (ai.type.isLive()) { // live stream and we want info
                    if (isNewHtml(ai.url)) {
                        gettingTrackInfoItem = ai;
                        TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackInfo2 info) {
                                if (info == null) {
                                    lastBadHtml = ai.url;
                                }
                                showTrackInfo(ai, info);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(receiver);
                        trackInfoTask = task;
                        task.execute(ai.url);
                    } else {
                        // Shows the dialog without a network request for a url already known to
                        // fail.
                        showTrackInfo(gettingTrackInfoItem, TrackInfo2.empty());
                    }
                } else { // built-in media and we want info

                    gettingTrackInfoItem = ai;
                    final AudioItem fai = ai;
                    TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(fai, info);
                            }
                    };
                    // Asset names are resolved inside the playlist folder when one is set; for
                    // example, folder "music" and url "a.mp3" open "music/a.mp3".
                    if (ai.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(receiver);
                        trackInfoTask = task;
                        try {
                            // load track from the assets, inside the playlist folder if any
                            String assetName = ai.url;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetName = playlistFolder + "/" + ai.url;
                            }
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(fai, TrackInfo2.empty());
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(ai.url);
                    }
                }
            } else {
                // With no pending item, as after a restore where none was saved, the work is
                // posted. A showing info dialog is rebuilt empty; otherwise a toast explains, and
                // the spinner dialog is removed either way.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (showingTrackInfo) {
                                    showTrackInfo(AudioItem.empty(), TrackInfo2.empty());
                                } else {
                                    showToast(getString(R.string.error_could_not_get_selected_item));
                                }
                                removeDialog(3);
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * One Toast is created and then reused, so each new message updates the same toast; null or
     * empty text is ignored.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Task listeners call this, so fetch state is cleared at once and the view work is posted to
     * the UI handler. The title is the item title, two line separators and the song title, or the
     * item title alone. The statistics block lists online status, current and unique listeners,
     * peak, maximum and bitrate on separate lines. Artist, album and year are cleared, the
     * description comes from the item, and the scroll resets to 0 before dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem ai, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // Info that is null or the shared empty instance produces a dialog with
                        // the item title and no statistics.
                        if (info != null && info != TrackInfo2.empty()) {
                            String p = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = ai.title + p + p + info.getSongTitle();
                            } else {
                                trackInfoTitle = ai.title;
                            }
                            trackInfoShoutcast =
                                (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + p +
                                getString(R.string.metadata_current_listeners, info.currentListeners,  info.uniqueListeners) + p +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + p +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + p +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = ai.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = ai.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(ai.url);
                    }
                }
            );
        }
    }

    // ===== MENU BUTTONS & ICONS =====

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        // The stored name wins, defaulting to SEQUENTIAL. valueOf throws for a name that is not a
        // constant, and the playlist and service fallbacks apply only when prefs is null.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * The mode is set on the local list and on the service's list, reshuffling each when SHUFFLE
     * is chosen. It is then shown on the icon and stored in preferences. The text argument, when
     * non-empty, becomes a toast; menu selections pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String str) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist spl = audioService != null ? audioService.getPlaylist() : null;
        if (spl != null) {
            spl.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // Skipped when spl.hasSameOrder(playlist), since the local list was already
                // shuffled above.
                if (playlist == null || !spl.hasSameOrder(playlist)) {
                    spl.shuffle();
                }
            }
        }
        // update shuffle state icon and save the mode
        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                ed.commit();
            }
        }

        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // SEQUENTIAL restores the shuffle drawable in the inactive iconColor. SHUFFLE only tints
        // the current drawable with textColor. Any other value is treated as sequential.
        ImageButton ibView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibView != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    ibView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ibView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ibView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as getShuffleMode, using the REPEAT_MODE key and OFF as the default.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name); // shared prefs takes precedence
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
     * The service is told first, then the local list, the icon and preferences. Unlike shuffle,
     * the service's copy is set through its setter rather than through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String str) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView ibView = (ImageView) findViewById(R.id.indicator_repeat);
        if (ibView != null) {
            // OFF uses the plain repeat drawable in iconColor. ONE_TRACK switches to the
            // repeat-one drawable, and ALL_TRACKS to the plain one, both ending tinted with
            // textColor.
            switch (mode) {
                case OFF:
                    ibView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ibView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ibView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ibView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ibView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ibView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause shows only when playback is on and the service holds this list; in every other case
     * play shows and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pplp = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pplp) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pplp) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // ===== INTERNAL MECHANISMS =====

    private void setCurrentTimeText(String str) {
        // Views are found lazily and kept, so these setters work even if called before the control
        // strip was looked up.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setTitleText(String str) {
        // statusText keeps the last title for the saved state and for the Stopped and now-playing
        // checks that decide when to blank it.
        statusText = str;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(str);
        }
    }

    /**
     * Produces "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // results of the ringtone service are not acted upon here
            if (!"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // broadcast receiver for playlist manager results
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's answers. syncToService is computed before the playlist field is
         * replaced, so it compares the service's list with the old one. It is false when there is
         * no service, or when the service holds a different non-null list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncToService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    syncToService = false;
                }
                // Modes come from preferences, because the loaded file's own modes would otherwise
                // override what the user chose.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio273898_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service may already take the list here; the explicit setPlaylist below
                    // runs only when the service had this screen's list before.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is written back at once, which also refreshes the
                    // saved file.
                    savePlaylist();
                    if (syncToService) {
                        // audioService is non-null here, because syncToService is false whenever
                        // it is null.
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time text starts blinking as it
                    // would after a Paused broadcast.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without saving here, since the expand request
                // asked the manager to save; the spinner stops at the end.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    syncToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio273898_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; PLAYLIST_SAVED needs no action. An ERROR_EXPANDING
                // status stops the spinner, and a status name that is not a PlaylistStatus
                // constant makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // cache broadcasts need no handling here
        }
    }

    // broadcast receiver for audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this list, so another list's
            // playback does not change these controls.
            String action = intent.getAction();
            // only react while the service plays this playlist
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                String str = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(str);
                switch (state) {
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets progress and time to zero and stops the blink. It also blanks
                    // the title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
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
                        // clear the title unless it shows the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Preparing shows the upcoming track's text, switches to the pause button and
                    // resets the time to 0:00.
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

                    // Playing reruns updateSeekBar, which sets the duration and schedules the
                    // one-second progress updates.
                    case Playing: {
                        // make sure duration gets set appropriately
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
                // Any state change redraws the rows and re-syncs cache states, since the playing
                // item's cache state depends on playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheRefresh();
            } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been found; progress is in the
                // same units TimeFormatter formats.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. While the service is stopped, other text
                // is replaced with an empty title, unless the title already shows no-track.
                String str = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // keep the title cleared while stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            str = "";
                        }
                    }
                }
                setTitleText(str);
            } else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                // show the error message as the title
                String message = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                // The error message replaces the title.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread. The activity field must be set
     * before execute, as startCacheRefresh does, and is read from the background thread. The
     * result is whether any entry changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio273898 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // When caching is available, a cached entry keeps its cached flag only if the file
                // whose path the cache stores under the uri still exists. When caching is not
                // available, the flag is cleared for every cached entry.
                boolean deleteUnused = CacheSettings.isCacheAvailable();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays another list, the current item is the empty item, so
                    // no entry counts as the one being played.
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    AudioItem ai = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ii = playlist.getItem(i);
                        if (ii != null) {
                            String uri = ii.url;
                            boolean isSameItem = ii.matches(ai);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // clear the keep flag unless its file is still there
                                if (ci.cached) {
                                    boolean keepit = false;
                                    if (deleteUnused && activity.cacheService != null && uri != null &&
                                        uri.length() > 0) {
                                        File file = new File(activity.cacheService.getStringValue(uri));
                                        keepit = file.exists();
                                    }
                                    if (!keepit) {
                                        activity.cacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, queued entries for downloadable non-live
                                // items are restarted. Entries marked playing or streaming that
                                // are not the item being played are set back to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (ii.isDownloadable() && !ii.type.isLive()) {
                                        activity.cacheService.download(ii.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistPlaying || !isSameItem)) {
                                    activity.cacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item being played is marked STREAMING or PLAYING, or PAUSED when
                            // the service reports it paused.
                            if (isPlaylistPlaying && isSameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (audioService.isPaused()) {
                                        activity.cacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-file check runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem ii = playlist.getItem(i);
                        if (ii != null) {
                            String uri = ii.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.cached) {
                                    boolean keepit = false;
                                    if (deleteUnused && activity.cacheService != null && uri != null &&
                                        uri.length() > 0) {
                                        File file = new File(activity.cacheService.getStringValue(uri));
                                        keepit = file.exists();
                                    }
                                    if (!keepit) {
                                        activity.cacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // The rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // ===== PLAYLIST =====

    private void expandPlaylist() {

        Intent intent;

        // The manager's current list is seeded with an expander that names the storage key, modes
        // and owner but no tracks. The resource array ids, the save file name and
        // save-after-expanding go in the intent. The manager answers with PLAYLIST_EXPANDED or
        // ERROR, and the spinner runs until then.
        intent = new Intent("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273898_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        String str = "Audio273898/playlist_757509_710560_273898";
        expander.storageKey = str;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio273898_PlaylistManager.setCurrentPlaylist(expander.build());

        // array resource ids of the track files, titles, descriptions and types
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273898_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273898_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273898_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273898_track_types);
        // the file the expanded playlist is saved in
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273898_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * True when the bound service holds a list that matches this one, whether or not audio is
     * playing.
     */
    private boolean isPlaylistPlaying() {
        // Used as the gate by the service receiver, the seek bar, prev/next and the play/pause
        // buttons; it is false until the service has connected.
        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        return audioService != null && playlist != null && playlist.matches(sp);
    }

    // Starts a new cache refresh task in place of a running one.
    private void startCacheRefresh() {
        // Called when the cache service connects and after every playback state change; the
        // previous run is cancelled so only the newest result redraws.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    // hands a newly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded list to the service. The service's current track is
        // carried over when its list does not match the activity's playlist field but matches the
        // new one. Its own index is reused if that slot still holds the item being played.
        // Otherwise the item is looked up in the new list, first as an item and then by uri. The
        // early return leaves the service's list in place when it neither matches the activity's
        // playlist nor matches the new one. Playback state is copied whenever the service held a
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                if (!current.isEqualTo((Object)playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service's list is on index 2, but the service's current item is
                    // Y. Y is found in the new list, say at index 5, and that becomes the new
                    // current index; a result of -1 leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service's list equals the activity's
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * The first call creates the adapter with this activity as all three listeners and the row
     * layout; later calls swap in the current list. The list then scrolls to the index
     * savePlaylistState stored.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            // set up track list adapter
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273898));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE); // activity-specific defaults
            if (prefs != null) {
                int firstDisplayedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstDisplayedIndex);
                }
            }
            if (pendingTrackScroll && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // A pending first-track start plays only if the service is stopped, or paused on
                // another list, and the flag is cleared either way.
                if ((audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))) {
                    playTrackAt(0);
                }
                pendingTrackScroll = false;
            }
        }
    }

    /**
     * The track is read from the adapter, so the adapter must already be set. The service receives
     * this list with queue index 0 and autoplay off, and the play action carries the index.
     * Clearing titleView lets updateSeekBar take the new title from the service. Without a bound
     * service, the same intent is used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem ai = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(index);
        }
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // set the title, play/pause state and seek bar here
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to labels; any other value throws IllegalArgumentException, so
     * callers pass 4 for alarms, never the menu group 3.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            case 1:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * External storage must be mounted, the list present, the index valid and the item not live.
     * Ringtones also need a phone-type device. The item, playlist folder and type then go to
     * SetRingtoneService, whose results are broadcast to SetRingtoneReceiver; each failed check
     * shows a toast.
     */
    private void setTrackAsSound(int index, int type) {
        // make sure external storage is available and writable
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // make sure playlist is there
            if (playlist != null) {
                AudioItem ai = null;
                // safety check
                if (playlist.isValidIndex(index)) {
                    ai = playlist.getItem(index);
                }
                if (ai != null) {
                    if (ai.type.isLive()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    // builds the "listening to" text for a track
    private String describeItem(AudioItem ai) {
        // Builds the title with optional details in parentheses. For example, title "T", album "A"
        // and year "Y" with no artist give "T (A, Y)". Remote items then get a space and their uri
        // appended. An item with no title uses its uri alone, without details. A non-empty result
        // is wrapped in the listening_to string.
        String text;
        if (ai != null) {
            text = ai.title;
            if (text != null && text.length() > 0) {
                boolean haveAlbum = ai.album != null && ai.album.length() > 0;
                boolean haveArtist = ai.artist != null && ai.artist.length() > 0;
                boolean haveYear = ai.year != null && ai.year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    String details = text + " (";
                    if (haveAlbum) {
                        details += ai.album;
                        if (haveArtist) {
                            details += ", " + ai.artist;
                        }
                        if (haveYear) {
                            details += ", " + ai.year;
                        }
                    } else if (haveArtist) {
                        details += ai.artist;
                        if (haveYear) {
                            details += ", " + ai.year;
                        }
                    } else if (haveYear) {
                        details += ai.year;
                    }
                    text = details + ")";
                }
                if (ai.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += ai.url;
                }
            } else if (ai.url != null && ai.url.length() > 0) {
                text = ai.url;
            } else {
                text = "";
            }
        } else {
            text = "";
        }
        // A non-empty result is wrapped in the listening_to string, and an empty one is returned
        // as-is so callers can supply their own fallback.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * With a menu item, its action view expands at once. Without one, the start is deferred until
     * onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // this way we'll know to start the progress indicator
            // when we get the menu pulled up
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if it exists and cancels any deferred start, so a later menu build
     * does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * False for null and for the url whose last live fetch failed; every other url counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void updateSeekBar() {
        // The seek bar is looked up again each call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only when the service holds this list. The maximum is the duration, and a
            // position or duration of -1 shows as 0:00. While playing, a progress update is
            // scheduled one second later.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // don't overwrite the current title if it's still there
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // while playing, update the progress every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // pick up user seek bar changes
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                                // seek the player only for changes made by the user
                                if (fromUser && audioService != null) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(seekPosition);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                                }
                            }
                        }
                );

                // Called with the service's playing flag; updatePlayPauseButtons also checks that
                // the service holds this list.
                updatePlayPauseButtons(audioService.isPlaying());


            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays. The chain ends when playback stops,
     * the service reference is gone, or onStop clears the seek bar.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toolbar text and icon colors depend on the toolbar theme.
    // This affects all top toolbar controls including track name and seekbar timers.
    private void applyToolbarColor(int color) {
        // -1 takes the primary color of the toolbar theme, if one is set; otherwise textColor
        // keeps its previous value. Any other value is used as given.
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = color;
        }

        // The indicators get an inactive variant of textColor derived from the toolbar theme, or
        // textColor itself when no theme is set.
        iconColor = textColor; // this color is used for the indicator icons
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        // Buttons, title and both times get textColor, and the shuffle and repeat indicators get
        // iconColor; each view is skipped if absent.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, such as an
            // empty list. With a playlist, its playback state name and current index are stored
            // too.
            int firstDisplayedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstDisplayedIndex == RecyclerView.NO_POSITION) {
                firstDisplayedIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE); // activity-specific defaults
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstDisplayedIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The manager reads the list from its static current-playlist slot, so the slot is set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.action.SAVE", null, this, Audio273898_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273898_playlist.json");
        Audio273898_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when it has no file it will
     * use, which leads to expandPlaylist. The age limit is in milliseconds.
     */
    private void loadPlaylistFile(long cacheExpirationMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273898.PlaylistManager.action.LOAD", null, this, Audio273898_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273898_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpirationMillis);
        startService(intent);
    }

    /**
     * Before Android M no runtime grant exists, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean retval = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    /**
     * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice() {
        // a missing telephony manager counts as a phone
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The pending type and index are stored before asking. OK opens the system write-settings
     * screen for this app's package with request code 50, and onActivityResult continues from
     * there. Cancel, or dismissing the dialog, clears the pending request.
     */
    private void requestSettingsWriteThenSet(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            Uri uri = Uri.parse("package:com.mivorio.dev710560.app757509");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void requestStorageThenSet(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        // Without storage permission, an explanation is shown first when the system suggests one;
        // otherwise the prompt appears at once. Either way the menu type 1 to 3 is the request
        // code, and onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // only if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRequestType, the same 1 to 3
                                        // value passed in as type.
                                        ActivityCompat.requestPermissions(Audio273898.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                        // pendingRequestType and pendingTrackIndex will be used
                                        // in onRequestPermissionsResult() if/when they respond
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // type will be used in onRequestPermissionsResult() if they respond
            }
        } else {
            // we have the permission already, moving on
            switch (type) {
                // With permission already granted, the sound is set at once; menu type 3 becomes
                // sound type 4. The pending values are then cleared.
                case 1: {
                    setTrackAsSound(index, 1);
                    break;
                }

                case 2: {
                    setTrackAsSound(index, 2);
                    break;
                }

                case 3: {
                    setTrackAsSound(index, 4);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 become sound types 1, 2 and 4, but only when the first grant
        // result is granted; a cancelled request yields empty arrays. The pending values are
        // cleared after every code, including those passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check the request code set up in requestSettingsWriteThenSet()
        if (requestCode == 50) {
            // After the settings screen returns, the pending request continues to the storage step
            // only if the write grant now exists.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // request failed, cancel operation
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button constant, while
        // the cancel listener handles back or outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
}
