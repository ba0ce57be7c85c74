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

public class Audio273888 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Passed to AppTitles.getTitle to build the fallback share text when no track text is
     * available; nothing in this class assigns it, so it stays -1 here.
     */
    int stationIndex = -1;
    private static boolean enabledFlag = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * When true, the next service connection or playlist view refresh starts track 0 and clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True when the resource track list has to be expanded by the playlist manager rather than
     * built directly. It decides the load path in onCreate, whether onRestart reloads, and whether
     * onStop asks for a save; it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item while it exists, else null. showRefreshAction and hideRefreshAction
     * expand or collapse its action view, and they fall back to progressPending when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can replay it; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * The text most recently put into the track title. The receivers compare it with the no_track
     * string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Request code (SET_RINGTONE_REQUEST and so on) of a ringtone or sound action waiting on a
     * permission; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode. Both are set together and reset to -1
     * together on denial, cancel or completion.
     */
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * ARGB tint for active controls. It stays at this default until applyThemeColors derives it
     * from the toolbar theme or a swatch.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators, starting equal to the themeColor default.
     * applyThemeColors sets it to themeColor and then to the theme's inactive variant when a
     * toolbar theme exists.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Gates the ringtone entry in the track context menu and its handler. This private flag is
     * never set to true in this class, so that entry is not added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * Like ringtoneAllowed, the notification and alarm flags stay false here, which leaves track
     * info and share as the only entries onCreateTrackMenu can add.
     */
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True from the moment showTrackInfo fills the fields until the dialog's OK or cancel. It is
     * saved in the bundle so a recreated activity knows the dialog was open and loads the playlist
     * with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied when the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info dialog fields. They are filled by showTrackInfo, saved and restored with the
     * instance state, and read by onPrepareDialog. A null or empty value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose HTML fetch returned null, so hasNewErrorHtml can skip
     * fetching it again. It is written from the fetch listener and saved in the bundle.
     */
    volatile String lastErrorHtml;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track whose info the progress dialog should fetch. Setting it before
     * showDialog(PROGRESS_DIALOG) is what makes onPrepareDialog start a task. It is parcelled into
     * the bundle so a recreated progress dialog can start over, and it is cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The metadata task that is running, kept so that cancelling the progress dialog or destroying
     * the activity can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Completion step shared by every metadata listener. It drops the task and pending-item
     * references at once, then posts to the handler so that dismissing the progress dialog,
     * filling the fields and showing the info dialog run on the handler's thread, whichever thread
     * the listener was called on.
     */
    private void showTrackInfo(final AudioItem pending, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(PROGRESS_DIALOG) builds a new one and onPrepareDialog starts a
                    // fresh fetch.
                    removeDialog(PROGRESS_DIALOG);
                    String newLine = System.getProperty("line.separator");
                    // A null result, or the object returned by TrackInfo2.empty() (compared by
                    // identity), takes the else branch: the title alone and an empty stream
                    // section, which onPrepareDialog then hides.
                    if (info != null && info != TrackInfo2.empty()) {
                        String songTitle = info.getSongTitle();
                        // A non-empty song title goes below the track title after a blank line.
                        // For example, "Radio One" and "Some Song" become "Radio One", an empty
                        // line, then "Some Song".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = pending.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = pending.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, max listeners, and bitrate. Each comes from a
                        // string resource formatted with the matching field of info.
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = pending.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared each time, so onPrepareDialog hides those
                    // sections and no values from an earlier track remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pending.description;
                    // The scroll resets for a new result; only a recreated dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewErrorHtml(pending.url);
                }
            });
        }
    }

    /**
     * Ids for the managed dialogs created by onCreateDialog and refreshed by onPrepareDialog on
     * every showDialog call.
     */
    private static final int PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Request codes that name the action waiting on a permission. The same values go to
     * ActivityCompat.requestPermissions and into pendingRequestCode, and both
     * saveMediaWithPermission and onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;

    /**
     * Context menu group ids. onCreateTrackMenu puts the action in the group id and the track
     * index in the item id, and onContextItemSelected switches on the group and reads the index
     * back from the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PLAY_PAUSE = 16;
    private static final int GROUP_PLAY_STOP = 17;
    private static final int GROUP_PLAY_STOP_POSITION_ZERO = 18;
    private static final int GROUP_DELETE_LOCAL_FILE = 19;

    /**
     * A single static checker shared by every instance, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Bound playback service. It is null until playerConnection connects and is cleared in
     * onDestroy; onServiceDisconnected leaves it set and clears only serviceBound.
     */
    private AudioService audioService;
    /**
     * Set from the return value of bindService in onStart and again on connection; onStop uses it
     * to decide whether to unbind cacheConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service, null until cacheConnection connects. The context menu actions fall back
     * to starting the service with intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * True when the URL is non-null and differs from the last URL whose fetch failed. For example,
     * after a failed fetch of stream "s", lastErrorHtml is "s", so this returns false for "s" and
     * the dialog opens without fetching again, while another stream "t" still gets fetched.
     */
    private boolean hasNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Reacts to broadcasts from the playback service, and only while that service's playlist
     * matches this screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or is not one of the
                    // PlaybackState names, so the sender must always include a valid name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Paused shows the pause state by blinking the current time instead of
                        // advancing it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // Playing restarts the seek bar setup, including the one-second progress
                        // updater, and makes the time label steady again in case it was blinking.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing takes the title from the service and resets the bar and time
                        // to zero before the new track reports a position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop drops the seekBar reference, so a broadcast that arrives
                            // before the next updateSeekBar looks the view up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it shows real track text; the
                            // no_track placeholder is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows so each row's playing or paused mark
                    // follows the service, then rechecks the cache states, which also depend on
                    // what is playing.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheCheck();
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates move the bar and the time text together; the bar's max
                        // was set earlier by updateSeekBar from the service's duration.
                        int pos = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no_track placeholder. Real text received
                    // while the service is stopped shows as blank, unless the title already shows
                    // the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title text; a broadcast without a message changes
                    // nothing.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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
     * Handles the playlist manager's replies. LOADED and EXPANDED take the playlist from the
     * manager's static slot, NOT_LOADED falls back to expanding the resources, and an expansion
     * error only stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean servicePlaylistIsCurrent;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            if ("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it asks whether the service was
                // on the old playlist or had none; in that case the service is moved to the new
                // one below.
                servicePlaylistIsCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences first and then forced onto the loaded
                // playlist, so the user's current shuffle and repeat choice wins over whatever the
                // stored playlist carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio273888_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist straight back through the manager's SAVE action.
                    savePlaylistState();
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the blinking time resumes after
                    // the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the tracks are rebuilt from resources;
                // queuePlaylistExpand also shows the refresh progress.
                queuePlaylistExpand();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                servicePlaylistIsCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio273888_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // Ends the refresh progress started by queuePlaylistExpand, whether or not a
                // playlist was returned.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that PlaylistStatus does not declare.
                    // ERROR_EXPANDING stops the refresh progress and every other status is ignored
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * what the service is playing. The activity field has to be set before execute, and the
     * Boolean result tells onPostExecute whether the rows need redrawing.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio273888 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Fields are read once into locals, so the pass works on the objects present at the
            // start even if the activity swaps them meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist == null || activity.audioCacheService == null) {
                // Without a playlist or a bound cache service there is nothing to check; false
                // keeps onPostExecute from redrawing.
                return false;
            }

            // When the cache is unavailable, every entry marked cached is treated as missing below
            // and reset to not cached.
            boolean cacheEnabled = CacheSettings.isCacheAvailable();
            boolean queueDownload = CacheSettings.isAutoDownloadEnabled();
            boolean updateListview = false;

            if (audioService != null) {
                boolean servicePlaylistIsCurrent = playlist.matches(audioService.getPlaylist());
                // When the service plays another playlist, each track is compared with
                // AudioItem.empty() instead of the service's current item.
                AudioItem nowPlayingItem = servicePlaylistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                // Checking isCancelled on each step lets startCacheCheck and onStop end a long
                // pass early.
                for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem track = playlist.getItem(i);
                    if (track != null) {
                        String uri = track.url;
                        boolean isNowPlayingItem = track.matches(nowPlayingItem);

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            // A cached entry whose file no longer exists, or any cached entry
                            // while the cache is disabled, is marked not cached. For example,
                            // entry u points to a path that was deleted, so exists is false and
                            // putBoolean(u, false) runs.
                            if (item.cached) {
                                boolean exists = false;
                                if (cacheEnabled) {
                                    exists = activity.audioCacheService != null && uri != null && uri.length() > 0
                                        && new File(activity.audioCacheService.getStringValue(uri)).exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.putBoolean(uri, false);
                                    updateListview = true;
                                }
                            }
                            CacheItem.CacheState cacheState = item.state;
                            // With auto-download on, entries left QUEUED start downloading in this
                            // pass; live or non-downloadable tracks are skipped.
                            if (queueDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLive()) {
                                    activity.audioCacheService.download(track.url, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any track other than the one the
                                // service is playing from this playlist is stale, so it becomes
                                // STOPPED.
                                if (!servicePlaylistIsCurrent || !isNowPlayingItem) {
                                    activity.audioCacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                    updateListview = true;
                                }
                            }
                        }
                        // The track the service is playing always has its state written, whether
                        // or not the cache knew it: STREAMING or PLAYING while playing, PAUSED
                        // while paused. Because of this, each pass made during playback asks for a
                        // redraw.
                        if (servicePlaylistIsCurrent && isNowPlayingItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                    updateListview = true;
                                } else {
                                    activity.audioCacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                    updateListview = true;
                                }
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                updateListview = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service only the file check can run, because play states cannot
                // be known.
                for (int i = 0, n = playlist.size(); i < n && !isCancelled(); i++) {
                    AudioItem track = playlist.getItem(i);
                    if (track == null) {
                        continue;
                    }
                    String uri = track.url;

                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem item = activity.audioCacheService.getItem(uri);
                        if (item.cached) {
                            boolean exists = false;

                            if (cacheEnabled) {
                                exists = activity.audioCacheService != null && uri != null && uri.length() > 0
                                    && new File(activity.audioCacheService.getStringValue(uri)).exists();
                            }
                            if (!exists) {
                                activity.audioCacheService.putBoolean(uri, false);
                                updateListview = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the raw AsyncTask can pass it to onPostExecute as an Object.
            return new Boolean(updateListview);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only for a pass that was not cancelled and changed something.
            boolean updateListview = (Boolean) result;
            if (!isCancelled() && updateListview) {
                RecyclerView.Adapter adapter;
                if (activity.recyclerView != null && (adapter = activity.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Playlist playlist;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheCheckTask cacheCheckTask;

    // Starts a new cache check task in place of a running one.
    private void startCacheCheck() {
        // An AsyncTask instance can execute only once, so a new one is built each time and the
        // previous pass is cancelled to keep only the newest check running.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
        }
        cacheCheckTask = new CacheCheckTask();
        cacheCheckTask.activity = this;
        cacheCheckTask.execute();
    }
    private CacheSession cachedPlaylistTask;
    /**
     * serviceBound turns true only once playerConnection connects. serviceBindRequested marks a
     * bindService call already made, so onStart does not bind again before the connection arrives,
     * and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Read again from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Views are looked up lazily and cached. onStop clears trackTitleView and seekBar, and
     * playTrackAt clears trackTitleView so that updateSeekBar writes the title again.
     */
    private ImageButton playButton, pauseButton;
    /**
     * One reused Toast, so quick repeated messages replace its text instead of queuing more
     * toasts.
     */
    private Toast toast = null;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the blinking time label, flipped by each run of the blinker's runnable.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the thread that constructs the activity, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the bar and time from the service once a second. It reschedules itself only while
     * the service is playing, so the chain stops by itself after a pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the screen binds starts the blinking time at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without autoplay, so binding alone never starts sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so both share one object and the adapter shows the
                    // service's current index and state.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh that was waiting for the service starts the first track now that the
                // service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are refreshed from preferences once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service switches to this screen's own cache file before the first check,
            // so entries from other screens are not mixed in.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio273888_cache.dat");
            startCacheCheck();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cachedPlaylistTask = null;
        }
    };

    /**
     * Started while paused and stopped on play, prepare, stop and onStop. Each run of its runnable
     * flips the current time label between visible and invisible, and the places that stop it set
     * the label back to VISIBLE.
     */
    private Blinker progressBlinker = new Blinker(
        new Runnable() {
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
        }
    );

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * statusText is updated even when the view is missing, so the receivers and the saved state
     * still see the last title.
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

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * mayBePlaying is combined with isPlayingCurrentPlaylist, so while the service plays another
     * playlist this screen shows the play button. Exactly one of play and pause is visible
     * whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean mayBePlaying) {
        final boolean isPlaying = mayBePlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Starts playback of one track. It marks the index as current, takes the item from the
     * adapter, and needs both an adapter item and a bound service; otherwise only the current
     * index changes. The whole playlist goes to the service without autoplay, then the play action
     * with TRACK_INDEX starts it.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio273888.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the view reference makes the next updateSeekBar write the title from the
            // service.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and updateSeekBar
            // runs later from onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when a service is bound and its playlist matches this screen's playlist; the
     * receivers, buttons and seek bar use this to ignore other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it belongs to the same source
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service holding no playlist
        // simply takes the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service holds something other than the current playlist and not the same
                // source as the new one, this returns and leaves the service untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item
                    // being played. Otherwise the played item is searched for in the new playlist,
                    // first as an item and then by URL. For example, index 3 holding X while X
                    // plays gives 3, and index -1 with X found at 5 gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Invalid results, including -1 from failed searches, leave the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, its playback state is copied into the new
                // one so the rows show the right play mark.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), the playback state and the current
     * track index in the activity's private preferences. commit writes them synchronously before
     * returning, and refreshPlaylistView later scrolls back to listIndex.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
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
     * Asks the playlist manager to load the stored JSON playlist, with a maximum age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * The daily value is 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.action.LOAD", null, Audio273888.this, Audio273888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273888_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void queuePlaylistExpand() {
        Intent service = new Intent("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio273888_PlaylistManager.class);
        // The expander carries the storage key, source, modes and owner but no resource tracks;
        // its build result is placed in the manager's static slot before the EXPAND action starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273888/playlist_757509_710560_273888";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio273888.this.getClass().getName();

        Audio273888_PlaylistManager.setLoadedPlaylist(expander.build());

        // The four resource array ids let the manager build the tracks itself, and
        // SAVE_AFTER_EXPANDING asks it to write the result to the same JSON file used by LOAD and
        // SAVE.
        service.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273888_track_files);
        service.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273888_track_titles);
        service.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273888_track_descriptions);
        service.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273888_track_types);
        service.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273888_playlist.json");
        service.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        // The refresh progress stays visible until a PLAYLIST_EXPANDED or ERROR_EXPANDING
        // broadcast hides it.
        showRefreshAction();
    }

    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.action.SAVE", null, Audio273888.this, Audio273888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273888_playlist.json");
        // The current playlist is put in the manager's static slot before the SAVE intent starts.
        Audio273888_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, with this activity as context and both listeners, and
     * afterwards only swaps in the current playlist. It then scrolls to the row saved by
     * savePlaylistPosition.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273888);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist; playback of this playlist is never interrupted, and the flag is
            // cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean servicePlaylistIsCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrent)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273888_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent activity classes are taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags the configuration-change path; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the controls and list, restores the saved dialog and playlist state, and then picks
     * one of three playlist paths: wait for a busy manager, load the stored expandable playlist,
     * or build directly from resources. Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273888_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout; onToolbarSwatchReady
            // looks up R.id.music_controls as a LinearLayout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton button;
        
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The list view must exist in the layout; several methods call recyclerView.getAdapter
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        // Keys mirror onSaveInstanceState; a missing scroll key restores to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was in progress. Reading it also makes the
            // load below use a zero max age.
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view at once, before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // Start manager if necessary
        if (Audio273888_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is already loading or expanding, no new request is sent. A fresh
            // start works out whether the resources are expandable, a restored activity keeps its
            // saved flags, and the progress is shown if expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio273888_track_types, R.array.Audio273888_track_files);
            }
            if (Audio273888_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273888_track_types, R.array.Audio273888_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a one-day maximum age normally, and 0 while a track info dialog is open
                // or being restored.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 1000L * 60L * 60L * 24L : 0);
            } else {
                // Resources that need no expansion are built into the playlist synchronously, with
                // the saved modes, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273888/playlist_757509_710560_273888";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio273888_track_files, R.array.Audio273888_track_titles, R.array.Audio273888_track_descriptions, R.array.Audio273888_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = Audio273888.this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme instead of a swatch.
        applyThemeColors(-1);
    }

    /**
     * Reads the saved mode from the preferences shared with getRepeatMode, defaulting to
     * SEQUENTIAL. Enum.valueOf either returns a constant or throws on an unknown stored name, so
     * the fallbacks to the playlist, the service and SEQUENTIAL are reached only if
     * getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with REPEAT_MODE defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is outstanding; its presence on restore
        // is what restarts the fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is taken from the live dialog only while it is showing; otherwise the key is
        // left out and restore falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs are built once and reused. The info dialog keeps its content view for
     * onPrepareDialog to fill, and both OK and cancel clear showingTrackInfo so the dialog is not
     * treated as open after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                    setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case PROGRESS_DIALOG:
                // The progress dialog stays indeterminate because the metadata tasks report no
                // progress.
                ProgressDialog dialog = new ProgressDialog(Audio273888.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, drops the pending item so a recreated
                        // activity does not restart it, and removes the dialog so the next request
                        // builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each managed dialog is shown. For the info dialog it fills the sections from the
     * fields. For the progress dialog it starts the fetch that fits pendingTrackItem, or shows an
     * error when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Fields are applied only while the dialog is meant to be open and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows this pattern: heading, divider and text are shown when the
                // value is non-empty and all hidden otherwise, so sections without data take no
                // space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(ScrollView.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(ScrollView.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(ScrollView.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(ScrollView.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(ScrollView.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(ScrollView.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(ScrollView.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(ScrollView.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(ScrollView.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(ScrollView.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(ScrollView.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(ScrollView.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(ScrollView.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(ScrollView.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(ScrollView.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(ScrollView.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(ScrollView.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(ScrollView.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(ScrollView.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(ScrollView.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(ScrollView.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(ScrollView.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(ScrollView.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(ScrollView.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(ScrollView.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(ScrollView.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(ScrollView.VISIBLE);
                        // The saved scroll is applied in a post, after the description text has
                        // been laid out and the view can scroll that far. It happens only when the
                        // description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(ScrollView.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(ScrollView.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(ScrollView.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG) {
            // Picks the fetch by item type: live streams go to HtmlFetchTask, asset tracks to
            // AssetMetadataTask, and other tracks to RemoteTrackInfoTask. Each path ends in
            // showTrackInfo.
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLive()) {
                    // A stream URL that failed before skips the fetch; the dialog opens with its
                    // title and description only.
                    if (hasNewErrorHtml(pendingTrackItem.url)) {
                        final AudioItem pending = pendingTrackItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 info) {
                                if (info == null) {
                                    // A null result records the URL as failed, so later requests
                                    // for this stream skip the fetch.
                                    lastErrorHtml = pending.url;
                                }
                                showTrackInfo(pending, info);
                            }
                        };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(pendingTrackItem.url);
                    }
                    else {
                        // showTrackInfo compares this by identity with TrackInfo2.empty() before
                        // reading any metadata.
                        showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                    }
                } else {
                    // The item is captured in a final local because pendingTrackItem is cleared in
                    // showTrackInfo before the listener's result is used.
                    final AudioItem pending = pendingTrackItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo2 info) {
                            showTrackInfo(pending, info);
                        }
                    };
                    if (pendingTrackItem.isAsset()) {
                        trackInfoTask = new AssetMetadataTask(listener);
                        try {
                            String trackUri = pendingTrackItem.url;
                            // Assets inside a playlist folder are opened by relative path; for
                            // example, folder "music" and url "a.mp3" give "music/a.mp3".
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                trackUri = path + "/" + trackUri;
                            }
                            ((AssetMetadataTask) trackInfoTask).execute(getAssets().openFd(trackUri));
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the task and the pending item are
                            // dropped, and a posted runnable replaces the progress dialog with an
                            // error dialog.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Audio273888.this);
                                        builder.setMessage(getString(R.string.error_could_not_get_track_info)).
                                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    removeDialog(PROGRESS_DIALOG);
                                                }
                                            }).
                                            setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    removeDialog(PROGRESS_DIALOG);
                                                }
                                            }).
                                            create().
                                            show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(pendingTrackItem.url);
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // replaced by the same error dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                            AlertDialog.Builder builder = new AlertDialog.Builder(Audio273888.this);
                            builder.setMessage(getString(R.string.error_could_not_get_track_info)).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        removeDialog(PROGRESS_DIALOG);
                                    }
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        removeDialog(PROGRESS_DIALOG);
                                    }
                                }).
                                create().
                                show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows share as an action when shareMenuVisible and removes it otherwise. The refresh item is
     * kept only while needRefreshAction holds, and a progress request made earlier is replayed
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem = null;
        if (shareMenuVisible) {
            menuItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the saved modes each time the menu opens; any repeat mode
     * without its own case shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int iId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(iId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int iId = 0;
                switch (getRepeatMode()) {
                    case OFF:
                        iId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        iId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        iId = R.id.repeat_mode_all;
                        break;
                    default:
                        iId = R.id.repeat_mode_off;
                }
                MenuItem menuItem = subMenu.findItem(iId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // Share text comes from the service's now-playing text, wrapped in listening_to, plus
            // the URL for a remote item. Without a service track it comes from the playlist's
            // current item, and without either it falls back to the app title. For example, a
            // remote item with a placeholder title shares only its URL, unwrapped.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppTitles.getTitle(Audio273888.this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the playlist, so the
                // refreshed list scrolls back to the same row.
                savePlaylistPosition();
                queuePlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track: {
                // Always shows the no_current_track message.
                Toast.makeText(Audio273888.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so after applying the mode the result comes
            // from super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes from the menu need a playlist; without one the item falls through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop goes to the service as an intent with its stop action; without a bound
                // service nothing is sent, but the item still counts as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio273888.this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to both playlists. The local playlist is reshuffled each time SHUFFLE is
     * chosen, and the service's playlist only when it is not already in the same order as the
     * local one. The mode is then stored with commit. A toast appears only for a non-empty
     * message, so the menu path is silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the service first, then the local playlist, the indicator and the stored preference, so
     * the next getRepeatMode reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it with the inactive color;
     * SHUFFLE keeps the current icon and tints it with the theme color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the inactive color. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted with the theme color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored. The single Toast is created on first use and reused.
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
    protected void onPause() {
        super.onPause();
        // Saving here means the scroll row and current track survive even if the process is killed
        // while in the background.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels an outstanding metadata fetch and drops the service reference; unbinding and
     * unregistering already happened in onStop.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when opening the write-settings screen. If the user granted
        // access there, the stored ringtone action continues into the storage permission step;
        // otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveMediaWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists only: a playlist that was already expanded is expanded again
        // from resources, and a saved one is reloaded if older than one day.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio273888_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                queuePlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000L * 60L * 60L * 24L);
            }
        }
    }

    /**
     * Binds the playback and cache services and registers the three receivers, each guarded so a
     * repeated onStart does not register twice, then syncs the seek bar with whatever is already
     * known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reset player preference, to account for preference changes
        playerType = PodcastPreferences.getPlayerType(this);

        // bindService is asked only once per start; the requested flag covers the time before
        // onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, Audio273888.this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so it is true once the bind is accepted,
            // even before the connection arrives.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceStateChanged = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            serviceStateChanged.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceStateChanged.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            serviceStateChanged.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            serviceStateChanged.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            serviceStateChanged.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceStateChanged);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneSet = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            ringtoneSet.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            ringtoneSet.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneSet);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistSet = new IntentFilter("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistSet.addAction("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistSet.addAction("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistSet.addAction("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistSet.addAction("com.mivorio.dev710560.app757509.Audio273888.PlaylistManager.broadcast.ERROR");
            playlistSet.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistSet);
            }
        }

        updateSeekBar();
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops the reference. The bar is
     * enabled only while the service plays this playlist, and the max comes from the track
     * duration. The title is written only when no view is cached, and the one-second updater
     * starts only while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // A position or duration of -1 shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener
                    (
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service plays this
                                // playlist; the time text follows the drag in any case.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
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
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds both services, stops the blink with the time label left visible, unregisters
     * the receivers, drops cached views and ends the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio273888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // A bind that was requested but never connected still has to be unbound, since bindService
        // was called.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (progressBlinker != null) {
            progressBlinker.stop();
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Previous and next go through the service when it plays this playlist; otherwise they move
     * the local selection and redraw the rows, or show error_no_playlist when there is no
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio273888.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio273888.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio273888.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio273888.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.play) {
                // Play hands the service this playlist and starts it at the current index, or at 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;

                    Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, Audio273888.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio273888.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio273888.this, audioService.getClass()));
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for each.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and adding the URI if it is
     * shareable. Example: "Song", artist "A", year "1999" gives "Song (A, 1999)". Untitled items
     * use the URI. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined with ", " in the order artist, album, year; for
                // example, album "B" and year "1999" with no artist give "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
            else {
                if (item.url != null && item.url.length() > 0) {
                    nowPlayingText = item.url;
                }
                else {
                    nowPlayingText = "";
                }
            }
        }
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrackAt.
     */
    @Override
    public void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Nothing is added for an invalid index. A real item gets its title as the header and a track
     * info entry. Ringtone also requires a phone, and each entry stores the track index as its
     * item id.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        AudioItem item;

        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if ((item = playlist.getItem(index)) != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && isPhoneAvailable()) {
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index and the group carries the action, so an id of -1 goes to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Storing the pending item before showDialog is what makes onPrepareDialog start a
                // fetch for it.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item;

                        if ((item = playlist.getItem(index)) != null) {
                            item.type.isLive();
                            pendingTrackItem = item;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    // Ringtone, notification and alarm each first need write-settings access.
                    // Without it the user is sent to the system screen, and the action resumes
                    // from onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveMediaWithPermission(SET_RINGTONE_REQUEST, index);
                        }
                        else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveMediaWithPermission(SET_NOTIFICATION_SOUND_REQUEST, index);
                        }
                        else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, index);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveMediaWithPermission(SET_ALARM_SOUND_REQUEST, index);
                        }
                        else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST, index);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    // Shares the item's built text, falling back to the app title, and starts the
                    // share activity only if an intent was built.
                    if (shareAllowed) {
                        Intent trackIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(Audio273888.this, stationIndex));
                                }
                                trackIntent = new Intent(Intent.ACTION_SEND);
                                trackIntent.setType("text/plain");
                                trackIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(Audio273888.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio273888.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (trackIntent != null) {
                            startActivity(trackIntent);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_RESUME:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only to the track that is current in the playlist the
                // service is playing; any other index does nothing.
                case GROUP_PLAY_PAUSE:
                    if (audioService != null) {
                        boolean isCurrent = playlist != null && playlist.matches(audioService.getPlaylist());
                        boolean isIndexCurrent = playlist != null && playlist.isCurrentIndex(index);
                        if (isCurrent && isIndexCurrent) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio273888.this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_PLAY_STOP:
                    if (audioService != null) {
                        boolean isCurrent = playlist != null && playlist.matches(audioService.getPlaylist());
                        boolean isIndexCurrent = playlist != null && playlist.isCurrentIndex(index);
                        if (isCurrent && isIndexCurrent) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio273888.this, audioService.getClass()));
                        }
                    }
                    break;
                // Resetting to zero seeks the playing track and clears the stored position for the
                // URI. For other tracks only the stored position is cleared, and with no cache
                // service the step is skipped without a redraw.
                case GROUP_PLAY_STOP_POSITION_ZERO:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist());
                        boolean isIndexCurrent = playlist.isCurrentIndex(index);
                        if (isCurrent && isIndexCurrent) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(index), 0);
                        }
                        else {
                            break;
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Downloads go straight to a bound cache service; otherwise a DOWNLOAD intent
                // starts it with the URI and autoplay flag. Live and non-downloadable tracks are
                // skipped.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true);
                            } else {
                                Intent downloadService = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                                downloadService.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                startService(downloadService);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, false);
                            } else {
                                Intent downloadService = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                                downloadService.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                startService(downloadService);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                // Deleting the local copy also uses the bound service if present, else a DELETE
                // intent.
                case GROUP_DELETE_LOCAL_FILE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            } else {
                                Intent cacheService = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                                startService(cacheService);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise progressPending is
     * set so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives the storage permission result. The request code names the action, and the track
     * comes from pendingTrackIndex. Both pending fields are reset after any result, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_SOUND_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_SOUND_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime check only from API 23 on; earlier versions always
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the action first so onActivityResult can resume it. OK opens the write-settings
     * screen for this package with request code 50, and cancel or the negative button drops the
     * pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }
            },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Stores the action, then checks storage permission. If it is granted, the action runs at once
     * and the pending fields are cleared. If not, a rationale dialog comes first when the system
     * asks for one; its OK sends pendingRequestCode as read at click time as the request code.
     */
    private void saveMediaWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio273888.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio273888.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }
                    },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio273888.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case SET_RINGTONE_REQUEST:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).
            setMessage(rationale).
                setPositiveButton(android.R.string.ok, onClick).
                setNegativeButton(android.R.string.cancel, onClick).
                setOnCancelListener(onCancel).
                create().
                show();
    }

    /**
     * Needs mounted external storage, a valid index, a non-live item, and, for ringtones, a phone.
     * Each failed condition shows its own message. On success the item, playlist folder and type
     * go to SetRingtoneService.
     */
    private void setRingtoneOrSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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

    /**
     * A background of -1 means no swatch color, so the controls background is left as is.
     * applyThemeColors tints both indicators with the inactive color, so the two update calls
     * afterwards restore the active tint for the current modes.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundRgb, int themeRgb) {
        if (backgroundRgb != -1) {
            toolbarColor = backgroundRgb;
            LinearLayout mcLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mcLayout != null) {
                mcLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeRgb);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A swatch color other than -1 becomes the theme color; otherwise the toolbar theme's primary
     * color is used when that attribute exists, and if it does not, the previous value stays. The
     * inactive color is derived from the theme color, or equals it without a toolbar theme.
     * Controls and labels get the theme color, and the shuffle and repeat indicators get the
     * inactive one.
     */
    private void applyThemeColors(int themeRgb) {
        if (themeRgb != -1) {
            themeColor = themeRgb;
        } else {
            int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, currentTheme));
            }
        }

        secondaryColor = themeColor;
        int currentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, currentTheme), themeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

}
