/*
 * Drives a single-playlist audio screen. It builds or loads a Playlist from string-array
 * resources, shows it in a RecyclerView through PlaylistAdapter, and controls playback by sending
 * action intents to a bound AudioService. Services are bound and broadcast receivers registered in
 * onStart, and all of them are released in onStop. AudioService broadcasts update the seek bar,
 * title and play/pause buttons, and Audio273849_PlaylistManager broadcasts swap in a loaded or
 * expanded playlist. CacheSyncTask reconciles a bound AudioCacheService with the playlist, while
 * shuffle and repeat modes are persisted in shared preferences and always read back from there.
 */
package com.mivorio.dev710560.app757509;

import android.Manifest;
import android.app.Activity;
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
 * Serves as the click listener for its own control buttons and as both listeners handed to
 * PlaylistAdapter in setupAdapter. Row taps therefore come back into onTrackClick, and long-press
 * menus come back into onCreateTrackMenu and then onContextItemSelected.
 */
public class Audio273849 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean sFirstRun = true;

    /**
     * One checker is shared by every instance of this activity; in this class only
     * isParentReachable uses it.
     */
    private static ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds the event name at runtime: "Audio".toLowerCase() gives "audio", so the result is
     * "audio_event". Callers in this class invoke it without using the returned value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * onPause resets this to false and onRetainCustomNonConfigurationInstance sets it to true, so
     * it is true only between a retain call and the next pause.
     */
    private boolean retainingInstance;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker, passing this activity and the fixed key
        // "material".
        return parentChecker.isReachable(
                this,
                "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio273849_activity_title);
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
     * Holds the last palette colour from onToolbarSwatchReady, which is painted as the background
     * of the music controls container; a palette of -1 leaves the old value.
     */
    private int toolbarColor;

    // The list of tracks in this playlist
    private Playlist playlist;

    private CacheSession cacheSession;
    /**
     * These views are looked up lazily and cached. onStop drops seekBar and trackTitleView so that
     * they are found again, and the title set again, after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AppTitles.getTitle when a share action has no track text and falls back to the app
     * title.
     */
    int themeColor = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names from the string array resource R.array.activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Records which sound request is waiting for a permission: 1 is a ringtone, 2 a notification
     * sound, 3 an alarm, and -1 means none. The pair survives the trips through the permission
     * dialog, the system settings screen and the permission result callback.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position passed from onContextItemSelected, and
     * setAsSound reads it as the track position. -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 comes only from requestWriteSettingsPermission. When the user returns from
     * the system write-settings screen with permission granted, the pending sound request moves on
     * to the storage permission step; without permission it is dropped. Every result is still
     * forwarded to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set, because any cancel path of the earlier dialog
                // resets them to -1. In that case there is nothing left to resume.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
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
     * Stores the request before anything asynchronous happens, because the permission result
     * arrives later in onRequestPermissionsResult, which reads pendingRingtoneType. There are
     * three outcomes: show a rationale dialog, request the permission directly, or, if storage is
     * already writable, set the sound at once.
     */
    private void ensureStoragePermission(
            int requestCode,
            int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;

        final Activity self = this;
        if (ContextCompat.checkSelfPermission(
                self,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission to write storage not granted.
            // Should we explain?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    self,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button requests the permission with
                // pendingRequestCode. That field was set from requestCode just above, so the
                // result comes back under the same code 1, 2 or 3.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                self,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;

                                    // BUTTON_NEGATIVE falls through into default on purpose, so
                                    // Cancel and any other button both clear the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User canceled.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };

                // A dismissal by back press or an outside touch fires the cancel listener rather
                // than a button, so this listener clears the pending request too.
                showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(
                        self,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Maps request codes to sound types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
                // and 3 to TYPE_ALARM. onRequestPermissionsResult uses the same mapping, and
                // onContextItemSelected chooses the codes.
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Do nothing.
                    break;
            }
            // Clears the request once it has been served directly, so a later onActivityResult or
            // permission result cannot replay it.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same listener is attached to OK and Cancel, and it tells them apart by the which
     * argument. The cancel listener covers dismissals that press neither button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Dispatches on view id; a null view does nothing. Play, pause and stop act only once
     * audioService has connected, and until then those taps are silently ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // The playlist is handed to the service on every play, so the service plays this
            // screen's list even if it was playing another one. For example, if prev or next moved
            // the playlist's current index to 2 while the service was not playing it, playback
            // starts at track 2. With no playlist, index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;

                    final Intent actionIntent =
                            new Intent(
                                    audioService.getPlayAction(),
                                    null,
                                    Audio273849.this,
                                    audioService.getClass());
                    int trackIndex = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    actionIntent.putExtra(
                            "com.mivorio.dev710560.app757509.extra.TRACK_INDEX",
                            trackIndex);
                    // Sends the same PLAYER_TYPE value 0 that onStart uses when binding the
                    // service.
                    actionIntent.putExtra(
                            "com.mivorio.dev710560.app757509.extra.PLAYER_TYPE",
                            0);

                    Audio273849.this.startService(actionIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are forwarded as intents even when the service is playing another
                // playlist; no check against this playlist is made here.
                if (audioService != null) {
                    final Intent actionIntent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio273849.this,
                                    audioService.getClass());
                    Audio273849.this.startService(actionIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent actionIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio273849.this,
                                    audioService.getClass());
                    Audio273849.this.startService(actionIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track itself. Otherwise only the local current index moves, and the list is
                // redrawn so the highlighted row follows it. That index is what the next press of
                // play sends as TRACK_INDEX.
                if (isPlayingCurrentPlaylist()) {
                    final Intent actionIntent =
                            new Intent(
                                    audioService.getPrevAction(),
                                    null,
                                    Audio273849.this,
                                    audioService.getClass());
                    Audio273849.this.startService(actionIntent);
                } else {
                    // The service is not playing this playlist.
                    if (playlist != null) {
                        // We do have a playlist. Simply adjust the index.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Mirrors the prev branch: the service advances when it plays this playlist, and
                // otherwise the local playlist advances with reason MANUAL and the list is
                // redrawn.
                if (isPlayingCurrentPlaylist()) {
                    final Intent actionIntent =
                            new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    Audio273849.this,
                                    audioService.getClass());
                    Audio273849.this.startService(actionIntent);
                } else {
                    // The service is not playing this playlist.
                    if (playlist != null) {
                        // We do have a playlist. Simply adjust the index.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the persisted mode and flips it. Switching to SHUFFLE also reshuffles the
                // lists in setPlaylistMode, and the toast text reports the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles through the repeat modes on each tap, from OFF to ONE_TRACK, then to
                // ALL_TRACKS, and back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    // Load a saved playlist if it is not older than maxAge
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON file, subject to a maximum age
        // in milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, which
        // installs the list, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
        Intent expandIntent =
                new Intent(
                        "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.action.LOAD",
                        null,
                        Audio273849.this,
                        Audio273849_PlaylistManager.class);
        expandIntent.putExtra(
                "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                "Audio273849_playlist.json");

        expandIntent.putExtra(
                "com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(expandIntent);
    }

    // Expand playlist and save it afterwards
    private void expandPlaylist() {
        // Starts an EXPAND request that carries the resource ids of the four parallel track arrays
        // and asks the manager to save the result afterwards. The refresh progress is shown until
        // a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status ERROR_EXPANDING, hides
        // it.
        Intent expandIntent =
                new Intent(
                        "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio273849_PlaylistManager.class);

        // Builds a playlist without resource arrays, carrying the storage key, source, persisted
        // modes and owner class. It is published through setCurrentPlaylist before the intent is
        // sent.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273849/playlist_757509_710560_273849";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        Audio273849_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra(
                "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273849_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273849_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273849_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273849_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                "Audio273849_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Created while the activity is being constructed, which happens on the main thread, so
     * Runnables posted from task listeners run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Stays true while the track info dialog is open. It is saved across recreation, and
     * onPrepareDialog fills the dialog only when it is set, so it must be true before showDialog
     * is called.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. showTrackInfoDialog resets it to 0,
     * onSaveInstanceState captures it, and onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields hold what the info dialog displays. applyTrackInfo sets them,
     * onSaveInstanceState saves them, and onCreate restores them so a reshown dialog keeps its
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the fetch.
     * It is cleared when a result arrives or the fetch is cancelled, and saved as a parcelable
     * across recreation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live stream whose fetch returned null info. isNewHtml compares against it so
     * that the same url is not fetched again. It is kept across recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for an item. Example: title "Song", artist "Ann", no album and year
     * "1999" give "Song (Ann, 1999)", and a stream then gets its uri after a space. With an empty
     * title the uri alone is used, and with neither title nor uri an empty string. A non-empty
     * result is formatted through R.string.listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added only when at least one of artist, album or year is present.
                // For example, album "Best" and year "2001" with no artist give "Song (Best,
                // 2001)", and an artist alone gives "Song (Ann)".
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Clears trackInfoTask and trackInfoItem first, so the progress dialog's cancel listener no
     * longer finds a task to cancel once the result is in. The dialog switch is posted to the
     * handler so it runs on the UI thread whichever thread delivers the listener callback.
     */
    private void showTrackInfoDialog(
            final AudioItem item,
            final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // removeDialog discards the cached progress dialog instead of only
                            // hiding it, so the next track info request builds a fresh one through
                            // onCreateDialog and onPrepareDialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            applyTrackInfo(
                                    item,
                                    info);
                            // The scroll offset is reset, and showingTrackInfo set, before
                            // showDialog. onPrepareDialog runs inside showDialog and needs both
                            // values to fill the view and start at the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                            isNewHtml(item.url);
                        }
                    });
        }
    }

    /**
     * Fills the dialog fields from the item and the fetched info. Artist, album and year are
     * always cleared here, so their dialog sections stay hidden for info produced by this method,
     * and the description always comes from the item itself.
     */
    private void applyTrackInfo(
            AudioItem item,
            TrackInfo2 info) {
        // The comparison with TrackInfo2.empty() is by reference, so only that exact instance,
        // like null, takes the title-only path with an empty stream block.
        if (info != null &&
                info != TrackInfo2.empty()) {
            String NL = System.getProperty("line.separator");

            // A non-empty song title is placed below the item title after two line separators. For
            // example, item "Radio One" and song "Tune" give "Radio One", a blank line, then
            // "Tune".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle =
                        item.title +
                                NL +
                                NL +
                                info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds five lines joined by the platform line separator: online or offline status
            // (online when info.online is non-zero), current and unique listeners, peak listeners,
            // maximum listeners, and bitrate. Each line is formatted from a string resource.
            trackInfoShoutcast =
                    (info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) +
                            NL +
                            getString(
                                    R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) +
                            NL +
                            getString(
                                    R.string.metadata_peak_listeners,
                                    info.peakListeners) +
                            NL +
                            getString(
                                    R.string.metadata_max_listeners,
                                    info.maxListeners) +
                            NL +
                            getString(
                                    R.string.metadata_bitrate,
                                    info.bitrate);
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
     * If the options menu already exists, the refresh item's action view is expanded at once.
     * Otherwise startProgressWhenReady asks onCreateOptionsMenu to do it when the menu is built.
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
     * Collapses the refresh item if it exists and always cancels any deferred request, so a later
     * onCreateOptionsMenu will not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Set when progress was requested before the menu existed. It is saved in the instance state
     * under "StartProgressWhenActionReady" so a recreated activity still shows the progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it true only when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL and any
     * other mode reset the shuffle icon and tint it with the quieter icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view =
                (ImageButton) findViewById(
                        R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS uses the plain repeat icon; both
     * are tinted with the accent colour. OFF and any other mode use the plain icon tinted with the
     * icon colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view =
                (ImageView) findViewById(
                        R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object. The indicator is then updated, the mode persisted and an optional toast
     * shown. The menu path passes null, so menu changes show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist =
                audioService != null
                        ? audioService.getPlaylist()
                        : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or
                // hasSameOrder reports false. When the two objects share an order, the service is
                // left in step with the list already shuffled above.
                if (playlist == null ||
                        !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save settings for later
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev710560.app757509" + ".AudioActivity",
                        Context.MODE_PRIVATE);
        // Writes the mode name to the shared preferences file that getPlaylistMode reads. The
        // indicator, menu checks and new playlists therefore take the mode from here; commit
        // writes the file synchronously before returning.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Empty or null toast text shows nothing, which is how the options menu changes the mode
        // silently.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Updates the service, the local playlist and the indicator, then persists REPEAT_MODE in the
     * same preferences file that getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save settings for later
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev710560.app757509" + ".AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updatePlayPauseButtons(boolean newPlaying) {
        // Pause is shown only when playback is on and the service is playing this playlist. For
        // example, if newPlaying is true but the service is on another playlist, play stays
        // visible and pause is hidden.
        boolean showPause = newPlaying && isPlayingCurrentPlaylist();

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
     * Activity calls this only the first time an id is shown, and again after removeDialog. That
     * is why the progress dialog is removed after each use and rebuilt for the next request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pd;
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog interrupts the running fetch and
                                // forgets the item. Once a result has arrived, trackInfoTask is
                                // already null, so a late cancel has nothing to stop.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;

            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills its
                // children and onSaveInstanceState reads its scroll offset.
                trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info,
                                null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder = builder.setTitle(R.string.audio_context_menu_track_info);
                builder = builder.setView(trackInfoView);
                builder =
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo. Otherwise a
                                        // later save would restore the dialog as open, and
                                        // onPrepareDialog would keep filling it.
                                        showingTrackInfo = false;
                                    }
                                });
                builder =
                        builder.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it copies the trackInfo
     * fields into the views. For the progress dialog it starts the fetch task for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading =
                            trackInfoView.findViewById(
                                    R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(
                                    R.id.artist_line);
                    TextView artistText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.artist_text);

                    // Each section is a heading, a divider line and a text view, shown only when
                    // its value is non-empty and set to GONE otherwise. Artist, album and year are
                    // cleared by applyTrackInfo, so these sections show only when the values were
                    // set some other way.
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(
                                    trackInfoArtist);
                            artistText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(
                                    View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(
                                    View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(
                                    View.GONE);
                        }
                    }

                    View albumHeading =
                            trackInfoView.findViewById(
                                    R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(
                                    R.id.album_line);
                    TextView albumText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.album_text);

                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(
                                    trackInfoAlbum);
                            albumText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(
                                    View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(
                                    View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(
                                    View.GONE);
                        }
                    }

                    View yearHeading =
                            trackInfoView.findViewById(
                                    R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(
                                    R.id.year_line);
                    TextView yearText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.year_text);

                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(
                                    trackInfoYear);
                            yearText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(
                                    View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(
                                    View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(
                                    View.GONE);
                        }
                    }

                    View shoutcastHeading =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.shoutcast_text);

                    // The stream statistics block is non-empty only when applyTrackInfo received
                    // real info, so it is hidden for local tracks and for streams whose fetch
                    // failed.
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(
                                    trackInfoShoutcast);
                            shoutcastText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(
                                    View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(
                                    View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(
                                    View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(
                                    R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(
                                    R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(
                                    R.id.description_text);

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(
                                    View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(
                                    View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(
                                    trackInfoDescription);
                            descriptionText.setVisibility(
                                    View.VISIBLE);

                            // The scroll is posted so it runs after the new description text has
                            // been laid out; scrolling before layout would have no content height
                            // to scroll. It is applied only when a description is shown.
                            final ScrollView scrollview =
                                    (ScrollView) trackInfoView.findViewById(
                                            R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollview.scrollTo(
                                                        0,
                                                        trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(
                                    View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(
                                    View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(
                                    View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Each time the progress dialog is prepared it starts a new fetch for
                // trackInfoItem. That item was set by the context menu or restored from the saved
                // state.
                final AudioItem item = trackInfoItem;

                if (item != null) {

                    // Live streams are fetched as HTML unless the url equals lastBadHtml. For
                    // example, if the first request for url X returns null, lastBadHtml becomes X,
                    // and the next request for X skips the fetch and shows TrackInfo2.empty(),
                    // leaving only title and description.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener listener =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(TrackInfo2 info) {
                                            if (info == null) {
                                                lastBadHtml = item.url;
                                            }
                                            showTrackInfoDialog(
                                                    item,
                                                    info);
                                        }
                                    };

                            HtmlFetchTask task = new HtmlFetchTask(listener);

                            trackInfoTask = task;

                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfoDialog(
                                    item,
                                    TrackInfo2.empty());
                        }
                    } else {
                        // For a non-live item the task is chosen by storage: an asset is read by
                        // AssetMetadataTask from a file descriptor, and anything else goes to
                        // RemoteTrackInfoTask with its url. Both deliver the result through
                        // showTrackInfoDialog.
                        trackInfoItem = item;

                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo2 info) {
                                        showTrackInfoDialog(
                                                item,
                                                info);
                                    }
                                };

                        // Get metadata for our local asset.
                        if (item.isAsset()) {
                            AssetMetadataTask retriever = new AssetMetadataTask(listener);
                            trackInfoTask = retriever;
                            try {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A
                                // null or empty folder uses the uri alone.
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + uri
                                        : uri;
                                // openFd can throw IOException, for instance when no asset exists
                                // at the built path. The handler below covers that case.
                                retriever.execute(new AssetFileDescriptor[]{
                                        Audio273849.this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the task and item are forgotten
                                // and the dialog is switched to empty info. Without this the
                                // progress dialog would stay up with no task to finish it.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    showTrackInfoDialog(
                                                            item,
                                                            TrackInfo2.empty());
                                                }
                                            });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask retriever = new RemoteTrackInfoTask(listener);
                            trackInfoTask = retriever;
                            retriever.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, for example after a recreation that saved none, the
                    // progress dialog is removed and an error toast is shown.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(
                                                Audio273849.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Ids used with showDialog and removeDialog; they only need to differ from each other for the
     * Activity's managed dialog table.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, then adjusts the share and refresh items. refreshMenuItem is the
        // hook that showRefreshAction and hideRefreshAction use later.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareMenuVisible, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    share.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while needRefreshAction is true. A progress request made
        // before the menu existed is replayed now through showRefreshAction. Without the refresh
        // item, refreshMenuItem is null, so later show and hide calls only touch the deferred
        // flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(
                    R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find the appropriate item to check and check it.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle submenu item that matches the persisted mode. Each call recomputes it
        // from preferences, so changes made through the indicator buttons show here too.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // Shuffle mode
                int id = 0;
                if (getPlaylistMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = subMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // Repeat mode
                Playlist.RepeatMode mode = getRepeatMode();

                int id;

                // Maps each repeat mode to its submenu item; an unknown mode falls back to the off
                // item.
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

                MenuItem checkItem = subMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private MenuItem refreshMenuItem;

    /**
     * Returns true for handled items. Anything left with result false is passed to super,
     * including the shuffle items and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();

        // The repeat items do nothing when no playlist exists yet, and in that case the click also
        // reaches super.
        if (id == R.id.repeat_mode_off) {
            // Repeat off
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            // Repeat single track
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            // Repeat all tracks
            if (playlist != null) {
                setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                result = true;
            }
            // Shuffle mode
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items change the mode without a toast and leave result false, so super
            // also sees the click.
            setPlaylistMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
        } else if (id == R.id.refresh) {
            // Save preferences
            savePreferences();

            // savePreferences runs first so the current scroll position is stored under
            // "listIndex". setupAdapter restores it once the expanded playlist arrives.
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            result = true;
        } else if (id == R.id.goto_current_track) {
            // This item shows only a no_current_track toast and does not scroll the list.
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent actionIntent =
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio273849.this,
                                audioService.getClass());
                Audio273849.this.startService(actionIntent);
            }
            result = true;
        } else if (id == R.id.share) {
            String trackName = "";

            if (audioService != null &&
                    audioService.hasTrack()) {
                String title =
                        audioService.getNowPlayingText();
                if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    trackName =
                            getString(
                                    R.string.listening_to,
                                    title);
                }
                AudioItem audio = audioService.getCurrentItem();
                if (audio != null &&
                        audio.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName =
                                trackName +
                                        " ";
                    }
                    trackName =
                            trackName +
                                    audio.url;
                }
            } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                AudioItem audio =
                        playlist.getCurrentItem();
                trackName =
                        buildListeningText(audio);
            }

            // If neither source produced text, for example when nothing is playing and no item is
            // current, the share falls back to the app title formatted through listening_to.
            if (trackName.length() == 0) {
                trackName =
                        getString(
                                R.string.listening_to,
                                AppTitles.getTitle(
                                        this,
                                        themeColor));
            }

            Intent sendIntent =
                    new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    trackName);
            startActivity(sendIntent);
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Both start with the same value. applyToolbarColors always overwrites iconColor, but
     * overwrites accentColor only when a status bar colour is passed or the toolbar theme
     * attribute resolves to a non-zero resource.
     */
    private final int ACCENT_COLOR_ATTR = -536870913;
    private final int ICON_COLOR_ATTR = -536870913;
    private int accentColor = ACCENT_COLOR_ATTR;
    private int iconColor = ICON_COLOR_ATTR;

    /**
     * Display rotation captured in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * Setup order matters here. The views are found and wired first, saved state is restored next,
     * and only then is the playlist obtained, because loadPlaylist's maximum age depends on the
     * restored track info fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273849_activity_title);

        // Inflate the music controls into their stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated music controls keep the id their own layout
            // declares rather than taking a new one.
            stub.setInflatedId(-1);
            // If the layout was not inflated, make the stub invisible.
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached so that updatePlayPauseButtons can toggle them
        // without looking them up again. Every control button routes to onClick.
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

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }
        // The list uses a vertical LinearLayoutManager. savePreferences and setupAdapter read and
        // set its scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads back the keys written by onSaveInstanceState. The restored trackInfoItem lets a
        // re-shown progress dialog restart its fetch, and statusText is put straight back into the
        // title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

        // This flag gates automatic playback of track 0 in audioConnection and setupAdapter; it is
        // set false here before any playlist is installed.
        restoreOnConnect = false;

        // When the manager is idle, either a saved playlist is loaded through the manager or a
        // fixed one is built from resources right away. When the manager is busy, the playlist
        // arrives later through its broadcasts.
        if (!Audio273849_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio273849_track_types,
                    R.array.Audio273849_track_files);

            // An expandable playlist goes through the manager. A saved file younger than 86400000
            // milliseconds (24 hours) is reused, and if none qualifies PLAYLIST_NOT_LOADED
            // triggers expansion.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load a saved playlist; any age is fine while track info is being restored.
                loadPlaylist((showingTrackInfo || trackInfoItem != null) ? 0L : 86400000L);
            } else {
                // Create a new playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A playlist that is not expandable is built directly from the four resource
                // arrays with the persisted modes. The adapter is attached at once, with no round
                // trip to the manager.
                expander.storageKey = "Audio273849/playlist_757509_710560_273849";

                Playlist.PlaylistExpander resources = expander
                        .withResources(
                                this,
                                R.array.Audio273849_track_files,
                                R.array.Audio273849_track_titles,
                                R.array.Audio273849_track_descriptions,
                                R.array.Audio273849_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                setupAdapter();
            }
        } else {
            // On a fresh launch while the manager is busy, the expandable and refresh flags are
            // computed here; after a recreation they already came from the bundle.
            if (savedInstanceState == null) {
                // See if the playlist is expandable.
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio273849_track_types,
                                R.array.Audio273849_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is saving or expanding, the refresh progress is shown. It is
            // deferred if the menu does not exist yet.
            if (Audio273849_PlaylistManager.isSavingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make sure the music controls adjust the correct volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display;
        {
            WindowManager w =
                    (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            display =
                    w.getDefaultDisplay();
        }
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no status bar colour is known yet, so the colours come from the toolbar theme
        // until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * statusText mirrors the last title shown. It is saved under "StatusText" and compared with
     * the no_track string by the broadcast handlers.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(
                    text);
        }
    }

    /**
     * Set from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder's serviceRef when audioConnection connects and set to null in
     * onDestroy. Code in this class checks it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound is true while connected. serviceBinding is set before bindService so that
     * onStart does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private AudioCacheService cacheService;

    private Toast toast = null;

    /**
     * A single Toast is created once and reused, with its text swapped before each show. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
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
     * position is a playlist index and soundType a RingtoneManager type. Each failure gets its own
     * toast: no external storage, no playlist, an invalid index, a live stream, or a ringtone on a
     * device without phone service.
     */
    private void setAsSound(int position, int soundType) {
        // If external storage is unavailable, let them know.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track =
                        playlist.isValidIndex(position)
                                ? playlist.getItem(position)
                                : null;
                if (track != null) {
                    if (track.type.isLive()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Check phone and ringtone support.
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            // Only ringtones need phone service; notification and alarm sounds
                            // skip this check.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Set the sound in the background
                            Intent intent;
                            // The work is handed to SetRingtoneService with the track, the
                            // playlist folder and the sound type. That service's RINGTONE_SET and
                            // ERROR broadcasts go to SetRingtoneReceiver.
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager types,
     * and callers in this class pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Defaults to true when no TelephonyManager is available. Otherwise it is false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager manager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Always true below Android M; from M on, the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the request and asks the user. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues from there. Cancel and
     * dismissal clear the request.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User canceled.
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

        showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                listener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Set from bindService's return value in onStart and again on connection, and cleared in
     * onStop and on disconnect. onStart binds only when it is false.
     */
    private boolean cacheServiceBound;

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // The cache file is switched to this screen's file before the sync starts, so
                    // the entries the sync reads belong to this playlist.
                    cacheService =
                            (AudioCacheService)
                                    ((ServiceBinder) service)
                                            .serviceRef.get();
                    cacheServiceBound = true;

                    cacheService.switchCache(
                            "Audio273849_cache.dat");
                    startCacheSync();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheServiceBound = false;
                    cacheSession = null;
                }
            };

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        // An AsyncTask instance runs only once, so each sync uses a new task. The previous one is
        // cancelled with interruption so two passes do not write states at the same time.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles cache entry states with the playlist in the background and reports whether any
     * entry changed. The activity field must be set before execute, because doInBackground reads
     * the playlist and both services through it.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio273849 activity;

        @Override
        protected Object doInBackground(Object[] parameters) {
            // The playlist and service references are read once, so the whole pass works on the
            // same objects even if the activity swaps them meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean updated;

            // Make sure state is correct for each cache entry used
            // by the playlist.
            if (playlist != null && activity.cacheService != null) {
                // Remove stale entries only when their cached file is gone.
                boolean doCleanup =
                        CacheSettings.isCacheAvailable();

                // Download any items that are in queue state.
                boolean autoDownload =
                        CacheSettings.isAutoDownloadEnabled();

                // With the audio service present, stale cached flags are cleared, queued downloads
                // started and play states corrected. Without it, only the cached-file check in the
                // else branch runs.
                if (audioService != null) {
                    // Make sure playing/streaming/paused states are correct
                    boolean samePlaylist =
                            playlist.matches(
                                    audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() becomes the
                    // current item, so isCurrent is expected to be false for every row.
                    AudioItem current =
                            samePlaylist
                                    ? audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int count = playlist.size();
                    updated = false;
                    // The loop also checks isCancelled, so a cancel from startCacheSync or onStop
                    // ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            boolean isCurrent =
                                    item.matches(current);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);

                                // If the item is stale and its cached file is missing,
                                // clear the cached state.
                                if (cacheItem.cached) {
                                    // doCleanup being false makes cachedOk false, so while the
                                    // cache is unavailable every entry marked cached is reset,
                                    // even if its file exists.
                                    boolean cachedOk =
                                            doCleanup &&
                                            isCachedFileExists(
                                                    activity,
                                                    uri);
                                    if (!cachedOk) {
                                        activity.cacheService.putBoolean(
                                                uri,
                                                false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Download queued files
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    // Queued entries are downloaded only when auto download is on,
                                    // and only for downloadable items that are not live streams.
                                    if (item.isDownloadable() &&
                                            !item.type.isLive()) {
                                        activity.cacheService.download(
                                                item.url,
                                                false,
                                                false);
                                    }
                                } else if (
                                        state == CacheItem.CacheState.PLAYING ||
                                                state == CacheItem.CacheState.STREAMING) {
                                    // If this is not the current item, make sure that the
                                    // state is set to stopped so it won't look like the
                                    // track is playing.
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.putType(
                                                uri,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Playing/streaming/paused state, if required
                            if (samePlaylist) {
                                // For the current item the state is written whenever the service
                                // is playing or paused, so updated becomes true on every such pass
                                // and the list is refreshed.
                                if (isCurrent) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            activity.cacheService.putType(
                                                    uri,
                                                    CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        } else {
                                            activity.cacheService.putType(
                                                    uri,
                                                    CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        activity.cacheService.putType(
                                                uri,
                                                CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Make sure stale items are flushed.
                    int count = playlist.size();
                    // Without a service, only the cached-file check runs. Play states are left as
                    // they are.
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item =
                                playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean cachedOk =
                                            doCleanup &&
                                                    isCachedFileExists(
                                                            activity,
                                                            uri);
                                    if (!cachedOk) {
                                        activity.cacheService.putBoolean(
                                                uri,
                                                false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                // With no playlist or no cache service bound, nothing is checked and the result is
                // false.
                updated = false;
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. The list is redrawn only when the pass was not cancelled and
            // at least one entry changed.
            Boolean updated = (Boolean) result;

            if (!isCancelled()) {
                // If any item changed, refresh the list.
                if (updated) {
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
     * The single running sync, if any. startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // On connection the service is stored, the seek bar refreshed, and the
                    // blinking time started if the service is paused. The playlists of the
                    // activity and the service are then reconciled, and finally the indicators are
                    // redrawn from the persisted modes.
                    ServiceBinder binder = (ServiceBinder) service;
                    audioService =
                            (AudioService) binder
                                    .serviceRef.get();
                    serviceBound = true;

                    updateSeekBar();

                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        pauseUi();
                    }

                    // If we have a playlist, send this to the audio service.
                    if (playlist != null &&
                            audioService != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        // A service with no playlist, or an empty one, receives this one with
                        // autoplay off, so connecting never starts playback on its own.
                        if (currentPlaylist == null || currentPlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.queueIndex = 0;
                            // Don't start playing automatically.
                            audioService.setAutoPlay(false);
                        } else if (playlist.matches(currentPlaylist)) {
                            // Use the playlist in the player instead
                            // so if it has been shuffled, we are in sync.
                            playlist = currentPlaylist;

                            // When the lists match, the activity adopts the service's playlist
                            // object and points the adapter at it. The rows then show the
                            // service's shuffle order and current index.
                            audioService.queueIndex = 0;
                            // Don't start playing automatically.
                            audioService.setAutoPlay(false);

                            // Make sure that the playlist gets
                            // connected to the adapter.
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }

                        if (restoreOnConnect) {
                            playTrackAt(0);
                            restoreOnConnect = false;
                        }
                    }

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    private boolean restoreOnConnect;
    private String statusText;

    /**
     * Gate used by the controls, the seek bar and the broadcast receiver. It is true only when the
     * service exists and its playlist matches this one according to Playlist.matches.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(
                        audioService.getPlaylist());
    }

    /**
     * Sets the local current index, then plays the adapter's item at that position through the
     * service. Nothing is sent when the adapter has no item there or the service is not connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem =
                null;
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem =
                    (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // Make sure the audio service playlist is set.
                audioService.setPlaylist(playlist);
                // The playlist is handed over with queueIndex 0 and autoplay off, so the play
                // intent with TRACK_INDEX decides what starts.
                audioService.queueIndex = 0;
                // Don't auto play.
                audioService.setAutoPlay(false);

                final Intent actionIntent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                Audio273849.this,
                                audioService.getClass());
                actionIntent.
                        putExtra(
                                "com.mivorio.dev710560.app757509.extra.TRACK_INDEX",
                                position
                        );
                Audio273849.this.startService(actionIntent);
                // Clearing the cached title view makes the next updateSeekBar fetch the title
                // again from the service's now-playing text.
                trackTitleView = null;

                // If the service is not bound yet, the play intent itself is used to bind, and
                // audioConnection updates the seek bar once connected. Otherwise the seek bar is
                // updated now.
                if (!serviceBound) {
                    serviceBinding = true;
                    Audio273849.this.bindService(
                            actionIntent,
                            audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    // Repeats every 1000 milliseconds while the service is playing and stops
                    // rescheduling as soon as it is not. A position of -1 is shown as "0:00".
                    if (audioService != null) {
                        if (seekBar != null) {
                            int progress =
                                    audioService.getPosition();
                            if (progress != -1) {
                                seekBar.setProgress(progress);
                                setCurrentTime(
                                        TimeFormatter.format(progress));
                            } else {
                                seekBar.setProgress(progress);
                                setCurrentTime("0:00");
                            }
                            // While playing, keep updating the position every second.
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    /**
     * Looks up the seek bar again on every call and enables it only while the service plays this
     * playlist. It sets the maximum, position and both time labels, starts the progress updater
     * when playing, and installs the seek listener.
     */
    private void updateSeekBar() {
        seekBar =
                (SeekBar) findViewById(
                        R.id.seekbar);
        if (seekBar != null) {
            // Only enable seeking when the service is playing this playlist.
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration =
                            audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is set here only when trackTitleView is null, which happens after
                    // onStop or playTrackAt. setTrackTitle caches the view again, so later calls
                    // leave the title alone.
                    if (trackTitleView == null) {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }
                    int position =
                            audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(
                                TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration =
                            audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(
                                TimeFormatter.format(duration));
                    } else {
                        setTotalTime(
                                "0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                // Only user drags seek, and only while the service plays this
                                // playlist; the time label follows the thumb either way.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(
                                                TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar arg0) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar arg0) {
                            }
                        });

                // audioService is known to be non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Starts the blinker for the paused state. Preparing, Playing and Stopped broadcasts stop it
     * and make the time visible again, and onStop does the same.
     */
    private void pauseUi() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Flipped by the blinker's runnable on every tick to alternate the current time's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * shareMenuVisible controls the toolbar share item. The four Allowed flags gate both adding
     * each context menu entry and acting on it, so a stale menu click is still refused.
     */
    private boolean shareMenuVisible = true;
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored; others start playback at that row.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back. An invalid position or missing playlist leaves the
     * menu empty, and a null item gets the generic header with no track info entry.
     */
    @Override
    public void onCreateTrackMenu(
            ContextMenu menu,
            int position) {
        int groupId;
        int itemId;
        int order;
        int titleText;

        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item =
                    playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                groupId =
                        CTX_MENU_GROUP_TRACK_INFO;
                itemId = position;
                order = 0;
                titleText =
                        R.string.audio_context_menu_track_info;
                menu
                        .add(
                                groupId,
                                itemId,
                                order,
                                titleText);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires phone service, matching the check that setAsSound
            // makes later.
            if (ringtoneAllowed &&
                    hasPhoneService()) {
                groupId =
                        CTX_MENU_GROUP_RINGTONE;
                itemId = position;
                order = 0;
                titleText = R.string.audio_context_menu_ringtone;
                menu.add(
                        groupId,
                        itemId,
                        order,
                        titleText);
            }

            if (notificationAllowed) {
                groupId =
                        CTX_MENU_GROUP_NOTIFICATION;
                itemId = position;
                order = 0;
                titleText =
                        R.string.audio_context_menu_notification_sound;
                menu.add(
                        groupId,
                        itemId,
                        order,
                        titleText);
            }

            if (alarmAllowed) {
                groupId =
                        CTX_MENU_GROUP_ALARM;
                itemId = position;
                order = 0;
                titleText =
                        R.string.audio_context_menu_alarm_sound;
                menu.add(
                        groupId,
                        itemId,
                        order,
                        titleText);
            }

            if (shareAllowed) {
                groupId =
                        CTX_MENU_GROUP_SHARE;
                itemId = position;
                order = 0;
                titleText =
                        R.string.audio_context_menu_share;
                menu.add(
                        groupId,
                        itemId,
                        order,
                        titleText);
            }
        }
    }

    /**
     * False for a null url and for the url recorded in lastBadHtml. For example, with lastBadHtml
     * "x", isNewHtml("x") is false and isNewHtml("y") is true.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(
                lastBadHtml);
    }

    /**
     * Group ids written by onCreateTrackMenu and dispatched in onContextItemSelected; they must
     * stay distinct. onCreateTrackMenu here adds only the track info, ringtone, notification,
     * alarm and share groups.
     */
    static final int CTX_MENU_GROUP_RINGTONE = 1;
    static final int CTX_MENU_GROUP_NOTIFICATION = 2;
    static final int CTX_MENU_GROUP_ALARM = 3;
    static final int CTX_MENU_GROUP_SHARE = 4;
    private static final int CTX_MENU_GROUP_TRACK_INFO = 6;
    static final int CTX_MENU_GROUP_DOWNLOAD = 11;
    static final int CTX_MENU_GROUP_QUEUE = 12;
    static final int CTX_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int CTX_MENU_GROUP_PLAY = 14;
    static final int CTX_MENU_GROUP_STREAM = 15;
    static final int CTX_MENU_GROUP_PAUSE = 16;
    static final int CTX_MENU_GROUP_STOP = 17;
    static final int CTX_MENU_GROUP_RESTART = 18;
    static final int CTX_MENU_GROUP_DELETE = 19;

    @Override
    public boolean onContextItemSelected(
            MenuItem item) {
        boolean result = false;

        // The item id is the row position; -1 passes the selection straight to super.
        int position = item.getItemId();
        if (position != -1) {
            int type = item.getGroupId();

            // Every handled group consumes the selection.
            result = true;

            // The sound groups check the write-settings permission first, then storage, using
            // request codes 1, 2 and 3. ensureStoragePermission and onRequestPermissionsResult map
            // those same codes back to sound types.
            switch (type) {
                case CTX_MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case CTX_MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case CTX_MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case CTX_MENU_GROUP_SHARE:
                    // The share text is built from the selected row rather than the playing track;
                    // an empty result falls back to the app title.
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem item2 =
                                    playlist.getItem(position);
                            if (item2 != null) {
                                String trackName =
                                        buildListeningText(
                                                item2);

                                if (trackName.length() == 0) {
                                    trackName =
                                            getString(
                                                    R.string.listening_to,
                                                    AppTitles.getTitle(
                                                            this,
                                                            themeColor));
                                }

                                sendIntent =
                                        new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        trackName);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case CTX_MENU_GROUP_TRACK_INFO:
                    // trackInfoItem is set before showDialog because onPrepareDialog reads it to
                    // start the fetch.
                    if (playlist != null) {
                        AudioItem item2 =
                                playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLive();

                            trackInfoItem = item2;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // With the cache service bound, download runs directly with true as its last
                // argument. Otherwise a DOWNLOAD intent with AUTOPLAY true is started; the queue
                // group below passes false in both places.
                case CTX_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 =
                                playlist.getItem(position);
                        if (item2 != null &&
                                item2.isDownloadable() &&
                                !item2.type.isLive()) {
                            Intent intent = null;

                            if (cacheService != null) {
                                cacheService.download(
                                        item2.url,
                                        false,
                                        true);
                            } else {
                                intent =
                                        new Intent(
                                                "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev710560.app757509.extra.FROM_URI",
                                        item2.url);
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

                case CTX_MENU_GROUP_QUEUE:
                    if (playlist != null) {
                        AudioItem item2 =
                                playlist.getItem(position);
                        if (item2 != null &&
                                item2.isDownloadable() &&
                                !item2.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(
                                        item2.url,
                                        false,
                                        false);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                                null,
                                                this
                                                        .getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev710560.app757509.extra.FROM_URI",
                                        item2.url);
                                intent.putExtra(
                                        "com.mivorio.dev710560.app757509.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CTX_MENU_GROUP_PLAY:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CTX_MENU_GROUP_STREAM:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CTX_MENU_GROUP_PAUSE:
                    // Pause acts only when the service plays this playlist and the row is its
                    // current index. Queue index and autoplay are reset before the pause action is
                    // sent.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.matches(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.queueIndex = 0;
                        // Don't auto play.
                        audioService.setAutoPlay(false);

                        Intent actionIntent =
                                new Intent(
                                        audioService
                                                .getPauseAction(),
                                        null,
                                        this,
                                        audioService
                                                .getClass());
                        this.startService(actionIntent);
                    }
                    break;

                case CTX_MENU_GROUP_STOP:
                    if (audioService != null &&
                            playlist != null) {
                        // Only stop when this playlist is the one being played.
                        if (playlist.matches(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.queueIndex = 0;
                            // Don't auto play.
                            audioService.setAutoPlay(false);

                            Intent actionIntent =
                                    new Intent(
                                            audioService
                                                    .getStopAction(),
                                            null,
                                            this,
                                            audioService
                                                    .getClass());
                            this.startService(actionIntent);
                        }
                    }
                    break;

                case CTX_MENU_GROUP_RESTART:
                    // For the row being played, the service seeks to 0 and its stored int for the
                    // uri is reset. For any other row only the stored int is reset, which needs
                    // the cache service. The list is redrawn when something changed.
                    if (audioService != null &&
                            playlist != null) {
                        boolean modified = false;

                        if (playlist.matches(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.queueIndex = 0;
                            // Don't auto play.
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Reset the stored position as well
                            if (cacheService != null) {
                                cacheService.putInt(
                                        playlist.getUri(position),
                                        0);
                            }
                            modified = true;
                        } else {
                            // We aren't playing this file, so we can modify its position.
                            if (cacheService != null) {
                                cacheService.putInt(
                                        playlist.getUri(position),
                                        0);
                                modified = true;
                            }
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter
                                        .notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CTX_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if (playlist != null &&
                            cacheService != null) {
                        AudioItem item2 =
                                playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(
                                    item2.url);
                        }
                    }
                    break;

                case CTX_MENU_GROUP_DELETE:
                    // Deletion goes through the bound cache service when present, and otherwise
                    // through a DELETE intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem item2 =
                                playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService
                                        .deleteCachedFile(
                                                item2.url);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev710560.app757509.extra.FROM_URI",
                                        item2.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Carries the service's position and state over to a freshly loaded or expanded playlist, then
     * installs it in the service. Both callers set the playlist field to updatedPlaylist first, so
     * the equality test compares the service's list with the new one.
     */
    private void syncPlaylistPosition(Playlist updatedPlaylist) {
        if (audioService != null &&
                updatedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Called before the comparisons, each time the service already holds a playlist.
                Playlist.reset();

                // If the service already has this playlist, leave it alone.
                if (!audioServicePlaylist.isEqualTo((Object) playlist)) {

                    // Only an equivalent playlist can take over the service position.
                    if (!audioServicePlaylist.matches(updatedPlaylist)) {
                        // A service playlist that does not match the new one is left untouched,
                        // and the new list is not handed over.
                        return;
                    }

                    // The service's index is trusted only if the item there is the one the service
                    // reports as current. Otherwise the new list is searched by item and then by
                    // url. For example, service index 4 holding a different item, with the playing
                    // item found at 2, makes the new list's current index 2.
                    int serviceIndex = audioServicePlaylist.getCurrentIndex();
                    boolean sameItem;

                    if (serviceIndex != -1) {
                        sameItem =
                                AudioItem.areSame(
                                        audioServicePlaylist.getItem(serviceIndex),
                                        audioService.getCurrentItem());
                    } else {
                        sameItem = false;
                    }

                    if (!sameItem) {
                        serviceIndex = -1;

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First look for the item itself, then for its uri.
                            serviceIndex = updatedPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = updatedPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                    }
                    // If we found a matching item, move to it.
                    if (updatedPlaylist.isValidIndex(serviceIndex)) {
                        updatedPlaylist.setCurrentIndex(
                                serviceIndex);
                    }
                }
                // The new list takes over the service's playback state.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service has no playlist or a matching one; queueIndex is reset
            // alongside.
            audioService.setPlaylist(updatedPlaylist);

            audioService.queueIndex = 0;
        }
    }

    /**
     * -1 means derive the accent from the toolbar theme's primary colour; any other value is used
     * directly. The icon colour is the theme's inactive variant of the accent, and the play,
     * pause, prev, next and time views get the accent while shuffle and repeat get the icon
     * colour.
     */
    private void applyToolbarColors(int statusBarColor) {
        if (statusBarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor =
                        ThemeUtils.getPrimaryColor(
                                ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = statusBarColor;
        }

        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView view =
                (ImageView) findViewById(
                        R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view =
                (ImageView) findViewById(
                        R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView =
                (TextView) findViewById(
                        R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView =
                (TextView) findViewById(
                        R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view =
                (ImageView) findViewById(
                        R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view =
                (ImageView) findViewById(
                        R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view =
                (ImageView) findViewById(
                        R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view =
                (ImageView) findViewById(
                        R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView =
                (TextView) findViewById(
                        R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Scroll position is saved from it in savePreferences and restored in setupAdapter.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    private boolean serviceBinding = false;
    /**
     * Set in onCreate from Playlist.isExpandable or from the bundle. It decides whether the
     * playlist is reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the service's broadcasts only while it plays this playlist, so broadcasts about
     * another list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Make sure we only respond when we are displaying the current playlist.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String extraState = intent.getStringExtra(
                            "com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra(
                            "com.mivorio.dev710560.app757509.extra.PLAYER_TYPE",
                            0);

                    // The STATE extra must hold a PlaybackState name, because Enum.valueOf throws
                    // on null or an unknown name.
                    AudioService.PlaybackState newState =
                            AudioService.PlaybackState.valueOf(extraState);

                    switch (newState) {
                        // Preparing shows the title, switches to the pause button, stops the blink
                        // and rewinds the progress display.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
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
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Stopped rewinds the progress, shows play and stops the blink. The title
                        // is blanked unless it is the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the last track title unless it shows the no-track text.
                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            pauseUi();
                            break;

                        default:
                            break;
                    }

                    // After every state change the rows are redrawn and the cache sync restarted,
                    // so cache states follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and current time; a missing extra reads
                    // as 0.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra(
                                        "com.mivorio.dev710560.app757509.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(position);
                        setCurrentTime(
                                TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newTitle =
                            intent.getStringExtra(
                                    "com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track. Non-empty text is blanked while the
                    // service is stopped unless the title shows no_track. For example, text "Song"
                    // on a stopped service with title "Old" sets the title to "".
                    if (newTitle != null &&
                            newTitle.length() != 0) {
                        // While stopped, clear the title unless it shows the no-track text.
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    } else {
                        newTitle =
                                getString(
                                        R.string.no_track);
                    }

                    setTrackTitle(newTitle);
                } else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title; a null message changes nothing.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceCurrent is computed before the playlist field is replaced, so it tests
            // whether the service held the previous list or none at all. The persisted modes
            // override those stored in the loaded file.
            if ("com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceCurrent =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist updatedPlaylist = Audio273849_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // Set the updated playlist
                    playlist = updatedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the playlist position with the service
                    syncPlaylistPosition(playlist);

                    setupAdapter();

                    // Refresh the shuffle and repeat indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager, now carrying the current
                    // modes.
                    savePlaylist();

                    if (serviceCurrent) {
                        // Hand the updated playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    // And update the seekbar
                    updateSeekBar();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        pauseUi();
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the current audio service is actively using the
                // current playlist, or if it's pointing to an older one.
                boolean serviceCurrent =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Same steps as a load, but without savePlaylist, because the EXPAND request
                // already asked the manager to save after expanding.
                Playlist updatedPlaylist = Audio273849_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // Set the updated playlist
                    playlist = updatedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the playlist position with the service.
                    // This must be called before we tell the service to use
                    // the updated playlist.
                    syncPlaylistPosition(playlist);

                    setupAdapter();

                    // Refresh the shuffle and repeat indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceCurrent) {
                        // Hand the updated playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The refresh progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names are parsed into PlaylistStatus; only ERROR_EXPANDING needs a
                // reaction here, which is hiding the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * False without a cache service or with a null or empty uri; otherwise checks whether a file
     * exists at the path the cache stores for that uri.
     */
    private static boolean isCachedFileExists(Audio273849 activity, String trackUri) {
        return activity.cacheService != null &&
                trackUri != null &&
                trackUri.length() > 0 &&
                new File(activity.cacheService.getStringValue(trackUri)).exists();
    }

    /**
     * Looks the label up once and then updates the cached view.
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
     * Creates the adapter on the first call and later only points it at the current playlist. It
     * then scrolls to the saved "listIndex", which defaults to 0.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            // Set the recycler adapter's playlist
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter =
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio273849);
                recyclerView.setAdapter(playlistAdapter);
            } else {
                // Sync the adapter with the new playlist
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs =
                    this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // See if we should restore state
            if (restoreOnConnect &&
                    playlist != null &&
                    audioService != null) {
                // If the service is stopped, or paused on another playlist, playback restarts from
                // track 0, and the flag is then cleared.
                boolean serviceCurrent =
                        playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceCurrent)) {
                    // Start the music from the beginning
                    playTrackAt(0);
                }
                restoreOnConnect = false;
            }
        }
    }

    // Default values for the playlist
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Restore preferences
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev710560.app757509" + ".AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            // Enum.valueOf throws if the stored string is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same lookup as getRepeatMode, using key PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Restore preferences
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev710560.app757509" + ".AudioActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The fetch task is cancelled so its listener does not show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback snapshot are saved each time the activity leaves the
        // foreground.
        savePreferences();

        // Default our retaining flag to false. It will be set to true if
        // onRetainCustomNonConfigurationInstance is called.
        retainingInstance = false;
    }

    private void savePreferences() {
        // Save items so we can restore state
        if (layoutManager != null) {
            // getPreferences uses a file private to this activity, separate from the modes file.
            // The first fully visible row is stored, or 0 when none is, for example during a
            // scroll.
            int firstCompletelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs =
                    this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(
            new Runnable() {
                // Each tick flips the current time between visible and invisible. Nothing happens
                // while the label has not been looked up yet.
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
     * Codes 1, 2 and 3 set the sound for the pending position only when the first result is
     * granted. An empty result array, as after an interrupted request, does nothing. The pending
     * pair is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
        // and SAVED reloads with a maximum age of 86400000 milliseconds (24 hours).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273849_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate restores. The scroll offset is read from the live dialog only
        // while it is showing, otherwise the last stored value is kept.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View view =
                    trackInfoView.findViewById(
                            R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString(
                "TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Figure out what service to connect to...
        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding while already bound or binding. The flag is set first so a second onStart
        // before connection does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent(
                            "com.mivorio.dev710560.app757509.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev710560.app757509.extra.PLAYER_TYPE",
                    0);
            Audio273849.this.bindService(
                    intent,
                    audioConnection,
                    BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Stores whether bindService accepted the request, so onStop unbinds only a binding
            // that exists.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start. onStop unregisters it and sets
        // the field back to null so the next start registers again.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If audioService is still null, the seek bar starts disabled; audioConnection calls
        // updateSeekBar again once connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist, but only if the manager is not doing it for us.
        if (playlistExpandable &&
                !Audio273849_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves here only when the manager is not already saving or expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Always unbind the service so we don't leak.
        if (serviceBound || serviceBinding) {
            // Unbinds even while a bind is still pending, then clears both flags so onStart binds
            // afresh.
            Audio273849.this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Dropping these cached views makes the next updateSeekBar look them up again and restore
        // the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        // onServiceConnected starts the blinker again while the service is paused.
        if (blinker != null) {
            // Stops the blink and leaves the time visible, so the screen does not come back
            // hidden.
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes the playlist as the manager's current playlist before the SAVE intent, which names
     * only the file.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent(
                        "com.mivorio.dev710560.app757509.Audio273849.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio273849_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
                "Audio273849_playlist.json");
        Audio273849_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int statusBarColor)
    {
        // -1 means no palette; only the icon and text colours are reapplied then.
        if (palette != -1)
        {
            toolbarColor = palette;

            LinearLayout toolbarContainer =
                    (LinearLayout) findViewById(
                            R.id.music_controls);
            if (toolbarContainer != null)
            {
                toolbarContainer.setBackgroundColor(
                        toolbarColor);
            }
        }

        // Applies the status bar colour to the controls, then redraws the indicators so they pick
        // up the new accent and icon colours.
        applyToolbarColors(statusBarColor);
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
}
