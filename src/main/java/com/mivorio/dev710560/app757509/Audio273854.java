/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to a bound AudioService by starting it with
 * action intents. Loading and expansion run in Audio273854_PlaylistManager. That manager reports
 * back through broadcasts, which PlaylistManagerReceiver turns into a new playlist, an adapter
 * update and a service sync. AudioServiceReceiver mirrors playback state, position and now-playing
 * text into the seek bar, time views and play/pause buttons. A bound AudioCacheService holds
 * per-URL cache flags and states, which CacheCheckTask reconciles off the main thread. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the local and the service
 * playlists.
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
import android.text.format.DateUtils;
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

import com.mivorio.dev710560.app757509.AudioService.PlaybackState;
import com.mivorio.dev710560.app757509.CacheItem.CacheState;
import com.mivorio.dev710560.app757509.Playlist.AdvanceReason;
import com.mivorio.dev710560.app757509.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app757509.Playlist.PlaylistSource;
import com.mivorio.dev710560.app757509.Playlist.RepeatMode;
import com.mivorio.dev710560.app757509.Playlist.ShuffleMode;
import com.mivorio.dev710560.app757509.PlaylistAdapter.TrackClickListener;
import com.mivorio.dev710560.app757509.PlaylistAdapter.TrackMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * One instance is the click listener for the control buttons and the row click and row menu
 * listener for PlaylistAdapter. onStart binds both services and registers the three receivers, and
 * onStop undoes each of those steps, so the screen reacts to broadcasts only while it is started.
 */
public class Audio273854 extends MivorioActivity
        implements View.OnClickListener,
        TrackClickListener,
        TrackMenuListener
{
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once per id, and onPrepareDialog
     * runs on every show. The track info dialog therefore takes its text from the info fields
     * rather than from when it was built.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_PROGRESS_DIALOG = 3;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Both are created in onCreate. layoutManager is also where the saved scroll position comes
     * from and goes to: savePosition writes listIndex and setupAdapter scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. It is replaced as a whole when the playlist manager reports a
     * load or expansion. It can become the very object the service plays when onServiceConnected
     * finds that both lists match.
     */
    private Playlist playlist;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission answer. -1 in both means nothing is pending, and each end of the permission flow
     * resets both to -1.
     */
    private int pendingRequest = -1;
    private int pendingItem = -1;
    /**
     * Reads the saved mode name and defaults to SEQUENTIAL when the key is absent. The playlist
     * and service fallbacks below are reached only when getSharedPreferences returns null. valueOf
     * throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity",
                Context.MODE_PRIVATE);
        String mode = null;
        if (prefs != null) {
            mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            return ShuffleMode.valueOf(mode);
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
    }
    /**
     * Applies the mode to the local playlist, then the service's playlist, then the indicator,
     * then preferences. Only SHUFFLE reorders anything; switching to SEQUENTIAL just sets the
     * field and leaves the current order as it is.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                svcPlaylist.shuffleMode = mode;
                if (mode == ShuffleMode.SHUFFLE) {
                    // When both references point to one list, as after onServiceConnected adopts
                    // the service list, the local shuffle above has already reordered it.
                    // hasSameOrder then stops it from being shuffled a second time. A distinct
                    // service list in a different order gets its own shuffle.
                    boolean needsShuffle = (playlist == null) ||
                                           !svcPlaylist.hasSameOrder(playlist);
                    if (needsShuffle) {
                        svcPlaylist.shuffle();
                    }
                }
            }
        }
        // The indicator is repainted from the new mode before the preference is written, so the
        // button never waits on storage.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode, which always prefers the stored
                // value, sees the new mode on its very next call.
                editor.commit();
            }
        }
        // Only the shuffle button passes a text. The options menu passes null so the change
        // happens silently.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * SHUFFLE only changes the tint and keeps whatever drawable the button already shows.
     * SEQUENTIAL and any other value also reset the drawable, using the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton toggle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (toggle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    toggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * mode stays null only when getSharedPreferences returns null; otherwise the stored name, or
     * OFF when absent, wins over the playlist and service values. An unknown stored name makes
     * valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity",
                Context.MODE_PRIVATE);
        RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Unlike setShuffleMode, the service is told through setRepeatMode rather than by writing its
     * playlist field. The local playlist is set only when one exists, but the preference is
     * written either way. A later playlist load copies getRepeatMode onto the loaded list, so the
     * choice survives.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only by tint. ONE_TRACK
     * switches to the repeat-one drawable. Any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView toggle = (ImageView)findViewById(R.id.indicator_repeat);
        if (toggle != null) {
            switch (mode) {
                case OFF:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    toggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    toggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    toggle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheSession cacheSession;
    private SeekBar seekBar;
    /**
     * View references found lazily by the setters below and cached. onStop sets trackTitleView and
     * seekBar back to null so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved in onSaveInstanceState and compared with the
     * no_track string when playback stops, to decide whether to blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Key passed to AppTitles.getTitle to build the fallback share text when no track text is
     * available.
     */
    int appTitleKey = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already shown
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Initial tints, overwritten by applyColor at the end of onCreate and again whenever the
     * toolbar swatch is ready.
     */
    private int activeColor = -1 & 0xDFFFFFFF;
    private int inactiveColor = -1 & 0xDFFFFFFF;
    /**
     * Returns the primary colour of the toolbar theme when the toolbar_theme attribute resolves to
     * a theme id. Otherwise it returns the current activeColor unchanged.
     */
    private int getActiveColor() {
        int color = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        }
        return color;
    }

    /**
     * Without a toolbar theme, this returns activeColor itself, so active and inactive tints end
     * up equal. With a theme, ThemeUtils derives the inactive tint from that theme and the active
     * colour.
     */
    private int getInactiveColor() {
        // this method is dependent on activeColor already being calculated
        int color = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        return color;
    }
    /**
     * Each receiver is non-null exactly while registered. onStart creates and registers one only
     * when its field is null, and onStop unregisters it and sets it to null, so repeated starts
     * never register the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStop unbinds when either is set, so a bind still in progress is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * With these flags false, onCreateTrackMenu adds no ringtone, notification or alarm entries.
     * The matching groups in onContextItemSelected then return true without acting. The two share
     * flags gate the row share entry and the toolbar share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded. It
     * chooses between loading through the manager and building a fixed list in onCreate, and it
     * gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Read by setupAdapter and onServiceConnected to play track 0 once, then cleared. onCreate
     * starts it as false.
     */
    private boolean pendingAutoplay;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy. Most
     * actions check it for null and do nothing while it is unset.
     */
    private AudioService audioService;
    /**
     * cacheBound holds the return value of bindService in onStart and is set again on connection.
     * onStop unbinds only when it is true.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * refreshSpinning remembers a request to spin the refresh item made before the menu existed;
     * onCreateOptionsMenu replays it. refreshNeeded decides whether the refresh item stays in the
     * menu at all. Both are kept across recreation.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it.
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The refresh menu item, or null when the menu is not built yet or refresh was removed.
     * startRefreshAnimation relies on that null to postpone the spin.
     */
    private MenuItem refreshItem;
    /**
     * Builds the share text for a row. A titled item gives title, then album, artist and year in
     * parentheses joined by commas, then the URL for remote items. Example: title "Song", no
     * album, artist "Band", year "1999" gives "Song (Band, 1999)". An untitled item falls back to
     * its URL alone. A null item, or one with neither title nor URL, yields "" so callers can
     * substitute their own text.
     */
    private String getListeningText(AudioItem item) {
        String colorString = "";
        if (item != null) {
            String text = item.title;
            if (text == null || text.length() == 0) {
                text = item.url;
                if (text != null && text.length() > 0) {
                    colorString = item.url;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
                colorString = text;
            }
        }
        return colorString.length() == 0 ? "" : getString(R.string.listening_to, colorString);
    }
    /**
     * Stores the request first, because the asynchronous answers in onRequestPermissionsResult
     * read only pendingItem. When storage write access is already granted it acts at once and
     * clears the pending pair. Otherwise it either explains first or asks directly.
     */
    private void requestWriteAndSet(int requestCode, int item) {
        pendingRequest = requestCode;
        pendingItem = item;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True after the user has refused once. An explanation dialog then goes before the
            // system prompt, and declining it drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show a dialog with positive and negative buttons: request permission, cancel
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequest as the request code, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Audio273854.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    // The negative button and any other button id both abandon the
                                    // request, just as cancelling the dialog does.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes map directly to RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm. Other codes do nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after acting, so a later onActivityResult or permission answer cannot replay
            // this request.
            pendingRequest = -1;
            pendingItem = -1;
        }
    }
    /**
     * System settings writes became a separate user grant on Android M. Below that level this
     * reports true and the flow goes straight to the storage check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Remembers the request and explains before sending the user to the system's write-settings
     * screen for this package. The answer comes back to onActivityResult under code 50, which then
     * continues with requestWriteAndSet.
     */
    private void requestWriteSettings(int requestCode, int item) {
        pendingRequest = requestCode;
        pendingItem = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                                // onActivityResult checks canWriteSettings again for code 50
                                // rather than trusting resultCode.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingItem = -1;
                    }
                });
    }
    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only swap the text and show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * -1 means "take the colour from the toolbar theme". Any other value, such as the accent
     * passed by onToolbarSwatchReady, is used as is. The result tints play, pause, previous and
     * next, and colours the title and both time labels.
     */
    private void applyColor(int activeColor) {
        if (activeColor == -1) {
            this.activeColor = getActiveColor();
        } else {
            this.activeColor = activeColor;
        }
        // Must follow the activeColor assignment, because getInactiveColor derives its value from
        // activeColor.
        inactiveColor = getInactiveColor();

        ImageView toggle = (ImageView)findViewById(R.id.play);
        if (toggle != null) {
            toggle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        toggle = (ImageView)findViewById(R.id.pause);
        if (toggle != null) {
            toggle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }
        view = (TextView)findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }
        toggle = (ImageView)findViewById(R.id.prev);
        if (toggle != null) {
            toggle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        toggle = (ImageView)findViewById(R.id.next);
        if (toggle != null) {
            toggle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators get the inactive tint here. onToolbarSwatchReady and
        // onServiceConnected repaint them by mode afterwards through updateShuffleIndicator and
        // updateRepeatIndicator.
        toggle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (toggle != null) {
            toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        toggle = (ImageView)findViewById(R.id.indicator_repeat);
        if (toggle != null) {
            toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (TextView)findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(this.activeColor);
        }
    }
    /**
     * Gives the label used in the "unable to set" toasts. Callers pass only the three
     * RingtoneManager types; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Checks in order that external storage is mounted, that the index is valid, that the item is
     * not live, and that a ringtone request has a phone radio. Each failure shows a long toast and
     * stops. When all pass, the work is handed to SetRingtoneService.
     */
    private void setAsSound(int item, int type) {
        String state = Environment.getExternalStorageState();
        // Anything other than MEDIA_MOUNTED, including read-only media, refuses the request.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio273854.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)), Toast.LENGTH_LONG)
                            .show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist != null) {
            // An invalid index leaves selectedItem null, which leads to the could-not-get-item
            // toast rather than an exception.
            if (playlist.isValidIndex(item)) {
                selectedItem = playlist.getItem(item);
            }
            if (selectedItem != null) {
                // Live streams have no fixed file to copy, so they are refused for every sound
                // type.
                if (selectedItem.type.isLive()) {
                    Toast.makeText(Audio273854.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(type)), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without a phone radio.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio273854.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist folder and the RingtoneManager type
                // as extras. Its outcome comes back as the RINGTONE_SET or ERROR broadcast that
                // SetRingtoneReceiver is registered for.
                Intent setAsIntent = new Intent(Audio273854.this, SetRingtoneService.class);
                setAsIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", selectedItem);
                setAsIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setAsIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
                Audio273854.this.startService(setAsIntent);
            } else {
                Toast.makeText(Audio273854.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio273854.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from ServiceBinder.serviceRef and then reconciles playlists. If the
        // service has no list or an empty one, it is given ours. If its list matches ours, we
        // adopt the service's object so both sides share current index and order. A different
        // non-empty list is left playing untouched.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Restarts the flashing time display while the service is paused, since onStop stopped
            // the blinker.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Each handoff in this class pairs setPlaylist with queueIndex 0 and autoplay off,
                // so the service starts from the list's own index instead of a queue.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    // Adopting the service object means later changes, such as a shuffle, are seen
                    // by both sides at once. The adapter is pointed at the same object so rows
                    // show the service's current item.
                    playlist = serviceList;
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Played only when a playlist already existed at connection time. Otherwise
                // setupAdapter consumes the flag once the list arrives.
                if (pendingAutoplay) {
                    playTrack(0);
                    pendingAutoplay = false;
                }
            }
            // Repaints both indicators from the stored preferences, which win over the list values
            // just adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // switchCache selects this screen's own cache file before startCacheSync runs, so the sync
        // reads and writes entries for this playlist's cache.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio273854_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Moves the local index first, then reads the track through the adapter and hands the whole
     * list to the service. It then starts the play action with the index as TRACK_INDEX. Without a
     * bound audioService, or when the adapter yields no item, nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter lookup decides whether anything plays. setCurrentIndex above has already
        // run, so the local index moves even when no track is found.
        AudioItem track = adapter != null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, Audio273854.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar fetch the service's
                // now-playing text again instead of keeping the old title.
                trackTitleView = null;
                // After a lost connection the same play intent is reused to bind again, and
                // onServiceConnected refreshes the seek bar once it arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, so the time flashes
     * while playback is paused. Every path that stops it also forces the view back to VISIBLE, so
     * it is never left hidden.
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
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted by showTrackInfo
     * and the asset error path run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reconciles cache-service entries with the files on disk and with the service's playback
     * state, then reports whether any entry changed. A true result makes onPostExecute redraw all
     * rows. The activity field must be set before execute, because doInBackground reads everything
     * through it.
     */
    final class CacheCheckTask extends AsyncTask<Object, Object, Object> {
        Audio273854 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            // Captured once per run, so a playlist replaced during the pass is not seen until the
            // next startCacheSync.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean dataChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // shouldClean says whether cached files can be checked at all. resumeQueued says
                // whether QUEUED entries should start downloading during this pass.
                boolean shouldClean = CacheSettings.isCacheAvailable();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist =
                            playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before each item, so cancel from startCacheSync or
                    // onStop stops the loop between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            // Outside the service's playlist the item is compared with
                            // AudioItem.empty(). The result only matters together with
                            // isCurrentPlaylist anyway.
                            boolean isItemCurrent = item.matches(currentItem);
                            if (activity.cacheService.contains(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // The cached flag is cleared when caching is unavailable, or when
                                // the file behind the stored path is gone. Example: shouldClean
                                // true and the file exists keeps the flag; the same with the file
                                // deleted clears it. With shouldClean false, every cached flag is
                                // cleared.
                                if (cacheItem.cached && !(shouldClean && activity.isCached(itemUrl))) {
                                    activity.cacheService.putBoolean(itemUrl, false);
                                    dataChanged = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued entries restart as background downloads only when
                                // auto-download is on and the item is a downloadable, non-live
                                // track.
                                if (resumeQueued && state == CacheState.QUEUED) {
                                    boolean needsDownload = item.isDownloadable() &&
                                            !item.type.isLive();
                                    if (needsDownload) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED. This keeps one
                                    // active marker at most.
                                    if (!isCurrentPlaylist || !isItemCurrent) {
                                        activity.cacheService.putType(itemUrl, CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service state, whether or not it already had a cache entry.
                            // A stopped service leaves its entry as it is.
                            if (isCurrentPlaylist && isItemCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.putType(itemUrl, CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.cacheService.putType(itemUrl, CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.putType(itemUrl, CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file check runs; playback markers and
                    // queued downloads are left alone.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.cacheService.contains(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.cached && !(shouldClean && activity.isCached(itemUrl))) {
                                    activity.cacheService.putBoolean(itemUrl, false);
                                    dataChanged = true;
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
            return new Boolean(dataChanged);
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object result) {
            // A cancelled run never touches the adapter, so only the newest pass refreshes rows.
            if (!isCancelled()) {
                boolean dataChanged = ((Boolean)result).booleanValue();
                if (dataChanged) {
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
    private CacheCheckTask cacheCheckTask;
    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        // cancel(true) ends the previous pass at its next isCancelled check and drops its result,
        // so two passes never redraw in turn.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
        }
        cacheCheckTask = new CacheCheckTask();
        // Must be set before execute, because doInBackground dereferences activity at once.
        cacheCheckTask.activity = this;
        cacheCheckTask.execute();
    }
    /**
     * Moves the seek bar and time label to the service position, then posts itself again after
     * 1000 ms while playing. Once playback stops or pauses the loop ends, until updateSeekBar
     * starts it again. A position of -1 shows 0:00.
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
     * Looks up the current-time view once and caches it; stays silent if the layout has no such
     * view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    /**
     * Stores the text in statusText even when no title view exists, so it can still be saved and
     * restored.
     */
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
     * Looks the seek bar up again on every call, since onStop cleared it. The bar is enabled only
     * while the service plays this list: max becomes the duration, times are filled in, and the
     * progress loop starts when playing. For any other list the bar is disabled and left as it is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is copied only when no title view is cached, which happens after
                    // onStop or playTrack. Later text changes arrive through
                    // NOW_PLAYING_TEXT_CHANGED instead.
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
                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress loop only while playing; each call posts a
                    // fresh runnable.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek; the fromUser check keeps the progress loop's own
                // setProgress calls from seeking the service. The label follows the drag even when
                // the list is not current.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // empty
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // empty
                    }
                });
                // Syncs the play/pause buttons with the service whenever the bar is enabled.
                updateControls(audioService.isPlaying());
            } else {
                // A bar for a list the service does not play is disabled, so it cannot send seeks.
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * True whenever the service's playlist matches this one, whatever its playback state.
     * Receivers and controls use it to decide whether the service's state belongs to this screen.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }
    /**
     * If the refresh item already exists it is expanded now. Otherwise refreshSpinning is set so
     * onCreateOptionsMenu starts the spin once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }
    /**
     * Also clears refreshSpinning, so a menu built later will not start a spin that has already
     * finished.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }
    /**
     * Exactly one of the two buttons is visible: pause only when playing and this list is the
     * service's, play in every other case.
     */
    private void updateControls(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Creates the adapter on first use, with this activity as both row listeners; afterwards it
     * only swaps in the new playlist. The list then scrolls back to the row savePosition stored,
     * or to row 0 when none is stored.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio273854.this,
                        Audio273854.this,
                        Audio273854.this,
                        playlist,
                        R.layout.audio_list_row_audio273854));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own preference file, separate from the named file
            // that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIdx = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIdx);
                }
            }
            // A pending autoplay is consumed here even when nothing plays. It plays only if the
            // service is stopped, or is paused on a different list.
            if (pendingAutoplay && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingAutoplay = false;
            }
        }
    }
    /**
     * Registered in onStart and unregistered in onStop for the result and error broadcasts of
     * SetRingtoneService.
     */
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
     * Every broadcast is ignored unless the service is playing this screen's list, so playback
     * started from another list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = Audio273854.this.isCurrentPlaying();
            if (isCurrent) {
                if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position is in the same units as getDuration and seekTo; a missing extra
                        // counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    // The service must send a STATE name that matches a PlaybackState constant; a
                    // null or unknown name makes valueOf throw.
                    String state = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(state)) {
                        case Stopped:
                            // After onStop the cached bar is null, so it is looked up again before
                            // being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // Blanks the title on stop unless it already shows the no-track text,
                            // which stays visible.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // The now-playing text is copied at once so the title changes before the
                        // track starts. The progress display is reset to zero and stops flashing.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // updateSeekBar sets the new duration, restarts the progress loop and
                        // fixes the buttons; the blinker stops with the time made visible.
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts the flashing time display.
                        case Paused:
                            updateControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change, rows are redrawn and a fresh cache sync runs, so the
                    // PLAYING, STREAMING or PAUSED row markers follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no-track string. While stopped, any other text is
                    // blanked unless the title already shows no-track, matching what the Stopped
                    // branch does.
                    String text = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title as
                    // it is.
                    String message = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    /**
     * Turns playlist manager broadcasts into screen updates. LOADED and EXPANDED both install the
     * manager's current playlist; NOT_LOADED starts an expansion; an ERROR from expanding stops
     * the refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, so it compares against the list shown
                // until now. It is true when the service has no list or already plays a match of
                // it.
                boolean serviceHasList = audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences and forced onto the loaded list, replacing
                // whatever modes it was stored with.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio273854_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before setupAdapter lets the new list take the service's current
                    // index first, so the adapter opens on the playing row.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves at once so the stored copy carries the modes just applied.
                    savePlaylist();
                    // The list goes to the service only when the service had none or played a
                    // match; a different list playing elsewhere is left alone.
                    if (serviceHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    // Refreshes the seek bar for the new list and restarts the flashing time if
                    // the service is paused on it.
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaying()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio273854_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The spin stops whether or not the manager had a list to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING changes the screen.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * A null manager counts as having telephony. PHONE_TYPE_NONE, the value devices without a
     * phone radio report, is the only case that returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }
    /**
     * False for null or for the URL whose last HTML fetch returned no info, so a failing stream is
     * not fetched again and again.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }
    /**
     * The cache service's string value for the URL is taken as a file path; true only when that
     * file exists.
     */
    private boolean isCached(String url) {
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getStringValue(url)).exists();
    }
    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    // Takes over the current track and state of the service's playlist if it has the same tracks
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's list must match newPlaylist before any index is carried over. When it was
        // this screen's old list, only the playback state is copied. Otherwise the service's
        // current item is found in newPlaylist. A service list matching neither returns early
        // without any handoff. A service without a list simply receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.reset();
                if (!svcPlaylist.isEqualTo((Object) playlist)) {
                    // A service list matching neither the old nor the new list belongs to other
                    // playback, so the method returns before setPlaylist.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only if the item at that index is the service's
                    // current item. If not, the current item is searched in newPlaylist, first by
                    // item and then by URL.
                    int svcCurIndex = svcPlaylist.getCurrentIndex();
                    if (svcCurIndex == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(svcCurIndex),
                                    audioService.getCurrentItem())) {
                        svcCurIndex = -1;
                        AudioItem svcCurItem = audioService.getCurrentItem();
                        if (svcCurItem != null) {
                            svcCurIndex = newPlaylist.indexOf(svcCurItem);
                            if (svcCurIndex == -1) {
                                svcCurIndex = newPlaylist.indexOfUri(svcCurItem.url);
                            }
                        }
                    }
                    // Example: the service is at index 3, but its current item sits at 5 in the
                    // new list. indexOf returns 5 and the new list is set to 5. A -1 from both
                    // searches leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(svcCurIndex)) {
                        newPlaylist.setCurrentIndex(svcCurIndex);
                    }
                }
                // The playback state is copied in every case where the service had a list, so rows
                // can show playing or paused right away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }



    /**
     * Builds the playlist object with key, modes and owner, and registers it with the manager
     * before starting it. The manager fills it from the resource arrays given as extras. Unlike
     * the fixed build in onCreate, the expander here gets no resources itself. The spin started at
     * the end stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.action.EXPAND",
                null,
                Audio273854.this.getApplicationContext(),
                Audio273854_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(Audio273854.this);
        expander.storageKey = "Audio273854/playlist_757509_710560_273854";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist toExpand = expander.build();
        Audio273854_PlaylistManager.setCurrentPlaylist(toExpand);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273854_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273854_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273854_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273854_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273854_playlist.json");
        // Asks the manager to save the expanded list to the same file name that loadPlaylist
        // reads.
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio273854.this.startService(intent);
        startRefreshAnimation();
    }
    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 as the
     * maximum age while track info is being restored and one day otherwise; onRestart passes one
     * day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.action.LOAD",
                null,
                Audio273854.this,
                Audio273854_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273854_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * The playlist is published in the manager's static slot before the service starts, because
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.action.SAVE",
                null,
                Audio273854.this,
                Audio273854_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273854_playlist.json");
        Audio273854_PlaylistManager.setCurrentPlaylist(playlist);
        Audio273854.this.startService(intent);
    }
    /**
     * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they are saved and restored around recreation, together with the description's
     * scroll offset.
     */
    int infoScrollY;
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * The item whose info is being fetched, non-null from the context menu choice until
     * showTrackInfo or a cancel clears it; it is also saved across recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a write from the task callback is seen by the next isNewHtml check on another
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Root view of the info dialog, inflated once in onCreateDialog and searched by
     * onPrepareDialog.
     */
    private View infoView;
    /**
     * Called by the fetch callbacks. It clears the task state at once, then posts the dialog work
     * to the main handler. There the progress dialog is removed, the info fields are filled, and
     * the info dialog is shown. Artist, album and year are always blanked here, so those sections
     * stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_PROGRESS_DIALOG);
                    String lineSeparator = System.getProperty("line.separator");
                    // TrackInfo2.empty() is compared by reference. That result, like null, means
                    // no station data, so only the title and description are shown.
                    if (metadata != null && metadata != TrackInfo2.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune".
                            infoTitle = item.title + lineSeparator +
                                    lineSeparator + metadata.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // Station data becomes five lines: online or offline status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        String statusText = metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        infoShoutcast = statusText + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription =
                            item.description;
                    infoScrollY = 0;
                    // Set before showDialog so onPrepareDialog, which runs inside showDialog,
                    // fills the views.
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Fixed analytics type; the title comes from the activity title string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273854_activity_title);
    }
    /**
     * Only code 50, the write-settings screen, is handled here. If the grant is now present and a
     * request is pending, requestWriteAndSet continues with the storage check. Otherwise the
     * pending pair is cleared. super always sees the result too.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingItem != -1) {
                        requestWriteAndSet(pendingRequest, pendingItem);
                    }
                } else {
                    pendingRequest = -1;
                    pendingItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Play hands the list to the service and plays its current index, or 0 without a list. Pause
     * and stop only send actions. Previous and next go through the service when it plays this
     * list, and otherwise just move the local index. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always reinstalls this screen's list, replacing whatever the service
                    // was playing.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaying already guarantees audioService is non-null, so the action
                // intent can be built.
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this list, previous only moves the local index and
                    // redraws rows; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist the move came from the user rather than from a
                    // finished track.
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes and announces the new one with a toast.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next mode and announces it. Example: from ONE_TRACK the
                // next tap sets ALL_TRACKS with the repeating-all-songs text.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id selects the action, as set by
        // menu.add in onCreateTrackMenu.
        int itemPosition = item.getItemId();
        // A -1 id carries no position and falls through to super.
        if (itemPosition != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first require the system settings write grant, then the storage
                // grant, before setAsSound runs with the matching type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(1, itemPosition);
                        } else {
                            requestWriteSettings(1, itemPosition);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(2, itemPosition);
                        } else {
                            requestWriteSettings(2, itemPosition);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSet(3, itemPosition);
                        } else {
                            requestWriteSettings(3, itemPosition);
                        }
                    }
                    return true;
                // Shares the row's listening text as plain text, or the app title version when the
                // row yields none.
                case 4:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemPosition);
                            if (selectedItem != null) {
                                String sharedText = getListeningText(selectedItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                            AppTitles.getTitle(Audio273854.this, appTitleKey));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // fetch that matches the item's kind.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            gettingTrackInfo = selectedItem;
                            showDialog(ID_PROGRESS_DIALOG);
                        }
                    }
                    return true;
                // Downloads a downloadable, non-live track with autoplay requested. It calls the
                // bound cache service directly, or starts it with a DOWNLOAD intent when not
                // bound.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.url,
                                            false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                            null,
                                            Audio273854.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                    Audio273854.this.startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return true;
                // Same download path as group 11, without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.url,
                                            false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                            null,
                                            Audio273854.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                    Audio273854.this.startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the row.
                case 14: {
                    playTrack(itemPosition);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 15:
                    playTrack(itemPosition);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pauses only when the row is the current item of the list the service is playing;
                // otherwise the choice is ignored.
                case 16: {
                    boolean handled = false;
                    boolean isSamePlaylist = audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemPosition)) {
                        handled = true;
                    }
                    if (handled) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, Audio273854.this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                // Stops only under the same condition as pause: the row must be the service's
                // current item on this list.
                case 17: {
                    boolean handled = false;
                    boolean isSamePlaylist = audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(itemPosition)) {
                        handled = true;
                    }
                    if (handled) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, Audio273854.this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }
                // Rewinds to 0. For the service's current item it seeks there and records position
                // 0 for the row URI in the cache service. For any other row it only records the
                // position, which needs a bound cache service. Rows redraw whenever either step
                // happened.
                case 18: {
                    boolean handled = false;
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        int position = 0;
                        if (isSamePlaylist && playlist.isCurrentIndex(itemPosition)) {
                            handled = true;
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(position);
                            if (cacheService != null) {
                                cacheService.putInt(
                                        playlist.getUri(itemPosition),
                                        position);
                            }
                        } else if (cacheService != null) {
                            handled = true;
                            cacheService.putInt(playlist.getUri(itemPosition),
                                    position);
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the row's cached file through the bound service, or starts the cache
                // service with a DELETE intent when not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
                                        null,
                                        Audio273854.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", selectedItem.url);
                                Audio273854.this.startService(intent);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Inflates the control strip, wires the buttons to this listener and builds the list, then
     * restores saved state. Next it chooses the playlist source: a manager load when expandable, a
     * fixed list from resources otherwise, or nothing while the manager is already busy. Colours
     * are applied last, once all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio273854_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the id of the inflated layout's root instead of assigning a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        ImageButton toggle = (ImageButton)findViewById(R.id.prev);
        if (toggle != null) {
            toggle.setOnClickListener(this);
        }
        toggle = (ImageButton)findViewById(R.id.next);
        if (toggle != null) {
            toggle.setOnClickListener(this);
        }
        toggle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (toggle != null) {
            toggle.setOnClickListener(this);
        }
        toggle = (ImageButton)findViewById(R.id.indicator_repeat);
        if (toggle != null) {
            toggle.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; the following calls assume it is non-null.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keys read here must match those written in onSaveInstanceState.
        Bundle extraBundle = savedInstanceState;
        boolean restoredTrackInfo = false;
        if (extraBundle != null) {
            showingTrackInfo = extraBundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = extraBundle.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) extraBundle.getParcelable("GettingTrackInfo");
            // True when a track info fetch or dialog was active before recreation; it changes the
            // maximum age passed to loadPlaylist.
            restoredTrackInfo = (gettingTrackInfo != null) || showingTrackInfo;
            infoTitle = extraBundle.getString("TrackInfoTitle");
            infoAlbum = extraBundle.getString("TrackInfoAlbum");
            infoArtist = extraBundle.getString("TrackInfoArtist");
            infoYear = extraBundle.getString("TrackInfoYear");
            infoShoutcast = extraBundle.getString("TrackInfoShoutcast");
            infoDescription = extraBundle.getString("TrackInfoDescription");
            infoScrollY = extraBundle.getInt("TrackInfoScrollY", 0);
            statusText = extraBundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = extraBundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = extraBundle.getBoolean("NeedRefreshAction");
            playlistExpandable = extraBundle.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on each creation, so a restored instance never autoplays.
        pendingAutoplay = false;
        // Skipped while the manager is still loading or expanding, because its broadcast will
        // deliver the list later.
        if (!Audio273854_PlaylistManager.isLoadingOrExpanding(Audio273854.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio273854_track_types,
                    R.array.Audio273854_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: recreated with the info dialog open, the age passed is 0; a fresh start
                // passes one day.
                loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // If there's no reason to reload playlist, load fixed one
                PlaylistExpander expander = new PlaylistExpander(Audio273854.this);
                // Builds the list synchronously from the four resource arrays and shows it at
                // once, with no manager round trip.
                expander.storageKey = "Audio273854/playlist_757509_710560_273854";
                expander = expander.withResources(this, R.array.Audio273854_track_files,
                                        R.array.Audio273854_track_titles,
                                        R.array.Audio273854_track_descriptions,
                                        R.array.Audio273854_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the flag is computed here; a restored instance keeps the value read
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio273854_track_types,
                                            R.array.Audio273854_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio273854_PlaylistManager.isExpanding(Audio273854.this)) {
                // Keep UI in sync with service
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Audio273854.this, adLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyColor take the toolbar theme colour.
        applyColor(-1);
    } // onCreate
    /**
     * The progress dialog's cancel aborts a running fetch. The info dialog inflates infoView once
     * and keeps it for onPrepareDialog. Both its OK button and a cancel clear showingTrackInfo, so
     * the dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ID_PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                        // Cancelling only matters while a task runs; with no task the dialog
                        // simply goes away.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(ID_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            case ID_TRACK_INFO_DIALOG:
                infoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                dialog = builder
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * The share item is forced into the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when refreshNeeded, and a spin requested before the menu existed is
     * started now. The base class gets the inflater and menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Cancels any info fetch and drops the service reference, so late callbacks find no task to
     * act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }
    /**
     * Items that set handled return true without super. The shuffle items leave handled false, so
     * super.onOptionsItemSelected sees them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                {
                    // The scroll position is saved before expanding, so setupAdapter can scroll
                    // back to it once the new list arrives.
                    savePosition();
                    expandPlaylist();
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            case R.id.stop:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            // Shows a no-current-track toast and reports the item as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items act only when a playlist exists; without one, the selection goes to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            // Prefers the service's now-playing text, adding the item URL for remote items.
            // Without a service track it uses the local current item. Falls back to the app title.
            // Example: now-playing "Song" for a local file gives the listening_to text with
            // "Song".
            case R.id.share:
                {
                    String tellFriend = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                tellFriend = getString(R.string.listening_to, title);
                            }
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.isRemote()) {
                            if (tellFriend.length() > 0) {
                                tellFriend += " ";
                            }
                            tellFriend += item2.url;
                        }
                    } else if (playlist != null) {
                        // -1 means no current item, which leaves the text empty for the fallback
                        // below.
                        if (playlist.getCurrentIndex() != -1) {
                            tellFriend = getListeningText(playlist.getCurrentItem());
                        }
                    }
                    if (tellFriend.length() == 0) {
                        tellFriend = getString(R.string.listening_to,
                                AppTitles.getTitle(Audio273854.this, appTitleKey));
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            tellFriend);
                    handled = true;
                    startActivity(shareIntent);
                }
                break;
            default:
                break;
        }
        // Returns true as soon as this class handled the item.
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the scroll position and playlist state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }
    /**
     * Stores the first fully visible row; when no row is fully visible it stores 0. The playlist's
     * playback state and current index are saved alongside it.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstCompletelyVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == -1) {
                firstCompletelyVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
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
     * For the info dialog, each section is shown with its text or hidden when the field is empty;
     * a missing title shows the no-title string. For the progress dialog, the fetch starts here.
     * Live items use HTML unless the URL failed last time, assets use their file descriptor, and
     * other items use a remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_TRACK_INFO_DIALOG) {
            // A recreated dialog can be prepared after OK cleared the flag; its views are then
            // left as they were.
            if (showingTrackInfo) {
                if (infoView != null) {
                    TextView textView = (TextView) infoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        if (infoTitle != null && infoTitle.length() > 0) {
                            textView.setText(infoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView
                            .findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView
                            .findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView
                            .findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    final TextView stationDataTextView =
                            (TextView) infoView
                            .findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (stationDataTextView != null) {
                            stationDataTextView.setText(infoShoutcast);
                            stationDataTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (stationDataTextView != null) {
                            stationDataTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView =
                            (TextView) infoView
                            .findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(infoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout has measured the text;
                                // before that the scroll range would be zero.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == ID_PROGRESS_DIALOG) {
            // Reads the item stored by onContextItemSelected or restored from the bundle.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLive()) {
                    boolean isNew = isNewHtml(item.url);
                    // A URL whose last fetch failed skips the network and shows the dialog at once
                    // with empty metadata.
                    if (isNew) {
                        gettingTrackInfo = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                if (trackInfo == null) {
                                    // Remembers the failing URL, so the next request for it takes
                                    // the no-fetch path.
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Non-live items always fetch; the callback shows whatever metadata arrives.
                    gettingTrackInfo = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder. Example: folder
                            // "music" and URL "a.mp3" open "music/a.mp3"; an empty or missing
                            // folder opens the URL as given.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(ID_PROGRESS_DIALOG);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed on
                // the next pass of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes every time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                        getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode currentMode = getRepeatMode();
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
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * One click listener serves both buttons; callers switch on the button id they are given.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Codes 1 to 3 apply the sound type to pendingItem when the first result is a grant; an empty
     * result array means the request was cancelled. Other codes go to super. Every path clears the
     * pending pair afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingItem = -1;
    }
    /**
     * Only expandable playlists reload on return. EXPANDED status expands again and SAVED loads
     * with a one-day maximum age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus statusId = Audio273854_PlaylistManager.getStoredStatus(Audio273854.this);
            if (statusId == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (statusId == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Writes the keys onCreate reads back. The description scroll offset is captured only while
     * the info dialog is showing; otherwise the last saved value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio service once, with its START action, and binds the cache service. It then
     * registers the three receivers when not already registered and refreshes the seek bar. A
     * service that is already bound is not bound again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent(
                        "com.mivorio.dev710560.app757509.audio.action.START",
                        null, Audio273854.this, AudioService.class);
                intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes the return value of bindService, so a failed bind is not unbound in
            // onStop.
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273854.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connection may exist; onServiceConnected calls it again once the service
        // arrives.
        updateSeekBar();
    }
    /**
     * Saves an expandable list unless the manager is saving or expanding. It then cancels the
     * cache sync, unbinds both services and unregisters the receivers. Cached views are dropped,
     * the spin stops and the time view is left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio273854_PlaylistManager.isSavingOrExpanding(Audio273854.this)) {
                savePlaylist();
            }
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Clearing these makes the next updateSeekBar look up the views and refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // onServiceConnected starts the blinker again while the service is paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * A swatch of -1 leaves the control strip background unchanged. The accent colour goes to
     * applyColor, where -1 again means the theme colour. The indicators are repainted by mode
     * because applyColor tinted both as inactive.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int accentColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColor(accentColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Content view used by the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Negative positions, such as -1, are ignored; any other position plays that row.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Each entry's group id picks the action and its item id carries the row position, which
     * onContextItemSelected reads back. Nothing is added for an invalid position. The track info
     * entry appears only when the row has an item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
