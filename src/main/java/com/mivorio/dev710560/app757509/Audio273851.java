/*
 * Runs a music player screen for a fixed set of tracks. The screen shows the tracks in a
 * RecyclerView and drives playback through a bound AudioService, with play, pause, previous, next,
 * shuffle, repeat and seek controls. onStart binds AudioService and AudioCacheService and
 * registers the service, ringtone and playlist-manager receivers, and onStop undoes each of these.
 * The tracks come either straight from string-array resources or, when the list is expandable,
 * from Audio273851_PlaylistManager through LOAD, EXPAND and SAVE intents whose results return as
 * broadcasts. Long-press menu actions set sounds after permission steps, share a track, show
 * track-info dialogs filled by background tasks, and manage cached downloads, while
 * CacheUpdateTask keeps cache states in step with what the service is playing.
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
 * Implements the click listener for the control bar and the adapter's two callbacks, so row taps
 * reach onTrackClick and row long-presses reach onCreateTrackMenu.
 */
public class Audio273851
    extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * One checker shared by every instance; it is consulted only by isParentReachable, with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sEnabled = true;
    /**
     * Created in the constructor and reused for every bind and unbind of AudioService, including
     * the extra bind that playTrackAt may make.
     */
    private ServiceConnection playbackConnection;
    /**
     * Connection to AudioCacheService; when it connects, it selects this screen's cache file and
     * starts a cache pass.
     */
    private ServiceConnection cacheConnection;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheSession cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code of a sound-setting request that is still waiting on a dialog, a permission
     * result or the write-settings screen; -1 means none is pending.
     */
    private int pendingPermissionCode;
    /**
     * Playlist row that the pending request applies to; onRequestPermissionsResult reads it to
     * know which track to set. It is -1 when nothing is pending.
     */
    private int pendingPermissionIndex;
    /**
     * Starts as STREAM and is replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType;
    /**
     * Single Toast reused by showToast; it is created lazily on the first non-empty message.
     */
    private Toast toast;
    /**
     * Tint for play, pause, previous, next and the time and title texts, and for an indicator
     * whose mode is on. applyToolbarTheme sets it from the theme or the toolbar swatch.
     */
    private int activeColor;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarTheme derives
     * it from activeColor.
     */
    private int inactiveColor;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; bindRequested
     * covers the gap between asking to bind and the callback.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;
    /**
     * Set when bindService is called for the cache service, so a second onStart before the
     * callback does not bind twice; onStop clears it along with cacheServiceBound.
     */
    private boolean cacheBindRequested;
    private boolean bindRequested;
    /**
     * These flags decide which long-press menu entries exist and whether their actions run. The
     * constructor disables the three sound types and enables sharing.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility that the next blink tick applies to the current-time text; the tick inverts it
     * afterwards.
     */
    private boolean blinkVisible;
    /**
     * Built in the constructor, so its Runnables run on the looper of the thread that created the
     * activity; the track-info results are posted through it.
     */
    private final Handler uiHandler;
    private int lastRotation;
    /**
     * Passed to AppTitles.getTitle when a share needs the app title as fallback text; the
     * constructor sets it to -1.
     */
    int sourceNameOverride;
    private int toolbarColor;
    /**
     * The one running cache pass, if any; startCacheUpdate cancels it before starting another, and
     * onStop cancels it and clears it.
     */
    private CacheUpdateTask cacheTask;
    private Blinker blinkRunnable;
    
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, saved in the
     * bundle, and compared with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * The track-info strings are filled by fillTrackInfo or the tag listener, and onPrepareDialog
     * shows them. They are saved and restored across recreation, so a rotated dialog keeps its
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up. It is parcelled in the
     * bundle, so a recreated activity restarts the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch started by onPrepareDialog(3); a cancel of the progress dialog or onDestroy
     * cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the live stream whose statistics fetch last returned null. It is written from the
     * fetch listener, which is why it is volatile, and isNewBadHtml checks it to skip a repeat
     * fetch of the same URL.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track-info text. It is saved from the live ScrollView and reapplied
     * by a posted scrollTo after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be visible; the OK button and cancel clear it,
     * and a restored true makes onCreate load the list with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next service connection or refreshList starts track 0; onCreate sets it to
     * false.
     */
    private boolean needsPlaylistSync;
    /**
     * Whether the track arrays describe a list that Audio273851_PlaylistManager must expand; this
     * decides between loading and building from resources, and whether onRestart and onStop talk
     * to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set true when the framework asks for a retained non-configuration instance, and reset to
     * false in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh menu item in the options menu; it is true for expandable playlists and
     * saved in the bundle.
     */
    private boolean refreshActionPending;
    /**
     * Records a refresh-animation request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh item from the last options menu, or null when the menu removed it;
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Self-reposting one-second seek bar updater, built in the constructor and first posted by
     * updateSeekBar while the service plays.
     */
    private Runnable progressUpdater;
    
    /**
     * Sets the -1 sentinels for permissions, rotation and source-name override, then builds the
     * two service connections, the blink runnable and the progress updater, all of which reach
     * back into this instance.
     */
    public Audio273851() {
        this.sourceNameOverride = -1;
        this.pendingPermissionCode = -1;
        this.pendingPermissionIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.lastRotation = -1;
        // Callback for AudioService. Once bound, it reconciles the service's playlist with this
        // screen's, may start track 0, and refreshes the seek bar and the mode indicators.
        this.playbackConnection = (ServiceConnection)new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder is cast to ServiceBinder and its weak-style serviceRef is
                // dereferenced at once, so the service object must still be reachable when the
                // callback arrives.
                Audio273851.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Audio273851.this.serviceBound = true;
                // Runs first so the seek bar, title and play or pause button reflect whatever the
                // service is already doing before the lists are compared.
                Audio273851.this.updateSeekBar();
                // When the service reconnects in a paused state, the current-time blinker is
                // stopped, matching what the Paused broadcast would have done.
                if (Audio273851.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio273851.this.blinkRunnable != null) {
                    Audio273851.this.blinkRunnable.stop();
                }
                if (Audio273851.this.playlist != null && Audio273851.this.audioService != null) {
                    final Playlist servicePlaylist = Audio273851.this.audioService.getPlaylist();
                    // The service has no tracks, so it is given this list, but
                    // setAutoPlay(false) keeps it from starting on its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // queueIndex is set to 0 whenever the service is handed a list here,
                        // following the same step used by every other setPlaylist call in this
                        // class.
                        Audio273851.this.audioService.setPlaylist(Audio273851.this.playlist);
                        Audio273851.this.audioService.queueIndex = 0;
                        Audio273851.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio273851.this.playlist.matches(servicePlaylist)) {
                        Audio273851.this.playlist = servicePlaylist;
                        Audio273851.this.audioService.queueIndex = 0;
                        Audio273851.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio273851.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Starts track 0 once the service is connected, then clears the flag so a
                    // later reconnect does not restart playback.
                    if (Audio273851.this.needsPlaylistSync) {
                        Audio273851.this.playTrackAt(0);
                        Audio273851.this.needsPlaylistSync = false;
                    }
                }
                // The indicators are redrawn from the stored preferences, because the service may
                // have been bound before the toolbar colors were ready.
                Audio273851.this.updateShuffleIndicator(Audio273851.this.getShuffleMode());
                Audio273851.this.updateRepeatIndicator(Audio273851.this.getRepeatMode());
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy,
                // so the null checks elsewhere still pass after a disconnect.
                Audio273851.this.serviceBound = false;
            }
        };
        // Callback for AudioCacheService; it selects this screen's cache store and starts a cache
        // pass each time the service connects.
        this.cacheConnection = (ServiceConnection)new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio273851.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Audio273851.this.cacheServiceBound = true;
                // The cache is switched before the pass starts, so CacheUpdateTask reads and
                // writes entries in this screen's own cache file.
                Audio273851.this.audioCacheService.switchCache("Audio273851_cache.dat");
                Audio273851.this.startCacheUpdate();
            }
            
            @Override
            public void onServiceDisconnected(final ComponentName name) {
                // cacheRequest is dropped with the connection so no stale session outlives the
                // service.
                Audio273851.this.cacheServiceBound = false;
                Audio273851.this.cacheRequest = null;
            }
        };
        // Toggles the visibility of the current time text on every tick
        this.blinkRunnable = new Blinker((Runnable)new Runnable() {
            @Override
            public void run() {
                if (Audio273851.this.currentTimeView != null) {
                    // Each tick flips the text between visible and invisible; for example, with
                    // blinkVisible false the text hides and the next tick shows it.
                    if (Audio273851.this.blinkVisible) {
                        Audio273851.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio273851.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio273851.this.blinkVisible = !Audio273851.this.blinkVisible;
                }
            }
        });
        // Each run reads the position from the service, moves the bar and time text, and reposts
        // itself after 1000 ms only while the service reports playing, so the loop ends by itself
        // on pause or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // After onDestroy clears audioService, the next run returns here without
                // reposting, which ends the loop.
                if (Audio273851.this.audioService == null) {
                    return;
                }
                // onStop nulls seekBar, so a run after onStop does nothing and does not repost.
                if (Audio273851.this.seekBar != null) {
                    final int position = Audio273851.this.audioService.getPosition();
                    // -1 is how getPosition reports no position; in that case the text shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        Audio273851.this.seekBar.setProgress(position);
                        Audio273851.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio273851.this.seekBar.setProgress(position);
                        Audio273851.this.setCurrentTimeText("0:00");
                    }
                    // The next run is posted on the seek bar view itself, one second later.
                    if (Audio273851.this.audioService.isPlaying()) {
                        Audio273851.this.seekBar.postDelayed((Runnable) Audio273851.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "Band", no album and
     * year "1999" give "Song (Band, 1999)". A shareable item then gets a space and its url
     * appended. Without a title, the url alone is used; a null item gives empty text. A non-empty
     * result is formatted through listening_to.
     */
    private String describeItem(final AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // With only a title, the text stays bare; for example, "Song" with no artist,
                // album or year stays "Song".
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
                    }
                    else if (hasAlbum) {
                        // Without an artist, the album leads the parentheses; for example, album
                        // "Hits" and year "2001" give "Song (Hits, 2001)".
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Only remote items get their url appended after a space, so a local or asset
                // track shares just its description.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            }
            else {
                // Untitled items fall back to their url, or to empty text when the url is null or
                // empty.
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // Empty text stays empty instead of being formatted, so callers can see that nothing was
        // found and use the app title instead.
        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * Records the request and then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted (0 is PERMISSION_GRANTED), sets the sound at once. The system decides whether a
     * rationale dialog comes first. A request's outcome arrives in onRequestPermissionsResult with
     * the same code and reuses pendingPermissionIndex.
     */
    private void ensureStoragePermission(final int requestCode, final int index) {
        // Stored before any dialog appears, because the dialog callbacks and
        // onRequestPermissionsResult only see the fields, not these parameters.
        this.pendingPermissionCode = requestCode;
        this.pendingPermissionIndex = index;
        // Uses the pre-Android 10 storage permission string; a granted result goes to the direct
        // branch below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // A rationale is shown only when the system reports one is due, typically after an
            // earlier denial; otherwise the request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // In DialogInterface, -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE;
                        // showPermissionDialog attaches this one listener to both buttons, so
                        // which tells them apart.
                        switch (which) {
                            case -2:
                                Audio273851.this.pendingPermissionCode = -1;
                                Audio273851.this.pendingPermissionIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio273851.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio273851.this.pendingPermissionCode);
                                break;
                            default:
                                Audio273851.this.pendingPermissionCode = -1;
                                Audio273851.this.pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio273851.this.pendingPermissionCode = -1;
                        Audio273851.this.pendingPermissionIndex = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the request goes out directly with the original code;
                // its result is handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // Request codes map to sound types: 1 gives 1, 2 gives 2 and 3 gives 4, the types
            // getSoundTypeName names ringtone, notification and alarm. For example, code 3 calls
            // setRingtone(index, 4).
            switch (requestCode) {
                case 1:
                    this.setRingtone(index, 1);
                    break;
                case 2:
                    this.setRingtone(index, 2);
                    break;
                case 3:
                    this.setRingtone(index, 4);
                    break;
                default:
                    break;
            }
            // The pending request is cleared here because no later callback will arrive on the
            // already-granted path.
            this.pendingPermissionCode = -1;
            this.pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings before the storage step. OK opens the system
     * screen for this package with request code 50; onActivityResult then continues with
     * ensureStoragePermission if the grant now holds. Cancel, the negative button or dismissing
     * the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingPermissionCode = requestCode;
        this.pendingPermissionIndex = index;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2:
                        Audio273851.this.pendingPermissionCode = -1;
                        Audio273851.this.pendingPermissionIndex = -1;
                        break;
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open directly on this app's
                        // entry instead of the full app list.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                        // Request code 50 is the value onActivityResult checks to resume the
                        // pending sound request.
                        Audio273851.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Audio273851.this.pendingPermissionCode = -1;
                        Audio273851.this.pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio273851.this.pendingPermissionCode = -1;
                Audio273851.this.pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Shows a two-button message dialog. Both buttons report to one click listener, and dismissal
     * by back or an outside touch reports to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index with an item, a
     * non-live item, and a phone service when the type is 1. If all pass, it starts
     * SetRingtoneService with the item, the playlist folder and the type. Each failed check shows
     * its own long toast; the storage and live-stream messages name the type through
     * getSoundTypeName.
     */
    private void setRingtone(final int index, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; removable or absent storage takes
        // the last branch.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An invalid index becomes null instead of reaching getItem, so it ends in the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so every sound type is refused for
                    // it.
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneService() && soundType == 1) {
                        // Only the ringtone type (1) is refused on devices without a phone radio;
                        // notification and alarm sounds continue.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service does the copy and the registration; its RINGTONE_SET or
                        // ERROR broadcast goes to SetRingtoneReceiver while the activity is
                        // started.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name of a sound type, used in toast messages: 1 is the ringtone, 2 the
     * notification sound and 4 the alarm sound.
     */
    private String getSoundTypeName(final int soundType) {
        String name;
        switch (soundType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            // Any other value throws, so callers must pass only the three types that
            // ensureStoragePermission and onRequestPermissionsResult produce.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Reuses one Toast, so quick shuffle or repeat changes replace the text shown instead of
     * stacking several toasts. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Decides whether a live stream's statistics should be fetched. For example, with lastBadHtml
     * "a", url "a" gives false and url "b" gives true; a null url always gives false.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Before API 23, write-settings access comes with installation, so it reports true; from API
     * 23 the user's grant is read with Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a manager that reports
     * PHONE_TYPE_NONE hides and blocks the ringtone option.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves the list's scroll row, playback state and current track index in this activity's
     * private preferences; refreshList later restores the scroll from "listIndex". Nothing is
     * written before layoutManager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list or a row taller than the
            // screen; it is stored as 0 so the restore scrolls to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // State and index are written only with a playlist; otherwise earlier
                        // values under these keys stay untouched.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored by the time onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    // Syncs the given playlist's current track with the one the service is playing, then hands it to the service
    private void applyCurrentTrackFromService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons on every pass where the service holds a list.
                Playlist.reset();
                // When the service's list equals the current one, the index search is skipped and
                // only the playback state is copied onto the new list.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    // The service is playing a different list, so the new list is not handed over
                    // and the service keeps its own.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item at that index is the
                    // service's current item; otherwise the new list is searched.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, when the service's index is 3 but item 3 is not the one
                    // playing, the current item is looked up in the new list instead.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The lookup is by item first and by url second, so a rebuilt list
                            // with new item objects can still find the track by address.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A failed lookup (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so the adapter can mark the current row as playing or paused
                // just like the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no list at all, which simply hands it the new one
            // with queueIndex 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.queueIndex = 0;
        }
    }

    // Fills the track info texts; live streams also get their server statistics
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Statistics are used only when a real result came back; null or the empty() marker yields
        // just the item's title and no statistics.
        if (info != null && info != TrackInfo2.empty()) {
            final String separator = System.getProperty("line.separator");
            // The song from the stream's metadata follows the item title after a blank line; for
            // example, title "Station" and song "Tune" give "Station", two line breaks, then
            // "Tune".
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
                this.trackInfoTitle = item.title;
            }
            // online selects the status line, non-zero meaning online; the listener counts, peak,
            // maximum and bitrate each follow on their own line.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Statistics carry no tags, so artist, album and year are cleared and onPrepareDialog
        // hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows the result of a live-stream fetch. Task and pending item are cleared at once, and the
     * dialog work is posted to uiHandler, so the progress dialog is removed and the info dialog
     * opened on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        // uiHandler is assigned in the constructor, so this check passes for any constructed
        // activity.
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio273851.this.removeDialog(3);
                    Audio273851.this.fillTrackInfo(item, info);
                    Audio273851.this.trackInfoScrollY = 0;
                    Audio273851.this.showingTrackInfo = true;
                    Audio273851.this.showDialog(2);
                    // Posted after the dialog is shown, still keyed by the item's url.
                    Audio273851.this.isNewBadHtml(item.url);
                }
            });
        }
    }

    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as a row already removed from the adapter, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean b = true;
        // Named menuInfo, but it holds the item id, which is the playlist row index for every
        // group handled here.
        final int menuInfo = menuItem.getItemId();
        // -1 is Menu.NONE's counterpart for items without an id here; such items are left to the
        // superclass.
        if (menuInfo == -1) {
            b = super.onContextItemSelected(menuItem);
        } else {
            switch(menuItem.getGroupId()) {
            case 1 :
                // With settings already writable, the flow goes straight to the storage
                // permission; otherwise it first asks for write-settings access. A disabled type
                // does nothing.
                if (ringtoneEnabled && canWriteSettings()) {
                    ensureStoragePermission(1, menuInfo);
                } else if (ringtoneEnabled) {
                    requestWriteSettingsPermission(1, menuInfo);
                }
                break;
            case 2 :
                if (notificationEnabled && canWriteSettings()) {
                    ensureStoragePermission(2, menuInfo);
                } else if (notificationEnabled) {
                    requestWriteSettingsPermission(2, menuInfo);
                }
                break;
            case 3 :
                if (alarmEnabled && canWriteSettings()) {
                    ensureStoragePermission(3, menuInfo);
                } else if (alarmEnabled) {
                    requestWriteSettingsPermission(3, menuInfo);
                }
                break;
            case 4 : {
                if (shareEnabled == false) {
                    break;
                }
                // Shares the selected row. Its description is used when non-empty; otherwise the
                // text falls back to listening_to with the app title.
                String trackText = "";
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuInfo);
                    if (selectedItem != null) {
                        trackText = describeItem(selectedItem);
                        // describeItem returns empty only for an item with neither title nor url,
                        // which triggers the app-title fallback.
                        if (trackText.length() == 0) {
                            trackText = getString(R.string.listening_to, AppTitles.getTitle(this, this.sourceNameOverride));
                        }
                        sendIntent = new Intent("android.intent.action.SEND");
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra("android.intent.extra.TEXT", trackText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            }
            case 6 :
                if (playlist != null) {
                    // Only the chosen item is stored here; showDialog(3) leads to
                    // onPrepareDialog(3), which starts the fetch for it.
                    final AudioItem item6 = playlist.getItem(menuInfo);
                    if (item6 != null) {
                        item6.type.isLive();
                        // The item must be set before showDialog, because onPrepareDialog(3) reads
                        // pendingTrackInfoItem to decide what to fetch.
                        this.pendingTrackInfoItem = item6;
                        this.showDialog(3);
                    }
                    break;
                }
                break;
            // Groups 14 and 15 both start playback of the chosen row, just like a tap on it.
            case 14: {
                this.playTrackAt(menuInfo);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                this.playTrackAt(menuInfo);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16:
                // Pause and stop are sent only when the service is playing this activity's list
                // and the chosen track is playable; otherwise the selection is ignored. queueIndex
                // is reset and setAutoPlay(false) is set before the command goes out.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuInfo)) {
                    this.audioService.queueIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, (Context)this, ((Object)this.audioService).getClass()));
                    break;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuInfo)) {
                    this.audioService.queueIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, (Context)this, ((Object)this.audioService).getClass()));
                    break;
                }
                break;
            // Rewinds the chosen track. When it is the service's current track in this list, the
            // service seeks to 0; in both cases the cache service stores 0 under the track's URI.
            // Rows refresh only if something was written.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    break;
                }
                boolean b2 = false;
                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuInfo)) {
                    this.audioService.queueIndex = 0;
                    this.audioService.setAutoPlay(false);
                    // Seeking needs the service to be on this list's current track, which the
                    // condition above checks.
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.putInt(this.playlist.getUri(menuInfo), 0);
                    }
                    b2 = true;
                }
                else if (this.audioCacheService != null) {
                    // A track that is not playing gets only its cached value reset, and only when
                    // the cache service is bound.
                    this.audioCacheService.putInt(this.playlist.getUri(menuInfo), 0);
                    b2 = true;
                }
                if (b2) {
                    final RecyclerView.Adapter adapter2 = (RecyclerView.Adapter)this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            // Downloads the track and asks for autoplay. The bound cache service is called
            // directly when available; otherwise a DOWNLOAD intent starts AudioCacheService with
            // the same URI and AUTOPLAY true. Only downloadable, non-live items qualify.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(menuInfo);
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLive()) {
                        if (this.audioCacheService != null) {
                            // The third argument mirrors the AUTOPLAY extra of the intent path:
                            // true here, false in group 12.
                            this.audioCacheService.download(item3.url, false, true);
                        } else {
                            // The application context is used because the service outlives this
                            // screen; the download starts even if the cache service has not bound
                            // yet.
                            final Intent intent2 = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item3.url);
                            intent2.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                            this.startService(intent2);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                break;
            }
            // Same as group 11 but without autoplay, through either the bound service or a
            // DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(menuInfo);
                    if (item4 != null && item4.isDownloadable() && !item4.type.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item4.url, false, false);
                            break;
                        }
                        final Intent intent3 = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                        intent3.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item4.url);
                        intent3.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                        this.startService(intent3);
                        break;
                    }
                    break;
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback, so the choice
            // does nothing before the cache service connects.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item5 = this.playlist.getItem(menuInfo);
                    if (item5 != null) {
                        this.audioCacheService.cancelDownload(item5.url);
                        break;
                    }
                    break;
                }
                break;
            }
            // Deletes the track's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(menuInfo);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.url);
                            break;
                        }
                        final Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, this.getApplicationContext(), (Class)AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                        this.startService(intent);
                        break;
                    }
                    break;
                }
                break;
            // Unknown groups return the superclass result directly instead of through b.
            default:
                return super.onContextItemSelected(menuItem);
            }
        }
        return b;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        // The superclass calls the setContentView() hook, which installs audio_main, so every
        // findViewById below sees that layout.
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio273851_activity_title);
        // The controls are inflated from a stub, so layouts without the stub simply skip them;
        // every lookup below tolerates a missing view.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) keeps the id that the music_controls layout gives its own root view.
            viewStub.setInflatedId(-1);
            final View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons already cached are reused; otherwise they are found once here and bound to this
        // activity's onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener((View.OnClickListener)this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so adapter updates skip a full relayout of
        // the list itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Local flag, separate from the field: it is true only when a pending track-info fetch was
        // restored, and it forces max age 0 below.
        boolean showingTrackInfo = false;
        // The restore happens before the playlist decision, since the track-info flags decide the
        // max age passed to loadPlaylist.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // Both branches restore the same keys; this one also marks that a fetch was in
            // progress.
            if (this.pendingTrackInfoItem != null) {
                final boolean showingTrackInfo2 = true;
                this.trackInfoTitle = bundle.getString("TrackInfoTitle");
                this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
                this.trackInfoArtist = bundle.getString("TrackInfoArtist");
                this.trackInfoYear = bundle.getString("TrackInfoYear");
                this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
                this.trackInfoDescription = bundle.getString("TrackInfoDescription");
                this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
                this.statusText = bundle.getString("StatusText");
                if (this.statusText != null) {
                    // The restored status text goes straight back into the title view, so the bar
                    // keeps its text across rotation.
                    this.setTrackTitle(this.statusText);
                }
                showingTrackInfo = showingTrackInfo2;
                // The refresh flags come back so onCreateOptionsMenu can rebuild the refresh item
                // and replay a pending animation.
                this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
                this.refreshActionPending = bundle.getBoolean("NeedRefreshAction");
                this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            }
            else {
                this.trackInfoTitle = bundle.getString("TrackInfoTitle");
                this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
                this.trackInfoArtist = bundle.getString("TrackInfoArtist");
                this.trackInfoYear = bundle.getString("TrackInfoYear");
                this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
                this.trackInfoDescription = bundle.getString("TrackInfoDescription");
                this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
                this.statusText = bundle.getString("StatusText");
                if (this.statusText != null) {
                    this.setTrackTitle(this.statusText);
                }
                this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
                this.refreshActionPending = bundle.getBoolean("NeedRefreshAction");
                this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            }
        }
        // Reset on every creation, so a restart of track 0 happens only when set again elsewhere.
        this.needsPlaylistSync = false;
        // When the manager is not already loading or expanding, this activity must start the work
        // itself.
        if (!Audio273851_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays; only expandable lists go through the
            // manager.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio273851_track_types, R.array.Audio273851_track_files);
            if (this.playlistExpandable) {
                this.refreshActionPending = true;
                long maxAge;
                // Max age 0 is passed when track info was showing or being fetched; otherwise
                // 86,400,000 ms, which is 24 hours.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                // The loaded list arrives later as a PLAYLIST_LOADED broadcast, or as
                // PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
                this.loadPlaylist(maxAge);
            }
            else {
                // The list is built synchronously from the four resource arrays, with the stored
                // shuffle and repeat modes, and shown right away.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273851/playlist_757509_710560_273851";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio273851_track_files,
                        R.array.Audio273851_track_titles, R.array.Audio273851_track_descriptions, R.array.Audio273851_track_types);
                // The same storage key, source and owner class are used in expandPlaylist, so both
                // paths describe the same list.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // A null bundle means no flags were restored, so expandability and the refresh action
            // are computed again here.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio273851_track_types, R.array.Audio273851_track_files);
                this.refreshActionPending = this.playlistExpandable;
            }
            // An expansion already in progress shows the refresh animation, which is deferred
            // until the menu exists if needed.
            if (Audio273851_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is stored in lastRotation for later comparison.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to take the active color from the theme, because the toolbar
        // swatch is not known yet.
        this.applyToolbarTheme(-1);
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        // -1 means no color was found, so the bar keeps its layout background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // Recomputes activeColor and inactiveColor from the new value before the indicators read
        // them.
        this.applyToolbarTheme(n);
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    
    @Override
    public void onCreateTrackMenu(final ContextMenu contextMenu, final int n) {
        // An invalid row produces an empty menu, so no action ever runs for it.
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle((CharSequence)item.title);
                // Track info is offered only when the item exists; a missing item gets the generic
                // header and no info entry.
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone service, just like the check in setRingtone.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio273851_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker under the "material"
        // key.
        return Audio273851.parentChecker.isReachable((Context)this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play works only with a bound service; without one, the tap does nothing.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service is always given this screen's list before Play, so pressing Play
                    // while another screen's list is loaded switches to this one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.queueIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, ((Object)this.audioService).getClass());
                    // Without a playlist, index 0 is sent.
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, ((Object)this.audioService).getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, ((Object)this.audioService).getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlayingPlaylist already requires a non-null audioService, so the service can
                // be used right away.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, (Context)this, ((Object)this.audioService).getClass()));
                }
                else if (this.playlist != null) {
                    // Without this list playing, previous only moves the highlighted row and
                    // redraws; nothing starts playing.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = (RecyclerView.Adapter)this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, (Context)this, ((Object)this.audioService).getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = (RecyclerView.Adapter)this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so the next tap switches back
                // to SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // For example, a tap while repeating one track switches to all tracks and shows
                // the repeating_all_songs toast.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                // Both fields must still be set; a cleared request, for example after a
                // recreation, is not resumed.
                if (this.pendingPermissionCode != -1 && this.pendingPermissionIndex != -1) {
                    this.ensureStoragePermission(this.pendingPermissionCode, this.pendingPermissionIndex);
                }
            }
            else {
                this.pendingPermissionCode = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced into the action bar with the share
        // icon; otherwise it is removed from the menu.
        if (this.shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed (startProgressWhenReady) is replayed here.
        if (this.refreshActionPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass finishes the menu through its overload that takes the inflater and false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the EXPAND request, so refreshList can restore
            // it when the expanded list arrives.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // From the menu, the mode changes without a toast because the message argument is
            // null.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Builds share text from the best source available. The service's now-playing text is
            // used when it differs from the no_track string, and a remote current item's url is
            // appended. Without a service track, the playlist's current item is described. Empty
            // text falls back to listening_to with the app title.
            case R.id.share: {
                String shareText = "";
                // hasTrack decides between the service's live text and the local current row.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title; only the url, if remote,
                    // survives in that case.
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    // For example, with now-playing text "Song" and a remote item, the text is
                    // listening_to with "Song", a space, then the item's url.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // getCurrentIndex -1 means no current row, which keeps the text empty and
                    // leads to the app-title fallback.
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppTitles.getTitle(this, this.sourceNameOverride)) : shareText;
                final Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            // Returns false after applying, so the superclass also receives this item.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Counts as handled even without a bound service, when no stop is sent.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        // Each repeat mode maps to its radio item; an unrecognised mode shows as off.
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The length check comes first so an interrupted request never indexes an empty
                // array.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including codes passed to the superclass.
        this.pendingPermissionCode = -1;
        this.pendingPermissionIndex = -1;
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            // readStatus reports the last outcome of the manager.
            final PlaylistStatus readStatus = Audio273851_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Runs after super.onPause, while the layout manager still holds the current scroll.
        this.saveListState();
        this.retainingInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled task's listener would otherwise try to open dialogs on a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinkRunnable != null) {
            this.blinkRunnable.stop();
        }
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only when a fetch is pending, so onCreate's null check tells whether to mark the
        // fetch as in progress.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live ScrollView only while the info dialog shows; otherwise
        // the key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshActionPending);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, so a preference change takes effect when the
        // user returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action and PLAYER_TYPE 0 go with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            final Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is sent with every start and play intent from this screen.
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound independently; its connection switches the cache file and
        // starts a pass.
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for the five playback broadcasts; AudioServiceReceiver ignores them all unless
        // the service plays this screen's list.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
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
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // The service may not be connected yet; in that case the seek bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        this.updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // When the manager is busy, no second save is started, so one in progress is not
        // overlapped.
        if (this.playlistExpandable && !Audio273851_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // A cache pass running after this point would read a playlist and services that are being
        // released.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds any requested or completed connection, then allows a fresh bind on the next onStart.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
        }
        // The receiver fields are nulled so the null checks in onStart register fresh receivers.
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver)this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver)this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver((BroadcastReceiver)this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Clearing seekBar makes the progress updater stop reposting; clearing trackTitleView
        // makes updateSeekBar set the title again after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // The refresh animation is collapsed; broadcasts that would stop it are no longer received
        // once the receiver is gone.
        this.stopRefreshAnimation();
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Sets activeColor and inactiveColor, then tints the controls. n == -1 takes the primary color
     * of the toolbar_theme attribute; any other n is used as is. The inactive color is derived
     * from the active one through the theme, and equals it when the attribute is missing.
     */
    private void applyToolbarTheme(final int n) {
        final int white = -1;
        // -1 is the same no-color value passed by onCreate and onToolbarSwatchReady.
        if (n == white) {
            final int resolveThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolveThemeRes != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resolveThemeRes));
            }
        }
        else {
            this.activeColor = n;
        }
        // Starts equal to activeColor so a theme without toolbar_theme still gets a usable tint.
        this.inactiveColor = this.activeColor;
        // Resolved again because the first lookup runs only in the -1 branch.
        final int resolveThemeRes2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resolveThemeRes2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resolveThemeRes2), this.activeColor);
        }
        // Play, pause, previous, next and the texts use the active tint.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator then switch them to active when their mode is on.
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Asks Audio273851_PlaylistManager to expand the track arrays and save the result afterwards.
     * The manager first gets an empty list carrying this screen's storage key, modes and owner
     * class, so the expansion fills that list. PLAYLIST_EXPANDED or ERROR later stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        final Intent intent2 = new Intent("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.action.EXPAND", null, getApplicationContext(),
             Audio273851_PlaylistManager.class);
        // Built without resource arrays, unlike in onCreate; the arrays travel as resource ids in
        // the intent extras instead.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273851/playlist_757509_710560_273851";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // Handed over through a static setter before the intent leaves, so the manager finds it
        // when the service runs.
        Audio273851_PlaylistManager.setCurrentPlaylist(expander.build());
        intent2.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273851_track_files);
        intent2.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273851_track_titles);
        intent2.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273851_track_descriptions);
        intent2.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273851_track_types);
        intent2.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273851_playlist.json");
        // With SAVE_AFTER_EXPANDING true, the expanded list is saved to
        // "Audio273851_playlist.json", which later LOAD requests read.
        intent2.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent2);
        // The animation is deferred until onCreateOptionsMenu if the refresh item does not exist
        // yet.
        this.startRefreshAnimation();
    }
    
    /**
     * Shows the current playlist in the RecyclerView and restores the saved scroll row. It then
     * starts track 0 when a sync was requested and the service is either stopped or paused on a
     * different list.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created once and later only gets a new playlist, so the views and
            // scroll state are reused.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio273851));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Restores the row saved by saveListState, defaulting to 0 the first time.
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int int1 = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(int1);
                }
            }
            // Needs both a playlist and a bound service; otherwise the flag stays set for
            // onServiceConnected.
            if (this.needsPlaylistSync && this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                // A paused service on this same list is left alone, so resuming keeps its
                // position.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrackAt(0);
                }
                this.needsPlaylistSync = false;
            }
        }
    }
    
    /**
     * Sends a LOAD request for the saved JSON list; the manager answers with PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which expands the arrays instead.
     */
    private void loadPlaylist(final long longExtra) {
        final Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.action.LOAD", null,
                        (Context)this, (Class)Audio273851_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273851_playlist.json");
        // The max age in milliseconds comes from the callers: 0 or 86,400,000 from onCreate, and
        // 86,400,000 from onRestart.
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", longExtra);
        this.startService(intent);
    }
    
    /**
     * Saves the current playlist to the JSON file through the manager.
     */
    private void savePlaylist() {
        final Intent intent2 = new Intent("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.action.SAVE", null, this,
                     Audio273851_PlaylistManager.class);
        intent2.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273851_playlist.json");
        // The intent carries only the file name; the list itself goes to the manager through
        // setCurrentPlaylist, which must happen before startService.
        Audio273851_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent2);
    }
    
    /**
     * Reads the repeat mode from the shared "AudioActivity" preferences, defaulting to OFF when
     * nothing is stored. Playlist.RepeatMode.valueOf throws IllegalArgumentException for a stored
     * name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Applies the repeat mode to the service and the playlist, redraws the indicator, stores the
     * mode for getRepeatMode and shows the optional message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Redrawn before saving, so the icon and tint change even when preferences cannot be
        // written.
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Reads the shuffle mode the same way, from "PLAYLIST_MODE" with SEQUENTIAL as default; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the indicator,
     * stores the mode and shows the optional message. Switching to SEQUENTIAL only changes the
     * mode field on each list; no order is restored here.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the local list each time, even when it was already
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        // A service without a list skips this block.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the local list, or
            // when there is no local list, so a list already in the local order is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!playlist.hasSameOrder(this.playlist)) : true)) {
                playlist.shuffle();
            }
        }
        // Like setRepeatMode, the indicator changes before the preference write.
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Shows pause instead of play only when the given flag is true and the service plays this
     * screen's list. For example, a service playing another screen's list keeps play visible here.
     */
    private void updatePlayPauseButtons(final boolean b) {
        boolean b2 = false;
        if (b && this.isPlayingPlaylist()) {
            b2 = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Draws the repeat indicator: OFF shows the repeat icon in the inactive tint, ONE_TRACK the
     * repeat-one icon in the active tint, and ALL_TRACKS the repeat icon in the active tint.
     * Unknown modes draw like OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The repeat-one icon is used only for ONE_TRACK.
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Draws the shuffle indicator: SEQUENTIAL and unknown modes show the shuffle icon in the
     * inactive tint. SHUFFLE only changes the tint to active and keeps the current drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // No drawable is set for SHUFFLE, so the icon from the layout or the previous
                // SEQUENTIAL call stays.
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Makes a row current and asks the service to play it. The row is always marked current, but
     * playback starts only when the adapter has the item and a service is bound. If the service is
     * not bound yet, the play intent is also used to bind.
     */
    private void playTrackAt(final int currentIndex) {
        // Marked current before the service call, so the row is highlighted even when no service
        // exists.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // recyclerView is used without a null check, so this needs onCreate to have run.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(currentIndex);
        }
        else {
            item = null;
        }
        // Without an adapter item or a service, only the highlight changes.
        if (item != null && this.audioService != null) {
            // The service gets this screen's list every time, so a tap switches the service away
            // from another screen's list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.queueIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, ((Object)this.audioService).getClass());
            intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar write the new now-playing text.
            this.trackTitleView = null;
            // When the connection has dropped, the same intent rebinds; onServiceConnected then
            // refreshes the bar.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    /**
     * True when the service is bound and holds a list that matches this screen's list; most
     * controls use it to decide whether to talk to the service.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * Re-reads the seek bar and fills it from the service when this screen's list is playing:
     * maximum, position, time texts and play or pause buttons. The bar is disabled otherwise. A
     * playing service also starts the one-second progress loop.
     */
    private void updateSeekBar() {
        // Looked up on every call, because onStop nulls the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The audioService check repeats what isPlayingPlaylist already requires.
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's maximum is the duration in the same units the position uses, so
                    // progress and max line up.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is set only when the cached view was cleared, by onStop or
                    // playTrackAt.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    // -1 means the position is unknown; the bar and text then show the start.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // Posts the first run of the progress loop; later runs repost themselves while
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on every call; changes that the code makes itself arrive
                // with fromUser false and are ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // A drag seeks the service only while this list is playing, but the time
                        // text follows the thumb in both cases.
                        if (fromUser && Audio273851.this.audioService != null) {
                            if (Audio273851.this.isPlayingPlaylist()) {
                                Audio273851.this.audioService.seekTo(progress);
                            }
                            Audio273851.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                // The buttons are updated only on this branch, so a disabled bar leaves them as
                // they were.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // Another screen's list or no service leaves the bar visible but not draggable.
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Sets the title text in the control bar and remembers it in statusText, which is kept even
     * when the view is missing, so onSaveInstanceState can save it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = (String) statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence) statusText);
        }
    }
    
    /**
     * Returns the fixed analytics name "audio_event"; its callers ignore the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Looks the view up once and caches it; later calls only change its text.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request, which onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the action view if present and always drops a deferred start, so a later menu
     * rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog dialog = null;
        switch (n) {
            default: {
                dialog = super.onCreateDialog(n);
                break;
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll.
            case 2: {
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder((Context)this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio273851.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio273851.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // The progress dialog has no buttons; back or an outside touch cancels it.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog((Context) this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog, so the next request
                // builds it again. Nothing happens if no task is running.
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Audio273851.this.trackInfoTask != null) {
                            Audio273851.this.trackInfoTask.cancel(true);
                            Audio273851.this.trackInfoTask = null;
                            Audio273851.this.pendingTrackInfoItem = null;
                            Audio273851.this.removeDialog(3);
                        }
                    }
                });
                dialog = (Dialog)progressDialog;
                break;
            }
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // For example, an empty trackInfoArtist, as after fillTrackInfo, hides the whole
                // artist section.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The saved scroll is reapplied only when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout, when the
                            // content height is known.
                            scrollView.post((Runnable)new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio273851.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // Starts the fetch for the pending item: a statistics fetch for live streams, a tag
            // read from the asset file for assets, and a remote tag read otherwise. With no
            // pending item, for example a restored dialog whose fetch already ended, the progress
            // dialog is removed.
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                // The stream type decides whether statistics or tags are fetched.
                if (pendingTrackInfoItem.type.isLive()) {
                    // Live streams: fetch the server statistics unless this URL already failed before
                    if (this.isNewBadHtml(pendingTrackInfoItem.url)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 info) {
                                // A null result marks this URL so isNewBadHtml makes the next
                                // request skip the network and show empty info.
                                if (info == null) {
                                    Audio273851.this.lastBadHtml = pendingTrackInfoItem.url;
                                }
                                // The dialog still opens after a failure; fillTrackInfo treats
                                // null like the empty marker and shows only the item's title and
                                // description.
                                Audio273851.this.showTrackInfo(pendingTrackInfoItem, info);
                            }
                        };
                        final HtmlFetchTask fetchTask = new HtmlFetchTask(infoListener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { pendingTrackInfoItem.url });
                    }
                    else {
                        this.showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    // Non-live items show tags. The listener takes the tag title when present, or
                    // falls back to the item's title, and never shows statistics.
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo2 info) {
                            Audio273851.this.trackInfoTask = null;
                            Audio273851.this.pendingTrackInfoItem = null;
                            // For example, an empty tag title with item title "Intro" shows
                            // "Intro".
                            Audio273851.this.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : pendingTrackInfoItem.title;
                            Audio273851.this.trackInfoAlbum = info.album;
                            Audio273851.this.trackInfoArtist = info.artist;
                            Audio273851.this.trackInfoYear = info.year;
                            Audio273851.this.trackInfoShoutcast = "";
                            Audio273851.this.trackInfoDescription = pendingTrackInfoItem.description;
                            Audio273851.this.removeDialog(3);
                            Audio273851.this.trackInfoScrollY = 0;
                            Audio273851.this.showingTrackInfo = true;
                            Audio273851.this.showDialog(2);
                        }
                    };
                    // Assets are read through an AssetFileDescriptor, so the tag task sees a local
                    // file, not a URL.
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String url = pendingTrackInfoItem.url;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder prefixes the asset path; for example, folder
                            // "music" and url "a.mp3" give "music/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException e) {
                            // A missing asset still opens the info dialog, with only the item's
                            // title and description, after the progress dialog is removed.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio273851.this.removeDialog(3);
                                        Audio273851.this.fillTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                                        Audio273851.this.trackInfoScrollY = 0;
                                        Audio273851.this.showingTrackInfo = true;
                                        Audio273851.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote files are read by RemoteTrackInfoTask with the URL; the same tag
                        // listener opens the dialog.
                        final RemoteTrackInfoTask remoteLoader = new RemoteTrackInfoTask(tagListener);
                        this.trackInfoTask = remoteLoader;
                        remoteLoader.execute(new String[] { pendingTrackInfoItem.url });
                    }
                }
            }
            else if (this.uiHandler != null) {
                // Posted so the dialog is removed after the framework finishes showing it.
                this.uiHandler.post((Runnable)new Runnable() {
                    @Override
                    public void run() {
                        Audio273851.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Receives the manager's results and swaps in the new playlist. LOADED and EXPANDED adopt the
     * list, reapply the stored modes, copy the current track from the service and redraw the list.
     * NOT_LOADED starts an expansion; SAVED has no reaction; ERROR stops the animation only for a
     * failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Actions are compared by string, so any action string outside these five has no
            // effect.
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the list is replaced. It is true when the service is bound and
                // either has no list or holds one that matches this screen's old list, so it
                // decides whether the service follows the new list.
                boolean b = Audio273851.this.audioService != null && (Audio273851.this.audioService.getPlaylist() == null || Audio273851.this.audioService.getPlaylist().matches(Audio273851.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio273851.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio273851.this.getShuffleMode();
                // The manager passes the list through its static getter; a null list leaves
                // everything as it was.
                final Playlist currentPlaylist = Audio273851_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio273851.this.playlist = currentPlaylist;
                    Audio273851.this.playlist.repeatMode = repeatMode;
                    Audio273851.this.playlist.shuffleMode = shuffleMode;
                    // Syncs the new list's current index and state with what the service is
                    // playing before the list is drawn.
                    Audio273851.this.applyCurrentTrackFromService(Audio273851.this.playlist);
                    Audio273851.this.refreshList();
                    Audio273851.this.updateShuffleIndicator(Audio273851.this.getShuffleMode());
                    Audio273851.this.updateRepeatIndicator(Audio273851.this.getRepeatMode());
                    // A loaded list is saved again, so the stored file matches the modes and index
                    // just applied.
                    Audio273851.this.savePlaylist();
                    // A service on another screen's list keeps it.
                    if (b) {
                        Audio273851.this.audioService.setPlaylist(Audio273851.this.playlist);
                        Audio273851.this.audioService.queueIndex = 0;
                    }
                    Audio273851.this.updateSeekBar();
                    // After a reload, a paused service on this list stops the blinker, just as the
                    // Paused broadcast would.
                    if (Audio273851.this.audioService != null && Audio273851.this.isPlayingPlaylist() && Audio273851.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio273851.this.blinkRunnable != null) {
                        Audio273851.this.blinkRunnable.stop();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the arrays are expanded instead; that answer
                // arrives as PLAYLIST_EXPANDED.
                Audio273851.this.expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, made before the list is replaced.
                boolean b2 = Audio273851.this.audioService != null && (Audio273851.this.audioService.getPlaylist() == null || Audio273851.this.audioService.getPlaylist().matches(Audio273851.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio273851.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio273851.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio273851_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio273851.this.playlist = currentPlaylist2;
                    Audio273851.this.playlist.repeatMode = repeatMode2;
                    Audio273851.this.playlist.shuffleMode = shuffleMode2;
                    Audio273851.this.applyCurrentTrackFromService(Audio273851.this.playlist);
                    Audio273851.this.refreshList();
                    Audio273851.this.updateShuffleIndicator(Audio273851.this.getShuffleMode());
                    Audio273851.this.updateRepeatIndicator(Audio273851.this.getRepeatMode());
                    if (b2) {
                        Audio273851.this.audioService.setPlaylist(Audio273851.this.playlist);
                        Audio273851.this.audioService.queueIndex = 0;
                    }
                }
                // Stops the refresh animation even when no list came back, so it never keeps
                // spinning.
                Audio273851.this.stopRefreshAnimation();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev710560.app757509.Audio273851.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is the name of a PlaylistStatus constant; PlaylistStatus.valueOf
                // throws for a name that is not one.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Only ERROR_EXPANDING stops the animation; other error statuses are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio273851.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Updates the control bar from AudioService broadcasts, but only while the service plays this
     * screen's list. STATE_CHANGED updates the buttons, the bar and the blinker, then redraws rows
     * and runs a cache pass. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another screen's list are dropped, so this bar never shows someone
            // else's progress.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; a missing or unknown name
                    // makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        case Paused: {
                            // On pause, play shows again and the blinker stops.
                            updatePlayPauseButtons(false);
                            if (blinkRunnable != null) {
                                blinkRunnable.stop();
                                break;
                            }
                            break;
                        }
                        case Stopped: {
                            // The bar may have been nulled by onStop and a broadcast can still
                            // arrive afterwards, so it is looked up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped track clears the title, unless the title already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(Audio273851.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        }
                        case Preparing: {
                            // The title shows the new track as soon as preparation begins, before
                            // the position exists.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // updateSeekBar sets the new maximum and restarts the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the current row shows the new state.
                    final RecyclerView.Adapter adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The cache pass updates PLAYING, STREAMING and PAUSED marks for the new
                    // state.
                    startCacheUpdate();
                }
                else {
                    // A seek reported by the service moves the bar and text; the position extra
                    // defaults to 0.
                    if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            final int intExtra = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(intExtra);
                            setCurrentTimeText(TimeFormatter.format(intExtra));
                            return;
                        }
                        return;
                    }
                    else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // An empty text becomes the no_track string, so the title is never left
                        // blank by this path.
                        String s = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                        if (s == null || s.length() == 0) {
                            s = Audio273851.this.getString(R.string.no_track);
                        }
                        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio273851.this.getString(R.string.no_track))) {
                            // A stopped service clears the title instead of showing new text,
                            // unless the title already shows no_track; for example, text "Song"
                            // arriving while stopped with title "Old" gives "".
                            s = "";
                        }
                        setTrackTitle(s);
                    }
                    else {
                        if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
                            // Only an error with a message changes the title; TRACK_CHANGED has no
                            // reaction here.
                            if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                                if (stringExtra2 != null) {
                                    setTrackTitle(stringExtra2);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Starts a new cache update task in place of a running one.
    private void startCacheUpdate() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheUpdateTask();
        // The activity is assigned before execute, because doInBackground reads its playlist and
        // services.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Background pass that keeps the cache service's entries in step with the playlist and the
     * service. For each cached item it clears a cached flag whose file is missing, starts queued
     * downloads when auto-download is on, and marks the service's current track as STREAMING,
     * PLAYING or PAUSED. It returns whether any entry changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Set by startCacheUpdate; the task reads the activity's fields from its worker thread.
         */
        Audio273851 activity;
        
        @Override
        protected final Boolean doInBackground(final Object[] array) {
            boolean newValue = false;
            // Copied into locals once, so a swap of these fields during the pass does not mix two
            // lists.
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            if (playlist != null && this.activity.audioCacheService != null) {
                // The variable automaticCleanupOnly holds CacheSettings.isCacheAvailable(); when
                // false, every cached flag in the list is cleared.
                final boolean automaticCleanupOnly = CacheSettings.isCacheAvailable();
                final boolean b = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean matches = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty(), so no item counts as current and every PLAYING or
                    // STREAMING mark is reset.
                    final AudioItem audioItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
                    newValue = false;
                    for (int size = playlist.size(), i = 0; i < size; ++i) {
                        // Cancellation is checked once per item, so a cancel stops the loop after
                        // the current item.
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean sameTrack = item.matches(audioItem);
                            // Only items the cache knows about are checked for their flag and
                            // state; a current track is still marked below even without an entry.
                            if (this.activity.audioCacheService.contains(url)) {
                                final CacheItem item2 = this.activity.audioCacheService.getItem(url);
                                if (item2.cached) {
                                    // For example, a cached item whose stored path exists keeps
                                    // its flag; a missing path, or an unavailable cache, sets the
                                    // flag false and marks the pass as changed.
                                    final boolean b2 = automaticCleanupOnly && this.activity.audioCacheService != null && url != null && url.length() > 0 && new File(this.activity.audioCacheService.getStringValue(url)).exists();
                                    if (!b2) {
                                        this.activity.audioCacheService.putBoolean(url, false);
                                        newValue = true;
                                    }
                                }
                                final CacheItem.CacheState state = item2.state;
                                // With auto-download on, a QUEUED entry starts downloading,
                                // without autoplay, if it is downloadable and not live.
                                if (b && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                    // An item still marked as playing or streaming is not the
                                    // service's current track, so it is reset to STOPPED.
                                    this.activity.audioCacheService.putType(url, CacheItem.CacheState.STOPPED);
                                    newValue = true;
                                }
                            }
                            // The current track gets its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (matches && sameTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.audioCacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        newValue = true;
                                    }
                                    else {
                                        this.activity.audioCacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        newValue = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    newValue = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the cached flags are checked; playback states stay
                    // as they are.
                    for (int size2 = playlist.size(), j = 0; j < size2; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item3 = playlist.getItem(j);
                        if (item3 != null) {
                            final String url2 = item3.url;
                            if (this.activity.audioCacheService.contains(url2) && this.activity.audioCacheService.getItem(url2).cached) {
                                final boolean b3 = automaticCleanupOnly && this.activity.audioCacheService != null && url2 != null && url2.length() > 0 && new File(this.activity.audioCacheService.getStringValue(url2)).exists();
                                if (!b3) {
                                    this.activity.audioCacheService.putBoolean(url2, false);
                                    newValue = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // The result tells onPostExecute whether the list needs a redraw.
            return new Boolean(newValue);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Boolean b) {
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = (RecyclerView.Adapter)this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
