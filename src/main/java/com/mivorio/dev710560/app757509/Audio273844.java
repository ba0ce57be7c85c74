/*
 * Runs a screen that lists one playlist of audio tracks with play, pause, skip, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * at once from resource arrays or, when it can expand, loaded or expanded by the
 * Audio273844_PlaylistManager service and received through PlaylistManagerReceiver. Before each
 * save or expand, the playlist is handed to that manager through a static setter. onStart binds
 * AudioService and AudioCacheService and registers three receivers, and onStop undoes all of it,
 * so the service fields are only filled between those calls. AudioServiceReceiver updates the seek
 * bar, title, buttons and blinking timer while the service plays this playlist, and
 * TrackMetadataTask then reconciles cache entries with files and playback state off the main
 * thread.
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
 * The activity is itself the click listener for every control button and the adapter's track-click
 * and context-menu listener, so all three interfaces route back into this one object's fields.
 */
public class Audio273844 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
				PlaylistAdapter.TrackMenuListener {
	/**
	 * Codes 1 to 3 serve three roles: permission request codes, the stored pendingRequestType, and
	 * the selector that setAsRingtoneWithPermission and onRequestPermissionsResult map to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it must stay
	 * distinct from codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; passed as the age limit when the saved
	 * playlist is loaded.
	 */
	private static final long REFRESH_DELAY_MILLISECS = 24 * 60 * 60 * 1000;
	/**
	 * Managed dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on these two values.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Name of the private preferences file that stores the shuffle and repeat modes, each saved as
	 * its enum name under the next two keys.
	 */
	private static final String PREFS_KEY = "com.mivorio.dev710560.app757509.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Created with the activity on the main thread, so runnables posted here from task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;
	/**
	 * Hold a ringtone request while permission prompts are open; EMPTY (-1) in either means
	 * nothing is pending, and every cancel, denial or completion resets both.
	 */
	private int pendingRequestType = EMPTY;
	private int pendingTrackIndex = EMPTY;
	private SeekBar seekBar;
	/**
	 * Mirrors the text last put in the track title view; saved and restored across recreation so
	 * the title survives rotation.
	 */
	private String statusText;
	private int toolbarColor;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Passed to AppTitles.getTitle when a share text falls back to the app title.
	 */
	int defaultColor = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Starting colours until applyThemeColor replaces them; themeColor tints active controls,
	 * accentColor the inactive indicators.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Looked up lazily from the layout and then reused.
	 */
	private ImageButton playButton, pauseButton;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called; onStart checks both so a bind still in flight is not repeated, and
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * As initialized, the three sound-setting context-menu entries are off and sharing is on;
	 * onCreateTrackMenu adds entries and onContextItemSelected acts only when the matching flag is
	 * true.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	/**
	 * showShareMenu governs the per-track share entry, showShareAction whether the toolbar share
	 * item stays and is pinned as an action.
	 */
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Created and registered in onStart only when null, then unregistered and nulled in onStop, so
	 * each is registered at most once per start.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Toggled by the blinker runnable; the value decides the visibility set on the next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * The inflated body of the track-info dialog; onCreateDialog sets it and onPrepareDialog and
	 * onSaveInstanceState read it.
	 */
	private View infoDialogView;
	/**
	 * Content of the track-info dialog, filled by showTrackInfoDialog or the non-live fetch
	 * callback, saved in onSaveInstanceState so the dialog can be refilled after recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the running fetch; both
	 * are cleared when results arrive, the progress dialog is cancelled, or the activity is
	 * destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose fetch returned null; while it matches, track info for that
	 * stream is shown without fetching again. Volatile because it is written from a task callback.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the playlist resources can be expanded; when true the playlist comes from the
	 * playlist manager service, otherwise it is built directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter setup starts track 0; onCreate sets it to
	 * false.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * Set when the activity returns a retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Found lazily; setTrackTitle and setCurrentTime look them up again when null, and onStop and
	 * playTrack null titleView to force a fresh lookup.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * At most one sync task is kept: startCacheSync cancels the old one before starting another,
	 * and onStop cancels it.
	 */
	private TrackMetadataTask metadataTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only when onCreateOptionsMenu keeps the refresh item; while null, showRefreshAction
	 * records progressWhenReady instead of expanding it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; true whenever the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is meant to be visible; its OK and cancel handlers reset
	 * it, and onPrepareDialog only fills the dialog when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSession pendingCacheCallback;

	/**
	 * Blinks the current-time text while playback is paused: each tick shows it when blinkVisible
	 * is true and hides it otherwise, then flips the flag, so visibility alternates every tick.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// The time view may not have been looked up yet; then the tick does nothing and the
			// flag is left alone.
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
	 * Background pass that brings cache entries for this playlist into line with the files on disk
	 * and the service's playback state. The caller must set activity before execute, as
	 * startCacheSync does; the result is a Boolean telling onPostExecute whether to redraw the
	 * list.
	 */
	final class TrackMetadataTask extends AsyncTask {
		Audio273844 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Snapshots taken once, so a service or playlist swapped during the pass is not seen
			// halfway.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			boolean changed = false;

			// Without a bound cache service there is nothing to reconcile and the result stays
			// false.
			if ((playlist != null) && (activity.cacheService != null)) {
				// When cached files are not available, every cached entry is treated as missing;
				// auto-download decides whether queued entries are started here.
				final boolean keepCached = CacheSettings.isCacheAvailable();
				final boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					final boolean playing;
					AudioItem current;

					// playing is true only when the service holds this activity's playlist;
					// otherwise a placeholder item stands in for the current one so no track
					// counts as the current one.
					playing = playlist.matches(
							audioService.getPlaylist());
					if (playing) {
						current = audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}

					final int count = playlist.size();
					// The loop checks isCancelled on each track so a cancel from startCacheSync or
					// onStop ends the pass early.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						final AudioItem track = playlist.getItem(i);
						if (track != null) {
							final String url = track.url;
							final boolean sameTrack = track.matches(current);
							// Only tracks that already have a cache entry are checked for a stale
							// file or state.
							if (activity.cacheService.contains(url)) {
								final CacheItem cacheItem = activity.cacheService
										.getItem(url);
								// A cached entry is checked against the file path stored under its
								// URL; if that file is gone, or caching is unavailable, the
								// entry's flag is written false and the list needs redrawing.
								if (cacheItem.cached) {
									boolean exists = false;
									if (keepCached) {
										if ((activity.cacheService != null)
												&& (url != null)
												&& (url.length() > 0)) {
											exists = new File(
													activity.cacheService
															.getStringValue(
																	url))
																	.exists();
										}
									}
									if (!exists) {
										activity.cacheService
												.putBoolean(url, false);
										changed = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.state;
								// A queued entry starts downloading in the background when
								// auto-download is on; otherwise an entry left as PLAYING or
								// STREAMING that is not the service's current track is reset to
								// STOPPED.
								if (queueDownloads
										&& (state == CacheItem.CacheState.QUEUED)) {
									if (track.isDownloadable()
											&& !track.type.isLive()) {
										// Queued but not downloading yet, so
										// start the download now
										activity.cacheService.download(
												track.url, false, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& (!playing || !sameTrack)) {
									// This track is marked as playing but it's
									// not, so set it to stopped
									activity.cacheService.putType(url,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Refresh the state of the currently opened track
							if (playing && sameTrack) {
								// Runs after the stale-state check, so the current track ends with
								// its true state. Example: the current track stored as PLAYING
								// while the service streams it; the reset branch is skipped
								// because sameTrack is true, and this line rewrites it as
								// STREAMING.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.putType(url,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.putType(url,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									activity.cacheService.putType(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {
					// There is no audio service, but there may be some files
					// in the cache flagged as stale
					final int count = playlist.size();
					// Without a service only stale files can be detected; playback states are left
					// as stored.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						final AudioItem track = playlist.getItem(i);
						if (track != null) {
							final String url = track.url;
							if (activity.cacheService.contains(url)
									&& activity.cacheService.getItem(url).cached) {
								boolean exists = false;
								if (keepCached) {
									if ((activity.cacheService != null)
											&& (url != null)
											&& (url.length() > 0)) {
										exists = new File(
												activity.cacheService
														.getStringValue(
																url))
																.exists();
									}
								}
								if (!exists) {
									activity.cacheService
											.putBoolean(url, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					@SuppressWarnings("unused")
					final AudioCacheService localCacheService = activity.cacheService;
				}
			}

			// Boxed so the untyped AsyncTask can carry it to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// cancel(true) on an AsyncTask normally routes to onCancelled instead, so this guard
			// only matters if a cancel lands just before delivery.
			if (!isCancelled()) {
				// Only a pass that changed some entry redraws every row.
				if (changed && (activity.recyclerView != null)) {
					final RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Self-rescheduling loop that moves the seek bar and time text once a second; it posts itself
	 * again only while the service reports playing, so pausing or stopping ends the loop until
	 * refreshSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means the service has no position; the time then reads
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(
								TimeFormatter.format(position));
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
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A primaryColor of -1 leaves the controls background as it was. applyThemeColor tints both
	 * indicators with accentColor, so the shuffle and repeat icons are redrawn afterwards to show
	 * their real modes.
	 */
	@Override
	protected void onToolbarSwatchReady(final int primaryColor,
			final int themeAttr) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			final LinearLayout controls = (LinearLayout) findViewById(
					R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(themeAttr);
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Builds the share text. Example: title "Song", artist "A", no album, year "2001" gives "Song
	 * (A, 2001)". A remote item also gets " " plus its URL. With no title, the URL alone is used,
	 * or "" when it is empty too. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String resText;
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean showArtist = (artist != null) && (artist.length() > 0);
				final boolean showAlbum = (album != null) && (album.length() > 0);
				final boolean showYear = (year != null) && (year.length() > 0);

				// Extras go in parentheses only when at least one of artist, album or year is
				// non-empty, in that order, joined by ", ". Example: album "B" and year "1999"
				// with no artist give "Song (B, 1999)".
				if (showArtist || showAlbum || showYear) {
					title += " (";
					if (showArtist) {
						title += artist;
						if (showAlbum) {
							title += ", " + album;
						}
						if (showYear) {
							title += ", " + year;
						}
					} else if (showAlbum) {
						title += album;
						if (showYear) {
							title += ", " + year;
						}
					} else if (showYear) {
						title += year;
					}
					title += ")";
				}
				// Remote items append their URL after a space, so the shared text lets the
				// receiver open the stream.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			} else {
				// Without a title the URL alone is used; a null or empty URL becomes "".
				title = item.url;
				if ((title == null) || (title.length() <= 0)) {
					title = "";
				} else {
					title = item.url;
				}
			}
			resText = title;
		} else {
			resText = "";
		}
		// Only a non-empty text is wrapped, so callers can test for length zero and substitute
		// their own fallback.
		final String text = resText.length() == 0 ? "" : getString(R.string.listening_to, resText);
		return text;
	}

	/**
	 * Marker for no index or no pending request; compared against playlist indices, menu item ids
	 * and the pending ringtone fields.
	 */
	private static final int EMPTY = -1;

	/**
	 * Filled when the player service connects and set to null in onDestroy; every use checks for
	 * null first.
	 */
	private AudioService audioService;

	/**
	 * On connect it takes the service object from the binder, redraws the seek bar, starts the
	 * blinker if paused, and reconciles playlists between the activity and the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Done before the playlist hand-off so the bar shows the service's state straight
			// away.
			refreshSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// A service with no playlist or an empty one is given this activity's list without
			// autoplay. When both lists match, the activity adopts the service's instance so both
			// share one current index and state, and the adapter is pointed at it. A service
			// playing some other list is left alone.
			if ((playlist != null) && (audioService != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null)
						|| (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
					final RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter) adapter)
								.setPlaylist(servicePlaylist);
					}
				}

				// Starts track 0 once, then clears the flag so later reconnects do not restart
				// playback.
				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
			// The icons are redrawn from the stored preferences.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Starts a new cache sync task in place of a running one.
	private void startCacheSync() {
		// cancel(true) makes isCancelled true in the old task, so its loop stops and its result is
		// not applied.
		if (metadataTask != null) {
			metadataTask.cancel(true);
		}
		metadataTask = new TrackMetadataTask();
		metadataTask.activity = this;
		metadataTask.execute();
	}

	/**
	 * On connect the cache file is switched to this screen's file first and only then is the sync
	 * started, so the sync reads entries from the right file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.switchCache("Audio273844_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// A callback object tied to the lost connection is dropped with it.
			pendingCacheCallback = null;
		}
	};

	/**
	 * Records the request before anything else because the permission dialog and system prompt
	 * answer later through callbacks that read pendingRequestType and pendingTrackIndex. Without
	 * storage permission it either explains first, when Android asks for a rationale, or prompts
	 * at once; with permission it sets the sound immediately and clears the pending fields.
	 */
	private void setAsRingtoneWithPermission(final int requestCode,
			final int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog,
									final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending type, so
									// onRequestPermissionsResult maps the answer back to the right
									// ringtone type.
									ActivityCompat.requestPermissions(
											Audio273844.this,
											new String[] {
													android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestType);
									break;
								// Declining or any other button drops the pending request, so a
								// later grant from elsewhere does nothing.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = EMPTY;
									pendingTrackIndex = EMPTY;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final DialogInterface dialog) {
								// Back or touch outside behaves like declining.
								pendingRequestType = EMPTY;
								pendingTrackIndex = EMPTY;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			case REQUEST_RINGTONE:
				setAsRingtone(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setAsRingtone(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setAsRingtone(trackIndex,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = EMPTY;
			pendingTrackIndex = EMPTY;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the age limit in
	 * milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and
	 * NOT_LOADED triggers an expand.
	 */
	private void startPlaylistLoad(long maxAge) {
		final Intent intent = new Intent(
				"com.mivorio.dev710560.app757509."
						+ "Audio273844.PlaylistManager.action.LOAD",
				null, this, Audio273844_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
				"Audio273844_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Clears the pending fetch first and posts the rest to the main thread, because it is called
	 * from fetch callbacks. The posted step removes the progress dialog, fills the info fields and
	 * shows the track-info dialog.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TrackInfo2.empty() is the no-metadata marker. It and null both produce a
					// dialog with only the item's title and no listener section.
					if ((info != null) && (info != TrackInfo2.empty())) {
						// Sections of the stream report are separated by the platform line
						// separator.
						final String newLine = System
								.getProperty("line.separator");

						// A reported song title follows the item title after a blank line.
						// Example: "Radio", "\n\n", "Tune" gives the station name, an empty line,
						// then the tune.
						if (info.getSongTitle().length() > 0) {
							infoTitle = item.title + newLine + newLine
									+ info.getSongTitle();
						} else {
							infoTitle = item.title;
						}

						// online is numeric; any non-zero value reads as online. The listener
						// counts and bitrate are formatted into one line each by their string
						// resources.
						infoShoutcast = (info.online != 0
								? getString(
										R.string.metadata_status_online)
								: getString(
										R.string.metadata_status_offline))
								+ newLine
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ newLine
								+ getString(
										R.string.metadata_peak_listeners,
										info.peakListeners)
								+ newLine
								+ getString(
										R.string.metadata_max_listeners,
										info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						infoTitle = item.title;
						infoShoutcast = "";
					}
					// Streams carry no artist, album or year, so those sections are blank and
					// onPrepareDialog hides them.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;

					// A newly fetched dialog always opens scrolled to the top; only a restored
					// dialog reuses a saved offset.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * True when the URL is non-null and differs from the last stream that failed; null always
	 * gives false.
	 */
	private boolean isNewBadHtml(final String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the one on screen rather
	 * than queuing behind it; null or empty text shows nothing.
	 */
	private void showToast(final String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	private Toast toast = null;

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active colour; every other mode
	 * resets the shuffle drawable and uses the inactive accent colour.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(themeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, then to the service's, and shuffles each on
	 * SHUFFLE. The service list is reshuffled only when there is no activity list or when
	 * hasSameOrder reports that the service list differs from it. The mode is then stored by name
	 * and an optional toast shown.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode,
			final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
					&& (playlist != null
							? !servicePlaylist.hasSameOrder(playlist)
							: true)) {
				servicePlaylist.shuffle();
			}
		}
		// Icon and preference are updated even when neither playlist exists, so the choice applies
		// to the next playlist built.
		updateShuffleIcon(mode);

		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getPlaylistMode sees the new value right after
				// this call.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon in the inactive colour, ONE_TRACK the
	 * repeat-one icon in the active colour, ALL_TRACKS the plain icon in the active colour.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(
				R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(themeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));

				// This is the filter that remains, overriding the one set just above.
				repeatIndicator.setColorFilter(themeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the icon, stores the name with a
	 * synchronous commit, and shows the message when one is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The same click listener serves both buttons, so callers switch on which button was pressed;
	 * the cancel listener covers back and touches outside the dialog.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause is shown only when playback is on and the service holds this playlist; otherwise play
	 * is shown. Example: the service playing another screen's list gives isDisplayedTrack false,
	 * so play stays visible.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		final boolean isDisplayedTrack = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isDisplayedTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isDisplayedTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package. The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS, which
	 * resumes the stored request.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int trackIndex) {
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							final Uri uri = Uri.parse(
									"package:com.mivorio.dev710560.app757509");
							intent.setData(uri);
							startActivityForResult(intent,
									REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = EMPTY;
							pendingTrackIndex = EMPTY;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							final DialogInterface dialog) {
						pendingRequestType = EMPTY;
						pendingTrackIndex = EMPTY;
					}
				});
	}

	/**
	 * A colour of -1 means none was supplied, so the primary colour is read from the theme named
	 * by the toolbar_theme attribute; an attribute id of 0 means no such theme and themeColor
	 * keeps its old value. accentColor becomes an inactive shade of themeColor when that theme
	 * exists, otherwise themeColor itself.
	 */
	private void applyThemeColor(final int actionBarColor) {
		if (actionBarColor == -1) {
			final int colorPrimary = ThemeUtils
					.getAttrResourceId(this, R.attr.toolbar_theme);
			if (colorPrimary != 0) {
				themeColor = ThemeUtils
						.getPrimaryColor(ThemeUtils
								.getThemedContext(this, colorPrimary));
			}
		} else {
			themeColor = actionBarColor;
		}
		accentColor = themeColor;
		final int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			accentColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, toolbarThemeAttr), themeColor);
		}

		// Active controls and times take themeColor; the shuffle and repeat indicators take
		// accentColor until their update methods retint them for their mode.
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}
		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(themeColor);
		}
	}

	/**
	 * Builds the controls, restores saved dialog and toolbar state, then either builds the
	 * playlist at once or starts or waits on the playlist manager, and finally applies theme
	 * colours.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio273844_activity_title);
		// The stub is replaced by the music_controls layout; if inflation gives nothing the stub
		// is hidden.
		final ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			musicControlStub.setInflatedId(View.NO_ID);
			final View musicControls = musicControlStub.inflate();
			if (musicControls == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// Each control routes clicks to onClick, which dispatches on the view id.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Fixed size lets the RecyclerView skip relayout when row contents change, as
		// notifyDataSetChanged does often here.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean requestRefresh = false;

		// A saved pendingItem means a track-info fetch was cut off by recreation; requestRefresh
		// then forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				requestRefresh = true;
			}
			infoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			infoYear = savedInstanceState
					.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");
			// The saved title is shown at once instead of waiting for the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restores whether the refresh spinner should appear once the menu exists and whether
			// the refresh item stays.
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Restarting track 0 after a recreation is never wanted, so the flag always starts false.
		pendingPlaylistRefresh = false;

		// When the manager is idle, an expandable playlist is loaded with an age limit of 0 if
		// track info was showing or being fetched, otherwise one day; a non-expandable one is
		// built directly from the resource arrays. Example: showingTrackInfo true makes
		// startPlaylistLoad(0).
		if (!Audio273844_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio273844_track_types,
					R.array.Audio273844_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				startPlaylistLoad(
						showingTrackInfo || requestRefresh ? 0
								: REFRESH_DELAY_MILLISECS);
			} else {
				// Built with the stored modes, so a direct playlist starts in the same shuffle and
				// repeat mode as last time.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.storageKey = "Audio273844/playlist_757509_710560_273844";
				final Playlist.PlaylistExpander configured = expander
						.withResources(this,
								R.array.Audio273844_track_files,
								R.array.Audio273844_track_titles,
								R.array.Audio273844_track_descriptions,
								R.array.Audio273844_track_types);
				configured.source = Playlist.PlaylistSource.AUTOMATIC;
				configured.shuffleMode = getPlaylistMode();
				configured.repeatMode = getRepeatMode();
				configured.ownerClassName = getClass().getName();
				playlist = configured.build();
				setupAdapter();
			}
		} else {
			// The manager is still busy, so nothing is started; on a first start only the
			// expandable flag is worked out, and the spinner is shown if it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio273844_track_types,
						R.array.Audio273844_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio273844_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 selects the theme lookup; onToolbarSwatchReady may later replace these colours.
		applyThemeColor(-1);
	}

	/**
	 * Share is pinned as an action with its icon when showShareAction is on, else removed. The
	 * refresh item is kept only when refreshNeeded; a spinner requested earlier via
	 * progressWhenReady is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes false as the last argument of the parent's own overload, which receives the
		// inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		// Saves the scroll position and playback index first, then asks the manager to expand and
		// shows the spinner.
		case R.id.refresh: {
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}

		case R.id.share: {
			// The service's now-playing text is preferred unless it is empty or the no_track text;
			// remote items add their URL. Without a service track, the playlist's current item is
			// described; if all are empty the app title is shared.
			String nowPlayingText = "";
			if ((audioService != null) && audioService.hasTrack()) {
				final String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null)
						&& (trackTitle.length() > 0)
						&& !trackTitle.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to,
							trackTitle);
				}

				final AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.url;
				}
			} else if ((playlist != null)
					&& (playlist.getCurrentIndex() != EMPTY)) {
				// Used only when the playlist has a current index, since EMPTY means nothing is
				// selected.
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
						AppTitles.getTitle(this, defaultColor));
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			result = true;
			break;
		}
		// result stays false for both shuffle items, so they also go to the superclass handler
		// below.
		case R.id.shuffle_mode_on: {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		case R.id.shuffle_mode_off: {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

			break;
		}

		// Repeat changes need a playlist; without one the item falls through to the superclass.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		}

		// This entry always reports that there is no current track.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			result = true;
			break;
		}

		// Stopping goes through the service's stop action as a start command, not a direct call.
		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			result = true;
			break;
		}

		default:
			break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Cancels any running info fetch so its callback cannot show a dialog for a destroyed
	 * activity, then drops the item and service references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	/**
	 * Creates the two managed dialogs; the track-info dialog keeps its inflated body in
	 * infoDialogView so onPrepareDialog can fill it each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		case DIALOG_TRACK_INFO:
			infoDialogView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								final DialogInterface dialog, final int id) {
							// OK and cancel both clear showingTrackInfo, so a later recreation
							// does not reopen the dialog.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(
								final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO: {

			// Cancelling the indeterminate progress dialog cancels the fetch, forgets the item and
			// removes the dialog so it is recreated next time.
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog call. For track info it fills each section from the info fields;
	 * for the progress dialog it starts the fetch that will replace it.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The body is filled only while the dialog is meant to show; otherwise the old
			// contents stay.
			if (showingTrackInfo && (infoDialogView != null)) {
				TextView textView;
				View lineView;
				View headingView;
				textView = (TextView) infoDialogView
						.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title string.
					if ((infoTitle != null) && (infoTitle.length() > 0)) {
						textView.setText(infoTitle);
					} else {
						textView.setText(
								getString(R.string.track_has_no_title));
					}
				}

				headingView = infoDialogView
						.findViewById(R.id.artist_heading);
				lineView = infoDialogView.findViewById(R.id.artist_line);
				textView = (TextView) infoDialogView
						.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text are shown together when its value
				// is non-empty and all hidden with GONE otherwise, so empty sections take no
				// space. The same pattern repeats for album, year, stream status and description.
				if ((infoArtist != null) && (infoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = infoDialogView
						.findViewById(R.id.album_heading);
				lineView = infoDialogView.findViewById(R.id.album_line);
				textView = (TextView) infoDialogView
						.findViewById(R.id.album_text);
				if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = infoDialogView
						.findViewById(R.id.year_heading);
				lineView = infoDialogView.findViewById(R.id.year_line);
				textView = (TextView) infoDialogView
						.findViewById(R.id.year_text);
				if ((infoYear != null) && (infoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = infoDialogView
						.findViewById(R.id.shoutcast_heading);
				lineView = infoDialogView.findViewById(R.id.shoutcast_line);
				textView = (TextView) infoDialogView
						.findViewById(R.id.shoutcast_text);
				if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = infoDialogView
						.findViewById(R.id.description_heading);
				lineView = infoDialogView
						.findViewById(R.id.description_line);
				textView = (TextView) infoDialogView
						.findViewById(R.id.description_text);
				if ((infoDescription != null)
						&& (infoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoDialogView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout; scrolling earlier would be
							// clamped to an unmeasured view. It restores infoScrollY, which is 0
							// for new dialogs.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Starts the fetch matching the track kind: live streams use HtmlFetchTask unless the URL
		// failed last time, assets use AssetMetadataTask on an opened file descriptor, and other
		// tracks use RemoteTrackInfoTask. Without a pending item the progress dialog is removed.
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewBadHtml(item.url)) {
						pendingItem = item;
						final HtmlFetchTask metadataFetch = new HtmlFetchTask(
								new TrackInfoTask.Listener() {
									@Override
									public void onTrackInfo(final TrackInfo2 info) {
										// A null result marks the stream URL as bad, so the next
										// request for it skips fetching and shows the plain
										// dialog.
										if (info == null) {
											lastBadHtml = item.url;
										}
										showTrackInfoDialog(item, info);
									}
								});
						pendingTask = metadataFetch;
						metadataFetch.execute(new String[] { item.url });
					} else {
						// Known-bad streams show the dialog at once with the no-metadata marker.
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				} else {
					// Not a live stream
					pendingItem = item;
					// For files the metadata title wins when it is non-empty, else the item title
					// is used; album, artist and year come straight from the metadata and the
					// stream section stays empty.
					final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final TrackInfo2 info) {
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							infoTitle = ((info.title != null) && (info.title.length() > 0))
									? info.title
									: item.title;
							infoAlbum = info.album;
							infoArtist = info.artist;
							infoYear = info.year;
							infoShoutcast = "";
							infoDescription = item.description;
							infoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						final AssetMetadataTask assetTask = new AssetMetadataTask(
								callback);
						pendingTask = assetTask;
						try {
							final String url = item.url;
							// Local assets live under the playlist folder when one is set.
							// Example: folder "audio" and url "a.mp3" open "audio/a.mp3", while an
							// empty folder opens "a.mp3".
							final String folder = playlist != null ? playlist.folder : null;
							final String assetFile = ((folder != null) && !"".equals(folder))
									? folder + "/" + url
									: url;
							assetTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(assetFile) });
						} catch (final IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfoDialog(item,
												TrackInfo2.empty());
									}
								});
							}
						}

					} else {
						// Remote track that isn't live, so read the info
						// from its location
						final RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(
								callback);
						pendingTask = infoTask;
						infoTask.execute(new String[] { item.url });
					}
				}
			} else {
				// Removal is posted because this method runs while the dialog is being prepared.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Checks the submenu entry matching the stored modes each time the menu opens. Example: a
	 * stored ALL_TRACKS checks repeat_mode_all; any shuffle mode other than SEQUENTIAL checks
	 * shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(
						getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuResId;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					menuResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuResId = R.id.repeat_mode_all;
					break;
				case OFF:
					menuResId = R.id.repeat_mode_off;
					break;
				default:
					menuResId = R.id.repeat_mode_off;
					break;
				}
				item = subMenu.findItem(menuResId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position, which
	 * onContextItemSelected reads back. Invalid positions produce an empty menu.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				// The track-info entry, group 6, appears only for an existing item; otherwise the
				// header falls back to a generic title.
				menu.setHeaderTitle(item.title);
				// track info
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Don't show the ringtone menu if there is no phone service
			if (showRingtoneMenu && hasPhoneService()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of EMPTY cannot be a track position, so it goes to the superclass; so do groups
	 * not handled here.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		final int index = item.getItemId();
		boolean result = false;
		if (index != EMPTY) {
			result = true;
			final int groupId = item.getGroupId();
			// The group id selects the action and the item id carries the track position. Groups 1
			// to 4 and 6 are added in onCreateTrackMenu. Groups 11 to 19 are handled here as well.
			switch (groupId) {
			// ringtone
			case 1: {
				// Each sound action first needs write-settings access, which only API 23 and later
				// can refuse, and then storage permission inside setAsRingtoneWithPermission.
				if (showRingtoneMenu) {
					// Check if we are allowed to write to the system settings
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(REQUEST_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, index);
					}
				}
				break;
			}
			// notification sound
			case 2: {
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(REQUEST_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION,
								index);
					}
				}
				break;
			}
			// alarm sound
			case 3: {
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						setAsRingtoneWithPermission(REQUEST_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM, index);
					}
				}
				break;
			}
			// share
			case 4: {
				if (showShareMenu) {
					// Shares the chosen track's description, falling back to the app title when
					// the text is empty; a missing playlist or item shows an error instead.
					Intent shareIntent = null;
					String nowPlayingText;
					if (playlist != null) {
						final AudioItem track = playlist.getItem(index);
						if (track != null) {
							nowPlayingText = buildNowPlayingText(track);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(
										R.string.listening_to, AppTitles.getTitle(
												this, defaultColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									nowPlayingText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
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
				break;
			}
			// track info
			case 6: {
				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// fetch.
				if (playlist != null) {
					final AudioItem track = playlist.getItem(index);
					if (track != null) {
						track.type.isLive();

						pendingItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// cache and play
			case 11: {
				// Downloads and plays through the bound cache service; when it is not bound, the
				// same request goes as a DOWNLOAD intent with autoplay true. Live and
				// non-downloadable tracks are ignored.
				if (playlist != null) {
					final AudioItem track = playlist.getItem(index);
					if ((track != null) && track.isDownloadable()
							&& !track.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(track.url, false, true);
						} else {
							final Intent downloadIntent = new Intent(
									"com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev710560.app757509.extra.FROM_URI",
									track.url);
							downloadIntent.putExtra(
									"com.mivorio.dev710560.app757509.extra.AUTOPLAY",
									true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			// cache in background
			case 12: {
				// Same as above but with autoplay false, so the file is only cached.
				if (playlist != null) {
					final AudioItem track = playlist.getItem(index);
					if ((track != null) && track.isDownloadable()
							&& !track.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(track.url, false, false);
						} else {
							final Intent downloadIntent = new Intent(
									"com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev710560.app757509.extra.FROM_URI",
									track.url);
							downloadIntent.putExtra(
									"com.mivorio.dev710560.app757509.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			// cancel caching
			case 13: {
				// Cancelling needs the bound service; there is no intent fallback here.
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem track = playlist.getItem(index);
					if (track != null) {
						cacheService.cancelDownload(track.url);
					}
				}
				break;
			}

			// play
			case 14: {
				// Groups 14 and 15 both play the chosen track.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// pause
			case 16: {
				// Pause only applies when the service plays this list and the chosen track is its
				// current one.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			// stop
			case 17: {
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			// reset position
			case 18: {
				// For the service's current track it seeks to 0 and stores 0; for any other track
				// it only stores 0 in the cache under the track's playlist URI. The list is
				// redrawn when something changed.
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.putInt(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// delete cached file
			case 19: {
				// Deletes through the bound cache service or, failing that, through a DELETE
				// intent.
				if (playlist != null) {
					final AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.url);
						} else {
							final Intent deleteIntent = new Intent(
									"com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.mivorio.dev710560.app757509.extra.FROM_URI",
									track.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default: {
				result = super.onContextItemSelected(item);
				break;
			}
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(final int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			// Play hands this playlist to the service and starts from the playlist's current
			// index, or 0 without a playlist, with player type 0.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					final int initialTrack = (playlist != null)
							? playlist.getCurrentIndex()
							: 0;
					intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX",
							initialTrack);
					intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, prev and next go to the service; otherwise
				// only the local selection moves and the list redraws, without starting playback.
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(
							audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
				final Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// step.
				final Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Writes the keys onCreate reads back; the scroll offset is captured only while the info
	 * dialog is shown, and otherwise the restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (infoDialogView != null)) {
			final View scrollView = infoDialogView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", infoTitle);
		savedState.putString("TrackInfoAlbum", infoAlbum);
		savedState.putString("TrackInfoArtist", infoArtist);
		savedState.putString("TrackInfoYear", infoYear);
		savedState.putString("TrackInfoShoutcast", infoShoutcast);
		savedState.putString("TrackInfoDescription", infoDescription);

		// Save whether the progress wheel or icon should be showing, and if
		// the refresh button should be there
		savedState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reads the player type, then binds the player service once and the cache service. cacheBound
	 * takes bindService's return value, true when binding was started, so onStop unbinds only a
	 * binding that was made. Each receiver is registered only if not already present.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				final Intent intent = new Intent(
						"com.mivorio.dev710560.app757509.audio.action.START",
						null, this, AudioService.class);
				// The bind intent carries player type 0.
				intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter serviceFilter = new IntentFilter(
					"com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
			serviceFilter.addAction(
					"com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction(
					"com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
			serviceFilter.addAction(
					"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction(
					"com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter manageFilter = new IntentFilter(
					"com.mivorio.dev710560.app757509.Audio273844.PlaylistManager.broadcast.PLAYLIST_LOADED");
			manageFilter.addAction(
					"com.mivorio.dev710560.app757509.Audio273844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			manageFilter.addAction(
					"com.mivorio.dev710560.app757509.Audio273844.PlaylistManager.broadcast.PLAYLIST_SAVED");
			manageFilter.addAction(
					"com.mivorio.dev710560.app757509.Audio273844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			manageFilter.addAction(
					"com.mivorio.dev710560.app757509.Audio273844.PlaylistManager.broadcast.ERROR");
			manageFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, manageFilter);
			}
		}

		// The service may not be connected yet; onServiceConnected calls this again.
		refreshSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds both services and unregisters all receivers. Views are dropped and the timer
	 * left visible so the next start begins clean.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Audio273844_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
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

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshAction();
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves the scroll position, playback state and current index each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * For expandable playlists it refreshes the ad, re-expands when the manager reports EXPANDED,
	 * and reloads with a one-day limit when it reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio273844_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is older than a day
				startPlaylistLoad(REFRESH_DELAY_MILLISECS);
			}
		}
	}

	/**
	 * The stored name is turned back into the enum; a missing entry defaults to SEQUENTIAL.
	 * valueOf throws IllegalArgumentException for a name that is not a mode, so only names written
	 * by setPlaylistMode belong under this key.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final String modeString = prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		// Reached only when the preferences object is null; the playlist's mode, then the
		// service's, then SEQUENTIAL are used.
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
	 * Same lookup as getPlaylistMode for the repeat key, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final String mModeString = prefs.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(mModeString);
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

	/**
	 * Builds a base playlist with the current modes and storage key, hands it to the manager
	 * through its static setter, then sends the resource array ids and file name with saving after
	 * expansion enabled. The spinner shown here is hidden when PLAYLIST_EXPANDED or an expansion
	 * error arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev710560.app757509."
						+ "Audio273844.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio273844_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.storageKey = "Audio273844/playlist_757509_710560_273844";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio273844_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio273844_track_files);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio273844_track_titles);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio273844_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio273844_track_types);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
				"Audio273844_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter only once and afterwards just swaps its playlist. The scroll index saved
	 * by savePlaylistState (default 0) is restored. A pending refresh starts track 0 when the
	 * service is stopped, or paused on another list, and is then cleared.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio273844));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);

				}
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingPlaylistRefresh && (playlist != null)
					&& (audioService != null)) {
				final boolean isSame = playlist
						.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused()
						&& !isSame)) {
					playTrack(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible; that is stored
	 * as 0. Playback state and current index are stored only when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist matching this one; most playback
	 * controls and broadcasts are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Updates statusText even when the view is missing, so the title can be restored later.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the index is invalid, the track
	 * is a live stream, or a ringtone is asked for on a device without phone service. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the ringtone type.
	 */
	private void setAsRingtone(final int index, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (RingtoneManager.TYPE_RINGTONE == ringtoneType)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage isn't available
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index even when nothing can play. Playback starts only with
	 * both an adapter item and a bound service; titleView is nulled so refreshSeekBar reloads the
	 * title. If the service is not bound yet, it binds with the same intent.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null
				? (AudioItem) adapter.getItem(index)
				: null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX",
					index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Looks up the seek bar again on each call. It is enabled only when the service plays this
	 * list; its maximum is the duration, the times are set, and the once-a-second updater starts
	 * while playing. The listener only seeks on user drags and only for this list.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(
								TimeFormatter.format(position));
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
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(
									final SeekBar seekBar,
									final int progress,
									final boolean fromUser) {
								if (fromUser && (audioService != null)) {
									if (isPlayingPlaylist()) {
										// Seeking happens only for this list; the time text
										// follows the thumb either way.
										audioService.seekTo(progress);
									}
									setCurrentTime(
											TimeFormatter.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(
									final SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(
									final SeekBar seekBar) {
							}
						});
				// The seek listener is replaced on every refresh; the buttons then follow the
				// current playing state.
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager reads the playlist from its static holder, so it is set before the SAVE command
	 * is sent.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev710560.app757509."
						+ "Audio273844.PlaylistManager.action.SAVE",
				null, this, Audio273844_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
				"Audio273844_playlist.json");
		Audio273844_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setCurrentTime(final String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(final String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Only the three RingtoneManager types are named; anything else throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String result;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Expands the refresh item's action view as a spinner; before the menu exists the request is
	 * stored and onCreateOptionsMenu applies it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * A missing telephony manager counts as having phone service, so only a reported
	 * PHONE_TYPE_NONE hides ringtone options.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telMgr = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return (telMgr == null)
				|| (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * After returning from the write-settings screen, a still-pending request resumes with the
	 * storage-permission step if access was granted, and is dropped otherwise. Every result is
	 * then passed to the superclass.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				// If the user just gave us permission and we are waiting for
				// the ringtone to be set, we set it
				if ((pendingRequestType != EMPTY) && (pendingTrackIndex != EMPTY)) {
					setAsRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = EMPTY;
				pendingTrackIndex = EMPTY;
			}
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Empty grant arrays mean the prompt was dismissed, so nothing is set. Pending fields are
	 * cleared for every request code, including ones handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case REQUEST_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestType = EMPTY;
		pendingTrackIndex = EMPTY;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The string "material" is passed as the checker's second argument; the result is whatever
		// the shared checker returns.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273844_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	// Hands the new playlist to the audio service, carrying over the current
	// track and playback state when the service already plays the same list
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		// Without a service or a new list nothing is handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service's list is not already this activity's list, it is replaced only
				// if it matches the new one. In that case the service's current index is carried
				// over, or looked up by item and then by URI when the stored index does not point
				// at the service's current item. Example: index 3 holding a different item than
				// the one playing leads to newPlaylist.indexOf(currentItem).
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int servicePlaylistCurrentIndex = servicePlaylist.getCurrentIndex();
					if ((servicePlaylistCurrentIndex == EMPTY)
							|| !AudioItem.areSame(
									servicePlaylist.getItem(servicePlaylistCurrentIndex),
									audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePlaylistCurrentIndex = newPlaylist.indexOf(currentItem);
							if (servicePlaylistCurrentIndex == EMPTY) {
								servicePlaylistCurrentIndex = newPlaylist
										.indexOfUri(currentItem.url);
							}
						} else {
							servicePlaylistCurrentIndex = EMPTY;
						}
					}
					// Only set the index on the new playlist if it is valid
					if (newPlaylist.isValidIndex(servicePlaylistCurrentIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistCurrentIndex);
					}
				}
				// The new list takes the service's playback state so rows show the same state as
				// the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Applies playlist manager results: loaded and expanded playlists replace the current one and
	 * are synced to the service, a missing saved playlist triggers an expand, and an expansion
	 * error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.Audio273844.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no list or
				// its list matches the old one, so the service is moved to the new list.
				boolean autoPlay = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Audio273844_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The stored modes override whatever the loaded playlist carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved right away, which writes it back with the applied
					// modes.
					savePlaylist();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					refreshSeekBar();

					// If the service's track is paused, flash the timer
					if ((audioService != null) && isPlayingPlaylist() && (audioService
							.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// If we don't yet have a saved playlist, expand a new one.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app757509.Audio273844.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same hand-off as for a loaded playlist, without the save, followed by hiding the
				// spinner.
				boolean autoPlay = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Audio273844_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev710560.app757509.Audio273844.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev710560.app757509.Audio273844.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String statusKey = intent.getStringExtra(
						"com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
				if (statusKey != null) {
					// The status name must be a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Ignores every service broadcast while the service plays another list. State changes update
	 * the bar, buttons, title and blinker, redraw the list and start a cache sync; position, text
	 * and error broadcasts update the matching view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent
							.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					// The state string is turned into the service's enum by name.
					switch (AudioService.PlaybackState.valueOf(state)) {
					// Stopped resets the bar and time, shows play, stops blinking with the time
					// visible, and blanks a real track title.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused shows play and starts the blinking timer.
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					// Playing refreshes the bar, which also restarts the once-a-second updater.
					case Playing:
						refreshSeekBar();
						updatePlayPauseVisibility(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Preparing shows the new track's title at once and zeroes the bar and time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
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

					// Update the playlist Views
					final RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// A state change can leave cache states stale, so a new sync pass runs.
					startCacheSync();
				} else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Position updates are ignored until refreshSeekBar or a state change has
					// found the bar.
					if (seekBar != null) {
						final int position = intent.getIntExtra(
								"com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String title = intent.getStringExtra(
							"com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; while stopped, a real title is blanked
					// instead of replaced.
					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.no_track);
					} else if ((audioService != null)
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setTrackTitle(title);
				} else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED"
						.equals(action)) {
					// Do nothing
				} else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra(
							"com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
					// An error message replaces the track title.
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
}
