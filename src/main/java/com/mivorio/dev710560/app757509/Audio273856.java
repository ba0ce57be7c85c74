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
import android.text.TextUtils;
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

public class Audio273856 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Passed to AppTitles.getTitle to build the fallback share text when no track title is
     * available; this class only reads it.
     */
    int activeThemeIndex=-1;

    /**
     * Codes 1 to 3 name the sound type to set and travel as the requestCode of requestPermissions,
     * so onRequestPermissionsResult can map them back to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private final static int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Used only for the system write-settings screen and matched in onActivityResult; it has to
     * stay distinct from the three storage codes above, which go through a different callback.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A ringtone request survives the asynchronous dialogs, the settings screen and the permission
     * prompt in these two fields; -1 in either means nothing is pending, and each finishing or
     * cancelling path resets both.
     */
    private int pendingRequestCode=-1;
    private int pendingTrackPosition=-1;

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so
     * only newer versions need the runtime check through Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * First gate of the ringtone flow: records the request, then asks the user to allow
     * system-settings writes; OK opens the settings screen, and onActivityResult later re-checks
     * the grant and resumes with setWithPermission using the stored values.
     */
    private void requestWriteSettings(int code, int trackPosition)
    {
        pendingRequestCode = code;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch(id)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // toggle rather than a list of apps.
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        // showConfirmDialog registers this same listener for the Cancel button, so
                        // a negative press lands here and drops the pending request.
                        default:
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back key or outside touch cancels the dialog without a button id, so the
                        // pending request is dropped here as well.
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Second gate of the ringtone flow: if external-storage write access is already granted the
     * sound is set at once, otherwise permission is requested and the answer arrives in
     * onRequestPermissionsResult with code as the request code.
     */
    private void setWithPermission(int code, int trackPosition)
    {
        // Stored before branching because onRequestPermissionsResult reads pendingTrackPosition,
        // not the argument, once the user answers the prompt.
        pendingRequestCode = code;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // Android reports true here once the user has denied the permission before, so an
            // explanation dialog comes first and the system prompt is shown only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                switch(id)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads pendingRequestCode at click time, which still holds
                                    // the code stored at the top of this method unless another
                                    // request replaced it while the dialog was open.
                                    ActivityCompat.requestPermissions(Audio273856.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, so the system prompt is shown directly; its result comes
                // back to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    code);
            }

        } else
        {
            // Permission already held: example, code 2 with position 5 calls startSetRingtone(5,
            // TYPE_NOTIFICATION). A code outside 1 to 3 does nothing here, but the pending state
            // is still cleared below.
            switch (code)
            {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_EXTERNAL_STORAGE_ALARM:
                startSetRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Maps the request code back to the sound type and continues with the stored track position
     * when the first result is a grant; a denial or an empty result array drops the request
     * silently.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_EXTERNAL_STORAGE_RINGTONE:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
        }
        break;
        case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        break;
        case REQUEST_EXTERNAL_STORAGE_ALARM:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
        }
        break;
        default:
            // Codes not used by this class are passed on to the parent activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared after every branch, including a denial and the default branch, so a later
        // request starts from a clean state.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Handles the return from the write-settings screen; the result code is not examined, because
     * canWriteSettings is asked directly whether the user actually allowed it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                // Both values must be set; position 0 is a real track, so -1 is the only empty
                // marker. On success the flow continues into the storage-permission check.
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1))
                {
                    setWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            }
            else
            {
                // The user came back without allowing settings writes, so the ringtone request is
                // abandoned.
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
            break;
        }

        // Passed to the parent for every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio273856_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private static String eventName()
    {
        // Lower-casing "Audio" and appending "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as the -1 a RecyclerView reports for a detached row, are
        // ignored so playTrack only receives real rows.
        if (position >= 0)
        {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for one row: the group id of each entry picks the action and
        // the item id carries the track position, which onContextItemSelected reads back with
        // getGroupId and getItemId. An invalid position adds nothing, leaving the menu empty.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog for this position; it is offered only when
                // the item itself could be read.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // The index is valid but no item came back, so a generic header is used and no
                // info entry is added; the sound and share entries below are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, checked through hasPhone, while
            // notification and alarm entries depend only on their own flags.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Hands a newly loaded playlist to the player service, keeping the
     * service's current track selected when both lists hold the same files.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless both the service and the new list exist, so a list loaded before the
        // service binds is instead reconciled later in onServiceConnected.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Called once a service playlist is present, before any comparison between the
                // lists.
                Playlist.reset();
                // When the service's list isEqualTo the one shown so far, the new list keeps its
                // own index, and only the playback state and the list are handed over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // The service is on a list that is neither the one shown so far nor equivalent
                    // to the new one, so it is left untouched and neither state nor list is handed
                    // over.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Starts from the service's own index and falls back to a lookup when that
                    // index does not lead to the service's current item.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    /*
                     * If the index in the service playlist does not point at
                     * the service's current track, look the track up in the
                     * new playlist, first by item and then by URL.
                     */
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(track.url);
                            }
                        }
                        else
                        {
                            // No current item in the service, so there is nothing to select in the
                            // new list.
                            trackIndex = -1;
                        }
                    }

                    // Only set the index if we actually found a valid one.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's playback state so the list reports the same Playing, Paused
                // or Stopped as the player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service has no playlist; then the new list is handed over
            // without any index or state sync. queueIndex is set to 0 on each hand-over.
            audioService.setPlaylist(newPlaylist);
            // queueIndex is reset to 0 each time a list is handed to the service.
            audioService.queueIndex = 0;
        }
    }

    /**
     * Receives results from Audio273856_PlaylistManager. LOADED and EXPANDED both take the
     * manager's current playlist, keep the user's shuffle and repeat modes, reconcile it with the
     * service and redraw the rows; LOADED also saves it, EXPANDED hides the refresh spinner,
     * NOT_LOADED starts an expansion and ERROR hides the spinner only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because it compares the service with the
                // list shown so far; a service without a list counts as the same list.
                boolean samePlaylist = ((audioService != null)
                    && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));

                // The modes are read from preferences before the swap and written onto the loaded
                // list, so a reload never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio273856_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    populateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the list back with the reapplied modes and
                    // current index.
                    savePlaylist();

                    // When the service was on the previously shown list, or had none, the reloaded
                    // object is handed over again with queueIndex 0; samePlaylist is only true
                    // when audioService was non-null.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updateSeekBar();

                    // Paused playback is shown by a blinking current time, which is restarted here
                    // after the list swap.
                    if ((audioService != null) && (isPlayingThisPlaylist()))
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                            {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No list could be loaded, so one is built by expanding the track resources
                // through the manager service.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the LOADED branch, except that the list is not saved here and the
                // refresh spinner is hidden at the end.
                boolean samePlaylist = ((audioService != null)
                    && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio273856_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    populateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // Hidden even when the manager returned no list, so the spinner cannot stay up
                // after an expansion finishes.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must hold a PlaylistStatus name; Enum.valueOf throws
                    // IllegalArgumentException on any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

    /**
     * Mirrors the player service's broadcasts into the controls, but only while the service plays
     * this screen's list, so playback of another list never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
                    AudioService.PlaybackState newState;
                    intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

                    // The STATE extra must carry a PlaybackState name; valueOf throws on any other
                    // value.
                    newState = AudioService.PlaybackState.valueOf(stateString);
                    switch (newState)
                    {
                    // Preparing: the title is taken from the service and the pause button shown at
                    // once, and the position is reset to 0:00 before the new track reports any
                    // progress.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        // The blinker may have left the time hidden mid-blink, so stopping it is
                        // paired with forcing the view visible.
                        if (progressBlinker != null)
                        {
                            // Don't blink while we're doing stuff.
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);

                        if (progressBlinker != null)
                        {
                            // Don't blink while we're doing stuff.
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Stopped:
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // before the reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Only clear the title if it isn't the "no track" message.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;
                    }

                    // Each state change redraws the rows so their playing icons match, and
                    // restarts the cache sync so the stored cache states follow; recyclerView is
                    // set in onCreate before any receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    startCacheSync();
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position is in the same units as the seek bar maximum, which
                        // updateSeekBar takes from the service's duration, so it can be applied
                        // directly.
                        int newPosition = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" message; otherwise, when the service is
                    // stopped, the text is blanked unless the title already shows "no track",
                    // matching the Stopped case above.
                    if ((text == null) || (text.length() == 0))
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null)
                                {
                                    if (!statusText.equals(getString(R.string.no_track)))
                                    {
                                        text = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action))
                {
                    // The error message replaces the track title; a broadcast without a message
                    // leaves the title as it was.
                    String message = null;
                    String stringExtra = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
                    if (stringExtra != null)
                    {
                        message = stringExtra;
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Starts a new cache sync task in place of a running one.
    private void startCacheSync()
    {
        if (cacheTask != null)
        {
            // cancel(true) interrupts the old run; its loops check isCancelled and its
            // onPostExecute skips the refresh, so a stale pass cannot redraw the list.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The owner has to be set before execute, because doInBackground reads the activity's
        // fields through it on the worker thread.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list the task reads and refreshes.
         */
        Audio273856 owner;

        @Override
        protected Object doInBackground(Object[] items)
        {
            // The references are read once, so the whole pass works on the same playlist and
            // service even if the activity replaces its fields meanwhile.
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            boolean dataChanged = false;

            // Without a bound cache service the task changes nothing and reports false.
            if ((playlist != null) && (owner.cacheService != null))
            {
                // When isCacheAvailable is false, removeStaleFiles is false, fileExists keeps its
                // initial false and each entry marked cached is set back to not cached.
                boolean removeStaleFiles = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When another list is playing, the current-item branches below are not taken,
                    // because each of them also requires playingThisPlaylist.
                    AudioItem currentItem = (playingThisPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean thisCurrentItem = item.matches(currentItem);

                            if (owner.cacheService.contains(url))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = false;

                                    if (removeStaleFiles)
                                    {
                                        if ((owner.cacheService == null) || (TextUtils.isEmpty(url)))
                                        {
                                            fileExists = false;
                                        }
                                        else
                                        {
                                            // The value stored for the URL is used as the local
                                            // file path; an entry whose file is gone is marked not
                                            // cached.
                                            File file = new File(owner.cacheService.getStringValue(url));
                                            fileExists = file.exists();
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        owner.cacheService.putBoolean(url, false);
                                        dataChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Only QUEUED entries are started, and only for downloadable items
                                // that are not live streams; the arguments match the plain
                                // download entry of the context menu (group 12).
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        owner.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING state left on any row but the
                                    // service's current one is reset to STOPPED, so an old playing
                                    // icon disappears.
                                    if (!playingThisPlaylist || !thisCurrentItem)
                                    {
                                        owner.cacheService.putType(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current row's state is taken from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; a stopped service
                            // leaves the stored state unchanged.
                            if (playingThisPlaylist && thisCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        owner.cacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    owner.cacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service only the stale-file check runs, and no playing or
                    // queued states are touched.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String url = item.url;

                            if (owner.cacheService.contains(url))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = false;

                                    if (removeStaleFiles)
                                    {
                                        if ((owner.cacheService == null) || (TextUtils.isEmpty(url)))
                                        {
                                            fileExists = false;
                                        }
                                        else
                                        {
                                            File file = new File(owner.cacheService.getStringValue(url));
                                            fileExists = file.exists();
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        owner.cacheService.putBoolean(url, false);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = owner.cacheService;
            }

            // Boxed because the untyped AsyncTask passes results as Object; onPostExecute unboxes
            // it.
            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object obj)
        {
            // Runs on the main thread; the list is redrawn only when some entry changed and the
            // task was not cancelled.
            boolean dataChanged = ((Boolean)obj).booleanValue();

            if (!isCancelled() && dataChanged)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        /*
                         * Make the list refresh its icons.
                         */
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }





    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Controls background color from the last toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Mirror of the text in the title view; it survives recreation through the saved state and is
     * compared with the "no track" message before titles are cleared.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy, so most callers check it for null before
     * use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task and onStop cancels
     * the current one.
     */
    private CacheSyncTask cacheTask;

    /*
     * Track info stuff
     */
    private View trackInfoView;
    /**
     * The track-info dialog contents live in these fields so they can be saved and restored with
     * the activity; trackItem is the item whose info is being fetched and trackInfoTask the
     * running fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackItem;
    TrackInfoTask trackInfoTask;

    /**
     * The URL of the last live stream whose HTML fetch returned no info; that same URL gets empty
     * info without another fetch until a different URL fails.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item while the menu exists, null otherwise; showRefreshSpinner and
     * hideRefreshSpinner work on it.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu shows it
     * once the item is available.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for lists that can be
     * expanded from resources.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the list or service becomes ready, in populateList or
     * onServiceConnected, and the flag is cleared.
     */
    private boolean pendingExpand;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    private Playlist playlist;

    private CacheSession pendingCacheTask;

    /**
     * Replaced in onStart with the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both colors are replaced in applyColors; these initial values apply until then.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;


    private static boolean firstLaunch = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, since a binding that has not connected yet still
     * has to be released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu sound and share entries; each is checked both when the menu is
     * built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share action is shown or removed in onCreateOptionsMenu.
     */
    private boolean shareVisible = true;



    boolean showingTrackInfo;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * uses it to show dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time view between visible and invisible, making paused playback
     * blink; it is started on Paused and stopped on Preparing, Playing, Stopped and in onStop.
     */
    private Blinker progressBlinker = new Blinker(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        if (blinkVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            });
    private boolean blinkVisible = false;

    /**
     * Display rotation recorded when the activity is created.
     */
    private int rotation = -1;

    /**
     * On connection the service is stored, the seek bar refreshed and the blinker restarted if
     * paused; then an empty service list receives this screen's list without autoplay, while a
     * matching service list is adopted so both sides share one object. Shuffle and repeat icons
     * are refreshed last.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // Adopting the service's object, and giving it to the adapter, makes the
                    // activity, adapter and service refer to one Playlist instance.
                    playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An expansion that finished before the service connected is completed here by
                // starting the first track.
                if (pendingExpand)
                {
                    playTrack(0);
                    pendingExpand = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference is kept until onDestroy, so
            // later calls may still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The service is pointed at this screen's own cache file before the first sync reads
            // any entries.
            cacheService.switchCache("Audio273856_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The connection was lost, so the session waiting on it is discarded.
            pendingCacheTask = null;
        }
    };

    private boolean cacheBound;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set when a track-info fetch or dialog is restored, which makes the saved-playlist load
        // below ignore the age limit.
        boolean restoredTrackInfo;

        restoredTrackInfo = false;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio273856_activity_title);

        // The controls are inflated into the stub; with NO_ID the inflated root keeps the id from
        // its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are looked up once and kept, because updatePlayButtons toggles their
        // visibility later; the other buttons only need a click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The list view must exist in the layout; later code calls recyclerView.getAdapter without
        // a null check.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null)
        {
            // Restores the track-info dialog state and the refresh flags written in
            // onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was still running (trackItem saved) or the info dialog was on
            // screen.
            restoredTrackInfo = (trackItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingExpand = false;

        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built directly from the resource arrays; when it is busy, its pending broadcast
        // delivers the list instead.
        if (!Audio273856_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio273856_track_types,
                    R.array.Audio273856_track_files);

            if (playlistExpandable)
            {
                long maxAgeMillis;

                needRefresh = true;
                // An age limit of 0 is passed while track info was showing or being fetched, and
                // 86400000 milliseconds (24 hours) otherwise.
                maxAgeMillis = ((showingTrackInfo || restoredTrackInfo) ? 0L : 86400000L);
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A fixed list is built synchronously from the files, titles, descriptions and
                // types arrays with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273856/playlist_757509_710560_273856";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio273856_track_files,
                        R.array.Audio273856_track_titles,
                        R.array.Audio273856_track_descriptions,
                        R.array.Audio273856_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                populateList();
            }
        }
        else
        {
            // A fresh start while the manager is busy still works out whether the refresh item
            // belongs in the menu; a restart keeps the restored value.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio273856_track_types,
                    R.array.Audio273856_track_files);
                    needRefresh = playlistExpandable;
            }
            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio273856_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyColors to take the color from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Id 2 is the track-info dialog and id 3 the "getting track info" progress dialog;
        // onPrepareDialog fills the first and starts the fetch for the second.
        switch (id)
        {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill its fields and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Closing the dialog by OK or cancel clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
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
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so a
                    // later showDialog(3) builds a new one and starts a new fetch.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackItem = null;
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

    /*
     * Track info stuff
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For id 2, each section (heading, rule line and text) is shown only when its value is
        // non-empty and hidden otherwise. For id 3 the fetch for trackItem starts: HTML for live
        // streams, asset metadata for bundled files, remote metadata for the rest.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Only filled while showingTrackInfo is set, which showTrackInfo does just before
            // showDialog(2).
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title is replaced by the "no title" string instead of hiding
                        // the section.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            // "(No title)"
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (viewArtistHeading != null)
                        {
                            viewArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewArtistLine != null)
                        {
                            viewArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewArtistHeading != null)
                        {
                            viewArtistHeading.setVisibility(View.GONE);
                        }
                        if (viewArtistLine != null)
                        {
                            viewArtistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (viewAlbumHeading != null)
                        {
                            viewAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewAlbumLine != null)
                        {
                            viewAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewAlbumHeading != null)
                        {
                            viewAlbumHeading.setVisibility(View.GONE);
                        }
                        if (viewAlbumLine != null)
                        {
                            viewAlbumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View viewYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (viewYearHeading != null)
                        {
                            viewYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewYearLine != null)
                        {
                            viewYearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewYearHeading != null)
                        {
                            viewYearHeading.setVisibility(View.GONE);
                        }
                        if (viewYearLine != null)
                        {
                            viewYearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (viewShoutcastHeading != null)
                        {
                            viewShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewShoutcastLine != null)
                        {
                            viewShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewShoutcastHeading != null)
                        {
                            viewShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (viewShoutcastLine != null)
                        {
                            viewShoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (viewDescriptionHeading != null)
                        {
                            viewDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewDescriptionLine != null)
                        {
                            viewDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description has been laid
                            // out; trackInfoScrollY is the restored position, or 0 for newly
                            // fetched info.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (viewDescriptionHeading != null)
                        {
                            viewDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (viewDescriptionLine != null)
                        {
                            viewDescriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = trackItem;
            if (item != null)
            {
                final String url = item.url;
                if (item.type.isLive())
                {
                    // A URL that failed last time gets empty info without another fetch; a new URL
                    // is fetched as HTML.
                    if (isNewBadHtml(url))
                    {
                        trackItem = item;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                if (info == null)
                                {
                                    // A null result marks this URL as failed, and showTrackInfo
                                    // then shows the item's own title and description.
                                    lastBadHtml = url;
                                }
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{url});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    trackItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo2 info)
                        {
                            showTrackInfo(item, info);
                        }
                    };
                    // Bundled files are read through an asset file descriptor; any other non-live
                    // item is looked up remotely by URL.
                    if (item.isAsset())
                    {
                        AssetMetadataTask mdl = new AssetMetadataTask(callback);
                        trackInfoTask = mdl;

                        try
                        {
                            String fileName = item.url;
                            // The list's folder prefixes the asset name: folder "music" and url
                            // "a.mp3" open "music/a.mp3".
                            if (playlist != null && !TextUtils.isEmpty(playlist.folder))
                            {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            AssetFileDescriptor dataSource = getAssets().openFd(fileName);

                            mdl.execute(new AssetFileDescriptor[]{dataSource});
                        }
                        catch (IOException ex)
                        {
                            // If the asset can't be opened, the running task and item are cleared
                            // and the item is shown with empty info.
                            ex.printStackTrace();

                            // Clearing the task and item before showing empty info keeps a later
                            // save from restoring a fetch that no longer runs.
                            trackInfoTask = null;
                            trackItem = null;

                            if (handler != null)
                            {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask rmdl = new RemoteTrackInfoTask(callback);
                        trackInfoTask = rmdl;

                        rmdl.execute(new String[]{url});
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog is removed and a toast shown, posted
                // to the main-thread handler.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio273856.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running fetch is cancelled so its callback cannot try to show dialogs for a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackItem = null;

        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is kept as a toolbar action when shareVisible is set and removed otherwise;
        // refresh is kept only when needRefresh is set, and a spinner requested earlier is shown
        // once the item exists.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }


        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes to the parent's three-argument overload together with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu;
        MenuItem repeatMenu;
        SubMenu shuffleSubMenu;
        SubMenu repeatSubMenu;

        // Checks the shuffle entry for the stored mode: SEQUENTIAL checks "off" and any other mode
        // checks "on".
        shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                MenuItem curShuffleMenu = shuffleSubMenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (curShuffleMenu != null)
                {
                    curShuffleMenu.setChecked(true);
                }
            }
        }

        repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                // Checks the repeat entry matching the stored mode, with "off" for an unrecognised
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedRepeatResource = 0;
                switch (repeatMode)
                {
                case OFF:
                    selectedRepeatResource = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selectedRepeatResource = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedRepeatResource = R.id.repeat_mode_all;
                    break;
                default:
                    selectedRepeatResource = R.id.repeat_mode_off;
                    break;
                }

                MenuItem curRepeatMenu = repeatSubMenu.findItem(selectedRepeatResource);
                if (curRepeatMenu != null)
                {
                    curRepeatMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled;

        handled = false;

        // The item id is the track position set in onCreateTrackMenu; -1 means no position, and
        // the menu is left to the parent.
        int index = menuItem.getItemId();
        if (index != -1)
        {
            handled = true;

            // Groups 1 to 3 set a sound through the write-settings and storage gates, 4 shares, 14
            // and 15 play, 16 and 17 pause or stop the current track, 18 resets the stored
            // position, 19 deletes the cached file, 13 cancels a download, 11 and 12 download, and
            // 6 shows track info.
            switch (menuItem.getGroupId())
            {
            case 1:
                if (ringtoneEnabled)
                {
                    // Example: group 2 at position 5 without settings access calls
                    // requestWriteSettings(2, 5); after the user allows it, onActivityResult calls
                    // setWithPermission(2, 5), which ends in startSetRingtone(5,
                    // TYPE_NOTIFICATION).
                    if (canWriteSettings())
                    {
                        setWithPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setWithPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setWithPermission(REQUEST_EXTERNAL_STORAGE_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_EXTERNAL_STORAGE_ALARM, index);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            // formatTrackTitle already wraps the title in listening_to; an empty
                            // result falls back to the app's title.
                            String title = formatTrackTitle(item);
                            if (title.length() == 0)
                            {
                                title = getString(R.string.listening_to, AppTitles.getTitle(this, activeThemeIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 14:
                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();
            break;

            case 15:
            {
                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16:
            {
                // Pause and stop only act when the chosen row is the current track of the list the
                // service is playing; for other rows the entry does nothing.
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

            case 17:
            {
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean handled2 = false;

                    // For the current track the player also seeks to 0; for other rows only the
                    // value stored under the track's URI is reset to 0, which needs the cache
                    // service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.putInt(playlist.getUri(index), 0);
                        }
                        handled2 = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.putInt(playlist.getUri(index), 0);
                            handled2 = true;
                        }
                    }

                    // The rows are redrawn only when a stored position was actually reset.
                    if (handled2)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent starts the service with the track URL.
                            cacheService.deleteCachedFile(item.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent(
                                "com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case 13:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    // Live streams and items that are not downloadable are skipped.
                    if (item != null && item.isDownloadable() && !item.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            // The third argument matches the AUTOPLAY extra of the fallback intent
                            // below: true here, false in group 12.
                            cacheService.download(item.url, false, true);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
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

            case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(item.url, false, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(
                                "com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                        break;

            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        item.type.isLive();

                        // The item is stored for onPrepareDialog, which starts the fetch when
                        // showDialog(3) shows the progress dialog.
                        trackItem = item;

                        showDialog(3);
                    }
                }
                break;


            default:
                handled = false;
                break;
            }

        }

        if (!handled)
        {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        handled = false;

        switch (item.getItemId())
        {
        case R.id.share:
        {
            // Share text is built from the service's now-playing text plus the URL for remote
            // tracks; without a track in the service, the shown list's current item is used, and
            // with neither the app title. Example: now playing "Song" from a remote URL gives
            // listening_to("Song") followed by a space and the URL.
            String messageText = "";

            if ((audioService != null) && (audioService.hasTrack()))
            {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                {
                    messageText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if ((trackItem != null) && trackItem.isRemote())
                {
                    if (messageText.length() > 0)
                    {
                        messageText += " ";
                    }
                    messageText += trackItem.url;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                messageText = formatTrackTitle(playlist.getCurrentItem());
            }

            if (messageText.length() == 0)
            {
                messageText = getString(R.string.listening_to, AppTitles.getTitle(this, activeThemeIndex));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
            startActivity(shareIntent);

            handled = true;
        }
        break;

        // Always shows the "no current track" toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // The shuffle cases leave handled false, so the parent's onOptionsItemSelected also
        // receives these ids.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.refresh:
        {
            // The scroll position is saved first so populateList can restore it when the expanded
            // list arrives.
            savePosition();
            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();
        }
        handled = true;
        break;

        case R.id.stop:
            if (audioService != null)
            {
                // The stop request goes to the service as an intent with its stop action.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position each time the screen leaves the foreground.
        savePosition();
        configChanging = false;
    }

    private void savePosition()
    {
        // The first fully visible row, or 0 when none is fully visible, is stored in this
        // activity's preferences with the playback state and current index; populateList scrolls
        // back to listIndex.
        if (layoutManager != null)
        {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
            {
                firstVisibleIndex = 0;
            }

            SharedPreferences progressSettings = getPreferences(MODE_PRIVATE);
            if (progressSettings != null)
            {
                SharedPreferences.Editor prefsEditor = progressSettings.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // may be stopped.
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return, the manager's saved status decides the next step: EXPANDED re-runs the
        // expansion and SAVED reloads the saved file with a 24-hour age limit.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus saveStatus = Audio273856_PlaylistManager.readStatus(this);
            if (saveStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (saveStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            if (id == R.id.play)
            {
                // Play hands the whole list to the service and asks it to start at the list's
                // current index, or 0 without a list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra(
                            "com.mivorio.dev710560.app757509.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.mivorio.dev710560.app757509.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // While this list plays, previous and next are sent to the service; otherwise only
                // the local index moves and the rows are redrawn without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                            R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                            R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(
                            R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }




    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // trackItem is saved only while a fetch is running, so the recreated activity knows the
        // info dialog was in progress.
        if (trackItem != null)
        {
            state.putParcelable("GettingTrackInfo", trackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // last known value is written.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View descriptionText = trackInfoView.findViewById(R.id.scrollview);
                if (descriptionText != null)
                {
                    trackInfoScrollY = descriptionText.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgress);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts once per start; bindRequested keeps a second bind from being issued while
        // the first connection is still pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent playerIntent = new Intent(
                "com.mivorio.dev710560.app757509.audio.action.START",
                null,
                this,
                AudioService.class);
            playerIntent.putExtra(
                "com.mivorio.dev710560.app757509.extra.PLAYER_TYPE",
                0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Holds bindService's return value, so a failed bind leaves cacheBound false and is
            // retried on the next start.
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none exists; onStop unregisters it and
        // sets the field back to null.
        if (audioServiceReceiver == null)
        {
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the seek bar up to date with the service on every start.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio273856_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers a binding that was requested but never connected; both flags are reset
        // so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next lookups find them again; with titleView null,
        // updateSeekBar refreshes the title from the service.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();

        // onServiceConnected starts the blinker again while the service is paused.
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout for this screen.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text. Example: title "Song", album "Best", year "1999" and no artist give "Song
     * (Best, 1999)". With showsUrl, the URL follows after a space. Without a title the URL alone
     * is used. A non-empty result is placed into the listening_to string.
     */
    private String formatTrackTitle(AudioItem item)
    {
        String trackTitle = null;

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example with only artist "Band" and year "2001": title "Song" becomes "Song
                // (Band, 2001)"; the parts follow album, artist, year order, joined with ", ".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle = title + " (";

                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }
                else
                {
                    trackTitle = title;
                }

                // Remote items get their URL appended after the built title, separated by a space.
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
            }
            else
            {
                String url = item.url;
                if ((url != null) && (url.length() > 0))
                {
                    trackTitle = item.url;
                }
            }
        }

        if (trackTitle == null)
        {
            trackTitle = "";
        }

        // An empty result stays empty, so callers can fall back to their own default text.
        return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
    }

    private void applyColors(int color)
    {
        // -1 takes the primary color of the toolbar theme; any other value is used directly. The
        // inactive color is derived from the active one through the theme.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }


        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            // Transport buttons and times take the active color; shuffle and repeat start with the
            // inactive color until their update methods pick the tint for the current mode.
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }



        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }


    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A real swatch color becomes the controls background; -1 leaves the background as it is.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // applyColors resets the shuffle and repeat tints, so the icons are refreshed for the
        // current modes right after.
        applyColors(textColor);
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view cannot be found, so the text is still
        // saved with the instance state.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void updateSeekBar()
    {
        // Looked up on each call, because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this list; otherwise it is disabled
            // and keeps its last progress.
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The maximum is the service's duration, the same units used for progress and
                    // the POSITION_CHANGED broadcasts.
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView marks a title that has not been refreshed since onStop or
                    // playTrack, so it is taken from the service here.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position yet; the bar and the text then show the
                    // start.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // While playing, seekUpdater takes over and moves the bar once a second.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser)
                    {
                        // Only user drags seek; the service is asked to seek only while this list
                        // plays, but the time text follows the thumb either way.
                        if (isFromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Play and pause visibility follow the service's state after each refresh.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private String soundTypeName(int ringtoneType)
    {
        String typeName = null;

        // Only the three RingtoneManager types used by this class have a name; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType)
        {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only a device reporting PHONE_TYPE_NONE
        // is treated as having none.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startSetRingtone(int index, int ringtoneType)
    {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony when a ringtone is wanted; each failure shows its own toast. On success
        // SetRingtoneService receives the item, the list's folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(
                                this,
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the bound service's list matches the shown list; the playback controls
        // and broadcast handlers depend on this check.
        return (audioService != null)
            && (playlist != null)
            && playlist.matches(audioService.getPlaylist());
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, the local list and the icon, then is stored under
        // REPEAT_MODE, where getRepeatMode reads it first.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences progressSettings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (progressSettings != null)
        {
            SharedPreferences.Editor prefsEditor = progressSettings.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // An empty or null message shows no toast, as with the menu entries that pass null.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            // OFF and unknown modes use the plain icon in the inactive color; ONE_TRACK switches
            // to the single-track icon; ALL_TRACKS uses the plain icon in the active color.
            switch (mode)
            {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist = null;
        // Choosing SHUFFLE reshuffles the local list each time, including when it was already
        // shuffled.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled on its own only when its order differs from the
                // local list's, or when there is no local list.
                boolean firstTime = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (firstTime)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE, which getShuffleMode reads first.
        SharedPreferences progressSettings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
        if (progressSettings != null)
        {
            SharedPreferences.Editor prefsEditor = progressSettings.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Puts in the correct shuffle icon and tints it for the current mode.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            // SHUFFLE keeps the current drawable and only switches to the active tint.
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // The stored name, defaulting to OFF, decides the mode; Enum.valueOf throws if the stored
        // text is not a RepeatMode name.
        SharedPreferences progressSettings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);

        if (progressSettings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(progressSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // The stored name, defaulting to SEQUENTIAL, decides the mode; Enum.valueOf throws if the
        // stored text is not a ShuffleMode name.
        SharedPreferences progressSettings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);

        if (progressSettings != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(progressSettings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void expandPlaylist()
    {
        // Builds an empty list with the storage key and modes and sets it as the manager's current
        // playlist, then starts the EXPAND action with the resource ids and file name; the result
        // arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273856_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273856/playlist_757509_710560_273856";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio273856_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273856_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273856_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273856_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273856_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273856_playlist.json");
        // The manager is told to save the list to the same file once expansion finishes.
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays up until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshSpinner();
    }

    private void savePlaylist()
    {
        Intent saveListIntent;

        saveListIntent = new Intent(
            "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.action.SAVE",
            null,
            this,
            Audio273856_PlaylistManager.class);
        saveListIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273856_playlist.json");

        // The manager takes the list from its static current playlist, so it has to be set before
        // the SAVE intent is started.
        Audio273856_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveListIntent);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadListIntent;

        loadListIntent = new Intent(
            "com.mivorio.dev710560.app757509.Audio273856.PlaylistManager.action.LOAD",
            null,
            this,
            Audio273856_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list instead.
        loadListIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273856_playlist.json");
        loadListIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadListIntent);
    }

    private void populateList()
    {
        if (recyclerView != null)
        {
            // The adapter is created once with this activity as context, click listener and menu
            // listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio273856));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences progressSettings = getPreferences(MODE_PRIVATE);
            if (progressSettings != null)
            {
                // Scrolls back to the first row stored by savePosition, or to row 0.
                int savedVisibleAnchor = progressSettings.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(savedVisibleAnchor);
                }
            }

            if (pendingExpand && (playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // A pending expansion starts track 0 when the service is stopped, or paused on a
                // different list; a service playing or paused on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                pendingExpand = false;
            }
        }
    }



    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The local index moves first, so the list handed to the service below already points
            // at the chosen track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null)
        {
            // The item comes from the adapter; without an adapter or item nothing is played.
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                // Example: playTrack(4) sets the list index to 4 and sends TRACK_INDEX 4 to the
                // service.
                playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Cleared so updateSeekBar takes the new track's title from the service.
                titleView = null;

                if (!serviceBound)
                {
                    // The same play intent is used to bind when no connection exists yet;
                    // onServiceConnected then refreshes the controls.
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }



    /*
     * Polls the service once a second while it is playing to move the seek
     * bar and the current time along.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing without a service or seek bar, which also ends the polling chain.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        // -1 means no position; ProgressBar clamps progress into its range, so the
                        // bar shows the start.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Only reschedules while playing, so the chain stops on pause or stop and
                    // updateSeekBar starts it again.
                    if (audioService.isPlaying())
                    {
                        // Poll for an update every second
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener doListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles OK and Cancel and tells them apart by the button id; the
        // cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, doListener)
                .setNegativeButton(android.R.string.cancel, doListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // The pause button is shown only when playing and the service is on this list; otherwise
        // play is shown. The two are never visible together.
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRefreshSpinner()
    {
        // Before the menu exists the request is remembered in startProgress, and
        // onCreateOptionsMenu applies it once the refresh item is created.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else
        {
            startProgress = true;
        }
    }

    private void hideRefreshSpinner()
    {
        // Clears the flag even without a menu item, so a spinner requested earlier is not shown
        // later.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /*
     * Track info stuff
     */
    private boolean isNewBadHtml(String value)
    {
        // Null is never new; any URL other than the last failed one is.
        return (value != null) && (!value.equals(lastBadHtml));
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Called from fetch callbacks; clearing the task and item first keeps a later save from
        // restoring a finished fetch, and the dialog work is then posted to the main thread.
        trackInfoTask = null;
        trackItem = null;

        if (handler != null)
        {
            /*
             * The dialogs have to be shown from the main thread.
             */
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        String lineFeed = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            // Example: item "Radio" with song title "Live Set" gives "Radio", two
                            // line separators, then "Live Set".
                            trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value shows the online status; listener counts and
                        // bitrate follow, each on its own line.
                        String statusValue = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = statusValue + lineFeed
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared here, so their sections are hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.url);
                }
            });
        }
    }
}
