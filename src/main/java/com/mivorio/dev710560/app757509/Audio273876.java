/*
 * Drives a track-list screen with a playback control bar: it keeps its own playlist, binds to a
 * playback service and a cache service while started, and listens for broadcasts from those
 * services and from a playlist manager service. The playlist is built straight from resource
 * arrays or, when expandable, comes through the manager, which loads a saved file or expands the
 * resources and broadcasts the result; the receiver then swaps the playlist field, matches it
 * against the service's copy and rebinds the list adapter. Playback commands go as intents to the
 * playback service, and its state broadcasts drive the buttons, seek bar, title and a blinking
 * time while paused. Shuffle and repeat modes live in a named shared-preferences file and are
 * reread whenever indicators or menus are drawn. Context-menu entries carry their action in the
 * group id and the list position in the item id.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the control bar and its own track click and track
 * menu listener; refreshList passes this for those roles when it creates the PlaylistAdapter,
 * which then calls onTrackClick and onCreateTrackMenu with list positions.
 */
public class Audio273876 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean isFirstRun = true;
    /**
     * One static checker shared by every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Looked up in onCreate and used without null checks by playTrackAt, onClick and the
     * receivers, so those paths need onCreate to have run with a layout that has R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it; it is saved
     * across recreation, and onCreate uses it to ask for a playlist load with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The metadata fetch now running for the progress dialog; cancelling that dialog or destroying
     * the activity cancels it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details the progress dialog is fetching; onSaveInstanceState stores it as a
     * parcelable so a recreated activity can prepare dialog 3 for it again.
     */
    AudioItem pendingTrackItem;
    /**
     * These six strings are what dialog 2 shows; fillTrackInfo sets them, they survive recreation
     * through the saved state, and onPrepareDialog hides any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfo resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * URL of the last live stream whose info fetch returned null; isNewBadHtml compares against it
     * so the same stream is not fetched again, and volatile makes a write from one thread visible
     * to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * The playlist this screen shows; after the playback service connects it can be the very same
     * object as the service's playlist, so changes to its index or modes then reach the service
     * too.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or list refresh starts track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean pendingRefresh;

    /**
     * Refresh action item, or null while the options menu has not been built or refresh is
     * removed; the spinner methods expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner once refreshMenuItem is found; it is also kept in the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources can be expanded by the playlist manager; it chooses between
     * the manager path and a direct build, and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no_track string by the service receiver.
     */
    private String statusText;

    /**
     * Taken from the binder in playbackConnection and cleared only in onDestroy; nearly every
     * playback path checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType cachePreference = PlayerType.STREAM;

    /**
     * One toast is reused so a new status message replaces the text of the one showing rather than
     * queueing behind it.
     */
    private Toast statusToast = null;
    /**
     * At most one sync pass is kept; startCacheSync cancels the previous one and onStop cancels
     * and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * Both colours keep this starting value until applyThemeColors runs, which onCreate does at
     * its end.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice and onStop still unbinds a request
     * whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags start false and nothing shown here sets them, so onCreateTrackMenu adds no
     * ringtone, notification or alarm entries and onContextItemSelected ignores groups 1 to 3
     * unless they are changed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Enables the share entry in the track menu; shareMenuVisible separately keeps the share
     * action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by each blinker run; starting false makes the first run hide the current time.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction of the activity on the main thread, so runnables posted to it
     * run there; showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Passed unchanged to AppTitles.getTitle when share text would otherwise be empty.
     */
    int fallbackColorIndex = -1;
    /**
     * These two remember a sound request across permission dialogs: pendingRequestCode holds 1, 2
     * or 3 for ringtone, notification or alarm, pendingRequestType holds the list position, and -1
     * in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * On connection this takes the service from the binder, refreshes the seek bar and then
     * reconciles the two playlists, because the playlist may have been built or loaded before the
     * service was bound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // serviceRef is read once here; the reference is kept until onDestroy even after the
            // service disconnects.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs after audioService is set because updateSeekBar returns early for a null
            // service and would leave the bar disabled.
            updateSeekBar();

            // A service that is already paused, for example when the screen comes back, makes the
            // time start blinking at once rather than waiting for the next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                startBlinking();

            }

            // The playlist was loaded before the service was bound

            if (playlist != null && audioService != null) {

                // Three cases follow: the service's non-empty list matches ours and is adopted,
                // the service has no list or an empty one and receives ours, or it holds a
                // different non-empty list and both are left alone.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Adopting the service's object means the index and modes changed by the
                    // service show up here without copying.
                    if (playlist.matches(servicePlaylist)) {

                        // Use the service's copy of this playlist

                        playlist = servicePlaylist;

                        // Every hand-over of a playlist in this class resets queueIndex to 0, and
                        // most also turn auto-play off, before a command is sent.
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(servicePlaylist);

                        }

                    }

                } else {

                    // The service gets this screen's list but no play command, so nothing starts
                    // unless pendingRefresh is set.
                    audioService.setPlaylist(playlist);

                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);

                }

                // pendingRefresh is cleared after playTrackAt so the start happens once even if
                // the connection is made again.
                if (pendingRefresh) {

                    playTrackAt(0);
                    pendingRefresh = false;

                }

            }

            // Indicators are drawn from the stored preferences rather than from the playlist
            // fields.
            updateModeIndicators();

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Only the flag drops; audioService keeps its last reference, and a false flag makes
            // playTrackAt call bindService again.
            serviceBound = false;

        }

    };

    /**
     * Binds the cache service to this screen: it points the service at the data file named for
     * this screen and then runs a sync pass over the playlist's tracks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The file is switched before startCacheSync, so the first sync pass runs after the
            // switch has been requested.
            audioCacheService.switchCache("Audio273876_cache.dat");
            startCacheSync();

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            cacheBound = false;
            // Without the service, later cache menu actions fall back to sending intents, because
            // audioCacheService is checked for null there while cacheBound is only a flag.
            pendingLoader = null;

        }
    };

    // Toggles the visibility of the current time while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {

            // Each run flips the view: with blinkOn false the time is hidden and blinkOn becomes
            // true, and the next run shows it again; a missing view leaves blinkOn unchanged.
            if (currentTimeView != null) {

                if (blinkOn) {

                    currentTimeView.setVisibility(View.VISIBLE);

                } else {

                    currentTimeView.setVisibility(View.INVISIBLE);

                }

                blinkOn = !blinkOn;

            }

        }
    });

    /**
     * Refreshes the seek bar and time text from the service, then reposts itself after 1000 ms
     * while the service reports playing, so the loop ends by itself once playback stops or pauses.
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int currentPosition = audioService.getPosition();

                    // A position of -1 means the service has none; the bar gets -1, which SeekBar
                    // clamps to its minimum, and the text shows 0:00.
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");

                    }

                    // Posting through the seek bar ties the callback to that view's message queue.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(seekUpdater, 1000L);

                    }

                }

            }

        }

    };

    /**
     * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". A
     * shareable item adds " " and its uri. With no title only the uri is used, and a null item
     * gives "". A non-empty result is formatted through listening_to.
     */
    private String buildListeningText(final AudioItem item) {

        // Built up step by step; see the example above for the shapes the result can take.
        String s;

        if (item != null) {

            s = item.title;

            if (s != null && s.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, so a lone title stays bare.
                if (hasAlbum || hasArtist || hasYear) {

                    s += " (";

                    // Album comes first, then artist, then year, joined by commas: album "A" and
                    // year "2001" with no artist give "Song (A, 2001)".
                    if (hasAlbum) {

                        s += album;

                        if (hasArtist) {

                            s += ", " + artist;

                        }

                        if (hasYear) {

                            s += ", " + year;

                        }

                    } else if (hasArtist) {

                        s += artist;

                        if (hasYear) {

                            s += ", " + year;

                        }

                    } else if (hasYear) {

                        s += year;

                    }

                    s += ")";

                }

                // For a remote item the URL follows the title part after a single space, for
                // example "Song (Band) " followed by the URL.
                if (item.isRemote()) {

                    if (s.length() > 0) {

                        s += " ";

                    }

                    s += item.url;

                }

            } else {

                // With no title the URL is used alone, whether or not the item is remote.
                String url = item.url;

                if (url != null && url.length() > 0) {

                    s = item.url;

                } else {

                    s = "";

                }

            }

        } else {

            s = "";

        }

        // An empty result is returned as "" without the listening_to format, so callers can test
        // for length 0 and fall back to the app title.
        return s.length() == 0 ? "" : getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a sound: it stores the sound code and position, then either asks for
     * the external-storage write permission or, if that is already held, sets the sound at once
     * and clears the pending pair.
     */
    private void requestSetAsPermission(int requestCode, int itemPosition) {

        pendingRequestCode = requestCode;
        pendingRequestType = itemPosition;

        // Missing permission leads to requestPermissions with the same code 1, 2 or 3, whose
        // answer arrives in onRequestPermissionsResult and is mapped back to a sound type there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Do we need to explain the need for the permission?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display an explanation to the user

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        // showConfirmDialog uses this one listener for both buttons, so the button
                        // is told apart by which; only OK continues, every other value clears the
                        // pending request.
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingRequestCode = -1;
                                pendingRequestType = -1;

                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                // Request the permission.

                                ActivityCompat.requestPermissions(Audio273876.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;

                            default:

                                pendingRequestCode = -1;
                                pendingRequestType = -1;

                                break;

                        }

                    }

                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back or a touch outside also drops the pending
                    // request, so a later permission result cannot act on a stale position.
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingRequestType = -1;

                    }
                });

            } else {

                // Don't need more explanation, so request permission directly

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            }

        } else {

            // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping used by
            // the context-menu group ids and onRequestPermissionsResult; any other code does
            // nothing.
            switch (requestCode) {

                case 1:

                    setItemAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:

                    setItemAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:

                    setItemAsSound(itemPosition, RingtoneManager.TYPE_ALARM);

                    break;

                default:

                    break;

            }

            // Cleared after a direct set so a later activity or permission result finds nothing
            // pending.
            pendingRequestCode = -1;
            pendingRequestType = -1;

        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer comes back as
     * a PLAYLIST_LOADED broadcast or as PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.action.LOAD",
                null,
                this,
                Audio273876_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273876_playlist.json");
        // maxAgeMillis limits how old a saved file may be: onCreate and onRestart pass 86400000
        // ms, which is 24 hours, and onCreate passes 0 when track info is being restored.
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);

    }

    /**
     * Fills the dialog strings from an item and optional stream info; artist, album and year are
     * always emptied, so dialog 2 only shows title, stream statistics and description.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {

        // The test against TrackInfo2.empty() is by reference, so only that exact object is
        // treated as no info.
        if (info != null && info != TrackInfo2.empty()) {

            String separator = System.getProperty("line.separator");

            // A non-empty song title is placed under the item title after a blank line: title
            // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            if (info.getSongTitle().length() > 0) {

                trackInfoTitle = item.title + separator + separator + info.getSongTitle();

            } else {

                trackInfoTitle = item.title;

            }

            // Five lines joined by the system line separator: online or offline status, current
            // and unique listeners, peak, maximum and bitrate; online counts as true for any
            // non-zero value.
            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, info.bitrate);

        } else {

            trackInfoTitle = item.title;
            trackInfoShoutcast = "";

        }

        // Left empty so onPrepareDialog hides the artist, album and year sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

    }

    /**
     * Called from task listeners and from error paths; it clears the fetch state at once and does
     * all dialog work in a runnable posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // Cleared before posting so a state save in between does not store a request that has
        // already finished.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            // The order inside matters: the progress dialog is removed first, the strings are
            // filled, the scroll is reset, and only then is dialog 2 shown so onPrepareDialog
            // reads the new values.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {

                    // removeDialog rather than dismiss, so the next showDialog(3) rebuilds the
                    // progress dialog and runs onPrepareDialog for the new item.
                    Audio273876.this.removeDialog(3);

                    fillTrackInfo(item, info);

                    // A fresh dialog starts at the top; only a restored dialog reuses the saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.url);

                }
            });
        }

    }

    /**
     * Shuffle on tints the current icon with the accent colour; shuffle off resets the plain
     * shuffle drawable and tints it with the inactive icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {

            // Any mode other than SHUFFLE takes the off branch.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

            } else {

                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

            }

        }

    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode name and shows a toast only for a non-empty message, which the
     * menu paths leave null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {

        if (playlist != null) {

            // The screen's list is reordered at once when shuffle is turned on; turning it off
            // only changes the mode field.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();

            }

        }

        // The service's list is read separately because it can be another object from
        // this.playlist, for instance when the service plays a different screen's list.
        Playlist servicePlaylist = null;

        if (audioService != null) {

            servicePlaylist = audioService.getPlaylist();

        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service's playlist unless it is the same list as the current playlist

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {

                servicePlaylist.shuffle();

            }

        }

        updateShuffleIndicator(shuffleMode);

        // Save the new shuffle mode

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);

        // This is the same named preferences file that loadShuffleMode, loadRepeatMode and
        // setRepeatMode use, so the stored mode is what the indicators and menus show next.
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                // Stored as the enum name, which loadShuffleMode turns back with valueOf; commit
                // writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();

            }

        }

        if (statusMessage != null && statusMessage.length() > 0) {

            showToast(statusMessage);

        }

    }

    /**
     * Maps each repeat mode to its icon: OFF shows the plain repeat icon in the inactive colour,
     * ONE_TRACK the repeat-one icon in the accent colour and ALL_TRACKS the plain icon in the
     * accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            // A null repeatMode would make this switch throw NullPointerException; callers pass
            // values from the enum or from loadRepeatMode.
            switch (repeatMode) {

                case OFF:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;

            }

        }

    }

    /**
     * Pushes the mode to the service first, then to the screen's list, then redraws the indicator
     * and stores the mode name under REPEAT_MODE in the shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {

        // Without a bound service the new mode is only stored locally and in preferences.
        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);

        }

        if (playlist != null) {

            playlist.repeatMode = repeatMode;

        }

        updateRepeatIndicator(repeatMode);

        // Save the new repeat mode

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                // loadRepeatMode reads this key back with valueOf, so the stored string must stay
                // an enum constant name.
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();

            }

        }

        if (statusMessage != null && statusMessage.length() > 0) {

            showToast(statusMessage);

        }

    }

    /**
     * Builds and shows a two-button confirmation dialog; the one listener serves both buttons, so
     * callers must switch on which, and the cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Shows exactly one of the play and pause buttons, looking each up lazily; the pause button
     * appears only when playing is true and the service holds this screen's playlist, so another
     * screen's playback leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Example: isPlaying true while the service plays a playlist that does not match gives
        // showPause false.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);

        }

        if (playButton != null) {

            if (showPause) {

                playButton.setVisibility(View.GONE);

            } else {

                playButton.setVisibility(View.VISIBLE);

            }

        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);

        }

        if (pauseButton != null) {

            if (showPause) {

                pauseButton.setVisibility(View.VISIBLE);

            } else {

                pauseButton.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Looks up the local path that the cache service stores for the URI and checks that a file
     * exists there; false when the cache service is not bound or the URI is null or empty.
     */
    private boolean cachedFileExists(String uri) {

        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getStringValue(uri)).exists();

    }

    /**
     * True for a non-null URL that differs from the last live stream whose fetch failed, so
     * onPrepareDialog fetches again only for a new stream.
     */
    private boolean isNewBadHtml(final String url) {

        return url != null && !url.equals(lastBadHtml);

    }

    /**
     * First step of setting a sound when system settings are not writable: after the user agrees
     * it opens the write-settings screen for this package with request code 50, and
     * onActivityResult picks the request up again from the stored pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemPosition) {

        pendingRequestCode = requestCode;
        pendingRequestType = itemPosition;

        // Need to explain the need for the permission

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                // Only OK leaves the pending pair in place for onActivityResult; every other
                // button clears it.
                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE:

                        pendingRequestCode = -1;
                        pendingRequestType = -1;

                        break;

                    // Open the system screen for allowing this app to modify system settings

                    case DialogInterface.BUTTON_POSITIVE:

                        // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens the per-app system
                        // settings permission page.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));

                        // Request code 50 is the value onActivityResult checks for.
                        startActivityForResult(intent, 50);

                        break;

                    default:

                        pendingRequestCode = -1;
                        pendingRequestType = -1;

                        break;

                }

            }

        };

        // The explanation dialog is shown on every call, with no check for whether the user saw it
        // before.
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingRequestType = -1;

            }
        });

    }

    // Hands the loaded playlist to the audio service, keeping the service's current track if it plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Does nothing without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.reset();

                // When the service's list equals this screen's old list, no index search is done;
                // otherwise a service list that does not match the new one returns early and the
                // service keeps playing its own list untouched.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {

                    if (!servicePlaylist.matches(newPlaylist)) {

                        return;

                    }

                    // The service list's index is kept only when it still points at the item the
                    // player is playing; otherwise the item is searched for in the new list.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Example: the service index is 4 but the player's item is elsewhere; the item
                    // is found at 6 in the new list and becomes its current index.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        // Find the track in the updated playlist that matches the current track in the media player

                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null) {

                            // indexOf searches by item first and indexOfUri by URL second, so a
                            // track whose other fields changed can still be found.
                            currentIndex = newPlaylist.indexOf(item);

                            if (currentIndex == -1) {

                                // Not found

                                currentIndex = newPlaylist.indexOfUri(item.url);

                            }

                        } else {

                            currentIndex = -1;

                        }

                    }

                    // -1 and other invalid indexes leave the new list's current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {

                        newPlaylist.setCurrentIndex(currentIndex);

                    }

                }

                // The new list takes the service's playback state so later checks on the list see
                // whether something is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();

            }

            // The service always gets the new list here once it has a list or none, except in the
            // non-matching early return.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;

        }

    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            // The toast is made once with empty text and then only has its text replaced.
            if (statusToast == null) {

                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            }

            if (statusToast != null) {

                statusToast.setText(message);
                statusToast.show();

            }

        }

    }

    /**
     * Derives the accent and inactive icon colours and tints the control bar: play, pause,
     * previous, next, title and both times in the accent colour, shuffle and repeat in the icon
     * colour.
     */
    private void applyThemeColors(int color) {

        // White counts as no swatch colour, so the accent comes from the primary colour of the
        // toolbar theme when that attribute resolves to a non-zero resource; otherwise the accent
        // keeps its previous value.
        if (color == Color.WHITE) {

            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {

                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));

            }

        } else {

            accentColor = color;

        }

        // The icon colour equals the accent unless the toolbar theme exists, in which case an
        // inactive variant of the accent is used.
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {

            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

        }

        // Each view is looked up and tinted only if present, so layouts without some controls are
        // tolerated.
        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {

            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {

            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {

            textView.setTextColor(accentColor);

        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {

            textView.setTextColor(accentColor);

        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        }

        // These two get the icon colour here; updateModeIndicators afterwards retints each one
        // with the accent colour if its mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {

            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {

            textView.setTextColor(accentColor);

        }

    }

    /**
     * Checks in order: mounted external storage, a playlist, an item at a valid position, a
     * non-live item and, for ringtones only, a phone radio; the first failing check shows a long
     * toast, and passing all starts SetRingtoneService with the item, the playlist folder and the
     * sound type.
     */
    private void setItemAsSound(int position, int type) {

        // getSoundTypeName is called only on the failure paths and throws for a type other than
        // the three RingtoneManager types.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {

                    // A live stream has no fixed file to copy, so any sound type is refused for
                    // it.
                    if (item.type.isLive()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                    } else if (!hasCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        // The service's result comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver while the screen is started.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Looks the total-time view up lazily and keeps it; onStop does not clear this one.
     */
    private void setTotalTimeText(final String text) {

        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {

            totalTimeView.setText(text);

        }

    }

    /**
     * Marks track i current in the screen's list, hands that list to the service and sends a play
     * intent carrying the index; it does nothing when the adapter has no item at i or the service
     * is not bound yet.
     */
    private void playTrackAt(int i) {

        if (playlist != null) {

            // The index is set even when the play command is not sent, so the list highlights the
            // chosen row.
            playlist.setCurrentIndex(i);

        }

        // The adapter is read without a null check on recyclerView, so onCreate must have run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;

        if (item != null && audioService != null) {

            // The whole list goes to the service before the play intent so TRACK_INDEX refers to
            // positions in this list.
            audioService.setPlaylist(playlist);

            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            // The index is the adapter position, which is the same index set on the playlist
            // above.
            intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", i);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar see null and reload the
            // now-playing text.
            trackTitleView = null;

            // If the connection dropped, the same play intent is used to bind again; otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {

                bindRequested = true;

                bindService(intent, playbackConnection, BIND_AUTO_CREATE);

            } else {

                updateSeekBar();

            }

        }

    }

    private void setCurrentTimeText(final String text) {

        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {

            currentTimeView.setText(text);

        }

    }

    /**
     * Gives "audio_event": "Audio" is lower-cased and "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to the user-facing names used in toast messages.
     */
    private String getSoundTypeName(int type) {

        String name;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:

                name = getString(R.string.ringtone);

                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                name = getString(R.string.notification_sound);

                break;

            case RingtoneManager.TYPE_ALARM:

                name = getString(R.string.alarm_sound);

                break;

            default:

                // Any other type throws IllegalArgumentException, so callers must pass one of the
                // three.
                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return name;

    }

    /**
     * Records the text first and then shows it if the title view can be found.
     */
    private void setTrackTitle(String trackTitle) {

        // statusText is kept even without a view, so it can be saved and compared with the
        // no_track string by the service receiver.
        statusText = trackTitle;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {

            trackTitleView.setText(trackTitle);

        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards, then shows the refresh spinner until the EXPANDED broadcast or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio273876_PlaylistManager.class);

        // The template carries the storage key, automatic source, current modes and owning class;
        // the resource arrays go separately as intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273876/playlist_757509_710560_273876";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The template is stored statically before startService so it is in place when the intent
        // is handled.
        Audio273876_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four arrays are the same ones onCreate uses for a direct build, so both paths
        // describe the same tracks.
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273876_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273876_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273876_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273876_track_types);

        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273876_playlist.json");
        // Saving after expanding is why the EXPANDED branch of the receiver does not call
        // savePlaylistToFile itself.
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // If the menu is not built yet, the spinner request is remembered through
        // progressWhenReady.
        showRefreshSpinner();

    }

    /**
     * Shows the current playlist in the list, scrolls to the saved position and, if pendingRefresh
     * is set, may start track 0.
     */
    private void refreshList() {

        if (recyclerView != null) {

            // The first call creates the adapter with this activity as click and menu listener;
            // later calls only swap the playlist so the list keeps its adapter.
            if (recyclerView.getAdapter() == null) {

                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273876));

            } else {

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.setPlaylist(playlist);

                }

            }

            // This is the activity's own preferences file from getPreferences, not the named file
            // that holds the modes; savePlaylistState writes listIndex there.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {

                // A missing key scrolls to 0.
                int position = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {

                    layoutManager.scrollToPosition(position);

                }

            }

            // pendingRefresh is cleared only when playlist and service are both present, so
            // otherwise it waits for the service connection.
            if (pendingRefresh && playlist != null && audioService != null) {

                boolean playlistEquals = playlist.matches(audioService.getPlaylist());

                // Read as stopped, or paused on a different list: a stopped service always starts
                // track 0, while a paused service on this same list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistEquals) {

                    // Play the new songs

                    playTrackAt(0);

                }

                pendingRefresh = false;

            }

        }

    }

    /**
     * Reads REPEAT_MODE from the shared modes file, with OFF when the key is absent; a stored name
     * that is not an enum constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {

            // The fallback chain below is only taken when repeatMode is still null after this
            // read.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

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
     * Reads PLAYLIST_MODE from the shared modes file, with SEQUENTIAL when absent; an unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {

            // setShuffleMode writes this key, so the two must use the same name.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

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
     * Stores the first fully visible row, plus the playback state name and current index when a
     * playlist exists, in the activity's preferences; refreshList reads listIndex back.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            // findFirstCompletelyVisibleItemPosition returns NO_POSITION for an empty list or when
            // no row is fully visible.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION is -1, so it is stored as 0 to give scrollToPosition a valid start.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {

                firstVisibleItem = 0;

            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    // Runs from onPause and before each refresh, so the scroll survives leaving
                    // the screen and a playlist rebuild.
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {

                        // playbackState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }

                    editor.commit();

                }

            }

        }

    }

    /**
     * True only with a bound service holding a playlist that matches this screen's list, whatever
     * the playback state.
     */
    private boolean isPlayingCurrentPlaylist() {

        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs the user's per-app grant, which canWrite
     * reports; below 23 it counts as granted.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops blinking only when both the blinker and the time view exist.
     */
    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {

            blinker.stop();
            // Forced visible because the blinker may have stopped on the hidden phase.
            currentTimeView.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Treats a missing TelephonyManager as having a phone, and any phone type other than
     * PHONE_TYPE_NONE likewise.
     */
    private boolean hasCellularNetwork() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Example: a tablet reporting PHONE_TYPE_NONE returns false, which hides the ringtone
        // entry and refuses ringtones in setItemAsSound.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as a spinner; without the menu item yet, it sets
     * progressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshSpinner() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;

        } else {

            // The flag is also saved in the instance state, so a spinner requested before
            // recreation reappears.
            progressWhenReady = true;

        }

    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred request.
     */
    private void hideRefreshSpinner() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        }

        progressWhenReady = false;

    }

    /**
     * Sets progress to 0 and the time text to 0:00, looking the bar up if onStop cleared it.
     */
    private void resetSeekBar() {

        if (seekBar == null) {

            seekBar = (SeekBar) findViewById(R.id.seekbar);

        }

        if (seekBar != null) {

            seekBar.setProgress(0);

        }

        setCurrentTimeText("0:00");

    }

    /**
     * Refreshes the seek bar from the service and wires user seeking; the bar is enabled only
     * while the service holds this screen's playlist, and otherwise disabled with nothing else
     * updated.
     */
    private void updateSeekBar() {

        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // audioService is known non-null inside this branch, which the updatePlayPauseButtons
            // call at its end relies on.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // The bar's maximum is the track duration, so progress values are in the same
                    // units as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only reloaded when the cached view was cleared, by playTrackAt
                    // or onStop, so a title set by broadcasts is not overwritten each time.
                    if (trackTitleView == null) {

                        setTrackTitle(audioService.getNowPlayingText());

                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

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

                    // Starts the once-per-second updater while playing; the updater stops itself
                    // when the service stops playing.
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(seekUpdater, 1000L);

                    }

                } else {

                    seekBar.setProgress(0);

                }

                // A new listener is set on each call; only changes made by the user count.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {

                            // A drag while the service plays another list moves the bar and text
                            // but sends no seek.
                            if (isPlayingCurrentPlaylist()) {

                                audioService.seekTo(progress);

                            }

                            // Time text follows the thumb position as the user drags.
                            setCurrentTimeText(TimeFormatter.format(progress));

                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause buttons are only updated when the bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // With no service or another list playing, the bar is disabled and progress and
                // text stay as they were.
                seekBar.setEnabled(false);

            }

        }

    }

    /**
     * Hands the current playlist to the playlist manager and asks it to save it to the screen's
     * JSON file; the manager answers with a PLAYLIST_SAVED broadcast, which the receiver does not
     * act on.
     */
    private void savePlaylistToFile() {

        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.action.SAVE",
                null,
                this,
                Audio273876_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273876_playlist.json");

        // Stored statically before the intent so the manager sees this exact list.
        Audio273876_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        // cancel(true) interrupts the old pass; its loop also stops at the next isCancelled check
        // and onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute because doInBackground reads the activity's fields
        // through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Starts the blinker if present; it is started when the service is paused and stopped in
     * onStop and on Preparing, Stopped and Playing states.
     */
    private void startBlinking() {

        if (blinker != null) {

            blinker.start();

        }

    }

    /**
     * Both indicators come from stored preferences, so they agree with the menus built in
     * onPrepareOptionsMenu.
     */
    private void updateModeIndicators() {

        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());

    }

    /**
     * Called by the adapter for a row tap; negative positions, such as NO_POSITION for a row
     * already removed, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {

        // Playing is started through playTrackAt, which also hands the list to the service and
        // binds if needed.
        if (position >= 0) {

            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();

        }

    }

    /**
     * Builds the long-press menu for a valid row; each entry's group id names the action and its
     * item id is the row position, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {

        // Invalid positions leave the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {

            final AudioItem item = playlist.getItem(position);

            if (item != null) {

                menu.setHeaderTitle(item.title);
                // Group 6 opens track info and is only added when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }

            // The ringtone entry needs both the flag and a phone radio; notification and alarm
            // only need their flags.
            if (ringtoneEnabled && hasCellularNetwork()) {

                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            }

            if (notificationSoundEnabled) {

                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            }

            if (alarmSoundEnabled) {

                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            }

            if (shareEnabled) {

                // Group 4 shares the track text built by buildListeningText.
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            }

        }

    }

    /**
     * The activity title string is what the analytics hooks receive.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273876_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen opened with request code 50, then lets the
     * base class see every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not consulted; the grant is checked directly instead.
        if (requestCode == 50) {

            // Once writing settings is allowed, the stored code and position go on to the
            // storage-permission step.
            if (canWriteSettings()) {

                // Permission was granted

                if (pendingRequestCode != -1 && pendingRequestType != -1) {

                    // Both stored values must be set, so a request cleared by a dialog cancel does
                    // nothing here.
                    requestSetAsPermission(pendingRequestCode, pendingRequestType);

                }

            } else {

                // Permission was not granted

                pendingRequestCode = -1;
                // A refused grant drops the pending request so later results cannot act on it.
                pendingRequestType = -1;

            }

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Dispatches control-bar taps by view id; play, pause and stop need a bound service, previous
     * and next work on the local list when the service plays something else, and the mode buttons
     * toggle stored modes.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            // Play resumes the list's current track: the service gets this screen's list first so
            // the index in the intent refers to it.
            if (viewId == R.id.play) {  // Play/Resume current track

                if (audioService != null) {

                    // Unlike playTrackAt, this does not reset auto-play and does not bind when
                    // unbound.
                    audioService.setPlaylist(playlist);

                    audioService.queueIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    // Without a playlist the index 0 is sent; PLAYER_TYPE 0 is the same value
                    // onStart sends when binding.
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) { // Pause

                // Pause and stop are sent to whatever the service is playing, not only this
                // screen's list.
                if (audioService != null) {

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                }

            } else if (viewId == R.id.stop) { // Stop

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }

            } else if (viewId == R.id.prev) {

                // When the service plays this list it moves to the previous track; otherwise only
                // the screen's index moves and the rows are redrawn to show the new current track.
                if (isPlayingCurrentPlaylist()) {

                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    // previous() changes the index without starting playback.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

            } else if (viewId == R.id.next) {

                // Same split as previous: the service moves when it plays this list, otherwise
                // only the local index advances, with the MANUAL reason.
                if (isPlayingCurrentPlaylist()) {

                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    // advance applies the list's own shuffle and repeat rules for a manual skip.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Toggles between the two stored shuffle modes and shows a toast stating the new
                // one.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                }

            } else if (viewId == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, so three taps from OFF
                // return to OFF, each with its own toast.
                Playlist.RepeatMode currentMode = loadRepeatMode();

                // A null mode from loadRepeatMode would make this switch throw.
                switch (currentMode) {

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
     * Decodes a long-press choice: the item id is the list position and the group id is the
     * action; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean returnValue;

        // onCreateTrackMenu stores the position as the item id.
        int position = menuItem.getItemId();

        // An id of -1 is passed straight to the base class.
        if (position != -1) {

            // Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 13 download or cancel, 14
            // and 15 play, 16 and 17 pause or stop, 18 resets progress and 19 deletes the cached
            // file.
            switch (menuItem.getGroupId()) {

                case 1:

                    // Each sound group checks its flag again, so a disabled type does nothing even
                    // if its entry was selected.
                    if (ringtoneEnabled) {

                        // If necessary, ask for permission to write settings

                        if (canWriteSettings()) {

                            // With settings writable, the flow skips straight to the
                            // storage-permission step.
                            requestSetAsPermission(1, position);

                        } else {

                            // Otherwise the user is first sent to the write-settings screen, and
                            // onActivityResult resumes from there.
                            requestWriteSettingsPermission(1, position);

                        }

                    }

                    break;

                case 2:

                    if (notificationSoundEnabled) {

                        if (canWriteSettings()) {

                            requestSetAsPermission(2, position);

                        } else {

                            requestWriteSettingsPermission(2, position);

                        }

                    }

                    break;

                case 3:

                    if (alarmSoundEnabled) {

                        if (canWriteSettings()) {

                            requestSetAsPermission(3, position);

                        } else {

                            requestWriteSettingsPermission(3, position);

                        }

                    }

                    break;

                case 4:

                    // Builds plain-text share content for the chosen track; if buildListeningText
                    // gives nothing, the app title is used in the listening_to message.
                    if (shareEnabled) {

                        Intent shareIntent = null;

                        if (playlist != null) {

                            final AudioItem item = playlist.getItem(position);

                            if (item != null) {

                                // An empty string comes back when the item has neither title nor
                                // URL.
                                String text = buildListeningText(item);

                                // Example: an item with no title and no URL falls back to the app
                                // title from AppTitles.
                                if (text.length() == 0) {

                                    text = getString(R.string.listening_to, AppTitles.getTitle(this, fallbackColorIndex));

                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                            }

                        } else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        }

                        if (shareIntent != null) {

                            startActivity(shareIntent);
                        }

                    }

                    break;

                case 6:

                    // Display track info

                    if (playlist != null) {

                        // getItem is called without an index check, unlike in onCreateTrackMenu.
                        final AudioItem item = playlist.getItem(position);

                        if (item != null) {

                            item.type.isLive();

                            // The item is stored before showDialog because onPrepareDialog for id
                            // 3 reads it to start the fetch.
                            pendingTrackItem = item;
                            // Dialog 3 is the progress dialog; its preparation picks the fetch
                            // task and results end in showTrackInfo.
                            showDialog(3);

                        }

                    }

                    break;

                case 11:

                    // Cache the track and play it

                    if (playlist != null) {

                        // Group 11 downloads and asks for autoplay; group 12 only downloads.
                        AudioItem item = playlist.getItem(position);

                        // Live items and non-downloadable items are skipped.
                        if (item != null && item.isDownloadable() && !item.type.isLive()) {

                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with the URI and autoplay extras.
                            if (audioCacheService != null) {

                                // The second argument is false in both download groups and the
                                // third is the autoplay choice.
                                audioCacheService.download(item.url, false, true);

                            } else {

                                // Application context is used so the intent does not tie the
                                // request to this activity.
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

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

                    // Cache the track

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);

                        if (item != null && item.isDownloadable() && !item.type.isLive()) {

                            if (audioCacheService != null) {

                                // Same download without autoplay.
                                audioCacheService.download(item.url, false, false);

                            } else {

                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);

                                startService(intent);

                            }

                        }

                    }

                    break;

                case 13:

                    // Cancel cache

                    if (playlist != null && audioCacheService != null) {

                        // Cancelling needs a bound cache service; there is no intent fallback
                        // here.
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {

                            audioCacheService.cancelDownload(item.url);

                        }

                    }

                    break;

                // Groups 14 and 15 both play the chosen row through playTrackAt.
                case 14:

                    // STREAM

                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 15:

                    // AUTO

                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause applies only when the service plays this list and the chosen row is its
                // current track.
                case 16:

                    // PAUSE

                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        // queueIndex and auto-play are reset before the pause command is sent.
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                    }

                    break;

                // Stop has the same condition as pause: this list playing and the chosen row
                // current.
                case 17:

                    // STOP

                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                    }

                    break;

                // Resets a track's stored progress to 0; for the track now playing it also seeks
                // the player to 0.
                case 18:

                    // Reset track progress time

                    if (audioService != null && playlist != null) {

                        // changedTrack decides whether the rows are redrawn; it stays false only
                        // when there is nothing to reset.
                        boolean changedTrack;

                        // The current-track branch seeks even without a bound cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {

                                // The stored progress for a URI is set through putInt on the cache
                                // service.
                                audioCacheService.putInt(playlist.getUri(position), 0);

                            }

                            changedTrack = true;

                        } else if (audioCacheService != null) {

                            // For any other row, progress is reset only in the cache store.
                            audioCacheService.putInt(playlist.getUri(position), 0);

                            changedTrack = true;

                        } else {

                            changedTrack = false;

                        }

                        if (changedTrack) {

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {

                                adapter.notifyDataSetChanged();

                            }

                        }

                    }

                    break;

                // Deletes the cached file for the chosen item, through the bound cache service or
                // a DELETE intent.
                case 19:

                    // Delete cached file

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);

                        if (item != null) {

                            // getItem is again used without an index check.
                            if (audioCacheService != null) {

                                audioCacheService.deleteCachedFile(item.url);

                            } else {

                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);

                                startService(intent);

                            }

                        }

                    }

                    break;

                // Unknown groups return the base class result directly, skipping the true below.
                default:

                    return super.onContextItemSelected(menuItem);

            }

            // Every handled group reports true, even when its checks made it do nothing.
            returnValue = true;

        } else {

            // Position -1 is left to the base class.
            returnValue = super.onContextItemSelected(menuItem);

        }

        return returnValue;
    }

    /**
     * Inflates the control bar, wires its buttons, sets up the list, restores dialog and menu
     * state, then either asks the playlist manager for a playlist or builds one directly from
     * resources, and finally loads the banner and applies default colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273876_activity_title);

        // The control bar is a ViewStub that becomes the music_controls layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {

            viewStub.setLayoutResource(R.layout.music_controls);

            // NO_ID lets the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady later finds.
            viewStub.setInflatedId(View.NO_ID);

            // A null result hides the stub.
            if (viewStub.inflate() == null) {

                viewStub.setVisibility(View.GONE);

            }

        }

        // The buttons may be missing in some layouts, so each listener is only set when found.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {

            playButton.setOnClickListener(this);

        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) button.setOnClickListener(this);

        // The list view has no null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        // Restores dialog state, title and menu flags saved by onSaveInstanceState; the keys must
        // match those written there.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item means a track-info fetch was running when the activity went away.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Either a fetch in progress or an open info dialog counts as restoring, which makes
            // the playlist load below use no cached file.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {

                setTrackTitle(statusText);

            }

            // These three flags decide the refresh item and spinner in the rebuilt options menu.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {

            restoringTrackInfo = false;

        }

        // pendingRefresh starts false on every creation.
        pendingRefresh = false;

        // If the manager is not already loading, this screen decides how to get the playlist; if
        // it is, a broadcast will deliver it.
        if (!Audio273876_PlaylistManager.isLoading(this)) {

            // Expandable track resources go through the manager; others are built here at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio273876_track_types,
                    R.array.Audio273876_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Use a cached playlist up to a day old unless track info is being restored

                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);

            } else {

                // Direct build from the four resource arrays with the stored modes, followed by an
                // immediate list refresh.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273876/playlist_757509_710560_273876";

                // withResources returns the expander used for the rest of the build, so its result
                // is reassigned.
                expander = expander.withResources(this,
                        R.array.Audio273876_track_files,
                        R.array.Audio273876_track_titles,
                        R.array.Audio273876_track_descriptions,
                        R.array.Audio273876_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();

                // The built playlist is shown here, and the service gets it when it connects.
                playlist = expander.build();

                refreshList();

            }

        } else {

            // On a fresh start with loading already running, the flags are recomputed; after
            // recreation they come from the saved state.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273876_track_types, R.array.Audio273876_track_files);
                needRefreshAction = playlistExpandable;

            }

            // A running expansion shows the spinner so it matches the manager's work.
            if (Audio273876_PlaylistManager.isExpanding(this)) {

                showRefreshSpinner();

            }

        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad banner goes into contentAdLayout.
        LinearLayout layoutAdView = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, layoutAdView);

        // The rotation is read once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            displayRotation = display.getRotation();

        }

        // White means no swatch colour yet; onToolbarSwatchReady calls applyThemeColors again once
        // colours are ready.
        applyThemeColors(Color.WHITE);

    }

    /**
     * Creates the two managed dialogs: 2 shows track info in an inflated view and 3 is an
     * indeterminate progress dialog; both are filled in onPrepareDialog, and removeDialog forces a
     * rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // Other ids go to the base class.
        switch (id) {

            case 2: // Track info

                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {

                                // OK and cancel both clear the flag, so a later save does not try
                                // to restore the dialog.
                                showingTrackInfo = false;

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {

                                showingTrackInfo = false;

                            }
                        })
                        .create();

                break;

            case 3: // Track info progress

                // The progress dialog has no buttons, only cancel.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface d) {

                        // Cancelling stops the running fetch, clears the pending item and removes
                        // the dialog so the next showDialog(3) rebuilds it.
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Without a running task, the dialog is only dismissed by the cancel
                            // and stays managed.
                            Audio273876.this.removeDialog(3);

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
     * Inflates the options menu, keeps or removes the share and refresh items, and replays a
     * deferred spinner request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is set to always show as an action with the share icon.
        if (shareMenuVisible) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }

            }

        } else {

            menu.removeItem(R.id.share);

        }

        // refreshMenuItem is set from the menu so the spinner methods can expand and collapse it.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now.
            if (progressWhenReady) {

                showRefreshSpinner();

            }

        } else {

            // Without refresh the field is cleared, so showRefreshSpinner only records the
            // request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the service and item references after the base class
     * is destroyed.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Cancelling here keeps a late result from posting dialog work for a destroyed activity.
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;

        }

        pendingTrackItem = null;
        // The service reference is dropped, while unbinding happened in onStop.
        audioService = null;

    }

    /**
     * Handles options menu items; items left unhandled, including the shuffle choices, are also
     * passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // Going to the current track only shows the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            // The scroll position is saved before expanding so the refreshed list can scroll back
            // to it.
            case R.id.refresh:

                // savePlaylistState writes listIndex, which refreshList reads after the EXPANDED
                // broadcast.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;

            // Repeat choices need a playlist; without one the item is not handled here.
            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;

                }

                break;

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

            // Shares what is playing: the service's now-playing text plus the URL for a remote
            // item, else the screen's current item, else the app title.
            case R.id.share:

                String song = "";

                // The service is used whenever it has a track, even one from another list.
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a song title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

                        song = getString(R.string.listening_to, title);

                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    // A remote item's URL follows the text after a space, or stands alone when
                    // there is no text.
                    if (currentItem != null && currentItem.isRemote()) {

                        if (song.length() > 0) {

                            song += " ";

                        }

                        song += currentItem.url;

                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // Without a service track, the screen's current item is formatted the same way
                    // as in the context menu.
                    song = buildListeningText(playlist.getCurrentItem());

                }

                // Any empty result falls back to the app title in the listening_to message.
                if (song.length() == 0) {

                    song = getString(R.string.listening_to, AppTitles.getTitle(this, fallbackColorIndex));

                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, song);
                startActivity(intent);

                handled = true;

                break;

            // These two cases apply the mode with no toast and leave handled false.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is marked handled even without a bound service.
            case R.id.stop:

                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                }

                handled = true;

                break;

            default:

                break;

        }

        // The base class sees the item only when no case handled it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback snapshot each time the screen is paused.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistState();

        retainingInstance = false;

    }

    /**
     * Fills dialog 2 from the track-info strings each time it is shown, and for dialog 3 starts
     * the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Dialog 2 is only filled while showingTrackInfo is true and its view exists.
        if (id == 2) {

            // Track info

            if (showingTrackInfo && trackInfoView != null) {

                // An empty title shows the track_has_no_title text instead.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {

                        textView.setText(trackInfoTitle);

                    } else {

                        textView.setText(getString(R.string.track_has_no_title));

                    }

                }

                // Heading, divider line and text for each section are shown or hidden together,
                // depending on whether its string is non-empty.
                View otherView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // fillTrackInfo empties artist, album and year, so these three sections are hidden
                // unless restored from saved state with values.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (otherView != null) {

                        otherView.setVisibility(View.VISIBLE);

                    }

                    if (lineView != null) {

                        lineView.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (otherView != null) {

                        otherView.setVisibility(View.GONE);

                    }

                    if (lineView != null) {

                        lineView.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

                // Album section, same rule as artist.
                otherView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (otherView != null) {

                        otherView.setVisibility(View.VISIBLE);

                    }

                    if (lineView != null) {

                        lineView.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (otherView != null) {

                        otherView.setVisibility(View.GONE);

                    }

                    if (lineView != null) {

                        lineView.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

                // Year section, same rule.
                otherView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (otherView != null) {

                        otherView.setVisibility(View.VISIBLE);

                    }

                    if (lineView != null) {

                        lineView.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (otherView != null) {

                        otherView.setVisibility(View.GONE);

                    }

                    if (lineView != null) {

                        lineView.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

                // The stream-statistics section shows trackInfoShoutcast, which fillTrackInfo
                // leaves empty when no info came back.
                otherView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (otherView != null) {

                        otherView.setVisibility(View.VISIBLE);

                    }

                    if (lineView != null) {

                        lineView.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);

                    }

                } else {

                    if (otherView != null) {

                        otherView.setVisibility(View.GONE);

                    }

                    if (lineView != null) {

                        lineView.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

                // Only the description section restores the scroll offset.
                otherView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (otherView != null) {

                        otherView.setVisibility(View.VISIBLE);

                    }

                    if (lineView != null) {

                        lineView.setVisibility(View.VISIBLE);

                    }

                    if (textView != null) {

                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out; an
                        // earlier scrollTo would have no content height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            // The posted runnable reads trackInfoScrollY at run time, after
                            // showTrackInfo or the restore has set it.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }

                    }

                } else {

                    if (otherView != null) {

                        otherView.setVisibility(View.GONE);

                    }

                    if (lineView != null) {

                        lineView.setVisibility(View.GONE);

                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);

                    }

                }

            }

        } else if (id == 3) {

            // Track info progress

            final AudioItem item = pendingTrackItem;

            // No pending item, as after a cancel or a finished fetch, makes the dialog remove
            // itself on the next main-thread turn.
            if (item != null) {

                // Live streams are queried with HtmlFetchTask unless the same URL failed last
                // time.
                if (item.type.isLive()) {  // Live stream

                    // A URL that failed before skips the fetch and goes straight to empty info.
                    if (isNewBadHtml(item.url)) {

                        pendingTrackItem = item;

                        // A null result marks the URL as failed before the dialog is shown, so the
                        // next request for it skips the fetch.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackInfo2 results) {

                                // Non-null results, even empty ones, leave lastBadHtml unchanged.
                                if (results == null) {
                                    lastBadHtml = item.url;
                                }

                                showTrackInfo(item, results);

                            }

                        };

                        // The task is stored so cancel and onDestroy can stop it.
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});

                    } else {

                        // showTrackInfo posts to the handler, so the progress dialog prepared now
                        // is removed right after.
                        showTrackInfo(item, TrackInfo2.empty());

                    }

                } else {

                    // Non-live items use the asset reader or the remote reader.
                    pendingTrackItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(TrackInfo2 results) {

                            showTrackInfo(item, results);

                        }

                    };

                    // Asset items are read through AssetMetadataTask from a file descriptor.
                    if (item.isAsset()) {

                        // Local file

                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try {

                            String s = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + s : s;

                            // openFd throws IOException for a missing asset, and also for a
                            // compressed one.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException e) {

                            // On failure the fetch state is cleared and empty info is shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // The result is posted, and showTrackInfo posts again, so the dialog
                            // swap happens after the current preparation finishes.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {

                                        showTrackInfo(item, TrackInfo2.empty());

                                    }
                                });
                            }

                        }

                    } else {

                        // Remote file

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        // Remote files are queried by URL with RemoteTrackInfoTask.
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});

                    }

                }

            } else if (uiHandler != null) {

                // Removed on the next turn rather than at once, because this runs while the dialog
                // is being prepared.
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {

                        removeDialog(3);

                    }

                });

            }

        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {

            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {

                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                MenuItem shuffleMenuItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (shuffleMenuItem != null) {

                    shuffleMenuItem.setChecked(true);

                }

            }

        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {

            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {

                // The repeat switch maps each mode to its submenu id.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatMenuId;

                switch (repeatMode) {

                    case OFF:

                        repeatMenuId = R.id.repeat_mode_off;

                        break;

                    case ONE_TRACK:

                        repeatMenuId = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:

                        repeatMenuId = R.id.repeat_mode_all;

                        break;

                    default:

                        // Unknown modes fall back to the off entry.
                        repeatMenuId = R.id.repeat_mode_off;

                        break;

                }

                MenuItem repeatMenuItem = subMenu.findItem(repeatMenuId);

                if (repeatMenuItem != null) {

                    repeatMenuItem.setChecked(true);

                }

            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage-permission answer; a grant for codes 1 to 3 sets the stored position as
     * the matching sound type, and the pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request codes match the ones passed to requestPermissions in requestSetAsPermission.
        switch (requestCode) {

            case 1:

                // An empty grantResults means the request was interrupted and is treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set the item as a ringtone

                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);

                }

                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set the item as a notification sound

                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);

                }

                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Set the item as an alarm sound

                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);

                }

                break;

            // Other codes go to the base class.
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;

        }

        // Cleared for every code, so a refusal also ends the pending request.
        pendingRequestCode = -1;
        pendingRequestType = -1;

    }

    /**
     * When the screen comes back after being stopped, an expandable playlist is refreshed
     * according to the manager's last status.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        // Non-expandable playlists stay as they were built in onCreate.
        if (playlistExpandable) {

            AdManager.refresh();

            // readStatus reports the manager's last recorded state for this screen.
            PlaylistStatus status = Audio273876_PlaylistManager.readStatus(this);

            // EXPANDED leads to a new expansion from resources; SAVED loads the saved file if it
            // is at most 24 hours old; other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                // 86400000 ms is 24 hours.
                loadPlaylist(86400000L);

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
     * Marks that the instance is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // The base class's retained object is returned unchanged.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, track-info strings, menu flags and title under the keys that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending item is saved; onCreate reads a missing key as null.
        if (pendingTrackItem != null) {

            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        }

        // A null URL is saved as null and restored as null.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the saved value is whatever the field held.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                // Stored in the field too, so a save without a restore keeps the same offset.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);

            }

        }

        // All six strings are saved even when empty.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These three must be restored together so the rebuilt menu and spinner match.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three broadcast receivers and refreshes the seek bar;
     * onStop undoes each of these.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Read on every start.
        cachePreference = PodcastPreferences.getPlayerType(this);

        /* Bind to AudioService (music playback) */

        if (!serviceBound && !bindRequested) {

            // Set before bindService so a second onStart before the connection does not bind
            // again.
            bindRequested = true;

            // A START intent with PLAYER_TYPE 0 is used to bind the playback service.
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // PLAYER_TYPE 0 is the same value the play button sends.
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, BIND_AUTO_CREATE);

        }

        // cacheBound takes bindService's return value, so it is true as soon as binding starts and
        // before the connection callback runs.
        if (!cacheBound) {
            // A false return leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        /* Register for playback events from AudioService */

        if (audioServiceReceiver == null) {

            // Playback events: state, now-playing text, position, track change and error, all with
            // the default category.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Null checks on the receivers keep a second onStart from registering twice; onStop
            // nulls them after unregistering.
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                registerReceiver(audioServiceReceiver, filter);

            }

        }

        /* Register for results from SetRingtoneService */

        if (ringtoneReceiver == null) {

            // SetRingtoneService reports success or error with these two actions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {

                registerReceiver(ringtoneReceiver, filter);

            }

        }

        /* Register for results from Audio273876_PlaylistManager */

        if (playlistReceiver == null) {

            // The playlist manager reports load, no load, save, expansion and error with these
            // actions.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                registerReceiver(playlistReceiver, filter);

            }

        }

        // If the service is not connected yet, this disables the bar; the connection callback
        // refreshes it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the sync pass, unbinds both services, stops blinking,
     * unregisters the receivers and clears cached views, the reverse of onStart.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Saving is skipped while the manager is already saving, so two saves of the same file do
        // not run at once.
        if (playlistExpandable && !Audio273876_PlaylistManager.isSaving(this)) {

            savePlaylistToFile();

        }

        // A running pass would otherwise keep touching the cache service after unbinding.
        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;

        }

        // Unbind from service

        if (serviceBound || bindRequested) {

            // unbindService is called even for a bind that has not connected yet, so the pending
            // binding is released.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;

        }

        // The cache service is unbound only when the bind started.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The blinker is stopped and the time forced visible so the screen does not come back
        // hidden.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Unregister for audio service events

        if (audioServiceReceiver != null) {

            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;

        }

        // Unregister for set ringtone service events

        if (ringtoneReceiver != null) {

            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;

        }

        // Unregister for playlist manager events

        if (playlistReceiver != null) {

            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks them up again; the next updateSeekBar then also reloads
        // the title.
        trackTitleView = null;
        seekBar = null;

        // Hiding also clears progressWhenReady, so no spinner is replayed when the menu is
        // rebuilt.
        hideRefreshSpinner();

    }

    /**
     * Colours the control bar with the toolbar swatch when one is ready, then recolours the
     * controls from the background swatch and redraws the mode indicators.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBackgroundColor) {

        // A white swatch leaves the bar background untouched.
        if (swatchColor != Color.WHITE) {

            toolbarColor = swatchColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {

                linearLayout.setBackgroundColor(toolbarColor);

            }

        }

        // A white background swatch makes applyThemeColors take the toolbar theme's primary colour
        // instead.
        applyThemeColors(swatchBackgroundColor);
        // Called after applyThemeColors, which sets both indicators to the icon colour, so active
        // modes get the accent colour again.
        updateModeIndicators();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the base class with the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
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

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the screen's list and
     * is matched against the service, a missing file triggers an expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A loaded playlist came from the saved file.
            if ("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed from the old playlist before the field is replaced: a service with no
                // list, or with a list matching the old one, takes the new list below.
                boolean playlistEquals = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The stored modes are read first and override those in the loaded file.
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();

                // The manager hands the result over statically; a null result leaves everything
                // unchanged.
                Playlist updatedPlaylist = Audio273876_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {

                    // The field is replaced before syncServicePlaylist, which compares the
                    // service's list with this new one.
                    playlist = updatedPlaylist;

                    // Example: the file says OFF but the stored preference is ALL_TRACKS, so the
                    // list ends up with ALL_TRACKS.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // This may copy the service's current track index and playback state into the
                    // new list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // The list with the applied modes is written back to the file.
                    savePlaylistToFile();

                    // playlistEquals implies a non-null audioService, because it is false whenever
                    // the service is null.
                    if (playlistEquals) {

                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;

                    }

                    // The bar is enabled only if the service now holds a list that matches the new
                    // one.
                    updateSeekBar();

                    // A paused service on this list starts the blinking time at once.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        startBlinking();

                    }

                }

            } else if ("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file means the resources are expanded instead, which ends in an
                // EXPANDED broadcast.
                expandPlaylist();

            } else if ("com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case, except the list is not saved here and the spinner
                // is hidden at the end.
                boolean playlistEquals = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();

                Playlist updatedPlaylist = Audio273876_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {

                    playlist = updatedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The service's current track is carried into the expanded list when it plays
                    // the same content.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // The same handover rule as in the loaded case.
                    if (playlistEquals) {

                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;

                    }

                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();

            } else if (!"com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app757509.Audio273876.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The error status comes as an enum name in a string extra.
                String status = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Only ERROR_EXPANDING changes the screen, by hiding the spinner.
                    switch (playlistStatus) {

                        case ERROR_EXPANDING:

                            hideRefreshSpinner();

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

    /**
     * Updates the control bar and list from playback broadcasts, but only while the service holds
     * this screen's playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Checked for every action, so a broadcast that arrives while another list plays
            // changes nothing.
            if (isPlayingCurrentPlaylist()) {

                // State changes update the title, buttons, seek bar and blinking, then redraw the
                // rows and run a cache sync.
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {

                    // Main control panel and playback indicator in activity list need to be updated

                    String state = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

                    // The state arrives as an enum name and is parsed with valueOf, so an unknown
                    // name throws IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(state)) {

                        // Preparing shows pause, shows the time steadily and sets the bar and time
                        // to zero before the track starts.
                        case Preparing:

                            if (audioService != null) {

                                setTrackTitle(audioService.getNowPlayingText());

                            }

                            // Pause is shown as soon as preparation starts, before playback
                            // itself.
                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {

                                seekBar.setProgress(0);

                            }

                            setCurrentTimeText("0:00");

                            break;

                        // Stopped resets the bar, shows play and clears the title unless it
                        // already shows the no_track text.
                        case Stopped:

                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // Example: after stopping while showing a song name, the title becomes
                            // empty; a no_track title stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                                setTrackTitle("");

                            }

                            break;

                        // updateSeekBar reads the duration and restarts the per-second updater for
                        // the new playback.
                        case Playing:

                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            stopBlinking();

                            break;

                        // Paused shows play and starts blinking the current time.
                        case Paused:

                            updatePlayPauseButtons(false);

                            startBlinking();

                            break;

                        default:

                            break;

                    }

                    // Rows are redrawn so the playback indicator moves to the current state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {

                        // Redraw playlist with playback indicators

                        adapter.notifyDataSetChanged();

                    }

                    // Each state change starts a new sync pass so the rows' cache states follow
                    // playback.
                    startCacheSync();

                } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {

                    // Seek bar

                    if (seekBar != null) {

                        // A missing position reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    }

                } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // The now-playing text from the service replaces the title.
                    String songName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the no_track string; a stopped service with a real title
                    // showing clears it to empty.
                    if (songName == null || songName.length() == 0) {

                        songName = getString(R.string.no_track);

                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                        // Player has stopped: don't show the text of the last received track

                        songName = "";

                    }

                    // setTrackTitle also records the text in statusText.
                    setTrackTitle(songName);

                } else if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {

                    // A non-null error message replaces the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {

                        setTrackTitle(errorMessage);

                    }

                }

            }

        }

    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the background pass reads the playlist, services
         * and helpers through it.
         */
        Audio273876 owner;

        /**
         * Walks every track of the playlist on a background thread: it clears cached flags whose
         * files are gone, starts queued downloads, resets play states on tracks that are not
         * current and records the current track's state; it returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            // The playlist and service are read once at the start, so a later change of the fields
            // does not affect this pass.
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;

            boolean changed;

            // Without a playlist or a bound cache service nothing is checked.
            if (playlist != null && owner.audioCacheService != null) {

                // Both settings are read once per pass.
                boolean storageAvailable = CacheSettings.isCacheAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {

                    // When the service plays another list, no track here can count as playing.
                    boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

                    // A different list uses AudioItem.empty() as the item that each track is
                    // compared with.
                    AudioItem currentAudioItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    changed = false;

                    // The loop checks isCancelled on each step so a cancel from startCacheSync or
                    // onStop ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {

                            String audioUri = audioItem.url;
                            // isCurrentTrack is computed before the cache checks and used in both
                            // the reset and the state writes below.
                            boolean isCurrentTrack = audioItem.matches(currentAudioItem);

                            // Tracks unknown to the cache service skip the checks but can still
                            // get a state written below.
                            if (owner.audioCacheService.contains(audioUri)) {

                                CacheItem item = owner.audioCacheService.getItem(audioUri);

                                // Cached file is missing or storage is unavailable

                                if (item.cached && !(storageAvailable && owner.cachedFileExists(audioUri))) {

                                    // putBoolean false clears the cached flag for this URI so the
                                    // row no longer shows the track as cached.
                                    owner.audioCacheService.putBoolean(audioUri, false);
                                    changed = true;

                                }

                                CacheItem.CacheState state = item.state;

                                // Queued tracks start downloading only when auto-download is
                                // allowed, and only for downloadable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {

                                    // Start caching a queued track

                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {

                                        owner.audioCacheService.download(audioItem.url, false, false);

                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {

                                    // Track no longer playing; reset to stopped state

                                    owner.audioCacheService.putType(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;

                                }

                            }

                            // The current track's state is written on each pass while playing or
                            // paused, so changed is true and the rows are redrawn after every such
                            // pass.
                            if (isPlayingThisPlaylist && isCurrentTrack) {

                                // A playing track is marked STREAMING or PLAYING depending on how
                                // the service plays it.
                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming()) {

                                        owner.audioCacheService.putType(audioUri, CacheItem.CacheState.STREAMING);
                                        changed = true;

                                    } else {

                                        owner.audioCacheService.putType(audioUri, CacheItem.CacheState.PLAYING);
                                        changed = true;

                                    }

                                } else if (audioService.isPaused()) {

                                    // A stopped current track gets no state here; its earlier
                                    // state was reset by the branch above only if it is no longer
                                    // current.
                                    owner.audioCacheService.putType(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;

                                }

                            }

                        }

                    }

                } else {

                    // Without a playback service only the missing-file check runs.
                    int count = playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {

                            String audioUri = audioItem.url;

                            // Same rule as above: a cached flag is cleared when storage is
                            // unavailable or the file is gone.
                            if (owner.audioCacheService.contains(audioUri) && owner.audioCacheService.getItem(audioUri).cached
                                    && !(storageAvailable && owner.cachedFileExists(audioUri))) {

                                owner.audioCacheService.putBoolean(audioUri, false);
                                changed = true;

                            }

                        }

                    }

                }

            } else {

                // Nothing checked means nothing changed and no redraw.
                changed = false;

            }

            // The result is boxed for the untyped AsyncTask and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the pass and redraws the rows only when the pass changed
         * something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {

            Boolean changed = (Boolean) o;

            // The recyclerView check covers a pass that ends when the view is not there.
            if (!isCancelled() && changed && owner.recyclerView != null) {

                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

        }

    }

}
