/*
 * Runs the audio playlist screen. It builds its track list from array resources, or has the
 * playlist manager service load or expand it, and learns the outcome through
 * PlaylistManagerReceiver broadcasts. onStart binds AudioService for playback and
 * AudioCacheService for per-track cache state and registers three receivers; onStop saves the
 * list, unbinds and unregisters, so service events reach the screen only between those calls.
 * Shuffle and repeat modes are persisted in shared preferences, read back by getShuffleMode and
 * getRepeatMode, and mirrored onto both the local and the service playlist. Setting a track as a
 * ringtone, notification or alarm sound carries pendingRequestType and pendingTrackIndex through
 * the write-settings screen, the storage permission prompt and their callbacks until
 * setTrackAsSound runs.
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
 * The activity is its own click listener for the transport buttons and its own track click and
 * track menu listener; refreshPlaylistView passes it to PlaylistAdapter in all three roles.
 */
public class Audio273872 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * The load, expand and save intents all pass this name, so every playlist manager action reads
     * and writes the same playlist file.
     */
    private static final String AUDIO_FILENAME = "Audio273872_playlist.json";
    /**
     * cacheConnection hands this name to switchCache as soon as the cache service connects, before
     * any cache sync reads entries.
     */
    private static final String CACHE_FILENAME = "Audio273872_cache.dat";

    private static boolean firstRun = true;
    private int toolbarColor;
    private String statusText;
    /**
     * A static checker shared by every instance of this screen; isParentReachable queries it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays null until playerConnection resolves the binder, and onDestroy sets it back to null,
     * which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart, forced true on connect and false on
     * disconnect or in onStop; it keeps onStart from binding twice and onStop from unbinding a
     * connection that was never made.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds at most one running sync; startCacheSync cancels the previous task before replacing
     * it, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; it is saved with the instance state and applied
     * when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Passed to AppTitles.getTitle to build the share text when a track yields no now-playing
     * text.
     */
    int fallbackIndex = -1;
    /**
     * The trackInfo strings are the contents that onPrepareDialog renders in dialog 2; an empty or
     * null string hides that section. They are saved with the instance state so the dialog keeps
     * its text across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start a loader, and cleared by showTrackInfo; it is saved as a parcelable
     * so a fetch in progress restarts after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The loader task for pendingTrack. The progress dialog's cancel listener cancels it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingInfoLoader;
    /**
     * URL of the last live track whose info fetch returned null; isNewHtml compares against it so
     * that URL is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * -1 means no pending request; 1, 2 and 3 stand for ringtone, notification and alarm, matching
     * both the context menu group ids and the permission request codes.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True when the track resources need expanding by the playlist manager; it decides between a
     * manager load and a direct build in onCreate, and it gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 and then clears the
     * flag, so the restore happens once.
     */
    private boolean needsRestore;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item; while it is null,
     * showRefreshAction records progressStartPending so the spinner can start once the menu
     * exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; both dialog buttons clear it, and after recreation
     * it forces a playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheBinding;
    /**
     * These view references are looked up lazily and cached; onStop nulls trackTitleView and
     * seekBar so they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is created on first use and then reused by showToast, which only swaps
     * its text.
     */
    private Toast toast = null;
    /**
     * normalColor and activeColor keep this initial value until applyToolbarColors replaces them
     * from the theme or the toolbar swatch.
     */
    private int normalColor = 0xDF_FF_FF_FF;
    private int activeColor = 0xDF_FF_FF_FF;
    /**
     * serviceBindRequested is set before bindService returns so a second onStart cannot bind again
     * while the connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The ringtone, notification and alarm flags start false, so onCreateTrackMenu leaves out
     * those entries and onContextItemSelected ignores their groups; sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so the
     * runnables posted through it run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Examples: title "Song", artist "A" and year "2001" give "Song (A, 2001)"; album "B" on its
     * own gives "Song (B)". Remote items get a space and their url appended. Without a title only
     * the url is used. A null item yields an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        // When the title is missing, the URL alone becomes the text. Either way a non-empty result
        // is wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            text = item.title;
            //noinspection ConstantConditions
            if ((text != null) && (text.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }
        // Returning "" instead of a wrapped empty string lets the share paths detect the case and
        // fall back to the app title.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Records the type and the track first, because when permission must be asked the result
     * arrives later in onRequestPermissionsResult, which reads pendingTrackIndex. The request code
     * equals the type (1 to 3). If permission is already granted it acts at once and clears the
     * pending state.
     */
    private void requestPermissionThenSet(final int type, final int positionArgument) {
        pendingRequestType = type;
        pendingTrackIndex = positionArgument;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user confirms in a dialog
            // first; OK requests the permission, while Cancel or dismissing clears the pending
            // state so a later callback cannot act on a stale track.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType was set to type above, so this uses the
                                    // same request code as the direct path at 203.
                                    ActivityCompat.requestPermissions(Audio273872.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm RingtoneManager
            // constants; any other value sets nothing but still clears the pending state.
            switch (type) {
            case 1:
                setTrackAsSound(positionArgument, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(positionArgument, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(positionArgument, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit in
     * milliseconds. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The outcome arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.action.LOAD", null, Audio273872.this, Audio273872_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the loader and the pending track first, so the progress dialog's cancel listener
     * finds no loader to cancel. It then posts the dialog work to handler, so the removal of
     * dialog 3 and the showing of dialog 2 run on the handler's looper whatever thread the
     * loader's callback used.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        //noinspection AssignmentToNull
        pendingInfoLoader = null;
        //noinspection AssignmentToNull
        pendingTrack = null;
        //noinspection ConstantConditions
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            // TrackInfo2.empty() is the result the failure paths in
                            // onPrepareDialog hand in; comparing by identity makes it fall through
                            // to the title-only branch just like null.
                            if ((info != null) && (info != TrackInfo2.empty())) {
                                String linefeed = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    // Example: item title "Radio X" and song title "Tune" give
                                    // "Radio X", an empty line, then "Tune", using the platform
                                    // line separator.
                                    trackInfoTitle = item.title + linefeed + linefeed + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                trackInfoShoutcast =
                                        (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                                linefeed +
                                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                                linefeed +
                                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                                linefeed +
                                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                                linefeed +
                                                getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are reset to empty on every display, so
                            // onPrepareDialog hides those three sections and shows only title,
                            // stream status and description.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewHtml(item.url);
                        }
                    }
            );
        }
    }

    /**
     * SHUFFLE is drawn in normalColor, while SEQUENTIAL and any other mode use activeColor, which
     * applyToolbarColors derives as the inactive variant; the brighter colour therefore marks
     * shuffle as on. The SHUFFLE case keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton toolbarButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (toolbarButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                toolbarButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                toolbarButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                toolbarButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                toolbarButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                toolbarButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it if needed, and then to the service's
     * playlist. The service list is reshuffled only when hasSameOrder reports a different order
     * from the local list, or when there is no local list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? (!servicePlaylist.hasSameOrder(playlist))
                            : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE with a synchronous commit, so
        // getShuffleMode, which reads the same key, sees it immediately.
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null to change the mode silently; the toolbar button passes a message,
        // which is shown as a toast.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF is drawn with the plain repeat icon in activeColor; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS keeps the plain icon, both in normalColor, so the brighter colour means
     * repeat is on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView toolbarImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (toolbarImage != null) {
            switch (mode) {
            case OFF:
                toolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                toolbarImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                toolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                toolbarImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                toolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                toolbarImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                toolbarImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                toolbarImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                toolbarImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, updates the icon and
     * persists the enum name under REPEAT_MODE for getRepeatMode to read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when the service is playing and holds this screen's playlist;
     * otherwise the play button shows. A service playing another list therefore leaves this screen
     * offering play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showRestartAsPlay = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showRestartAsPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showRestartAsPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: after a fetch for URL U returned null, lastBadHtml is U, so a second info request
     * for U skips the fetch and onPrepareDialog shows empty info instead.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Opens the system write-settings screen for this app with request code 50; onActivityResult
     * continues through requestPermissionThenSet if writing has been allowed, and clears the
     * pending state otherwise.
     */
    private void requestWriteSettingsPermission(final int type, final int positionArgument) {
        pendingRequestType = type;
        pendingTrackIndex = positionArgument;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means "take the primary colour of the toolbar theme"; if that theme
     * attribute resolves to 0, normalColor keeps its previous value. activeColor starts equal to
     * normalColor and is replaced by the theme's inactive variant when the theme exists.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId1 = ThemeUtils.getAttrResourceId(Audio273872.this, R.attr.toolbar_theme);
            if (themeId1 != 0) {
                Context themedContext;
                themedContext = ThemeUtils.getThemedContext(Audio273872.this, themeId1);
                normalColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            normalColor = swatchColor;
        }
        activeColor = normalColor;
        int themeId2 = ThemeUtils.getAttrResourceId(Audio273872.this, R.attr.toolbar_theme);
        if (themeId2 != 0) {
            Context themedContext;
            themedContext = ThemeUtils.getThemedContext(Audio273872.this, themeId2);
            activeColor = ThemeUtils.getInactiveColor(themedContext, normalColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(normalColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are painted in activeColor here; onToolbarSwatchReady then calls the
        // indicator updaters, which repaint whichever mode is on in normalColor.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and that a ringtone is not being set on a
     * device without phone service. It then hands the item, its playlist folder and the sound type
     * to SetRingtoneService; that service's result broadcasts are received by SetRingtoneReceiver.
     */
    private void setTrackAsSound(int positionArgument, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(positionArgument)) {
                    selectedItem = playlist.getItem(positionArgument);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio273872.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Moves the local cursor, then reads the track from the adapter, so index is an adapter
     * position. The whole playlist goes to the service with queueIndex 0 and autoplay off, and the
     * play intent carries the chosen index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = ((adapter != null) ? ((AudioItem) adapter.getItem(index)) : null);
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio273872.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar call fetch the
            // now-playing text from the service again.
            trackTitleView = null;
            // The same play intent is used to bind when no binding exists; once bound,
            // onServiceConnected refreshes the seek bar, otherwise it is refreshed right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager sound type into its display name; any other value throws
     * IllegalArgumentException, and the callers shown here pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        String str = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            str = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            str = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            str = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return str;
    }

    /**
     * statusText keeps the last title shown; it is saved with the instance state and compared with
     * the no_track string by the service receiver.
     */
    private void setTrackTitle(String titleStr) {
        statusText = titleStr;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleStr);
        }
    }

    /**
     * Builds a new empty playlist carrying the current modes and stores it in a static on the
     * playlist manager class; the playlist object itself is not put in the intent, only the four
     * array resource ids and the file name. SAVE_AFTER_EXPANDING asks the manager to write the
     * result, and the spinner runs until an EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273872_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio273872.this);
        expander.storageKey = "Audio273872/playlist_757509_710560_273872";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist builtPlaylist = expander.build();
        Audio273872_PlaylistManager.setCurrentPlaylist(builtPlaylist);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273872_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273872_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273872_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273872_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter, with this activity as its context and both listeners;
     * later calls only swap its playlist. The list then scrolls back to the row stored under
     * listIndex by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio273872.this, Audio273872.this, Audio273872.this, playlist, R.layout.audio_list_row_audio273872));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedListIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedListIndex);
                }
            }
            // A pending restore starts track 0 only when the service is stopped, or paused on a
            // different list, so playback of this list is not restarted.
            if (needsRestore && (playlist != null) && (audioService != null)) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
                needsRestore = false;
            }
        }
    }

    /**
     * The stored name, or OFF's name as default, goes to valueOf and must name a constant, as
     * setRepeatMode writes. valueOf does not return null, so the fallbacks below run only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Mirrors getRepeatMode: PLAYLIST_MODE falls back to SEQUENTIAL's name, and the later
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) stored as
     * 0, together with the playback state name and the current index, in this activity's private
     * preferences. The commit is synchronous, so a refresh right after it reads the new values.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * The central test for whether service events and transport actions concern this screen: the
     * service's playlist must match the local one.
     */
    private boolean isPlayingPlaylist() {
        boolean playingAlbum = ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
        return playingAlbum;
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the result is
     * true.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE gives false, which
     * hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        boolean phone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phone;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Looks up the seek bar again on every call. It is enabled only while the service plays this
     * list, with its maximum set to the track duration; a position or duration of -1 shows as 0
     * and "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int streamPos = audioService.getPosition();
                    if (streamPos != -1) {
                        seekBar.setProgress(streamPos);
                        setCurrentTimeText(TimeFormatter.format(streamPos));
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
                    // While playing, progressUpdater is scheduled after 1000 ms and reschedules
                    // itself for as long as the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek the service, and only while this list is playing;
                        // the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the playlist over through the manager's static and sends SAVE with the shared file
     * name; the resulting PLAYLIST_SAVED broadcast is received and not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.action.SAVE", null, Audio273872.this, Audio273872_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        Audio273872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * playerConnection tracks the bound AudioService; onServiceDisconnected only clears
     * serviceBound and leaves audioService set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is a ServiceBinder whose serviceRef is dereferenced to reach the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Reconciles the two lists. An empty service gets this screen's list; a matching one
            // is adopted, so the screen, the adapter and the service share one Playlist object and
            // its current index. A different non-empty list is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (needsRestore) {
                    playTrackAt(0);
                    needsRestore = false;
                }
            }
            // The indicators are drawn from the persisted modes, not from the service, so they
            // match what getShuffleMode and getRepeatMode return everywhere else.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hands the refreshed playlist to the audio service, keeping the service's current track when the
     * service was playing a matching list.
     */
    private void syncServicePlaylist(Playlist refreshedPlaylist) {
        // Callers assign the refreshed list to playlist before calling, so the isEqualTo test asks
        // whether the service already holds that list. If it holds a different list that does not
        // match, the method returns without replacing it.
        if ((audioService != null) && (refreshedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null)) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.matches(refreshedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the current item is searched in the refreshed list,
                    // first as an item and then by URL; for example, service index -1 with the
                    // current item at position 5 of the refreshed list gives index 5.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = refreshedPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = refreshedPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (refreshedPlaylist.isValidIndex(newIndex)) {
                        refreshedPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The refreshed list takes over the service's playback state, so rows and buttons
                // do not fall back to stopped when the list is swapped.
                refreshedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(refreshedPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts; isCurrentPlaylist is computed before playlist is
     * replaced and is true when the service holds no list or one matching the old list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = ((audioService != null) &&
                        (audioService.getPlaylist() == null ? true
                                : (audioService.getPlaylist().matches(playlist))));
                // The modes come from preferences and overwrite those stored in the loaded file,
                // so the user's latest choice wins.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio273872_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back to the file; the expanded branch skips
                    // this because expansion was asked to save.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        // audioService is non-null here because isCurrentPlaylist requires it.
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, it is rebuilt from the track array
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = ((audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist refreshedPlaylist = Audio273872_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                // refresh spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * CacheSyncTask reconciles cache entries with the files on disk and with what the service is
     * playing, off the main thread. It reads the activity's fields directly, so activity must be
     * set before execute, and it checks isCancelled before every track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273872 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean cacheUpdated = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean persistentCache = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is playing another list, every item is compared with
                    // AudioItem.empty(), so no track of this list counts as current.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    // An entry marked cached is checked against the file path
                                    // stored under its URL key; without a persistent cache, exists
                                    // stays false, so every cached flag is reset.
                                    if (persistentCache && (activity.cacheService != null) && (key != null) && (key.length() > 0)) {
                                        exists = new File(activity.cacheService.getStringValue(key)).exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.putBoolean(key, false);
                                        cacheUpdated = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto-download on, a queued entry starts a download (the two
                                // false arguments) if it is downloadable and not a live stream.
                                if (autoDownload && (currentState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLive()) {
                                            activity.cacheService.download(item.url, false, false);
                                        }
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING) || (currentState == CacheItem.CacheState.STREAMING)) {
                                    // Playing or streaming marks left on tracks that are not the
                                    // service's current one are reset to STOPPED.
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.putType(key, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the service
                            // state, even if it had no cache entry before.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putType(key, CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.cacheService.putType(key, CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.putType(key, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file existence check runs, since no
                    // track can be current.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (persistentCache && (activity.cacheService != null) && (key != null) && (key.length() > 0)) {
                                        exists = new File(activity.cacheService.getStringValue(key)).exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.putBoolean(key, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            // The result is true only if an entry was changed; onPostExecute then redraws the
            // rows, unless the task was cancelled.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled()) {
                if (cacheUpdated) {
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
     * Starts a new cache sync task in place of a running one.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A new task instance is needed for every run, because an AsyncTask can be executed only
        // once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * switchCache runs before startCacheSync, so the sync looks up entries in this screen's cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheBinding = null;
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache(CACHE_FILENAME);
            startCacheSync();
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every service broadcast unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // The state extra is a PlaybackState name. Preparing and Playing show the
                    // pause button, and Stopped and Paused the play button; the time label blinks
                    // only while paused and is made visible again when blinking stops, so it is
                    // never left hidden.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                    case Preparing:
                        //noinspection ConstantConditions
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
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
                        updatePlayPauseButtons(false);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is blanked unless it already shows the no-track text,
                        // so that text stays in place.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // After any state change the rows are redrawn and the cache sync runs again,
                    // so row states follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no-track string; while the service is stopped and
                    // a title other than no-track is showing, the new text is blanked, as in the
                    // Stopped case.
                    String marqueeText = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    if (marqueeText == null || marqueeText.length() == 0) {
                        marqueeText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            marqueeText = "";
                        }
                    }
                    setTrackTitle(marqueeText);
                } else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    String error;
                    error = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Each run of the blinker toggles the time label between visible and invisible; the blinker
     * decides when runs happen, and callers that stop it set the label visible again.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service position once per second while it is playing; a position of -1 shows as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info); onContextItemSelected reads both.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setTrackAsSound.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273872_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Keeps the share item as an always-visible action when sharing is enabled. The refresh item
     * is kept only when a refresh action is needed, and a spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            //noinspection AssignmentToNull
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed, the
     * stored request continues through requestPermissionThenSet, which may still ask for storage
     * permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestPermissionThenSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service this screen's list and the current index (0 without a playlist). Prev
     * and next control the service only when it plays this list; otherwise they just move the
     * local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio273872.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio273872.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio273872.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio273872.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio273872.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio273872.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio273872.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between two states; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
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
                break;
            }
        }
    }

    /**
     * The item id is the track index set by onCreateTrackMenu; -1 goes to the superclass. Group
     * ids choose the action, and an unknown group is passed to the superclass rather than reported
     * as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // On Android M and later writing system settings is checked first; only then
                    // is the storage permission requested and the sound set.
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String text = getNowPlayingText(item2);
                            // An empty now-playing text falls back to the app title, as the share
                            // option menu does.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTitles.getTitle(Audio273872.this, fallbackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio273872.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio273872.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        item2.type.isLive();
                        // Only records the track and shows the progress dialog; onPrepareDialog
                        // starts the matching loader for it.
                        pendingTrack = item2;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    // Download and play (group 11) and download only (group 12) go straight to the
                    // bound cache service, or to a started AudioCacheService intent with the
                    // AUTOPLAY flag when it is not bound.
                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item2.url, false, true);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
                            intent2.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                            startService(intent2);
                        }
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if ((item2 != null) && item2.isDownloadable() && !item2.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item2.url, false, false);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
                            intent2.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;
            case 13:
                if ((cacheService != null) && (playlist != null)) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.url);
                    }
                }
                break;
            case 14:
                playTrackAt(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause (16) and stop (17) act only when the chosen row is the current track
                    // of the list the service is playing.
                    boolean toPause = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                    if (toPause) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(), null, Audio273872.this, audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean toStop = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                    if (toStop) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getStopAction(), null, Audio273872.this, audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean toSeek = false;
                    // Rewind seeks the service to 0 when this row is playing, and in either case
                    // stores 0 for the track's URI in the cache service; the rows are redrawn only
                    // if something changed.
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(position), 0);
                        }
                        toSeek = true;
                    } else if (cacheService != null) {
                        cacheService.putInt(playlist.getUri(position), 0);
                        toSeek = true;
                    }
                    if (toSeek) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.url);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
                            startService(intent2);
                        }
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
     * Wires up the controls, restores state, then obtains the playlist. The result of an
     * asynchronous load arrives through the receiver that onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273872_activity_title);

        boolean forcedExpand = false;
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // When the stub inflates nothing, it is hidden so no empty space is left.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        // The layout must contain the recycler view; it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored info dialog or a pending info fetch forces a load with maximum age 0
            // below.
            forcedExpand = showingTrackInfo || (pendingTrack != null);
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRestore = false;
        // If the manager is not already loading, an expandable list is loaded (age 0 when track
        // info is involved, otherwise one day); a plain list is built synchronously from the four
        // array resources and shown at once.
        if (!Audio273872_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273872_track_types, R.array.Audio273872_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge((showingTrackInfo || forcedExpand) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio273872.this);
                expander.storageKey = "Audio273872/playlist_757509_710560_273872";
                Playlist.PlaylistExpander trackExpander = expander.withResources(Audio273872.this,
                        R.array.Audio273872_track_files, R.array.Audio273872_track_titles, R.array.Audio273872_track_descriptions, R.array.Audio273872_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While a load is running, for example after recreation, no new request is sent; a
            // fresh start only recomputes the flags, and the spinner is restored if expansion is
            // in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273872_track_types, R.array.Audio273872_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio273872_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress spinner. These are managed
     * dialogs, so each is created once and refilled in onPrepareDialog, and trackInfoView is kept
     * for that purpose and for saving scroll state.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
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
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels the loader and removes dialog 3, so the next
            // showDialog(3) builds a fresh dialog; with no loader running, nothing else happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //noinspection ConstantConditions
                    if (pendingInfoLoader != null) {
                        pendingInfoLoader.cancel(true);
                        //noinspection AssignmentToNull
                        pendingInfoLoader = null;
                        //noinspection AssignmentToNull
                        pendingTrack = null;
                        removeDialog(3);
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
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a late loader result from posting dialogs for a destroyed
        // activity.
        if (pendingInfoLoader != null) {
            pendingInfoLoader.cancel(true);
            //noinspection AssignmentToNull
            pendingInfoLoader = null;
        }
        //noinspection AssignmentToNull
        pendingTrack = null;
        //noinspection AssignmentToNull
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        // The scroll position is saved before expanding, so the refreshed list can scroll back to
        // it.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            handled = true;
            getAudioEventName();
            getActivityTitleForAnalytics();
            break;
        // Share text prefers the service's now-playing text, skipping the no-track text, and
        // appends the URL of a remote current item. Without a service track it uses the local
        // current item, and if that yields nothing it falls back to the app title.
        case R.id.share:
            String text = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.url;
                }
            } else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = getNowPlayingText(currentItem);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppTitles.getTitle(Audio273872.this, fallbackIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        // The repeat menu items act only when a playlist exists, otherwise they report unhandled.
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        // handled stays false for the shuffle items, so they are also passed to the superclass
        // after the mode is set.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(), null, Audio273872.this, audioService.getClass());
                startService(intent2);
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and playback state when the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Each of the five sections is shown with its heading and divider when its text is
            // non-empty and hidden otherwise; an empty title shows track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; the saved position is applied to content of its final size.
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
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams are fetched through HtmlFetchTask unless the URL failed before, in
                // which case empty info is shown at once; a null result records the URL in
                // lastBadHtml.
                if (track.type.isLive()) {
                    if (isNewHtml(track.url)) {
                        pendingTrack = track;
                        final AudioItem liveTrack = track;
                        HtmlFetchTask fetchTask = new HtmlFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                if (info == null) {
                                    lastBadHtml = liveTrack.url;
                                }
                                showTrackInfo(liveTrack, info);
                            }
                        });
                        pendingInfoLoader = fetchTask;
                        fetchTask.execute(new String[]{track.url});
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = track;
                    final AudioItem fileTrack = track;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(fileTrack, info);
                        }
                    };
                    if (track.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        pendingInfoLoader = assetTask;
                        try {
                            String audioUrl = track.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URL "a.mp3" give the asset path
                            // "audio/a.mp3"; with a null or empty folder the URL is used alone.
                            String assetPath = ((folder != null) && !"".equals(folder)) ? (folder + "/" + audioUrl) : audioUrl;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            //noinspection AssignmentToNull
                            pendingInfoLoader = null;
                            //noinspection AssignmentToNull
                            pendingTrack = null;
                            //noinspection ConstantConditions
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(fileTrack, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteLoader = new RemoteTrackInfoTask(callback);
                        pendingInfoLoader = remoteLoader;
                        remoteLoader.execute(new String[]{track.url});
                    }
                }
            } else {
                //noinspection ConstantConditions
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio273872.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * Checks the submenu entries that match the persisted modes; an unknown repeat mode checks
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);
        if (shuffleOptions != null) {
            SubMenu shuffleMenu = shuffleOptions.getSubMenu();
            if (shuffleMenu != null) {
                int selectedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(selectedId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatOptions = menu.findItem(R.id.repeat_mode);
        if (repeatOptions != null) {
            SubMenu repeatMenu = repeatOptions.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedId;
                switch (mode) {
                case OFF:
                    selectedId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selectedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedId = R.id.repeat_mode_all;
                    break;
                default:
                    selectedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatItem = repeatMenu.findItem(selectedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types set in requestPermissionThenSet; a denial does
        // nothing, and the pending state is cleared in every case.
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen, an EXPANDED status re-expands the list and a SAVED
        // one reloads it with a one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio273872_PlaylistManager.readStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked only during a configuration change; onPause resets it.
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
        // The scroll offset is read from the live dialog view, so a reopened dialog returns to the
        // same position.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, binds the cache service and registers the three
     * receivers; updateSeekBar then shows the current state, since broadcasts sent while stopped
     * were not received.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding uses the START action with player type 0; onServiceConnected finishes the
            // setup.
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, Audio273872.this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusFilter.addAction("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusFilter.addAction("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusFilter.addAction("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusFilter.addAction("com.mivorio.dev710560.app757509.Audio273872.PlaylistManager.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, statusFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, stops the blink with the label visible, unregisters the receivers and
     * drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio273872_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (blinkController != null) {
            blinkController.stop();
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
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls' background unchanged. The text colour goes to
     * applyToolbarColors, where -1 means the theme colour, and the indicators are then repainted
     * for their current modes.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must supply the recycler view, the music_controls stub and the ad layout
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }
}
