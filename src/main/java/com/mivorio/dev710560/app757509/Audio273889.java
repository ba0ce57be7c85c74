/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls (play, pause,
 * previous, next, shuffle, repeat), a seek bar and elapsed and total time labels. In onStart it
 * binds to AudioService for playback and to AudioCacheService for cached downloads, and it
 * registers receivers for playback state, ringtone results and playlist manager results; onStop
 * unbinds and unregisters all of them. The playlist is either built straight from resource arrays
 * or, when the arrays call for expansion, loaded, expanded and saved by
 * Audio273889_PlaylistManager. The manager passes the playlist through its static current playlist
 * and then sends a broadcast, which PlaylistManagerReceiver turns into both the activity's
 * playlist and the service's. Shuffle and repeat modes are stored in shared preferences and read
 * back each time they are needed. Track info dialogs are filled by async lookup tasks whose
 * results are posted back through a Handler.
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
 * Acts as the click listener for every transport button and as the adapter's row-tap and
 * context-menu listener, so PlaylistAdapter reports taps and menu creation here by playlist index.
 */
public class Audio273889 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * File name sent to the playlist manager by loadPlaylist, savePlaylistState and
     * expandPlaylist, so load, save and expand all work on the same stored file.
     */
    static final String PLAYLIST_FILENAME = "Audio273889_playlist.json";
    /**
     * Storage key set on every PlaylistExpander this activity builds, both in the direct path in
     * onCreate and in expandPlaylist.
     */
    static final String PLAYLIST_KEY = "Audio273889/playlist_757509_710560_273889";

    /**
     * Name of the SharedPreferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from the activity-private preferences that savePosition writes.
     */
    static final String AUDIO_PREFS_KEY = "com.mivorio.dev710560.app757509.AudioActivity";

    /**
     * Dialog ids used by showDialog, onCreateDialog and onPrepareDialog. INFO_DIALOG shows the
     * details; GETTING_INFO_DIALOG is the spinner whose preparation also starts the lookup.
     */
    private static final int INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;

    private static boolean firstRun = true;

    /**
     * A single checker shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved in instance state so the title can be
     * restored on a recreated view before the service reconnects.
     */
    private String statusText;

    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy. Almost every control
     * path checks it for null first, because taps can arrive before the binding completes.
     */
    private AudioService service;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null value means no
     * receiver is registered.
     */
    private AudioServiceReceiver serviceReceiver;

    /**
     * True while the bindService call for the cache service has succeeded. It decides whether
     * onStop must unbind cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. When it is null, cache actions fall back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recent cache reconciliation task. startCacheSync and onStop cancel it before
     * replacing or dropping it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's text. It is saved across recreation and applied after
     * layout in onPrepareDialog.
     */
    int scrollY;
    /**
     * The info strings shown in the track info dialog. showTrackInfo sets them, onPrepareDialog
     * displays them, and they survive recreation through the saved instance state.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being looked up. It is non-null from the context-menu choice until the
     * lookup succeeds, fails or is cancelled, and is saved in instance state so a recreated
     * activity resumes the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. It is kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoLoader;
    /**
     * URL of the last live stream whose lookup failed. hasNewHtml refuses to fetch that URL again
     * until a later non-empty result clears the field. It is volatile, so a write made on one
     * thread is seen on others.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need expansion by the playlist manager. It chooses the
     * load path over the direct build in onCreate and enables saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshAdapter or playback connection that finds both a playlist and a
     * service starts track 0 and clears the flag.
     */
    private boolean expandPending;
    /**
     * Set when the activity hands over a retained non-configuration instance and cleared in
     * onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh action. It stays null until onCreateOptionsMenu runs, and also when
     * refresh was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can start
     * the spinner once the item is built.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or cancel. It
     * is saved so the dialog contents are restored after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSession cacheHolder;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Value passed to AppTitles.getTitle when share text falls back to the app name.
     */
    int listeningFlag = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index of an unfinished
     * permission flow. Both are -1 when nothing is pending and are cleared on every exit from the
     * flow.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so each new message updates it instead of creating
     * another toast.
     */
    private Toast infoToast = null;

    /**
     * Starting tint values, used until applyColorTheme replaces them at the end of onCreate.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound becomes true when the connection arrives. serviceStarting is set when
     * bindService is requested, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Flags that decide which entries onCreateTrackMenu adds and which actions
     * onContextItemSelected honours. Only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Toggled on every Blinker tick to flash the elapsed-time label while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity. Lookup callbacks post dialog changes
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * Wires up the controls and restores the dialog and spinner state, then picks a playlist
     * source. If the manager is idle, it either asks the manager to load the saved playlist or
     * builds one straight from the resource arrays. If the manager is busy, it waits for the
     * manager's broadcast and only restores the spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273889_activity_title);

        // The control bar is inflated from a stub. setInflatedId(NO_ID) lets the inflated root
        // keep its own id, and the play, pause and other buttons are then found among its
        // children.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and cached in fields. updateControlButtons repeats the same
        // null-check lookup, so either path can run first.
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

        // Previous, next, shuffle and repeat all send their clicks to onClick. Any button absent
        // from the layout is skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes never resize the RecyclerView itself, so layout passes can be skipped on
        // updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringInfo = false;
        // Restores the info-dialog fields, the status text and the refresh-menu flags.
        // restoringInfo is true when a lookup was running or the dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringInfo = (pendingItem != null) || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status text back on the new title view before the service
                // reconnects.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any auto-play request from a previous instance is dropped on every creation.
        expandPending = false;

        // When the manager is neither loading nor expanding, this instance starts the work itself.
        // Otherwise the manager's pending broadcast delivers the playlist.
        if (!Audio273889_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273889_track_types,
                    R.array.Audio273889_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Sets the MAX_AGE_MILLISECS the manager receives: 0 while an info dialog is being
                // restored, otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
                loadPlaylist((showingTrackInfo || restoringInfo) ? 0L : 1000L * 60L * 60L * 24L);
            }
            else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = PLAYLIST_KEY;
                expander = expander.withResources(this, R.array.Audio273889_track_files, R.array.Audio273889_track_titles,
                        R.array.Audio273889_track_descriptions, R.array.Audio273889_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is read from the resources
            // again. After recreation, the value saved in the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273889_track_types,
                        R.array.Audio273889_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is shown only for an expansion. The PLAYLIST_EXPANDED broadcast or an
            // ERROR_EXPANDING status hides it again.
            if (Audio273889_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Let any media keys affect the audio stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a banner into the content ad layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no palette colour is available yet, so the toolbar theme's primary colour is
        // used.
        applyColorTheme(-1);
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds a playlist
     * matching this one. If a different playlist is playing, play stays visible.
     */
    private void updateControlButtons(boolean playing) {
        boolean showingPause = playing && isCurrentPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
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
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds share text for one item. With a title it gives "title (artist, album, year)", leaving
     * out empty parts; for example, title Song with artist A and album B gives "Song (A, B)".
     * Remote items get their URL appended. Without a title it gives just the URL.
     */
    private String describeItem(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty. Otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                else {
                    result = title;
                }
                // Remote items also get their URL, separated by a space, so the recipient can open
                // the stream.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result += item.url;
                }
            }
        }
        // An empty result stays "" so callers can detect it and fall back to the app name.
        // Otherwise the text is wrapped in the listening_to format.
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * False for a null URL or for the URL of the last failed live lookup, true otherwise.
     * onPrepareDialog uses it to avoid fetching the same failing stream twice.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Delivers a lookup result to the info dialog. The loader and pending item are cleared right
     * away, and all field and dialog work is posted to the handler so it runs on the handler's
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoLoader = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    // A null result and the shared TrackInfo2.empty() instance (compared by
                    // identity) both mean there is no stream data. Only the item title is shown
                    // and the stream section is left blank, so onPrepareDialog hides it.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    else {
                        // Uses the platform line separator to stack the song title and the
                        // listener statistics on separate lines.
                        String newland = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            infoTitle = item.title + newland + newland + trackInfo.getSongTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }
                        // A non-zero online value selects the online status text. The listener
                        // counts, peak, maximum and bitrate lines follow, each on its own line.
                        infoShoutcast = trackInfo.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        infoShoutcast += newland +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                newland +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) +
                                newland +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) +
                                newland +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those rows. The
                    // description comes from the item, and the scroll position is reset to the
                    // top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog creates the dialog through onCreateDialog. Every
                    // showDialog then runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(INFO_DIALOG);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle icon with the theme colour when shuffle is on and with the accent colour
     * otherwise. For SHUFFLE the current drawable is kept and only the tint changes.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, updates the
     * icon, stores the mode under PLAYLIST_MODE and optionally shows a toast. A null or empty
     * message, as sent by the options menu, shows nothing.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The activity's playlist is reshuffled every time shuffle is applied, even if shuffle
            // was already on.
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when its order differs from the activity's
                // playlist. When the two already share one order, they stay in step.
                boolean same = false;
                if (playlist != null) {
                    same = servicePlaylist.hasSameOrder(playlist);
                }
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the repeat drawable and tint: OFF uses the plain icon with the accent tint, ONE_TRACK
     * uses the repeat-one icon, and ALL_TRACKS uses the plain icon. Both active modes are tinted
     * with the theme colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN call on the next line replaces this filter, so the theme colour
                    // is the tint that takes effect.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service first and then to the activity playlist, refreshes the
     * icon and stores the mode under REPEAT_MODE. A null message shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Ignores null or empty messages, then updates and reshows the single shared toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (infoToast == null) {
                infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (infoToast != null) {
                infoToast.setText(message);
                infoToast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A negative index means no row and is ignored. Any other tap starts playback of that track.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each context entry uses its group id as the action code and its item id as the playlist
     * index, and onContextItemSelected decodes both. Track info is offered only when the item
     * exists. The ringtone entry also needs a device whose phone type is not NONE.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isNotGsmPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar by view id. Play, pause and stop work only once the service is
     * bound; previous and next fall back to moving the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    // Play hands this playlist to the service and starts the play action at the
                    // playlist's current index, or at 0 when there is no playlist, with player
                    // type 0.
                    service.setPlaylist(playlist);
                    service.queueIndex = 0;
                    Intent intent;
                    intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    Playlist activePlaylist = playlist;
                    int trackId = activePlaylist != null ? activePlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackId);
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent;
                    intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent;
                    intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, it changes track itself. Otherwise only
                // the local cursor moves and the list redraws to show the new current row.
                if (isCurrentPlaying()) {
                    Intent intent;
                    intent = new Intent(service.getPrevAction(), null, this,
                            service.getClass());
                    startService(intent);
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
                if (isCurrentPlaying()) {
                    Intent intent;
                    intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL tells the playlist the advance came from the user, not from a track
                    // ending.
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
                // Toggles between the two shuffle modes using the stored value, not the playlist's
                // field.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
                // with a toast naming the new mode each time.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Cancels any running info lookup and drops the service reference. The binding itself was
     * already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        service = null;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, for example with an empty
     * list) under listIndex in the activity-private preferences, which refreshAdapter reads back.
     * The playback state name and current track index are stored too when there is a playlist.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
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
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException; the callers shown pass only the three sound types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Looks up the seek bar again on each call, because onStop clears the field. The bar is
     * enabled only when the service holds this playlist. Its maximum and labels come from the
     * service, and -1 from the service means unknown and is shown as 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((service != null) && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The title is taken from the service only when the title view is not cached.
                    // playTrack and onStop clear the cache so this path refreshes the title.
                    if (titleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second position refresh. positionUpdater reschedules
                    // itself for as long as the service reports playing.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Seeks only on user drags, and only when the service is playing this playlist.
                // The elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (service != null) {
                                if (isCurrentPlaying()) {
                                    service.seekTo(progress);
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
                });
                // Resyncs play and pause visibility with the service each time the bar is
                // refreshed.
                updateControlButtons(service.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks up the label lazily and ignores the call if the layout has no such view.
     * setTotalTimeText below does the same.
     */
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

    /**
     * From API 23 (M) on, asks the system whether this app may modify system settings. Older
     * versions grant this at install, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * True whenever the device reports any phone type other than PHONE_TYPE_NONE, and also when
     * the telephony service is unavailable. False only when there is no phone radio.
     */
    private boolean isNotGsmPhone() {
        boolean result;
        TelephonyManager man = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (man != null) {
            int deviceType = man.getPhoneType();
            result = deviceType != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * First step for setting a sound when system-settings write access is missing. It records the
     * pending type and index, explains why, and on OK opens the system write-settings screen for
     * this package with request code 50. Any other choice clears the pending request.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                                // The result arrives in onActivityResult under request code 50,
                                // which resumes the flow at the storage-permission step.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Second step for setting a sound. If storage write permission is missing, it asks for it,
     * first showing a rationale when the platform asks for one, and uses the sound type (1, 2 or
     * 3) as the request code. If permission is already granted, it sets the sound immediately and
     * clears the pending state.
     */
    private void requestSavePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType holds the same type stored above,
                                        // so onRequestPermissionsResult can map the request code
                                        // back to a sound type.
                                        ActivityCompat.requestPermissions(Audio273889.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps the menu's type code to a RingtoneManager type: 1 is ringtone, 2 is
            // notification, 3 is alarm. Other values do nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * The request code is the sound type chosen in the context menu. When the first result is
     * granted, that sound is set for the saved index. An empty result array, which a cancelled
     * request gives, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared after every result, including codes handed on to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a
     * request is pending, the flow continues to the storage-permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestSavePermission(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks that external storage is mounted, a playlist exists and the index is valid. It
     * refuses live streams, and refuses ringtones when the phone type is NONE. Otherwise it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type, and
     * toasts an error for each refusal.
     */
    private void setAsSound(final int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(Audio273889.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isNotGsmPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio273889.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio273889.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio273889.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio273889.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio273889.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only for expandable playlists: refreshes ads, then acts on the manager's status. EXPANDED
     * triggers a new expansion and SAVED reloads with a one-day maximum age of 86,400,000 ms.
     * Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273889_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 1000L * 60L * 60L * 24L;
                loadPlaylist(maxAge);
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
     * Decodes the menu entries built in onCreateTrackMenu: the item id is the playlist index and
     * the group id selects the action. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Sound entries take two permission steps: system-settings write access first if
                // it is missing, then storage permission. The type code 1, 2 or 3 travels through
                // both steps.
                case 1:
                    // Set ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(1, index);
                        }
                        else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    // Set notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, index);
                        }
                        else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    // Set alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, index);
                        }
                        else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares a text description of the chosen track. When describeItem returns
                // nothing, the text becomes the listening_to message with the app name.
                case 4:
                    // Share an item
                    if (shareAllowed) {
                        Intent sharingIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String title = describeItem(selectedItem);
                                if (title.length() == 0) {
                                    String appName = AppTitles.getTitle(this, listeningFlag);
                                    title = getString(R.string.listening_to, appName);
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(Audio273889.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio273889.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                // Records the item and shows the progress dialog. onPrepareDialog for
                // GETTING_INFO_DIALOG starts the actual lookup from pendingItem.
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            pendingItem = selectedItem;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                }

                // Cache-and-play applies only to downloadable, non-live items. A bound cache
                // service is called directly; otherwise the service is started with a DOWNLOAD
                // intent carrying the URL and AUTOPLAY true.
                case 11: {
                    // Cache and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, true);
                            }
                            else {
                                Intent intent =
                                        new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev710560.app757509.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra(
                                        "com.mivorio.dev710560.app757509.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Same as cache-and-play, but passes false for autoplay on both paths, so the
                // track is only downloaded.
                case 12:
                    // Cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url, false, false);
                            }
                            else {
                                Intent intent =
                                        new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev710560.app757509.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra(
                                        "com.mivorio.dev710560.app757509.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. Without it nothing happens, because no
                // intent fallback is used here.
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;

                case 14:
                    // Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // Forced playback
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the index is
                // its current track. Auto-play is turned off before the action is sent.
                case 16:
                    // Pause
                    if (service != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(service.getPlaylist());
                        boolean canPause = samePlaylist && playlist.isCurrentIndex(index);
                        if (canPause) {
                            service.queueIndex = 0;
                            service.setAutoPlay(false);
                            Intent intent = new Intent(service.getPauseAction(),
                                    null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (service != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(service.getPlaylist());
                        boolean canStop = samePlaylist && playlist.isCurrentIndex(index);
                        if (canStop) {
                            service.queueIndex = 0;
                            service.setAutoPlay(false);
                            Intent intent = new Intent(service.getStopAction(),
                                    null, this, service.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets the stored progress value for the track's URI to 0 in the cache service.
                // If the track is the service's current one, playback also seeks to 0. The list is
                // redrawn only if something changed.
                case 18:
                    // Reset progress
                    if (service != null && playlist != null) {
                        boolean modified = false;
                        boolean samePlaylist = playlist.matches(service.getPlaylist());
                        boolean canReset =
                                samePlaylist &&
                                        playlist.isCurrentIndex(index);
                        if (canReset) {
                            service.queueIndex = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(
                                        playlist.getUri(index), 0);
                            }
                            modified = true;
                        }
                        else {
                            if (cacheService != null) {
                                int pos = 0;
                                cacheService.putInt(
                                        playlist.getUri(index), pos);
                                modified = true;
                            }
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Removes the cached file for the track, either directly or by starting the cache
                // service with a DELETE intent carrying the URL.
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.url);
                            }
                            else {
                                Intent intent =
                                        new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev710560.app757509.extra.FROM_URI",
                                        selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the playlist through the manager unless the manager is already saving or expanding. It
     * then cancels the cache sync, unbinds both services, stops the blinker, unregisters the
     * receivers added in onStart, drops cached views and collapses the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Persist playlist state
        if (playlistExpandable) {
            boolean busy = Audio273889_PlaylistManager.isSavingOrExpanding(this);
            if (!busy) {
                savePlaylistState();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting is included because bindService was already called even if no connection
        // has arrived yet, and that binding must still be released.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (progressController != null) {
            progressController.stop();
        }
        // Leaves the elapsed-time label visible in case the blinker stopped it while it was
        // hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes the next updateSeekBar and setTrackTitle look them up
        // again and refresh the title.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static current playlist before the service starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.action.SAVE",
                null, this, Audio273889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio273889_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps the share action always visible with its icon when sharing is shown, and removes it
     * otherwise. The refresh action is kept only when needRefresh is set, and it starts spinning
     * at once if a spinner was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a three-argument parent overload rather than the single-argument one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks the submenu entries that match the stored shuffle and repeat modes. An unknown repeat
     * mode is shown as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem mitem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mitem != null) {
                    mitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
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
                MenuItem mitem = submenu.findItem(id);
                if (mitem != null) {
                    mitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The shuffle entries leave handled false, so the superclass also
     * receives them. Repeat entries work only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Refresh saves the list position first, so refreshAdapter can scroll back to it after
            // the manager sends PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Builds share text from the service's now-playing text, plus the URL for remote
            // items, when the service has a track. Otherwise it uses the current playlist item,
            // and if neither gives text it falls back to the app name.
            case R.id.share: {
                String text = "";
                if (service != null && service.hasTrack()) {
                    String value = service.getNowPlayingText();
                    // The placeholder no_track text is not shared as if it were a title.
                    if (value != null && value.length() > 0 && !value.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, value);
                    }
                    AudioItem selectedItem = service.getCurrentItem();
                    if (selectedItem != null) {
                        if (selectedItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += selectedItem.url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String appName = AppTitles.getTitle(this, listeningFlag);
                    text = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves everything onCreate restores. The info-dialog scroll offset is read from the live
     * dialog view only while the dialog is showing; otherwise the last scrollY is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = (View) trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                scrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Collapses the refresh action view if the menu exists and always clears any pending spinner
     * request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request,
     * and onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Rebinds both services and re-registers the three receivers that onStop removed, then
     * refreshes the seek bar. The service may not be connected yet, in which case the bar stays
     * disabled until onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once until onStop. serviceStarting stops a second bind while the
        // first connection is still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether the binding was made, so cacheBound is false when the
            // cache service cannot be bound.
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the
        // playback service.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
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

        // Listens for every manager outcome: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * A light swatch of -1 means none was found and the control-bar background stays as it is. The
     * theme is then recomputed, and the shuffle and repeat icons are re-tinted because
     * applyColorTheme resets them to the accent colour.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantSwatchColor, int vibrantSwatchColor) {
        if (lightVibrantSwatchColor != -1) {
            toolbarColor = lightVibrantSwatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(vibrantSwatchColor);
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * With -1, the primary colour comes from the toolbar theme if one is set, otherwise the
     * current value stays. Any other value is used directly. The accent is ThemeUtils' inactive
     * variant of that colour, or the same colour when there is no toolbar theme.
     */
    private void applyColorTheme(int vibrantSwatchColor) {
        if (vibrantSwatchColor == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        else {
            themeColor = vibrantSwatchColor;
        }

        accentColor = themeColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), themeColor);
        }

        // Play, pause, previous, next and both time labels get the main colour. The shuffle and
        // repeat indicators get the accent colour, which their update methods later adjust per
        // mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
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

        ImageView imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For INFO_DIALOG, copies each info field into its section and hides the heading, divider and
     * text of any empty section. For GETTING_INFO_DIALOG, starts the lookup for pendingItem; if
     * there is no item, it only removes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A missing title shows the track_has_no_title text rather than an empty line.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        text.setText(infoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                textHeading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scroller = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out. Otherwise the saved offset could exceed the current
                            // content height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == GETTING_INFO_DIALOG) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are looked up with HtmlFetchTask. A URL that failed last time skips
                // the fetch and shows title-only info with TrackInfo2.empty().
                if (item.type.isLive()) {
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                if (info == null) {
                                    onFailure();
                                    return;
                                }
                                // Any non-empty result clears the failed URL, so a later failure
                                // is recorded again and other lookups are allowed.
                                if (info != TrackInfo2.empty()) {
                                    lastBadHtml = "";
                                }
                                showTrackInfo(item, info);
                            }

                            // Records the URL as failed, so the next request for this stream skips
                            // the network, and shows title-only info through showTrackInfo with
                            // null.
                            public void onFailure() {
                                infoLoader = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG);
                                            lastBadHtml = item.url;
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        infoLoader = task;
                        task.execute(item.url);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    // Non-live items use one callback. Assets are read from the opened asset
                    // descriptor with AssetMetadataTask, and anything else goes to
                    // RemoteTrackInfoTask with the URL.
                    pendingItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            if (info == null) {
                                onFailure();
                                return;
                            }
                            showTrackInfo(item, info);
                        }

                        // On failure, the info dialog is removed and shown again. Removing it
                        // makes the next showDialog rebuild it, so the fields from the previous
                        // show are displayed.
                        public void onFailure() {
                            infoLoader = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG);
                                        removeDialog(INFO_DIALOG);
                                        showDialog(INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        infoLoader = task;
                        try {
                            String string = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder music and URL a.mp3 open music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                string = folder + "/" + string;
                            }
                            AssetFileDescriptor file = getAssets().openFd(string);
                            task.execute(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoader = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG);
                                        lastBadHtml = item.url;
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        infoLoader = task;
                        task.execute(item.url);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the two dialogs. The spinner's cancel stops the lookup and removes the dialog, so the
     * next request starts fresh. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case GETTING_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only stops and clears things when a lookup is running.
                        // Otherwise the dialog closes with no further action.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            case INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273889_activity_title);
    }

    /**
     * Asks the shared checker whether the parent is reachable, using the "material" tag.
     */
    @Override
    protected boolean isParentReachable() {
        MivorioActivity.ParentChecker checker = parentChecker;
        return checker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit in milliseconds. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long minimumTimeLimit) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.action.LOAD",
                null, this, Audio273889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS",
                minimumTimeLimit);
        startService(intent);
    }

    /**
     * Seeds the manager's static playlist with an expander carrying the storage key, source, modes
     * and owner class. It then asks the manager to fill it from the four resource arrays and save
     * it afterwards. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio273889_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio273889_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273889_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273889_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273889_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273889_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePosition. If auto-play is pending and the service is bound, it may start
     * track 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio273889);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (expandPending) {
                if (playlist != null && service != null) {
                    boolean samePlaylist = playlist.matches(service.getPlaylist());

                    // Starts track 0 when the service is stopped, or when it is paused on a
                    // different playlist. A paused session of this same playlist is left alone.
                    if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    expandPending = false;
                }
            }
        }
    }

    /**
     * Moves the playlist cursor to index and starts the service's play action there. Nothing is
     * sent unless the adapter has an item at that index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.queueIndex = 0;
            service.setAutoPlay(false);

            Intent intent;
            intent = new Intent(service.getPlayAction(), null, this, service.getClass());

            intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service.
            titleView = null;

            // If the connection dropped, the play intent is used to bind again, and
            // onServiceConnected refreshes the UI. Otherwise the seek bar is updated now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist, service and cache service through this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Hands the playlist to the service, carrying over the service's current track and playback state.
    private void applyPlaylistToService(Playlist updatingPlaylist) {
        if (service != null && updatingPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service's playlist differs from the activity's but matches the incoming
                // one, the service's current track is carried over. The old index is kept if its
                // item is still the one playing; otherwise the playing item is searched for in the
                // new list, by item and then by URL. For example, if the service was on index 3
                // and item 3 is still playing, the new playlist's index is 3.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(updatingPlaylist)) {
                        // A service holding an unrelated playlist keeps it, and the incoming
                        // playlist is not handed over.
                        return;
                    }
                    int oldTrack = servicePlaylist.getCurrentIndex();
                    int newTrack = -1;
                    boolean same = false;

                    if (oldTrack != -1) {
                        same = AudioItem.areSame(servicePlaylist.getItem(oldTrack),
                                service.getCurrentItem());
                    }

                    if (!same) {
                        AudioItem currentItem = service.getCurrentItem();

                        if (currentItem != null) {
                            newTrack = updatingPlaylist.indexOf(currentItem);
                            if (newTrack == -1) {
                                newTrack = updatingPlaylist.indexOfUri(
                                        currentItem.url);
                            }
                        }
                    }
                    else {
                        newTrack = oldTrack;
                    }

                    // The index is applied only if it is valid. If the playing item was not found
                    // (-1), the new playlist keeps its own current index.
                    if (updatingPlaylist.isValidIndex(newTrack)) {
                        updatingPlaylist.setCurrentIndex(newTrack);
                    }
                }

                // The playback state is copied whenever the service had a playlist, so the list
                // rows show the real state.
                updatingPlaylist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(updatingPlaylist);
            service.queueIndex = 0;
        }
    }

    /**
     * Reads the mode from preferences, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback order of
     * playlist, service and SEQUENTIAL is used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS_KEY, Context.MODE_PRIVATE);

        if (preferences != null) {
            String defName = Playlist.ShuffleMode.SEQUENTIAL.name();
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", defName));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (service != null) {
                result = service.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Works like getShuffleMode, with OFF as the default and REPEAT_MODE as the key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS_KEY, Context.MODE_PRIVATE);

        if (preferences != null) {
            String defName = Playlist.RepeatMode.OFF.name();
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", defName));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (service != null) {
                result = service.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * True whenever the service is bound and holds a playlist matching this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaying() {
        return (service != null) &&
                (playlist != null) &&
                (playlist.matches(service.getPlaylist()));
    }

    /**
     * Records the text in statusText for instance state, then shows it on the title view, which is
     * looked up lazily.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * controls, redraw the list and start a cache sync; position, now-playing text and error
     * broadcasts update the seek bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentPlaying = isCurrentPlaying();

            if (isCurrentPlaying) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // While preparing, the title comes from the service, pause is shown, and
                        // the bar and elapsed label reset to 0 with the blinker stopped.
                        case Preparing:
                            if (service != null) {
                                setTrackTitle(service.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            if (progressController != null && currentTimeView != null) {
                                progressController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControlButtons(false);
                            if (progressController != null && currentTimeView != null) {
                                progressController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is cleared unless it already shows the no_track
                            // text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updateControlButtons(true);
                            if (progressController != null && currentTimeView != null) {
                                progressController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // While paused, the elapsed label flashes through the blinker. Every other
                        // state stops the blinker and leaves the label visible.
                        case Paused:
                            updateControlButtons(false);
                            if (progressController != null) {
                                progressController.start();
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // A new sync updates the playing, streaming or paused mark of each cache entry
                    // for the new state.
                    startCacheSync();
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while the seek bar is cached. Its position and
                    // the elapsed label both come from the SEEK_POSITION extra.
                    if (seekBar != null) {
                        int value = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track. While the service is stopped, a
                    // non-empty text is blanked unless the title currently shows no_track.
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.no_track);
                    }
                    else {
                        if (service != null) {
                            if (service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    value = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(value);
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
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
     * LOADED and EXPANDED both adopt the manager's static playlist, give it the stored modes,
     * reconcile it with the service and rebuild the list. NOT_LOADED triggers expansion, and an
     * ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // old activity playlist. It is true when the service has no playlist or a matching
                // one.
                boolean isSamePlaylist = (service != null)
                        && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist restoredPlaylist = Audio273889_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded playlist is saved again through the manager. The seek bar
                    // and blinker are then resynced for a paused session.
                    savePlaylistState();
                    if (isSamePlaylist) {
                        service.setPlaylist(playlist);
                        service.queueIndex = 0;
                    }

                    updateSeekBar();

                    if (service != null && isCurrentPlaying()) {
                        AudioService.PlaybackState playbackState = service.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (progressController != null) {
                                progressController.start();
                            }
                        }
                    }
                }
            }

            else if ("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }

            else if ("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = (service != null)
                        && (service.getPlaylist() == null || service.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist restoredPlaylist = Audio273889_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSamePlaylist) {
                        service.setPlaylist(playlist);
                        service.queueIndex = 0;
                    }
                }

                // The spinner is hidden even if the manager returned no playlist.
                hideRefreshSpinner();
            }

            else if ("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }

            else if ("com.mivorio.dev710560.app757509.Audio273889.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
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
     * Reconciles cache entries with the playlist in the background. Cached entries whose file is
     * missing, or all cached entries when caching is unavailable, are marked uncached. Queued
     * entries start downloading when auto-download is on, and playing marks follow the service. It
     * returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273889 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            Playlist playlist = activity.playlist;
            AudioService service = activity.service;
            boolean modified = false;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean cachingEnabled = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean before = false;

                if (service != null) {
                    boolean playlistMatches = playlist.matches(service.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // track for every match below.
                    AudioItem currentTrack = playlistMatches ?
                            service.getCurrentItem() : AudioItem.empty();

                    AudioItem item;
                    String src;
                    boolean isCurrent;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    int count = playlist.size();
                    // The loop checks isCancelled on each pass, so a replaced or stopped task ends
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            src = item.url;
                            isCurrent = item.matches(currentTrack);

                            if (activity.cacheService.contains(src)) {
                                cacheItem = activity.cacheService.getItem(src);
                                if (cacheItem.cached) {
                                    // fileExists is false whenever caching is unavailable, so
                                    // every cached entry is then marked uncached even if its file
                                    // is still present.
                                    boolean fileExists = cachingEnabled && (activity.cacheService != null)
                                            && (src != null) && (src.length() > 0) &&
                                            (new File(activity.cacheService.getStringValue(
                                                    src))).exists();
                                    if (!fileExists) {
                                        activity.cacheService.putBoolean(src, false);
                                        // The before and modified assignments have the net effect
                                        // of setting modified to true. The same pattern repeats
                                        // below.
                                        before = modified;
                                        modified = true;
                                        modified = modified || before;
                                    }
                                }

                                cacheState = cacheItem.state;
                                // Only downloadable, non-live queued items start a download, with
                                // both options false.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && !item.type.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // once it is no longer the service's current track in this
                                    // playlist.
                                    if (!playlistMatches || !isCurrent) {
                                        activity.cacheService.putType(src, CacheItem.CacheState.STOPPED);
                                        before = modified;
                                        modified = true;
                                        modified = modified || before;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // depending on whether it streams, or PAUSED while paused. A stopped
                            // service leaves the mark unchanged.
                            if (playlistMatches && isCurrent) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.cacheService.putType(src, CacheItem.CacheState.STREAMING);
                                        before = modified;
                                        modified = true;
                                        modified = modified || before;
                                    }
                                    else {
                                        activity.cacheService.putType(src, CacheItem.CacheState.PLAYING);
                                        before = modified;
                                        modified = true;
                                        modified = modified || before;
                                    }
                                }
                                else if (service.isPaused()) {
                                    activity.cacheService.putType(src, CacheItem.CacheState.PAUSED);
                                    before = modified;
                                    modified = true;
                                    modified = modified || before;
                                }
                            }
                        }
                    }
                }
                else {
                    AudioItem item;
                    String src;
                    CacheItem cacheItem;
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            src = item.url;
                            if (activity.cacheService.contains(src)) {
                                cacheItem = activity.cacheService.getItem(src);
                                if (cacheItem.cached) {
                                    boolean fileExists = cachingEnabled && (activity.cacheService != null)
                                            && (src != null) && (src.length() > 0) &&
                                            (new File(activity.cacheService.getStringValue(src))).exists();
                                    if (!fileExists) {
                                        activity.cacheService.putBoolean(src, false);
                                        before = modified;
                                        modified = true;
                                        modified = modified || before;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return (Boolean) modified;
        }

        @Override
        protected final void onCancelled() {
        }

        // This method runs in the UI thread
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn on the UI thread only when the task was not cancelled and some
            // entry changed.
            if (!isCancelled() && modified.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Each tick toggles the elapsed-time label between visible and invisible. It is started while
     * paused and stopped in the other states and in onStop, whose callers then force the label
     * visible.
     */
    private Blinker progressController = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );


    /**
     * On connection, stores the service, marks it bound, refreshes the seek bar and starts the
     * blinker if playback is paused. It then reconciles playlists: a non-empty matching service
     * playlist is adopted, and an empty or missing one is replaced with the activity's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            service = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressController != null) {
                    progressController.start();
                }
            }

            if (playlist != null) {
                if (service != null) {
                    Playlist servicePlaylist = service.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            // Adopting the service's instance means cursor changes made here act
                            // on the same object the service plays from.
                            playlist = servicePlaylist;
                            service.queueIndex = 0;
                            service.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        service.setPlaylist(playlist);
                        service.queueIndex = 0;
                        service.setAutoPlay(false);
                    }
                    // A pending auto-play starts track 0 only after the service has a playlist.
                    if (expandPending) {
                        playTrack(0);
                        expandPending = false;
                    }
                }
            }

            // The icons are re-tinted from the stored modes, not from whichever playlist was
            // adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared. The service field keeps the last reference until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, switches the cache service to this activity's cache file before the first
     * sync, so the sync reads this activity's entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio273889_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Refreshes the seek bar and elapsed label from the service and reschedules itself every 1000
     * ms while the service plays. It stops when the service or the cached seek bar is null; onStop
     * nulls the seek bar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int value;
                    value = service.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                    else {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };
}
