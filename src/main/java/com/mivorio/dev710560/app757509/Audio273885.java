/*
 * Drives a playlist screen that lists tracks in a RecyclerView, binds to AudioService for playback
 * and to AudioCacheService for downloaded copies, and mirrors playback state through broadcast
 * receivers. onStart binds both services and registers three receivers, and onStop undoes each of
 * those steps, so service and receiver fields can be null outside that window. The playlist is
 * either built straight from resource arrays in onCreate or, when expandable, requested from
 * Audio273885_PlaylistManager by start-service intents whose LOADED or EXPANDED broadcasts replace
 * the playlist field and pass it to the audio service. Shuffle and repeat modes are stored in
 * shared preferences and copied onto both the local and the service playlist. Ringtone,
 * notification and alarm requests go through a write-settings step and a storage-permission step,
 * carrying the chosen group and track in pendingRingtoneType and pendingTrackIndex until each
 * answer arrives.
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

/**
 * The activity is its own click, row-click and row-menu listener, so refreshList passes this
 * instance three times when it creates the PlaylistAdapter.
 */
public class Audio273885 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Group ids for the track context menu. onCreateTrackMenu uses the group to mark the action
     * and the item id to carry the row position, and onContextItemSelected switches on the group
     * and reads the position back from the item id.
     */
    private static final int GROUP_DELETE_FROM_CACHE = 19;
    private static final int GROUP_STOP_TRACK = 17;
    private static final int GROUP_PAUSE_TRACK = 16;
    private static final int GROUP_RESTART_TRACK = 18;
    private static final int GROUP_DOWNLOAD_TRACK = 11;
    private static final int GROUP_PLAY_TRACK_NOW = 14;
    private static final int GROUP_PLAY_TRACK_ALL = 15;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DOWNLOAD_TRACK_IN_BACKGROUND = 12;
    /**
     * Keys in the activity's private preferences (getPreferences): the scroll position written by
     * savePlaybackState and read by refreshList, plus the last playback state and current track
     * index.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys for onSaveInstanceState and onCreate; together they rebuild the track info
     * dialog, the status text and the refresh spinner after recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Preferences file that holds the shuffle and repeat modes; the setters write it with commit
     * and the getters read it on every call.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev710560.app757509.AudioActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Cache name handed to cacheService.switchCache as soon as the cache service connects.
     */
    private static final String CACHE_FILE_NAME = "Audio273885_cache.dat";
    /**
     * File name the playlist manager uses for load, save and expand requests from this screen.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio273885_playlist.json";
    /**
     * These three group ids are also used as permission request codes, so
     * onRequestPermissionsResult can tell from the code which sound type to set.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_ITEM = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Compared against list positions and playlist indexes, where -1 means no row or no current
     * track.
     */
    private static final int INVALID_INDEX = -1;
    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog: the first is
     * the indeterminate progress dialog shown while info is fetched, the second the finished info
     * dialog.
     */
    private static final int DIALOG_GET_TRACK_INFO_ID = 3;
    private static final int DIALOG_TRACK_INFO_ID = 2;

    private static boolean startupPending = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch colour; the shuffle and repeat indicators read
     * them later.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called. Together they keep onStart and playTrack from binding twice
     * and let onStop unbind even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle; it is saved in the bundle and compared against the
     * no_track string before the title is cleared on a stop.
     */
    private String statusText;
    /**
     * Swatch colour last received in onToolbarSwatchReady, also used as the controls background.
     */
    private int toolbarColor;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * View caches filled lazily by findViewById. playTrack and onStop set trackTitleView back to
     * null, and updateSeekBar refreshes the title only while that cache is null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The screen's own playlist. onServiceConnected and the playlist receiver can replace it, with
     * the instance the service already holds or with the one the playlist manager produced.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so a disconnect
     * leaves this reference as it was and only serviceBound changes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * None of these flags is reassigned in this class, so onCreateTrackMenu adds only the share
     * entry out of these four, and the options menu keeps the share action pinned.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Group id and row of a ringtone request waiting on a permission answer; -1 in both means
     * nothing is pending, and every end of the flow resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog is open; saved in the bundle and checked by onPrepareDialog
     * and onSaveInstanceState.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * State the next blink toggle will apply to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity; track info callbacks post through it before
     * touching dialogs or views.
     */
    private final Handler handler = new Handler();
    /**
     * The running cache sync, if any; startCacheSync cancels it before starting the next, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    // These are only used by the track info dialog
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running fetch for track info; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live item whose fetch returned null. isDifferentBadHtml compares against it
     * so onPrepareDialog skips fetching that URL again, and it survives recreation through the
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it, and it is saved as a parcelable
     * so onCreate can tell a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager between onStart
     * and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. When true, the
     * playlist comes from the manager service rather than being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item found in onCreateOptionsMenu; it stays null when the menu has no refresh action
     * or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable when that is
     * computed.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshItem when the menu item does not exist yet, so onCreateOptionsMenu starts
     * the spinner once the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Binds the audio service and reconciles playlists when it connects; this and onStart are
     * where playback becomes reachable.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read from the binder's serviceRef and cast, so the binder
            // must be a ServiceBinder wrapping an AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs now because audioService was null on every earlier updateSeekBar call.
            updateSeekBar();

            // A track paused before the screen connected starts blinking right away, just as a
            // Paused broadcast would make it.
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null)
                    blinkRunnable.start();

            }

            // Reconciles the two playlists. An empty service gets this screen's list without
            // auto-play; a matching service list replaces the local one and becomes the adapter's
            // data, so both sides share one instance from then on.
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

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // When a refresh is pending, playback starts at the first track, and the flag is
                // cleared so it runs only once.
                if (pendingRefresh) {
                    final int initialTrack = 0;
                    playTrack(initialTrack);
                    pendingRefresh = false;
                }
            }

            // The indicators read the stored modes and are redrawn now that the service side is
            // known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes here; audioService keeps its reference, as described on the
            // field.
            serviceBound = false;
        }
    };
    /**
     * Request to start the first track once both the list and the service are ready;
     * onServiceConnected and refreshList consume it and clear it.
     */
    private boolean pendingRefresh;
    /**
     * Binds the cache service; on connect it selects this screen's cache and syncs row states
     * against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            String cacheName = CACHE_FILE_NAME;
            cacheService.switchCache(cacheName);
            // The sync runs here because CacheSyncTask does nothing without cacheService.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loader = null;
        }
    };
    /**
     * Toggle that the Blinker runs while playback is paused. Each call flips the current-time
     * view, and every place that stops the Blinker also sets the view back to VISIBLE so it cannot
     * stay hidden.
     */
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress tick: it copies the service position into the seek bar and the time label, then
     * posts itself again after 1000 ms only while the service is playing, so the loop ends by
     * itself once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position; the label then shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Index passed to AppTitles.getTitle when a share has no track text to send.
     */
    private int iconIndex = -1;
    private CacheSession loader;
    private SeekBar seekBar;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Builds the share text for one item: the title, then any non-empty artist, album and year
     * joined by ", " inside parentheses, then the URL for remote items. For example, title "Song",
     * artist "A" and year "2001" give "Song (A, 2001)". An item without a title falls back to its
     * URL, and a null item or one with neither gives "", which callers replace with the app title.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                listeningText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";

                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum)
                            listeningText += ", " + album;

                        if (hasYear)
                            listeningText += ", " + year;
                    }
                    else if (hasAlbum) {
                        listeningText += album;
                        if (hasYear)
                            listeningText += ", " + year;
                    }
                    else if (hasYear) {
                        listeningText += year;
                    }

                    listeningText += ")";
                }

                // The URL is appended only when there is a title; the branch for an item without a
                // title already uses the URL, whether or not the item is remote.
                if (item.isRemote()) {
                    if (listeningText.length() > 0)
                        listeningText += " ";

                    listeningText += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    listeningText = item.url;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string.
        String listening = listeningText.length() == 0 ? "" : getString(R.string.listening_to, listeningText);
        return listening;
    }

    /**
     * Entry point once write-settings access is known. It records the request, then either acts
     * right away when storage permission is held, or asks for it, with a rationale dialog first
     * when the platform says one is due. The answer comes back to onRequestPermissionsResult, with
     * the group id as request code.
     */
    private void requestStoragePermission(final int groupId, final int index) {
        pendingRingtoneType = groupId;
        pendingTrackIndex = index;

        int wesCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (wesCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio273885.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, and any other button, drops the pending request so a
                                // later answer cannot act on a stale row.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(message, listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap clears the
                                // request the same way as Cancel.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        }
        else {
            // Permission already held: the group maps straight onto a RingtoneManager type. A
            // group outside these three does nothing here, but the pending fields are still
            // cleared below.
            switch (groupId) {
                case GROUP_SET_RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_SET_NOTIFICATION:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_SET_ALARM:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the age limit in
     * milliseconds. The result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * playlistReceiver, and the second makes the screen expand from resources.
     */
    private void loadPlaylist(long maxAge) {
        final String action = "com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Audio273885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a live-item fetch. The task and item fields are cleared at once, and the dialog
     * work is posted through the handler because this can be called from a task listener. The
     * posted step closes the progress dialog, fills the dialog fields from info and shows the info
     * dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    // A null info, or the very object TrackInfo2.empty() returns (compared by
                    // reference), gives just the item title and no stats section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title has two lines, for example "Radio X",
                        // a blank line, then "Now Song"; otherwise it is the item title alone.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // The stats text has five lines, joined by the platform line separator:
                        // online or offline, current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info
                                .uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path has no artist, album or year, so those sections stay hidden; the
                    // description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isDifferentBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and then to the service playlist, which may be
     * the same object. The service list is shuffled only when its order differs from the local
     * one, so a shared instance is not shuffled twice. The mode is then drawn, stored and
     * optionally announced in a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String extraText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();

        }

        // This local shadows the field; this.playlist below still means the screen's own list.
        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist))
                    playlist.shuffle();

            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // value.
                editor.commit();
            }
        }

        if (extraText != null && extraText.length() > 0)
            showToast(extraText);

    }

    /**
     * SHUFFLE only tints the button with primaryColor; SEQUENTIAL and any other mode set the
     * shuffle drawable and tint it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one shows its own icon in primaryColor, repeat-all the plain repeat icon in
     * primaryColor, and OFF the same icon in accentColor, so colour is what separates all-tracks
     * from off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service changes its repeat mode through its own setter, and only then
     * are the local playlist, the indicator and the stored preference updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String extraText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (extraText != null && extraText.length() > 0)
            showToast(extraText);

    }

    /**
     * Both buttons share one click listener, so each listener passed in must switch on the button
     * id; cancelListener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of the two buttons. Playing counts only when the service is on this
     * screen's playlist, so playback of another list still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);

        }
    }

    /**
     * Returns true if the given string is not null and differs from {@link #lastBadHtml}.
     */
    private boolean isDifferentBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Records the pending request, then offers the system write-settings screen for this package.
     * Its result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which continues to
     * the storage-permission step.
     */
    private void requestWriteSettingsPermission(final int groupId, final int index) {
        pendingRingtoneType = groupId;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(message, listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast gets new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up only once and ignores the text when the layout has no total-time view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);

    }

    /**
     * Picks the control colours and tints every control. With -1, primary comes from the toolbar
     * theme when one is set, and otherwise keeps its previous value; any other value is used as
     * primary. Accent starts equal to primary and becomes the theme's inactive form of it when a
     * toolbar theme exists.
     */
    private void applyThemeColors(int detectedColor) {
        // -1 means the color is taken from the toolbar theme
        if (detectedColor == -1) {
            int headingBarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (headingBarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, headingBarTheme));
            }
        }
        else {
            primaryColor = detectedColor;
        }

        accentColor = primaryColor;

        int headingBarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (headingBarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, headingBarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Asks the ringtone service to use the given track as ringtone, notification or alarm sound.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Four gates in order: mounted external storage, a playlist, a valid item, and a track
        // that is neither live nor (for a ringtone) on a device without a phone radio. Each
        // failing gate shows its own long toast.
        String ext = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(ext)) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams are refused for every sound type, and the message names the
                    // type through getRingtoneTypeName.
                    if (item.type.isLive()) {
                        final String type = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        // The work itself happens in SetRingtoneService, which gets the item, the
                        // playlist folder and the RingtoneManager type.
                        Intent intentMessage = new Intent(this, SetRingtoneService.class);
                        intentMessage.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                        intentMessage.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intentMessage.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intentMessage);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            final String type = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Same lazy lookup as setTotalTime, for the elapsed-time label the blinker also toggles.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);

    }

    /**
     * Makes the row current and, when the service is connected, gives it the playlist and sends a
     * play intent for that index. The item is looked up through the adapter, so nothing plays
     * while no adapter is set, and recyclerView must already exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cache makes the next updateSeekBar fetch the view again and set the
                // title from the service.
                trackTitleView = null;
                // Without a connection the same play intent is used to bind, and updateSeekBar
                // then runs from onServiceConnected.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Anything but ringtone, notification or
     * alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int group) {
        String type;
        switch (group) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + group);
        }

        return type;
    }

    /**
     * The cache's string value for a URL is taken as a file path. The result is true only with the
     * cache service bound, a non-empty URL and an existing file at that path.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getStringValue(url)).exists();
    }

    /**
     * Background pass that brings cache entries in line with files on disk and with the service's
     * playback state. The Boolean result says whether any entry changed, and onPostExecute redraws
     * the rows only then. startCacheSync must set activity before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273885 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Fields are read once at the start, so a playlist replaced mid-run does not affect
            // this pass.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // When isCacheAvailable is false, foundFile is false for every downloaded entry,
                // so each of them is marked not cached.
                boolean deleteUnused = CacheSettings.isCacheAvailable();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // States are only set from the service when it plays this same playlist.
                    // Otherwise currentItem is AudioItem.empty() and every PLAYING or STREAMING
                    // entry is reset to STOPPED.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // currentItem is the empty item whenever the service plays some other list, so
                    // isSame stays false for every row.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isSame = item.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                // Track is in cache
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean downloaded = cacheItem.cached;
                                boolean foundFile;
                                if (downloaded) {
                                    // For example, a downloaded entry whose file was deleted fails
                                    // cachedFileExists, so its cached flag is set to false and the
                                    // list is redrawn.
                                    foundFile = deleteUnused && activity.cachedFileExists(url);

                                    if (!foundFile) {
                                        activity.cacheService.putBoolean(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on,
                                // and only for downloadable items that are not live.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isSame) {
                                        activity.cacheService.putType(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }

                            // The current item then gets the live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service writes nothing,
                            // and this runs whether or not the URL was already in the cache.
                            if (samePlaylist && isSame) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putType(url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.putType(url,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    activity.cacheService.putType(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                    }

                }
                else {
                    // Without the audio service only the downloaded flags are checked
                    boolean foundFile;
                    // Same downloaded-file check as the branch above, but with no service there
                    // are no playback states to set.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)) {
                                // Track is in cache
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean downloaded = cacheItem.cached;
                                if (downloaded) {
                                    foundFile = deleteUnused && activity.cachedFileExists(url);

                                    if (!foundFile) {
                                        activity.cacheService.putBoolean(url, false);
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
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw even if it found changes; the task that replaced
            // it redraws when it finishes.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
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
     * Broadcasts from the audio service are ignored unless the service is on this screen's
     * playlist. State changes reach the buttons, seek bar, blinker and title, and each one ends
     * with a row redraw and a new cache sync.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaylist = isPlayingCurrentPlaylist();
            if (currentPlaylist) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            // updateSeekBar schedules the progress ticks again, because the tick
                            // loop stopped when playback paused or stopped.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Preparing:
                            // Preparing shows the service's now-playing text, switches to the
                            // pause button and resets progress to zero before the track starts.
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            break;

                        case Paused:
                            // Paused shows the play button and blinks the elapsed time.
                            updatePlayPauseButtons(false);
                            if (blinkRunnable != null)
                                blinkRunnable.start();

                            break;

                        case Stopped:
                            // onStop clears seekBar, so it is looked up again before the reset.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A "no track" message stays on screen; any other status text is
                            // cleared when playback stops.
                            final String noTrack = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrack))
                                setTrackTitle("");

                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows and runs a new cache sync, so each row's
                    // cache state follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    startCacheSync();
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the broadcast carries none.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    // Empty text turns into the no_track string. While the service is stopped, any
                    // other text is blanked unless "no track" is already shown, for example "Song"
                    // becomes "" after a stop.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                        nowPlaying = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        final String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack))
                            nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title, and a null message leaves it unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);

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
            if (!"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist with the
     * stored modes and pass it to the service; NOT_LOADED starts an expansion; and an ERROR with
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restartNeeded = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // Computed before the field is replaced, against the old playlist: true when
                    // the service has none or holds a match of the old list. It can only be true
                    // when audioService is non-null, which the later use relies on.
                    restartNeeded = playlist == null || playlist.matches(Audio273885.this.playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio273885_PlaylistManager.currentPlaylist();
                if (playlist != null) {
                    Audio273885.this.playlist = playlist;
                    Audio273885.this.playlist.repeatMode = repeatMode;
                    Audio273885.this.playlist.shuffleMode = shuffleMode;
                    // The stored modes are set first so the copy the service receives already
                    // carries them.
                    assignPlaylistToService(Audio273885.this.playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a load saves here; the expand request in expandPlaylist already asks
                    // the manager to save after expanding.
                    savePlaylist();

                    // The service then takes the new instance and restarts its queue at 0, so it
                    // stops holding the list that was just replaced.
                    if (restartNeeded) {
                        audioService.setPlaylist(Audio273885.this.playlist);
                        audioService.queueIndex = 0;
                    }

                    updateSeekBar();

                    // Same paused check as onServiceConnected, so a paused track keeps blinking
                    // after a reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null)
                                blinkRunnable.start();

                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file, the list is expanded from resources, and that
                // answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartNeeded = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    restartNeeded = playlist == null || playlist.matches(Audio273885.this.playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio273885_PlaylistManager.currentPlaylist();
                if (playlist != null) {
                    Audio273885.this.playlist = playlist;
                    Audio273885.this.playlist.repeatMode = repeatMode;
                    Audio273885.this.playlist.shuffleMode = shuffleMode;
                    assignPlaylistToService(Audio273885.this.playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (restartNeeded) {
                        audioService.setPlaylist(Audio273885.this.playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // Hidden even when the manager had no playlist, so the spinner never stays on
                // after an expansion.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, and only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        // cancel(true) may interrupt the old task, and its onPostExecute then skips the redraw.
        // Called when the cache connects and after every playback state change.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Hands a playlist to the service while keeping the service's current track. When the service
     * list differs from the field but matches assignTo, the current index is carried over: the
     * service's own index if it still points at the playing item, otherwise a search for that item
     * and then for its URL. When the lists neither equal nor match, the service is left as it is.
     */
    private void assignPlaylistToService(Playlist assignTo) {
        if (audioService != null && assignTo != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(assignTo)) {
                        return;
                    }

                    // For example, the service is on index 3 but its current item moved to
                    // position 5 in assignTo: indexOf finds 5, and assignTo becomes current at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == INVALID_INDEX || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = assignTo.indexOf(currentItem);
                            if (index == -1) {
                                index = assignTo.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (assignTo.isValidIndex(index)) {
                        assignTo.setCurrentIndex(index);
                    }
                }

                // The local list copies the live playback state so the adapter can draw the
                // current row correctly.
                assignTo.playbackState = audioService.getPlaybackState();
            }

            // Each assignment restarts the service queue at 0, as playTrack and the play button
            // also do.
            audioService.setPlaylist(assignTo);
            audioService.queueIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio273885_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        String[] parentActivities = getResources().getStringArray(R.array.activity_000_classes);
        return parentActivities;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, passing this activity and the "material" key.
        boolean b = parentChecker.isReachable(this, "material");
        return b;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Back from the write-settings screen. With access granted and a request pending, the flow
        // continues to the storage permission; without access the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view maps to id 0, which matches no branch.
        int id = view != null ? view.getId() : 0;
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over the playlist and starts the list's current index, or 0 when
                // there is no playlist, with player type 0.
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String eventId = getEventName();
                final String eventCategory = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist ensures audioService is non-null before it is used. If the
            // service is on another list, prev only moves this list's selection and redraws, with
            // no sound.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    // Same as prev: outside the service's list, next advances only the local
                    // selection, with the MANUAL reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button switches between the two modes and shows a toast naming the new
            // one.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
            // each step.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ok;
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case GROUP_SET_RINGTONE:
                    // Write-settings access comes first, then storage permission; both steps carry
                    // the group and row through the pending fields.
                    if (showRingtoneMenu) {
                        if (canWriteSettings())
                            requestStoragePermission(GROUP_SET_RINGTONE, selectedIndex);
                        else
                            requestWriteSettingsPermission(GROUP_SET_RINGTONE, selectedIndex);
                    }
                    break;

                case GROUP_SET_NOTIFICATION:
                    if (showNotificationMenu) {
                        if (canWriteSettings())
                            requestStoragePermission(GROUP_SET_NOTIFICATION, selectedIndex);
                        else
                            requestWriteSettingsPermission(GROUP_SET_NOTIFICATION, selectedIndex);
                    }
                    break;

                case GROUP_SET_ALARM:
                    if (showAlarmMenu) {
                        if (canWriteSettings())
                            requestStoragePermission(GROUP_SET_ALARM, selectedIndex);
                        else
                            requestWriteSettingsPermission(GROUP_SET_ALARM, selectedIndex);
                    }
                    break;

                case GROUP_SHARE_ITEM:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(selectedIndex);
                            if (item2 != null) {
                                String listeningText = getListeningText(item2);
                                // An item with no title or URL shares the app title instead.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppTitles.getTitle(this, iconIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedIndex);
                        if (item2 != null) {
                            item2.type.isLive();
                            // Only the item is recorded here; onPrepareDialog starts the fetch
                            // when the progress dialog opens.
                            gettingTrackInfoItem = item2;
                            showDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with AUTOPLAY true.
                            // The background variant below passes false instead.
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, true);
                            }
                            else {
                                final String ACTION_DOWNLOAD = "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                startService(intent);

                            }

                            final String eventId = getEventName();
                            final String eventCategory = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_TRACK_IN_BACKGROUND:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedIndex);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item2.url, false, false);
                            }
                            else {
                                final String ACTION_DOWNLOAD = "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; when it is not bound nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(selectedIndex);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.url);
                        }
                    }
                    break;

                case GROUP_PLAY_TRACK_NOW:
                    // Both play entries start the chosen row the same way through playTrack.
                    playTrack(selectedIndex);
                    final String eventId = getEventName();
                    final String eventCategory = getActivityTitleForAnalytics();
                    break;

                case GROUP_PLAY_TRACK_ALL:
                    playTrack(selectedIndex);
                    final String eventId2 = getEventName();
                    final String eventCategory2 = getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE_TRACK:
                    // Pause and stop act only when the service is on this list and the chosen row
                    // is its current track; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.matches(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUP_RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean restart = false;

                        // The current row seeks the player to 0 and zeroes its stored cache int;
                        // any other row only zeroes the stored int, and only with the cache bound.
                        // The rows are redrawn when either happened.
                        boolean same = playlist.matches(audioService.getPlaylist());
                        if (same && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String url = playlist.getUri(selectedIndex);
                                cacheService.putInt(url, 0);
                            }

                            restart = true;
                        }
                        else if (cacheService != null) {
                            String url = playlist.getUri(selectedIndex);
                            cacheService.putInt(url, 0);
                            restart = true;
                        }

                        if (restart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(selectedIndex);
                        if (item2 != null) {
                            // The delete goes to the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.url);
                            }
                            else {
                                final String ACTION_DELETE = "com.mivorio.dev710560.app757509.AudioCache.action.DELETE";
                                Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            ok = true;
        }
        else {
            ok = super.onContextItemSelected(item);
        }
        return ok;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273885_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from the music_controls layout rather than
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoring = false;
        AudioItem viewingTrackInfoItem = null;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            viewingTrackInfoItem = gettingTrackInfoItem;
            // A non-null saved item means a track info fetch was under way when the activity was
            // destroyed.
            if (viewingTrackInfoItem != null) {
                restoring = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restored through setTrackTitle so the status also lands in the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;
        // If the manager is idle, an expandable list starts a load and anything else is built at
        // once. If it is busy, its broadcast brings the playlist, and only the menu flags and the
        // spinner need setting.
        if (!Audio273885_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273885_track_types, R.array.Audio273885_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to
                // long.
                long maxAge = 24 * 60 * 60 * 1000; // 1 day in milliseconds

                // While track info is being restored the load passes an age limit of 0 instead of
                // one day.
                if (showingTrackInfo || restoring)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio273885/playlist_757509_710560_273885";
                builder = builder.withResources(this, R.array.Audio273885_track_files, R.array.Audio273885_track_titles,
                        R.array.Audio273885_track_descriptions, R.array.Audio273885_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The built list carries the stored modes and the owner class name.
                playlist = builder.build();

                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273885_track_types, R.array.Audio273885_track_files);
                // Only a fresh start recomputes these here; a recreated activity already read them
                // from the bundle.
                needRefreshAction = playlistExpandable;
            }

            if (Audio273885_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the primary colour from the toolbar theme until the toolbar swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);

                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with the share icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();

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

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                ok = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;

            case R.id.share:
                String listeningText = "";

                // A service with a track shares its now-playing text, unless it is the no_track
                // string, plus the URL of a remote item. Otherwise the local current item is used,
                // and the app title is the last resort.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0)
                            listeningText += " ";

                        listeningText += currentItem.url;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    listeningText = getListeningText(item2);
                }

                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, AppTitles.getTitle(this, iconIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                ok = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can restore it.
                savePlaybackState();
                expandPlaylist();

                final String eventId = getEventName();
                final String eventCategory = getActivityTitleForAnalytics();
                ok = true;
                break;

            default:
                break;
        }

        return ok || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));

                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoArtist);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);

                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoAlbum);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);

                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoYear);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);

                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoShoutcast);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);

                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Try to set the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);

                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO_ID) {
            // Live items use HtmlFetchTask, skipped for the URL that last returned null. Other
            // items use AssetMetadataTask on the packaged file, or RemoteTrackInfoTask for
            // anything that is not an asset.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isDifferentBadHtml(item.url)) {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 result) {
                                TrackInfo2 trackInfo = (TrackInfo2) result;
                                if (trackInfo != null) {
                                    showTrackInfo(item, trackInfo);
                                }
                                else {
                                    // A null result marks this URL so later requests show the
                                    // basic dialog without fetching again.
                                    lastBadHtml = item.url;
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            }
                        };

                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo2 metadata) {
                            // The listener clears the task state at once and posts the dialog swap
                            // through the handler, since the task may call back off the main
                            // thread.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO_ID);

                                        // Metadata supplies title, artist, album and year; without
                                        // it only the item title is shown and those sections stay
                                        // hidden.
                                        if (metadata != null) {
                                            trackInfoTitle = metadata.title;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                        }
                                        else {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }

                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO_ID);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder plus "/" plus url, for example "music" and
                            // "a.mp3" give "music/a.mp3"; a null or empty folder uses the url
                            // alone.
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            AssetFileDescriptor assetFd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null) {
                // With no item to fetch, the progress dialog is closed by a posted step after this
                // prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        gettingTrackInfoItem = null;
                        showingTrackInfo = false;
                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);

            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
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

                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case GROUP_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case GROUP_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio273885_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1 * 24 * 60 * 60 * 1000); // 1 day in milliseconds
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receivers
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receivers
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction("com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // register receivers
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio273885_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (blinkRunnable != null) {
            blinkRunnable.stop();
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int backgroundColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(backgroundColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives the manager a builder-made playlist that carries the storage key, modes and owner
     * class but no resources, then asks it to expand that list from the resource arrays and save
     * it. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void expandPlaylist() {
        final Context context = getApplicationContext();
        final String actionExpand = "com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(actionExpand, null, context, Audio273885_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio273885/playlist_757509_710560_273885";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio273885_PlaylistManager.currentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273885_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273885_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273885_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273885_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Creates the adapter once, with this activity as all three listeners, and later only swaps
     * its playlist. Then it restores the scroll position stored by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio273885));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);

            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(EXTRA_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list; a paused service on this same list is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF by default. valueOf throws if the stored string is not a
     * RepeatMode name; the playlist, service and OFF fallbacks run only when the preferences come
     * back null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeStr = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeStr = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (for example an empty list) saved as 0, along
     * with the playlist's playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == INVALID_INDEX)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and holds a match of this list, whether or not anything is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean same = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return same;

    }

    /**
     * Every title change goes through here so statusText always mirrors what is on screen.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);

    }

    /**
     * Before Android M write-settings access needs no grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                result = false;

        }
        else
            result = true;
        return result;
    }

    private boolean hasPhoneService() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            hasTelephony = true; // If we don't have access, then assume that we have a phone
        }

        return hasTelephony;
    }

    /**
     * Starts the spinner on the refresh item or, before the menu exists, leaves a flag for
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any deferred request for it.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call. It is enabled only while the service is on this list:
     * it then gets the duration as max, the current position and total time, and progress ticks
     * while playing. User drags seek the player and update the label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only while the view cache is null, which
                    // playTrack and onStop arrange.
                    if (trackTitleView == null) {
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

                    // A duration of -1 shows "0:00" as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only for this screen's list; the label
                                // follows the drag even when another list is playing.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE request,
     * because the intent carries only the file name. The PLAYLIST_SAVED reply changes nothing
     * here.
     */
    private void savePlaylist() {
        final String actionSave = "com.mivorio.dev710560.app757509.Audio273885.PlaylistManager.action.SAVE";
        Intent intent = new Intent(actionSave, null, this, Audio273885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Audio273885_PlaylistManager.currentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as -1 for a row that is no longer bound, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        // Validate the position
        if (position >= 0) {
            playTrack(position);

            final String eventId = getEventName();
            final String eventCategory = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneMenu && hasPhoneService()) {
                    contextMenu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationMenu) {
                    contextMenu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {
                    contextMenu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {
                    contextMenu.add(GROUP_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
}
