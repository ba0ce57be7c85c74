/*
 * Plays a playlist of audio tracks through a bound AudioService and shows it in a RecyclerView
 * with a control panel, seek bar, shuffle and repeat toggles, and a context menu for each track.
 * The playlist is built from resource arrays in onCreate, or requested from
 * Audio273846_PlaylistManager, which answers with broadcasts; the result is handed over through
 * that manager's static loaded-playlist slot. onStart binds AudioService and AudioCacheService and
 * registers three receivers, and onStop saves, unbinds and unregisters them. The playlist field is
 * the state shared with the service: once the two lists match, the service drives the UI.
 * CacheSyncTask marks each track's cache and playback state in the background.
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
import android.widget.AdapterView;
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
 * Audio player activity with a playlist.
 */
public class Audio273846 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean initialized = true;
	/**
	 * One checker shared by every instance of the activity; only isParentReachable consults it.
	 */
	private static MivorioActivity.ParentChecker menuHelper = new MivorioActivity.ParentChecker();

	// Menu item groups for context menu
	private final static int TRACK_DETAILS_GROUP = 6;
	/**
	 * The item id of each context-menu entry carries the playlist position, so
	 * onContextItemSelected uses these group ids to choose the action and the item id to find the
	 * track.
	 */
	private final static int PLAY_SELECTED_TRACK_GROUP = 14;
	private final static int PLAY_SELECTED_PLAYLIST_GROUP = 15;
	private final static int PAUSE_SELECTED_TRACK_GROUP = 16;
	private final static int STOP_SELECTED_TRACK_GROUP = 17;
	private final static int RESTART_SELECTED_TRACK_GROUP = 18;
	private final static int DELETE_SELECTED_TRACK_GROUP = 19;
	private final static int DOWNLOAD_TRACK_GROUP = 11;
	private final static int STREAM_TRACK_GROUP = 12;
	private final static int CANCEL_DOWNLOAD_GROUP = 13;
	/**
	 * The ringtone, notification and alarm group ids also serve as request codes for the storage
	 * permission, so onRequestPermissionsResult can tell which sound type to set from the code
	 * alone.
	 */
	private final static int RINGTONE_SELECTED_TRACK_GROUP = 1;
	private final static int NOTIFICATION_SELECTED_TRACK_GROUP = 2;
	private final static int ALARM_SELECTED_TRACK_GROUP = 3;
	private final static int SHARE_SELECTED_TRACK_GROUP = 4;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
	 * a separate number space from the menu groups above.
	 */
	private final static int TRACK_INFO_ALERT_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Storage key given to every PlaylistExpander built here, both in onCreate and in
	 * expandPlaylist, so both build paths use the same key.
	 */
	final static String PlaylistCacheKey = "Audio273846/playlist_757509_710560_273846";

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set in onCreate from the track type and file arrays and kept across recreation; onRestart
	 * reloads and onStop saves the playlist only when it is true.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;		// True if the playlist is expandable and may need to be refreshed
	private boolean refreshSpinning;    // True if the refresh animation should start once the menu item exists
	private MenuItem refreshMenuItem;	// This is needed in order to animate the refresh icon
	boolean showingTrackInfo;           // If true, the track info dialog should be showing
	private Playlist playlist;			// This is the current playlist
	private CacheSession playlistLoader;

	private boolean retainingInstance;
	/**
	 * Read by refreshList and the player connection, which start track 0 when it is set and then
	 * clear it; onCreate resets it to false on every creation.
	 */
	private boolean pendingRefresh;

	/**
	 * Carry the menu group and playlist position of a ringtone, notification or alarm request
	 * while the permission dialog or the system write-settings screen is open; -1 means no request
	 * is pending, and every exit path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused by showToast, so quick taps on the mode toggles replace the shown text
	 * instead of queueing a toast per tap.
	 */
	private Toast toast = null;

	/**
	 * Defaults until applyToolbarColors runs: accentColor paints the active controls and enabled
	 * indicators, tintColor the indicators in their off state.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state so the title survives
	 * recreation, and the receivers compare it with the no_track string.
	 */
	private String statusText;

	// Controls on this Activity
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Set when the player connection arrives and cleared in onDestroy; binding is asynchronous, so
	 * every use checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * bindRequested keeps onStart and playTrack from binding twice while a connection is still
	 * pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * With the values given here, onCreateTrackMenu adds only the track info and share entries to
	 * a track's context menu.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	/**
	 * Toggled on each blinker tick; the blinker shows the time label when it is true and hides it
	 * when false.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	// Track info dialog
	private View trackInfoView;
	/**
	 * Text for the track info dialog: showTrackInfo fills these, onPrepareDialog reads them and
	 * onSaveInstanceState stores them, so the dialog can be rebuilt with the same contents after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose details are being fetched; a non-null value means the progress dialog is in use,
	 * and it is saved as a parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask currentTrackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch returned null, so isNewHtml can skip
	 * fetching it again; volatile makes a write from a callback visible to other threads.
	 */
	volatile String lastBadHtml;

	// Used for the fallback share text
	int fallbackStringId = -1;

	/**
	 * Display rotation recorded in onCreate.
	 */
	int lastRotation = -1;

	/**
	 * Reconciles the activity's playlist with the service's once the binding arrives: an empty
	 * service list gets ours with auto-play off, and a matching one replaces ours so both sides
	 * share one object. A service list that differs is left alone, and the UI then treats the
	 * service as busy with another playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// The seek bar could not be filled before the service existed, so it is refreshed
			// here.
			updateSeekBar();

			// A paused player is shown by blinking the current time, which must start here because
			// no Paused broadcast arrives for a state that already existed.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startTimeBlink();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service has nothing queued, so it gets our list at queue position 0 without
				// starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A pending refresh starts the first track now that a service exists to play it.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Indicators are redrawn from the saved preferences now that a service is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection, switches the cache service to this activity's data file and starts a sync so
	 * each row can show its cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Must run before startCacheSync, because the sync reads track entries from whichever
			// cache file is active.
			audioCacheService.switchCache("Audio273846_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible; startTimeBlink runs it
	 * while paused and stopTimeBlink stops it.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service position and reposts itself every 1000 ms,
	 * but only while the service is playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position, so the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatPosition(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share and now-playing line from a track. Example: title "Song", artist "A", no
	 * album, year "2001" gives "Song (A, 2001)"; a remote track then gets " " and its URL
	 * appended. A track with no title falls back to its URL alone, and an empty result returns ""
	 * instead of a formatted string.
	 */
	private String buildNowPlayingText(AudioItem currentTrack) {
		String title = "";
		if (currentTrack != null) {
			title = currentTrack.title;
			if (title != null && title.length() > 0) {
				String artist = currentTrack.artist;
				String album = currentTrack.album;
				String year = currentTrack.year;

				boolean artistPresent = (artist != null && artist.length() > 0);
				boolean albumPresent = (album != null && album.length() > 0);
				boolean yearPresent = (year != null && year.length() > 0);

				// Metadata is joined with ", " in the order artist, album, year, skipping the
				// missing parts, so the parentheses never hold an empty list.
				if (artistPresent || albumPresent || yearPresent) {
					String metadata = "";
					if (artistPresent) {
						metadata = artist;
						if (albumPresent)
							metadata += ", " + album;
						if (yearPresent)
							metadata += ", " + year;
					}
					else if (albumPresent) {
						metadata = album;
						if (yearPresent)
							metadata += ", " + year;
					}
					else if (yearPresent) {
						metadata = year;
					}
					title += " (" + metadata + ")";
				}

				// Only remote tracks get their URL, because a local asset path would mean nothing
				// to the person receiving the share.
				if (currentTrack.isRemote()) {
					if (title.length() > 0)
						title = title + " ";
					title = title + currentTrack.url;
				}
			}
			else {
				// Without a title the URL is the whole text, so it is not appended a second time.
				String uri = currentTrack.url;
				if (uri != null && uri.length() > 0)
					title = currentTrack.url;
				else
					title = "";
			}
		}

		// An empty string lets callers detect that nothing usable was found and pick their own
		// fallback text.
		if (title == null || title.length() == 0)
			return "";
		return getString(R.string.listening_to, title);
	}

	/**
	 * Stores the request in the pending fields, then either sets the sound right away when storage
	 * access is already granted, shows a rationale dialog that leads to the system request, or
	 * asks the system at once. The request code is the menu group id, which
	 * onRequestPermissionsResult maps back to a sound type.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRequestType = itemIndex;

		int callerHasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (callerHasPermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingRequestCode, because the dialog answers after
							// this method has returned.
							ActivityCompat.requestPermissions(Audio273846.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						// Both buttons share this listener, so the negative button lands here and
						// drops the pending request.
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					}
				};
				// Dismissing with back or a touch outside calls no button listener, so the pending
				// request is dropped here as well.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel (DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(Audio273846.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission is already held; group ids other than the three sound groups do nothing
			// here.
			switch (requestCode) {
			case RINGTONE_SELECTED_TRACK_GROUP:
				setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SELECTED_TRACK_GROUP:
				setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SELECTED_TRACK_GROUP:
				setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Explains the need and, on OK, opens the system screen where the user allows this app to
	 * modify system settings, with request code 50; onActivityResult checks the result for that
	 * code and continues with the storage permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingRequestType = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package URI makes the settings screen open directly on this app's entry.
					intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel (DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private static String formatPosition(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; the answer arrives later
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers
	 * pass either 0 or 86400000 as the maximum age.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent svcIntent = new Intent(
				"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.action.LOAD",
				null, this, Audio273846_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273846_playlist.json");
		svcIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(svcIntent);
	}

	/**
	 * Finishes a track info request: clears the task and pending item, then on the handler's
	 * thread closes the progress dialog, composes the dialog text and shows the info dialog. With
	 * stream data, the title gets the current song after a blank line and a status block lists
	 * online state, listeners, peaks, maximum and bitrate, one per line.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		currentTrackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String newLine = System.getProperty("line.separator");
					// Null or the empty marker means no stream data, so only the track title is
					// shown and the stream section stays empty and hidden.
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					// Artist, album and year are set empty here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A fresh dialog starts scrolled to the top; a restored one keeps the offset
					// read in onCreate.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_ALERT_DIALOG);

					isNewHtml(item.url);
				}
			});
		}
	}

	// Starts a new cache sync task in place of a running one.
	private void startCacheSync() {
		// Cancels any running sync with interruption first, so two tasks never write cache states
		// at the same time.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded playlist to the service. When the service's list is a different
		// object that still matches the new one, its current track is carried over by item or else
		// by URL. A service list that does not match causes an early return, leaving the service
		// untouched, and the service's playback state is copied onto the new list in every other
		// case where the service has a list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is actually on; otherwise the current item is looked up in the new list by
					// identity, then by URL.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.url);
						}
						else
							index = -1;
					}
					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	private void startTimeBlink() {
		if (blinkController != null)
			blinkController.start();
	}

	/**
	 * Stopping the blinker can leave the label hidden mid-cycle, so it is made visible again
	 * explicitly.
	 */
	private void stopTimeBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again if onStop cleared the cached reference.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Dispatches the control panel buttons by view id. Play, pause and stop go to the service as
	 * start-service intents. Previous and next go to the service only while it holds this
	 * playlist; otherwise they just move the local cursor and redraw the list, so the next play
	 * starts there. The toggles cycle the shuffle and repeat modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int tag = v.getId();
			if (tag == R.id.play) {
				if (audioService != null) {
					// Play always hands over the activity's list, taking the service away from any
					// other playlist it held.
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the list's current index, or 0 when there is no playlist.
					playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (tag == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (tag == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (tag == R.id.prev) {
				if (isServicePlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					// Without the service, only the highlighted row changes; nothing plays until
					// play is pressed.
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (tag == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (tag == R.id.indicator_shuffle) {
				// Flips between the two shuffle modes and shows a toast naming the new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (tag == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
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

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_DETAILS_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a telephony radio, because a device without one cannot
			// ring.
			if (allowRingtone && isCellularPhone())
				menu.add(RINGTONE_SELECTED_TRACK_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			if (allowNotificationSound)
				menu.add(NOTIFICATION_SELECTED_TRACK_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			if (allowAlarmSound)
				menu.add(ALARM_SELECTED_TRACK_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			if (allowShare)
				menu.add(SHARE_SELECTED_TRACK_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Routes a context-menu choice by group, with the item id as the playlist position. The sound
	 * groups go through the write-settings check and then the storage permission before
	 * setAsRingtoneOrSound runs. Unknown groups and item id -1 go to the superclass and return its
	 * answer; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		case RINGTONE_SELECTED_TRACK_GROUP:
			if (allowRingtone) {
				// Writing system settings is checked first; without it the system settings screen
				// comes before the storage request.
				if (canWriteSettings())
					requestStoragePermission(RINGTONE_SELECTED_TRACK_GROUP, itemId);
				else
					requestWriteSettingsPermission(RINGTONE_SELECTED_TRACK_GROUP, itemId);
			}
			break;
		case NOTIFICATION_SELECTED_TRACK_GROUP:
			if (allowNotificationSound) {
				if (canWriteSettings())
					requestStoragePermission(NOTIFICATION_SELECTED_TRACK_GROUP, itemId);
				else
					requestWriteSettingsPermission(NOTIFICATION_SELECTED_TRACK_GROUP, itemId);
			}
			break;
		case ALARM_SELECTED_TRACK_GROUP:
			if (allowAlarmSound) {
				if (canWriteSettings())
					requestStoragePermission(ALARM_SELECTED_TRACK_GROUP, itemId);
				else
					requestWriteSettingsPermission(ALARM_SELECTED_TRACK_GROUP, itemId);
			}
			break;
		case SHARE_SELECTED_TRACK_GROUP:
			if (allowShare) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						String message = buildNowPlayingText(selectedItem);
						// With nothing usable in the track, the share falls back to the app title
						// from AppTitles.
						if (message.length() == 0)
							message = getString(R.string.listening_to, AppTitles.getTitle(this, fallbackStringId));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (sendIntent != null)
					startActivity(sendIntent);
			}
			break;
		case TRACK_DETAILS_GROUP:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					selectedItem.type.isLive();
					// The fetch itself starts in onPrepareDialog for GETTING_TRACK_INFO_DIALOG,
					// which reads this pending item.
					pendingTrackItem = selectedItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		case DOWNLOAD_TRACK_GROUP:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				// Live streams and items that are not downloadable are skipped; there is no file
				// to fetch.
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
					if (audioCacheService != null) {
						// The bound cache service is called directly; the last argument mirrors
						// the AUTOPLAY extra that the fallback intent below sends when no binding
						// exists.
						audioCacheService.download(selectedItem.url, false, true);
					}
					else {
						Intent cacheIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", selectedItem.url);
						cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
						startService(cacheIntent);
					}

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case STREAM_TRACK_GROUP:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				// Same path as download, but with auto-play off in both the direct call and the
				// intent.
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.download(selectedItem.url, false, false);
					}
					else {
						Intent cacheIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", selectedItem.url);
						cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		case CANCEL_DOWNLOAD_GROUP:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null)
					audioCacheService.cancelDownload(selectedItem.url);
			}
			break;
		case PLAY_SELECTED_TRACK_GROUP:
			playTrack(itemId);
			getEventPrefix();
			getActivityTitleForAnalytics();
			break;
		case PLAY_SELECTED_PLAYLIST_GROUP:
			playTrack(itemId);
			getEventPrefix();
			getActivityTitleForAnalytics();
			break;
		case PAUSE_SELECTED_TRACK_GROUP:
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track, so another list or row cannot be paused by mistake.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.queueIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case STOP_SELECTED_TRACK_GROUP:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.queueIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Resets a track to its start: a current track in the service is sought to 0, and the
		// cache service's stored integer for the track URI is set to 0 whether or not the track is
		// playing. The list is redrawn only when something changed.
		case RESTART_SELECTED_TRACK_GROUP:
			if (audioService != null && playlist != null) {
				boolean updated;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.putInt(playlist.getUri(itemId), 0);
					updated = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.putInt(playlist.getUri(itemId), 0);
					updated = true;
				}
				else
					updated = false;

				if (updated) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes the cached copy of the track, through the binding when present or a DELETE
		// intent otherwise.
		case DELETE_SELECTED_TRACK_GROUP:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(selectedItem.url);
					}
					else {
						Intent cacheIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", selectedItem.url);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * False for null and for the stream URL whose last fetch failed, so a known failing stream is
	 * not fetched again.
	 */
	boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * True when the service is bound and its playlist matches this one, whether or not it is
	 * playing; the UI updates and broadcast handling depend on this test.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime grant is needed, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; other values throw
	 * IllegalArgumentException, and the callers here pass only the three sound types.
	 */
	private String getTypeName(int type) {
		String typeName = "";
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
	 * Checks each precondition in turn and shows a toast on the first that fails: external storage
	 * mounted, playlist present, valid index, not a live stream, and a telephony radio for
	 * ringtones. It then starts SetRingtoneService with the item, the playlist's asset folder and
	 * the sound type.
	 */
	private void setAsRingtoneOrSound(final int itemIndex, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						final Intent svcIntent = new Intent(this, SetRingtoneService.class);
						svcIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
						svcIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						svcIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);

						startService(svcIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private boolean isCellularPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means no voice radio, as
		// on a tablet without one.
		boolean isCellular = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isCellular;
	}

	/**
	 * Exactly one of play and pause is shown: pause only when the argument is true and the service
	 * holds this playlist, play in every other case. Buttons are looked up again if their cached
	 * references are null.
	 */
	private void updatePlayPauseButtons(boolean update) {
		boolean isServicePlayingPlaylist = update && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isServicePlayingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isServicePlayingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The refresh item may not exist yet because the menu is built later, so refreshSpinning
	 * records the request and onCreateOptionsMenu starts the animation then.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	/**
	 * Clearing the flag also stops a menu that is created later from starting the animation.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			// Stop the refresh
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the manager service and saves it after
	 * expanding; the result arrives as a PLAYLIST_EXPANDED broadcast. The shell playlist with the
	 * current modes is placed in the manager's static slot before the service starts, so the
	 * service finds it there.
	 */
	private void expandPlaylist() {
		Intent svcIntent = new Intent(
				"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio273846_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = PlaylistCacheKey;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		// Must come before startService, because the service reads the playlist from this static
		// slot.
		Audio273846_PlaylistManager.setLoadedPlaylist(builder.build());
		svcIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273846_track_files);
		svcIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273846_track_titles);
		svcIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273846_track_descriptions);
		svcIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273846_track_types);
		svcIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273846_playlist.json");
		svcIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(svcIntent);
		showRefreshAction();
	}

	/**
	 * Puts the current playlist in the manager's static slot before starting the SAVE action, the
	 * same handoff order that expandPlaylist uses.
	 */
	private void savePlaylist() {
		Intent svcIntent = new Intent(
				"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.action.SAVE", null,
				this, Audio273846_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273846_playlist.json");

		Audio273846_PlaylistManager.setLoadedPlaylist(playlist);
		startService(svcIntent);
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so it can still be saved
	 * and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventPrefix() {
		String eventPrefix = "Audio";
		eventPrefix = eventPrefix.toLowerCase() + "_event";
		return eventPrefix;
	}

	/**
	 * Attaches an adapter on first use or points the existing one at the current playlist, then
	 * scrolls to the row saved by savePlaylistState. With a pending refresh it starts track 0 when
	 * the service is stopped, or paused on another playlist.
	 */
	private void refreshList() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273846));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// getPreferences is private to this activity, separate from the shared mode
			// preferences read by getRepeatMode.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistsEqual = playlist.matches(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Marks the index as current, then plays it only when the adapter has an item there and the
	 * service is bound; otherwise only the local cursor moves. The service gets this playlist with
	 * auto-play off and a PLAY intent for the index.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Clearing the cached view makes updateSeekBar rewrite the title from the service,
			// because it does so only while trackTitleView is null.
			trackTitleView = null;
			// Binding with the same intent covers a service that has not connected yet; the seek
			// bar is then updated by the connection callback.
			if (serviceBound == false) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Reads the saved repeat mode from the shared preferences file, defaulting to OFF; valueOf
	 * throws for a stored name that is not a mode. The playlist and service fallbacks apply only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (settings != null)
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode but for the shuffle mode under PLAYLIST_MODE, defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (settings != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Sets the mode on the service, the playlist and the indicator, stores it with a synchronous
	 * commit so the next getRepeatMode sees it, and toasts only a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffles the activity's list when shuffle turns on, and the service's list only when its
	 * order differs from ours. When both fields hold the same object it has just been shuffled,
	 * its order already matches, and it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffle on paints the icon in the accent color; off restores the plain icon in the inactive
	 * tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the single-track icon; ALL_TRACKS and OFF share the plain icon and differ
	 * only in color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = ((ImageView) findViewById(R.id.indicator_repeat));
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Empty or null messages are ignored, so callers may pass null to stay silent.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The seek bar is enabled only while the service holds this playlist. With a track loaded, the
	 * maximum is the duration and the bar, current time and total time are filled, with -1 shown
	 * as 0:00; playback starts the one-second updater. A listener turns user drags into seeks.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only when no view is cached, so a title set earlier by
					// a broadcast is not overwritten.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, so setProgress calls from the updater and
						// the broadcasts do not feed back into the player.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(formatPosition(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Passing isPlaying means a paused or prepared player shows the play button.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	/**
	 * Sets the control colors: -1 means no color was given, so the accent comes from the toolbar
	 * theme's primary color when that theme attribute exists. The tint starts equal to the accent
	 * and becomes the theme's inactive variant of it. Active controls and time labels get the
	 * accent, and the shuffle and repeat indicators the tint.
	 */
	private void applyToolbarColors(final int colorControlNormal) {
		if (colorControlNormal != -1)
			accentColor = colorControlNormal;
		else {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}

		// Default tint is the same as the accent color
		tintColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return menuHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273846_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Request code 50 is the return from the write-settings screen: if writing is now allowed and
	 * a request is still pending, the flow continues with the storage permission; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio273846_activity_title);

		// Set up the audio control panel
		ViewStub controlPanel = (ViewStub) findViewById(R.id.music_controls);
		if (controlPanel != null) {
			controlPanel.setLayoutResource(R.layout.music_controls);
			// -1 is the value of View.NO_ID, so the inflated panel keeps whatever id its own
			// layout gives it.
			controlPanel.setInflatedId(AdapterView.INVALID_POSITION);
			View playerPanel = controlPanel.inflate();
			if (playerPanel == null)
				controlPanel.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = ((ImageButton) findViewById(R.id.prev));
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = ((ImageButton) findViewById(R.id.next));
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = ((ImageButton) findViewById(R.id.indicator_repeat));
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// These locals shadow the fields so the load decision below can tell whether a track info
		// dialog is being restored.
		boolean gettingTrackInfo = false;
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Every key read here must match the one written in onSaveInstanceState, including
			// this spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// A load or expansion already running will answer with a broadcast, so a second one is not
		// started.
		if (!Audio273846_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273846_track_types, R.array.Audio273846_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A restored track info dialog passes a maximum age of 0, otherwise 86400000 as
				// the comment states.
				long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000; // 1000 * 60 * 60 * 24 = 86400000 (24 hours)
				loadPlaylistWithMaxAge(maxAgeMillisecs);
			}
			else {
				// A fixed playlist is built synchronously from the four resource arrays, with no
				// manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = PlaylistCacheKey;
				builder = builder.withResources(this, R.array.Audio273846_track_files, R.array.Audio273846_track_titles,
						R.array.Audio273846_track_descriptions, R.array.Audio273846_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		}
		else {
			// On a fresh start while the manager is busy, the flags are computed here; a recreated
			// activity already restored them from the bundle.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio273846_track_types, R.array.Audio273846_track_files);
			// Resumes the spinner if the manager is still expanding.
			if (Audio273846_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) (findViewById(R.id.contentAdLayout)));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Handle tinted widgets at top
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_ALERT_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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
					})
					.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Without a running task, cancelling leaves the pending item and the dialog
					// entry as they are.
					if (currentTrackInfoTask != null) {
						currentTrackInfoTask.cancel(true);

						currentTrackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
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

		if (showShareAction) {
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

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		}
		else {
			// Keep the refresh item from being shown
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (currentTrackInfoTask != null) {
			currentTrackInfoTask.cancel(true);
			currentTrackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkController != null)
			blinkController.stop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.share:
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, trackTitle);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (message.length() > 0)
							message += " ";
						message = message + currentItem.url;
					}
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					message = buildNowPlayingText(item2);
				}
			}

			if (message.length() == 0)
				message = getString(R.string.listening_to, AppTitles.getTitle(this, fallbackStringId));

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.refresh:
			// Remember this position
			savePlaylistState();

			// Reload playlist
			expandPlaylist();

			getEventPrefix();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
	 * playback state and current index, in this activity's private preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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

	@Override
	protected void onPause() {
		// Saving on every pause means the row position is kept even if the process is killed
		// later.
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_ALERT_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted because the new text is not laid out yet and an
							// immediate scrollTo would be clamped to the old content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Chooses a fetcher for the pending track: live streams fetch stream metadata unless
			// that URL failed before, asset tracks read tags through an asset file descriptor, and
			// other tracks use RemoteTrackInfoTask. Every path ends in showTrackInfo, which closes
			// the progress dialog.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLive()) {
					// This is a live stream, so the stream metadata is fetched instead
					if (isNewHtml(trackItem.url)) {
						pendingTrackItem = trackItem;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo) {
								if (trackInfo != null) {
									showTrackInfo(trackItem, trackInfo);
								} else {
									// Remembers the failing stream so isNewHtml skips it on the
									// next request.
									lastBadHtml = trackItem.url;
									showTrackInfo(trackItem, TrackInfo2.empty());
								}
							}
						};

						HtmlFetchTask newTask = new HtmlFetchTask(listener);
						currentTrackInfoTask = newTask;
						newTask.execute(new String[]{trackItem.url});
					}
					else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				}
				else {
					// Get title/artist/album/year metadata
					pendingTrackItem = trackItem;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo) {
							if (trackInfo != null) {
								showTrackInfo(trackItem, trackInfo);
							} else {
								showTrackInfo(trackItem, TrackInfo2.empty());
							}
						}
					};

					if (trackItem.isAsset()) {
						AssetMetadataTask newTask = new AssetMetadataTask(listener);
						currentTrackInfoTask = newTask;
						try {
							String audioFilePath = trackItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder: folder "audio" and
							// URL "a.mp3" open "audio/a.mp3"; an empty or null folder leaves the
							// URL as it is.
							if (folder != null && !"".equals(folder))
								audioFilePath = folder + "/" + audioFilePath;
							newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFilePath)});
						} catch (IOException e) {
							e.printStackTrace();
							currentTrackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask newTask = new RemoteTrackInfoTask(listener);
						currentTrackInfoTask = newTask;
						newTask.execute(new String[]{trackItem.url});
					}
				}
			}
			else {
				// No pending item, as after a restore without one, shows an empty dialog so the
				// progress dialog closes.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showTrackInfo(AudioItem.empty(), TrackInfo2.empty());
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_SELECTED_TRACK_GROUP:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_SELECTED_TRACK_GROUP:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_SELECTED_TRACK_GROUP:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status expands again, and
		// a SAVED one reloads the file if it is older than 24 hours.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio273846_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				// Check age of cached playlist (1000 * 60 * 60 * 24 = 86400000 (24 hours))
				loadPlaylistWithMaxAge(86400000);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio273846_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);

			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped and looked up again by the lazy setters the next time they
		// are needed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, int colorControlNormal) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(colorControlNormal);
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist with the saved modes,
	 * sync it to the service and redraw; only a load then saves it again, while an expansion stops
	 * the spinner. PLAYLIST_NOT_LOADED triggers an expansion, and an ERROR with status
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one: if the service was on our list or had none, it gets the
				// new one below.
				boolean playlistsEqual = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist globalList = Audio273846_PlaylistManager.getLoadedPlaylist();
				if (globalList != null) {
					playlist = globalList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Persists the loaded list with the modes just applied.
					savePlaylist();

					if (playlistsEqual) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}

					updateSeekBar();
					// A paused track restored with the new list needs the blink started here,
					// since no state broadcast follows.
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startTimeBlink();
				}
			}
			else if ("com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Load remote playlist/channels
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsEqual = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist globalList = Audio273846_PlaylistManager.getLoadedPlaylist();
				if (globalList != null) {
					playlist = globalList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistsEqual) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app757509.Audio273846.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Either loading or expanding a playlist failed
				String status = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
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
	 * Updates the controls from service broadcasts, but only while the service holds this
	 * playlist, so events for another list do not reach this UI. State changes update buttons,
	 * seek bar, blink and title, then redraw the list and resync the cache states; position, text
	 * and error broadcasts update their single field.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about other playlists are ignored
			if (isServicePlayingPlaylist()) {
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
					String stateExtra = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					switch(AudioService.PlaybackState.valueOf(stateExtra)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A stopped player clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
					}

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					// Each state change reruns the sync so the rows show the new playing, paused
					// or stopped marks.
					startCacheSync();
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(formatPosition(position));
					}
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder; a non-empty one is blanked
					// while the service is stopped and the title is not the placeholder.
					if (trackTitle != null && trackTitle.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							trackTitle = "";
					}
					else
						trackTitle = getString(R.string.no_track);
					setTrackTitle(trackTitle);
				}
				else if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist track in line with the player state
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute; startCacheSync does this, and doInBackground reads the
		 * activity's playlist and services through it.
		 */
		Audio273846 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean updated = false;
			Playlist list = activity.playlist;
			AudioService audioService = activity.audioService;
			if (list != null && activity.audioCacheService != null) {
				boolean autoRemove = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean playlistIsPlaying = list.matches(audioService.getPlaylist());
					// With the service on another list, the empty item matches no track, so no row
					// is marked as playing.
					AudioItem playingTrack = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					int size = list.size();
					for (int scan = 0; scan < size; scan++) {
						// Checked on each item so cancel(true) from startCacheSync or onStop ends
						// the walk early.
						if (isCancelled())
							break;

						AudioItem item = list.getItem(scan);
						if (item != null) {
							String uri = item.url;
							boolean isPlayingTrack = item.matches(playingTrack);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem local = activity.audioCacheService.getItem(uri);
								// Example: with auto-remove on and the file still on disk, the
								// flag stays; with auto-remove off, or with the file gone, it is
								// cleared.
								if (local.cached && (!autoRemove || (activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getStringValue(uri)).exists()) == false)) {
									activity.audioCacheService.putBoolean(uri, false);
									updated = true;
								}
								CacheItem.CacheState state = local.state;
								// Only queued items that are downloadable and not live are
								// fetched, with auto-play off.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark is kept only on the track the
									// service is playing from this list.
									if (playlistIsPlaying == false || isPlayingTrack == false) {
										activity.audioCacheService.putType(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// Written after the corrections above, so the current track ends with
							// the service's real state even if its old mark was just reset.
							if (playlistIsPlaying && isPlayingTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.putType(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else {
										activity.audioCacheService.putType(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else if (audioService.isPaused()) {
									activity.audioCacheService.putType(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service only the cached flags can be checked; playback
					// marks are left unchanged.
					int size = list.size();
					for (int scan = 0; scan < size; scan++) {
						if (isCancelled())
							break;

						AudioItem item = list.getItem(scan);
						if (item != null) {
							String uri = item.url;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem local = activity.audioCacheService.getItem(uri);
								if (local.cached && (!autoRemove || (activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getStringValue(uri)).exists()) == false)) {
									activity.audioCacheService.putBoolean(uri, false);
									updated = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			if (!isCancelled() && updated) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
