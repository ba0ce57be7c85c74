/*
 * Plays a bundled or downloaded audio playlist through a bound AudioService and tracks each
 * track's download and cache state through a bound AudioCacheService. The playlist is built
 * directly from string-array resources or, when it is expandable, loaded and expanded by the
 * Audio273880_PlaylistManager service, which hands the result back through a static slot and a
 * broadcast. onStart binds both services and registers three receivers, and onStop saves, unbinds
 * and unregisters them, so every start is paired with one stop. Playback commands go to the
 * service as intents, and the service's state broadcasts drive the seek bar, the play/pause
 * buttons, the blinking time label and the list redraws. Shuffle and repeat modes are stored in
 * one shared-preferences file that the activity reads back whenever it needs the current mode. A
 * per-track context menu offers sharing, a track-info dialog, cache actions and, behind permission
 * steps, setting a track as ringtone, notification or alarm sound.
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

import com.mivorio.dev710560.app757509.Playlist.RepeatMode;
import com.mivorio.dev710560.app757509.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as track click and track menu listener for
 * PlaylistAdapter. Its fields hold the playlist shown, the two service bindings and the state of
 * the dialogs in flight, and most of that state is written to the instance-state bundle so it
 * survives recreation.
 */
public class Audio273880 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView playlistView;
    private Playlist playlist;
    /**
     * True while the track-info result dialog is up. It is saved in the bundle and cleared by that
     * dialog's OK button or by cancelling it. onPrepareDialog fills the dialog only while it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * serviceBinding is set before bindService returns and serviceBound only once the connection
     * arrives. onStop unbinds when either is set, so a bind still in progress is released too.
     * onStart checks both so it never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Display rotation read once in onCreate; it stays -1 if no default display is returned.
     */
    private int lastRotation = -1;
    /**
     * The four permission flags gate both the entries added in onCreateTrackMenu and the matching
     * branches of onContextItemSelected. With the values set here, sharing is the only one of the
     * four that is offered.
     */
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    /**
     * Menu item whose action view is expanded while a playlist expansion runs. It is null before
     * the menu is built and when the refresh entry has been removed, and showRefreshAction then
     * defers through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean shareVisible = true;

    /**
     * Inflated afresh each time onCreateDialog builds the result dialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area. It is saved and restored through the bundle, reset
     * to 0 for each new result, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The track-info strings are written by showTrackInfo, rendered by onPrepareDialog and saved
     * in the bundle. A null or empty string hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up. It is saved as a
     * parcelable, so after recreation onPrepareDialog can start the fetch again, and it is cleared
     * when a result is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfo;

    /**
     * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it, and
     * it is cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose page fetch failed or returned nothing. While a live item's
     * URL equals it, onPrepareDialog shows empty info instead of fetching again. It is volatile so
     * that writes from task callbacks are seen by other threads.
     */
    volatile String lastBadHtml;

    /**
     * Set from bindService's return value in onStart and again on connect. onStop uses it to
     * decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Phase of the blinker. It holds the visibility the next tick applies and is flipped after
     * each tick.
     */
    private boolean blinkOn = false;
    /**
     * Whether the playlist comes from Audio273880_PlaylistManager rather than being built inline.
     * It gates saving in onStop and reloading in onRestart, and is kept in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists. onCreateOptionsMenu
     * then expands the item once it has been inflated, and hideRefreshAction clears the flag.
     */
    private boolean startProgressWhenReady;
    private CacheSession cacheLoader;
    /**
     * When true, the next service connection or refreshList call starts track 0 and then clears
     * it. onCreate starts it as false.
     */
    private boolean needsPlaybackSync;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so it marks a
     * configuration change in progress.
     */
    private boolean configChanging;

    /**
     * Created with the activity, so its runnables run on the thread that created the activity. It
     * is used to defer dialog swaps out of the callback that triggers them.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Both fields keep a ringtone request alive across the permission dialogs and the system
     * settings screen, and -1 means nothing is pending. pendingRingtoneType actually holds the
     * track index that onContextItemSelected passes as the second argument of
     * requestStorageThenSet and requestWriteSettingsThenSet.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Whether the options menu keeps its refresh entry. It is true for expandable playlists and
     * kept in the bundle.
     */
    private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitle, even if the title view was missing then. It is saved so
	 * onCreate can put it back, and compared against the no_track string when the service stops.
	 */
	private String statusText;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	protected LinearLayoutManager layoutManager;
	/**
	 * The cache sync task currently running, if any. startCacheSync cancels it before starting a
	 * replacement, and onStop cancels and drops it.
	 */
	private Audio273880.CacheSyncTask cacheSyncTask;
	/**
	 * Tint colours for the controls. They keep this initial value until applyColorTheme replaces
	 * them, and inactiveColor is derived from activeColor there.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Colour argument passed to AppTitles.getTitle when a share text falls back to the app title.
	 */
	int defaultTitleColor = -1;

	/**
	 * Connection to the playback service. On connect it reconciles this activity's playlist with
	 * the one the service already holds.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The binder carries a reference to the service instance, so calls go directly to the
			// object and not through IPC.
			audioService = (AudioService) (((ServiceBinder) iBinder).serviceRef.get());
			serviceBound = true;
			// Runs before the playlist reconciliation below, so it sees whatever playlist the
			// service held at bind time.
			updateSeekBar();
			// If the service was already paused when the activity attached, the time label starts
			// blinking right away, as it does after a Paused broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service's list matches this one, the activity adopts the service's
					// instance so that current index and playback state are shared, and it points
					// the adapter at that instance too. Otherwise the service's list is left
					// alone.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it is given this activity's
					// list without starting playback.
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Playback is started only here or in refreshList, whichever runs first while the
				// flag is still set.
				if (needsPlaybackSync) {
					playTrack(0);
					needsPlaybackSync = false;
				}
			}

			// Indicators are redrawn from the stored preferences now that the service is available
			// as a fallback source.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy, and
			// the null checks elsewhere still pass on it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// Same unwrapping as the playback connection. The cache file is then switched to this
			// activity's own file before the first sync reads it.
			cacheService = (AudioCacheService) (((ServiceBinder) iBinder).serviceRef.get());
			cacheBound = true;
			cacheService.switchCache("Audio273880_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheService keeps its reference here, and the other paths test it and not
			// cacheBound.
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// Toggles the current time label on and off.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips the current-time label between visible and invisible. The
				// blinker runs while playback is paused, and the code stopping it forces the label
				// back to visible.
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
	 * Self-rescheduling one-second refresh of the seek bar. It reposts itself through the seek bar
	 * only while the service reports it is playing, so the loop ends by itself on pause or stop
	 * and is restarted by updateSeekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none. The -1 is still passed to
					// setProgress, which ProgressBar clamps to its minimum, and the label shows
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If the permission is now granted, the stored
        // request continues with its storage-permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273880_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Dispatches on the view id. Pause and stop are sent to the service as startService
            // intents carrying the service's own action strings, and nothing happens if the
            // service has not connected yet.
            if (viewId == R.id.play) {
                handlePlayClick();
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // If the service holds this playlist, it moves to the previous track itself.
                // Otherwise only this list's cursor moves and the rows are redrawn, so nothing
                // starts playing.
                if (isCurrentlyPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentlyPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Same split as Previous, with the cursor advanced as a MANUAL move.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes read from preferences and shows a toast naming the
                // new state.
                ShuffleMode currentMode = getShuffleMode();
                if (currentMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode currentMode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's id carries the track index and its group id carries the action. The
        // group constants below must match the ones used when the menu is built; onCreateTrackMenu
        // uses 1, 2, 3, 4 and 6.
        int trackNumber = item.getItemId();
        boolean handled = true;
        // Items with id -1 carry no track and go straight to the superclass.
        if (trackNumber != -1) {
            final int GROUP_RINGTONE = 1;
            final int GROUP_NOTIFICATION = 2;
            final int GROUP_ALARM = 3;
            final int GROUP_SHARE = 4;
            final int GROUP_PLAY = 14;
            final int GROUP_PLAY_PAUSED = 15;
            final int GROUP_PAUSE = 16;
            final int GROUP_STOP = 17;
            final int GROUP_RESUME = 18;

            final int GROUP_TRACK_INFO = 6;
            final int GROUP_CACHE_START = 11;
            final int GROUP_CACHE_ADD = 12;
            final int GROUP_CACHE_CANCEL = 13;
            final int GROUP_CACHE_DELETE = 19;

            final int trackIndex = trackNumber;
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    // If WRITE_SETTINGS is already granted, the request moves on to the
                    // storage-permission step; otherwise it asks for that permission first. In
                    // both cases the track index travels as the second argument and the request
                    // code picks the sound type.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_RINGTONE_STORAGE, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_RINGTONE_STORAGE, trackIndex);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_NOTIFICATION_STORAGE, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_NOTIFICATION_STORAGE, trackIndex);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_ALARM_STORAGE, trackIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_ALARM_STORAGE, trackIndex);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    // Builds the share text for the chosen track. For example, a local item titled
                    // "Song" with artist "Band" yields the listening_to format applied to "Song
                    // (Band)". An item with neither title nor URL falls back to the app title.
                    if (shareAllowed) {
                        Intent intent = null;
                        String linkUri = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                linkUri = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, AppTitles.getTitle(this, defaultTitleColor))
                                        : nowPlaying;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // linkUri stays null when there is no playlist or no item, so the share
                        // sheet opens only after a text was built.
                        if (linkUri != null) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, linkUri);
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    // Both play groups start the chosen track the same way.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PLAY_PAUSED:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause is sent only when the service holds this playlist and the chosen row
                    // is its current track, so pausing from another row does nothing.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_RESUME:
                    // Restarts the chosen track from the beginning. If it is the service's current
                    // track, playback seeks to 0 and the stored position is zeroed. If not, only
                    // the stored position in the cache service is zeroed, and without a cache
                    // service nothing happens and the list is not redrawn.
                    if (audioService != null && playlist != null) {
                        boolean handledAction;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(trackIndex), 0);
                            }
                            handledAction = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(trackIndex), 0);
                            handledAction = true;
                        } else {
                            handledAction = false;
                        }
                        if (handledAction) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    // Only records the item and shows the progress dialog. The fetch itself starts
                    // in onPrepareDialog, so it also restarts when a recreated activity reshows
                    // the dialog.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.type.isLive();
                            pendingTrackInfo = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_CACHE_START:
                    // Live streams and items that are not downloadable are skipped. With the cache
                    // service bound, the download is started directly with true as third argument.
                    // Without it, the same request goes out as an intent with AUTOPLAY true, which
                    // starts the service if needed.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_ADD:
                    // Same as the group above, but it only queues the download: the third argument
                    // and the AUTOPLAY extra are both false.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_CANCEL:
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                case GROUP_CACHE_DELETE:
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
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
        // Inflates the music controls into their stub, wires the buttons, restores the dialog and
        // refresh state from the bundle, then either asks the playlist manager for the playlist or
        // builds it from resources.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio273880_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id, the inflated root keeps the id given in its own layout
            // rather than taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need their listener.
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout when only the items change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean needsExpanding = false;
        // Bundle keys here must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html". needsExpanding is true when a track-info fetch or result dialog was open
        // before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            needsExpanding = pendingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
		        // The saved title is shown right away, before the service reports anything.
		        setTrackTitle(statusText);
	        }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaybackSync = false;
        // When the manager is not already loading, expandable playlists are requested from it and
        // plain ones are built here from the string arrays. When it is already loading, the
        // activity just waits for its broadcast.
        if (!Audio273880_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273880_track_types, R.array.Audio273880_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load saved changes if they exist and refresh if they're older than 24 hours.
                long maxAge = ((showingTrackInfo || needsExpanding) ? 0L : 86400000L);
                loadPlaylist(maxAge);
            } else {
                // Load display names and other info from string arrays rather than reading json.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The storage key and owner class name are the same ones expandPlaylist uses, so
                // both paths describe the same playlist.
                expander.storageKey = "Audio273880/playlist_757509_710560_273880";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio273880_track_files,
                        R.array.Audio273880_track_titles,
                        R.array.Audio273880_track_descriptions,
                        R.array.Audio273880_track_types
                );
                loaded.source = (Playlist.PlaylistSource.AUTOMATIC);
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                // The playlist exists synchronously on this path, so the adapter is created at
                // once.
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag has not been restored from a bundle, so it is
            // recomputed; needRefreshAction follows it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio273880_track_types, R.array.Audio273880_track_files);
            }

            // An expansion already under way shows the progress action, deferred through
            // startProgressWhenReady until the menu exists.
            if (Audio273880_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Lets the hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 asks applyColorTheme to use the primary colour of the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; the ids are the constants at the end of the class.
        Dialog dialog;

        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog rebuilds it through this method. Nothing happens when no task is
                // running, such as after an empty result has already been posted.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                });
                break;

            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated each time the dialog is built, and trackInfoView is
                // replaced so later reads refer to the dialog on screen.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // refilled or saved as open.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the action bar with its own icon, or removed entirely when
        // shareVisible is false.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If an expansion was requested
        // before the menu existed, its action view is expanded now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the service reference. Unbinding is already done in
        // onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled branch sets handled. Anything left false goes to the superclass.
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.refresh:
                // Saves the list position and play state before asking the manager to expand the
                // playlist again.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Prefers the service's now-playing text, ignoring the no_track placeholder, and
                // appends the URL for remote items. For example, "Tune" playing from a remote item
                // gives listening_to("Tune") + " " + its URL. Without a service track, it falls
                // back to the playlist's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty result falls back to the listening_to text with the app title.
                final String SUBJECT = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppTitles.getTitle(this, defaultTitleColor))
                        : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, SUBJECT);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise they fall through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS,null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so after changing the mode they are
                // also passed to super.onOptionsItemSelected.
                setShuffleMode(ShuffleMode.SEQUENTIAL,null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE,null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores list position, play state and current track in this activity's preferences each
        // time it leaves the foreground.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the result dialog from the trackInfo fields. Each optional section has a heading,
        // a divider and a text view, which are all shown when the text is non-empty and all set to
        // GONE otherwise. showTrackInfo sets artist, album and year to "", so those three sections
        // stay hidden unless values are restored from the bundle.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headerView;
                View divider;

                // Title text
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // The title section is always visible, with a placeholder string when no title
                    // is known.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist text
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album text
                headerView = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year text
                headerView = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast text
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description text
                headerView = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position after the view layout finishes.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts the fetch for the pending item. Live streams fetch page data from their URL,
            // assets read metadata from the bundled file, and other items use RemoteTrackInfoTask
            // on their URL. Every path ends in showTrackInfo, which swaps the progress dialog for
            // the result.
            final AudioItem playlistItem = pendingTrackInfo;
            if (playlistItem != null) {
                if (playlistItem.type.isLive()) {
                    // A live URL equal to lastBadHtml is not fetched again, and empty info is
                    // shown at once.
                    if (isNewBadHtml(playlistItem.url)) {
                        pendingTrackInfo = playlistItem;
                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {

                            public void onAsyncTaskCancelled(Object task) {
                                trackInfoTask = null;
                                pendingTrackInfo = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }

                            @Override
                            public void onTrackInfo(TrackInfo2 result) {
                                if (result == null) {
                                    // A null result counts as a failure too, so this URL is
                                    // skipped on the next request.
                                    lastBadHtml = playlistItem.url;
                                }
                                showTrackInfo(playlistItem, result);
                            }

                            public void onAsyncTaskFailed(Object task, Object result, Exception e) {
                                lastBadHtml = playlistItem.url;
                                showTrackInfo(playlistItem, TrackInfo2.empty());
                            }
                        };
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(playlistItem.url);
                    } else {
                        // We've no newer data than last time the bad html was found.
                        showTrackInfo(playlistItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfo = playlistItem;
                    AssetMetadataTask.Listener listener = new AssetMetadataTask.Listener() {
                        public void onAsyncTaskCancelled(Object task) {
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }

                        @Override
                        public void onTrackInfo(TrackInfo2 result) {
                            showTrackInfo(playlistItem, result);
                        }

                        public void onAsyncTaskFailed(Object task, Object result, Exception e) {
                            showTrackInfo(playlistItem, TrackInfo2.empty());
                        }
                    };

                    if (playlistItem.isAsset()) {
                        AssetMetadataTask metadataLoader = new AssetMetadataTask(listener);
                        trackInfoTask = metadataLoader;
                        try {
                            String url = playlistItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and url "a.mp3" open "music/a.mp3"; a null or empty folder
                            // uses the url alone.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            metadataLoader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(playlistItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(playlistItem.url);
                    }
                }
            } else {
                // There is no pending item, for example after the fetch was cancelled, so the
                // progress dialog is removed, deferred through the handler.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored modes each time the menu opens, so
        // changes made with the indicator buttons show up here.
        MenuItem shuffleModeParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeParent != null) {
            SubMenu shuffleSubMenu = shuffleModeParent.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode currentMode = getShuffleMode();
                int menuId = currentMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = shuffleSubMenu.findItem(menuId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenu != null) {
            SubMenu subMenu = repeatSubMenu.getSubMenu();
            if (subMenu != null) {
                int resId;

                RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selected = subMenu.findItem(resId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_STORAGE:
                // The stored track index and the sound type implied by the request code go to
                // setRingtoneFromItem only if the first permission was granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared on every result, granted or not, including codes that
        // were passed to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists only: the ad is refreshed and the manager's last status is
        // read. EXPANDED starts another expansion, SAVED reloads the saved file with the 24-hour
        // limit, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio273880_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load saved changes if they exist and refresh if they're older than 24 hours.
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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

        // Marks a configuration change; onPause clears the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here are read back in onCreate. The pending item is written only when
        // non-null, and onCreate then reads null for it.
        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the result dialog is showing.
        // Otherwise no key is written and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the playback and cache services unless already bound or binding, registers the
        // three receivers unless they already exist, then refreshes the seek bar. If the service
        // has not connected yet, the seek bar is disabled until the connection callback refreshes
        // it.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value becomes cacheBound, so if the bind fails the flag stays
            // false and onStop will not unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The receivers are created only when null and set back to null in onStop, so each
            // start registers them at most once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio273880.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio273880.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio273880.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Reverses onStart: saves the playlist, stops the sync, unbinds, stops blinking,
        // unregisters the receivers and drops cached views.
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved unless the manager is already saving one.
            if (!Audio273880_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
	    if (cacheSyncTask != null) {
		    cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
	    }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The blinker is stopped and the time label left visible, so the label is not stuck hidden
        // when the activity returns.
        if (blinker != null) {
            blinker.stop();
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
        // The cached title view and seek bar are dropped so that the next updateSeekBar or
        // setTrackTitle looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int backgroundColor) {
	    // -1 means no swatch colour; the controls' background is then left as it is. The
	    // indicators are redrawn last because applyColorTheme has just tinted them with the
	    // inactive colour.
	    if (swatchColor != -1) {
		    toolbarColor = swatchColor;
		    LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
		    if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
	    }
	    applyColorTheme(backgroundColor);
	    updateShuffleIndicator(getShuffleMode());
	    updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

	private void savePlaylistState() {
		// Stores the first fully visible row, or 0 when no row is fully visible, which refreshList
		// scrolls back to. commit writes synchronously, so the value is on disk before the
		// activity stops.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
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

	private void loadPlaylist(long maxAgeMillisecs) {
		// Asks the manager to load the saved playlist file. maxAgeMillisecs is passed through
		// unchanged, and the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.action.LOAD", null, this, Audio273880_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273880_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Receives the playback service's broadcasts while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			// Every broadcast is ignored unless the service holds a playlist matching this one, so
			// events for another list never touch these controls.
			if (isCurrentlyPlaying()) {
				String errorMessage;

				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = broadcastIntent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					broadcastIntent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					// The extra must name a PlaybackState constant, because valueOf throws for any
					// other string.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch(state) {
						case Stopped:
							// The seek bar may have been dropped in onStop, so it is looked up
							// again before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							// Blanks the title when the service stops, unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							// A paused track keeps its position, and the time label blinks until
							// playback resumes or stops.
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Preparing:
							// Preparing already counts as playing for the buttons. The title is
							// taken from the service, and the bar and time are reset for the new
							// track.
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null) {
								if (currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							break;
						default:
							break;
					}
					// After any state change the rows are redrawn and a fresh cache sync marks the
					// playing, paused or stopped row.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					startCacheSync();

				} else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position updates move the bar and time label only if the seek bar is
						// currently known.
						int position = broadcastIntent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

				} else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = broadcastIntent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder. A non-empty text arriving
					// while the service is stopped is replaced by "" unless the title already
					// shows no_track.
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
					// The error message replaces the title; a broadcast without a message changes
					// nothing.
					errorMessage = broadcastIntent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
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
            String receiverAction = intent.getAction();
            if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(receiverAction)) {

            } else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(receiverAction)) {

            }
        }
    }

	/**
	 * Builds the share line for an item. Title "Song" with artist "Band" and year "1999" gives
	 * "Song (Band, 1999)"; with only album "Live" it gives "Song (Live)". The URL is appended
	 * after a space when the item shows it. Without a title the URL alone is used, and a null item
	 * gives "". A non-empty result goes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				nowPlaying = title;
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			} else if (item.url != null && item.url.length() > 0){
				nowPlaying = item.url;
			}
		}
		// Because listening_to is applied only to non-empty text, callers can test the result's
		// length to decide on their own fallback.
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	private void expandPlaylist() {
		// The manager receives a playlist skeleton carrying the current modes and owner, through
		// its static slot, plus the four resource array ids. It is asked to save after expanding,
		// and reports back with PLAYLIST_EXPANDED or ERROR. The progress action is shown until
		// then.
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273880_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio273880/playlist_757509_710560_273880";
		builder.source = (Playlist.PlaylistSource.AUTOMATIC);
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio273880_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273880_track_files);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273880_track_titles);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273880_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273880_track_types);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273880_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void hideRefreshAction() {
		// Also clears startProgressWhenReady, so a menu built later does not restart the progress
		// action.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void showRefreshAction() {
		// Expands the item now if it exists; otherwise the request is kept for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private RepeatMode getRepeatMode() {
		RepeatMode result = null;
		// Reads the mode stored by setRepeatMode, defaulting to OFF. The preferences file name
		// must match the one setRepeatMode writes. A stored name that is not a RepeatMode constant
		// makes valueOf throw.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(name);
		}

		// Fallback order when no mode was read: the local playlist, then the service, then OFF.
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode result = null;
		// Same as getRepeatMode for the shuffle mode, under the key "PLAYLIST_MODE" with default
		// SEQUENTIAL.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			result = ShuffleMode.valueOf(name);
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display string for toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private void setShuffleMode(ShuffleMode mode, String message) {
		// Sets the mode on the local list and shuffles it when turning shuffle on.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// The service's list gets the same mode. It is shuffled only when there is no local list
		// or hasSameOrder(playlist) returns false. When both fields refer to one instance, as
		// after onServiceConnected adopts the service's list, the shuffle above has already
		// reordered it.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean servicePlaylistDiffers = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (servicePlaylistDiffers) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// commit is synchronous, so getShuffleMode reads the new value immediately afterwards.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// The mode goes to the service, the local list and preferences, so every source
		// getRepeatMode falls back to agrees.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicatorRepeatMode = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorRepeatMode != null) {
			// OFF shows the plain icon in the inactive colour, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both in the active colour.
			switch (repeatMode) {
				case OFF:
					indicatorRepeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeatMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeatMode.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeatMode.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeatMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			// SHUFFLE only recolours whatever drawable is set, while the other modes also reset
			// the icon.
			switch (mode) {
				case SHUFFLE:
					indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private boolean isCurrentlyPlaying() {
		// True when the service holds a playlist that matches this one, whether it is playing,
		// paused or stopped. Most controls use it to decide whether commands go to the service.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void handlePlayClick() {
		if (audioService != null) {
			// Hands the service this playlist and asks it to play the current index, or 0 when
			// there is no playlist.
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void updateSeekBar() {
		// Looks the seek bar up again on every call. It is enabled only while the service holds
		// this playlist; otherwise it is just disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentlyPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// The bar's maximum is the track duration in the same units as the positions,
					// so setProgress(position) maps directly onto it.
					seekBar.setMax(duration);
					// The title is set from the service only when no title view is cached yet, as
					// after onStop or playTrack cleared it.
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
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the one-second refresh loop if playback is running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist.
						// Programmatic setProgress calls report fromUser false, so they do not
						// feed back into the service.
						if (fromUser && audioService != null) {
							if (isCurrentlyPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The buttons follow the service's playing state each time the seek bar is
				// refreshed.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isVisible) {
		// Pause is shown only when playing and when the service holds this playlist; in every
		// other case Play is shown. Exactly one of the two is visible whenever both views exist.
		isVisible = isVisible && isCurrentlyPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTime(String text) {
		// The label views are found lazily and cached. onStop does not clear these two, so they
		// stay cached until the activity is destroyed.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even if the view cannot be found, so the text still survives
		// recreation.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick successive messages replace its text instead of
			// queueing up.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons. The callers' default branches treat the negative
		// button like a refusal and clear the pending request.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void refreshList() {
		if (playlistView != null) {
			// The adapter is created once and afterwards only pointed at the new playlist. The
			// list then scrolls to the row saved by savePlaylistState.
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273880));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsPlaybackSync && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Parsed as isStopped() || (isPaused() && !isSamePlaylist). A stopped service
				// starts track 0 whichever list it holds, while a paused one does so only when it
				// holds another list.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				needsPlaybackSync = false;
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.action.SAVE", null, this, Audio273880_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273880_playlist.json");
		// The manager reads the playlist from its static slot when it handles SAVE, so it is set
		// before the intent is sent.
		Audio273880_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isNewBadHtml(String html) {
		// A null URL never counts as new, so it is never fetched.
		return html != null && !html.equals(lastBadHtml);
	}

	// Starts a new cache sync task in place of a running one.
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// An AsyncTask can run only once, so each sync needs a new instance. The task reads the
		// playlist and both services from the activity reference set here.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Hands the new playlist to the service, keeping its current track if it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// If the service already holds a list, the new one is matched against it. When the
			// service list is neither equal to the old local list nor a match for the new one, the
			// method returns and the service keeps its list. When the service holds no list, the
			// new one is handed over directly.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// Different playlist, do nothing with the service playlist.
						return;
					}
					// Finds the service's current track in the new list. If the service list's
					// index does not point at the item being played, the item is looked up in the
					// new list by identity and then by URL. For example, an item at index 3 of the
					// old list that sits at index 5 of the new one makes 5 current.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied onto the new list before the list is
				// handed over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex) {
		// These group ids must match the constants in onContextItemSelected. Every entry uses the
		// track index as its item id.
		final int GROUP_RINGTONE = 1;
		final int GROUP_NOTIFICATION = 2;
		final int GROUP_ALARM = 3;
		final int GROUP_SHARE = 4;
		final int GROUP_TRACK_INFO = 6;

		// No menu is built for an invalid index or a missing playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem currentTrack = playlist.getItem(trackIndex);
			if (currentTrack != null) {
				contextMenu.setHeaderTitle(currentTrack.title);
				contextMenu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Besides its flag, the ringtone entry also needs telephony hardware.
			if (ringtoneAllowed && hasPhone()) {
				contextMenu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				contextMenu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				contextMenu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				contextMenu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onTrackClick(int trackIndex) {
		// Negative indexes, such as a row no longer bound to an item, are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The cursor moves even without a service, but play is requested only when the adapter
			// has an item at the index and the service is connected.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view lets updateSeekBar show the new track's title.
			trackTitleView = null;
			// If the connection was lost, the activity binds again with the play intent, and the
			// connection callback refreshes the controls. Otherwise they are refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, 1);
			} else {
				updateSeekBar();
			}
		}
	}

	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone. Only a phone type of NONE
		// counts as no phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant, so the check passes.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Called from the fetch callbacks. The fetch state is cleared immediately, and the dialog
		// swap is posted to the handler.
		trackInfoTask = null;
		pendingTrackInfo = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// Null info or the shared empty instance (compared by reference) keeps only
					// the item title and blanks the stream section.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String LS = System.getProperty("line.separator");
						// A non-empty song title is added after a blank line. For example, item
						// "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + LS + LS + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream section lists online or offline, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, one per line.
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ LS + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LS
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + LS
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + LS
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are blanked on this path, so those sections stay
					// hidden. The description comes from the item and the scroll starts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	private void requestStorageThenSet(int requestCode, int ringtoneType) {
		// Stores the request so it survives the rationale dialog and the permission callback. The
		// second parameter holds the track index from the context menu.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		final String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// Without WRITE_EXTERNAL_STORAGE, the activity shows a rationale dialog when Android asks
		// for one and then requests the permission with the stored code; otherwise it requests it
		// directly. The answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, permission[0])
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission[0])) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio273880.this,
										permission,
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}

				});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						permission,
						requestCode);
			}
		} else {
			// We already have permission so perform the action.
			switch (requestCode) {
				// With permission already granted, the request code picks the sound type and the
				// track index passes straight through. The pending state is cleared at once
				// because no callback will follow.
				case REQUEST_RINGTONE_STORAGE:
					setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_STORAGE:
					setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_STORAGE:
					setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void requestWriteSettingsThenSet(int requestCode, int ringtoneType) {
		// Shows a rationale, then opens the system write-settings screen for this package. The
		// return lands in onActivityResult under REQUEST_WRITE_SETTINGS, which resumes the stored
		// request.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}

		});

	}

	private void setRingtoneFromItem(int trackNumber, int ringType) {
		// Checks in order: external storage mounted, a playlist, a valid index, a non-live item,
		// and a phone for ringtones. Each failure shows a toast naming the problem. If all pass,
		// SetRingtoneService receives the item, the playlist folder and the type.
		boolean isValidMedia = "mounted".equals(Environment.getExternalStorageState());
		if (isValidMedia) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackNumber)) {
					audioItem = playlist.getItem(trackNumber);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType)),
								Toast.LENGTH_LONG)
								.show();
					} else {
						// Only the ringtone type needs telephony; notification and alarm sounds go
						// ahead on devices without a phone.
						if (!hasPhone() && ringType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", ringType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringType)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Receives the playlist manager's broadcasts. A loaded or expanded playlist is taken from the
	 * manager's static slot and replaces the local one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String playlistAction = intent.getAction();
			if ("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(playlistAction)) {

				// Read before the playlist is replaced. It is true when the service holds no list
				// or one matching the old local list, and in that case the service is given the
				// new list below.
				boolean initialPlaylistIsPlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio273880_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored modes override whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved back; the expanded branch does not, because
					// expandPlaylist already asked the manager to save after expanding.
					savePlaylist();

					if (initialPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}

					updateSeekBar();
					// As on service connection, the time label blinks if the service is paused on
					// this playlist.
					if (audioService != null && isCurrentlyPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(playlistAction)) {
				// No saved file was usable, so the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(playlistAction)) {

				boolean initialPlaylistIsPlaying = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) : false;

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio273880_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (initialPlaylistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				// The progress action is hidden even when the manager's slot held no playlist.
				hideRefreshAction();
			} else if ("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(playlistAction)) {
			} else if ("com.mivorio.dev710560.app757509.Audio273880.PlaylistManager.broadcast.ERROR".equals(playlistAction)) {
				String playlistStatusName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null) {
					// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// hides the progress action; other errors change nothing here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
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

	/**
	 * Reconciles the cache service's per-track records with the files on disk and with the
	 * playback state, in the background, and returns whether any record changed. onPostExecute
	 * redraws the list only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio273880 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// Snapshots the activity's playlist and service so the loop works on the same objects
			// even if the fields are replaced meanwhile.
			final Playlist syncPlaylist = activity.playlist;
			final AudioService audioService = activity.audioService;

			if (syncPlaylist != null && activity.cacheService != null) {
				boolean autoDelete = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isCurrentPlaylist = syncPlaylist.matches(audioService.getPlaylist());
					// When the service plays another list, the empty item stands in for its
					// current item, so that no row of this list is treated as the current track.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int loopLength = syncPlaylist.size();
					changed = false;
					// isCancelled is checked on every track, so cancel(true) from startCacheSync
					// or onStop ends the loop early.
					for (int trackIndex = 0; trackIndex < loopLength && !isCancelled(); trackIndex++) {
						AudioItem audioItem = syncPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							String trackUrl = audioItem.url;
							boolean isCurrentTrack = audioItem.matches(currentItem);
							if (activity.cacheService.contains(trackUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
								// A record marked cached loses that mark unless autoDelete is on
								// and its file exists. For example, with isCacheAvailable() false
								// every cached mark in the list is cleared.
								if (cacheItem.cached && !(autoDelete && Audio273880.isFileCached(activity, trackUrl))) {
									activity.cacheService.putBoolean(trackUrl, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-live tracks are
								// started without autoplay.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.cacheService.download(audioItem.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.cacheService.putType(trackUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is marked STREAMING or PLAYING while it plays, or
							// PAUSED when paused; a stopped service leaves its mark unchanged.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.putType(trackUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.putType(trackUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									activity.cacheService.putType(trackUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the cached marks are checked, using the
					// same rule as above.
					int loopLength = syncPlaylist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < loopLength && !isCancelled(); trackIndex++) {
						AudioItem audioItem = syncPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							String trackUrl = audioItem.url;
							if (activity.cacheService.contains(trackUrl) && activity.cacheService.getItem(trackUrl).cached
									&& !(autoDelete && Audio273880.isFileCached(activity, trackUrl))) {
								activity.cacheService.putBoolean(trackUrl, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// changed is unboxed here; the background step always returns a Boolean.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	void applyColorTheme(int themeColor) {
		// -1 takes the primary colour of the toolbar theme named by the toolbar_theme attribute.
		// If that attribute is missing, the previous activeColor is kept.
		if (themeColor == -1) {
			final int TOOLBAR_THEME;
			TOOLBAR_THEME = ThemeUtils.getAttrResourceId(Audio273880.this, R.attr.toolbar_theme);
			if (TOOLBAR_THEME != 0) {
				Context themeResId = ThemeUtils.getThemedContext(Audio273880.this, TOOLBAR_THEME);
				activeColor = ThemeUtils.getPrimaryColor(themeResId);
			}
		} else {
			activeColor = themeColor;
		}

		// The inactive colour starts equal to the active one and is derived from it when a toolbar
		// theme exists.
		inactiveColor = activeColor;
		final int TOOLBAR_THEME = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (TOOLBAR_THEME != 0) {
			final Context themeResId = ThemeUtils.getThemedContext(this, TOOLBAR_THEME);
			inactiveColor = ThemeUtils.getInactiveColor(themeResId, activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators get the inactive colour here. Callers such as onToolbarSwatchReady redraw
		// them by mode right afterwards.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	private static boolean isFileCached(Audio273880 activity, String trackUrl) {
		// The cache service's string value for the URL is taken as the cached file's path. A
		// missing service or an empty URL counts as not cached.
		return activity.cacheService != null && trackUrl != null && trackUrl.length() > 0
				&& new File(activity.cacheService.getStringValue(trackUrl)).exists();
	}

	/**
	 * Request code for the write-settings screen. The three storage codes below also choose the
	 * sound type in requestStorageThenSet and onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private int toolbarColor;
	private static final int REQUEST_ALARM_STORAGE = 3;
	private static final int REQUEST_NOTIFICATION_STORAGE = 2;
	private static final int REQUEST_RINGTONE_STORAGE = 1;
	/**
	 * Ids of the two managed dialogs, used with showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Single toast reused by showToast; it is created on first use.
	 */
	private Toast toast = null;

}
