/*
 * Runs a music-player screen for one fixed set of tracks. The playlist is built straight from
 * resource arrays, or Audio273886_PlaylistManager loads, expands and saves it as JSON; it is shown
 * in a RecyclerView and played by an AudioService that is bound in onStart and driven through
 * start intents. Playback changes come back as broadcasts to AudioServiceReceiver, which updates
 * the seek bar, title, play/pause buttons and a blinking time label, while CacheSyncTask copies
 * the service's state into per-URL records of a bound AudioCacheService. The activity's playlist
 * field and the service's playlist are kept in step by onServiceConnected, attachPlaylist and
 * PlaylistManagerReceiver, and the shuffle and repeat modes persist in shared preferences.
 * Context-menu actions set a track as a sound after a write-settings then storage permission
 * chain, share it, manage its cache entry, or fetch its track information into a dialog.
 */
package com.mivorio.dev710560.app757509;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is the click listener for the transport and mode buttons, and it receives row
 * clicks and context-menu creation from PlaylistAdapter, so one instance owns both the controls
 * and the list callbacks.
 */
public class Audio273886
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable passes it this
   * activity and the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Null until playbackConnection connects and again after onDestroy, so almost every use below
   * checks it first; onServiceDisconnected clears only serviceBound, not this reference.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from bindService's return value in onStart and again by cacheConnection; onStop unbinds
   * the cache connection only while it is true, so it also guards against unbinding twice.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Holds the single sync task that is running; startCacheSync cancels it before replacing it and
   * onStop cancels and drops it.
   */
  private Audio273886.CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by
   * onPrepareDialog after the description is laid out.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written by applyTrackInfo or the tag listener in onPrepareDialog,
   * read by onPrepareDialog for dialog 2, and saved in the instance state so a recreated activity
   * can rebuild the dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose information is being fetched; onContextItemSelected sets it before showDialog(3),
   * onPrepareDialog reads it, and it is saved as "GettingTrackInfo" so a fetch interrupted by
   * recreation can be restarted.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
   * showTrackInfo and the tag listener clear it when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL of the live stream whose status fetch last returned null; hasNewHtml skips refetching it.
   * Volatile, so a write from any thread is visible to the UI thread that reads it.
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable says the track arrays need the manager service; then the
   * playlist is loaded, expanded and saved through broadcasts and onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next bind or list refresh starts track 0 and clears the flag; onCreate resets
   * it to false.
   */
  private boolean refreshPending;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The options-menu refresh item whose action view shows progress; null before the menu exists or
   * when the refresh action is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show refresh progress made before the menu existed; onCreateOptionsMenu
   * honours it once refreshMenuItem is found, and it is kept across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true only for
   * expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be open; the dialog's OK and cancel listeners
   * clear it, and it is saved so the dialog can be shown again after recreation.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist; onServiceConnected can replace it with the service's own instance
   * when the two match, so both sides may share one object.
   */
  private Playlist playlist;
  private CacheSession cacheListener;
  private SeekBar seekBar;
  /**
   * These view references are found lazily on first use; onStop nulls titleView and seekBar so
   * they are found again in the next layout.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Resource id handed to AppTitles.getTitle for the fallback share text; -1 is passed through as
   * is.
   */
  int shareAppNameResId = -1;
  /**
   * Together with pendingRingtoneType, carries a sound request across the permission dialogs and
   * the write-settings screen; -1 in either means nothing is pending.
   */
  private int permissionRequestCode = -1;
  /**
   * Despite its name, holds the playlist position of the track to set, not a sound type.
   */
  private int pendingRingtoneType = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queueing another toast.
   */
  private Toast toast = null;
  /**
   * Both colours are overwritten by applyColorTheme, which onCreate calls before the controls are
   * shown.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true only between onServiceConnected and disconnection or onStop;
   * serviceBindRequested marks a bindService call still waiting for its callback, so onStart and
   * playTrackAt do not bind twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * The three sound options are off and sharing is on, so onCreateTrackMenu and
   * onContextItemSelected offer only share and track info unless these flags change.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  private boolean blinkOn = false;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that builds
   * the activity; dialog changes from fetch results are posted through it.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation of the default display, recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Handles the playback service binding, reconciling the activity's playlist with whatever the
   * service already holds.
   */
  private ServiceConnection playbackConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder whose serviceRef yields the service instance, so the
      // activity calls it directly instead of through intents.
      Audio273886.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio273886.this.serviceBound = true;
      // Refreshes the seek bar, times and buttons at once, because broadcasts sent before the
      // receiver saw this service do not replay.
      Audio273886.this.updateSeekBar();
      if (Audio273886.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking(Audio273886.this);
      }
      if ((Audio273886.this.playlist != null) && (Audio273886.this.audioService != null))
      {
        Playlist servicePlaylist = Audio273886.this.audioService.getPlaylist();
        // A service that already holds a non-empty playlist is only adopted when it matches ours;
        // a non-matching one keeps playing untouched.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio273886.this.playlist.matches(servicePlaylist))
          {
            // Adopting the service's instance keeps its current index and state; auto-play is
            // turned off so the change alone starts nothing.
            Audio273886.this.playlist = servicePlaylist;
            Audio273886.this.audioService.queueIndex = 0;
            Audio273886.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio273886.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // With no playlist or an empty one in the service, ours is handed over, positioned at
          // queue index 0 without auto-play.
          Audio273886.this.audioService.setPlaylist(Audio273886.this.playlist);
          Audio273886.this.audioService.queueIndex = 0;
          Audio273886.this.audioService.setAutoPlay(false);
        }
        // A refresh requested before the service was bound starts the first track now, once.
        if (Audio273886.this.refreshPending)
        {
          Audio273886.this.playTrackAt(0);
          Audio273886.this.refreshPending = false;
        }
      }
      // Mode icons come from the saved preferences, not from the adopted playlist.
      updateModeIndicators(Audio273886.this);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last value, and callers that test
      // isPlayingCurrentPlaylist still reach it.
      Audio273886.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The cache file is switched before the first sync, so CacheSyncTask reads records kept for
      // this screen.
      Audio273886.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio273886.this.cacheBound = true;
      Audio273886.this.cacheService.switchCache("Audio273886_cache.dat");
      Audio273886.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio273886.this.cacheBound = false;
      // cacheService is not cleared here, only the bound flag and listener.
      Audio273886.this.cacheListener = null;
    }
  };
  // Toggles the current time label on and off while playback is paused.
  private Blinker blinkTask = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio273886.this.currentTimeView != null)
      {
        // Visibility 4 (INVISIBLE) keeps the label's space, so the seek bar and total time do not
        // shift while it blinks; 0 is VISIBLE.
        if (Audio273886.this.blinkOn) {
          Audio273886.this.currentTimeView.setVisibility(0);
        } else {
          Audio273886.this.currentTimeView.setVisibility(4);
        }
        Audio273886.this.blinkOn = !Audio273886.this.blinkOn;
      }
    }
  });
  /**
   * Polls the service once a second and moves the seek bar and current time.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio273886.this.audioService != null) && (Audio273886.this.seekBar != null))
      {
        int position = Audio273886.this.audioService.getPosition();
        // The service reports -1 when it has no position; the bar gets that value and the label
        // shows 0:00.
        if (position != -1)
        {
          Audio273886.this.seekBar.setProgress(position);
          Audio273886.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          Audio273886.this.seekBar.setProgress(position);
          Audio273886.this.setCurrentTimeText("0:00");
        }
        // Reschedules itself only while the service is playing, so a pause or stop ends the loop;
        // updateSeekBar and the Playing broadcast start it again.
        if (Audio273886.this.audioService.isPlaying()) {
          Audio273886.this.seekBar.postDelayed(Audio273886.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for a track. With a title, any non-empty artist, album and year follow
   * in parentheses, separated by commas. For example, title Song, artist Band, album Live and no
   * year give Song (Band, Live). Without a title only the URL is used and the details are dropped.
   * A null item yields an empty string. A non-empty result goes through the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text;
    if (item != null)
    {
      text = item.title;
      if ((text != null) && (text.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          // With title Song and only album Live set, this builds Song ( then Live then ), giving
          // Song (Live); artist and album alone give Song (Band, Live).
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          text = details + ")";
        }
        // For remote items the URL follows the details after a space, so a shared message carries
        // both the description and the stream address.
        if (item.isRemote())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.url;
        }
      }
      else
      {
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          text = item.url;
        } else {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }
    // Empty text stays empty, which lets callers substitute the app title; otherwise the text is
    // formatted into the listening_to string.
    return text.length() == 0 ? "" : getString(R.string.listening_to, text);
  }

  /**
   * Second step of setting a sound: records the request, then either sets the sound at once when
   * WRITE_EXTERNAL_STORAGE is already granted (0 is PERMISSION_GRANTED) or asks for it.
   * requestCode is the context-menu group, 1 ringtone, 2 notification, 3 alarm, and the permission
   * result returns with that same code to onRequestPermissionsResult.
   */
  private void requestStorageAndSet(int requestCode, int itemIndex)
  {
    this.permissionRequestCode = requestCode;
    this.pendingRingtoneType = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // showConfirmDialog passes this listener to both buttons, so which tells them apart:
            // -1 is the positive (OK) button and -2 the negative (Cancel) one.
            switch (which)
            {
            case -2:
              Audio273886.this.permissionRequestCode = -1;
              Audio273886.this.pendingRingtoneType = -1;
              break;
            case -1:
              // Uses the stored code rather than requestCode, so the reply still maps to the group
              // the user chose.
              ActivityCompat.requestPermissions(Audio273886.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio273886.this.permissionRequestCode);
              break;
            default:
              Audio273886.this.permissionRequestCode = -1;
              Audio273886.this.pendingRingtoneType = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio273886.this.permissionRequestCode = -1;
            Audio273886.this.pendingRingtoneType = -1;
          }
        });
      }
      else
      {
        // Without a rationale to show, the system dialog is requested directly.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // Request codes map to sound types 1, 2 and 4, the values getSoundTypeName knows; for
      // example group 3, alarm, becomes setAsSound(position, 4).
      switch (requestCode)
      {
      case 1:
        setAsSound(itemIndex, 1);
        break;
      case 2:
        setAsSound(itemIndex, 2);
        break;
      case 3:
        setAsSound(itemIndex, 4);
        break;
      default:
        break;
      }
      // Clearing both marks the request as finished, so a later write-settings result cannot
      // resend it.
      this.permissionRequestCode = -1;
      this.pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis as its age
   * limit; onCreate passes one day (86400000 ms) or 0 while track info is shown or restored. The
   * reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.action.LOAD", null, this, Audio273886_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273886_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the dialog fields from a live-stream status fetch: with real info the title gains the
   * song title after a blank line and the status block lists online state, listeners and bitrate;
   * otherwise only the item title is used. Artist, album and year are cleared in both cases, as
   * stream status carries none.
   */
  private static void applyTrackInfo(Audio273886 audio, AudioItem item, TrackInfo2 info)
  {
    // info is compared by reference with the instance TrackInfo2.empty() returns; null also takes
    // the plain branch.
    if ((info != null) && (info != TrackInfo2.empty()))
    {
      String lineBreak = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        audio.trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
      } else {
        audio.trackInfoTitle = item.title;
      }
      audio.trackInfoShoutcast = new StringBuilder()
        .append(info.online != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline))
        .append(lineBreak)
        .append(audio.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
        .append(lineBreak)
        .append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(lineBreak)
        .append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(lineBreak)
        .append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    }
    else
    {
      audio.trackInfoTitle = item.title;
      audio.trackInfoShoutcast = "";
    }
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoDescription = item.description;
  }

  /**
   * Called from the fetch listener; it drops the task references at once, then posts the dialog
   * work to handler so it runs after the current callback returns: the progress dialog 3 is
   * removed before the info dialog 2 is shown.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio273886.this.removeDialog(3);
          applyTrackInfo(Audio273886.this, item, info);
          Audio273886.this.trackInfoScrollY = 0;
          Audio273886.this.showingTrackInfo = true;
          Audio273886.this.showDialog(2);
          Audio273886.this.hasNewHtml(item.url);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
   * other mode restore the shuffle icon and use the inactive colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (mode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies a shuffle mode to both the activity's playlist and the service's, updates the icon,
   * persists the mode under PLAYLIST_MODE and shows message when it is non-empty.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // When the service shares our playlist or already has its order, hasSameOrder is true and it
      // is not shuffled a second time, so both sides keep the same order; with no local playlist
      // it is always shuffled.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // The mode goes to a preferences file shared by name, which getShuffleMode reads; commit
    // writes synchronously before the toast appears.
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK switches to the repeat-one
   * icon and ALL_TRACKS to the plain icon, both in the active colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (mode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Pushes the repeat mode to the service and the local playlist, updates the icon, persists it
   * under REPEAT_MODE and shows message when it is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * One click listener serves both OK and Cancel, and cancelListener handles back presses and
   * touches outside, so callers reset their pending state in both places.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Pause is shown only when playing is true and the service is playing this screen's playlist;
   * otherwise play is shown. Exactly one of the two stays visible, 8 being GONE and 0 VISIBLE.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause) {
        this.pauseButton.setVisibility(0);
      } else {
        this.pauseButton.setVisibility(8);
      }
    }
  }

  /**
   * Treats the string the cache service keeps for url as a file path and checks that the file
   * exists; false without a cache service or with a null or empty url.
   */
  private static boolean isCachedOnDisk(Audio273886 audio, String url)
  {
    return (audio.cacheService != null) && (url != null) && (url.length() > 0) && (new File(audio.cacheService.getStringValue(url)).exists());
  }

  /**
   * True for a non-null url that is not the last one whose status fetch failed; while lastBadHtml
   * is null any non-null url passes.
   */
  private boolean hasNewHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  /**
   * First step of setting a sound when the app cannot yet write system settings: explains why, and
   * on OK opens the system write-settings screen for this package with request code 50, which
   * onActivityResult handles by continuing to requestStorageAndSet.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex)
  {
    this.permissionRequestCode = requestCode;
    this.pendingRingtoneType = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2:
          Audio273886.this.permissionRequestCode = -1;
          Audio273886.this.pendingRingtoneType = -1;
          break;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
          Audio273886.this.startActivityForResult(intent, 50);
          break;
        default:
          Audio273886.this.permissionRequestCode = -1;
          Audio273886.this.pendingRingtoneType = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio273886.this.permissionRequestCode = -1;
        Audio273886.this.pendingRingtoneType = -1;
      }
    });
  }

  // Starts a new cache sync task in place of a running one.
  private void startCacheSync()
  {
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
    }
    this.cacheSyncTask = new CacheSyncTask();
    // The task reads everything through this reference, so it must be set before execute.
    this.cacheSyncTask.activity = this;
    this.cacheSyncTask.execute();
  }

  // Hands the loaded playlist to the service, keeping the current track if the service already plays it.
  private static void attachPlaylist(Audio273886 audio, Playlist playlist)
  {
    if ((audio.audioService != null) && (playlist != null))
    {
      Playlist servicePlaylist = audio.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Runs before the comparisons and before the service gets a playlist.
        Playlist.reset();
        // If the service's playlist is neither our previous playlist nor a match for the new one,
        // the service keeps playing something else and is left alone.
        if (!servicePlaylist.isEqualTo((Object)audio.playlist))
        {
          if (!servicePlaylist.matches(playlist)) {
            return;
          }
          // The service's saved index is reused only while it still points at the item the service
          // is playing; otherwise the item is looked up in the new playlist, first by item and
          // then by URL.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())))
          {
            AudioItem currentItem = audio.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          // isValidIndex rejects -1 and out-of-range values, so a miss leaves the new playlist's own
          // index in place.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state, so the list shows the same state as
        // the service.
        playlist.playbackState = audio.audioService.getPlaybackState();
      }
      // Reached with no service playlist, an identical old one, or a matching one; each case hands
      // the new playlist over at queue index 0.
      audio.audioService.setPlaylist(playlist);
      audio.audioService.queueIndex = 0;
    }
  }

  /**
   * Null or empty messages are ignored; one toast is built on first use and its text replaced
   * later, and 0 is Toast.LENGTH_SHORT.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Colours the transport controls: -1 takes the primary colour of the toolbar theme, any other
   * value is used as is. The inactive colour is derived from the active one through that theme;
   * shuffle and repeat start inactive, and updateModeIndicators retints them for the current
   * modes.
   */
  private void applyColorTheme(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.activeColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.activeColor);
    }
  }

  /**
   * Final step of setting a sound: it needs mounted external storage, a playlist and a valid item,
   * and refuses live streams and ringtones on devices without telephony, each with a long toast (1
   * is LENGTH_LONG). Otherwise it starts SetRingtoneService with the item, playlist folder and
   * sound type; the service reports back through broadcasts.
   */
  private void setAsSound(int itemIndex, int soundType)
  {
    // "mounted" is Environment.MEDIA_MOUNTED, the state in which the storage is readable and
    // writable.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLive())
          {
            // getSoundTypeName throws for types other than 1, 2 and 4, so only the values mapped
            // by the permission steps may reach here.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 1).show();
          }
          else if ((!hasTelephony()) && (soundType == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 1).show();
    }
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Plays the track at index through the service: the adapter must have an item there and the
   * service must be known. The activity's playlist and index are handed over and the service's
   * play action is started with the index; titleView is cleared so updateSeekBar reloads the
   * now-playing title. If not yet bound it binds with the same intent (1 is BIND_AUTO_CREATE);
   * otherwise the controls are refreshed now.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      // The index is set before the adapter check, so the list's current item moves even when
      // nothing can play.
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.queueIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
      startService(intent);
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(intent, this.playbackConnection, 1);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventTag()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType)
  {
    String name;
    switch (soundType)
    {
    case 1:
      name = getString(R.string.ringtone);
      break;
    case 2:
      name = getString(R.string.notification_sound);
      break;
    case 4:
      name = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  /**
   * Also keeps the text in statusText, which is saved with the instance state and compared with
   * the no_track string by the receivers.
   */
  private void setTitleText(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }

  /**
   * Rebuilds the playlist from the resource arrays through the manager service: an empty playlist
   * with its storage key, saved modes and owner class is placed in the manager's static slot, then
   * the four array ids are sent. The manager saves the result and announces PLAYLIST_EXPANDED,
   * while the refresh item shows progress in the meantime.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273886_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.storageKey = "Audio273886/playlist_757509_710560_273886";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio273886_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273886_track_files);
    intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273886_track_titles);
    intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273886_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273886_track_types);
    intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273886_playlist.json");
    intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to the
   * row saved as listIndex in this activity's own preferences.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView != null)
    {
      if (this.recyclerView.getAdapter() == null)
      {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio273886));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending refresh starts track 0 when the service is stopped, or paused on a different
      // playlist; a paused service on this playlist keeps its position.
      if ((this.refreshPending) && (this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
        this.refreshPending = false;
      }
    }
  }

  /**
   * Reads REPEAT_MODE with OFF as default; valueOf returns an enum or throws for an unknown name,
   * so the fallbacks below run only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
   * state name and current index; nothing is saved before the layout manager exists.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The guard most controls use: true when the service exists and its playlist matches ours, so
   * actions meant for this list never touch another playlist the service is playing.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 the permission is granted at install, so true; from 23 the user grants it in
   * system settings.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Stops the blinker and forces the label visible, since the blinker may have stopped it while
   * hidden.
   */
  private static void stopBlinking(Audio273886 audio)
  {
    if ((audio.blinkTask != null) && (audio.currentTimeView != null))
    {
      audio.blinkTask.stop();
      audio.currentTimeView.setVisibility(0);
    }
  }

  /**
   * Phone type 0 is PHONE_TYPE_NONE; when no TelephonyManager is returned the device is treated as
   * having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Expands the refresh item's action view to show progress, or remembers the request until
   * onCreateOptionsMenu supplies the item.
   */
  private void showRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the progress view and drops a deferred request, so a later menu creation does not
   * show it.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Puts the bar at 0 and the label at 0:00, finding the bar first if onStop cleared it.
   */
  private static void resetSeekBar(Audio273886 audio)
  {
    if (audio.seekBar == null) {
      audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
    }
    if (audio.seekBar != null) {
      audio.seekBar.setProgress(0);
    }
    audio.setCurrentTimeText("0:00");
  }

  /**
   * Looks the seek bar up again on each call, since onStop clears it. The bar is enabled only
   * while the service plays this playlist; its max is the track duration, and the title is filled
   * only if titleView was cleared. While playing, the one-second progress loop is scheduled.
   */
  private void updateSeekBar()
  {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.titleView == null) {
            setTitleText(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // fromUser keeps programmatic setProgress calls from the updater and broadcasts from
            // seeking the service back to where it already is.
            if ((fromUser) && (Audio273886.this.audioService != null))
            {
              if (Audio273886.this.isPlayingCurrentPlaylist()) {
                Audio273886.this.audioService.seekTo(progress);
              }
              Audio273886.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        // Buttons follow the service here; when the bar is disabled they are left as they were.
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.action.SAVE", null, this, Audio273886_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273886_playlist.json");
    Audio273886_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private static void startBlinking(Audio273886 audio)
  {
    if (audio.blinkTask != null) {
      audio.blinkTask.start();
    }
  }

  private static void updateModeIndicators(Audio273886 audio)
  {
    audio.updateShuffleIndicator(audio.getShuffleMode());
    audio.updateRepeatIndicator(audio.getRepeatMode());
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position >= 0)
    {
      playTrackAt(position);
      getEventTag();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry uses the row position as item id and the action as group id, which
   * onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
   * Ringtone also needs telephony.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio273886_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Class names of possible parent screens come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 returns from the write-settings screen; if the user granted access and a request is
   * pending, the storage step runs next, otherwise the pending request is cleared. Every result is
   * still passed to super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.permissionRequestCode != -1) && (this.pendingRingtoneType != -1)) {
          requestStorageAndSet(this.permissionRequestCode, this.pendingRingtoneType);
        }
      }
      else
      {
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and starts its current index, or 0 with no playlist,
   * with player type 0; pause and stop go to the service. Prev and next go to the service while it
   * plays this playlist; otherwise only the list's own cursor moves and the rows redraw. Shuffle
   * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.queueIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventTag();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode)
        {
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
   * The item id is the row position and the group id the action, as added by onCreateTrackMenu; an
   * id of -1 goes to super. Every listed group returns true even when its conditions stop it from
   * acting, and unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    boolean handled;
    if (itemId != -1)
    {
      switch (menuItem.getGroupId())
      {
      case 1:
        // Sound requests first check whether the app may write system settings;
        // requestWriteSettingsPermission goes through the settings screen and onActivityResult
        // before reaching the same storage step.
        if (this.ringtoneEnabled)
        {
          if (canWriteSettings()) {
            requestStorageAndSet(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if (this.notificationSoundEnabled)
        {
          if (canWriteSettings()) {
            requestStorageAndSet(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if (this.alarmSoundEnabled)
        {
          if (canWriteSettings()) {
            requestStorageAndSet(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if (this.shareEnabled)
        {
          Intent intent;
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
            {
              String text = buildNowPlayingText(item);
              // An empty share text, which buildNowPlayingText returns when there is neither title
              // nor URL, falls back to listening_to with the app title.
              String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, this.shareAppNameResId)) : text;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              intent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            item.type.isLive();
            // Only the item is stored here; showDialog(3) triggers onPrepareDialog, which starts
            // the fetch for it.
            this.pendingTrackInfoItem = item;
            showDialog(3);
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          // Groups 11 and 12 download the track with and without auto-play, through the bound
          // cache service or, when unbound, a DOWNLOAD intent to it; live or non-downloadable
          // items are skipped.
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLive()))
          {
            if (this.cacheService != null)
            {
              this.cacheService.download(item.url, false, true);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
              intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventTag();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLive()))
          {
            if (this.cacheService != null)
            {
              this.cacheService.download(item.url, false, false);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
              intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        if ((this.playlist != null) && (this.cacheService != null))
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            this.cacheService.cancelDownload(item.url);
          }
        }
        break;
      case 14:
        playTrackAt(itemId);
        getEventTag();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrackAt(itemId);
        getEventTag();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause (16) and stop (17) act only when the row is the current item of the playlist the
        // service is playing.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.queueIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.queueIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed;
          // Restart (18) seeks to 0 if the row is playing and stores position 0 for the track's
          // URI in the cache, so it starts from the beginning next time; without the cache service
          // a non-current row is left unchanged and no redraw happens.
          if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.queueIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.putInt(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.putInt(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            // Delete (19) goes to the bound cache service, or as a DELETE intent when it is not
            // bound.
            if (this.cacheService != null)
            {
              this.cacheService.deleteCachedFile(item.url);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * Wires the controls and list, restores instance state, then obtains the playlist. If the
   * manager is already loading, it only waits, showing progress while expanding; an expandable
   * playlist is loaded from JSON and reported by broadcast; otherwise it is built at once from the
   * resource arrays with the saved modes.
   */
  @Override
  public void onCreate(Bundle savedState)
  {
    super.onCreate(savedState);
    setToolbarTitle(R.string.Audio273886_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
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
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean restoringTrackInfo;
    if (savedState != null)
    {
      boolean wasShowing = this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedState.getString("LastBad7Html");
      this.pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
      // True when a fetch was pending or the info dialog was open, which makes the load below skip
      // its one-day age limit.
      restoringTrackInfo = this.pendingTrackInfoItem != null ? true : wasShowing;
      this.trackInfoTitle = savedState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedState.getString("TrackInfoArtist");
      this.trackInfoYear = savedState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedState.getString("StatusText");
      if (this.statusText != null) {
        setTitleText(this.statusText);
      }
      this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    this.refreshPending = false;
    if (!Audio273886_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio273886_track_types, R.array.Audio273886_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // Age limit example: a fresh start passes 86400000 ms, one day; with track info showing or
        // being restored it passes 0.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio273886/playlist_757509_710560_273886";
        Playlist.PlaylistExpander loaded = builder.withResources(this, R.array.Audio273886_track_files, R.array.Audio273886_track_titles, R.array.Audio273886_track_descriptions, R.array.Audio273886_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        this.playlist = loaded.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedState == null) {
        // After recreation the flags came from the bundle; on a fresh start while the manager is
        // busy they are recomputed from the arrays.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio273886_track_types, R.array.Audio273886_track_files);
      }
      if (Audio273886_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so hardware volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    applyColorTheme(-1);
  }

  /**
   * Dialog 2 shows track info; its inflated view is kept in trackInfoView for onPrepareDialog and
   * for saving the scroll. Dialog 3 is an indeterminate progress shown while info is fetched;
   * cancelling it cancels the task and removes the dialog, so the next showDialog(3) builds a
   * fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio273886.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio273886.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Audio273886.this.trackInfoTask != null)
          {
            Audio273886.this.trackInfoTask.cancel(true);
            Audio273886.this.trackInfoTask = null;
            Audio273886.this.pendingTrackInfoItem = null;
            Audio273886.this.removeDialog(3);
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
   * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar. The refresh item stays only
   * when needRefreshAction is set, and a deferred progress request is shown once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Cancels a running info fetch and drops the service reference after the super call.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    // Saves the scroll and playback state before the expansion replaces the playlist, so
    // refreshPlaylistView can restore the row.
    case R.id.refresh:
      savePlaybackState();
      expandPlaylist();
      getEventTag();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Prefers the service's now-playing text unless it is the no_track placeholder, adding the URL
    // for remote tracks; without a loaded track it describes the playlist's current item; an empty
    // result falls back to the app title.
    case R.id.share:
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, trackTitle);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, this.shareAppNameResId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    // Items not handled here are passed to super.
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.retainingInstance = false;
  }

  /**
   * For dialog 2, each of the five sections is shown with heading and divider only when its text
   * is non-empty, otherwise all three are GONE. For dialog 3, the fetch for pendingTrackInfoItem
   * starts here: live streams get a status fetch, local assets their embedded tags, other items a
   * remote tag read.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            titleText.setText(this.trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(0);
          }
          if (artistLine != null) {
            artistLine.setVisibility(0);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(8);
          }
          if (artistLine != null) {
            artistLine.setVisibility(8);
          }
          if (artistText != null) {
            artistText.setVisibility(8);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(0);
          }
          if (albumLine != null) {
            albumLine.setVisibility(0);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(8);
          }
          if (albumLine != null) {
            albumLine.setVisibility(8);
          }
          if (albumText != null) {
            albumText.setVisibility(8);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(0);
          }
          if (yearLine != null) {
            yearLine.setVisibility(0);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(8);
          }
          if (yearLine != null) {
            yearLine.setVisibility(8);
          }
          if (yearText != null) {
            yearText.setVisibility(8);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(0);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(0);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(8);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(8);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(8);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(0);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(0);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after the dialog lays out its text; scrolling before
              // layout would have no height to scroll into.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio273886.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(8);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(8);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(8);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isLive())
        {
          // A stream whose last status fetch failed skips the network and shows the dialog with
          // empty info at once.
          if (hasNewHtml(item.url))
          {
            this.pendingTrackInfoItem = item;
            TrackInfoTask.Listener statusListener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(TrackInfo2 info)
              {
                // A null status marks this URL as bad before showTrackInfo, which treats null like
                // empty info.
                if (info == null) {
                  Audio273886.this.lastBadHtml = item.url;
                }
                Audio273886.this.showTrackInfo(item, info);
              }
            };
            HtmlFetchTask statusTask = new HtmlFetchTask(statusListener);
            this.trackInfoTask = statusTask;
            statusTask.execute(new String[] { item.url });
          }
          else
          {
            showTrackInfo(item, TrackInfo2.empty());
          }
        }
        else
        {
          this.pendingTrackInfoItem = item;
          TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener()
          {
            @Override
            public void onTrackInfo(TrackInfo2 info)
            {
              Audio273886.this.trackInfoTask = null;
              Audio273886.this.pendingTrackInfoItem = null;
              Audio273886.this.removeDialog(3);
              // An empty tag title falls back to the playlist title; stream status is cleared
              // because tags carry none.
              Audio273886.this.trackInfoTitle = (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
              Audio273886.this.trackInfoArtist = info.artist;
              Audio273886.this.trackInfoAlbum = info.album;
              Audio273886.this.trackInfoYear = info.year;
              Audio273886.this.trackInfoShoutcast = "";
              Audio273886.this.trackInfoDescription = item.description;
              Audio273886.this.trackInfoScrollY = 0;
              Audio273886.this.showingTrackInfo = true;
              Audio273886.this.showDialog(2);
            }
          };
          if (item.isAsset())
          {
            AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
            this.trackInfoTask = assetTask;
            try
            {
              String url = item.url;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // Example: folder audio and url a.mp3 give audio/a.mp3; a null or empty folder
              // leaves a.mp3.
              String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
              // AssetManager.openFd throws an IOException when the asset is missing or stored
              // compressed.
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackInfoItem = null;
              if (this.handler != null) {
                // Falls back to the plain item info; posted because this runs while the progress
                // dialog is being prepared.
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio273886.this.removeDialog(3);
                    applyTrackInfo(Audio273886.this, item, null);
                    Audio273886.this.trackInfoScrollY = 0;
                    Audio273886.this.showingTrackInfo = true;
                    Audio273886.this.showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(tagListener);
            this.trackInfoTask = urlTask;
            urlTask.execute(new String[] { item.url });
          }
        }
      }
      else if (this.handler != null)
      {
        // With no item to fetch, the progress dialog is removed on the next handler turn.
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio273886.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId;
        switch (mode)
        {
        case OFF:
          checkedId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          checkedId = R.id.repeat_mode_off;
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 map to sound types 1, 2 and 4 as in requestStorageAndSet; an empty result
   * array, as when the request is interrupted, counts as denied. The pending request is cleared in
   * every case, including unknown codes handed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingRingtoneType, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingRingtoneType, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingRingtoneType, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.permissionRequestCode = -1;
    this.pendingRingtoneType = -1;
  }

  /**
   * For expandable playlists, refreshes the ad and resumes from the manager's last status:
   * EXPANDED expands again, SAVED reloads with a one-day age limit.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio273886_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated with retained state; onPause resets the flag.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys match the ones onCreate reads. The scroll offset is captured only while the info dialog
   * is shown; otherwise none is saved and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the playback service with a START intent unless bound or already requested; cacheBound
   * takes bindService's result, true once binding has started. Each receiver is created and
   * registered once per start, and the seek bar is refreshed from whatever the service already
   * knows.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playbackConnection, 1);
    }
    if (!this.cacheBound) {
      this.cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the sync and
   * unbinds both services before unregistering. Resets the blinker and label so a later start
   * shows the label, and drops cached views and refresh progress.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio273886_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if ((this.serviceBound) || (this.serviceBindRequested))
    {
      unbindService(this.playbackConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.blinkTask != null) {
      this.blinkTask.stop();
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 for the background keeps the controls' own colour; the foreground still retints the
    // controls and mode icons.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyColorTheme(foregroundColor);
    updateModeIndicators(this);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Takes the manager's results: a loaded or expanded playlist replaces ours with the saved modes,
   * a missing one triggers expansion from the arrays, and an expansion error hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the old playlist before it is replaced: the service is updated only when
        // it has no playlist or its playlist matches ours.
        if ((Audio273886.this.audioService == null) || ((Audio273886.this.audioService.getPlaylist() != null) && (!Audio273886.this.audioService.getPlaylist().matches(Audio273886.this.playlist)))) {
          updateService = false;
        }
        // Saved modes are read before the swap and override whatever the loaded file carried.
        Playlist.RepeatMode repeatMode = Audio273886.this.getRepeatMode();
        Playlist.ShuffleMode playlistMode = Audio273886.this.getShuffleMode();
        Playlist loaded = Audio273886_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          Audio273886.this.playlist = loaded;
          Audio273886.this.playlist.repeatMode = repeatMode;
          Audio273886.this.playlist.shuffleMode = playlistMode;
          attachPlaylist(Audio273886.this, Audio273886.this.playlist);
          Audio273886.this.refreshPlaylistView();
          updateModeIndicators(Audio273886.this);
          // Saves the loaded playlist back, which keeps the stored copy in step with the current
          // modes and index.
          Audio273886.this.savePlaylist();
          if (updateService)
          {
            Audio273886.this.audioService.setPlaylist(Audio273886.this.playlist);
            Audio273886.this.audioService.queueIndex = 0;
          }
          Audio273886.this.updateSeekBar();
          if ((Audio273886.this.audioService != null) && (Audio273886.this.isPlayingCurrentPlaylist()) && (Audio273886.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startBlinking(Audio273886.this);
          }
        }
      }
      else if ("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio273886.this.expandPlaylist();
      }
      else if ("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same rule as for a load; no save follows, since expandPlaylist asked the manager to save
        // after expanding.
        if ((Audio273886.this.audioService == null) || ((Audio273886.this.audioService.getPlaylist() != null) && (!Audio273886.this.audioService.getPlaylist().matches(Audio273886.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio273886.this.getRepeatMode();
        Playlist.ShuffleMode playlistMode = Audio273886.this.getShuffleMode();
        Playlist expanded = Audio273886_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          Audio273886.this.playlist = expanded;
          Audio273886.this.playlist.repeatMode = repeatMode;
          Audio273886.this.playlist.shuffleMode = playlistMode;
          attachPlaylist(Audio273886.this, Audio273886.this.playlist);
          Audio273886.this.refreshPlaylistView();
          updateModeIndicators(Audio273886.this);
          if (updateService)
          {
            Audio273886.this.audioService.setPlaylist(Audio273886.this.playlist);
            Audio273886.this.audioService.queueIndex = 0;
          }
        }
        Audio273886.this.hideRefreshAction();
      }
      else if ((!"com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev710560.app757509.Audio273886.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusExtra = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          // PlaylistStatus.valueOf throws for text that names no constant; only ERROR_EXPANDING
          // changes the UI.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
          case ERROR_EXPANDING:
            Audio273886.this.hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Broadcasts act only while the service plays this screen's playlist, so another screen's
   * playback leaves these controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (Audio273886.this.isPlayingCurrentPlaylist())
      {
        if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action))
        {
          String stateExtra = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
          intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
          // The STATE extra must name a PlaybackState constant. Preparing resets the bar and shows
          // pause, Stopped clears the title unless it shows no_track, Playing restarts the
          // progress loop, and Paused starts the blinker.
          switch (AudioService.PlaybackState.valueOf(stateExtra))
          {
          case Preparing:
            if (Audio273886.this.audioService != null) {
              Audio273886.this.setTitleText(Audio273886.this.audioService.getNowPlayingText());
            }
            Audio273886.this.updatePlayPauseButtons(true);
            stopBlinking(Audio273886.this);
            if (Audio273886.this.seekBar != null) {
              Audio273886.this.seekBar.setProgress(0);
            }
            Audio273886.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar(Audio273886.this);
            Audio273886.this.updatePlayPauseButtons(false);
            stopBlinking(Audio273886.this);
            if ((Audio273886.this.statusText != null) && (!Audio273886.this.statusText.equals(Audio273886.this.getString(R.string.no_track)))) {
              Audio273886.this.setTitleText("");
            }
            break;
          case Playing:
            Audio273886.this.updateSeekBar();
            Audio273886.this.updatePlayPauseButtons(true);
            stopBlinking(Audio273886.this);
            break;
          case Paused:
            Audio273886.this.updatePlayPauseButtons(false);
            startBlinking(Audio273886.this);
            break;
          default:
            break;
          }
          // After any state change the rows redraw and the cache records are resynchronised, since
          // playing, paused and stopped marks live there.
          RecyclerView.Adapter adapter = Audio273886.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          Audio273886.this.startCacheSync();
        }
        else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Audio273886.this.seekBar != null)
          {
            int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
            Audio273886.this.seekBar.setProgress(position);
            Audio273886.this.setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          // Empty text becomes no_track; while stopped, a non-empty text is replaced by an empty
          // one unless the title shows no_track.
          String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
          if ((nowPlaying != null) && (nowPlaying.length() != 0))
          {
            if ((Audio273886.this.audioService != null) && (Audio273886.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio273886.this.statusText != null) && (!Audio273886.this.statusText.equals(Audio273886.this.getString(R.string.no_track)))) {
              nowPlaying = "";
            }
          }
          else
          {
            nowPlaying = Audio273886.this.getString(R.string.no_track);
          }
          Audio273886.this.setTitleText(nowPlaying);
        }
        else if ((!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)))
        {
          // Service errors replace the title with their message when one is sent.
          String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            Audio273886.this.setTitleText(errorMessage);
          }
        }
      }
    }
  }

  // Reconciles the cache service's item states with the playlist and the current playback.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; the background thread reads the activity's fields
     * through it.
     */
    Audio273886 activity;

    /**
     * Walks the playlist in the background and returns whether any record changed. Cached flags
     * are cleared when file checks are off or the file is missing; queued downloads resume when
     * auto-download is on. Stale PLAYING or STREAMING marks become STOPPED, and the current track
     * gets STREAMING, PLAYING or PAUSED from the service. Without a service only the cached flags
     * are checked.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.activity.playlist;
      AudioService audioService = this.activity.audioService;
      boolean changed;
      if ((playlist != null) && (this.activity.cacheService != null))
      {
        boolean verifyFiles = CacheSettings.isCacheAvailable();
        boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null)
        {
          boolean samePlaylist = playlist.matches(audioService.getPlaylist());
          // For a playlist the service is not playing, AudioItem.empty() serves as current item,
          // so the current-track branches below are skipped.
          AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          // isCancelled is checked on each pass, so startCacheSync or onStop can end a long walk
          // early.
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem track = playlist.getItem(index);
            if (track != null)
            {
              String url = track.url;
              boolean isCurrent = track.matches(currentItem);
              if (this.activity.cacheService.contains(url))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                // Example: with file checks on and the file present, the flag stays; with checks
                // off, a cached track is marked uncached.
                if ((cacheItem.cached) && (!((verifyFiles) && (isCachedOnDisk(this.activity, url)))))
                {
                  this.activity.cacheService.putBoolean(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if ((resumeQueued) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((track.isDownloadable()) && (!track.type.isLive())) {
                    this.activity.cacheService.download(track.url, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  this.activity.cacheService.putType(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((samePlaylist) && (isCurrent))
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    this.activity.cacheService.putType(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    this.activity.cacheService.putType(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (audioService.isPaused())
                {
                  this.activity.cacheService.putType(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          int count = playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem track = playlist.getItem(index);
            if (track != null)
            {
              String url = track.url;
              if ((this.activity.cacheService.contains(url)) && (this.activity.cacheService.getItem(url).cached) && (!((verifyFiles) && (isCachedOnDisk(this.activity, url)))))
              {
                this.activity.cacheService.putBoolean(url, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (playlist != null) {
          AudioCacheService service = this.activity.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      // The list redraws only for a task that was not cancelled and reported a change.
      Boolean changed = (Boolean) result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
