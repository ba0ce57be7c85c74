/*
 * Runs the audio player screen: a RecyclerView of tracks under transport, shuffle and repeat
 * controls. It drives a bound AudioService through direct calls and action intents, and tracks
 * downloaded copies through a bound AudioCacheService. The list is either built here from resource
 * arrays or loaded and expanded by Audio273863_PlaylistManager, which exchanges Playlist objects
 * through its static setCurrentPlaylist and getCurrentPlaylist and replies by broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes each of these. Most controls act only while the service holds a list matching this
 * screen's, and shuffle and repeat modes are kept in shared preferences.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click, track-click and track-menu listener. onCreate registers it on
 * every transport and indicator button, and refreshList passes this instance to PlaylistAdapter
 * for all three listener roles.
 */
public class Audio273863 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent named "material" can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean configured = true;
    /**
     * Passed to AppTitles.getTitle whenever a share needs the fallback "listening to" text; it
     * starts at -1.
     */
    int toolbarThemeId = -1;
    private int toolbarColor;
    /**
     * Root of the inflated track-info layout for dialog 2. onCreateDialog sets it, onPrepareDialog
     * fills its rows, and onSaveInstanceState reads its scroll view's offset from it.
     */
    private View trackInfoView;
    /**
     * Toggled on each blinker tick: a tick that finds it true shows the current-time label, and
     * the next tick hides the label again.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted here from lookup callbacks
     * run on the UI thread, where dialogs and toasts can be touched.
     */
    private final Handler mainHandler = new Handler();
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cleared in onCreate. Whichever of onServiceConnected or refreshList sees it set first starts
     * track 0 and clears it, so one request starts playback at most once.
     */
    private boolean pendingRefresh;
    /**
     * This screen's list. It is replaced by the service's instance on connect when the two match,
     * and by the manager's loaded or expanded list in PlaylistManagerReceiver. Every reader must
     * allow for null, because loading is asynchronous.
     */
    private Playlist playlist;
    private CacheSession cacheHelper;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate the entries that onCreateTrackMenu adds, and onContextItemSelected checks
     * them again. With the values set here, only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Read only by onCreateOptionsMenu: true pins the share action to the toolbar, and false
     * removes it from the menu.
     */
    private boolean shareVisible = true;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resources need expansion through the playlist manager service. It
     * decides in onCreate whether a load is requested or the list is built in place, makes onStop
     * save and onRestart reload, and survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Display rotation captured at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int lastRotationValue = -1;
    /**
     * Starting colour for active controls until applyTheme derives one. iconTint is the colour
     * applyTheme derives for the shuffle and repeat indicators while they are inactive.
     */
    private int textColor = -536870913;
    private int iconTint = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarting marks a bind
     * request that has not connected yet. onStart binds only when both are false, and onStop
     * unbinds when either is true, so an unanswered bind request is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The one running cache pass. startCacheSync cancels it before replacing it, and onStop
     * cancels it and clears the field.
     */
    private Audio273863.CacheSyncTask cacheTask;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast object reused by showToast, so a new message replaces the text on screen instead
     * of queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index
     * across the write-settings dialog, the system settings screen, the rationale dialog and the
     * runtime permission result. -1 in either field means nothing is pending, and each exit path
     * resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Item whose info lookup is in progress. It is parcelled into the saved state so a recreated
     * activity can start the lookup again from onPrepareDialog, and it is cleared when a result
     * arrives or the progress dialog is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * URL of the last live stream whose lookup returned null or the empty info. isNewBadHtml
     * compares against it, so that stream gets the empty info at once instead of another fetch. It
     * is kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The running lookup task; onDestroy cancels it, and so does cancelling dialog 3.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown by dialog 2. showTrackInfoDialog fills them and onPrepareDialog reads them, and
     * all are saved and restored with the activity so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be up; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. onCreate restores
     * the title from it, and AudioServiceReceiver compares it with the no-track string.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu runs, and also when the refresh action has been removed; both
     * refresh-animation methods check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Views cached after their first lookup. onStop nulls seekBar and titleView, so the stopped
     * activity stops writing to them and the next updateSeekBar looks them up again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Bound cache service, or null before the connection arrives; cacheBound records whether
     * onStop must unbind.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each time the Blinker runs this runnable, it flips the current-time label between visible
     * (0) and invisible (4), so the time flashes. The service connection and the receivers start
     * the blinker when playback is paused, and onStop stops it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio273863.this.currentTimeView != null) {
                if (Audio273863.this.blinkOn) {
                    Audio273863.this.currentTimeView.setVisibility(0);
                } else {
                    Audio273863.this.currentTimeView.setVisibility(4);
                }

                // The flip comes after the visibility change, so consecutive ticks alternate, and
                // the first tick shows the label when blinkOn is true.
                Audio273863.this.blinkOn = !Audio273863.this.blinkOn;
            }

        }
    });
    /**
     * Progress loop: it reads the service position, moves the bar and time label, and reposts
     * itself 1000 ms later only while the service reports playing. It ends by itself after pause
     * or stop, and also once onStop nulls seekBar; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio273863.this.audioService != null) {
                if (Audio273863.this.seekBar != null) {
                    int position = Audio273863.this.audioService.getPosition();
                    // A position of -1 from getPosition means none is known, so the label is reset
                    // to "0:00" instead of being formatted.
                    if (position != -1) {
                        Audio273863.this.seekBar.setProgress(position);
                        Audio273863.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio273863.this.seekBar.setProgress(position);
                        Audio273863.this.setCurrentTimeText("0:00");
                    }

                    // The loop is reposted only while the service is playing, so it ends after
                    // each pause or stop.
                    if (Audio273863.this.audioService.isPlaying()) {
                        Audio273863.this.seekBar.postDelayed(Audio273863.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // When the bound service already holds a non-empty playlist that matches this screen's,
        // the service's instance is adopted, so both sides share one object and one current index.
        // When the service has no list or an empty one, this screen's playlist is handed to it
        // instead. A non-empty service list that does not match is left alone, and the two keep
        // separate lists. In every case queueIndex goes back to 0 and auto-play is switched off,
        // so binding alone does not start playback.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // From here on audioService is set for every control; the binder carries the service
            // through its serviceRef.
            Audio273863.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio273863.this.serviceBound = true;
            // Draws the bar, times and title for whatever the service is already doing, before the
            // two playlists are compared.
            Audio273863.this.updateSeekBar();
            // A paused service blinks the time display.
            if (Audio273863.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio273863.this.blinker != null) {
                Audio273863.this.blinker.start();
            }

            if (Audio273863.this.playlist != null && Audio273863.this.audioService != null) {
                Playlist newPlaylist = Audio273863.this.audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (Audio273863.this.playlist.matches(newPlaylist)) {
                        Audio273863.this.playlist = newPlaylist;
                        Audio273863.this.audioService.queueIndex = 0;
                        Audio273863.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio273863.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    Audio273863.this.audioService.setPlaylist(Audio273863.this.playlist);
                    Audio273863.this.audioService.queueIndex = 0;
                    Audio273863.this.audioService.setAutoPlay(false);
                }

                // Handled here as well as in refreshList, because the list and the service
                // connection can arrive in either order.
                if (Audio273863.this.pendingRefresh) {
                    Audio273863.this.playTrack(0);
                    Audio273863.this.pendingRefresh = false;
                }
            }

            // The indicators follow the stored preferences, not the service's own modes.
            Audio273863.this.updateShuffleIndicator(Audio273863.this.getPlaylistMode());
            Audio273863.this.updateRepeatIndicator(Audio273863.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio273863.this.serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is pointed at this activity's own cache file, and a sync pass
     * runs at once. This makes the cached flags and play states in the list agree with the disk
     * and the player before the rows redraw.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio273863.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio273863.this.cacheBound = true;
            // Must come before startCacheSync, which reads entries from whichever cache file is
            // active.
            Audio273863.this.cacheService.switchCache("Audio273863_cache.dat");
            Audio273863.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // onStop checks cacheBound, so it skips the unbind after this.
            Audio273863.this.cacheBound = false;
            Audio273863.this.cacheHelper = null;
        }
    };

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities are named by the string array R.array.activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wires the controls, restores saved state, then picks the playlist source. When the manager
     * is idle, an expandable list is requested from it, and a plain list is built here from
     * resources. When the manager is busy, only the refresh flags and the spinner are set. The
     * method ends by fixing the volume stream, loading the banner, recording the rotation and
     * theming the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio273863_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be absent from the layout. In that case the controls are skipped, and every
        // later lookup of their views returns null, which all callers check.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own
            // layout.
            stub.setInflatedId(-1);
            // 8 is View.GONE; the stub is hidden when nothing was inflated.
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }

        // Looked up only when not yet cached, the same pattern updatePlayPauseButtons uses.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // There is no null check here, so the layout must contain R.id.recycler; playTrack,
        // onClick and the receivers all dereference recyclerView.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showTrackInfoNow = false;
        // Restores what onSaveInstanceState wrote; a fresh start leaves these fields at their
        // defaults.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was running or dialog 2 was up; it forces the playlist load below
            // to use a maximum age of 0.
            showTrackInfoNow = this.gettingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restored so that a refresh animation requested before the old menu existed is
            // replayed by the new menu.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingRefresh = false;
        // When the manager service is already loading or expanding, for example a request sent
        // before recreation, no second request goes out. Its result still reaches
        // PlaylistManagerReceiver once onStart registers it.
        if (!Audio273863_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio273863_track_types, R.array.Audio273863_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a normal start passes 86,400,000 ms, so a saved playlist up to 24 hours
                // old is accepted. Restoring a track-info lookup or dialog passes 0 instead.
                long maxAgeMillis = !this.showingTrackInfo && !showTrackInfoNow ? 86400000L : 0L;
                this.loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Non-expandable tracks are built at once from the four parallel resource arrays,
                // using the stored shuffle and repeat modes, and shown without going through the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273863/playlist_757509_710560_273863";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio273863_track_files, R.array.Audio273863_track_titles, R.array.Audio273863_track_descriptions, R.array.Audio273863_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio273863_track_types, R.array.Audio273863_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
            // ERROR_EXPANDING.
            if (Audio273863_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotationValue = display.getRotation();
        }

        // -1 tells applyTheme to derive the colour from the toolbar theme; onToolbarSwatchReady
        // calls it again with the real colour.
        this.applyTheme(-1);
    }

    /**
     * Looks up the total-time label on first use; does nothing when the layout has none.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }

    }

    /**
     * Same lazy lookup for the current-time label; progressUpdater, updateSeekBar and the
     * receivers all write the time through it.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }

    }

    /**
     * Negative indexes are ignored; a valid tap starts that track through playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the long-press menu for one track. Each entry's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and its item id carries the track index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs telephony; setAudioAsSound checks hasTelephony again before the
            // sound is set.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Routes the transport and indicator buttons. Play, pause and stop always go through service
     * intents and do nothing before the service is known. Prev and next go to the service only
     * when it holds this list; otherwise they move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this screen's list first, so the index sent next refers to
                    // this list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.queueIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    // Example: with a current index of 4, play starts track 4; without a playlist,
                    // index 0 is sent.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is not on this list, the selection only moves locally, and the
                // rows redraw to show it without starting playback.
                if (this.isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Toast length 1 is Toast.LENGTH_LONG.
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeat = this.getRepeatMode();
                switch (repeat) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Acts on a long-press choice. The item id is the track index set by onCreateTrackMenu, and
     * the group id picks the action. An id of -1 and unknown groups go to the superclass. Every
     * handled group returns true, even when its guard fails and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        boolean handled;
        if (menuItemId != -1) {
            switch (item.getGroupId()) {
                // Sound-setting groups first need write-settings access (always granted below API
                // 23), then storage permission. Only after both does setAudioAsSound start the
                // service.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, menuItemId);
                        } else {
                            this.requestWriteSettingsPermission(1, menuItemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, menuItemId);
                        } else {
                            this.requestWriteSettingsPermission(2, menuItemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, menuItemId);
                        } else {
                            this.requestWriteSettingsPermission(3, menuItemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        // The share text comes from buildNowPlayingText; an empty result falls
                        // back to "listening to" with the text from AppTitles.getTitle.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(menuItemId);
                            if (audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.toolbarThemeId))
                                        : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            intent = null;
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and opens progress dialog 3. The lookup itself starts in
                // onPrepareDialog, which also lets a recreated activity start it again.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            this.gettingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a track that is downloadable and not live. Group 11
                // passes true as the last download argument and as the AUTOPLAY extra, and group
                // 12 passes false in both places. When the cache service is not bound, an intent
                // starts it with the same request.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuItemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuItemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without the binding, nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    this.playTrack(menuItemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(menuItemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only to the track the service is currently on in this list;
                // queueIndex and auto-play are reset before the intent goes out.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                        this.audioService.queueIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                        this.audioService.queueIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                    }
                    break;
                // Resets a track's stored position to 0. For the service's current track, it also
                // seeks the player to 0; for other tracks, only the cache entry changes, which
                // needs the cache service. The rows redraw only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                            this.audioService.queueIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.putInt(this.playlist.getUri(menuItemId), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.putInt(this.playlist.getUri(menuItemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly, or through an intent that starts the cache
                // service when it is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Request 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and an action is pending, the flow
     * continues to the storage-permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionType, this.pendingItemIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the pending group passed by requestStoragePermission. A 0 in
     * grantResults is PackageManager.PERMISSION_GRANTED, and an empty array, as from an
     * interrupted request, grants nothing. Group 3 maps to sound type 4, and the pending fields
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAsSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On returning from the stopped state with an expandable list, an EXPANDED status expands
     * again from resources. A SAVED status reloads the saved copy if it is under 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273863_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Binds both services, registers the three receivers and redraws the seek bar. Each step is
     * guarded, so a repeated onStart does not bind or register twice, and each step has a matching
     * teardown in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceStarting is set before binding, so an onStart that arrives before the connection
        // does not bind a second time.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // Keeps the return value of bindService, so a refused bind leaves cacheBound false and
            // onStop skips the unbind.
            this.cacheBound = this.bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", (Uri) null, this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // Playback broadcasts from the audio service; AudioServiceReceiver drops all of them
            // unless the service holds this screen's list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Replies from the playlist manager to the LOAD, SAVE and EXPAND requests.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The service may still be connected from an earlier start, so the bar is brought up to
        // date here as well.
        this.updateSeekBar();
    }

    /**
     * Reverses onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers and
     * stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio273863_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds even when the connection never arrived, because the bind request is still held.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached bar ends progressUpdater's loop, and a null titleView lets
        // updateSeekBar rewrite the title on the next start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();

        // onServiceConnected starts the blinker again while the service is paused.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        // Leaves the label visible, since the blinker may have stopped on a hidden tick.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recolours the controls once the toolbar colour is known; a background of -1 leaves the panel
     * colour unchanged. The indicators are redrawn because their tints depend on the colours that
     * applyTheme has just set.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTheme(foregroundColor);
        this.updateShuffleIndicator(this.getPlaylistMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Saves the scroll position and a playback snapshot; refreshList later scrolls back to the
     * saved row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running info lookup and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Marks a configuration change as in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Second permission step. It stores the pending group and index. Without
     * WRITE_EXTERNAL_STORAGE, it shows a rationale dialog when the platform asks for one, or else
     * requests the permission with the group as request code. With the permission, the sound is
     * set at once and the pending fields are cleared. Groups 1, 2 and 3 map to sound types 1, 2
     * and 4.
     */
    private void requestStoragePermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for OK (DialogInterface.BUTTON_POSITIVE) and -2 for Cancel
                        // (BUTTON_NEGATIVE); both buttons share this listener.
                        switch (which) {
                            case -2:
                                Audio273863.this.pendingPermissionType = -1;
                                Audio273863.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                // The request code is pendingPermissionType, so
                                // onRequestPermissionsResult can tell which sound was chosen.
                                ActivityCompat.requestPermissions(Audio273863.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio273863.this.pendingPermissionType);
                                break;
                            default:
                                Audio273863.this.pendingPermissionType = -1;
                                Audio273863.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    // Cancelling the dialog drops the pending action.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio273863.this.pendingPermissionType = -1;
                        Audio273863.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    this.setAudioAsSound(index, 1);
                    break;
                case 2:
                    this.setAudioAsSound(index, 2);
                    break;
                case 3:
                    this.setAudioAsSound(index, 4);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * First permission step. A dialog asks, and on OK it opens the system page where the user can
     * allow changes to system settings, with request code 50, which onActivityResult watches for.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingItemIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio273863.this.pendingPermissionType = -1;
                        Audio273863.this.pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The "package:" URI opens the settings page on this app's own entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                        Audio273863.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Audio273863.this.pendingPermissionType = -1;
                        Audio273863.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio273863.this.pendingPermissionType = -1;
                Audio273863.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions have no such check, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Final step for ringtone (1), notification (2) or alarm (4). It needs mounted external
     * storage, a playlist and a valid index. A live stream is refused with a toast naming the
     * sound type, and a ringtone is refused on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAudioAsSound(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), 1).show();
                    } else if (this.hasTelephony() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), 1).show();
        }

    }

    /**
     * Only 1, 2 and 4 are valid, and any other value throws IllegalArgumentException. The callers
     * of setAudioAsSound pass only these three values.
     */
    private String getSoundTypeName(int soundType) {
        String s = "";
        switch (soundType) {
            case 1:
                s = this.getString(R.string.ringtone);
                break;
            case 2:
                s = this.getString(R.string.notification_sound);
                break;
            case 4:
                s = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return s;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as telephony, so
     * only a device that reports no phone type returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from
     * resources instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.action.LOAD", (Uri) null, this, Audio273863_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273863_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist object travels through setCurrentPlaylist, not through the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.action.SAVE", (Uri) null, this, Audio273863_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273863_playlist.json");
        Audio273863_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Rebuilds the list from resources through the manager. The expander's playlist is handed over
     * through setCurrentPlaylist before startService, the resource ids travel as extras, and
     * SAVE_AFTER_EXPANDING asks the manager to save the result. Unlike PLAYLIST_LOADED, the
     * PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist. The spinner runs until
     * a reply arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio273863_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273863/playlist_757509_710560_273863";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio273863_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273863_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273863_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273863_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273863_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273863_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as all its
     * listeners and with the row layout; later calls swap the list into the existing adapter. It
     * then scrolls to the row saved by saveListState and settles a pending refresh.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio273863));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(0) opens this activity's private preference file, the same file
            // saveListState writes.
            SharedPreferences sp = this.getPreferences(0);
            if (sp != null) {
                int firstIndex = sp.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstIndex);
                }
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !matches): a stopped service always
                // starts track 0, and a paused one only when it is paused on a different list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    /**
     * The stored mode wins. REPEAT_MODE defaults to OFF, so with preferences available the result
     * is never null, and the playlist and service fallbacks run only when getSharedPreferences
     * returns null. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
        if (sp != null) {
            String s = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
        }

        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, this list, the indicator and the
     * REPEAT_MODE preference, which commit writes synchronously. A null or empty text, as the menu
     * path passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }

        this.updateRepeatIndicator(repeat);
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            this.showToast(text);
        }

    }

    /**
     * Same pattern for shuffle. This list's mode is set, and the list is reshuffled when shuffle
     * turns on. The service's list gets the same mode, the indicator and the PLAYLIST_MODE
     * preference are updated, and a toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            // The service's list is only reshuffled when it differs from the one just shuffled here.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffle);
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Ignores null or empty text. The single Toast is created short (length 0) on first use and
     * reused afterwards.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }

    }

    /**
     * True whenever the service's playlist matches this screen's, whether or not anything is
     * playing. It is false before the service connects and while this list is null. Prev, next,
     * the seek bar and every service broadcast depend on it.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            result = this.playlist.matches(this.audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Same rule as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default. The fallbacks
     * run only when preferences are unavailable, and an unknown stored name throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
        if (sp != null) {
            String s = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(s);
        }

        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when the layout manager reports -1
     * because no row is fully visible. With a playlist, it also stores the playback state and
     * current index, all in the activity's private preferences.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = 0;
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex != -1) {
                listIndex = firstVisibleIndex;
            }

            SharedPreferences sp = this.getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * statusText is updated before the view lookup, so the text is kept even when the layout has
     * no title view.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }

    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, the request is remembered, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also cancels any deferred request, so a reply that arrives before the menu is built keeps
     * the spinner off.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * A colour of -1 means textColor is derived from the primary colour of the toolbar_theme
     * attribute; otherwise the given colour is used. iconTint starts as textColor and becomes its
     * getInactiveColor value when the theme attribute exists. Play, pause, prev, next, the title
     * and both times get textColor, while shuffle and repeat get iconTint until their active mode
     * switches them to textColor.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = color;
        }

        this.iconTint = this.textColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.textColor);
        }
    }

    // Moves the newly loaded playlist's current track and state over from the service's playlist.
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                // By the time the receiver calls this method, this.playlist is already
                // newPlaylist. This test therefore asks whether the service holds an equal list,
                // and if so, the loaded current index is kept.
                if (!serviceList.isEqualTo((Object) this.playlist)) {
                    // A service list holding different tracks is left untouched, and the method
                    // returns before any handover.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service's list is at index 3, but the service's current item
                    // differs from that entry. The item is then searched in the new list, first as
                    // an object and then by URL, and if it is found at 5, the new current index
                    // becomes 5. The index is applied only when isValidIndex accepts it.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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

                // The playback state is copied whenever the service has a list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Unless the early return above was taken, the new playlist replaces the service's
            // list here, with queueIndex reset to 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.queueIndex = 0;
        }
    }

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        // cancel(true) also interrupts the old pass; the old task checks isCancelled on every loop
        // step.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // doInBackground reads the activity field, so it must be set before execute.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Background pass that reconciles the cache service with the playlist. Entries flagged as
     * cached whose file is gone are unflagged, and queued entries are downloaded when
     * auto-download is on. Stale PLAYING or STREAMING marks are reset to STOPPED, and the
     * service's current track is marked PLAYING, STREAMING or PAUSED. The result tells whether
     * anything changed, so onPostExecute knows whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273863 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean hasChanged;
            if (playlist != null && this.activity.cacheService != null) {
                // When isCacheAvailable returns false, the file check never runs and isFile stays
                // false, so every entry flagged as cached is unflagged.
                boolean expires = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used as the
                    // current item and isPlaylist is false. Every PLAYING or STREAMING mark is
                    // then reset, and the state-writing block at the end of the loop never runs.
                    AudioItem currentItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    hasChanged = false;

                    // isCancelled is checked on each step, so a cancel from startCacheSync or
                    // onStop ends the pass early.
                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isFile = false;
                                    if (expires && this.activity.cacheService != null && uri != null && uri.length() > 0) {
                                        String fileName = this.activity.cacheService.getStringValue(uri);
                                        if ((new File(fileName)).exists()) {
                                            isFile = true;
                                        }
                                    }

                                    if (!isFile) {
                                        this.activity.cacheService.putBoolean(uri, false);
                                        hasChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrent)) {
                                    this.activity.cacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }

                            // Runs whether or not the cache held an entry, so the current track
                            // always gets its state written; a service that is neither playing nor
                            // paused writes nothing.
                            if (isPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.cacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        hasChanged = true;
                                    } else {
                                        this.activity.cacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        hasChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    this.activity.cacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached-file check runs.
                    int n = playlist.size();
                    hasChanged = false;

                    for (int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).cached) {
                                boolean isFile = false;
                                if (expires && this.activity.cacheService != null && uri != null && uri.length() > 0) {
                                    String fileName = this.activity.cacheService.getStringValue(uri);
                                    if ((new File(fileName)).exists()) {
                                        isFile = true;
                                    }
                                }

                                if (!isFile) {
                                    this.activity.cacheService.putBoolean(uri, false);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }

                hasChanged = false;
            }

            // Boxed because the raw AsyncTask returns Object.
            return new Boolean(hasChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the rows redraw only when the pass was not cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object cacheDirty) {
            if (!this.isCancelled() && (Boolean) cacheDirty && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded list replaces this screen's list, takes
     * the stored shuffle and repeat modes, is synced with the service and is redrawn. NOT_LOADED
     * falls back to expansion, SAVED is ignored, and ERROR stops the spinner when it reports
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's list
                // with the old one. It is true when the service has no list or already held this
                // screen's list.
                boolean syncWithService = Audio273863.this.audioService != null
                        && (Audio273863.this.audioService.getPlaylist() == null || Audio273863.this.audioService.getPlaylist().matches(Audio273863.this.playlist));
                // Read before the swap and written onto the loaded list, so the stored preferences
                // override whatever modes the file carried.
                Playlist.RepeatMode repeat = Audio273863.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio273863.this.getPlaylistMode();
                Playlist loaded = Audio273863_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio273863.this.playlist = loaded;
                    Audio273863.this.playlist.repeatMode = repeat;
                    Audio273863.this.playlist.shuffleMode = shuffle;
                    Audio273863.this.syncPlaylist(Audio273863.this.playlist);
                    Audio273863.this.refreshList();
                    Audio273863.this.updateShuffleIndicator(Audio273863.this.getPlaylistMode());
                    Audio273863.this.updateRepeatIndicator(Audio273863.this.getRepeatMode());
                    // Writes the freshly loaded list back through the manager.
                    Audio273863.this.savePlaylist();
                    // syncPlaylist returns early when the service holds other tracks; this hands
                    // the list over anyway when the service had no list or held the old screen
                    // list.
                    if (syncWithService) {
                        Audio273863.this.audioService.setPlaylist(Audio273863.this.playlist);
                        Audio273863.this.audioService.queueIndex = 0;
                    }

                    Audio273863.this.updateSeekBar();
                    // Resumes the flashing time when the service is paused on this list.
                    if (Audio273863.this.audioService != null && Audio273863.this.isPlaylistPlaying() && Audio273863.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio273863.this.blinker != null) {
                        Audio273863.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy came back, so the list is rebuilt from resources.
                Audio273863.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without the save, the seek-bar update and the
                // blinker. The spinner stops even when no list came back.
                boolean syncWithService = Audio273863.this.audioService != null
                        && (Audio273863.this.audioService.getPlaylist() == null || Audio273863.this.audioService.getPlaylist().matches(Audio273863.this.playlist));
                Playlist.RepeatMode repeat = Audio273863.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio273863.this.getPlaylistMode();
                Playlist loaded = Audio273863_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio273863.this.playlist = loaded;
                    Audio273863.this.playlist.repeatMode = repeat;
                    Audio273863.this.playlist.shuffleMode = shuffle;
                    Audio273863.this.syncPlaylist(Audio273863.this.playlist);
                    Audio273863.this.refreshList();
                    Audio273863.this.updateShuffleIndicator(Audio273863.this.getPlaylistMode());
                    Audio273863.this.updateRepeatIndicator(Audio273863.this.getRepeatMode());
                    if (syncWithService) {
                        Audio273863.this.audioService.setPlaylist(Audio273863.this.playlist);
                        Audio273863.this.audioService.queueIndex = 0;
                    }
                }

                Audio273863.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app757509.Audio273863.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio273863.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; its onReceive only compares the action and
     * changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, and ignores every broadcast unless the service
     * holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a missing extra gives
                    // valueOf a null name, which throws.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: the title shows the service's now-playing text, the pause
                        // button appears, the blinker stops with the label left visible, and the
                        // bar and time reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(0);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Stopped: the bar and time reset, play is shown and blinking stops. The
                        // title is cleared unless it already shows the no-track text.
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
                                currentTimeView.setVisibility(0);
                            }

                            if (Audio273863.this.statusText != null && !Audio273863.this.statusText.equals(Audio273863.this.getString(R.string.no_track))) {
                                Audio273863.this.setTrackTitle("");
                            }
                            break;
                        // Playing rebuilds the bar, which also restarts the progress loop, while
                        // Paused shows play and starts the flashing time.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(0);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // After every state change, the rows redraw and a new cache pass records the
                    // new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    Audio273863.this.startCacheSync();
                } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    // Ignored while no bar is cached, for example after onStop has nulled it.
                    if (Audio273863.this.seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        Audio273863.this.seekBar.setProgress(seekPos);
                        Audio273863.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text shows the no-track string. A non-empty text is
                    // blanked while the service is stopped and the title shows something other
                    // than the no-track string; while the no-track string shows, the new text is
                    // used.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio273863.this.audioService != null && Audio273863.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio273863.this.statusText != null && !Audio273863.this.statusText.equals(Audio273863.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio273863.this.getString(R.string.no_track);
                    }

                    Audio273863.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio273863.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause is visible (0) only when isPlaying is true and
     * the service holds this list; otherwise play is shown, and the hidden one is set to 8 (GONE).
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * An active shuffle is tinted textColor and keeps its current drawable; SEQUENTIAL and any
     * other value reset the shuffle icon and use iconTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted textColor,
     * while OFF and other values show the plain repeat icon tinted iconTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeat) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Marks the index as current in this list. Only if the adapter has an item at that index and
     * the service is known, it hands the list to the service, resets queueIndex and auto-play, and
     * sends the play intent with the index. A null titleView lets updateSeekBar rewrite the title.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.queueIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            // When serviceBound is false, it binds again with the same intent; otherwise it
            // redraws the bar at once.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Rebuilds the bar from the service, enabled only while the service holds this list. With a
     * track loaded, max is the duration, the position and both times are shown ("0:00" for -1),
     * the title is filled when titleView is null, and the progress loop starts if playing. Each
     * call installs a fresh change listener and updates the play/pause pair.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // label follows the thumb in either case.
                        if (fromUser && Audio273863.this.audioService != null) {
                            if (Audio273863.this.isPlaylistPlaying()) {
                                Audio273863.this.audioService.seekTo(progress);
                            }

                            Audio273863.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which value; cancelling the
     * dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio273863_activity_title);
    }

    /**
     * Supplies R.layout.audio_main as the content view.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId = this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(menuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = this.getRepeatMode();
                int menuId;
                switch (repeat) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share is pinned to the bar with its icon, or removed when
     * shareVisible is false. The refresh item is kept and remembered only when needRefreshAction
     * is set, and a deferred spinner request is replayed now that the item exists. The base
     * overload receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share;
        if (this.shareVisible) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar actions. Unhandled items, and the shuffle choices, which leave result false,
     * also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share:
                result = true;
                String text = "";
                String trackTitle;
                // With a service track, the share text is "listening to" plus the now-playing
                // text, skipped when it is the no-track string, then a space and the URL for
                // remote items. Otherwise the playlist's current item is described. An empty
                // result falls back to the text from AppTitles.getTitle.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to,
                            AppTitles.getTitle(this, this.toolbarThemeId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                break;
            // Saves the scroll position, then forces a new expansion from resources.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                // Always answers with a toast and does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat choices apply only with a playlist; without one, result stays false and
            // the superclass gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the "listening to" text. Example: title "Song", artist "Ann", year "1999" and no
     * album give "Song (Ann, 1999)", followed by a space and the URL if showUrl() is true. Without
     * a title, the URL is used alone. A null item, or no title and no URL, gives an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // The URL is appended only when audioItem.isRemote() returns true.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.url;
                }
            } else {
                title = audioItem.url;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
            }
        }

        return title.length() == 0 ? "" : this.getString(R.string.listening_to, title);
    }

    /**
     * Called with a lookup result or the empty info. It clears the task and the pending item at
     * once, then on the UI thread closes progress dialog 3, fills the info fields and opens dialog
     * 2. Artist, album and year are always emptied, so their rows stay hidden.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio273863.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Compared by reference with TrackInfo2.empty(), so only the instance it
                    // returns counts as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String text = info.getSongTitle();
                        // Example: item title "A" and song title "B" give "A", two line
                        // separators, then "B"; an empty song title leaves just "A".
                        if (text.length() > 0) {
                            Audio273863.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + text;
                        } else {
                            Audio273863.this.trackInfoTitle = audioItem.title;
                        }

                        StringBuilder slb = new StringBuilder();
                        // Builds five lines: online or offline, current and unique listeners,
                        // peak, maximum, and bitrate.
                        slb.append(info.online != 0 ? Audio273863.this.getString(R.string.metadata_status_online) : Audio273863.this.getString(R.string.metadata_status_offline)).append(lineSeparator).append(Audio273863.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator).append(Audio273863.this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator).append(Audio273863.this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator).append(Audio273863.this.getString(R.string.metadata_bitrate, info.bitrate));
                        Audio273863.this.trackInfoShoutcast = slb.toString();
                    } else {
                        Audio273863.this.trackInfoTitle = audioItem.title;
                        Audio273863.this.trackInfoShoutcast = "";
                    }

                    Audio273863.this.trackInfoArtist = "";
                    Audio273863.this.trackInfoAlbum = "";
                    Audio273863.this.trackInfoYear = "";
                    Audio273863.this.trackInfoDescription = audioItem.description;
                    Audio273863.this.trackInfoScrollY = 0;
                    Audio273863.this.showingTrackInfo = true;
                    Audio273863.this.showDialog(2);
                    Audio273863.this.isNewBadHtml(audioItem.url);
                }
            });
        }

    }

    /**
     * Id 2 builds the info dialog around a freshly inflated trackInfoView, and its OK button and
     * cancel both clear showingTrackInfo. Id 3 is an indeterminate progress dialog. When a lookup
     * is running, cancelling dialog 3 stops the lookup and removes the dialog so it is rebuilt
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio273863.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio273863.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio273863.this.trackInfoTask != null) {
                            Audio273863.this.trackInfoTask.cancel(true);
                            Audio273863.this.trackInfoTask = null;
                            Audio273863.this.gettingTrackInfoItem = null;
                            Audio273863.this.removeDialog(3);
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
     * For dialog 2, each section (artist, album, year, trackInfoShoutcast, description) is shown
     * with its heading and divider when its text is non-empty, and hidden (8 is GONE) otherwise. A
     * missing title shows track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the saved offset is applied after the dialog lays out
                            // its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio273863.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup. Live streams use HtmlFetchTask, assets use
            // AssetMetadataTask, and other URLs use RemoteTrackInfoTask. Without an item, a toast is
            // shown instead.
            final AudioItem gtiItem = this.gettingTrackInfoItem;
            if (gtiItem != null) {
                if (gtiItem.type.isLive()) {
                    // A live stream is fetched only if its URL differs from the last one that gave
                    // no info; otherwise the empty info is shown straight away.
                    if (this.isNewBadHtml(gtiItem.url)) {
                        this.gettingTrackInfoItem = gtiItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 info) {
                                // Remembers this URL, so the next request for it skips the fetch.
                                if (info == null || info == TrackInfo2.empty()) {
                                    Audio273863.this.lastBadHtml = gtiItem.url;
                                }

                                Audio273863.this.showTrackInfoDialog(gtiItem, info);
                            }
                        };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{gtiItem.url});
                    } else {
                        this.showTrackInfoDialog(gtiItem, TrackInfo2.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = gtiItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 info) {
                            Audio273863.this.showTrackInfoDialog(gtiItem, info);
                        }
                    };
                    if (gtiItem.isAsset()) {
                        AssetMetadataTask mdLoader = new AssetMetadataTask(callback);
                        this.trackInfoTask = mdLoader;
                        try {
                            String url = gtiItem.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "audio" and url "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            mdLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio273863.this.showTrackInfoDialog(gtiItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{gtiItem.url});
                    }
                }
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio273863.this.showToast(Audio273863.this.getString(R.string.unable_to_get_track_info));
                    }
                });
            }
        }

    }

    /**
     * Returns false for null and true when the URL differs from lastBadHtml. Example: with
     * lastBadHtml null, any non-null URL counts as new; after a failed lookup for URL U, U returns
     * false until another URL fails.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Writes the keys that onCreate reads. The info dialog's scroll offset is taken from its live
     * view first, so the rebuilt dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        // The key spelling must match the one read in onCreate.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
