/*
 * Shows one audio playlist in a RecyclerView with transport controls, and keeps that list in step
 * with a bound AudioService, which plays the tracks, and an AudioCacheService, which records
 * downloaded copies. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by Audio273893_PlaylistManager and handed back through that
 * manager's static current playlist plus a broadcast. onStart binds both services and registers
 * three receivers, and onStop saves the list and undoes those bindings and registrations. Playback
 * commands go to the service as started intents. State comes back as broadcasts that redraw the
 * seek bar, the buttons and the rows, and after each change a CacheSyncTask rewrites the cache
 * state of each row. Context-menu actions cover playing, downloading, sharing, track-info dialogs,
 * and setting a track as a ringtone after the write-settings and storage permission steps.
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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own View.OnClickListener and its own adapter click and menu listener.
 * refreshTrackList passes this instance to PlaylistAdapter for both listener roles, and onCreate
 * registers it on each transport and indicator button that the inflated layout contains.
 */
public class Audio273893 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This is the list shown on screen. After onServiceConnected or copyPlaylistState it can be
     * the same object the AudioService holds, and then changes to its index, modes or order are
     * seen on both sides.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Between onStop and
     * the next connection it still refers to the instance from the earlier binding, so every use
     * checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Receivers are created and registered in onStart, then unregistered and set back to null in
     * onStop. The null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * These starting colors are used by the buttons and indicators only until applyThemeColors
     * replaces them from the toolbar theme or from the toolbar swatch.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound is set by onServiceConnected, and bindRequested marks a bindService call whose
     * connection has not arrived yet. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a pending bind is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private static boolean defaultOn = true;
    /**
     * Feature switches read by onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu.
     * With these values the track context menu offers Track info and Share, and the options menu
     * keeps its share action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Content and state of the track-info dialog (id 2). showTrackInfo fills these fields and
     * onPrepareDialog copies them into the dialog views. onSaveInstanceState writes each of them
     * to the bundle and onCreate reads them back, so an open dialog comes back after re-creation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Holds the URL of the last live item whose page fetch returned null. isNewBadHtml compares
     * against it, so the same failing URL is not fetched again. It is written in the HtmlFetchTask
     * listener and carried through the bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The fetch that is running for the progress dialog. The dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. While it is non-null, progress dialog 3 is meant to be
     * up. It is parcelled into the bundle, so after re-creation onPrepareDialog for id 3 starts
     * the fetch again.
     */
    AudioItem gettingTrackInfoItem;
    String trackInfoShoutcast;
    /**
     * Passed to AppTitles.getTitle to build the share text when no track text could be made.
     */
    int fallbackTextId = -1;
    private boolean blinkOn = false;
    private CacheSyncTask cacheSyncTask;

    /**
     * A single static instance shared by every Audio273893 object. isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    private CacheSession pendingTask;
    /**
     * playlistExpandable is true when Playlist.isExpandable says the resource arrays have to go
     * through the manager, and it switches the load, save, refresh and restart paths on.
     * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady holds a
     * spinner start until that menu exists. All three are saved in the bundle.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean instanceRetained;
    /**
     * This is null until onCreateOptionsMenu runs, and it stays null when the refresh item was
     * removed. Both spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private boolean pendingAutoPlay;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and restored in onCreate,
     * and AudioServiceReceiver compares it with the no_track string before it blanks the title.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills its
     * children, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The permission request waiting for an answer, with -1 meaning none. pendingRequestCode holds
     * the context-menu group (1 to 3), and pendingRingtoneType holds the track index passed in,
     * not a ringtone type. They live in fields because the permission dialog, the system prompt
     * and the settings screen each answer in a separate callback.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. The download, cancel, rewind and delete actions call it
     * directly when it is set, and otherwise most of them fall back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * The handler is created while the activity object is constructed on the main thread, so
     * runnables posted to it run on the UI thread. showTrackInfo and onPrepareDialog use it to
     * change dialogs after a task finishes.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio273893_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio" ;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273893_activity_title);

        // The control bar is a ViewStub that is swapped for the music_controls layout here.
        // View.NO_ID lets the inflated root keep the id its own layout gives it. This runs before
        // the button lookups below, so those lookups also see the views from that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Lazy lookup: the field is found once and then reused, and updatePlayPauseButtons repeats
        // the same null-then-find pattern. Every button is optional, so a layout without one
        // simply gets no listener for it.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several other methods, so
        // audio_main has to contain R.id.recycler. setHasFixedSize tells RecyclerView that changes
        // to the content do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This flag is true when the track-info dialog was showing or a fetch was pending before
        // re-creation. In that case the playlist load below is asked for a maximum age of 0
        // instead of one day.
        boolean retainedConfigOrNonConfigmatches = false;
        // Restores the dialog fields and the spinner and menu flags written by
        // onSaveInstanceState. A restored statusText is pushed to the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            retainedConfigOrNonConfigmatches = showingTrackInfo;
            if (gettingTrackInfoItem != null) {
                retainedConfigOrNonConfigmatches = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // pendingAutoPlay starts out false here. refreshTrackList and onServiceConnected act on it
        // only when it is true.
        pendingAutoPlay = false;

        // There are three paths. If the manager is idle and the playlist is expandable, the
        // manager is asked to load the saved JSON and the result arrives by broadcast. If the
        // manager is idle and the list is not expandable, the playlist is built from the resource
        // arrays and shown at once. If the manager is busy, playlist stays null until its
        // broadcast arrives, and the spinner restarts when it is expanding.
        if (!Audio273893_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273893_track_types, R.array.Audio273893_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 24*60*60*1000 = 86,400,000 ms, which is one day. A
                // re-creation with the info dialog open or a fetch pending passes 0.
                loadPlaylistIfStale(showingTrackInfo || retainedConfigOrNonConfigmatches ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // The storage key and the owner class name tie this playlist to this screen, and
                // expandPlaylist builds its starting playlist with the same key. The shuffle and
                // repeat modes come from the shared preferences, not from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio273893/playlist_757509_710560_273893";
                builder = builder.withResources(
                        this,
                        R.array.Audio273893_track_files,
                        R.array.Audio273893_track_titles,
                        R.array.Audio273893_track_descriptions,
                        R.array.Audio273893_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else {
            // When a bundle exists, playlistExpandable and needRefreshAction were already restored
            // from it above, so only a fresh start computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273893_track_types, R.array.Audio273893_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio273893_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream that
        // the service plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the accent color from the toolbar theme.
        // onToolbarSwatchReady colors the controls again once a swatch is known.
        applyThemeColors(-1);
    }

    /**
     * Asks Audio273893_PlaylistManager to load the playlist JSON named below, with maxAge given in
     * milliseconds. PlaylistManagerReceiver handles the outcome: on PLAYLIST_LOADED it takes the
     * manager's current playlist, and on PLAYLIST_NOT_LOADED it falls back to expandPlaylist. That
     * receiver is registered only between onStart and onStop.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.action.LOAD", null,
                this, Audio273893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273893_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // grant is checked again through canWriteSettings rather than read from resultCode. When
        // access was granted, the saved group and track go on to the storage-permission step; when
        // it was refused, the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Moves the playlist cursor to trackIndex, then starts that track in the service. Nothing
     * plays when the adapter has no item at that index or the service has not connected yet. The
     * service gets the whole playlist with queueIndex 0 and autoplay off, and the index travels in
     * TRACK_INDEX on a started intent, which keeps the service running after an unbind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);
                this.startService(serviceIntent);
                // updateSeekBar sets the title only while this field is null. Clearing it makes
                // the next updateSeekBar call fetch the new now-playing text from the service.
                trackTitleView = null;
                // After a lost connection, audioService is still set but serviceBound is false, so
                // the service is bound again with the same intent. Otherwise the seek bar is
                // refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Every button ends up here and is told apart by its view id. Play, pause and stop need a
        // connected service and only send intents. Prev and next drive the service when it holds
        // this playlist; when it holds another list or none, they only move the local cursor and
        // redraw the rows.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts it at the playlist's current
                    // index, or at 0 when there is no playlist, with PLAYER_TYPE 0.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // isPlaylistPlaying returns true only when audioService is non-null, so
                // audioService can be dereferenced safely in this branch.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. setPlaylistMode saves the new mode and shows the toast text.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is
                // saved and announced by a toast.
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
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the item goes to the superclass instead
        // of being handled here.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Groups 1 to 3 (ringtone, notification, alarm) share one flow. With write-settings access
        // they go straight to the storage-permission step; without it they explain and open the
        // system settings screen first. The group number travels on as the request code and the
        // item id as the track index.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(1, itemId);
                }
                else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(2, itemId);
                }
                else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(3, itemId);
                }
                else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;
        case 4:
            // Share sends plain text built from the item. buildNowPlayingText returns "" for an
            // item with neither title nor URL, and the app title from AppTitles then fills the
            // listening_to text. ACTION_SEND is started directly, without a chooser.
            if (shareContextEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String trackText = buildNowPlayingText(audioItem);
                        if (trackText.length() == 0) {
                            trackText = getString(R.string.listening_to, AppTitles.getTitle(this, fallbackTextId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6:
            // The chosen item is stored and progress dialog 3 is shown. onPrepareDialog for id 3
            // picks the item up and starts the fetch, and showTrackInfo later swaps the progress
            // dialog for dialog 2.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 11:
            // Groups 11 and 12 download an item that is downloadable and not live, with autoplay
            // and without it. A bound cache service is called directly; otherwise a DOWNLOAD
            // intent starts AudioCacheService with the same autoplay choice in its extra.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, true);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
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
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url, false, false);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs the bound cache service. Unlike download and delete, it has no
            // intent fallback.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.url);
                }
            }
            break;
        case 14:
            // Groups 14 and 15 both play the chosen track.
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 15:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause (group 16) and stop (group 17) apply only when the service holds this playlist
            // and the chosen row is its current track. On any other row these choices do nothing.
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
            // Group 18 stores 0 under the track's URI in the cache service. When the row is the
            // service's current track on this list, it also seeks playback to 0. Without the cache
            // service only the current-track case has any effect. The rows are redrawn whenever
            // something changed.
            if (audioService != null && playlist != null) {
                boolean updated;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.putInt(playlist.getUri(itemId), 0);
                    }
                    updated = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.putInt(playlist.getUri(itemId), 0);
                    updated = true;
                }
                else {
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
            // Deletes the cached copy, either directly through the bound cache service or by
            // starting it with a DELETE intent.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.url);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every handled group, including one whose feature switch was off, reports the item as
        // consumed.
        return true;
    }

    /**
     * This is the second permission step. The request code and track are stored first, because
     * onRequestPermissionsResult receives only the request code and must find the track again. A
     * checkSelfPermission result other than 0 (PERMISSION_GRANTED) leads to a rationale dialog or
     * the system prompt. When access is already granted, the ringtone is set at once and the pair
     * is cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // which is the dialog button constant. showPermissionDialog gives
                                // this listener to both buttons, so BUTTON_NEGATIVE or any other
                                // value drops the pending pair. BUTTON_POSITIVE requests the
                                // permission with the stored request code, which lets
                                // onRequestPermissionsResult route the answer.
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio273893.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Audio273893.this.pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            // Mapping: group 1 gives type 1 (ringtone), group 2 gives type 2 (notification sound)
            // and group 3 gives type 4 (alarm sound). These are the values getRingtoneTypeName
            // names.
            switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * This is the first permission step, for the system write-settings access. The pair is stored
     * before the dialog opens. OK opens the MANAGE_WRITE_SETTINGS screen for this package with
     * request code 50, and onActivityResult resumes from the stored pair. Cancel, back or any
     * other button clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                            Audio273893.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing with
     * back or a touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Runs the final checks before the job is handed to SetRingtoneService. External storage must
     * be in the mounted state, a playlist must exist, the index must be valid, the track must not
     * be live, and a ringtone (type 1) also needs telephony. Each failed check shows its own
     * toast. The service receives the item, the playlist folder and the type as extras.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4. setRingtone is reached only with these values from
     * requestStoragePermissionAndSet and onRequestPermissionsResult, so the exception is not
     * thrown on those paths.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
        case 1:
            name = getString(R.string.ringtone);
            break;
        case 2:
            name = getString(R.string.notification_sound);
            break;
        case 4:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. On older versions the check is skipped and
        // access is treated as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as having telephony. Otherwise PHONE_TYPE_NONE, as on a
        // device without a phone radio, counts as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The options menu may not exist yet, for example when onCreate calls this before
     * onCreateOptionsMenu. In that case the flag asks onCreateOptionsMenu to start the spinner,
     * which it does by expanding the refresh item's action view.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even when there is no menu, so a later onCreateOptionsMenu does not
     * start a spinner for work that has already finished.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the context-menu groups sent by requestStoragePermissionAndSet.
        // A grant (0) in the first slot sets the stored track with type 1, 2 or 4. An empty
        // grantResults array, which the system delivers when the request is interrupted, is
        // treated as a refusal.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setRingtone(pendingRingtoneType, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setRingtone(pendingRingtoneType, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                setRingtone(pendingRingtoneType, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared after every result, including request codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set to true when the instance is retained across a configuration change, and reset to
        // false in onPause.
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            // The inflated view is kept in a field so that onPrepareDialog can fill its children
            // and onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK and cancel both clear showingTrackInfo. After that,
                            // onSaveInstanceState stops saving the scroll position, and a
                            // re-creation no longer asks for a maximum age of 0.
                            Audio273893.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            Audio273893.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Backing out of the progress dialog cancels the running fetch, forgets the item and
            // drops the cached dialog through removeDialog. When no task has started yet, only the
            // dialog's own dismissal happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded. A spinner start that
        // was requested before the menu existed is carried out here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending info fetch, forgets its item, and drops the service reference that
        // onStop left in place.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Passes the playlist itself through the manager's static setCurrentPlaylist, not through the
     * intent, which only names the JSON file. Loading and expanding use the same file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.action.SAVE", null,
                this, Audio273893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273893_playlist.json");
        Audio273893_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Despite its name this does not test playback. It is true whenever a service is connected and
     * its playlist matches this one, including while paused or stopped. AudioServiceReceiver,
     * updateSeekBar and the prev and next buttons use it to ignore a service that is busy with
     * another list.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if ((audioService != null)
            && (playlist != null)
            && playlist.matches(audioService.getPlaylist()))
        {
            playing = true;
        }
        return playing;
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved with
     * the instance state. The view is looked up again after onStop or playTrack clears the cached
     * field.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The same lazy lookup as setTrackTitle. onStop does not clear this field.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Flashes the elapsed-time text while playback is paused by flipping its visibility on each
     * tick. Starting from blinkOn false, the first tick hides the text and the next shows it. It
     * starts on the Paused state and stops on the other states and in onStop, and each stop forces
     * the text visible again.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public void run() {
            if (Audio273893.this.currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Rebuilds the seek bar from the service, looking the bar up on every call because onStop
     * clears the field. The bar is enabled only while the service holds this playlist. Its maximum
     * is the duration, an unknown position (-1) shows 0:00, and while the service is playing
     * progressUpdater is scheduled one second later. The method also installs the drag listener
     * and updates the play and pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only while the cached title view is
                    // null, which playTrack and onStop arrange.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // One second later, progressUpdater refreshes the position and keeps
                        // rescheduling itself while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Each call installs a fresh listener in place of the old one. Only drags by the
                // user seek, and only when the service holds this playlist, but the time text
                // follows the drag whenever a service is connected. Seeking happens on every
                // progress step of the drag, not on release.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service or another playlist in the service, the bar is disabled and
                // keeps whatever progress it had.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A position ticker that re-posts itself on the seek bar every 1000 ms while the service is
     * playing. The chain ends when playback stops, or when onStop has set seekBar to null, because
     * nothing is posted again after that. A position of -1 writes 0:00 as the elapsed time.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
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

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the service reports playing
     * and holds this playlist, and play shows otherwise. Example: while another screen's list
     * plays, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing;
        if (showPause) {
            showPause = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the AudioService broadcasts registered in onStart. Every broadcast is ignored unless
     * the service's playlist matches this one, so playback started from another list leaves this
     * screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // STATE must be the exact name of a PlaybackState constant, because valueOf
                    // throws on a null or unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                    switch (playbackState) {
                    // Preparing refreshes the title, shows the pause button early, stops the
                    // blinking and resets the position to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing lets updateSeekBar read the duration and start the position
                        // ticker.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // Stopped resets the bar and the time and shows play. The title is cleared
                        // unless it already shows the no_track text, so a real title is removed
                        // while the placeholder stays.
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
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts flashing the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // Whatever the new state, the rows are redrawn and a fresh cache sync brings
                    // their cache states in line with the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when it is absent.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Example: an empty text shows no_track. A non-empty text that arrives while
                    // the service is stopped and the title holds a real title becomes "", so the
                    // title stays blank after a stop. When the title already shows no_track, the
                    // new text is shown.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch. TRACK_CHANGED matches no branch and leaves
                    // the screen unchanged. A non-null message replaces the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's static
     * current playlist, apply the saved shuffle and repeat modes again, carry the service position
     * over through copyPlaylistState and refresh the list. NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed against the old playlist, before the field is replaced
                // below. It is true when the service holds no playlist or held the one this screen
                // showed.
                boolean updateService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio273893_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved preferences override whatever shuffle and repeat modes were stored
                    // in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    copyPlaylistState(Audio273893.this, playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once, carrying the modes from the
                    // preferences.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    // With the new list in place, the seek bar is rebuilt, and flashing resumes
                    // when the service is paused on this playlist.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio273893_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    copyPlaylistState(Audio273893.this, playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The spinner stops even when the manager offered no playlist.
                stopRefreshSpinner();
            }
            else if (!"com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and PLAYLIST_SAVED matches none. STATUS is
                // parsed with valueOf, which throws on an unknown name. Only ERROR_EXPANDING has
                // an effect here.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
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

    /**
     * The first call creates the adapter with this activity as both listeners and with the row
     * layout; later calls only swap in the playlist. Each call restores the scroll position that
     * saveListState saved as listIndex.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273893));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play starts when the service is stopped, or
                // when it is paused on another playlist. Example: a service paused on this very
                // playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list, saves it under PLAYLIST_MODE with a
     * synchronous commit, updates the indicator, and shows the message when it is non-empty.
     * SHUFFLE shuffles again on every call.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled unless hasSameOrder reports that it already
                // matches this list's order. When this screen has no playlist, the service's list
                // is always shuffled.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the inactive tint. SHUFFLE keeps the current icon and
     * switches it to the accent color. Any other value is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The saved PLAYLIST_MODE preference decides the mode, and with no saved value the default is
     * SEQUENTIAL. The stored text must be a ShuffleMode constant name, because valueOf throws on
     * anything else. The fallbacks to the playlist or the service below apply only when no mode
     * came from the preferences.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Works like getPlaylistMode, reading REPEAT_MODE with OFF as the default. The stored name
     * must be a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
     * Sets the mode on the service and on this list separately, because the two can be different
     * objects. Then it updates the indicator, commits REPEAT_MODE and shows the message when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF draws the repeat icon in the inactive tint, and ONE_TRACK draws the repeat-one icon in
     * the accent color. ALL_TRACKS draws the repeat icon in the accent color, because the second
     * setColorFilter call replaces the colorPrimary filter set just before it. Any other value is
     * drawn like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Starts a full expansion from the four resource arrays. A starting playlist with the same
     * storage key, modes and owner is stored through setCurrentPlaylist first, and
     * SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file. The spinner
     * runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio273893_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio273893/playlist_757509_710560_273893";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio273893_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273893_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273893_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273893_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273893_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273893_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Completes the binds made in onStart and playTrack, taking the service from the binder's
     * serviceRef. After the seek bar and the flashing state are restored, the two playlists are
     * reconciled. An empty service gets this list, a matching one replaces this list so both sides
     * share one object, and a service holding a different list is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder){
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.matches(servicePlaylist)) {
                        // Once the service's object is adopted, index, state and order changes
                        // made by the service show up in the rows. The adapter is pointed at that
                        // object too.
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending auto-play is served as soon as the service is available, starting from
                // track 0.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are redrawn from the saved preferences, whichever list the service
            // kept.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared and audioService stays set. playTrack then sees
            // serviceBound false and binds again.
            serviceBound = false;
        }
    };

    /**
     * Selects this screen's cache file in the service, then runs a cache sync so the rows show
     * their cached state. A disconnect clears the flag and pendingTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.switchCache("Audio273893_cache.dat");
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * With swatchColor -1, the accent becomes the toolbar_theme primary color when that attribute
     * resolves, and otherwise it is left unchanged. The tint is ThemeUtils.getInactiveColor of the
     * accent, or the accent itself when there is no toolbar theme. Transport buttons, the title
     * and the times take the accent color. Shuffle and repeat take the tint whatever their mode,
     * and onToolbarSwatchReady redraws them by mode afterwards.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        }
        else {
            accentColor = swatchColor;
        }
        tintColor = accentColor;
        int styleResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleResId), accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved here, and not while the manager reports a save or an
        // expansion in progress.
        if (playlistExpandable) {
            if (!Audio273893_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling the sync makes its loop stop at the next item and skips its redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // bindRequested covers a bind whose onServiceConnected has not arrived yet. Unbinding in
        // that case too keeps the connection from outliving the stop.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // The cached views are cleared and found again after a restart. Clearing seekBar also ends
        // the progressUpdater chain at its next tick.
        trackTitleView = null;
        seekBar = null;

        // The blink timer stops here; onServiceConnected starts it again if playback is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Collapses the spinner and clears the start flag, so a menu built after the restart does
        // not show the spinner.
        stopRefreshSpinner();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and the playlist cursor every time the activity leaves the
        // foreground.
        saveListState();
        instanceRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before the bind, so onStop unbinds even if the connection has not
        // arrived by then.
        if (!this.serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns whether the bind was started. Storing that result means a failed
            // bind is tried again on the next onStart, and onStop unbinds only a bind that
            // actually began.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app757509.Audio273893.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // audioService is not cleared in onStop, so on a restart this call uses the service from
        // the earlier binding until onServiceConnected replaces it.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are handled here. Manager status EXPANDED expands the list
        // again, and status SAVED reloads it with a one-day maximum age. Any other status leaves
        // the current list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio273893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24*60*60*1000);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items in the shuffle and repeat submenus that match the saved modes, so
        // the menu opens showing the current state.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                MenuItem shuffleItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = 0;
                switch (repeatMode) {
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
                    break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // Shuffle items pass a null message, so no toast appears. handled stays false, so the item
        // also goes on to the superclass.
        if ((itemId == R.id.shuffle_mode_off) || (itemId == R.id.shuffle_mode_on)) {
            setPlaylistMode(itemId == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if ((itemId == R.id.repeat_mode_all) || (itemId == R.id.repeat_mode_single) || (itemId == R.id.repeat_mode_off)) {
            Playlist.RepeatMode repeatMode = null;
            if (itemId == R.id.repeat_mode_all) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            }
            else if (itemId == R.id.repeat_mode_single) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
            }
            else if (itemId == R.id.repeat_mode_off) {
                repeatMode = Playlist.RepeatMode.OFF;
            }
            // The repeat mode is applied only when a playlist exists; otherwise the item falls
            // through to the superclass.
            if (repeatMode != null) {
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
        }
        else if (itemId == R.id.goto_current_track) {
            // The goto_current_track item only shows the no_current_track toast.
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                this.startService(serviceIntent);
            }
        }
        else if (itemId == R.id.share) {
            handled = true;
            // Example: a service playing "Song" from a remote item at URL u gives
            // listening_to("Song"), a space, then u. A now-playing name equal to no_track is
            // skipped. Without a service track, the playlist's current item goes through
            // buildNowPlayingText, and an empty result falls back to the app title.
            String trackText = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.url;
                }
            }
            else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackText = this.buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to, AppTitles.getTitle(this, fallbackTextId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(intent);
        }
        else if (itemId == R.id.refresh) {
            // Refresh saves the scroll position first, then expands the playlist again from the
            // resources.
            handled = true;
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * A single Toast is reused, so a quick series of mode changes updates the text of one toast
     * instead of showing a separate toast for each tap.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * on an empty list, and that is stored as 0. The playlist's playback state and current index
     * are also stored in the activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1) {
                trackIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item of a pending fetch is written only when one exists. onCreate then reads null
        // and does not restart the fetch.
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise no
        // TrackInfoScrollY is written, and onCreate reads its default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)"; an
     * album alone gives "Song (Album)". A URL item gets its URI after one space. An empty title
     * falls back to the bare URI without these parts. A non-empty result is wrapped in the
     * listening_to format; a null item gives "".
     */
    private String buildNowPlayingText(AudioItem activeTrack) {
        String retVal = "";

        if (activeTrack != null) {
            retVal = activeTrack.title;
            if ((retVal == null) || (retVal.length() == 0)) {
                String title = activeTrack.url;
                if ((title != null) && (title.length() > 0)) {
                    retVal = activeTrack.url;
                } else {
                    retVal = "";
                }
            }
            else {
                String artist = activeTrack.artist;
                String album = activeTrack.album;
                String year = activeTrack.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example with all three parts: "Song (Band, Album, 1999)". A year alone gives
                // "Song (1999)", and with none of them the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    retVal = retVal + " (";
                    if (hasArtist) {
                        retVal = retVal + artist;
                        if (hasAlbum) {
                            retVal = retVal + ", " + album;
                        }
                        if (hasYear) {
                            retVal = retVal + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        retVal = retVal + album;
                        if (hasYear) {
                            retVal = retVal + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        retVal = retVal + year;
                    }
                    retVal += ")";
                }
                if (activeTrack.isRemote()) {
                    if (retVal.length() > 0) {
                        retVal += " ";
                    }
                    retVal += activeTrack.url;
                }
            }
        }
        else {
            retVal = "";
        }
        retVal = retVal.length() == 0 ? "" : this.getString(R.string.listening_to, retVal);
        return retVal;
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadHtml. A null URL counts as
     * already failed, so onPrepareDialog shows empty info without fetching.
     */
    private boolean isNewBadHtml(String uri) {
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Handles a task result. The task and item references are cleared at once, so the cancel paths
     * no longer reach the finished task. The dialog work is posted to the main-thread handler: the
     * progress dialog is removed, the info fields are filled and dialog 2 is shown, and
     * onPrepareDialog copies the fields into its views.
     */
    private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem item = audioItem;
            final TrackInfo2 info = trackInfo;
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: an item titled "Radio One" with the song title "Artist - Song"
                        // gives "Radio One", two line separators, then "Artist - Song". The
                        // status, listener counts, peak, maximum and bitrate each go on their own
                        // line of trackInfoShoutcast.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    // The description comes from the playlist item, and scrolling starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled before each time it is shown. Each of the five sections (artist,
        // album, year, trackInfoShoutcast, description) shows its heading, divider and text only
        // when its field is non-empty, and the title falls back to track_has_no_title.
        switch (id) {
        case 2:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading;
                    View line;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out. A scrollTo made before layout would have no
                                // content height to scroll within.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, Audio273893.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case 3:
            // The fetch for gettingTrackInfoItem starts each time the progress dialog is prepared,
            // including after re-creation, when the item came back from the bundle. Live items
            // fetch a page unless their URL already failed, and other items read metadata from an
            // asset or a remote URL. Every route ends in showTrackInfo.
            if (gettingTrackInfoItem != null) {
                final AudioItem item = gettingTrackInfoItem;
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Listener completionHandler = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackInfo2 info) {
                                if (info != null) {
                                    showTrackInfo(item, info);
                                }
                                else {
                                    // A null result records the URL as failed, so the next request
                                    // for it skips the fetch. Empty info is shown in the meantime.
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            }
                        };
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(completionHandler);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    TrackInfoTask.Listener completionHandler = new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetFileDescriptor afd = null;
                        AssetMetadataTask metadataLoader = new AssetMetadataTask(completionHandler);
                        trackInfoTask = metadataLoader;

                        try {
                            String fileName = item.url;
                            // Example: folder "music" and url "a.mp3" open the asset
                            // "music/a.mp3". With no folder, or an empty one, the url alone is
                            // used as the asset path.
                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            afd = getAssets().openFd(fileName);
                            metadataLoader.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and empty info
                            // is shown through the handler, so dialog 2 still appears.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                final AudioItem failedItem = item;
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(failedItem, TrackInfo2
                                                .empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask metadataLoader = new RemoteTrackInfoTask(completionHandler);
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{item.url});
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed on a later turn of the
                // main thread, after this preparation has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control-bar background as it is; otherwise the bar takes the
        // swatch color. textColor becomes the accent color, or the theme default when it is -1.
        // The indicators are then redrawn by mode, because applyThemeColors tinted both of them as
        // inactive.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Runs in the background and brings each row's cache entry in line with the files on disk and
     * with the service. activity must be set before execute, which startCacheSync does. The
     * Boolean result says whether any entry changed, and onPostExecute then redraws the rows
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273893 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateListAdapter = (Boolean) result;
            if (!isCancelled() && updateListAdapter && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean updateAdapter = false;
            // The pass needs both a playlist and a bound cache service, and otherwise returns
            // false. Note the pairing: autoDownloadEnabled holds CacheSettings.isCacheAvailable(),
            // and autoQueueEnabled holds CacheSettings.isAutoDownloadEnabled().
            if ((playlist != null) && (this.activity.audioCacheService != null)) {
                boolean autoDownloadEnabled = CacheSettings.isCacheAvailable();
                boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean serviceLooksAtMe;
                    AudioItem serviceAudioItem;
                    serviceLooksAtMe = playlist.matches(audioService.getPlaylist());
                    // When the service holds another list, serviceLooksAtMe is false. Then no row
                    // counts as the playing one, and any PLAYING or STREAMING entry is reset
                    // below.
                    if (serviceLooksAtMe) {
                        serviceAudioItem = audioService.getCurrentItem();
                    }
                    else {
                        serviceAudioItem = AudioItem.empty();
                    }
                    int trackCount = playlist.size();
                    // isCancelled is checked before each item, so a cancel from startCacheSync or
                    // onStop ends the walk early.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean lookingAtServiceItem = item.matches(serviceAudioItem);
                            if (this.activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                // A cached entry stays cached only when isCacheAvailable() is true
                                // and the path stored under its key exists on disk. Otherwise its
                                // flag is set false and the rows are marked for a redraw.
                                if (cacheItem.cached) {
                                    boolean autoDownload = false;
                                    boolean uriExists = false;
                                    if (autoDownloadEnabled) {
                                        if ((this.activity.audioCacheService != null) && (key != null) && (key.length() > 0)) {
                                            String fileUri = this.activity.audioCacheService.getStringValue(key);
                                            File file = new File(fileUri);
                                            if (file.exists()) {
                                                uriExists = true;
                                            }
                                        }
                                        if (uriExists) {
                                            autoDownload = true;
                                        }
                                    }
                                    if (!autoDownload) {
                                        this.activity.audioCacheService.putBoolean(key, false);
                                        updateAdapter = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded when isAutoDownloadEnabled() is
                                // true and the item is downloadable and not live. Otherwise,
                                // PLAYING or STREAMING entries that are not the service's current
                                // track on this list become STOPPED.
                                if (autoQueueEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                    {
                                        if (!lookingAtServiceItem || !serviceLooksAtMe) {
                                            this.activity.audioCacheService.putType(key, CacheItem.CacheState.STOPPED);
                                            updateAdapter = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track on this list becomes STREAMING or
                            // PLAYING while it plays, chosen by isStreaming, or PAUSED while it is
                            // paused. Example: with three rows, where row 1 streams in the service
                            // and row 2 still holds PLAYING from earlier, row 1 becomes STREAMING,
                            // row 2 becomes STOPPED, and the result is true.
                            if (lookingAtServiceItem && serviceLooksAtMe) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.audioCacheService.putType(key, CacheItem.CacheState.STREAMING);
                                        updateAdapter = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.putType(key, CacheItem.CacheState.PLAYING);
                                        updateAdapter = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.putType(key, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no service connected, only the cached-flag check runs for each row.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (this.activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean autoDownload = false;
                                    boolean uriExists = false;
                                    if (autoDownloadEnabled) {
                                        if ((this.activity.audioCacheService != null) && (key != null) && (key.length() > 0)) {
                                            String fileUri = this.activity.audioCacheService.getStringValue(key);
                                            File file = new File(fileUri);
                                            if (file.exists()) {
                                                uriExists = true;
                                            }
                                        }
                                        if (uriExists) {
                                            autoDownload = true;
                                        }
                                    }
                                    if (!autoDownload) {
                                        this.activity.audioCacheService.putBoolean(key, false);
                                        updateAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updateAdapter);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        // Called when the cache service connects and after each playback state change. The
        // cancelled task stops at its next item, and because it is cancelled its onPostExecute
        // redraw does not run.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Moves the service's current position onto the new playlist and hands the playlist to the service.
    private static void copyPlaylistState(Audio273893 activity, Playlist newPlaylist) {
        // Nothing happens without a connected service or a new list. A service holding no playlist
        // simply receives the new list, without the index step.
        if ((activity.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist isEqualTo the activity's playlist, the index step is
                // skipped and only the state is copied. When it is neither isEqualTo that playlist
                // nor matches the new one, the method returns here and the service keeps its own
                // playlist untouched.
                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays URL u, which sat at index 4 of its old list. If
                    // its stored index no longer points at that item, u is looked up in the new
                    // list, first as an item and then by URL, and if it sits at index 2 the new
                    // list's cursor becomes 2. An index that is not valid leaves the cursor as it
                    // was.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), activity.audioService.getCurrentItem())) {
                        AudioItem audioItem = activity.audioService.getCurrentItem();
                        if (audioItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(audioItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(audioItem.url);
                            }
                        }
                        else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The service's playback state is copied so the rows of the new list show whether
                // the current track plays, pauses or is stopped.
                newPlaylist.playbackState = activity.audioService.getPlaybackState();
            }
            // The service then works on the new list from queue position 0.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.queueIndex = 0;
        }
    }

}
