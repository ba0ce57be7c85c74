/*
 * Drives a playlist screen: it lists tracks in a RecyclerView, controls playback by sending
 * intents to AudioService, and keeps per-track download and play state in step with
 * AudioCacheService. The playlist is either built on the spot from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by the Audio273882_PlaylistManager
 * service. That service receives and returns the list through its static
 * setCurrentPlaylist/getCurrentPlaylist pair and reports results by broadcast. onStart binds both
 * services and registers three receivers, and onStop unbinds and unregisters them. Shuffle and
 * repeat modes live in a private preferences file and are copied onto both the activity's playlist
 * and the service's. A per-track context menu sets ringtones after a permission chain, shares
 * text, manages the cache and opens a track-info dialog filled by background tasks.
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
 * The adapter calls back into onTrackClick and onCreateTrackMenu, and the control-bar buttons
 * registered in onCreate call onClick.
 */
public class Audio273882 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Names the preferences file that holds the PLAYLIST_MODE and REPEAT_MODE enum names.
     * setShuffleMode and setRepeatMode write it, and getShuffleMode and getRepeatMode read it. The
     * list scroll position and player state go to getPreferences instead, a separate file.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev710560.app757509.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Ids of the two managed dialogs, used by showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. FETCHING shows a spinner while track info loads, and PREVIEW shows the
     * result.
     */
    private static final int DIALOG_METADATA_PREVIEW = 2;
    private static final int DIALOG_METADATA_FETCHING = 3;
    /**
     * Context-menu group ids. Entries carry one of these as their group and the track position as
     * their item id. onContextItemSelected switches on the group and treats the item id as a
     * playlist index, so no two groups may share a value.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_METADATA = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_REMOVE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_NOW = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_CLEAR_CACHE = 19;

    /**
     * Passed to loadPlaylist, which forwards it as the MAX_AGE_MILLISECS extra. onCreate passes 0
     * instead while a track-info dialog is shown or being restored.
     */
    private static final long MAX_METADATA_WAIT = 86400000L;

    /**
     * Permission request codes, also stored in pendingRequestCode. They map to ringtone types as 1
     * to RINGTONE_TYPE_RINGTONE, 2 to RINGTONE_TYPE_NOTIFICATION and 3 to RINGTONE_TYPE_ALARM.
     */
    private static final int RINGTONE_PERMISSION_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_CODE = 2;
    private static final int ALARM_PERMISSION_CODE = 3;
    /**
     * Activity-result code for the system write-settings screen opened by
     * requestSettingsPermission. It is the only result code onActivityResult handles itself.
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    /**
     * Ringtone kinds sent to SetRingtoneService as the RINGTONE_TYPE extra. getRingtoneTypeName
     * accepts only these three values. The alarm type is 4 while its request code is 3, so the two
     * are not interchangeable.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * File name sent with the load, save and expand requests to the playlist manager service.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio273882_playlist.json";
    /**
     * Cache name handed to AudioCacheService.switchCache as soon as the cache service connects,
     * before the first cache sync runs.
     */
    private static final String CACHE_FILE_NAME = "Audio273882_cache.dat";

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * queries it with the key "material".
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It can therefore
     * still be non-null after onStop unbinds, and every caller null-checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value from onStart. It is set again on connect and cleared on
     * disconnect and in onStop, which unbinds cacheConnection only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * When non-null, cache actions call this service directly. When it is null, they fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The cache sync in flight. startCacheSync cancels it before replacing it, and onStop cancels
     * it and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the preview dialog, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the preview dialog. It is reset to 0 for each new result, captured on save
     * only while the dialog is shown, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the preview dialog, filled by setTrackInfo. They are carried through
     * onSaveInstanceState and onCreate so a recreated activity can redraw the dialog. A null or
     * empty section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The metadata menu action sets it, and the FETCHING branch
     * of onPrepareDialog starts the task from it. showTrackInfo and a cancel clear it. A restored
     * non-null value marks the activity as restoring track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch. It is cancelled when the spinner dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live item whose fetch delivered null. isNewMetadata compares against it, so
     * asking again for the same stream shows empty info without a new fetch. Being volatile, a
     * write from one thread is seen by reads on another.
     */
    volatile String lastMetadata;
    /**
     * True when the playlist is managed by Audio273882_PlaylistManager rather than built in place.
     * It selects the load, restart and save paths in onCreate, onRestart and onStop, and survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point where both a playlist and the service are available starts track
     * 0 and clears the flag. That point is either the service connection or setupTrackAdapter.
     */
    private boolean pendingPlaylistLoad;
    private boolean activityPaused;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false, the item is removed there.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the preview dialog is shown until its OK button or a cancel. It is
     * saved with the instance state.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * View caches filled lazily by findViewById. onStop nulls seekBar and trackTitleView so the
     * next start looks them up again. playTrack nulls trackTitleView so that updateSeekBar
     * refreshes the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppTitles.getTitle to build the fallback share text when no track text can be
     * built.
     */
    int appNameId = -1;
    /**
     * Request code and action of a ringtone request that is waiting on a dialog, the settings
     * screen or a permission result. The action is a track position, and -1 in both means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestAction = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, whose text is replaced for each new message.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyToolbarColors replaces both from the toolbar
     * theme or from a swatch color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested is set before bindService is called and serviceBound is set on connect.
     * onStart therefore does not bind twice while a connection is pending, and onStop unbinds in
     * either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the track context-menu entries and the share action, consulted by
     * onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * The visibility the next blink step applies to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Posts runnables to the looper of the thread that constructs the activity. Fetch callbacks
     * use it to move dialog changes there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connects the activity to AudioService and reconciles the two playlists. If the service
     * already holds a non-empty list that matches the activity's, the activity adopts the
     * service's instance and the adapter is pointed at it, so rows show its live current index and
     * state. Otherwise the service receives the activity's list. Both paths reset queueIndex to 0
     * and turn autoplay off.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, and the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times and play/pause buttons reflect the service as soon
            // as it connects.
            updateSeekBar();

            // A paused player is shown by blinking the current-time text.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);

                        // Reconnect the adapter to the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it receives the activity's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }

            // The indicators are painted from preferences and repainted here once the service is
            // known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this activity's cache file and starts a sync pass.
     * On disconnect, it clears the bound flag and the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Must come before startCacheSync so the sync reads and writes the entries of
            // CACHE_FILE_NAME.
            cacheService.switchCache(CACHE_FILE_NAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time text. Starting with blinkVisible false, the first tick
     * hides the text and sets the flag true, and the second shows it again. stopBlinking and
     * onStop make the text visible when blinking ends.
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

    /**
     * Refreshes the seek bar and elapsed time from the service once a second. It reposts itself
     * only while the service reports playing, so after a pause or stop the loop ends by itself.
     * updateSeekBar has to start it again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event".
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
        return getString(R.string.Audio273882_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text from the item's metadata and passes it through the listening_to
     * string. Title "Intro" with artist "Band" gives "Intro (Band)". Adding album "Live" gives
     * "Intro (Live, Band)". A remote item also gets " " plus its URI appended. Without a title,
     * only the URI is used, or "" if that is empty too, and "" is returned as it is. A null item
     * gives an empty string.
     */
    private String buildTitle(AudioItem item) {
        String metadata = "";
        if (item != null) {
            metadata = item.title;
            if (metadata != null && metadata.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    metadata += " (";
                    if (showAlbum) {
                        metadata += album;
                        if (showArtist) {
                            metadata += ", " + artist;
                        }
                        if (showYear) {
                            metadata += ", " + year;
                        }
                    } else if (showArtist) {
                        metadata += artist;
                        if (showYear) {
                            metadata += ", " + year;
                        }
                    } else if (showYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                if (item.isRemote()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += item.url;
                }
            } else {
                String path = item.url;
                if (path != null && path.length() > 0) {
                    metadata = item.url;
                } else {
                    metadata = "";
                }
            }
        }
        return metadata.length() == 0 ? "" : getString(R.string.listening_to, metadata);
    }

    /**
     * Second step of the ringtone chain, reached once writing settings is allowed. It stores the
     * code and track position first, because the dialog listener and onRequestPermissionsResult
     * read them later. With storage permission already held, it acts at once and clears the
     * pending pair. Otherwise it shows the rationale dialog or requests directly.
     */
    private void requestStoragePermission(int requestCode, int action) {
        pendingRequestCode = requestCode;
        pendingRequestAction = action;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK requests the permission with the stored code. Cancel, any other button, or
                // dismissing the dialog drops the pending request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio273882.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestAction = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingRequestAction = -1;
                    }
                };
                showConfirmDialog(message, dialogListener, cancelListener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held, so the request code is mapped to a type.
            // NOTIFICATION_PERMISSION_CODE 2 calls setRingtone(action, 2), ALARM_PERMISSION_CODE 3
            // calls it with type 4, and unknown codes do nothing.
            switch (requestCode) {
                case RINGTONE_PERMISSION_CODE:
                    this.setRingtone(action, RINGTONE_TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_CODE:
                    this.setRingtone(action, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_CODE:
                    this.setRingtone(action, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestAction = -1;
        }
    }

    /**
     * First step of the ringtone chain when Settings.System cannot be written. After confirmation
     * it opens the system write-settings screen for this package. onActivityResult then checks
     * canWriteSettings and, with a request still pending, continues in requestStoragePermission.
     * Declining clears the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int action) {
        pendingRequestCode = requestCode;
        pendingRequestAction = action;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestAction = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                pendingRequestCode = -1;
                pendingRequestAction = -1;
            }
        };
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives at
     * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long ageMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.action.LOAD", null,
                this, Audio273882_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * Fills the preview fields from the item and the fetched info. Real info means non-null and
     * not the same reference as TrackInfo2.empty(). With it, a non-empty song title goes after a
     * blank line, so "Radio" and "Tune" become "Radio", two line separators, "Tune".
     * trackInfoShoutcast lists status, listeners, peak, maximum and bitrate on five lines.
     * Otherwise only the item title is used and that section is empty. Artist, album and year are
     * cleared in both cases.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Delivers a fetch result. The task references are cleared at once. The dialog swap is posted
     * to the handler, so it runs on the handler's looper whatever thread delivered the result. It
     * removes the spinner, fills the fields, resets scroll to 0 and shows the preview.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_METADATA_FETCHING);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_METADATA_PREVIEW);
                    isNewMetadata(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only switches the tint to the active color. SEQUENTIAL and any other mode reset the
     * shuffle drawable and use the inactive tint. Nothing happens if the indicator view is
     * missing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
     * the stored preference, in that order. The service list is reshuffled only when there is no
     * activity list or hasSameOrder reports the two lists differ, so a list already in the same
     * order is not shuffled again. A null or empty message shows no toast, which the options-menu
     * callers rely on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes the preference to disk before returning.
                prefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the inactive tint. ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both ending with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service, activity playlist, indicator,
     * preference, then an optional toast. The service is told through setRepeatMode rather than by
     * editing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, 0);
        if(settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if(prefs != null) {
                prefs.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefs.commit();
            }
        }

        if(message != null) {
            if(message.length() > 0) {
                showToast(message);
            }
        }

    }

    /**
     * The same listener serves OK and Cancel, so callers tell them apart by the which argument.
     * Back or an outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only with a service, a playlist, and a match between that playlist and the service's.
     * Transport controls, the seek bar and AudioServiceReceiver act on the service only when this
     * holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Shows pause and hides play only when playing is true and the service is on this playlist; in
     * every other case play is shown. Button views missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing) && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache service maps a track URI to a stored string that is checked as a file path. The
     * result is false for a null or empty URI or when no cache service is bound.
     */
    private boolean isCacheFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getStringValue(uri)).exists();
    }

    /**
     * False for a null URL or for the URL held in lastMetadata, true otherwise.
     */
    private boolean isNewMetadata(String url) {
        return (url != null) && !url.equals(lastMetadata);
    }

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields in doInBackground, so this reference must be set
        // before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Hands the newly loaded playlist to the audio service, keeping the
    // service's current track where it can be found again
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.reset();
                // Callers in this class assign the playlist field to newPlaylist before calling,
                // so this compares the service's list with the incoming one.
                if (!audioServicePlaylist.isEqualTo((Object) playlist)) {
                    // A service holding some other list keeps it: the method returns without
                    // handing over the new one.
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise that item is looked up in the new list, first as an item and then
                    // by URI. For example, index -1 with the service on "b.mp3" at position 2 of
                    // the new list sets the new list's current index to 2, and a miss leaves it
                    // unchanged.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Rebinds the seek bar to the service. While the service plays this playlist, the bar is
     * enabled, its max becomes the duration, and a dropped title cache is refilled. Position and
     * total times are set, with -1 shown as 0:00. The once-a-second refresh starts if playing, and
     * a drag listener seeks. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {

                                // Only seek if the user moved the seekbar,
                                // not if the position was changed in code
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    // The time label follows the drag even when the service is on
                                    // another playlist.
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Validates and starts a ringtone change for the track at position. Checks run in order:
     * external storage mounted, a playlist, a valid item, not a live stream, and telephony present
     * for the ringtone type. Each failure shows a long toast. On success, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name of a ringtone type, used in the failure toasts. Values other than the three
     * RINGTONE_TYPE constants throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Finds the view on first use and does nothing when the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing. It is saved with the instance state and
     * compared with the no_track string by AudioServiceReceiver.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to PLAYLIST_FILE_NAME. The list
     * travels through the static setCurrentPlaylist rather than the intent, and is set before the
     * service is started. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.action.SAVE", null,
                this, Audio273882_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Audio273882_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(intent);
    }

    /**
     * Starts one track. It marks the index current and needs an adapter item there and a service,
     * otherwise nothing more happens. It hands the playlist to the service without autoplay and
     * sends the play action with TRACK_INDEX. trackTitleView is cleared so updateSeekBar rereads
     * the now-playing text. An unbound service is bound with the same intent, and the connection
     * then refreshes the seek bar.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem selectedTrack = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Gives the list an adapter for the current playlist, creating one or swapping the playlist
     * in. It then scrolls to the listIndex saved by savePlaylistState, or 0 when none is saved. A
     * pending load starts track 0 when the service is stopped, or paused on a different playlist.
     * In every case the flag is then cleared.
     */
    private void setupTrackAdapter() {
        if (trackList != null) {
            if ((trackList.getAdapter() == null)) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio273882));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if(trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(index);
                }
            }

            if (pendingPlaylistLoad && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * Reads the stored preference, defaulting to OFF. Enum.valueOf never returns null and throws
     * IllegalArgumentException for an unknown stored name. The playlist, service and OFF fallbacks
     * therefore apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, 0);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, 0);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible and the
     * lookup returns -1. With a playlist, it also saves the playback state name and current index.
     * It runs from onPause and before a refresh.
     */
    private void savePlaylistState() {

        if(trackLayoutManager != null) {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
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
     * Below Android M there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes telephony when no TelephonyManager is available. A PHONE_TYPE_NONE device reports
     * false, which hides the ringtone entry and blocks ringtone requests.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Acts only when the time view is known, and forces it visible because the last tick may have
     * hidden it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Rewinds the bar and the time label to zero, as the Stopped broadcast needs.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both indicators are painted from the stored preferences, not from the playlist or the
     * service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * foregroundColor -1 means no swatch color. Then the active color comes from the primary color
     * of the toolbar theme, and keeps its previous value if that theme attribute is absent. The
     * inactive color is derived from the active one through the theme, or equals it without a
     * theme. Play, pause, prev, next, title and time texts take the active color. Both mode
     * indicators start inactive until updateModeIndicators repaints the active one.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = foregroundColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Ignores null or empty messages. It creates the shared Toast once and afterwards only
     * replaces its text before showing it.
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only WRITE_SETTINGS_CODE, ignoring the result code and letting canWriteSettings
     * decide. With access granted and a request still pending, the chain continues to the storage
     * permission. Without access, the pending request is dropped. The base class sees every result
     * too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestAction != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRequestAction);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestAction = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the activity's playlist to the service and plays its
     * current index, or 0 without a playlist. Prev and next go to the service when it plays this
     * list. Otherwise they only move the playlist cursor and redraw the rows, without starting
     * playback. The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackToPlay = 0;
                    if (playlist != null) {
                        trackToPlay = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackToPlay);
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if(viewId == R.id.prev) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Advance 1 track without changing the player's state
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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

    /**
     * Dispatches a track context-menu choice: the group picks the action and the item id is the
     * track position. Item id -1 and unknown groups go to the base class. Every other group counts
     * as handled, even when its action did nothing. The three ringtone groups take the settings
     * step first when settings cannot be written. The download and cache groups prefer the bound
     * cache service over a started-service intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        final int menuId = item.getItemId();
        if (menuId != -1) {
            switch (item.getGroupId()) {
                case MENU_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSION_CODE, menuId);
                        } else {
                            requestSettingsPermission(RINGTONE_PERMISSION_CODE, menuId);
                        }
                    }
                    break;
                case MENU_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_PERMISSION_CODE, menuId);
                        } else {
                            requestSettingsPermission(NOTIFICATION_PERMISSION_CODE, menuId);
                        }
                    }
                    break;
                case MENU_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_PERMISSION_CODE, menuId);
                        } else {
                            requestSettingsPermission(ALARM_PERMISSION_CODE, menuId);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {

                                // buildTitle returns "" when the item has neither title nor URL,
                                // and the app's title is used then.
                                String message = buildTitle(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppTitles.getTitle(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_METADATA:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Only the item is recorded here; onPrepareDialog for the spinner
                            // starts the actual fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_METADATA_FETCHING);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        // Live streams and items that are not downloadable are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                                // break leaves the switch, so the intent path below runs only
                                // without a bound cache service, and the choice still counts as
                                // handled.
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case MENU_REMOVE:
                    // Requires a bound cache service, because cancelling has no intent fallback.
                    if(playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case MENU_PLAY:
                case MENU_PLAY_NOW:
                    playTrack(menuId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_PAUSE:
                    // Pause and stop apply only when the service plays this playlist and the menu
                    // row is its current track. queueIndex and autoplay are reset first.
                    if ((audioService != null) && (playlist != null)
                            && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case MENU_STOP:
                    if ((audioService != null) && (playlist != null)
                            && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case MENU_RESET_POSITION:
                    // For the current track of the playing list, the service seeks to 0 and, with
                    // a cache service, 0 is stored under the track's URI. For any other track, 0
                    // is stored only when a cache service is bound. Rows are redrawn when either
                    // path ran.
                    if((audioService != null) && (playlist != null)) {
                        boolean changed;
                        if(isPlayingCurrentPlaylist() && playlist.isCurrentIndex(menuId)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(menuId), 0);
                            }
                            changed = true;
                        } else if(cacheService != null) {
                            cacheService.putInt(playlist.getUri(menuId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_CLEAR_CACHE:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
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
     * Builds the screen and decides where the playlist comes from. If the playlist manager is
     * idle, an expandable playlist is requested through loadPlaylist. A plain one is built on the
     * spot from the track resource arrays, which also sets up the adapter. If the manager is busy,
     * its later broadcast delivers the list. pendingPlaylistLoad starts false on every create.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273882_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, under the same keys. A pending item or an open
        // preview means track info is being restored, which changes the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadata = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Redraws the last status title at once instead of waiting for a broadcast.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        pendingPlaylistLoad = false;
        // While the manager is loading or expanding, its broadcast to the receiver registered in
        // onStart will deliver the list.
        if (!Audio273882_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273882_track_types,
                    R.array.Audio273882_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // MAX_METADATA_WAIT is passed normally, and 0 when a preview is open or being
                // restored. For example, a rotation with the preview open restores
                // showingTrackInfo true, so 0 is sent.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MAX_METADATA_WAIT : 0L);
            } else {
                // Builds the list synchronously from four resource arrays, with shuffle and repeat
                // taken from preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273882/playlist_757509_710560_273882";
                expander = expander.withResources(this, R.array.Audio273882_track_files,
                        R.array.Audio273882_track_titles,
                        R.array.Audio273882_track_descriptions,
                        R.array.Audio273882_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupTrackAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio273882_track_types,
                        R.array.Audio273882_track_files);
            }

            // If the menu does not exist yet, showRefreshAction defers the progress display until
            // it does.
            if (Audio273882_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. The preview keeps its inflated view in trackInfoView, and
     * both its OK button and a cancel clear showingTrackInfo. The spinner is indeterminate, and
     * cancelling it aborts the running task. removeDialog there makes the next showDialog build a
     * fresh spinner. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_METADATA_PREVIEW:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;
            case DIALOG_METADATA_FETCHING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an existing task is cancelled and the spinner removed; with no task
                        // the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_METADATA_FETCHING);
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
     * Inflates the options menu. With sharing enabled, the share item always shows in the action
     * bar with its icon; otherwise it is removed. The refresh item is kept only when
     * needRefreshAction is set and is stored for show/hideRefreshAction. Progress requested
     * earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any fetch after the base teardown and drops the pending item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Options-menu actions. Refresh saves the list position and re-expands the playlist. Repeat
     * items need a playlist, otherwise they fall through to the base class. Shuffle items set
     * result false, so the base class also sees them. Stop sends the stop action when a service
     * exists. goto_current_track only shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share: {
                String songName = "";
                if(audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        songName = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if(nowPlaying != null && nowPlaying.isRemote()) {
                        if (songName.length() > 0) {
                            songName += " ";
                        }
                        songName += nowPlaying.url;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    songName = buildTitle(playlist.getCurrentItem());
                }
                if(songName.length() == 0) {
                    songName = getString(R.string.listening_to,
                            AppTitles.getTitle(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(intent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        activityPaused = false;
    }

    /**
     * Refreshes dialog contents each time a dialog is shown. In the preview, each section (artist,
     * album, year, trackInfoShoutcast, description) shows its heading, rule and text only when its
     * text is non-empty, and hides all three otherwise. A missing title shows track_has_no_title.
     * For the spinner, it starts the fetch for pendingTrackInfoItem, or closes the spinner when
     * none is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_METADATA_PREVIEW) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else{
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted to the view's queue so it runs after the text
                        // change is processed, restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_METADATA_FETCHING) {

            final AudioItem item = pendingTrackInfoItem;
            if(item != null) {
                // Live streams use HtmlFetchTask unless this URL already gave null, in which case
                // empty info is shown at once.
                if (item.type.isLive()) {

                    // This is a SHOUTcast stream
                    if (isNewMetadata(item.url)) {
                        pendingTrackInfoItem = item;
                        HtmlFetchTask fetchTask = new HtmlFetchTask(new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // A null result is recorded so the next request for this stream
                                // skips the fetch.
                                if (info == null) {
                                    lastMetadata = item.url;
                                }
                                showTrackInfo(item, info);
                            }

                        });
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Asset items are read from an opened asset descriptor; other items go to a
                    // remote task given the URL.
                    if (item.isAsset()) {
                        AssetMetadataTask loader = new AssetMetadataTask(trackInfoListener);
                        trackInfoTask = loader;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For folder "music"
                            // and uri "a.mp3" the opened path is "music/a.mp3"; with a null or
                            // empty folder it is just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // There is nothing to fetch, so the spinner is removed through the handler after
                // this method returns.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_METADATA_FETCHING);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored preferences; an unmatched
     * repeat value checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleSubmenuItem != null) {
            SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();
            if(shuffleSubmenu != null) {
                int shuffleItemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleItemId);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatSubmenuItem != null) {
            SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();
            if(repeatSubmenu != null) {
                int repeatItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatItemId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage-permission request. Only the first grant result is read. On a grant, the
     * stored track position and the type for the code go to setRingtone. The pending pair is
     * cleared for every outcome, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingRequestAction, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingRequestAction, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingRequestAction, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestAction = -1;
    }

    /**
     * Acts only for a managed playlist. It refreshes the banner and resumes from the manager's
     * stored status: it re-expands after EXPANDED and reloads with MAX_METADATA_WAIT after SAVED.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio273882_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_METADATA_WAIT);
            }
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

    /**
     * Sets activityPaused when the framework asks for state to keep across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate restores. The pending item is written only when set. The preview's
     * scroll offset is captured only while the preview is shown; otherwise the key is absent and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastMetadata);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if((showingTrackInfo) && (trackInfoView != null)) {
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
     * Binds AudioService with the START action unless a bind is done or pending, and binds the
     * cache service, keeping bindService's result. The service, ringtone and playlist-manager
     * receivers are registered once each, and onStop unregisters and nulls them. updateSeekBar
     * runs now and again when the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound) && !(serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Reverses onStart. A managed playlist is saved first unless the manager is already saving or
     * expanding. Then the cache sync is cancelled, both services are unbound, blinking stops with
     * the time left visible, and the receivers are unregistered. Cached views are dropped and
     * refresh progress is hidden.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if(!Audio273882_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds while bound or still connecting; a stop without a bind never calls unbindService.
        if(serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if(audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 means no background color, so the control bar keeps its background. Foreground colors and
     * mode indicators are reapplied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int newForegroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(newForegroundColor);
        updateModeIndicators();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores negative positions from the adapter; otherwise plays the tapped track.
     */
    @Override
    public void onTrackClick(final int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu, using the position as each entry's item id. An existing item
     * gets its title as header and a track-info entry. Each other entry needs its enable flag, and
     * the ringtone entry also needs telephony. Invalid positions leave the menu empty.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {

        if (playlist != null) {
            if(playlist.isValidIndex(position)) {
                final AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(MENU_METADATA, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        contextMenu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it afterwards. A playlist carrying only the storage key, source, modes and owner class goes
     * through the static setCurrentPlaylist, and the arrays travel as resource ids in extras.
     * Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio273882_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273882/playlist_757509_710560_273882";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio273882_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273882_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273882_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273882_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273882_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshAction();
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu does this later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view, if any, and cancels any deferred request to show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Background pass that brings each track's cache entry in line with the disk and the player.
     * It returns whether any entry was rewritten, so onPostExecute can redraw the rows. It reads
     * activity fields off the main thread and stops between tracks once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio273882 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean dirtied;

            if((playlist != null) && (activity.cacheService != null)) {
                // An entry stays marked cached only when isCacheAvailable is true and its file
                // exists. For example, cached true with the file gone becomes false and marks the
                // pass dirty.
                boolean expiryEnabled = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, nowPlaying is AudioItem.empty();
                    // isNowPlaying is only acted on together with samePlaylist.
                    AudioItem nowPlaying = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    dirtied = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioTrack = playlist.getItem(i);
                        if(audioTrack != null) {
                            String fromUri = audioTrack.url;
                            boolean isNowPlaying = audioTrack.matches(nowPlaying);

                            if (activity.cacheService.contains(fromUri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // Drop cache entries whose file is gone
                                if (cacheItem.cached && !(expiryEnabled && activity.isCacheFilePresent(fromUri))) {
                                    activity.cacheService.putBoolean(fromUri, false);
                                    dirtied = true;
                                }

                                // Determine whether a queued track needs
                                // downloading or a playing track needs stopping
                                CacheItem.CacheState type = cacheItem.state;

                                // Queued entries start downloading when auto-download is on and
                                // the track is downloadable and not live. PLAYING or STREAMING
                                // entries that are not the service's current track of this list
                                // become STOPPED.
                                if (autoDownload && (type == CacheItem.CacheState.QUEUED)) {
                                    if (audioTrack.isDownloadable() && !audioTrack.type.isLive()) {
                                        activity.cacheService.download(audioTrack.url, false, false);
                                    }
                                } else if (((type == CacheItem.CacheState.PLAYING) ||
                                        (type == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isNowPlaying)) {
                                    activity.cacheService.putType(fromUri, CacheItem.CacheState.STOPPED);
                                    dirtied = true;
                                }
                            }

                            // Sync the state of the track the audio service
                            // is playing with the cache service
                            if (samePlaylist && isNowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putType(fromUri, CacheItem.CacheState.STREAMING);
                                        dirtied = true;
                                    } else {
                                        activity.cacheService.putType(fromUri, CacheItem.CacheState.PLAYING);
                                        dirtied = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.putType(fromUri, CacheItem.CacheState.PAUSED);
                                    dirtied = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-file check runs.
                    int size = playlist.size();
                    dirtied = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioTrack = playlist.getItem(i);
                        if(audioTrack != null) {
                            String pathOnDisk = audioTrack.url;
                            if (activity.cacheService.contains(pathOnDisk)
                                    && activity.cacheService.getItem(pathOnDisk).cached
                                    && !(expiryEnabled && activity.isCacheFilePresent(pathOnDisk))) {
                                activity.cacheService.putBoolean(pathOnDisk, false);
                                dirtied = true;
                            }
                        }
                    }
                }
            } else {
                dirtied = false;
            }

            return new Boolean(dirtied);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object saved) {
            Boolean dirtied = (Boolean) saved;
            // A cancelled task or a pass that changed nothing leaves the rows as they are.
            if(!isCancelled() && dirtied && activity.trackList != null) {
                RecyclerView.Adapter listAdapter = activity.trackList.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playlist-manager results. LOADED and EXPANDED adopt the delivered list with modes
     * from preferences, sync it into the service, and rebuild the adapter and indicators. LOADED
     * also saves the list, refreshes the seek bar and blinks when paused. NOT_LOADED triggers an
     * expansion, SAVED is ignored, and ERROR with ERROR_EXPANDING hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced. It is true when the service has no list
                // or its list matches the old one, and in that case the service is given the new
                // list below.
                boolean isPlayingList = false;
                if (audioService != null) {
                    isPlayingList = (audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio273882_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupTrackAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (isPlayingList && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingList = false;
                if (audioService != null) {
                    isPlayingList = (audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio273882_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    setupTrackAdapter();
                    updateModeIndicators();
                    if (isPlayingList && (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                if ("com.mivorio.dev710560.app757509.Audio273882.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    String stringValue = intent.getStringExtra(
                            "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                    if (stringValue != null) {
                        // valueOf throws for a STATUS value that is not a PlaylistStatus name.
                        PlaylistStatus ps = PlaylistStatus.valueOf(stringValue);
                        switch (ps) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * activity's playlist; everything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState; valueOf throws for any other
                    // value, including null.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing shows the pause button early and rewinds the display. Stopped
                        // does the same rewind and also clears the title unless it already reads
                        // no_track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updateSeekBar, which restarts the once-a-second
                        // refresh.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn and a cache sync is started so the cache entries record the
                    // new state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. Non-empty text is blanked while the player is
                    // stopped and the title is not no_track. So a stopped player titled "Song A"
                    // that receives "Song B" shows an empty title.
                    String text = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    if ((text != null) && (text.length() != 0)) {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
