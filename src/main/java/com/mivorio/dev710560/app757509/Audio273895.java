/*
 * Runs a music-player screen that lists a playlist, mirrors playback from a bound AudioService and
 * lets the user play, pause, skip, shuffle, repeat and share tracks, set a track as a ringtone,
 * notification or alarm sound, and view track details. The activity owns a Playlist. It either
 * builds that list at once from resource arrays or gets it from Audio273895_PlaylistManager
 * through LOAD, EXPAND and SAVE service intents, whose results come back as broadcasts. Each new
 * list goes to the audio service through syncServicePlaylist. Playback commands go out as service
 * intents, and STATE_CHANGED and related broadcasts drive the seek bar, title and play/pause
 * buttons. A bound AudioCacheService is reconciled with the playlist by CacheSyncTask on a
 * background thread, and because services are bound and receivers registered in onStart and
 * released in onStop, broadcast-driven updates reach the screen only between those two calls.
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

public class Audio273895 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * Request codes for ActivityCompat.requestPermissions, matched again in
     * onRequestPermissionsResult. The same values 1 to 3 also act as the sound selector in
     * requestStoragePermissionAndSet and onContextItemSelected, which map them to RingtoneManager
     * types; 3 maps to TYPE_ALARM, whose value is 4.
     */
    static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Returned as the analytics activity type and lower-cased into the analytics event name.
     */
    private static final String APP_NAME = "Audio";

    /**
     * Name of the SharedPreferences file that holds the persisted shuffle and repeat modes. It is
     * a separate store from getPreferences, which savePlaylistState and setupAdapter use for the
     * list scroll position and playback state.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app757509.AudioActivity";
    /**
     * Preference keys that store the enum name() of the shuffle and repeat modes; getShuffleMode
     * and getRepeatMode turn them back into enums with valueOf.
     */
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Item whose details are being fetched. It is set before showDialog(3) and cleared by
     * showTrackInfo, by cancelling the progress dialog or by onDestroy. It is saved under
     * "GettingTrackInfo" so that onCreate can tell a fetch was interrupted by recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running details fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while details dialog 2 is meant to be on screen. The dialog's OK and cancel handlers
     * clear it, and it survives recreation through instance state.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * Url of the last live stream whose HTML fetch returned no info. hasNewHtml compares against
     * it so that the same failing url is not fetched again and gets empty details at once.
     */
    volatile String lastBadHtml;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the list is
     * loaded, saved and refreshed through the playlist manager service instead of being built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts the spinner. It is saved across recreation so a running
     * expansion still shows progress.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Text for the details dialog. showTrackInfo fills it, onPrepareDialog renders it, and
     * instance state preserves it so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the details text. It is captured in onSaveInstanceState only while the
     * dialog shows and is restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Content view of details dialog 2, created in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * When true, the first track is played as soon as the service connection or setupAdapter can
     * do it; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Sound selector (1 to 3) and playlist index waiting on a permission dialog or the system
     * settings screen; -1 in both means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Position passed to AppTitles.getTitle when share text would otherwise be empty; it starts at
     * -1.
     */
    int lastSharedIndex = -1;

    /**
     * Last text put in the title line. It is kept even when the view is missing, saved in instance
     * state and compared against no_track when playback stops.
     */
    private String statusText;
    /**
     * Views cached lazily by their setters. onStop and playTrack null some of them so that the
     * next update looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Phase of the blink. Each run shows the time label when this is true and hides it when false,
     * then flips it, so successive runs alternate.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Blinks the current-time label, not the title, while playback is paused. It starts on Paused
     * and stops, with the label made visible again, on Playing, Preparing, Stopped and in onStop.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The list shown on screen. It can be the very object the service plays when
     * onServiceConnected adopts the service's list, so changes to one are then changes to the
     * other.
     */
    private Playlist playlist;
    private CacheSession pendingCache;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current toast
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for controls and labels. applyThemeColor recomputes both colors; inactiveColor dims the
     * shuffle and repeat indicators when those modes are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. serviceBinding
     * marks a bind request in flight, so onStart does not bind twice and onStop still unbinds
     * before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds bindService's result for the cache service, so onStop unbinds only a bind request that
     * was accepted.
     */
    private boolean cacheServiceBound = false;

    /**
     * Gates for the context-menu entries and the share action: onCreateTrackMenu adds an entry,
     * and onContextItemSelected acts on it, only while its flag is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created with the thread's looper when the activity is built, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // analytics event name
    private static String getEventName () {
        // Example: APP_NAME "Audio" gives "audio" + "_event", which is "audio_event".
        return APP_NAME.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type (1 ringtone, 2 notification, 4 alarm) to its display name for
     * error toasts. Any other value, including the menu selector 3, throws
     * IllegalArgumentException, so callers must pass the RingtoneManager type.
     */
    private String getRingtoneTypeName (int type) {
        String result;
        switch (type) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds share text as "title (artist, album, year)", leaving out missing parts. For example,
     * title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)", and no details give
     * just "Intro". Without a title the uri is used and the details are dropped. Web links get a
     * space and the uri appended. A non-empty result is wrapped in listening_to; a null item gives
     * "".
     */
    private String formatTrackText (AudioItem item) {
        String text = "";
        if (item != null) {
            String umbrella = item.title;
            // With neither a title nor a url, text stays empty and the method returns "" instead
            // of a bare listening_to sentence; the share code checks for that.
            if ((umbrella == null || umbrella.length() <= 0)) {
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Example with only a year: title "Intro" and year "1999" give "Intro (1999)".
                // With only an album and a year, they give "Intro (Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(umbrella);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    umbrella = builder.toString();
                }
                if (item.isRemote()) {
                    if (umbrella.length() > 0) {
                        umbrella += " ";
                    }
                    umbrella += item.url;
                }
                text = umbrella;
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect, takes the service instance from the binder's reference, refreshes the seek
        // bar, starts blinking if playback is paused and then reconciles playlists. If the service
        // already holds a non-empty list that matches ours, the activity adopts the service's
        // object so both share one list. If the service holds nothing, it is given ours. Otherwise
        // the service keeps its own list untouched.
        @Override
        public final void onServiceConnected (ComponentName className, IBinder binder) {
            // The cast assumes the binder is a ServiceBinder wrapping an AudioService, as the
            // AudioService class bound in onStart provides.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                boolean syncService = true;
                Playlist serviceList;
                serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    syncService = playlist.matches(serviceList);
                    if (syncService) {
                        playlist = serviceList;
                        // Whenever a list is adopted or handed over here, the service's queueIndex
                        // is reset to 0 and autoplay is turned off.
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service connected plays track 0 now, and only
                // once, because the flag is cleared.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The indicators read the persisted preferences, so they show the user's saved modes,
            // not whatever modes the service's list carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, points the cache service at this screen's own store file and then reconciles
        // that file with the playlist at once through startCacheSync.
        @Override
        public final void onServiceConnected (ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio273895_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected (ComponentName arg0) {
            // Disconnect only drops the flag and the pending session; onStop still checks
            // cacheServiceBound before unbinding.
            cacheServiceBound = false;
            pendingCache = null;
        }
    };

    /**
     * Reconciles cache records with the playlist off the UI thread. For each item that has a
     * record, it clears the cached flag when the file is missing or caching is unavailable,
     * resumes queued downloads when auto-download is on, and downgrades PLAYING or STREAMING
     * records of items other than the current one to STOPPED. It then stamps the current item with
     * PLAYING, STREAMING or PAUSED. The activity field must be set before execute, as
     * startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273895 activity;

        @Override
        protected final Object doInBackground (Object... voids) {
            // Reads the activity's playlist and service once at the start; replacing those fields
            // during the run does not change which objects this run uses.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean cacheChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // Both cache settings are read once per run and apply to every item.
                boolean checkFilesEnabled = CacheSettings.isCacheAvailable();
                boolean resumeQueuedEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean syncService;
                    // True only when the service is playing this very playlist; current-item state
                    // is written only in that case.
                    syncService = playlist.matches(audioService.getPlaylist());

                    // When the lists differ, currentItem is a placeholder. Both uses of isCurrent
                    // below are also guarded by syncService, so its value does not matter then.
                    AudioItem currentItem = syncService ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked before each item so that a cancel from startCacheSync or onStop
                        // ends the loop early; records already written stay written.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Only records that claim a cached file have their file checked.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (activity.cacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        String filepath = activity.cacheService.getStringValue(uri);
                                        File checkFile = new File(filepath);
                                        fileExists = checkFile.exists();
                                    }
                                    // Example: with caching available and the file present, the
                                    // record is kept. If either the file is missing or caching is
                                    // unavailable, the cached flag is cleared.
                                    if (!(checkFilesEnabled && fileExists)) {
                                        // delete from cache database
                                        activity.cacheService.putBoolean(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueuedEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that are not downloadable stay
                                    // queued. The arguments match context-menu group 12, whose
                                    // intent fallback sends AUTOPLAY false.
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for a track the service is not
                                    // on is left over from earlier playback, so it becomes
                                    // STOPPED.
                                    if (!syncService || !isCurrent) {
                                        // set state to STOPPED
                                        activity.cacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // Runs outside the contains() check, so the current item's state is
                            // written even when it had no record before; a stopped service writes
                            // nothing.
                            if (syncService && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // no audio service; only drop cache entries whose files are gone
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (activity.cacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        String filepath = activity.cacheService.getStringValue(uri);
                                        File checkFile = new File(filepath);
                                        fileExists = checkFile.exists();
                                    }
                                    if (!(checkFilesEnabled && fileExists)) {
                                        // delete from cache database
                                        activity.cacheService.putBoolean(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so that onPostExecute can read it back from the untyped result.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled () {
        }

        @Override
        protected final void onPostExecute (Object result) {
            boolean cacheChanged = (Boolean) result;
            // A cancelled run leaves the list as it is, even if it changed records.
            if (!isCancelled()) {
                if (cacheChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }

    /**
     * Moves the seek bar and time label to the service position and reposts itself every 1000 ms
     * only while the service is playing. Pausing or stopping ends the loop until updateSeekBar
     * posts it again. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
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
     * A backgroundColor of -1 takes the toolbar theme's primary color. Any other value is used as
     * given; onToolbarSwatchReady passes its text color here. The inactive color is derived from
     * the active one when the theme attribute exists and equals it otherwise. Playback controls
     * and labels get the active tint, and the shuffle and repeat indicators get the inactive tint,
     * which updateShuffleIndicator and updateRepeatIndicator then correct for the current modes.
     */
    private void applyThemeColor (int backgroundColor) {
        if (backgroundColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            activeColor = backgroundColor;
        }
        // Used when the toolbar theme attribute is missing, so both colors match.
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId),
                    activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Dispatches the player buttons by view id. Commands go to the service as intents and take
     * effect when the service handles them; the UI follows through broadcasts.
     */
    @Override
    public void onClick (View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands our list to the service first, so it switches the service
                    // over from any other playlist. The track sent is our list's current index, or
                    // 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent playerServiceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playerServiceIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playerServiceIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    startService(playerServiceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service so that
                // its position and the list move together. Otherwise only the local cursor moves,
                // and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent playerServiceIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(playerServiceIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent playerServiceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(playerServiceIntent);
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
                // Toggles between the two modes; setShuffleMode persists the change and shows the
                // toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF.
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
     * Sets the index on our list and takes the item from the adapter. With no adapter item or no
     * service, nothing is sent, although the local index has already moved. Otherwise the service
     * gets our list and a play intent for the index. If the service is not bound yet, the same
     * intent is used to bind it, and onServiceConnected refreshes the seek bar.
     */
    private void playTrack (int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent playerServiceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playerServiceIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
            startService(playerServiceIntent);
            // updateSeekBar sets the title only when this view is null, so clearing it makes the
            // next update fetch the title from the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if it is
                // not running.
                bindService(playerServiceIntent, playerConnection, 1);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle (String title) {
        // Recorded before the view lookup, so the text can be saved and reapplied even when the
        // view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText (String text) {
        // Looked up once and then reused until onStop or playTrack clears the cached reference.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText (String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar again on each call. The bar is enabled only while the service plays
     * this list; it then gets the duration as its maximum, the title if the title view is not
     * cached, and the current and total times, with -1 shown as "0:00". The progress loop starts
     * if the service is playing. In every other case the bar is disabled.
     */
    private void updateSeekBar () {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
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
                // The listener seeks only for user drags and only if the service still plays this
                // list at that moment, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch (SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch (SeekBar seekBar) {
                    }
                });
                // Keeps the play and pause buttons in step with the playback state just read.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Applies the mode to the service and to our list, updates the indicator and persists the mode
     * with commit, which writes synchronously. A null or empty message, as the options menu
     * passes, skips the toast.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reorders our list. The service's list gets the same mode and is
     * reshuffled only when its order differs from ours, so a list shared with the service, or
     * already in the same order, is not shuffled twice. Turning shuffle off only sets the mode and
     * does not reorder anything here.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The persisted preference takes priority and is SEQUENTIAL if never stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback to the
     * playlist, then the service, then SEQUENTIAL applies only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as both the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when something is playing and
     * the service is on this list, so playback of another screen's list still shows play here.
     */
    private void updatePlayPauseButtons (boolean playing) {
        boolean playingInThisActivity = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingInThisActivity) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingInThisActivity) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other value restore the shuffle icon and dim it. SHUFFLE only changes the
     * tint to the active color and keeps whatever icon is set.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(this.getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(this.getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ only by inactive or active tint.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(this.getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(this.getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(this.getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(this.getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio273895_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return APP_NAME;
    }

    /**
     * Remembers the request and then takes one of three paths. Without permission and with a
     * rationale due, a confirm dialog's OK starts the system request. Without permission and no
     * rationale, the system request starts at once. With permission, the sound is set now and the
     * pending values are cleared. The request code is the selector (1 to 3), so
     * onRequestPermissionsResult knows which sound to set and reads the index from
     * pendingItemIndex.
     */
    private void requestStoragePermissionAndSet (int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        // do we have write-external-storage permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // does the user need an explanation? if so, show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions =
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Reads the field instead of the parameter because the listener
                                // runs later, after the dialog closes.
                                ActivityCompat.requestPermissions(Audio273895.this, permissions,
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, abandons the request so a later
                                // result cannot act on it.
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;

                            }
                        });
            }
            else {
                // no explanation needed; request the permission
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        }
        else {
            // permission has already been granted
            switch (ringtoneType) {
                // Converts the menu selector into the RingtoneManager type: 1 to TYPE_RINGTONE, 2
                // to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Other selectors do nothing.
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and an item that is not live. The
     * ringtone type also needs a telephony phone type. Each failure shows a toast, and some use
     * getRingtoneTypeName, so ringtoneType must be 1, 2 or 4. On success the work goes to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem (int itemIndex, int ringtoneType) {
        // is external storage available?
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // can we set the ringtone?
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isOnMobileNetwork() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // set it now
                        Intent extractorIntent = new Intent(this, SetRingtoneService.class);
                        extractorIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                        extractorIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        extractorIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(extractorIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected, and its item id carries
     * the playlist index. An invalid index yields an empty menu. The track-info entry, group 6, is
     * added only for a non-null item, and the ringtone entry only when its flag is set and the
     * device has a phone type.
     */
    @Override
    public void onCreateTrackMenu (ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isOnMobileNetwork()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick (int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected boolean isParentReachable () {
        // Checks reachability for "material" through the shared parent checker.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Inflates the music controls and wires their listeners. It sets up the list, restores
     * instance state and starts getting the playlist. An expandable list is loaded through the
     * manager service and arrives later as a broadcast, while a fixed list is built here from
     * resource arrays and shown at once. It finishes by fixing the volume stream, loading an ad
     * banner, recording the display rotation and applying the theme colors.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio273895_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared in the inflated layout instead of replacing it with
            // an inflated id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The layout must contain R.id.recycler, because the calls that follow use it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if all
        // list items has the same size (height and width)
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Keys match those written in onSaveInstanceState, including the literal "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was interrupted or the details dialog was showing; either way the
            // saved playlist loads with no age limit so the details stay valid.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;
        // If the manager is already loading or expanding, nothing starts here; its completion
        // broadcast delivers the list to PlaylistManagerReceiver.
        if (!Audio273895_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273895_track_types,
                    R.array.Audio273895_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // if showing track info, load without checking the age
                boolean checkAge = !showingTrackInfo && !restoringTrackInfo;
                // 86400000 ms is 24 × 60 × 60 × 1000, a one-day limit sent as MAX_AGE_MILLISECS.
                // Zero is sent instead when track info is being shown or restored.
                long maxMilliSecs = checkAge ? 86400000 : 0;
                loadPlaylistWithMaxAge(maxMilliSecs);
            }
            else {
                // A fixed list is built at once from the files, titles, descriptions and types
                // arrays, carries the persisted modes and is shown immediately.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273895/playlist_757509_710560_273895";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                        R.array.Audio273895_track_files, R.array.Audio273895_track_titles,
                        R.array.Audio273895_track_descriptions, R.array.Audio273895_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                setupAdapter();
            }
        }
        else {
            // On a fresh start the flags are worked out again; after recreation the values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273895_track_types,
                        R.array.Audio273895_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner, or defers it through progressWhenReady until the menu exists,
            // while an expansion runs.
            if (Audio273895_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme default colors apply until onToolbarSwatchReady supplies the toolbar colors.
        applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the progress dialog shown while details are
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog (int i) {
        Dialog rc;
        switch (i) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so that onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                rc = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                String message = getString(R.string.getting_track_info);
                ProgressDialog progressDialog =  new ProgressDialog(this);
                rc = progressDialog;
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the item and removes
                // dialog 3 instead of only dismissing it, but only when a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                rc = super.onCreateDialog(i);
                break;
        }
        return rc;
    }

    /**
     * Cancels a running fetch and drops references; the service bindings and receivers were
     * already released in onStop.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Applies only to expandable lists. It refreshes the ad and then follows the manager's status:
     * EXPANDED runs a new expansion, SAVED reloads the saved file with the one-day limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart () {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273895_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000);
            }
        }
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the three broadcast
     * receivers and refreshes the seek bar. The audio bind is skipped while a bind is bound or in
     * flight.
     */
    @Override
    protected void onStart () {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, 1);
        }
        if (!cacheServiceBound) {
            // bindService returns true when the request is accepted; that value is stored so
            // onStop unbinds only then.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, 1);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so each start is paired with one stop.
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the service is not connected yet, this disables the seek bar; onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop () {
        super.onStop();
        // if the playlist is expandable, save it unless it is being expanded or saved
        if (playlistExpandable && !Audio273895_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops a background sync before the cache service is unbound; the next cache connection
        // starts a new one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Also unbinds while the connection is still pending, because every accepted bind request
        // needs a matching unbind.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // The blinker may have stopped with the label hidden, so it is shown explicitly.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        // Cleared so the next update looks the views up again and fetches the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * The item id is the playlist index and the group id is the action. Groups 1 to 3 set a sound,
     * 4 shares and 6 opens details. Groups 11 and 12 download with and without autoplay, 13
     * cancels a download and 14 and 15 play. Groups 16 and 17 pause and stop, 18 rewinds and 19
     * deletes the cached file. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean rc = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The system write-settings permission is checked first. Without it,
                        // requestWriteSettingsPermission opens the settings screen, and
                        // onActivityResult with code 50 later re-enters
                        // requestStoragePermissionAndSet.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(MY_PERMISSIONS_REQUEST_SET_RINGTONE,
                                    index);
                        }
                        else {
                            requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(
                                    MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(
                                    MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(
                                    MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = formatTrackText(audioItem);
                                // formatTrackText returns "" only when the item has neither title
                                // nor url; the app title at lastSharedIndex is then shared
                                // instead.
                                if (text.length() == 0) {
                                    final int position = lastSharedIndex;
                                    String name = AppTitles.getTitle(this, position);
                                    text = getString(R.string.listening_to, name);
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                sendIntent.setType("text/plain");
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Stored before showDialog(3) because onPrepareDialog reads this field
                            // to decide what to fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }

                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                String uri = audioItem.url;
                                // The third argument true pairs with the AUTOPLAY true extra that
                                // the intent fallback below sends.
                                cacheService.download(uri, false, true);
                            }
                            else {
                                // Without a bound cache service, the same request goes as a
                                // DOWNLOAD intent through the application context, which starts
                                // the service if needed.
                                Intent i = new Intent(
                                        "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                String uri = audioItem.url;
                                i.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", uri);
                                i.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                String uri = audioItem.url;
                                cacheService.download(uri, false, false);
                            }
                            else {
                                Intent i = new Intent(
                                        "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                String uri = audioItem.url;
                                i.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", uri);
                                i.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            cacheService.cancelDownload(uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean examineThisTrack = true;
                        // Acts only when the service is on this list and the row is its current
                        // track; pause on any other row does nothing.
                        if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                            examineThisTrack = false;
                        }
                        if (examineThisTrack) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playerServiceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(playerServiceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean examineThisTrack = true;
                        if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                            examineThisTrack = false;
                        }
                        if (examineThisTrack) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playerServiceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(playerServiceIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean examineThisTrack = true;
                        if (!playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
                            examineThisTrack = false;
                        }
                        if (examineThisTrack) {
                            // rewind playback
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }
                        // Whenever the cache service is bound, the int stored for this item's uri
                        // is set to 0, even if the track is not the one playing; the list is then
                        // redrawn.
                        int curPlaybackPos = 0;
                        boolean updateUI = false;
                        if (examineThisTrack) {
                            updateUI = true;

                        }
                        if (cacheService != null) {
                            updateUI = true;
                            cacheService.putInt(playlist.getUri(index), curPlaybackPos);
                        }
                        if (updateUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes to the bound service directly, or as a DELETE intent
                            // when no service is bound.
                            if (cacheService != null) {
                                String uri = audioItem.url;
                                cacheService.deleteCachedFile(uri);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                String uri = audioItem.url;
                                i.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    rc = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            rc = super.onContextItemSelected(item);
        }
        return rc;
    }

    @Override
    protected void onPause () {
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending; onCreate treats a non-null value as details to
        // restore.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is captured only while the dialog shows and its view exists. Otherwise the key is
        // absent, and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the details view from the
     * trackInfo fields. For dialog 3 it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the dialog only while showingTrackInfo is set. The title falls back to
            // track_has_no_title. For artist, album, year, shoutcast and description, a non-empty
            // value shows its heading, rule and text, and an empty value hides all three.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }
                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                divider = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the saved scroll is restored after the new
                            // description text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The pending item picks the fetcher. A live stream goes to HtmlFetchTask unless its
            // url failed last time. An asset goes to AssetMetadataTask on an opened file
            // descriptor. Anything else goes to RemoteTrackInfoTask. Each path ends in
            // showTrackInfo, which removes this dialog and shows dialog 2.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    if (hasNewHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo (TrackInfo2 info) {
                                if (info == null) {
                                    // A null result marks this url as bad, so the next request for
                                    // it gets empty details without fetching.
                                    lastBadHtml = audioItem.url;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(cb);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo (TrackInfo2 info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetMetadataTask metadataLoader = new AssetMetadataTask(cb);
                        trackInfoTask = metadataLoader;
                        try {
                            String uri = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the url as it is.
                            String filepath = folder != null && !"".equals(folder) ?
                                    folder + "/" + uri : uri;
                            AssetFileDescriptor afd = getAssets().openFd(filepath);
                            metadataLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and empty
                            // details are posted, so they are shown once this call has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(cb);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }
            } else if (handler != null) {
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
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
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
        // The refresh item stays only for expandable lists. If a spinner was requested before the
        // item existed, it starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Before each display, checks the radio entries that match the persisted shuffle and
        // repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem mItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mItem != null) {
                    mItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int thisId;
                switch (repeatMode) {
                    case OFF:
                        thisId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        thisId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        thisId = R.id.repeat_mode_all;
                        break;
                    default:
                        thisId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(thisId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean rc = false;
        switch (item.getItemId()) {
            // The repeat entries act only when there is a playlist; without one, rc stays false
            // and the event goes to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                rc = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            // Share text is chosen in order. First comes the service's now-playing text, ignored
            // if it equals no_track, followed by the url of a remote current item. Next comes the
            // list's current item through formatTrackText. Last comes the app title at
            // lastSharedIndex.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String screenName = audioService.getNowPlayingText();
                    if (screenName != null && screenName.length() > 0 &&
                            !screenName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, screenName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = formatTrackText(audioItem);

                    }
                }
                if (text.length() == 0) {
                    final int position = lastSharedIndex;
                    final String name = AppTitles.getTitle(this, position);
                    text = getString(R.string.listening_to, name);

                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                rc = true;
                break;
            // Saves the scroll state and rebuilds the list through the manager; the spinner runs
            // until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                rc = true;
                break;
        }
        return rc || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettingsPermission. The permission is checked directly
        // instead of reading resultCode. If it is now granted and a request is pending, the
        // storage step is retried; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions,
                                            int[] grantResults) {
        // The request code says which sound to set, and the index comes from pendingItemIndex. A
        // denial or empty results set nothing, and the pending values are cleared in every case.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady (int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar's background unchanged. The text color then
        // recolors the controls, and the indicators are reapplied because applyThemeColor resets
        // their tint.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint () {
    }

    private boolean isPlayingCurrentPlaylist () {
        // True only when both exist and our list matches the service's. The class uses this to
        // decide whether the service's state belongs to this screen.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings () {
        // Settings.System.canWrite exists from API 23; on older versions writing settings needs no
        // runtime grant.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The list goes to the manager through a static setter because the intent carries only the
     * file name. The manager's PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist () {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.action.SAVE",
                null, this, Audio273895_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                "Audio273895_playlist.json");
        Audio273895_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePlaylistState () {
        if (layoutManager != null) {
            // Uses the first completely visible row, or 0 when none is; setupAdapter scrolls back
            // to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync () {
        // An AsyncTask instance can execute only once, so each call makes a fresh task. The
        // activity reference is set before execute because doInBackground reads it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // hands a newly loaded playlist to the audio service, keeping its current track if possible
    private void syncServicePlaylist (Playlist newPlaylist) {
        // When the service holds no list, the new list is handed over as it is. When its list
        // equals our current one, only the playback state is copied. When its list differs and
        // does not match the new list, the method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // see if we can find the current track in the playlist
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually on; otherwise that item is found in the new list, first
                    // with indexOf and then by url.
                    if (index == -1 ||
                            !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            // try matching first on position data, then on the uri
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that fails leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the new list shows the same playing,
                // paused or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Turns AudioService broadcasts into screen updates while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's list.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String stateChange =
                            intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    int playerTypeOrdinal =
                            intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState newState =
                            AudioService.PlaybackState.valueOf(stateChange);
                    switch (newState) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // update on view if necessary
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null && currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // After any state change, the list is redrawn and the cache states are
                    // resynced; startCacheSync cancels any sync already running.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves only a seek bar that is already cached; onStop clears the reference,
                    // and updateSeekBar or the Stopped case sets it again.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text =
                            intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, any other text is
                    // blanked unless the title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        // clear it
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);

                }
                else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title line and are not shown as toasts.
                    String text = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitle(text);
                    }
                }
            }
        }
    }

    /**
     * Gets the outcome broadcasts from SetRingtoneService and takes no further action on either
     * the success or the error broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do here
            } else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do here
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            // nothing to do
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED install the new list, NOT_LOADED starts
     * an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced: true when the service has no
                // list or is on the list this screen showed.
                boolean measureCurPos = false;
                if (audioService != null) {
                    // check for corresponding player list
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.matches(playlist)) {
                        measureCurPos = true;
                    }
                }
                // The modes are read before the swap so that the loaded list takes the user's
                // persisted settings and not whatever the saved file held.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio273895_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // restore current playlist to match global settings
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (measureCurPos) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the list is rebuilt from its sources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean measureCurPos = false;
                if (audioService != null) {
                    // check for corresponding player list
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.matches(playlist)) {
                        measureCurPos = true;
                    }
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio273895_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // restore current playlist to match global settings
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the LOADED branch, no save is started here; expandPlaylist already
                    // asked the manager to save after expanding.
                    if (measureCurPos) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The spinner stops whether or not a list arrived.
                stopRefreshing();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus =
                        intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise points the existing adapter at the current
     * list. It then scrolls to the row saved by savePlaylistState.
     */
    private void setupAdapter () {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio273895);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // restore list scrolling position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlaylistRefresh) {
                if (playlist != null && audioService != null) {
                    // play from the top if the player is stopped, or paused on a different playlist
                    boolean examineThisList = true;
                    if (!playlist.matches(audioService.getPlaylist())) {
                        examineThisList = false;
                    }
                    // Plays from the top when the service is stopped, or paused on another list. A
                    // service that is playing, or paused on this list, is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !examineThisList)) {
                        playTrack(0);
                    }
                    pendingPlaylistRefresh = false;
                }
            }
        }
    }

    /**
     * Asks the user before opening the system write-settings screen; the result comes back to
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission (int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // A "package:" uri with this app's package name limits the settings screen
                        // to this app.
                        String packageName = "package:com.mivorio.dev710560.app757509";
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse(packageName));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean hasNewHtml (String html) {
        // True for a non-null url other than the last one that failed.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its button argument; back or
        // touching outside goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast (String message) {
        // Empty or null messages are ignored.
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

    private boolean isOnMobileNetwork () {
        // Starts at true, so the answer is true when no TelephonyManager is available; only
        // PHONE_TYPE_NONE gives false.
        boolean rc = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                rc = false;
            }
            else {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Gives the manager a fresh playlist that carries the storage key, source, modes and owner
     * class, passes the resource array ids to fill it and asks for a save afterwards. The spinner
     * then starts, and the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist () {
        Intent expandIntent = new Intent(
                "com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio273895_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273895/playlist_757509_710560_273895";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio273895_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273895_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273895_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273895_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273895_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                "Audio273895_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshing();

    }

    private void loadPlaylistWithMaxAge (long milliSecs) {
        // Asks the manager to load the saved playlist file. A maxAge of 0 is what onCreate sends
        // when the age should not be checked. The result arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev710560.app757509.Audio273895.PlaylistManager.action.LOAD",
                null, this, Audio273895_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                "Audio273895_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecs);
        startService(loadIntent);
    }

    private void startRefreshing () {
        // Until the refresh item exists, the request is kept in progressWhenReady for
        // onCreateOptionsMenu to start.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshing () {
        // Collapses the refresh action view if the item exists, and always clears the deferred
        // request.
        MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void showTrackInfo (final AudioItem audioItem, final TrackInfo2 track) {
        // Clears the fetch state at once. The dialog work is posted so that it runs on the
        // handler's thread after the caller returns.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference with TrackInfo2.empty(). Anything else non-null is
                    // treated as real data and builds the status, listener and bitrate block.
                    if (track != null && track != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + track.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder trackInfo = new StringBuilder();
                        if (track.online != 0) {
                            trackInfo.append(getString(R.string.metadata_status_online));
                        }
                        else {
                            trackInfo.append(getString(R.string.metadata_status_offline));
                        }
                        trackInfo.append(newline);
                        trackInfo.append(getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners));
                        trackInfo.append(newline);
                        trackInfo.append(getString(R.string.metadata_peak_listeners,
                                track.peakListeners));
                        trackInfo.append(newline);
                        trackInfo.append(getString(R.string.metadata_max_listeners,
                                track.maxListeners));
                        trackInfo.append(newline);
                        trackInfo.append(getString(R.string.metadata_bitrate, track.bitrate));
                        trackInfoShoutcast = trackInfo.toString();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared on every call, so those sections stay
                    // hidden; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.url);
                }
            });
        }
    }
}
