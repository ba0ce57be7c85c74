/*
 * Runs one playlist screen of an Android audio app: it shows the tracks in a RecyclerView, binds
 * to AudioService for playback and AudioCacheService for downloads, and mirrors their state in the
 * play controls, seek bar and title. The track list reaches the screen through
 * Audio273890_PlaylistManager: the activity starts a LOAD, EXPAND or SAVE action, the manager
 * broadcasts the result, and PlaylistManagerReceiver installs the new list, syncs it into the
 * service and redraws. Shuffle and repeat modes live in shared preferences and are copied onto
 * both the local and the service playlist. A context menu per track can share it, set it as
 * ringtone, notification or alarm sound after permission prompts, or open an info dialog filled by
 * background tasks. onStart binds the services and registers receivers; onStop saves, unbinds and
 * unregisters them in reverse.
 */
package com.mivorio.dev710560.app757509;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener and the playlist adapter's track click and track menu
 * listener; refreshList passes this as all three when it creates the adapter.
 */
public class Audio273890 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.TrackMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent screen can
     * be reached from here.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved as "StatusText" and restored in onCreate; the service receiver compares it with the
     * no_track string before clearing the title.
     */
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; it stays null until the
     * first bind completes, so nearly every caller checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set from the return value of bindService in onStart and again on connection; onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;

    /**
     * At most one sync task is kept; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private Audio273890.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset and texts shown by the track info dialog (id 2); showTrackInfo fills them,
     * onPrepareDialog displays them and onSaveInstanceState carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; set before
     * showDialog(3), cleared once a result or an error arrives.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last live item whose HTML fetch returned null; hasNewHtml compares against it so
     * the same url is not fetched again. It is volatile so a write from a task callback is seen by
     * the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expanding by the playlist manager; decides in onCreate,
     * onRestart and onStop whether the manager is used.
     */
    private boolean playlistExpandable;
    /**
     * When true and a list and service are present, refreshList and onServiceConnected start track
     * 0 and then reset it.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    private int lastRotation = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean serviceBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean pendingProgress;
    /**
     * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheBinding;
    private SeekBar progressBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Passed to AppTitles.getTitle to build the fallback share text when no track text is
     * available.
     */
    int sourceType = -1;
    /**
     * Request code and list position held across the permission dialogs; -1 in either means
     * nothing is pending, and every path that ends the flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One reused toast, so a new message replaces the text of the one on screen instead of queuing
     * another.
     */
    private Toast lastToast = null;
    /**
     * Default colours until applyToolbarColors replaces them: normalColor marks active controls,
     * tintColor marks inactive shuffle and repeat indicators.
     */
    private int normalColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Set while a bindService call is outstanding so onStart and playTrack do not bind twice;
     * onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindingPending = false;
    /**
     * Feature switches read by onCreateTrackMenu and onContextItemSelected; an entry whose switch
     * is false is neither offered nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it;
     * showTrackInfo and the error paths use it to touch dialogs outside the current call.
     */
    private final Handler handler = new Handler();

    /**
     * Builds "title (album, artist, year) url", leaving out empty parts. For example, title
     * "Intro", empty album, artist "Band", year "2001" and url "track.mp3" with isRemote true give
     * "Intro (Band, 2001) track.mp3".
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String s2 = item.title;
            if (s2 != null && s2.length() > 0) {
                s = s2;
                String s3 = item.album;
                String s4 = item.artist;
                String s5 = item.year;
                boolean hasAlbum = s3 != null && s3.length() > 0;
                boolean hasArtist = s4 != null && s4.length() > 0;
                boolean hasYear = s5 != null && s5.length() > 0;
                // Album, artist and year are joined with ", " in that order, skipping empty ones;
                // with only year "1999" and title "A" the text becomes "A (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String s6 = s + " (";
                    if (hasAlbum) {
                        s6 = s6 + s3;
                        if (hasArtist) {
                            s6 = s6 + ", " + s4;
                        }
                        if (hasYear) {
                            s6 = s6 + ", " + s5;
                        }
                    } else if (hasArtist) {
                        s6 = s6 + s4;
                        if (hasYear) {
                            s6 = s6 + ", " + s5;
                        }
                    } else if (hasYear) {
                        s6 = s6 + s5;
                    }
                    s = s6 + ")";
                }
                // Only remote items get the url appended after the titled text, separated by one
                // space.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + item.url;
                }
            } else {
                // With no title the url alone is used, remote or not, and no album, artist or year
                // is added.
                String s7 = item.url;
                if (s7 != null && s7.length() > 0) {
                    s = item.url;
                }
            }
        }
        // An empty result stays empty so callers can swap in the app title; anything else is
        // wrapped in the listening_to string, e.g. url "a.mp3" alone gives listening_to("a.mp3").
        return s.length() == 0 ? "" : getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a sound: checks external storage write permission and, when granted,
     * dispatches at once mapping request code 1, 2, 3 to sound type 1, 2, 4. Otherwise it asks,
     * maybe after a rationale dialog, and onRequestPermissionsResult finishes the job using the
     * stored pair. The ringtoneType argument is the list position from the context menu and
     * becomes setRingtone's position.
     */
    private void saveWithPermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives one listener to both buttons, so the button is
                        // told apart by which; anything other than OK abandons the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio273890.this.pendingRequestCode = -1;
                                Audio273890.this.pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is reused as the permission request code so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio273890.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio273890.this.pendingRequestCode);
                                break;
                            default:
                                Audio273890.this.pendingRequestCode = -1;
                                Audio273890.this.pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio273890.this.pendingRequestCode = -1;
                        Audio273890.this.pendingRingtoneType = -1;
                    }
                });
                            } else {
                // No rationale needed, so the system prompt is shown straight away with the same
                // request code.
                ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
            }
        } else {
            // permission already granted
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to setRingtone types 1, 2 and 4, the values
                // getTypeName accepts; any other code dispatches nothing.
                case 1:
                    setRingtone(ringtoneType, 1);
                    break;
                case 2:
                    setRingtone(ringtoneType, 2);
                    break;
                case 3:
                    setRingtone(ringtoneType, 4);
                    break;
            }
            // Cleared after a direct dispatch so onActivityResult cannot replay the same request.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to read "Audio273890_playlist.json" if it is no older than
     * maxAgeMillis; callers pass 0 to force a reload or 24*60*60*1000 = 86,400,000 ms for one day.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.action.LOAD",
                null,
                this,
                Audio273890_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273890_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Callback target of every info task: clears the pending item and task at once, then on the
     * handler removes the progress dialog, fills the trackInfo fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoItem = null;
        this.trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    Audio273890.this.removeDialog(3);
                    String s = System.getProperty("line.separator");
                    // TrackInfo2.empty() is compared by reference; it marks "no stream data" for a
                    // url already known to fail, and such items show only title and description.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // The stream's song title goes two line breaks below the item title,
                            // e.g. "Radio" and "Song" give "Radio", a blank line, then "Song".
                            Audio273890.this.trackInfoTitle = item.title + s + s + info.getSongTitle();
                        } else {
                            Audio273890.this.trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero online flag picks the online wording; the following lines add
                        // listener counts, peak, maximum and bitrate, one per line.
                        sb.append(info != null && info.online != 0 ? Audio273890.this.getString(R.string.metadata_status_online) : Audio273890.this.getString(R.string.metadata_status_offline));
                        sb.append(s);
                        sb.append(Audio273890.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)));
                        sb.append(s).append(Audio273890.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(s);
                        sb.append(Audio273890.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(s);
                        sb.append(Audio273890.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
                        Audio273890.this.trackInfoShoutcast = sb.toString();
                    } else {
                        Audio273890.this.trackInfoTitle = item.title;
                        Audio273890.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for info built here.
                    Audio273890.this.trackInfoArtist = "";
                    Audio273890.this.trackInfoAlbum = "";
                    Audio273890.this.trackInfoYear = "";
                    Audio273890.this.trackInfoDescription = item.description;
                    // A fresh result starts the description at the top; only a restored dialog
                    // reuses a saved offset.
                    Audio273890.this.trackInfoScrollY = 0;
                    Audio273890.this.showingTrackInfo = true;
                    Audio273890.this.showDialog(2);
                    Audio273890.this.hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the local list and the service's list, redraws the indicator, stores the
     * mode name as PLAYLIST_MODE and shows the optional toast; a null or empty message shows
     * nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or its order
                // differs from the local one after the local shuffle above; a list already in the
                // same order is left alone.
                boolean same = this.playlist == null ? true : !playlist.hasSameOrder(this.playlist);
                if (same) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE draws the indicator in normalColor to show it is on; SEQUENTIAL and any other value
     * reset the icon and use the dimmer tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in normalColor,
     * ALL_TRACKS the plain icon in normalColor, so icon and colour together tell the three modes
     * apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the service first, then the local list, then the indicator, and stores the name as
     * REPEAT_MODE; with no service or list those steps are skipped but the preference is still
     * written.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener handles both buttons and switches on which; the cancel listener covers the
     * back key and outside taps, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    private void updatePlayPauseButtons(boolean forceButtons) {
        // i is 1 only when forceButtons is true and the service holds this playlist; e.g. true
        // while the service plays another list still gives 0 and shows play.
        int i = (!forceButtons || !this.isServicePlayingPlaylist()) ? 0 : 1;
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (i != 0) {
                // Play and pause are exclusive: 8 is View.GONE and 0 is View.VISIBLE, so exactly
                // one of the two shows.
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (i != 0) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    // true when the cache service has a file for this url on disk
    private static boolean isCachedFile(Audio273890 audio, String url) {
        // The cache service's string value for the url is taken as a file path; with no bound
        // cache service or an empty url the answer is false without touching the disk.
        return audio.cacheService != null && url != null && url.length() > 0
                && new File(audio.cacheService.getStringValue(url)).exists();
    }

    /**
     * False for a null url, so a live item with no url never starts an HTML fetch.
     */
    private boolean hasNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Path used when WRITE_SETTINGS is not yet allowed: on OK it opens the system screen for this
     * package with request code 50, and onActivityResult re-checks and resumes with the stored
     * pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio273890.this.pendingRequestCode = -1;
                        Audio273890.this.pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        i.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                        Audio273890.this.startActivityForResult(i, 50);
                        break;
                    default:
                        Audio273890.this.pendingRequestCode = -1;
                        Audio273890.this.pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio273890.this.pendingRequestCode = -1;
                Audio273890.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands the service a freshly loaded list while keeping the track it is on. If the service
     * holds a different list (not identical and not matching), it returns early and the service
     * keeps its own list.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before comparing lists; the service's list is then compared by
                // identity-like equality and by content match.
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the current item is looked up in the new list,
                    // first as an item, then by url, giving -1 when it is absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range is not applied, so the new list keeps its own
                    // current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, including when it
                // was equal to the local one and no index mapping was done.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            // Reaches here when the service had no list or an equal or matching one; queueIndex is
            // reset to 0 whenever a list is handed over, as in every other handover here.
            this.audioService.queueIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.lastToast == null) {
                // Created once with empty text; later calls just replace the text and show it
                // again.
                this.lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.lastToast != null) {
                this.lastToast.setText(message);
                this.lastToast.show();
            }
        }
    }

    private void applyToolbarColors(int normalColor) {
        int themeId;
        int tint;
        // -1 means derive normalColor from the toolbar_theme attribute's primary colour; if that
        // attribute is missing the previous normalColor stays.
        if (normalColor == -1) {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.normalColor = normalColor;
        }
        tint = this.normalColor;
        // tintColor is an inactive variant of normalColor under the toolbar theme, or equal to
        // normalColor when the theme attribute is missing.
        int themeId2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId2 != 0) {
            tint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId2), this.normalColor);
        }
        this.tintColor = tint;
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are painted with tintColor here regardless of mode, which is why
        // onToolbarSwatchReady calls the indicator updates right after.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for type 1, that the device has telephony; then hands
     * item, folder and type to SetRingtoneService. Each failed check shows a long toast (duration
     * 1 is LENGTH_LONG) and stops.
     */
    private void setRingtone(int position, int type) {
        int num = 1;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                boolean valid = this.playlist.isValidIndex(position);
                AudioItem audioItem = valid ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // getTypeName throws for any type other than 1, 2 or 4, so this message
                        // can only be built for those.
                        Toast.makeText(this, getString (R.string.unable_to_set_live_stream, getTypeName(type)), num).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, num).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, num).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, num).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), num).show();
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the position current locally, takes the item from the adapter, hands the list to the
     * service and sends its play action with TRACK_INDEX. Nothing is sent when the adapter has no
     * item or the service is not bound, yet the local current index has already moved.
     */
    private void playTrack(int position) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar read the service's now-playing
            // text afresh.
            this.trackTitleView = null;
            // If not yet bound, the play intent is reused to bind (flag 1 is BIND_AUTO_CREATE) and
            // onServiceConnected refreshes the seek bar; otherwise it is refreshed now.
            if (!this.serviceBound) {
                this.bindingPending = true;
                bindService(intent, this.playerConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event", the lowercased activity type plus "_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps setRingtone's type codes to their display names: 1 ringtone, 2 notification sound, 4
     * alarm sound; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setTrackTitle(String description) {
        // Stored before the view lookup so the text survives even when the title view is not there
        // yet.
        this.statusText = description;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(description);
        }
    }

    /**
     * Rebuilds the list from the track resource arrays through the playlist manager. A seed
     * playlist with the storage key, stored shuffle and repeat modes and owner class is handed
     * over statically, then EXPAND is started with the array ids, the filename and
     * SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED, which hides the refresh
     * progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio273890_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273890/playlist_757509_710560_273890";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio273890_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273890_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273890_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273890_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273890_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273890_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, then scrolls to the saved
     * listIndex (default 0) from this activity's private preferences.
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273890);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sp = getPreferences(Activity.MODE_PRIVATE);
            if (sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.needsRefresh && this.playlist != null && this.audioService != null) {
                boolean b = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||: a stopped service always restarts at track 0, a paused
                // one only when it holds a different list, and a playing one never.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !b) {
                    this.playTrack(0);
                }
                this.needsRefresh = false;
            }
        }
    }

    /**
     * Reads the stored name with OFF as default; valueOf throws on an unknown name and never
     * returns null, so the fallbacks below run only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Activity.MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Activity.MODE_PRIVATE);
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, which refreshList scrolls back to, plus the playback
     * state and current track; does nothing before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, e.g. one tall row filling the screen, so 0 is
            // saved instead.
            if (firstCompletelyVisibleIndex == -1) {
                firstCompletelyVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                 SharedPreferences.Editor editor = preferences.edit();
                 if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service is bound and its list matches this one, whatever its playback state;
     * playing, paused and stopped all count.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no run-time WRITE_SETTINGS check, so it counts as allowed.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On connect: take the service from the binder, refresh the seek bar, start the time blinker
     * if paused, then reconcile lists. An empty service list receives this one; a matching one
     * replaces this one in the activity and the adapter so both share one list object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio273890.this.playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio273890.this.playlist.matches(playlist)) {
                    Audio273890.this.playlist = playlist;
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Indicators are redrawn from stored preferences now that the service's list may have
            // replaced the local one.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // switchCache must run before the sync task, which reads cache records for the
            // playlist urls.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio273890_cache.dat");
            startCacheSync();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheBinding is dropped together with the flag.
            cacheBinding = null;
        }
    };

    /**
     * Flips the current-time label between visible and invisible on each tick to signal pause; the
     * receiver stops it and forces the label visible on any other state.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn ? true : false;
            }
        }
    });
    /**
     * Reads the service position about once a second and reschedules itself only while the service
     * is playing, so it stops on its own after pause or stop; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up afresh on every call because onStop clears it. It is enabled only when
     * the service holds this playlist; then max, position and both time labels come from the
     * service, or "0:00" where it reports -1.
     */
    private void updateSeekBar() {
        this.progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && Audio273890.this.isServicePlayingPlaylist()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The title is filled here only when the view is not cached, i.e. after
                    // playTrack or onStop dropped it.
                    if (trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.progressBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int dur = this.audioService.getDuration();
                    if (dur != -1) {
                        this.setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }
                // Only user drags seek, and only if the service still holds this list at drag
                // time; the label follows the thumb either way.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio273890.this.audioService != null) {
                            if (Audio273890.this.isServicePlayingPlaylist()) {
                                Audio273890.this.audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                 this.progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current list to the manager statically, then starts SAVE to
     * "Audio273890_playlist.json"; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
     * reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.action.SAVE", null, this, Audio273890_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273890_playlist.json");
        Audio273890_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }


    /**
     * Background pass that makes cache records agree with the playlist and with what the service
     * is doing, returning whether any record changed so onPostExecute can redraw the list. It
     * reads the activity through the audio field, which startCacheSync sets before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273890 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.audio.playlist;
            AudioService audioService = this.audio.audioService;
            boolean changed = false;
            if (playlist != null && this.audio.cacheService != null) {
                // With the cache unavailable every cached flag is cleared, since cachedFile is
                // then false for each url.
                boolean expiryOn = CacheSettings.isCacheAvailable();
                boolean queueOn = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean sameAsPlaylistService = playlist.matches(audioService.getPlaylist());
                    // When the service holds another list, the empty item stands in for current,
                    // and sameAsPlaylistService stays false so no row is treated as current.
                    AudioItem currentItem = sameAsPlaylistService ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameAsCurrent = item.matches(currentItem);
                            if (this.audio.cacheService.contains(url)) {
                                CacheItem cacheItem = this.audio.cacheService.getItem(url);
                                // A record marked cached loses the mark when its file is gone or
                                // the cache is unavailable.
                                if (cacheItem.cached) {
                                    boolean cachedFile = expiryOn && Audio273890.isCachedFile(this.audio, url);
                                    if (!cachedFile) {
                                        this.audio.cacheService.putBoolean(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are restarted only with auto-download on, and
                                // only for remote items that are not live.
                                if (queueOn && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        this.audio.cacheService.download(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsPlaylistService || !sameAsCurrent) {
                                        this.audio.cacheService.putType(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's state is written from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service writes
                            // nothing.
                            if (sameAsPlaylistService && sameAsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.audio.cacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.audio.cacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    this.audio.cacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-file check runs.
                    int size2 = playlist.size();
                    for (int j = 0; j < size2 && !this.isCancelled(); j++) {
                        AudioItem item2 = playlist.getItem(j);
                        if (item2 != null) {
                            String url2 = item2.url;
                            if (this.audio.cacheService.contains(url2)) {
                                CacheItem cacheItem2 = this.audio.cacheService.getItem(url2);
                                if (cacheItem2.cached) {
                                    boolean cachedFile2 = expiryOn && Audio273890.isCachedFile(this.audio, url2);
                                    if (!cachedFile2) {
                                        this.audio.cacheService.putBoolean(url2, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = this.audio.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled pass or one that changed nothing leaves the list as drawn.
            if (!this.isCancelled() && changed) {
                RecyclerView.Adapter adapter;
                if (this.audio.recyclerView != null && (adapter = this.audio.recyclerView.getAdapter()) != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            Audio273890.analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position;
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone for type
            // 1.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273890_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used for the system write-settings screen; its result code is ignored and
        // canWriteSettings is checked instead.
        if (requestCode == 50) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    // Resumes the flow at the storage-permission step with the stored code and
                    // position; when not allowed the request is dropped.
                    this.saveWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local list to the service and starts the current local index, or 0
            // with no list, with PLAYER_TYPE 0; with no bound service nothing happens.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.queueIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio273890.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service holds this list it steps itself; otherwise only the local cursor
                // moves and the rows redraw, and with no list a toast is shown.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                       adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                       adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, e.g. two taps from OFF
                // reach ALL_TRACKS.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the row position set in onCreateTrackMenu; -1 means the entry is not a
        // track action and goes to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                // An item with no title and no url yields empty text, so the share
                                // falls back to the app's title.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppTitles.getTitle(this, this.sourceType));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", description);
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
                case 1:
                    if (this.ringtoneEnabled) {
                        // Sound entries first need WRITE_SETTINGS; when allowed the
                        // storage-permission step runs, otherwise the write-settings screen is
                        // offered first. Codes 1, 2, 3 later become types 1, 2, 4.
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            this.saveWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            this.saveWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        boolean allowed = canWriteSettings();
                        if (allowed) {
                            this.saveWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 6: // track info
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLive();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads trackInfoItem to choose and start the info task.
                            this.trackInfoItem = item2;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Downloads apply only to remote, non-live items; with a bound cache
                        // service it is called directly, otherwise a DOWNLOAD intent starts the
                        // service. Group 11 asks for autoplay, group 12 does not.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Audio273890.analyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; with none, nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop apply only when the chosen row is the current item of the
                        // list the service holds.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.queueIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.queueIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean current = false;
                        // For the current row the service seeks to 0 and the cache entry for its
                        // url gets 0; for any other row only the entry is reset, which needs a
                        // bound cache service. The rows redraw when either happened.
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            current = true;
                            this.audioService.queueIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.putInt(this.playlist.getUri(position), 0);
                            }
                        } else if (this.cacheService != null) {
                            current = true;
                            this.cacheService.putInt(this.playlist.getUri(position), 0);
                        }
                        if (current) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 14:
                    this.playTrack(position);
                    Audio273890.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(position);
                    Audio273890.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass is expected to have set the content view, since the lookups below rely on
        // it.
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio273890_activity_title);
        // Inflates the music controls into the stub, hiding the stub if nothing came back, before
        // the control buttons are looked up.
        ViewStub inflater = (ViewStub)findViewById(R.id.music_controls);
        if (inflater != null) {
            inflater.setLayoutResource(R.layout.music_controls);
            inflater.setInflatedId(-1);
            View inflated = inflater.inflate();
            if (inflated == null) {
                inflater.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler: it is used without a null check here and in
        // playTrack, onClick and the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // Keys must match onSaveInstanceState, including the "LastBad7Html" spelling.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.pendingProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // If the manager is idle, an expandable list is loaded from its saved file, or a plain
        // list is built at once from the resource arrays. If it is busy, its broadcast will
        // deliver the list later and only the flags and refresh progress are set here.
        if (!Audio273890_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273890_track_types, R.array.Audio273890_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a restored track info request forces a fresh load
                long maxAgeMillis = (this.showingTrackInfo || this.trackInfoItem != null) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273890/playlist_757509_710560_273890";
                expander = expander.withResources(this,
                                                  R.array.Audio273890_track_files,
                                                  R.array.Audio273890_track_titles,
                                                  R.array.Audio273890_track_descriptions,
                                                  R.array.Audio273890_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                this.refreshList();
            }
        } else {
            // A restored instance already has these flags from the bundle, so they are computed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273890_track_types, R.array.Audio273890_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio273890_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take colours from the toolbar theme; onToolbarSwatchReady
        // may later replace them.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; dialog 3 is the progress shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog clears the flag so it is not re-shown after
                        // recreation.
                        Audio273890.this.showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio273890.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running task and removes the dialog so a later
                        // showDialog(3) builds a fresh one; with no task it just closes.
                        if (Audio273890.this.trackInfoTask != null) {
                            Audio273890.this.trackInfoTask.cancel(true);
                            Audio273890.this.trackInfoTask = null;
                            Audio273890.this.trackInfoItem = null;
                            Audio273890.this.removeDialog(3);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Now that the refresh item exists, a progress request made earlier is applied.
            if (this.pendingProgress) {
                showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task still running is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before re-expanding so the reloaded list returns to
                // the same rows.
                this.savePreferences();
                this.expandPlaylist();
                Audio273890.analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;


            case R.id.share:
                String text = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the url of a remote current item; e.g. "Song" with url "u" gives
                // listening_to("Song") followed by " u". Without a track it describes the local
                // current item, and empty text falls back to the app title.
                if (this.audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0
                            && !s.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, s);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + item2.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, sourceType));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so they are also passed to the
                // superclass.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshList can restore the scroll position later.
        this.savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Title falls back to track_has_no_title; the artist, album, year, trackInfoShoutcast
            // and description sections each show heading, divider and text only when their value
            // is non-empty, and hide all three otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        view.setText(this.trackInfoTitle);
                    } else {
                        view.setText(this.getString(R.string.track_has_no_title));
                    }
                }


                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }


                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }


                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(this.trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // now would be clamped to the old height.
                            scroll.post(new Runnable() {
                                public final void run() {
                                    scroll.scrollTo(0, Audio273890.this.trackInfoScrollY);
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live items fetch stream HTML unless the url is the last one that failed, in
                // which case empty info is shown at once; other items read asset metadata or
                // remote data.
                if (item.type.isLive()) {
                    if (this.hasNewHtml(item.url)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 result) {
                                // A null result marks the url bad, so the next request for it
                                // skips the fetch.
                                if (result == null) {
                                    Audio273890.this.lastBadHtml = item.url;
                                }
                                Audio273890.this.showTrackInfo(item, (TrackInfo2) result);
                            }
                        };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.url });
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 result) {
                            Audio273890.this.showTrackInfo(item, (TrackInfo2) result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask loader = new AssetMetadataTask(callback);
                        this.trackInfoTask = loader;
                        try {
                            String itemUrl = item.url;
                            AssetFileDescriptor afd;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                // The playlist folder prefixes the asset name, e.g. folder "music"
                                // and url "a.mp3" give "music/a.mp3"; an empty or missing folder
                                // uses the url alone.
                                path = path + "/" + itemUrl;
                            } else {
                                path = itemUrl;
                            }
                            afd = this.getAssets().openFd(path);
                            loader.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // If the asset cannot be opened the request is dropped and the
                            // progress dialog removed on the handler, after showDialog has
                            // returned.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        Audio273890.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteLoader = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = remoteLoader;
                        remoteLoader.execute(new String[] { item.url });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public final void run() {
                        Audio273890.this.removeDialog(3);
                    }
                });
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
       // Checks the submenu entries that match the stored shuffle and repeat modes each time the
       // menu opens.
       MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
       if (shuffleMenu != null) {
           SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
           if (shuffleSubMenu != null) {
               Playlist.ShuffleMode mode = this.getShuffleMode();
               MenuItem shuffleItem = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
               if (shuffleItem != null) {
                   shuffleItem.setChecked(true);
               }
           }
       }
       MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
       if (repeatMenu != null) {
           SubMenu repeatSubMenu = repeatMenu.getSubMenu();
           if (repeatSubMenu != null) {
               Playlist.RepeatMode mode = this.getRepeatMode();
               int itemId;
               switch (mode) {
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
               }
               MenuItem repeatItem = repeatSubMenu.findItem(itemId);
               if (repeatItem != null) {
                   repeatItem.setChecked(true);
               }
           }
       }
       return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request code maps to its sound type as in saveWithPermission; a denied or empty
        // result does nothing, and the pending pair is cleared afterwards for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(this.pendingRingtoneType, 1);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(this.pendingRingtoneType, 2);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(this.pendingRingtoneType, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: status EXPANDED re-runs the expansion, SAVED
        // reloads the file if at most one day (86,400,000 ms) old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273890_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that the instance is being retained across recreation; onPause clears the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the key is not written and restore uses 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.pendingProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start; bindingPending blocks a second bind before
        // the connection arrives.
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            Intent intent2 = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
            intent2.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent2, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The bind's return value is kept so onStop unbinds only a bind that was accepted.
            this.cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already present; onStop unregisters and nulls
        // all three, keeping registration paired with this start.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the bar now in case the service is already bound; otherwise onServiceConnected
        // does it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding, which would write
        // it anyway.
        if (this.playlistExpandable && !Audio273890_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
        // The blinker may have left the time label hidden, so it is forced visible.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        if (this.serviceBound || this.bindingPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up and refills the title.
        this.trackTitleView = null;
        this.progressBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 means no vibrant colour; otherwise it becomes the music controls' background.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(mutedColor);
        // Redrawn after applyToolbarColors because that paints both indicators with tintColor
        // whatever the mode.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields through this reference, so it must be set before
        // execute.
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

    /**
     * Shows progress on the refresh item if it exists; otherwise records the request in
     * pendingProgress for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.pendingProgress = false;
        }
        else {
            this.pendingProgress = true;
        }
    }

    /**
     * Collapses the progress and clears any pending request, so a late menu creation does not show
     * it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.pendingProgress = false;
    }

    /**
     * Acts only while the service holds this playlist; broadcasts about any other list are
     * ignored.
     */
    final public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean servicePlaying = isServicePlayingPlaylist();
            int position;

            if (servicePlaying) {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    // A missing or unknown STATE extra makes valueOf throw.
                    AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);

                    switch (stateEnum) {
                        case Stopped:
                            if (progressBar == null) {
                                progressBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // True here shows pause because the service holds this list, checked
                            // above.
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // After any state change the rows redraw and the cache records are re-synced
                    // with the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                } else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String description = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    if (description == null || description.length() == 0) {
                        description = getString(R.string.no_track);
                    } else {
                        // Non-empty text arriving while stopped blanks the title, unless it
                        // already shows no_track.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            description = "";
                        }
                    }
                    setTrackTitle(description);
                } else if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    final public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * causes any action.
     */
    final public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(android.content.Context context, Intent intent) {
             String action = intent.getAction();
             if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
                 // Do nothing
             }
             else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action)) {
                 // Do nothing
             }
        }
     }

    final public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old list before it is replaced: the service gets the new
                // list later only if it had none or held a matching one.
                boolean audioServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio273890_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The loaded list takes the stored modes, so a saved file cannot override the
                    // user's shuffle and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back through the manager right after installing it.
                    savePlaylist();
                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED but without saving, which the EXPAND request
                // already asked the manager to do.
                boolean audioServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio273890_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // Progress is hidden even when the manager returned no list.
                hideRefreshAction();
            } else if (!"com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app757509.Audio273890.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the refresh progress; other statuses change
                // nothing, and an unknown name makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusName != null) {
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


}
