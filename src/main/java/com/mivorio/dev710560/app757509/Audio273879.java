/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and keeps the list and controls in step with a bound AudioService that does the playback. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * rebuilt by the Audio273879_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers the
 * receivers, and onStop unbinds and unregisters them, so broadcasts are only handled while the
 * activity is started. Shuffle and repeat modes are stored in shared preferences, and the local
 * playlist, the service's playlist and the indicators are all updated from them. Track details are
 * fetched by background tasks whose callbacks hold the activity weakly and post the results to the
 * main-thread handler as dialogs.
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
import android.content.res.Resources;
import android.graphics.Color;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The activity itself listens for clicks on the transport buttons, for taps on playlist rows and
 * for requests to build a row's context menu; PlaylistAdapter receives it as those listeners in
 * setupAdapter.
 */
public class Audio273879 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackMenuListener {
	private static boolean sFirstRun = true;
	/**
	 * Shared helper that isParentReachable asks whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Name of the shared-preferences file that holds both the PLAYLIST_MODE and REPEAT_MODE keys;
	 * getShuffleMode and getRepeatMode read them back, and setShuffleMode and setRepeatMode write
	 * them.
	 */
	static final String PREF_SHUFFLE_MODE = "com.mivorio.dev710560.app757509.AudioActivity";
	/**
	 * The keys in this group belong to the activity's own preferences (getPreferences) and are
	 * written by savePlaylistState; setupAdapter reads PREF_VIEW_POS back to scroll the list to
	 * where it was.
	 */
	static final String PREF_VIEW_POS = "listIndex";
	static final String PREF_PLAYER_STATE = "playerState";
	static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending set-as-sound request.
	 */
	static final int REQUEST_ALLOW_WRITE_SETTINGS = 50;
	/**
	 * Last text passed to setTrackTitle. The receiver compares it with the no_track string to
	 * decide whether to blank the title, and it is saved and restored across recreation.
	 */
	private String statusText;
	private boolean showShareAction = true;
	/**
	 * These flags decide which context-menu entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4. As initialised here, only sharing is on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Source id handed to AppTitles.getTitle to build the fallback share text when no track
	 * description can be made.
	 */
	int shareSourceId = -1;
	/**
	 * Set-as-sound request held while permission dialogs are open: the request code (1 ringtone, 2
	 * notification, 3 alarm) and, in pendingRingtoneType, the track index that
	 * onContextItemSelected passed in. Both are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Tint colours for active (primary) and inactive (secondary) controls. applyColorTheme
	 * recomputes them, and the indicators pick between them by mode.
	 */
	private int secondaryTintColor = -536870913;
	private AudioServiceReceiver audioServiceReceiver;
	private Toast toast = null;
	private int primaryTintColor = -536870913;
	/**
	 * serviceBound turns true once the player connection reports in, and serviceBinding once
	 * bindService has been called. onStart checks both so it does not bind twice, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one cache-state scan is tracked. startCacheStateTask cancels the old one before
	 * starting a new one, and onStop cancels it.
	 */
	private CacheStateTask cacheStateTask;
	/**
	 * When true, the next setupAdapter or player connection starts track 0. onCreate clears it.
	 */
	private boolean pendingRefresh;
	private SetRingtoneReceiver setRingtoneReceiver;
	private View trackInfoView;
	/**
	 * Track-info dialog state. It is saved in onSaveInstanceState and restored in onCreate, so an
	 * open info dialog can be rebuilt with the same text and scroll position after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched, or null when no fetch is running. TrackInfoCallback
	 * compares its own item with this to drop stale results.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose HTML info fetch failed. isNewHtml uses it to skip fetching
	 * the same URL again. Callbacks write it, hence volatile.
	 */
	volatile String lastBadHtml;
	private boolean retainingInstance;
	/**
	 * Refresh item of the options menu. It is null until onCreateOptionsMenu runs, or when the
	 * refresh action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
	 * can start it once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Created with the activity on the main thread. Background callbacks post their dialog and
	 * toast work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Builds a "listening to" line. Example: title "Intro", artist "Band", album "Live" gives
	 * "Intro (Band, Live)", and a URL is appended after a space. With no title, only the URL is
	 * used. A null item gives an empty string.
	 */
	private String describeTrack(AudioItem item) {
		// Three cases: a non-empty title, with optional details and URL; no title, giving just the
		// URL; or nothing, giving an empty string.
		String trackDescription;
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = !(artist == null || artist.length() == 0);
				boolean hasAlbum = !(album == null || album.length() == 0);
				boolean hasYear = !(year == null || year.length() == 0);
				// Parentheses are added only when at least one detail exists. For example, album
				// "Live" and year "1999" with no artist give "Intro (Live, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					trackDescription = title + " (";
					if (hasArtist) {
						trackDescription += artist;
						if (hasAlbum) {
							trackDescription += ", " + album;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasAlbum) {
						trackDescription += album;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				} else {
					trackDescription = title;
				}
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackDescription = item.url;
				} else {
					trackDescription = "";
				}
			}
		} else {
			trackDescription = "";
		}
		// An empty description stays empty rather than being wrapped, so callers can detect it and
		// fall back to the app title.
		return trackDescription.length() == 0 ? "" : getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Checks storage permission, then either applies the sound at once or asks for the permission.
	 * The asking path ends in onRequestPermissionsResult, which reads the stored pending values.
	 * Despite its name, ringtoneType here is the track index, and it becomes setAsSound's first
	 * argument.
	 */
	private void ensureStoragePermission(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation first; the permission is requested
				// once the user confirms it.
				DialogInterface.OnClickListener responseListener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining, or any other button, clears the pending request so a
							// later permission result cannot replay it.
							switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Audio273879.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					};
				showConfirmDialog(getString(R.string.file_save_permission_request),
					responseListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission has already been granted.
			switch (requestCode) {
			// Request codes map to sound types: 1 is ringtone, 2 is notification and 3 is alarm.
			// The same mapping is used in onRequestPermissionsResult.
			case 1:
				setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			// The request has been served synchronously, so nothing stays pending.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getAudioEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing the maximum age
	 * allowed. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.action.LOAD", null, Audio273879.this, Audio273879_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273879_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Mirrors player-service broadcasts in the controls. Every broadcast is ignored unless the
	 * service holds a playlist matching this screen's, so events about other playlists leave this
	 * UI alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
					final Intent stateIntent = intent;
					String stateName = stateIntent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					// The extra must carry the exact name of a PlaybackState constant, because
					// valueOf accepts nothing else.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// A new track is starting: the pause button shows, blinking stops and the
					// position resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkRunnable != null && currentTimeView != null) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The seek bar may have been cleared in onStop, so it is looked up again. The
					// title is cleared unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunnable != null && currentTimeView != null) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// While paused, the current-time label blinks until another state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunnable != null) {
							blinkRunnable.start();
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkRunnable != null && currentTimeView != null) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
					}
					// Rows show per-track state, so they are redrawn and the cache-state scan is
					// rerun to match the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					startCacheStateTask();
				} else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final Intent blurb = intent;
						int position = blurb.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					final Intent blurb = intent;
					String text = blurb.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
	 * one, keeping the current shuffle and repeat preferences. A missing saved playlist triggers a
	 * rebuild, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced. It is false with no service, or
				// when the service holds a playlist that does not match; it is true when the
				// service's playlist is null or matches. It is therefore only true with a bound
				// service.
				boolean samePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					samePlaylist = false;
				}
				// Modes come from preferences and overwrite whatever the loaded playlist carries,
				// so the user's last choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio273879_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateIfPlaying(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager, which also makes it the
					// manager's current playlist.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					updateSeekBar();
					// A paused service resumes the blinking time, because setupAdapter and
					// updateSeekBar do not start it.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						switch (playbackState) {
						case Paused:
							if (blinkRunnable != null) {
								blinkRunnable.start();
							}
							break;
						default:
							break;
						}
					}
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was available, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					samePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio273879_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateIfPlaying(playlist);
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				hideRefreshSpinner();
			} else if (!"com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status must be a PlaylistStatus constant name. Only ERROR_EXPANDING
					// changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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
	 * Installs target in the service. When the service is playing a different playlist object that
	 * still matches target, the current position is carried over first, so a list refresh does not
	 * lose the playing track.
	 */
	private void updateIfPlaying(Playlist target) {
		// if we're playing the current list but the URL has changed, update on the fly.
		if (audioService != null && target != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.reset();
				if (!activePlaylist.isEqualTo(Audio273879.this.playlist)) {
					if (!activePlaylist.matches(target)) {
						return;
					}
					int index = activePlaylist.getCurrentIndex();
					// The service's playlist index is trusted only if it still points at the item
					// the service is playing. Otherwise the item is searched for in target, first
					// as an item and then by URL.
					if ((index == -1) || !(AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = target.indexOf(currentItem);
							if (index == -1) {
								index = target.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found, -1, leaves target's own current index
					// unchanged.
					if (target.isValidIndex(index)) {
						target.setCurrentIndex(index);
					}
				}
				// target takes the live playback state so its rows show playing or paused
				// correctly.
				target.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever a service and target exist, unless the early return above skipped
			// it.
			audioService.setPlaylist(target);
			audioService.queueIndex = 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed, the saved request goes
		// on to the storage-permission step. Otherwise it is dropped.
		if (requestCode == REQUEST_ALLOW_WRITE_SETTINGS) {
			if (canWriteSettings()) {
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

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio273879.this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio273879.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio273879.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Audio273879.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio273879.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	 * One Toast is created lazily and reused, so quick mode toggles replace the message shown
	 * instead of queueing new toasts. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist. Turning shuffle on
	 * reshuffles the local list, and reshuffles the service's list only when its order differs
	 * from the local one or there is no local list. The choice is then committed to preferences
	 * for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activePlaylist = null;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true) {
					activePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREF_SHUFFLE_MODE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable with the active tint. Every other mode resets the shuffle
	 * icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Each repeat mode gets its own icon and tint: ONE_TRACK uses the repeat-one icon, ALL_TRACKS
	 * uses the plain icon with the active tint, and OFF or anything else uses the plain icon with
	 * the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(tintColor);
				repeatIndicator.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator and commits it
	 * under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREF_SHUFFLE_MODE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener responseListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, responseListener)
			.setNegativeButton(android.R.string.cancel, responseListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// Pause is shown only when it was requested and the service holds this playlist. Exactly
		// one of the two buttons is visible afterwards.
		showPause = showPause && isPlayingCurrentPlaylist();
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
	 * Before API 23 (M) there is no runtime grant for writing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Stores the pending request and asks for confirmation. OK opens the system write-settings
	 * screen for this package, and the answer returns to onActivityResult under
	 * REQUEST_ALLOW_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		DialogInterface.OnClickListener responseListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					case Dialog.BUTTON_POSITIVE:
						// Let the user allow modifying system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
						startActivityForResult(intent, REQUEST_ALLOW_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			};
		showConfirmDialog(getString(R.string.write_settings_permission_request), responseListener, cancelListener);
	}

	/**
	 * Receives SetRingtoneService's outcome. Both actions are accepted, and neither changes the
	 * UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to show
			} else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action)) {
				// nothing to show
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still gets saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Flips the current-time label between visible and hidden on each run. blinkVisible starts
	 * false, so the first run hides the label, the second shows it, and so on. The receiver and
	 * the service connection start it on pause, and other states and onStop stop it.
	 */
	private Blinker blinkRunnable = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				final int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * White means no colour was picked, so the toolbar theme's primary colour is used when the
	 * theme attribute resolves (non-zero). The inactive colour is derived from the primary through
	 * the same theme, or equals it without one. Shuffle and repeat are tinted as inactive here;
	 * onToolbarSwatchReady sets their real state afterwards.
	 */
	private void applyColorTheme(int tintColor) {
		if (tintColor == Color.WHITE) {
			int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (style != 0) {
				primaryTintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
			}
		} else {
			primaryTintColor = tintColor;
		}
		secondaryTintColor = primaryTintColor;
		int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (style != 0) {
			secondaryTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, style), primaryTintColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryTintColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(primaryTintColor);
		}
		ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(primaryTintColor);
		}
	}

	/**
	 * Counts the device as phone-capable unless telephony reports PHONE_TYPE_NONE. A missing
	 * TelephonyManager also counts as capable. Ringtone entries and TYPE_RINGTONE requests depend
	 * on this.
	 */
	private boolean isGsmPhone() {
		boolean canSet;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				canSet = true;
			} else {
				canSet = false;
			}
		} else {
			canSet = true;
		}
		return canSet;
	}

	/**
	 * Checks, in order, that external storage is mounted, that there is a playlist, that the index
	 * is valid, that the item is not a live stream, and that a ringtone is not requested on a
	 * phoneless device. SetRingtoneService then gets the item, the playlist folder and the type,
	 * and reports back through SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(Audio273879.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (isGsmPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						Intent service = new Intent(Audio273879.this, SetRingtoneService.class);
						service.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
						service.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						service.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(service);
					} else {
						Toast.makeText(Audio273879.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio273879.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio273879.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio273879.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both time setters look up their label once and cache it. A missing view is skipped.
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273879_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio273879_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audio273879.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio273879.this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(Audio273879.this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(Audio273879.this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(Audio273879.this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(Audio273879.this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when an info fetch was running or the info dialog was open at save time.
			gettingTrackInfo = gettingTrackItem != null || showingTrackInfo;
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
		} else {
			gettingTrackInfo = false;
		}
		pendingRefresh = false;
		// When the manager is not busy, an expandable playlist is loaded through the manager, and
		// a fixed one is built from the resource arrays and shown at once.
		if (!Audio273879_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273879_track_types,
				R.array.Audio273879_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. 0 is passed instead while track info is being restored.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio273879/playlist_757509_710560_273879";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio273879_track_files,
					R.array.Audio273879_track_titles,
					R.array.Audio273879_track_descriptions,
					R.array.Audio273879_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the refresh action is shown exactly
				// when the playlist is expandable. A restored start keeps the saved flags.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio273879_track_types,
					R.array.Audio273879_track_files);
			}
			// An expansion already running shows the spinner now. The result arrives through the
			// receiver registered in onStart.
			if (Audio273879_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		// Hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = windowManager.getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		applyColorTheme(Color.WHITE);
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(secondaryColor);
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True when the service holds a playlist matching this one, whether or not audio is actually
	 * playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Saves the first fully visible row, 0 when none, along with the playlist's playback state and
	 * current index. It runs on pause and before a refresh, so setupAdapter can scroll back to the
	 * same row.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_VIEW_POS, index);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity is being kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							view.setText(trackInfoTitle);
						} else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist, album, year, stream status and description each show their heading,
					// divider and text only when non-empty, and hide all three otherwise.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
								// Posted so the scroll happens after the description is laid out.
								// trackInfoScrollY is the restored position, or 0 for newly shown
								// info.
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
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = gettingTrackItem;

			if (item != null) {
				// Live streams are queried through an HTML fetch unless their URL failed last
				// time, in which case empty info is shown straight away.
				if (item.type.isLive()) {
					final String html = item.url;
					if (isNewHtml(html)) {
						gettingTrackItem = item;
						HtmlTrackInfoCallback callback = new HtmlTrackInfoCallback(this, item);
						final HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{html});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Packaged assets are read locally through a file descriptor; any other URL
					// goes to a remote metadata task.
					gettingTrackItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask metadataLoader = new AssetMetadataTask(callback);
						trackInfoTask = metadataLoader;
						try {
							String safeUrl = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// Asset paths are relative to the playlist folder: folder "audio"
								// and URL "a.mp3" open "audio/a.mp3".
								safeUrl = folder + "/" + safeUrl;
							}
							AssetFileDescriptor afd = getAssets().openFd(safeUrl);
							metadataLoader.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							// On failure the fetch state is cleared, and closing the dialog plus
							// the toast are posted rather than done inside onPrepareDialog.
							if (handler != null) {
								handler.post(new AssetFailureRunnable(Audio273879.this, item));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new NoTrackRunnable(Audio273879.this));
				}
			}
		}
	}

	/**
	 * Holds the activity weakly so a posted runnable does not keep a destroyed activity alive. It
	 * does nothing if the activity is gone.
	 */
	static class NoTrackRunnable implements Runnable {
		private WeakReference<Activity> activity;
		NoTrackRunnable(Activity activity) {
			this.activity = new WeakReference<Activity>(activity);
		}

		@Override
		public void run() {
			Activity activity = this.activity.get();
			if (activity != null) {
				Toast.makeText(activity,
					activity.getString(R.string.error_could_not_get_selected_item),
					Toast.LENGTH_LONG)
					.show();
			}
		}
	}

	/**
	 * Removes the progress dialog, so a later request builds a new one, then reports that the item
	 * could not be read.
	 */
	static class AssetFailureRunnable implements Runnable {
		private WeakReference<Activity> activity;
		private AudioItem item;

		AssetFailureRunnable(Activity activity, AudioItem playingItem) {
			this.activity = new WeakReference<Activity>(activity);
			item = playingItem;
		}

		@Override
		public void run() {
			Activity activity = this.activity.get();
			if (activity != null) {
				activity.removeDialog(DIALOG_GET_TRACK_INFO);
				String message = activity.getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * False for null or for the URL that last failed, so a failing stream is not fetched
	 * repeatedly.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The cache service maps a URL to a stored string, and that string is checked as a file path
	 * on disk. Without a service or URL the answer is false.
	 */
	private boolean cachedFileExists(String url) {
		return audioCacheService != null && url != null && url.length() > 0
			&& new File(audioCacheService.getStringValue(url)).exists();
	}

	/**
	 * Live-stream info extends the title with a blank line and the song name, and builds a stream
	 * status block: online or offline, then current and unique listeners, peak, maximum and
	 * bitrate, each on its own line. This method clears artist, album and year, so onPrepareDialog
	 * hides those sections for info shown through it.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		if (info != null && info != TrackInfo2.empty()) {
			final String br = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + br + br + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			String onlineStatus = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast = onlineStatus +
				br +
				getString(R.string.metadata_current_listeners,
					info.currentListeners,
					info.uniqueListeners) +
				br +
				getString(R.string.metadata_peak_listeners, info.peakListeners) +
				br +
				getString(R.string.metadata_max_listeners, info.maxListeners) +
				br +
				getString(R.string.metadata_bitrate, info.bitrate);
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
	 * Fetch state is cleared at once. The dialog swap is posted to the main-thread handler because
	 * callers may run on a task's callback. Scroll starts at the top for new info.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * HTML variant: a successful fetch clears lastBadHtml, and a failure records the failing URL
	 * so isNewHtml skips it next time. Unlike the base class, it does not check that the item
	 * still matches.
	 */
	static class HtmlTrackInfoCallback extends TrackInfoCallback {
		HtmlTrackInfoCallback(Audio273879 activity, AudioItem item) {
			super(activity, item);
		}

		@Override
		public void onTrackInfo(TrackInfo2 trackInfo) {
			Audio273879 activity = activity().get();
			HashMap<Integer, TrackInfo2> fetched = null;
			if (activity == null || trackInfo == null) {
				failed();
			} else {
				if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
					fetched = new HashMap<Integer, TrackInfo2>();
					fetched.put(0, trackInfo);
					activity.lastBadHtml = "";
				}
				submit(fetched);
			}
		}

		@Override
		public void failed() {
			Audio273879 activity = activity().get();
			if (activity != null) {
				if (activity.gettingTrackItem != null) {
					activity.lastBadHtml = activity.gettingTrackItem.url;
				}
				submit();
			}
		}
	}

	/**
	 * Holds the activity and item weakly so a slow task does not keep them alive. A result is used
	 * only if its item still matches gettingTrackItem; otherwise it becomes empty info through
	 * failed().
	 */
	static class TrackInfoCallback
		implements TrackInfoTask.Listener {
		private WeakReference<Audio273879> activity;
		private WeakReference<AudioItem> playingItem;

		TrackInfoCallback(Audio273879 activity, AudioItem playingItem) {
			this.activity = new WeakReference<Audio273879>(activity);
			this.playingItem = new WeakReference<AudioItem>(playingItem);
		}

		WeakReference<Audio273879> activity() {
			return activity;
		}

		public void onTrackInfo(TrackInfo2 trackInfo) {
			Audio273879 activity = this.activity.get();
			HashMap<Integer, TrackInfo2> fetched = null;
			if (activity == null) {
				failed();
			} else {
				AudioItem oldTrackItem = playingItem.get();
				boolean matches = (oldTrackItem != null)
					&& (oldTrackItem.matches(activity.gettingTrackItem));
				if (!matches) {
					failed();
				} else {
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						fetched = new HashMap<Integer, TrackInfo2>();
						fetched.put(0, trackInfo);
					}
					submit(fetched);
				}
			}
		}

		public void failed() {
			submit();
		}

		void submit() {
			submit(null);
		}

		/**
		 * The result travels as a map with the info under key 0. A null map is turned into
		 * TrackInfo2.empty() in showTrackInfo. The item shown is the activity's gettingTrackItem,
		 * not the weakly held one.
		 */
		void submit(HashMap<Integer, TrackInfo2> trackInfo) {
			Audio273879 activity = this.activity.get();
			if (activity != null) {
				AudioItem trackItem = activity.gettingTrackItem;
				showTrackInfo(trackItem, trackInfo);
			}
		}

		void showTrackInfo(AudioItem item, HashMap<Integer, TrackInfo2> trackInfo) {
			TrackInfo2 info = trackInfo != null ? trackInfo.get(0) : TrackInfo2.empty();
			Audio273879 activity = this.activity.get();
			if (activity != null) {
				activity.showTrackInfo(item, info);
			}
		}
	}

	/**
	 * Ids for the managed dialogs: 2 shows track details, and 3 is the progress dialog shown while
	 * they load.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog by OK or by cancelling clears showingTrackInfo, so it
						// is not reopened after recreation.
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
		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the task and removes the dialog, so the
					// next request creates and prepares a new one and starts a new fetch.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio273879_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share:
			String trackDescription = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackDescription = describeTrack(playlist.getCurrentItem());
			}
			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to,
					AppTitles.getTitle(this, shareSourceId));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio273879.this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getAudioEventName();
			getActivityTitleForAnalytics();
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int checkItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(checkItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkItemId;
				switch (mode) {
				case OFF:
					checkItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkItemId = R.id.repeat_mode_all;
					break;
				default:
					checkItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(checkItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Preferences decide the mode, with SEQUENTIAL as the default when the key is missing. valueOf
	 * never returns null, so the fallback chain runs only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREF_SHUFFLE_MODE, MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same pattern as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREF_SHUFFLE_MODE, MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission granted
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gives the display name of a RingtoneManager type. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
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

	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		String[] classNames = resources.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable;
		reachable = activityHelper.isReachable(this, "material");
		return reachable;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				// Groups 1 to 3 go through the write-settings check first, and then through the
				// storage permission before the sound is set.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String trackDescription = describeTrack(selectedItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to,
									AppTitles.getTitle(this, shareSourceId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLive();
						gettingTrackItem = trackItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			// Groups 11 and 12 download a track, with and without autoplay, for downloadable
			// non-live items. The bound cache service is used when present; otherwise an intent
			// starts it.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true);
							} else {
								Intent intent1 = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent1.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
								intent1.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
								startService(intent1);
							}
							getAudioEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
								Intent intent1 = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent1.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
								intent1.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
								startService(intent1);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
				playTrack(trackIndex);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(trackIndex);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 pause or stop only when the chosen row is the service's current
			// track of this playlist.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isSameTrack = playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);
					if (isSameTrack) {
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio273879.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isSameTrack = playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);
					if (isSameTrack) {
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio273879.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewinds the track: seeks the service to 0 when it is the current track, and resets
			// the stored position in the cache service, then redraws the rows.
			case 18:
				if (audioService != null && playlist != null) {
					boolean notify = false;
					boolean isSameTrack = playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);
					if (isSameTrack) {
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.putInt(playlist.getUri(trackIndex), 0);
						}
						notify = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(trackIndex), 0);
						notify = true;
					}
					if (notify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent intent1 = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent1.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
							startService(intent1);
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		} else {
			handled = false;
		}
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isGsmPhone()) {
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

	/**
	 * The adapter is created once and later only given the new playlist. The list then scrolls
	 * back to the saved row. When pendingRefresh is set, track 0 plays if the service is stopped,
	 * or is paused on a different playlist.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio273879));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int viewPos = preferences.getInt(PREF_VIEW_POS, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(viewPos);
				}
			}
			if (pendingRefresh) {
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					boolean shouldPlay = audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist);
					if (shouldPlay) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Selects the index locally. Playback starts only when the adapter has an item there and a
	 * service is bound. trackTitleView is dropped so that updateSeekBar fetches the now-playing
	 * text again, because it sets the title only when that view is null.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio273879.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// Binding with the play intent covers the case where the service was not yet bound.
			// Otherwise the seek bar is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Builds a playlist from the expander settings, with no resource arrays, and makes it the
	 * manager's current playlist. The manager then rebuilds it from the resource ids and saves it.
	 * The result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273879_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio273879/playlist_757509_710560_273879";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist currentPlaylist = expander.build();
		Audio273879_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273879_track_files);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273879_track_titles);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273879_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273879_track_types);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273879_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Without a menu item yet, the request is kept in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * The seek bar is always looked up again, because onStop clears it. It is enabled only while
	 * the service holds this playlist. Its maximum is the track duration, and a position of -1
	 * shows 0:00. While audio plays, progressUpdater refreshes it once a second.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int maxProgress = audioService.getDuration();
					seekBar.setMax(maxProgress);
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
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist;
						// progress set from code is ignored.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Updates position and time, then posts itself again after 1000 ms while the service is
	 * playing. It stops rescheduling once playback stops or pauses.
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
	 * The binder exposes the service through serviceRef. When the service has no playlist, or an
	 * empty one, it gets this one. When it holds a matching playlist, this screen adopts the
	 * service's object, so both share indexes and state.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder baseBinder) {
			final ServiceBinder binder = (ServiceBinder) baseBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkRunnable != null) {
					blinkRunnable.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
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
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service switches to this screen's cache file before the first
	 * cache-state scan, so the scan reads the right entries.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder baseBinder) {
			final ServiceBinder binder = (ServiceBinder) baseBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("Audio273879_cache.dat");
			startCacheStateTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}
	};

	private CacheSession cacheStore;

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio273879_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (blinkRunnable != null) {
			blinkRunnable.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The manager saves its current playlist, so this one is set as current before the SAVE
	 * request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273879.PlaylistManager.action.SAVE", null, Audio273879.this, Audio273879_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273879_playlist.json");
		Audio273879_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Starts a new cache state task in place of a running one.
	private void startCacheStateTask() {
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
		}
		cacheStateTask = new CacheStateTask();
		cacheStateTask.activity = this;
		cacheStateTask.execute();
	}

	/**
	 * Scans the playlist in the background against the cache service and returns whether any entry
	 * changed. Cached flags whose file fails the check are cleared, queued items are downloaded
	 * when auto-download is on, and stale playing or streaming marks become STOPPED. The current
	 * track is marked PLAYING, STREAMING or PAUSED from the service. onPostExecute redraws the
	 * rows when something changed.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio273879 activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean playlistModified = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean autoDelete = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem = null;
				boolean isPlaying = false;
				int size = 0;
				if (audioService != null) {
					isPlaying = playlist.matches(audioService.getPlaylist());
					// When the service holds another playlist, items are compared against
					// AudioItem.empty() and isPlaying is false, so none is treated as current.
					currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.contains(url)) {
								// Handle auto-delete, auto-download
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A cached flag survives only when auto-delete is available and
								// the file exists. With auto-delete true and the file missing, or
								// auto-delete false, the flag is cleared.
								if (cacheItem.cached && !(autoDelete && activity.cachedFileExists(url))) {
									activity.audioCacheService.putBoolean(url, false);
									playlistModified = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlaying || !isCurrentItem) {
										activity.audioCacheService.putType(url, CacheItem.CacheState.STOPPED);
										playlistModified = true;
									}
								}
							}
							if (isPlaying && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.putType(url, CacheItem.CacheState.STREAMING);
										playlistModified = true;
									} else {
										activity.audioCacheService.putType(url, CacheItem.CacheState.PLAYING);
										playlistModified = true;
									}
								} else if (audioService.isPaused()) {
									activity.audioCacheService.putType(url, CacheItem.CacheState.PAUSED);
									playlistModified = true;
								}
							}
						}
					}
				} else {
					size = playlist.size();
					for (int i = 0; i < size; i++) {
						// Without a service only the cached flags are checked; playback marks are
						// left as they are.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.contains(url)
								&& activity.audioCacheService.getItem(url).cached
								&& !(autoDelete && activity.cachedFileExists(url))) {
								activity.audioCacheService.putBoolean(url, false);
								playlistModified = true;
							}
						}
					}
				}
			}
			return new Boolean(playlistModified);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			final Boolean changed = (Boolean) result;
			// A cancelled scan has been superseded, so its result is ignored.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
