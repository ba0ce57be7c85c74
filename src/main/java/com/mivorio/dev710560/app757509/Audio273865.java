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
import java.util.concurrent.TimeUnit;

public class Audio273865 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Index handed to AppTitles.getTitle when no track text is available for sharing, in both the
     * options-menu share and the context-menu share.
     */
    int titleIndex = -1;
    /**
     * One static checker serves every instance; isParentReachable passes it this activity and the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * When true, onCreateOptionsMenu keeps the share item as an always-visible action with its
     * icon; when false the item is removed from the menu.
     */
    private boolean shareInOptionsMenu = true;
    /**
     * When true, onCreateTrackMenu adds the group 4 share entry, and onContextItemSelected only
     * acts on group 4 while this stays true.
     */
    private boolean shareInContextMenu = true;
    /**
     * Ringtone request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, and -1 when
     * nothing is pending. Set by ensureStoragePermission and requestWriteSettings, reset on
     * refusal, on cancel and after every permission result.
     */
    private int pendingType = -1;
    /**
     * Playlist row the pending ringtone request applies to; -1 when none. It is read back in
     * onActivityResult and onRequestPermissionsResult, so it must survive the trip through the
     * system permission screens.
     */
    private int pendingTrackIndex = -1;

    private static boolean enabled = true;

    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick taps on the mode buttons replace the message on
     * screen instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons, the time and title texts, and for mode indicators that are
     * on. applyThemeColors overwrites this initial value.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for mode indicators that are off. applyThemeColors derives it from activeColor.
     */
    private int inactiveColor = 0xdfffffff;

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity; onCreate then finds the music_controls
        // ViewStub and the recycler inside it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273865_activity_title);
    }

    /**
     * Returns "audio_event": the literal "Audio" is lowercased and "_event" appended.
     */
    private static String eventName() {
        String result = "Audio";
        result = result.toLowerCase();
        return result + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached from this activity,
        // using the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a resource array rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour was found, so the toolbar colour and the controls background
        // stay as they were.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                // The controls strip takes the toolbar colour so the two read as one bar.
                mc.setBackgroundColor(toolbarColor);
            }
        }
        // The text colour is passed on even when it is -1; applyThemeColors then falls back to the
        // toolbar theme.
        applyThemeColors(textColor);
        // Runs after the colours change because the indicator tints depend on activeColor and
        // inactiveColor.
        refreshModeIndicators();
    }

    /**
     * Derives both tints and applies them to the controls. A textColor of -1 means use the toolbar
     * theme's primary colour; if the theme attribute resolves to 0, activeColor keeps its previous
     * value.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            activeColor = textColor;
        }

        // Starts inactive equal to active, so it stays defined when the toolbar theme attribute is
        // missing.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // The inactive tint is computed from the active one in the toolbar theme's context, so
            // the two stay related when the swatch changes.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators start in the inactive tint here; refreshModeIndicators then
        // re-tints whichever mode is on.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Set true only in onServiceConnected; onStop and onServiceDisconnected set it false.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. Together with serviceBound, it stops onStart
     * from binding twice, and it lets onStop unbind a binding whose connection has not yet
     * arrived.
     */
    private boolean bindRequested = false;

    /**
     * These three flags gate both the context-menu entries and their handlers. All start false, so
     * groups 1 to 3 are neither added nor acted upon unless something sets them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Visibility the next blink tick applies to the current-time text; each tick flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks swap
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text. Example: title "Song", album "Live", year "1999" and no artist give
     * "Song (Live, 1999)". Empty parts are skipped together with their comma, and a shareable URL
     * follows after a space. Without a title, only the URI is used, with no parentheses. A null
     * item gives an empty string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            // A non-empty title decides the detailed format; otherwise only the URL branch below
            // is used.
            String tempName = audioItem.title;
            if (tempName != null && tempName.length() > 0) {
                trackTitle = tempName;
                String tempAlbum = audioItem.album;
                String tempArtist = audioItem.artist;
                String tempYear = audioItem.year;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;
                if (tempAlbum != null && tempAlbum.length() > 0) {
                    haveAlbum = true;
                }
                if (tempArtist != null && tempArtist.length() > 0) {
                    haveArtist = true;
                }
                if (tempYear != null && tempYear.length() > 0) {
                    haveYear = true;
                }
                // At least one of album, artist or year is needed before the parenthesis opens, so
                // a title with no details gets no "()".
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle = trackTitle + " (";
                    if (haveAlbum) {
                        trackTitle = trackTitle + tempAlbum;
                        if (haveArtist) {
                            trackTitle = trackTitle + ", " + tempArtist;
                        }
                        if (haveYear) {
                            trackTitle = trackTitle + ", " + tempYear;
                        }
                    }
                    else if (haveArtist) {
                        trackTitle = trackTitle + tempArtist;
                        if (haveYear) {
                            trackTitle = trackTitle + ", " + tempYear;
                        }
                    }
                    else if (haveYear) {
                        trackTitle = trackTitle + tempYear;
                    }
                    trackTitle = trackTitle + ")";
                }
                // Only remote items get their URL appended; local or asset items share their text
                // alone.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.url;
                }
            }
            else {
                tempName = audioItem.url;
                if (tempName != null && tempName.length() > 0) {
                    trackTitle = audioItem.url;
                }
            }
        }
        // An empty result stays empty rather than being wrapped in listening_to, so both share
        // callers can notice it and fall back to the app title.
        return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
    }

    /**
     * Found in onCreate and never released, so receivers and click handlers use it without a null
     * check.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by refreshList to scroll to the saved row and by saveListState to read the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog (id 2) is meant to be open. It is saved across recreation
     * and cleared by the dialog's OK button and cancel.
     */
    boolean showingTrackInfo;
    /**
     * Records a refresh animation request made before the menu existed; onCreateOptionsMenu checks
     * it and starts the animation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Null until the menu is created, and also null when the refresh item was removed; both
     * animation methods check it.
     */
    private MenuItem refreshItem;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the manager
     * service rather than built directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts track 0 and clears it. onCreate sets it
     * false.
     */
    private boolean reloadPending;
    /**
     * Set when the framework retains a non-configuration instance; onPause sets it back to false.
     */
    private boolean retainingInstance;
    /**
     * The playlist shown in the list. After onServiceConnected adopts the service's playlist, this
     * is the same object the player holds.
     */
    private Playlist currentPlaylist;
    /**
     * Non-null from onServiceConnected until onDestroy; it stays set after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; the background sync task reads it through its activity reference.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheStore;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Background colour for the controls strip, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle. It is saved and restored, and compared with the
     * no_track string to decide whether to blank the title when playback stops.
     */
    private String statusText;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync task is tracked; startCacheSync cancels the previous one and onStop cancels
     * and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation when the activity was created, or -1 if no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Handles player broadcasts, but only while the service plays the same playlist as this screen
     * (isPlayingCurrentPlaylist); broadcasts about any other playlist leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to name a PlaybackState constant exactly; a missing
                    // extra or an unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                // A new track is being prepared: its title is shown, the pause
                                // button appears, and the seek bar and time go back to 0 and
                                // "0:00".
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinkAndShowTime();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Re-reads duration and position and, while playing, starts the
                            // one-second progress updates.
                            updateSeekBar();
                            updateControls(true);
                            stopBlinkAndShowTime();
                            break;
                        case Paused:
                            updateControls(false);
                            // While paused, the current time blinks until a Playing, Preparing or
                            // Stopped state stops it.
                            startBlink();
                            break;
                        case Stopped:
                            resetProgress();
                            updateControls(false);
                            stopBlinkAndShowTime();
                            // The no_track message is kept; any real track title is blanked once
                            // playback stops.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // After every state change the rows are redrawn so the playing marker follows
                    // the player, and the cache states are re-synced to match.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar sets from getDuration.
                        int pos = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newTitle = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    // An empty title falls back to no_track. A real title is blanked when the
                    // player is already stopped and the screen shows a track title rather than
                    // no_track.
                    if (newTitle == null || newTitle.length() == 0) {
                        newTitle = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                    setTrackTitle(newTitle);
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    // A player error message replaces the track title in the controls strip; a
                    // broadcast without the extra changes nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Receives the results of loadPlaylist, expandPlaylist and savePlaylist. The playlist itself
     * is not in the intent; it comes from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Retrieve the loaded playlist and determine whether it is (or was) playing
                boolean playing = true;
                // playing stays true when the service holds no playlist at all, or holds one that
                // matches the current one. Only in those cases is the new playlist pushed to the
                // service below.
                if (audioService == null) {
                    playing = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.matches(currentPlaylist)) {
                            playing = false;
                        }
                    }
                }

                // The modes come from preferences before the playlist is replaced, so a loaded
                // playlist takes the user's current shuffle and repeat settings instead of the
                // ones it was saved with.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio273865_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // applyPlaylist may carry the service's current track and playback state into
                    // the new playlist before it is drawn.
                    applyPlaylist(currentPlaylist);

                    refreshList();
                    refreshModeIndicators();

                    // The freshly loaded playlist is saved straight back through the manager;
                    // savePlaylist first places currentPlaylist in the manager's static slot.
                    savePlaylist();

                    if (playing) {
                        // Hands over the same playlist again and resets the queue index, even
                        // after applyPlaylist has done so.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.queueIndex = 0;
                    }

                    updateSeekBar();

                    // A paused player sends no new state broadcast after a reload, so the blink is
                    // started again here.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is expanded from the resource
                // arrays; that request also asks the manager to save afterwards.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Retrieve the expanded playlist and determine whether it is (or was) playing
                boolean playing = true;
                if (audioService == null) {
                    playing = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.matches(currentPlaylist)) {
                            playing = false;
                        }
                    }
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Audio273865_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    applyPlaylist(currentPlaylist);

                    refreshList();
                    refreshModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.queueIndex = 0;
                    }
                }

                // Stop the refresh button animation
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the on-screen title text is not
                // changed by an error status.
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the extra does not name a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Only an expansion failure stops the refresh spinner; other error
                        // statuses are ignored here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Title text for dialog 2; for a stream with a current song it holds the title, a blank line
     * and the song.
     */
    String trackInfoTitle;
    /**
     * setTrackInfoStrings always sets album, artist and year to "", so their dialog sections stay
     * hidden unless restored state holds text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream status lines for dialog 2; empty when no stream info was obtained, which hides that
     * section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, saved in onSaveInstanceState and re-applied by
     * a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Non-null means a fetch is pending; it is saved as a
     * Parcelable and makes onCreate request a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info fetch returned null; isNewUrl compares against it so
     * the same stream is not fetched again. volatile because the fetch callback sets it.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once by onCreateDialog for id 2, then reused by onPrepareDialog and by
     * onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;

    private void setTrackInfoStrings(AudioItem audioItem, TrackInfo2 infoFromStream) {
        // The comparison is by reference, so only the object TrackInfo2.empty() returns counts as
        // no info, just like null.
        if (infoFromStream == null || infoFromStream == TrackInfo2.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        else {
            // Example: title "Morning Show" with current song "Tune" gives "Morning Show", a blank
            // line, then "Tune". The stream section has five lines: online or offline (any
            // online other than 0 is online), current and unique listeners, peak, max, and
            // bitrate.
            String lineEnd = System.getProperty("line.separator");
            if (infoFromStream.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineEnd + lineEnd + infoFromStream.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = "" + ((infoFromStream.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnd +
                    getString(R.string.metadata_current_listeners, infoFromStream.currentListeners, infoFromStream.uniqueListeners) + lineEnd +
                    getString(R.string.metadata_peak_listeners, infoFromStream.peakListeners) + lineEnd +
                    getString(R.string.metadata_max_listeners, infoFromStream.maxListeners) + lineEnd +
                    getString(R.string.metadata_bitrate, infoFromStream.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, whatever the stream returned.
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 infoFromStream) {
        // Clearing the task and item first means a state save from now on no longer records a
        // pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Task callbacks may not arrive on the UI thread, so the dialog swap is posted to the
            // handler: the progress dialog (3) is removed before the info dialog (2) is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio273865.this.removeDialog(3);
                    setTrackInfoStrings(audioItem, infoFromStream);
                    // A new result always opens at the top; only a restored dialog keeps its saved
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio273865.this.showDialog(2);
                    isNewUrl(audioItem.url);
                }
            });
        }
    }

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields through this reference when it runs, not copies
        // taken here, so it sees the current playlist and services.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. Nothing
     * happens without a bound service or with a null playlist. When the service holds a playlist
     * that is not the same as the new one by matches, the method returns before setPlaylist, so
     * the other list keeps playing. When the service holds no playlist, the new one is handed over
     * as it is.
     */
    private void applyPlaylist(Playlist playlist) {
        // applyPlaylist is a no-op when the service is not bound or the playlist is null, so it is
        // safe to call before onServiceConnected.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The index carry-over runs only when the service's playlist differs from
                // currentPlaylist by isEqualTo. The receivers pass currentPlaylist itself, so
                // an exact match goes straight to copying the player state.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the player
                    // is actually on. Otherwise the new list is searched, first by item and then
                    // by URL. Example: the player is on a track that sits at index 4 in the old
                    // list and index 2 in the new one, so indexOf returns 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state into the new playlist so its rows show playing or
                // paused correctly.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Background task that brings the cache entries of the shown playlist in line with the player
     * and the cache settings. doInBackground returns a Boolean telling whether any entry was
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio273865 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg) {
            // Fields are read once at the start; a service or playlist replaced mid-run is not
            // noticed until the next sync.
            Playlist currentPlaylist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;
            // Return true if items were modified
            boolean modified = false;
            // Iterate through playlist items and see if each one is in the cache
            if (currentPlaylist != null && activity.cacheService != null) {
                // The two cache settings are read once per run and applied to every item.
                boolean keepCachedItems = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean matchPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    // When the service is on another playlist, selectedItem is AudioItem.empty().
                    // Every use of isSelectedItem below is paired with matchPlaylist, so no item
                    // is treated as selected in that case.
                    AudioItem selectedItem = matchPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = currentPlaylist.size();
                    // isCancelled is checked each step, so a cancel from startCacheSync or onStop
                    // ends the loop early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String theUrl = audioItem.url;
                        // With matchPlaylist false this compares against AudioItem.empty(), and
                        // the later checks also require matchPlaylist.
                        boolean isSelectedItem = audioItem.matches(selectedItem);

                        if (activity.cacheService.contains(theUrl)) {
                            CacheItem item = activity.cacheService.getItem(theUrl);
                            // Clear the keep flag unless the file is kept and exists
                            if (item.cached && !(keepCachedItems && activity.hasCachedFile(theUrl))) {
                                activity.cacheService.putBoolean(theUrl, false);
                                modified = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // Queued entries start downloading only when auto-download is on, and
                            // only for downloadable tracks that are not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    activity.cacheService.download(audioItem.url, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchPlaylist || !isSelectedItem)) {
                                activity.cacheService.putType(theUrl, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The selected item's cache state follows the player: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. A stopped player writes nothing
                        // here.
                        if (matchPlaylist && isSelectedItem) {
                            if (audioService.isPlaying()) {
                                // Selected item is playing; ensure that its type is STREAMING or PLAYING
                                if (audioService.isStreaming()) {
                                    activity.cacheService.putType(theUrl, CacheItem.CacheState.STREAMING);
                                    modified = true;
                                } else {
                                    activity.cacheService.putType(theUrl, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                            }
                            else if (audioService.isPaused()) {
                                // Selected item is paused; ensure that its type is PAUSED
                                activity.cacheService.putType(theUrl, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only clear keep flags on files that don't exist
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String theUrl = audioItem.url;
                        if (activity.cacheService.contains(theUrl) && activity.cacheService.getItem(theUrl).cached
                                && !(keepCachedItems && activity.hasCachedFile(theUrl))) {
                            activity.cacheService.putBoolean(theUrl, false);
                            modified = true;
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it
            // back.
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean modified = (Boolean) arg;
            // A cancelled task leaves the list alone, since it was replaced or the activity is
            // stopping.
            if (!isCancelled()) {
                // Unboxing modified relies on doInBackground always returning a non-null Boolean.
                if (modified && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view through setContentView(), so the views found below
        // exist from here on.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273865_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the music_controls layout, which onToolbarSwatchReady
            // later finds as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons come from the inflated controls; this activity handles all their clicks in
        // onClick by view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when rows change; it relies on
        // the list size not depending on its content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state shows a track info dialog or a pending info fetch; it shortens
        // the playlist max age below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key, including its spelling, must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The previous title is put back at once, before the services connect and send new
                // text.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        reloadPending = false;

        // If the manager is already loading, no second request is sent; the result reaches
        // PlaylistManagerReceiver once onStart registers it.
        if (!Audio273865_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273865_track_types, R.array.Audio273865_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Use existing playlist if it's less than 24 hours old
                long maxAge = TimeUnit.DAYS.toMillis(1);
                if (showingTrackInfo || trackInfoPending) {
                    // With track info showing or pending, the max age drops from one day
                    // (86,400,000 ms) to 0.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays and shown at once, without a round trip through the manager and without a
                // refresh item.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio273865/playlist_757509_710560_273865";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Audio273865_track_files, R.array.Audio273865_track_titles, R.array.Audio273865_track_descriptions, R.array.Audio273865_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = currentShuffleMode();
                loadedExpander.repeatMode = currentRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                currentPlaylist = loadedExpander.build();

                refreshList();
            }
        }
        else {
            // On a restore while loading, the saved flags are kept; only a first creation works
            // them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273865_track_types, R.array.Audio273865_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio273865_PlaylistManager.isExpanding(this)) {
                // Show the refresh button animation while expanding
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout, which may be absent from the layout; no null check
        // is done before the call.
        AdManager.loadBanner(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for theme-derived colours until the toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start, so a change made elsewhere applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running; the reference arrives in audioConnection.
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound stores bindService's return, so a bind that failed is not unbound in
            // onStop.
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent; onStop unregisters and nulls it,
        // which keeps registrations one-to-one with starts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until the service connects this disables the seek bar; onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and a SAVED status a reload with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273865_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here must match what onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows. Otherwise no value
        // is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the framework is keeping an instance across a configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause stores the list position, playback state and current track in the activity
        // preferences.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio273865_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested covers a bind that has not connected yet; unbinding then still withdraws
        // the pending connection.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // These view references are dropped so they are looked up again. updateSeekBar uses a null
        // trackTitleView as the cue to fetch the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // onServiceConnected starts the blink again while the service is paused.
        stopBlinkAndShowTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running at destruction is cancelled so its callback does not post dialogs
        // for a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The reference is kept through onStop and only dropped here; receivers and tasks check it
        // for null.
        audioService = null;
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE means a device
     * without a phone, where ringtone entries are not offered or are refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid row with an
     * item, not a live stream, and phone service when the type is a ringtone. Only then does
     * SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else {
                    if (audioItem.type.isLive()) {
                        String typeName = ringtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
        }
        else {
            String typeName = ringtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    // type is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the request code
    private void ensureStoragePermission(final int type, final int trackIndex) {
        // Stored before any check so the dialog buttons and the permission result can pick the
        // request up later.
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                final int buttonID = button;
                                switch (buttonID) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1 to 3), which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio273865.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        // Cancel or any button other than OK drops the pending
                                        // request.
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // The callback method gets the
                // result of the request.
            }
        }
        else {
            // We don't have to ask for permission -- do it and reset the members
            switch (type) {
                // Groups 1, 2 and 3 map to the ringtone, notification and alarm types; any other
                // value does nothing and still clears the pending request.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs the user's permission
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // On older releases writing settings needs no runtime grant, so the result stays true.
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettings(int type, int trackIndex)
    {
        // Remembered for onActivityResult, which continues the chain with ensureStoragePermission
        // once the grant is confirmed.
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        final int buttonID = button;
                        switch (buttonID) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings grant;
                                // request code 50 is matched in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button id;
        // dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 matches requestWriteSettings. The grant is checked again on return rather than
        // trusting resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    // Continues only when both pending values survived; ensureStoragePermission
                    // stores them again before asking for storage.
                    ensureStoragePermission(pendingType, pendingTrackIndex);
                }
            }
            else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Cases 1 to 3 match the request codes used in ensureStoragePermission. Each acts on the
        // stored track index only when the first result is a grant.
        switch (requestCode) {
            case 1: {
                //  If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                //  If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                //  If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset the pending request
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private boolean isNewUrl(String url)
    {
        // Returns true for any non-null URL other than the last one that failed; a null URL
        // returns false, and a failed stream is not fetched again.
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    private boolean hasCachedFile(String url) {
        // True only when the cache service is bound, the URL is non-empty, and the path the cache
        // stores for that URL exists on disk.
        if (cacheService != null) {
            if (url != null && url.length() > 0) {
                String filePath = cacheService.getStringValue(url);
                File file = new File(filePath);
                if (file.exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is kept in the toolbar, the item always shows as an action with the share
        // icon.
        if (shareInOptionsMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu was built starts here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries always follow
        // the stored modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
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
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void setTotalTime(String value) {
        // The view is looked up lazily and cached; a missing view leaves the text unset without
        // error.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTrackTitle(String value) {
        // The text is recorded even when the view is missing, so saved state and later comparisons
        // still see it.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void resetProgress() {
        // Also refreshes the cached seek bar reference, which onStop sets to null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateControls(boolean playing) {
        // The pause button shows only while playing and while the service holds this screen's
        // playlist; otherwise play shows. When both buttons exist, exactly one of them is visible.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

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

    private void updateSeekBar() {
        // Always looked up again because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seeking is disabled unless the service is bound and playing this screen's playlist.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int seekMax = audioService.getDuration();
                    // The maximum is the track duration in the service's units, the same units as
                    // positions and seekTo.
                    seekBar.setMax(seekMax);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // -1 is the service's no-position value. Example: a position of -1 shows
                    // progress 0 and "0:00", while 65000 shows progress 65000 and the formatted
                    // time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh loop, which keeps going only while the
                        // player reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                       @Override
                                                       public void onStartTrackingTouch(SeekBar seekBar) {
                                                       }

                                                       @Override
                                                       public void onStopTrackingTouch(SeekBar seekBar) {
                                                       }

                                                       @Override
                                                       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                           // Only user drags seek; progress set in code, for
                                                           // example by the updater, is ignored here.
                                                           if (fromUser) {
                                                               if (audioService != null) {
                                                                   if (isPlayingCurrentPlaylist()) {
                                                                       audioService.seekTo(progress);
                                                                   }
                                                                   // The time text follows the drag even when this
                                                                   // playlist is not the one playing.
                                                                   setCurrentTime(TimeFormatter.format(progress));
                                                               }
                                                           }
                                                       }
                                                   }
                );
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Re-reads the player position every 1000 ms, reposting itself on the seek bar only while the
     * service reports playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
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
     * The Blinker runs this repeatedly while started; each run flips the current-time text between
     * visible and invisible. Nothing happens until that view has been looked up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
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
    });

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinkAndShowTime() {
        // The blink is only stopped when the time view exists, and the view is left visible so a
        // pause does not leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // Clears the deferred flag so onCreateOptionsMenu does not start the animation a
            // second time.
            startProgressWhenReady = false;
        }
        else {
            // The menu isn't ready yet; start once it is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clears the deferred request too, so a menu built later does not start a spinner after
        // the work is done.
        startProgressWhenReady = false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service that is read here. Later code uses
            // audioService without checking serviceRef for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Now that the service is known, the seek bar, times and title can reflect its current
            // track.
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (currentPlaylist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service takes this screen's playlist with autoplay off, so
                    // connecting alone starts no playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (currentPlaylist.matches(servicePlaylist)) {
                        // With matching playlists, the screen adopts the service's own object, so
                        // later changes to repeat, shuffle or index are shared with the player.
                        currentPlaylist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A reload that could not start before the service existed runs now, from
                    // track 0.
                    if (reloadPending) {
                        playTrack(0);
                        reloadPending = false;
                    }
                }
            }
            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the first sync, so entries are read from this
            // activity's own cache.
            cacheService.switchCache("Audio273865_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its click and menu listener; later
            // calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio273865);
                recyclerView.setAdapter(playlistAdapter);
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                // Returns to the row saveListState stored, 0 when nothing was saved.
                int index = p.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (reloadPending && currentPlaylist != null && audioService != null) {
                boolean sameInstance = currentPlaylist.matches(audioService.getPlaylist());
                // A pending reload starts track 0 only when the service is stopped, or paused on
                // another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !sameInstance)) {
                    playTrack(0);
                }
                reloadPending = false;
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        // The stored preference wins. The later fallbacks apply only when the preferences object
        // is null, because getString returns the SEQUENTIAL name when nothing is stored.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences p = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (p != null) {
            String shuffleModeName = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored string is not a ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode currentRepeatMode()
    {
        // Same order as currentShuffleMode: the stored preference first, with OFF as its default,
        // and the playlist or service only when no preferences object exists.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences p = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (p != null) {
            String repeatModeName = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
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

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. Example: with rows 3 to 9 fully
            // visible, 3 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences p1 = getPreferences(MODE_PRIVATE);
            if (p1 != null) {
                SharedPreferences.Editor editor = p1.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        // Playback state and current track are stored next to the scroll position;
                        // commit writes them synchronously.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The playlists are compared with matches, not by identity, so an equivalent copy in the
        // service still counts as this screen's playlist.
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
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

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The group id encodes the action and the item id carries the row position;
                // onContextItemSelected reads both back.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs phone service; notification and alarm depend only on their
            // flags.
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContextMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is stored before the expansion replaces the list, so
                // refreshList can restore it.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries only act when a playlist exists; otherwise handled stays false
                // and the item goes to super.
                if (currentPlaylist == null) {
                } else {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist == null) {
                } else {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist == null) {
                } else {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's stop action rather
                    // than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                String trackTitle = "";
                // When the player has a track, its now-playing text is used unless it is empty or
                // no_track, followed by the URL of a remote item. Example: "Song" from a remote
                // stream gives listening_to of "Song", a space, then the stream URL.
                if (audioService != null && audioService.hasTrack()) {
                    String sts = audioService.getNowPlayingText();
                    if (sts != null && sts.length() > 0 && !sts.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, sts);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.url;

                    }
                }
                else if (currentPlaylist != null) {
                    // Without a player track, the playlist's current item is described, provided
                    // the playlist has a current index.
                    if (currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem audioItem = currentPlaylist.getCurrentItem();
                        trackTitle = describeTrack(audioItem);
                    }
                }
                if (trackTitle.length() == 0) {
                    // With nothing else to say, the share text names the app title.
                    trackTitle = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                }
                Intent myIntent = new Intent(Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                myIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(myIntent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        // Applied to the service, the shown playlist and the indicator, then stored, since
        // currentRepeatMode reads the preference.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences p = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            // Only the toolbar toggles pass a status text; menu choices change the mode silently.
            showToast(status);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status)
    {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling reorders the shown playlist at once whenever SHUFFLE is chosen.
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // The mode is set on the service's playlist too, so the next track the player picks
            // follows it.
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean regen = true;
                if (currentPlaylist != null) {
                    // When the service holds the same tracks in the same order, it was already
                    // shuffled above, and a second shuffle would produce a different order.
                    if (servicePlaylist.hasSameOrder(currentPlaylist)) {
                        regen = false;
                    }
                }
                if (regen) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences p = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key currentShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private void refreshModeIndicators() {
        // Both indicators are redrawn from the stored modes, with the current tints.
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the drawable already set and only changes the tint to active.
                    iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so the active tint is what
                    // shows.
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK swaps in the repeat-one drawable; the other cases use the plain
                    // repeat drawable.
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int elementId = v.getId();
            if (elementId == R.id.play) {
                if (audioService != null) {
                    // Play hands the shown playlist to the service first, so playback always
                    // starts from this screen's list.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.queueIndex = 0;
                    // The play intent carries the current index (0 without a playlist) and player
                    // type 0.
                    startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0).putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0));
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (elementId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (elementId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (elementId == R.id.prev) {
                // When the service holds this playlist it moves the track itself; otherwise only
                // the list's own cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (elementId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (elementId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the stored mode each
                // time.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (elementId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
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
                }
            }
        }
    }

    private void showToast(String status) {
        // Empty or null text shows nothing. Otherwise the one Toast is reused and its text
        // replaced.
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, depending on whether a
        // saved file younger than maxAge exists.
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.action.LOAD", null, this, Audio273865_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273865_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.action.SAVE", null, this, Audio273865_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273865_playlist.json");
        // The playlist travels through the manager's static slot, so it is placed there before the
        // save request starts.
        Audio273865_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    private void expandPlaylist() {
        // Built on the application context. The manager's reply arrives as PLAYLIST_EXPANDED or as
        // ERROR with ERROR_EXPANDING.
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273865.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273865_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273865/playlist_757509_710560_273865";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        // A playlist carrying the storage key, owner and current modes is placed in the manager's
        // static slot before the request starts.
        Audio273865_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273865_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273865_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273865_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273865_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273865_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save.
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until an EXPANDED or ERROR_EXPANDING result, or onStop, collapses it.
        startRefreshAnimation();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Parameterized dialog for viewing track information
                // Runs on each showDialog(2). Every section's heading, rule and text are shown
                // only when that string is non-empty, so stale sections from a previous track are
                // hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            // A missing title shows the track_has_no_title text instead of a blank
                            // heading.
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View v1 = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text has been laid
                                // out; scrolling before that would be clamped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Parameterized dialog for getting track information
                // The pending item comes from the field set by the context menu or restored from
                // saved state.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // A live stream is fetched only if its URL did not fail last time. A null
                        // result records it as failed, and the dialog still opens with whatever
                        // info was returned.
                        if (isNewUrl(audioItem.url)) {
                            this.trackInfoItem = audioItem;
                            HtmlFetchTask currentTask = new HtmlFetchTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    if (info == null) {
                                        lastBadHtml = audioItem.url;
                                    }
                                    showTrackInfo(audioItem, info);
                                }
                            });
                            this.trackInfoTask = currentTask;
                            currentTask.execute(audioItem.url);
                        } else {
                            // A stream that failed before skips the network and shows the title
                            // with no stream section.
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        this.trackInfoItem = audioItem;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        // Asset tracks are read from a descriptor on the packaged file. Example:
                        // folder "music" and URL "a.mp3" open "music/a.mp3"; an empty or null
                        // folder uses the URL alone.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask currentTask = new AssetMetadataTask(listener);
                            trackInfoTask = currentTask;
                            IOException err = null;
                            try {
                                String assetName = audioItem.url;
                                String playlistDirectory = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (playlistDirectory != null && !"".equals(playlistDirectory)) {
                                    assetName = playlistDirectory + "/" + assetName;
                                }
                                currentTask.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                err = e;
                            }
                            // When the asset cannot be opened, the progress dialog is swapped for
                            // the info dialog at once, with no stream info.
                            if (err != null) {
                                err.printStackTrace();
                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio273865.this.removeDialog(3);
                                            setTrackInfoStrings(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Audio273865.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is fetched from its URL by RemoteTrackInfoTask,
                            // reporting through the same listener.
                            RemoteTrackInfoTask currentTask2 = new RemoteTrackInfoTask(listener);
                            trackInfoTask = currentTask2;
                            currentTask2.execute(audioItem.url);
                        }
                    }
                }
                else if (handler != null) {
                    // With no item to fetch, only a message appears.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio273865.this, getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Parameterized dialog for viewing track information
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder = builder.setTitle(R.string.audio_context_menu_track_info);
                Dialog theDialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return theDialog;
            case 3: // Parameterized dialog for getting track information
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so a later showDialog(3)
                // builds a new one and starts a fresh fetch in onPrepareDialog.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio273865.this.removeDialog(3);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the row position set by onCreateTrackMenu; -1 marks an entry not tied to
        // a row and is passed to super.
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound is a chain: write-settings grant first, then storage
                        // permission, then setAsRingtone.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, listIndex);
                        }
                        else {
                            requestWriteSettings(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, listIndex);
                        }
                        else {
                            requestWriteSettings(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, listIndex);
                        }
                        else {
                            requestWriteSettings(3, listIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareInContextMenu) {
                        Intent myIntent = null;
                        // Context share uses the long-pressed row rather than the player's track;
                        // an empty description falls back to the app title.
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(listIndex);
                            if (audioItem != null) {
                                String trackTitle = describeTrack(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppTitles.getTitle(this, titleIndex));
                                }
                                myIntent = new Intent(Intent.ACTION_SEND);
                                myIntent.setType("text/plain");
                                myIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (myIntent != null) {
                            startActivity(myIntent);
                        }
                    }
                    break;
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Showing dialog 3 starts the fetch in onPrepareDialog for the item
                            // stored here.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            // Downloads apply only to downloadable tracks that are not live. Group
                            // 11 asks for autoplay and group 12 does not. Without a bound cache
                            // service the request is sent as an intent instead.
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the cache service bound; there is no intent fallback.
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(listIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(listIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop (16 and 17) act only on the row that is the current track of
                    // the playlist the service is playing.
                    if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(listIndex)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(listIndex)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart from the beginning
                    if (audioService != null && currentPlaylist != null) {
                        boolean restart = false;
                        // Restart seeks the player to 0 when the row is the current track. Either
                        // way, the cache service's stored int for that track's URI is set to 0,
                        // and the rows are redrawn.
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(listIndex)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(currentPlaylist.getUri(listIndex), 0);
                            }
                            restart = true;
                        }
                        else if (cacheService != null) {
                            cacheService.putInt(currentPlaylist.getUri(listIndex), 0);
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
                case 19:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(listIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // The cached file is deleted directly when the cache service is
                                // bound, otherwise through a DELETE intent.
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        else {
            handled = false;
        }
        // Unhandled groups and ids go to the base class.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void playTrack(int listIndex) {
        if (currentPlaylist != null) {
            // The index is set before the adapter is read, so the list marks the new track.
            currentPlaylist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        Object listItem = adapter != null ? adapter.getItem(listIndex) : null;
        AudioItem audioItem = null;
        if (listItem != null) {
            audioItem = (AudioItem) listItem;
        }
        // Nothing is sent unless both the row item and the service exist.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.queueIndex = 0;
            // The playlist is handed over and autoplay switched off before the play intent names
            // the chosen index.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", listIndex);
            startService(intent);
            // Dropping the view reference makes updateSeekBar fetch the new title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // If the service is not bound, it is bound with the same play intent, and
                // onServiceConnected updates the controls.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

}
