/*
 * Lists audio tracks, plays them through a bound AudioService and manages their offline copies
 * through a bound AudioCacheService. The playlist is built here at once from four string-array
 * resources or, when Playlist.isExpandable says so, is loaded or expanded by the
 * Audio273862_PlaylistManager service. That service's broadcasts hand the result back through its
 * static current-playlist slot, and the activity then passes it on to the player service. Bindings
 * and receivers are set up in onStart and torn down in onStop, while service callbacks, receivers
 * and a background cache scan keep the list, seek bar and play controls in step with the service.
 * Shuffle and repeat modes live in a shared-preferences file and are copied into the local
 * playlist, the service and the indicator icons, and per-track context menus lead to track-info
 * dialogs, downloads and ringtone setting behind permission prompts.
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

@SuppressWarnings({"WeakerAccess", "unused"})
public class Audio273862 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean initialized = true;
    // Shared by all instances; isParentReachable asks it whether the "material" parent screen can
    // be reached.
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    // Background colour from the toolbar swatch, painted onto the music controls bar when a swatch
    // arrives.
    private int toolbarColor;
    // Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
    // under "StatusText", shown again in onCreate, and compared with the no_track string by the
    // service receiver.
    private String statusText;
    // Service instance unwrapped from the binder in playerConnection; it is null before the
    // connection and after onDestroy, so most uses check it first.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    // Set from the return value of bindService in onStart and again when the connection arrives;
    // onStop unbinds only while it is true.
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // The running cache scan, if any; startCacheCheck cancels it before starting a replacement and
    // onStop cancels it.
    private CacheCheckTask cacheCheckTask;
    // Root view of the track-info dialog (id 2), created in onCreateDialog; onPrepareDialog fills
    // it and onSaveInstanceState reads its scroll offset from it.
    private View trackInfoView;
    // Vertical scroll of the track-info text, saved across recreation and reapplied after layout;
    // it is set back to 0 whenever freshly fetched info is shown.
    int trackInfoScrollY;
    // These six strings are the content of the track-info dialog; a null or empty field hides its
    // heading, divider line and text in onPrepareDialog, and all six are saved in the
    // instance-state bundle.
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    // Item whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
    // parcelable so a recreated activity can resume the fetch, and cleared when a result or a
    // cancel arrives.
    AudioItem gettingTrackInfoItem;
    // The in-flight info fetch; it is cancelled in onDestroy and when the user cancels the
    // progress dialog.
    TrackInfoTask trackInfoTask;
    // URL of the last live stream whose info fetch returned null; isNewBadHtml compares against it
    // so that stream is not fetched again, and it survives recreation under the "LastBad7Html"
    // key.
    volatile String lastBadHtml;
    // True when the track resources need expanding; the playlist then comes from the manager
    // service instead of being built in onCreate, and onStop saves it.
    private boolean playlistExpandable;
    // When true, the next service connection or setupList call starts track 0 and then clears the
    // flag.
    private boolean refreshPending;
    // Set while the system retains a non-configuration instance and cleared again in onPause.
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Refresh action of the options menu; null before the menu exists and whenever
    // needRefreshAction led to its removal.
    private MenuItem refreshItem;
    // Remembers a request to show refresh progress made before refreshItem existed;
    // onCreateOptionsMenu acts on it once the menu is built.
    private boolean startProgressWhenReady;
    // Keeps the refresh item in the options menu; it is saved across recreation so the menu stays
    // the same after rotation.
    private boolean needRefreshAction;
    // True while the track-info dialog is meant to be open; it is saved so a recreated activity
    // knows to restore it, and the dialog's OK and cancel handlers clear it.
    boolean showingTrackInfo;
    // This screen's playlist; it is replaced by the service's instance when the two match and by
    // each playlist the manager broadcasts.
    private Playlist playlist;
    private CacheSession cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Resource id handed to AppTitles.getTitle when building the default share text; -1 as set
    // here.
    int fallbackTextRes = -1;
    // A ringtone request waiting on a permission step: type 1, 2 or 3 (ringtone, notification,
    // alarm) plus the playlist position. -1 means nothing is pending, and both are reset together
    // after every outcome.
    private int pendingType = -1;
    private int pendingPosition = -1;
    // Re-read from PodcastPreferences in each onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // A single Toast reused by showToast so messages replace each other.
    private Toast toast = null;
    // Colour for the play, pause, previous and next icons and the time texts; applyToolbarColors
    // replaces this start value with the theme's primary colour or a swatch colour.
    private int themeColor = 0xdfffffff;
    // Colour for the shuffle and repeat indicators while they are off; it is derived from
    // themeColor in applyToolbarColors.
    private int tintColor = 0xdfffffff;
    private boolean serviceBound = false;
    // Marks a bind call made but not yet connected; together with serviceBound it stops onStart
    // from binding a second time.
    private boolean serviceBindRequested = false;
    // These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
    // acts on the matching groups.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    // Visibility the blinker will give the current-time text on its next tick.
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    // Screen rotation read in onCreate; it stays -1 when no default display is found.
    private int displayRotation = -1;

    // On connection, adopts the service's playlist when it matches the local one, or hands the
    // local one to a service that has none, then refreshes the controls and the shuffle and repeat
    // icons.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which is unwrapped here and
            // kept in audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused service keeps the time text steady instead of blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // If the service already holds a non-empty playlist matching this one, its instance
            // replaces the local one so both share index and state; if it holds none or an empty
            // one, the local playlist is handed over; a different non-empty playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        // queueIndex 0 and auto-play off are set together whenever a playlist is
                        // handed over or adopted, here and in the other hand-offs of this class.
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance so rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts the first track now that a service exists to play it.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons follow the saved preferences, not the service's own modes.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    // The cache service is pointed at this screen's cache file before the scan starts, so the scan
    // reads entries belonging to this playlist.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio273862_cache.dat");
            startCacheCheck();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // cacheLoader is dropped together with the connection.
            cacheLoader = null;
        }
    };

    // Each tick flips the current-time text between visible and invisible, so two ticks make one
    // blink; it does nothing while the view has not been looked up yet.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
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

    // Polls the service once a second while it plays, setting the seek bar and time text and then
    // reposting itself. The loop ends when the service stops playing, when audioService is null,
    // or once onStop has nulled seekBar. A position of -1 is written to the bar unchanged and
    // shown as "0:00".
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // 1000 ms keeps the display at one-second resolution, matching the minutes
                        // and seconds format.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Sets up the controls and list, restores saved fields, then picks how the playlist arrives:
    // built here from resources, loaded or expanded through the manager service, or left to a
    // manager run already in progress whose broadcast will deliver it.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273862_activity_title);

        // The controls layout is inflated into the stub; NO_ID as inflated id lets the inflated
        // root keep the id from its own layout.
        ViewStub btnStub = (ViewStub) findViewById(R.id.music_controls);
        if (btnStub != null) {
            btnStub.setLayoutResource(R.layout.music_controls);
            btnStub.setInflatedId(View.NO_ID);

            View inflated = btnStub.inflate();
            if (inflated == null) {
                btnStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields so updatePlayPauseVisibility does not need to look them up
        // again.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // The layout must contain R.id.recycler, since these lines and several handlers use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore retained values
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");	// Avoid re-calling with bad urls
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackInfoItem != null ? true : showing;	// Info may still be pending

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the menu state: a deferred spinner, the refresh item and
            // the expandable path.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // refreshPending is never restored from saved state, so a recreated screen does not
        // restart playback.
        refreshPending = false;
        // When the manager is not busy this screen chooses the source; otherwise its running load
        // or expansion will answer with a broadcast.
        if (!Audio273862_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273862_track_types, R.array.Audio273862_track_files);

            if (playlistExpandable) {
                // Expandable tracks need the refresh item. The age limit passed below is
                // 86,400,000 ms, that is 24 × 60 × 60 × 1000, or one day; the other case passes 0.
                needRefreshAction = true;
                // Skip the age limit while track info is being shown or restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built synchronously from the file, title, description
                // and type arrays, so the list can be shown straight away through setupList.
                Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
                e.storageKey = "Audio273862/playlist_757509_710560_273862";
                Playlist.PlaylistExpander expander = e.withResources(
                        this,
                        R.array.Audio273862_track_files,
                        R.array.Audio273862_track_titles,
                        R.array.Audio273862_track_descriptions,
                        R.array.Audio273862_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from preferences so the new playlist starts as the user last left
                // shuffle and repeat.
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                setupList();
            }
        } else {
            // Without saved state the flag is computed afresh; with it the restored value stands.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio273862_track_types, R.array.Audio273862_track_files);
            }

            // A running expansion shows the spinner now, or defers it until the menu exists.
            if (Audio273862_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored once here; a rotation recreates the activity and reads it again.
            displayRotation = display.getRotation();
        }

        // -1 selects the colour from the toolbar theme, since no swatch is known yet.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273862_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // The info fetch is cancelled and the service reference dropped, and the blinker is stopped so
    // it no longer toggles the time text of this finished screen.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // A backgroundColor of -1 means no swatch colour and leaves the bar unchanged; controlColor
    // goes to applyToolbarColors, where -1 means the theme colour. The icons are redrawn
    // afterwards because they read the colours just set.
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        // Apply swatches to main controls
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(controlColor);
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    // Resolves themeColor, either the given colour or the toolbar theme's primary when color is
    // -1, derives tintColor from it and paints every control. With no toolbar theme, color -1
    // keeps the previous themeColor and tintColor simply equals it. Example: a red swatch gives
    // red icons and time texts, and shuffle and repeat get whatever shade getInactiveColor returns
    // for red.
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            themeColor = color;
        }

        // tintColor starts equal to themeColor so it has a value even when no toolbar theme is
        // found.
        tintColor = themeColor;	    // for repeat/shuffle, etc.
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(themeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(themeColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(themeColor);
    }

    // Play, pause and stop go to the service as intents; previous and next do so only while the
    // service holds this playlist, otherwise they just move the local selection and redraw the
    // list.
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the play intent so the track index refers to
                // it.
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the index sent is 0.
                it.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                it.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                startService(it);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(it);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(it);
            }

        } else if (id == R.id.prev) {
            // When the service is on another playlist, only the local selection moves and the rows
            // are redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                Intent it = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(it);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent it = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(it);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved preference, not the
            // playlist's own field.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles the saved mode: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS
            // back to OFF, each with a toast naming the new mode.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        // Item ids are playlist positions, as added in onCreateTrackMenu. An id of -1 is not
        // ours.
        if (itemId != -1) {
            // Group ids are actions: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
            // track info, 11 download with auto-play, 12 download, 13 cancel download, 14 and 15
            // play, 16 pause, 17 stop, 18 reset stored position, 19 delete cached copy. Known
            // groups return true even when their guard blocks the action.
            switch (menuItem.getGroupId()) {
                case 1:
                    // Without write-settings access the user is asked first; the break inside the
                    // inner branch skips that request when access already exists.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            // The item id is the row position, so it indexes the playlist
                            // directly.
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String text = getShareText(item);
                                // An empty share text falls back to the listening_to string filled
                                // with the app title.
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, AppTitles.getTitle(this, fallbackTextRes))
                                        : text;
                                // A plain-text ACTION_SEND lets the user pick any sharing app.
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();
                            // The item is stored and the progress dialog shown; onPrepareDialog
                            // for id 3 then starts the fetch for it.
                            gettingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        // Only downloadable, non-live items are downloaded.
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                // With the cache service bound the call is direct; otherwise the
                                // same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                cacheService.download(item.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            // Same as group 11 with auto-play off; the break skips the intent once
                            // the direct call has been made.
                            if (cacheService != null) {
                                cacheService.download(item.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 14:
                    // Both play groups start the item at that position.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Acts only when the service holds this playlist and the chosen row is its
                    // current track.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Sets the stored position of the track to 0 in the cache service; if it is
                    // the service's current track, playback also seeks to 0. The list is redrawn
                    // only when something changed, so with no cache service and another track
                    // nothing happens.
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(itemId), 0);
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
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // With the cache service bound the delete is direct and the break
                            // skips the DELETE intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer directly, skipping the handled flag.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    // Managed dialogs: 2 shows track info and 3 is an indeterminate progress shown while info is
    // fetched. Each is created once per id and reused until removeDialog, while onPrepareDialog
    // fills it on every show.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // Clearing the flag stops onSaveInstanceState from recording the dialog as
                        // open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Acts only while a fetch exists; removing the dialog means a later
                        // showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on the share action is always shown with its own icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only when needRefreshAction is set; a progress request made before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This screen has no current-track view, so the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only with a playlist; setRepeatMode gets null so
                // no toast appears.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The service's now-playing text is used unless it is empty or the no_track text,
                // and a remote item's URL follows after a space. Example: title "Song" on a remote
                // item gives the listening_to text for "Song", a space, then the URL, so the URL
                // sits outside the formatted text, unlike getShareText.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the selected playlist item's text from getShareText
                    // is used.
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppTitles.getTitle(this, fallbackTextRes))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // receives them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playlist state are written on every pause.
        saveListState();
        retainingInstance = false;
    }

    // For id 2, shows each info field or hides its heading, line and text when empty. For id 3,
    // starts the fetch for gettingTrackInfoItem: a stream-page fetch for live items, a metadata
    // read for packaged assets, and a remote read otherwise, each ending in dialog 2.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A stream whose last fetch failed is not fetched again; empty info is shown
                    // instead.
                    if (isNewBadHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                if (info == null) {
                                    // A null result marks this URL bad, so reopening its info
                                    // skips the network.
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = task;
                        // The URL is the only parameter; the result arrives in the listener above.
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    // Non-live listener: clears fetch state, closes the progress dialog, fills the
                    // fields from the metadata and opens dialog 2 from the top.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                            // The metadata title is used when non-empty, else the playlist title.
                            trackTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
                            trackAlbum = info.album;
                            trackArtist = info.artist;
                            trackYear = info.year;
                            // Non-live items have no stream statistics, so that section is hidden.
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and url "a.mp3" give "sounds/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read from their URL.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // Nothing is left to fetch, so the progress dialog is removed; posting lets the
                // current showDialog call finish first.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat sub-items that match the saved preferences; an unlisted
        // repeat mode checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (getSavedRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart: EXPANDED status re-expands, SAVED reloads
        // with the one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273862_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested blocks a second bindService while the first connection is still
        // pending. Both flags are reset in onStop, whether or not the bind has completed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START intent with player type 0 is used only to bind; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return marks the bind as made, so onStop unbinds even if the
            // connection never arrived.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered once per start; onStop unregisters them and nulls the fields so
        // the next start registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls; with no service yet the seek bar is disabled until
        // playerConnection runs.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio273862_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // A pending bind is unbound too, and both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling these makes refreshPlaybackUi look them up again and stops progressUpdater,
        // which needs seekBar.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code sent with the write-settings screen; only canWriteSettings is
        // checked, not the result code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingType, pendingPosition);
                }
            } else {
                // Access still missing, so the stored request is dropped.
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Background scan reconciling cache entries with the playlist and the service: it clears
    // cached flags whose files are gone, starts queued downloads, marks the current track's play
    // state and sets stale PLAYING or STREAMING marks to STOPPED. Its Boolean result says whether
    // anything changed, so onPostExecute redraws only then. It reads the activity's fields through
    // activity, which startCacheCheck sets before execute.
    final class CacheCheckTask extends AsyncTask {

        Audio273862 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed;
            if (playlist != null && activity.cacheService != null) {
                // With cleanup false every cached flag is treated as a missing file.
                boolean cleanup = CacheSettings.isCacheAvailable();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist());
                    // current is the service's item only when it plays this playlist; otherwise it
                    // is the placeholder from AudioItem.empty().
                    AudioItem current = (playing ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    changed = false;
                    // The loop stops before the next item once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String tag = item.url;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.contains(tag)) {
                                // Item is in the cacheService - make sure it is still there
                                CacheItem ci = activity.cacheService.getItem(tag);
                                // Example: an entry flagged cached whose path no longer exists, or
                                // any cached entry while the cache is unavailable, has its flag
                                // cleared.
                                if (ci.cached && !(cleanup && activity.isCachedFilePresent(tag))) {
                                    // File is no longer cached, so reset flag
                                    activity.cacheService.putBoolean(tag, false);
                                    changed = true;
                                }

                                CacheItem.CacheState type = ci.state;
                                // Queued items start downloading only with auto-download on; live
                                // and non-downloadable items stay queued.
                                if (autodownload && type == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (type == CacheItem.CacheState.PLAYING || type == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track is stale and becomes STOPPED.
                                    if (!playing || !isCurrent) {
                                        activity.cacheService.putType(tag, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // entry as it is.
                            if (playing && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putType(tag, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putType(tag, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }

                                } else if (audioService.isPaused()) {
                                    activity.cacheService.putType(tag, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only missing files are checked.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String tag = item.url;
                            if (activity.cacheService.contains(tag)) {
                                // Item is in the cacheService - make sure it is still there
                                CacheItem ci = activity.cacheService.getItem(tag);
                                if (ci.cached && !(cleanup && activity.isCachedFilePresent(tag))) {
                                    // File is no longer cached, so reset flag
                                    activity.cacheService.putBoolean(tag, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                changed = false;
            }
            // The Boolean travels to onPostExecute as the task's untyped result.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never redraws, and a missing list view is skipped.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror those read in onCreate; the scroll offset is read from the live dialog
        // only while it is showing.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". A remote item
    // then gets " " plus its URL appended. With no title the URL alone is used, with neither the
    // empty string. A non-empty result is wrapped in listening_to.
    private String getShareText(AudioItem item) {
        // Builds "title (details)" from whichever of artist, album and year are non-empty, in that
        // order and comma-separated. Example: only a year "1999" gives "Song (1999)", artist and
        // year give "Song (Band, 1999)".
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The URL is added before the listening_to wrapping at the end, so it sits inside
                // the formatted text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                // With no title the URL stands alone; with no URL either the result is empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // Empty stays empty so callers can put in their own fallback.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    // Asks the manager to load the saved JSON file no older than maxAgeMillis; the answer reaches
    // PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then triggers
    // expandPlaylist.
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.action.LOAD", null,
                this, Audio273862_PlaylistManager.class);
        // Load, expand and save all use this one file name, so a saved expansion is what the next
        // load reads.
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273862_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Starts a rebuild from the resource arrays in the manager service. Key, source, modes and
    // owner travel through the manager's static current-playlist slot, the four array ids as
    // extras, and the manager is told to save the result. The spinner shows until
    // PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING status, arrives.
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio273862_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273862/playlist_757509_710560_273862";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio273862_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273862_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273862_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273862_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273862_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273862_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.action.SAVE", null,
                this, Audio273862_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273862_playlist.json");
        // The playlist goes through the static slot, since only the file name travels in the
        // intent.
        Audio273862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
    // the row saved by saveListState.
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity serves as context and as both the click and the menu listener.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio273862));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                // Starts track 0 when the service is stopped, or paused on another playlist; &&
                // binds tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    // Reads REPEAT_MODE from the shared AudioActivity preferences, OFF when absent. valueOf either
    // returns a constant or throws for an unknown name, so the fallbacks below run only when prefs
    // is null.
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    // Same as getSavedRepeatMode for the PLAYLIST_MODE key, SEQUENTIAL when absent.
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void saveListState() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Playback state and selection are stored by name and index alongside the
                        // scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // Before API level 23 (Build.VERSION_CODES.M) there is no runtime write-settings check, so
    // access is assumed.
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // Returns true when there is no TelephonyManager or the phone type is anything but
    // PHONE_TYPE_NONE; it returns false only for a device reporting PHONE_TYPE_NONE.
    private boolean hasNoTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Expands the refresh action view as a spinner or, with no menu yet, sets a flag that
    // onCreateOptionsMenu acts on.
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Menu not created yet; start once it is
            startProgressWhenReady = true;
        }
    }

    // Also clears any deferred request so a later menu build does not show the spinner.
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // The cache stores a local path under each URL, and the file must exist at that path.
    private boolean isCachedFilePresent(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getStringValue(url)).exists();
    }

    // Starts a new cache check task in place of a running one.
    private void startCacheCheck() {
        // The old task is cancelled before its field is replaced, so at most one scan reports
        // back.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
        }
        cacheCheckTask = new CacheCheckTask();
        cacheCheckTask.activity = this;
        cacheCheckTask.execute();
    }

    // Fills the fields for a live stream: the playlist title, two line breaks and the song title,
    // plus five statistics lines joined by the line separator (status, current and unique
    // listeners, peak, maximum, bitrate). Example: title "Radio" and song "Tune" give "Radio", a
    // blank line, then "Tune". Artist, album and year are cleared and the description comes from
    // the item.
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // TrackInfo2.empty() is compared by reference here.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // A non-zero online field selects the online status text.
            trackShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            // Without info the statistics section is emptied and so hidden by onPrepareDialog.
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    // Clears the fetch state at once and posts the UI work: close the progress dialog, fill the
    // fields, reset the scroll and open dialog 2.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    // Hands newPlaylist to the service, keeping the service's track selected. If the service's
    // playlist equals this.playlist no index is carried over; if it does not match newPlaylist
    // either, the method returns and the service keeps its playlist. With a service playlist
    // present, newPlaylist also takes over the service's playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = current.getCurrentIndex();
                    // If the stored index is -1 or points at another item than the one playing,
                    // the playing item is looked up in newPlaylist, first with indexOf, then by
                    // its URL.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own selection as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    // A playing service counts only while it holds this playlist; otherwise play shows and pause
    // hides.
    private void updatePlayPauseVisibility(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }

    // The view is looked up once and cached in its field.
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Selects position, then, when the adapter has an item there and the service exists, hands
    // over the playlist and sends a play intent for that index. Nulling trackTitleView makes
    // refreshPlaybackUi take the title from the service. If the binding was lost, the same intent
    // is used to bind again.
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // recyclerView must be set, since it is used without a check.
        if (adapter != null) item = (AudioItem) adapter.getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);
                Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                it.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", position);
                startService(it);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(it, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Example: with lastBadHtml null, url "x" gives true; once lastBadHtml is "x", false; a null
    // url gives false.
    private boolean isNewBadHtml(String html) {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    // SHUFFLE tints the current drawable with themeColor; every other mode sets the shuffle
    // drawable and tints it with tintColor.
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // ONE_TRACK shows the repeat-one drawable; ONE_TRACK and ALL_TRACKS use themeColor, while OFF
    // and any other mode use tintColor.
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This setColorFilter replaces the one above, so themeColor is what shows.
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Needs mounted external storage, a valid index and a non-live item; a ringtone also needs
    // hasNoTelephony to return true, notification and alarm sounds do not. The item, playlist
    // folder and type go to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
    private void setAsRingtoneType(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    // A live stream has no file to use, so the user is told by type name.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasNoTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent it = new Intent(this, SetRingtoneService.class);
                        it.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                        it.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        it.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(it);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Throws for any type other than the three RingtoneManager constants; the callers here pass
    // only those.
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    // Stores the request, then asks whether to open the system write-settings screen for this
    // package with request code 50; onActivityResult resumes it from there. Cancel or dismissal
    // clears the pending values.
    private void requestWriteSettingsPermission(final int type, final int pos) {
        pendingType = type;
        pendingPosition = pos;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent it = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        it.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                        startActivityForResult(it, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    // Stores the request and checks WRITE_EXTERNAL_STORAGE. The permission request code is the
    // type itself, 1 to 3, so onRequestPermissionsResult knows which sound to set. With the
    // permission already granted the type maps to a RingtoneManager type and the pending values
    // are cleared.
    private void setRingtoneWithPermission(int type, int pos) {
        pendingType = type;
        pendingPosition = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType holds the type passed in, so it serves as the
                                // request code here too.
                                ActivityCompat.requestPermissions(Audio273862.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtoneType(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    // Codes 1 to 3 come from setRingtoneWithPermission, and pendingPosition picks the item. The
    // pending values are cleared whatever the outcome, including codes handled by super.
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    // Applies the mode to the service, the local playlist, the icon and the preferences, then
    // shows message if non-empty; menu callers pass null to stay silent.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Sets the mode on the local playlist and reshuffles it for SHUFFLE. The service's playlist
    // gets the same mode and is shuffled only when there is no local playlist or hasSameOrder
    // reports a different order. Icon, preferences and toast then follow as in setRepeatMode.
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // One listener serves both OK and Cancel and tells them apart by the button id; dismissal by
    // back or an outside touch goes to onCancelListener.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Yields "audio_event": "Audio" plus "_event", lowercased.
    private static String getEventName() {
        String result = "Audio" + "_event";
        result = result.toLowerCase();
        return result;
    }

    // Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates
    // controls and blinker, then redraws the list and restarts the cache scan; POSITION_CHANGED
    // moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the error text.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the state extra is missing or unknown.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Preparing counts as playing for the play and pause buttons.
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped resets the bar and time, re-finding the bar if onStop had
                            // nulled it.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is cleared unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing re-reads duration and position and restarts progressUpdater.
                            refreshPlaybackUi();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and stops the blinker.
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows and rescans the cache, since row states
                    // depend on playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    startCacheCheck();
                } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the extra, defaulting to 0; it is applied only while
                    // the bar exists.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, a non-empty text is blanked when
                    // the current title is set and differs from no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState playState = audioService.getPlaybackState();
                        if (playState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; TRACK_CHANGED is registered but changes
                    // nothing here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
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

    // Handles manager results. LOADED and EXPANDED adopt the manager's playlist with the saved
    // modes, sync it into the service and rebuild the list; NOT_LOADED falls back to expansion; an
    // ERROR with ERROR_EXPANDING status hides the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean syncService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service gets the new playlist only when
                // it holds none or one matching the old local playlist. A null service also sets
                // false, which guards the setPlaylist call below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio273862_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist stops the blinker, as in playerConnection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    // Same rule as for a loaded playlist, decided against the old local playlist.
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expanded = Audio273862_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The spinner hides even when the manager's playlist is null.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev710560.app757509.Audio273862.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; valueOf throws on an unknown name.
                String status = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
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

    // statusText is updated even when no title view is found, so it can still be saved and
    // restored.
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Re-finds the seek bar on every call. The bar is enabled only while the service holds this
    // playlist; then its maximum is the duration, position and times are shown, progressUpdater is
    // scheduled while playing, and user drags seek. Otherwise the bar is disabled.
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is taken from the service only when the view is not cached
                        // yet, which playTrackAt forces by nulling it.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means no position, so the bar and text show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time text follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseVisibility(playing);

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // True whenever the service holds a matching playlist, whether it is playing, paused or
    // stopped.
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The one Toast is created once and its text replaced on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Builds a per-row menu whose item id is the row position and whose group id is the action
    // onContextItemSelected dispatches on. The info entry needs a real item, and the ringtone
    // entry also needs hasNoTelephony to return true.
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasNoTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
