/*
 * Activity screen that lists a playlist of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService, while a bound AudioCacheService supplies the downloaded-file state
 * for each row. The playlist is either built at once from resource arrays or, when it can be
 * expanded, loaded, expanded and saved by the Audio273892_PlaylistManager service, whose results
 * come back as broadcasts to PlaylistManagerReceiver. Playback changes reach AudioServiceReceiver,
 * which refreshes the seek bar, time labels and play/pause buttons and then restarts CacheSyncTask
 * so each track's cache entry follows what the service is doing. Shuffle and repeat modes persist
 * in one shared-preferences file, and track-info dialogs are filled by background tasks whose
 * results are posted back through the handler. Service bindings and broadcast receivers are set up
 * in onStart and released in onStop, so changes to one side must be matched on the other.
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
 * Acts as the click listener for every transport button wired in onCreate, and as both the row-tap
 * and the row context-menu callback that PlaylistAdapter receives in setupAdapter.
 */
public class Audio273892
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog and
     * onPrepareDialog fills it or starts the fetch for it.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id, while each item's
     * own id carries the playlist index of the row it was opened on.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_QUEUE_FOR_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_OPTIONS = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), passed as the maximum age when asking the
     * playlist manager to load the saved playlist; onCreate passes 0 instead while a track-info
     * dialog is showing or pending.
     */
    private static final long MS_PER_DAY = 86400000L;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and nulls it again, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running cache reconciliation, if any; startCacheSync cancels it before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; it is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Vertical scroll of the dialog's description, saved in onSaveInstanceState and applied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Dialog texts written by showTrackInfo, restored in onCreate and rendered in onPrepareDialog;
     * a null or empty value hides that whole section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before TRACK_INFO_PROGRESS_DIALOG is shown,
     * read by onPrepareDialog to start the fetch, cleared on a result or cancel, and saved as a
     * parcelable so a recreated screen fetches again.
     */
    AudioItem pendingTrack;
    /**
     * Fetch started by onPrepareDialog; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live track whose fetch produced a null result; isNewHtml compares against it
     * so that url is shown with empty info instead of being fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Set when startProgress runs before the options menu has created refreshItem;
     * onCreateOptionsMenu then starts the progress view and clears it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh action; false removes the item and leaves
     * refreshItem null.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * between the manager route and the direct resource build, and whether onStop and onRestart
     * talk to the manager.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * When true, the next service connection or adapter setup starts track 0 and then clears it.
     */
    private boolean pendingPlay;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the dialog
     * only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The screen's own list; onServiceConnected may replace it with the service's instance when
     * the two match, so both then share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheStore;

    /**
     * Views looked up lazily and cached; onStop nulls seekBar and trackTitleView so they are found
     * again, and playTrack nulls trackTitleView so updateControls refreshes the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to AppTitles.getTitle for the share text used when no track description is
     * available.
     */
    int titleIndex = -1;
    /**
     * The ringtone request waiting on a permission step, as code 1 ringtone, 2 notification or 3
     * alarm plus the playlist position; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for controls in their on and off states; both start equal and applyTheme replaces them
     * once the toolbar theme or colors are known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once connected.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a binding
     * that has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate which entries onCreateTrackMenu adds and whether onContextItemSelected acts on the
     * ringtone, notification, alarm and share groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; it flips every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that builds the activity, so runnables posted from
     * showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273892_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Class names of the screens this activity may return to, read from a string array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * On connect the binder's reference yields the service, the controls are refreshed, and the
     * service and screen playlists are reconciled. On disconnect only serviceBound clears, so
     * bindRequested stays set and onStart does not bind again while the binding is still held.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused service makes the current-time label start blinking at once, as the Paused
            // broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list, starting its
                // queue at 0 with autoplay off so nothing plays yet.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a list matching this one, the screen adopts
                    // the service's instance and points the adapter at it, so rows show the
                    // service's current index and state instead of a stale copy.
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Runs only after the reconciliation, so track 0 plays from the list the service
                // now holds.
                if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }
            // Icons read from preferences, with the tints applyTheme has set.
            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service switches to this screen's cache file before the sync starts, so
            // the sync reads and writes this screen's entries.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio273892_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started when
     * playback pauses and stopped on Preparing, Playing, Stopped and onStop, which also force the
     * label back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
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
     * Shows the service position and re-posts itself every 1000 ms only while the service is
     * playing; once playback stops the chain ends, and updateControls must post it again. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and status text. Example: title "Song", artist "Artist", album "Album"
     * gives "Song (Artist, Album)". A remote track then gets its uri appended after a space. With
     * an empty title only the uri is used, and no tags are added. A non-empty result is wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        // Starts empty so a null track gives the empty result.
        String description = "";

        if (track != null) {
            description = track.title;
            // With no title the url alone is used and the tag and remote steps are skipped; with
            // neither, the result is empty.
            if (description == null || description.length() <= 0) {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    description = track.url;
                } else {
                    description = "";
                }
            } else {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the tags present are joined. Title "Song", no artist, album "A", year
                // "1999" gives "Song (A, 1999)"; title "Song" with only year "1999" gives "Song
                // (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                // A remote track gets its url after a space, so "Song (Artist)" for a remote track
                // at some url becomes "Song (Artist) " followed by that url.
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += track.url;
                }
            }
        }

        // An empty description returns "" rather than the wrapped string, letting callers
        // substitute the app title.
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * Records the request and then takes one of three paths: permission missing with a rationale
     * due, an alert whose OK requests the permission; permission missing otherwise, a direct
     * request answered in onRequestPermissionsResult; permission held, the sound is set at once
     * and the pending fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the field rather than the parameter because the listener runs
                            // later; both hold the same code at that point.
                            ActivityCompat.requestPermissions(Audio273892.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel and any other button drop the pending request, since showAlert
                        // attaches this one listener to both buttons.
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showAlert(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The request code doubles as the sound type, and onRequestPermissionsResult maps
                // 1, 2 and 3 back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes other than 1, 2 and 3 do nothing here but still clear the pending fields.
            switch (requestCode) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio273892_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273892_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // True when the cache service has a file on disk for the given track.
    private boolean isCachedFileAvailable(String url) {
        // The null and empty checks come first so neither reaches the cache service; the path the
        // service returns for the url is then tested on disk.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getStringValue(url)).exists();
    }

    /**
     * Returns true for null, or for any url other than lastBadHtml. With lastBadHtml "x", "x"
     * gives false and "y" gives true.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = true;

        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }

        return isNew;
    }

    /**
     * Clears the fetch state at once, then posts the UI work through the handler so the progress
     * dialog is removed and the info dialog shown on the handler's thread whichever thread
     * delivered the result.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // A null result or the TrackInfo2.empty() object, compared by reference, gives
                    // just the track title and no stream section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream is placed after a blank line under the
                        // track title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // Any nonzero online value counts as online; the stream section lists
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String status = trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                             getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                             getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                             getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty here, so those three sections stay
                    // hidden in onPrepareDialog for every fetched track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new track starts the description at the top; onSaveInstanceState captures
                    // later scrolling.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(track.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with the inactive tint; SHUFFLE only
     * changes the tint, keeping whatever drawable the button has.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both the screen's list and the service's list, which can be different
     * objects, then updates the icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is reshuffled only when it does not already share the order of the
            // freshly shuffled screen list, so a list that is the same object is not shuffled
            // twice; with no screen list it is always shuffled.
            boolean createdShuffle = (mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true);
            if (createdShuffle) {
                serviceList.shuffle();
            }
        }
        applyShuffleIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in getShuffleMode, which throws
                // IllegalArgumentException for an unknown name, so renaming a constant breaks
                // stored values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
     * active tint, ALL_TRACKS the repeat icon with the active tint; any other mode falls back to
     * the OFF look.
     */
    private void applyRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the screen's list, then updates the icon and stores the
     * name under REPEAT_MODE, read back by getRepeatMode with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        applyRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showAlert(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the service is playing and holds this screen's list;
     * otherwise the play button is. With the service playing another screen's list, play stays
     * visible here.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks through an alert before opening the system screen for modifying system settings.
     * Request code 50 brings the result to onActivityResult, which continues with
     * requestStoragePermission using the stored code and position.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri names this app by its literal id, so it must match the
                    // application id for the settings screen to show this app.
                    intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showAlert(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        // cancel(true) also interrupts the worker; the old task stops at its next isCancelled
        // check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the playlist and services
        // through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Must run before isEqualTo, which compares against the state this prepares.
                Playlist.reset();
                // When the service holds a different list from the screen's current one, handing
                // over continues only if that list matches the new one; otherwise the method
                // returns and the service keeps its list.
                if (!serviceList.isEqualTo((Object)playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing. Otherwise that item is searched in the new list, first
                    // as an item and then by uri; a service item at index 3 of the old list found
                    // at index 5 of the new list makes 5 current.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceTrack.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so rows drawn from the new list show the service's
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * One Toast is created on first use and its text replaced on each call, so a new message takes
     * over the shown toast.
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

    /**
     * A color of -1 takes the active tint from the primary color of the toolbar theme; any other
     * value is used as is. The inactive tint is derived from the active one when a toolbar theme
     * exists and otherwise equals it.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Lookups here use locals, so the cached view fields are left as they were.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the inactive tint here; onToolbarSwatchReady calls
        // applyShuffleIcon and applyRepeatIcon afterwards to apply the tint of each current mode.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Needs mounted external storage, a valid position in the playlist, a track that is not a live
     * stream, and, for a ringtone, a device with a phone. Each failure shows a long toast; success
     * hands the item, folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // getTypeName throws for types other than ringtone, alarm and
                        // notification, so type must be one of the three RingtoneManager
                        // constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes the index current on the screen's list and reads the track through the adapter; play
     * starts only when both the track and the service exist. The service gets the list with
     * autoplay off, then a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
            startService(intent);
            // updateControls sets the title only when this view field is null, so clearing it lets
            // the new track's title appear.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Flag 1 is Context.BIND_AUTO_CREATE; when not yet bound, the connection callback
                // refreshes the controls once connected.
                bindService(intent, playerConnection, 1);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String eventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands the manager a fresh playlist description carrying the storage key, current modes and
     * this class's name, then asks it to fill it from the four resource arrays and save
     * afterwards. The refresh progress view runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio273892_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273892/playlist_757509_710560_273892";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio273892_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273892_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273892_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273892_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273892_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273892_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each added item stores the row's index as its item id, which onContextItemSelected reads
     * back. An invalid index adds nothing; a null track gets the generic title and no info entry.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_GROUP_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also requires a phone, matching the check setAsRingtone makes.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(MENU_GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(MENU_GROUP_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved under "listIndex" by savePreferences.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273892));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences storage = getPreferences(MODE_PRIVATE);
            if (storage != null) {
                int firstVisiblePosition = storage.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }

            // A pending play starts track 0 only when the service is stopped, or is paused on a
            // different list, so a paused session of this list is left to resume.
            if (pendingPlay && playlist != null && audioService != null) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                pendingPlay = false;
            }
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf throws for a name that is not a constant,
     * and the list and service fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 returns from the write-settings screen. The result code is not used; the
        // permission is checked again, and when granted with a request pending the flow moves on
        // to the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The manager receives the list through its static holder before the SAVE intent starts, so
     * the save acts on this screen's current list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio273892_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273892_playlist.json");
        Audio273892_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with RecyclerView.NO_POSITION stored as 0, together with
     * the list's playback state name and current index; nothing is saved when the layout manager
     * is absent.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences storage = getPreferences(MODE_PRIVATE);
            if (storage != null) {
                SharedPreferences.Editor editor = storage.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPlayingPlaylist() {
        // True only when the service exists and holds a list matching this screen's; controls and
        // broadcasts act only in that case.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Below API 23 writing settings needs no runtime grant, so the result is true.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service and asks it to play the list's current index, or
            // 0 without a list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is on this list; otherwise only the
                // selection in the screen's list moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming
                // the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are the ones requestStoragePermission uses. An empty grant array, as
        // when the request is interrupted, counts as a denial and sets nothing.
        switch (requestCode) {
        case 1: // ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2: // notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3: // alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every code, including ones passed to super.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A null telephony manager counts as having a phone; PHONE_TYPE_NONE alone means no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int id = menuItem.getItemId();

        // Every entry from onCreateTrackMenu carries a row index as its id; an item without an id
        // goes to super.
        if (id != -1) {
            switch (menuItem.getGroupId()) {
            // Each sound group first checks the write-settings grant; without it
            // requestSettingsPermission runs, with it the storage permission step follows, and
            // either path ends in setAsRingtone with the same code and index.
            case MENU_GROUP_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;
            case MENU_GROUP_SET_AS_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;
            case MENU_GROUP_SHARE_TRACK:
                // Share text comes from describeTrack and falls back to "listening to" plus the
                // app title when the track gives nothing.
                if (canShareTrack) {
                    Intent shareIntent;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String heading = describeTrack(item);
                            if (heading.length() == 0) {
                                heading = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, heading);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // The fetch does not start here: showDialog leads to onPrepareDialog,
                        // which reads pendingTrack and starts it.
                        pendingTrack = item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    // Only downloadable non-live tracks are cached. With the service bound it is
                    // called directly; otherwise a DOWNLOAD intent starts the service with
                    // AUTOPLAY true. The queue group below does the same with false.
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.url, false, true);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_GROUP_QUEUE_FOR_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.url, false, false);
                        } else {
                            Intent queueIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                            queueIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PLAY_OPTIONS:
                playTrack(id);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Sets the stored int for the track's uri to 0 in the cache. When it is the service's
            // current track on this list, playback also seeks to 0; rows are redrawn whenever
            // something changed.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(id), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.putInt(playlist.getUri(id), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // An unknown group returns super's answer directly, skipping the handled flag.
                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the toolbar and content setup, inflates the controls, wires the buttons, restores
        // dialog state and then gets a playlist either from the manager or from resources.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273892_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, and onToolbarSwatchReady finds
            // it by R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Not null-checked: the layout must contain R.id.recycler, and playTrack and the receivers
        // rely on it too.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingTrack != null;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlay = false;

        // When the manager is idle, an expandable list is loaded from the saved file, with maximum
        // age 0 while track info is showing or pending; a fixed list is built from resources and
        // shown at once.
        if (!Audio273892_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273892_track_types, R.array.Audio273892_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistService((showingTrackInfo || hasTrackInfo) ? 0 : MS_PER_DAY);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273892/playlist_757509_710560_273892";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                                     R.array.Audio273892_track_files,
                                     R.array.Audio273892_track_titles,
                                     R.array.Audio273892_track_descriptions,
                                     R.array.Audio273892_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupAdapter();
            }
        } else {
            // When the manager is already busy, the flags are recomputed only on a fresh start
            // because saved state already holds them; an expansion in progress turns on the
            // progress view.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273892_track_types, R.array.Audio273892_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio273892_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the active tint comes from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyTheme(-1);
    }

    /**
     * Builds each dialog when showDialog first needs it; removeDialog discards the dialog so the
     * next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag so onPrepareDialog and
                            // onSaveInstanceState stop treating the dialog as open.
                            showingTrackInfo = false;
                        }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case TRACK_INFO_PROGRESS_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the running fetch and clears the
                    // pending track so a later prepare does not restart it.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon, or removed entirely.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible, and a progress request that
        // arrived before the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The running fetch is cancelled and the service reference dropped, so no later result
        // reaches the service through this screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Repeat choices need a playlist to be consumed; refresh saves the scroll position before
        // expanding again.
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            consumed = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;
        case R.id.refresh:
            savePreferences();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        case R.id.share:
            {
                String heading = "";
                // Share prefers the service's now-playing text, treating the no_track string as
                // empty, and appends the url of a remote current item. Without a service track it
                // describes the list's current item, and with nothing at all it uses the app
                // title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (title.equals(getString(R.string.no_track))) {
                            title = "";
                        } else {
                            title = getString(R.string.listening_to, title);
                        }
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
                    heading = title;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    heading = describeTrack(playlist.getCurrentItem());
                }

                if (heading.length() == 0) {
                    heading = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, heading);
                startActivity(intent);
                consumed = true;
            }
            break;
        default:
            break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();

                menuItem = submenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                int id;
                switch (currentMode) {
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

                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position that setupAdapter restores.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog every section has a heading, a line and a text view, all shown only
        // when that section's string is non-empty.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView YearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (YearView != null) {
                        YearView.setText(trackInfoYear);
                        YearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (YearView != null) {
                        YearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // For the progress dialog the fetch for pendingTrack starts here, with a task kind
            // chosen by track type.
            AudioItem track = pendingTrack;
            if (track != null) {
                if (!track.type.isLive()) {
                    pendingTrack = track;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            showTrackInfo(track, trackInfo);
                        }
                    };
                    // An asset track is opened from the app assets, prefixed by the playlist
                    // folder; folder "audio" and url "a.mp3" open "audio/a.mp3".
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String trackUrl = track.url;
                            String baseDirectory = playlist != null ? playlist.folder : null;
                            if (baseDirectory != null && !"".equals(baseDirectory)) {
                                trackUrl = baseDirectory + "/" + trackUrl;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(trackUrl);
                            task.execute(fd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(track.url);
                    }
                } else {
                    // A live stream is fetched only when its url is not the last one that failed;
                    // a null result records the url as failed before showing. A repeat of the
                    // failed url shows empty info at once.
                    if (isNewHtml(track.url)) {
                        pendingTrack = track;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                if (trackInfo == null) {
                                    lastBadHtml = track.url;
                                }
                                showTrackInfo(track, trackInfo);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(track.url);
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                }
            } else {
                // No pending track, as when the dialog is restored after the fetch ended, removes
                // the progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable list follows the manager's status: EXPANDED
        // expands again, SAVED reloads from file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273892_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(MS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action; flag 1 is Context.BIND_AUTO_CREATE. The cache service is
        // bound the same way with its own flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);

            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, 1);
        }

        // Receivers are registered only here, and onStop unregisters them, so broadcasts reach
        // this screen only while it is started.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls in step with whatever the service was doing while the screen was
        // stopped.
        updateControls();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog is showing; otherwise the
        // last stored value is saved.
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio273892_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is paired with both flags so a binding still waiting to connect is released
        // and onStart can bind again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        // The blinker is stopped and the label forced visible so the time does not stay hidden.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next updateControls and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or records the request when
     * the menu is not built yet.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the indicator if there is one and always clears the deferred request.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // A background of -1 means no color, leaving the controls bar unpainted.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(titleTextColor);
        // Re-applied after applyTheme, which gave both indicators the inactive tint.
        applyShuffleIcon(getShuffleMode());
        applyRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void updateControls() {
        // The seek bar is enabled only while the service holds this screen's list; its maximum is
        // the track duration and a -1 position or duration shows "0:00".
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the cached title view is null, which playTrack
                    // arranges before a new track.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Posts the updater only while playing; each call adds another post.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is still on this list;
                        // the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {}
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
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
            } else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded list replaces the screen's list, keeping
     * the stored modes, and is handed to the service; a missing saved list triggers expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it tells whether the service had no
                // list or was on the old one.
                boolean playingOld = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio273892_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    // A loaded list is saved back; the expanded branch below skips this because
                    // expandPlaylist already asked for a save after expanding.
                    savePlaylist();
                    // A service that was on the old list, or had none, takes the new one directly.
                    if (playingOld) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateControls();
                    // A paused session on this list starts the blinking time label after the
                    // reload.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOld = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio273892_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    if (playingOld) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                stopProgress();
            } else if ("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app757509.Audio273892.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status name is parsed with valueOf; only ERROR_EXPANDING stops the
                    // progress view.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's list, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the bar and time
                    // to zero before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing re-runs updateControls, which sets the bar maximum and posts the
                        // progress updater again.
                        updateControls();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar and time and clears the title unless it already shows
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // After any state change the rows are redrawn and the cache states are
                    // reconciled again.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; non-empty text from a stopped service blanks the
                    // title unless it already shows no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }

                    setTrackTitle(title);
                } else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reads the owner's playlist and services on a worker thread and reconciles each track's cache
     * entry with the files on disk and the service's playback. Returns whether any entry changed,
     * and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio273892 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean changed = false;
            if (playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheAvailable();
                boolean enqueueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingOld = playlist.matches(audioService.getPlaylist());
                    // AudioItem.empty() is used when the service is on another list, and the loop
                    // compares every track against it.
                    AudioItem activeItem = playingOld ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked on each track so cancellation from startCacheSync or onStop ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.url;
                            boolean isActiveTrack = item.matches(activeItem);
                            if (owner.cacheService.contains(trackUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(trackUrl);
                                // A track marked as downloaded whose file is gone (or cache is off) is reset.
                                if (cacheItem.cached && !(cacheEnabled && owner.isCachedFileAvailable(trackUrl))) {
                                    owner.cacheService.putBoolean(trackUrl, false);
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, queued tracks are requested again if
                                // downloadable and not live; a playing or streaming entry is set
                                // to STOPPED unless it is the service's active track on this list.
                                if (enqueueDownloads && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.download(item.url, false, false);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    if (!playingOld || !isActiveTrack) {
                                        owner.cacheService.putType(trackUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active track then gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused; a stopped service leaves it as set
                            // above.
                            if (playingOld && isActiveTrack) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    owner.cacheService.putType(trackUrl, state);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    owner.cacheService.putType(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs: a cached entry whose file is
                    // gone, or with caching off, is marked not cached.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.url;
                            if (owner.cacheService.contains(trackUrl)
                                    && owner.cacheService.getItem(trackUrl).cached
                                    && !(cacheEnabled && owner.isCachedFileAvailable(trackUrl))) {
                                owner.cacheService.putBoolean(trackUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skipped when cancelled or when nothing changed, so the rows are not redrawn
            // needlessly.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
