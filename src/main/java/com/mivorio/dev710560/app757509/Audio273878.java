/*
 * Runs a music-player screen that lists tracks defined in resource arrays and plays them through a
 * bound AudioService, while a bound AudioCacheService keeps per-track download and playback marks.
 * The playlist is either built directly from resources in onCreate or arrives later from
 * Audio273878_PlaylistManager, which loads a saved JSON file or expands the resources and replies
 * by broadcast. Each received list is merged into the service so the screen and the service agree
 * on the current track. Playback changes come back as broadcasts that update the seek bar,
 * buttons, title and blinker and restart the background CacheSyncTask. Services are bound and the
 * three receivers registered in onStart and released in onStopple; shuffle and repeat modes are
 * kept in shared preferences.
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

public class Audio273878 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Request code of a ringtone, notification or alarm action (1, 2 or 3) waiting on a permission
	 * dialog or the system write-settings screen, with the track index beside it; -1 in both means
	 * nothing is pending, and each completion or cancel path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Background colour given by onToolbarSwatchReady, stored only when it is not -1 and applied
	 * to the music controls layout.
	 */
	private int swatchColor;

	/**
	 * Read again from PodcastPreferences on every onStart; STREAM is only the value before the
	 * first start.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Set when the player binding connects and cleared only in onDestroy, so after an unexpected
	 * disconnect the reference stays; nearly every caller null-checks it before use.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private Playlist playlist;

	private CacheSession cacheHelper;

	/**
	 * True once onServiceConnected has run; onServiceDisconnected and onStop clear it.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is requested until onStop, which stops onStart from binding
	 * a second time while a connection is still on its way.
	 */
	private boolean serviceStarting = false;

	/**
	 * Holds the boolean returned by bindService, so it turns true when the bind request is
	 * accepted, before cacheService is set; onStop uses it to decide whether to unbind.
	 */
	private boolean cacheBound;

	/**
	 * The sync task currently referenced; startCacheSync replaces it and onStop cancels and clears
	 * it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Starts a new cache sync task in place of a running one.
	private void startCacheSync() {
		// cancel(true) only asks the old task to stop: its loops check isCancelled on each item
		// and its onPostExecute skips the list refresh. The new task is given the activity before
		// execute because doInBackground reads the playlist and services through that reference.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Registered in onStart and unregistered in onStop for the ringtone service's result and error
	 * actions.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The three sound flags and shareEnabled decide which entries onCreateTrackMenu adds, and
	 * onContextItemSelected checks the same flag again before acting on a selected entry.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the toolbar share action is shown as an icon; when false onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareVisible = true;
	/**
	 * Toggled on each blinker tick, so the current-time label alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * When true, the next service connection or playlist-view refresh starts track 0 and then
	 * clears the flag, so the start happens at most once.
	 */
	private boolean playlistLoadPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * A single Toast is reused so that a new message replaces the one already showing instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the spinner once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;
	/**
	 * Whether the track list comes from expandable resources; it decides loading in onCreate,
	 * reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker sParentCheck = new MivorioActivity.ParentChecker();
	private static boolean sFirstRun = true;

	/**
	 * Play and pause buttons and the text views below are looked up lazily; onStop nulls titleView
	 * and seekBar so the next start finds the current views again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The inflated track-info dialog view; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the dialog's text between showTrackInfo and onPrepareDialog and
	 * are written to and read from the saved instance state, so the dialog can be rebuilt after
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
	 * Track whose info is being fetched; non-null means the progress dialog is active, and it is
	 * saved as a parcelable so the fetch can restart after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL of the last live item whose info fetch returned null; isNewErrorHtml compares against it
	 * so that URL is not fetched again. Volatile because the fetch callback may write it from
	 * another thread.
	 */
	volatile String lastErrorHtml;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible; either dialog button or a
	 * cancel clears it.
	 */
	boolean showingTrackInfo;

	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Passed to AppTitles.getTitle to build the fallback share text when a track gives no
	 * description.
	 */
	int listeningFallbackId = -1;

	/**
	 * Both tints are replaced by applyThemeColors; primaryTint marks active controls and
	 * secondaryTint inactive ones.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;

	// Posts user interface updates to the main thread
	private final Handler handler = new Handler();

	// Updates the seek bar every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position from the service on each tick. The task posts itself again after
			// 1000 ms only while the service reports playing, so the chain ends on its own at
			// pause or stop and updateSeekBar starts a new one.
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Display blinker
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Runs only when the time label exists; each call flips the label, so successive ticks
			// make it blink.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
		}
	});

	// Connection to the audio playback service
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when the connection with the Service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Extract the binder to get the Service object
			ServiceBinder binder = (ServiceBinder) service;
			// The service object is reached through the binder's serviceRef; the cast assumes the
			// binder comes from AudioService.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Refreshes the seek bar, times and buttons at once, since broadcasts sent before
			// binding were not seen here.
			updateSeekBar();

			// A service that is already paused starts the blinker now, because no Paused broadcast
			// will arrive for the state it was in before binding.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// Three outcomes: an empty service gets this activity's playlist; a service holding a
			// matching playlist keeps its own object, which the activity and adapter then adopt so
			// both sides share one instance; a service holding an unrelated playlist is left
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist shared = audioService.getPlaylist();
				if (shared == null || shared.size() == 0) {
					// Load playlist into service
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(shared)) {
					// Use existing playlist
					playlist = shared;
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(shared);
					}
				}

				// Deferred start: only here, once the service exists, can a pending playlist start
				// be carried out.
				if (playlistLoadPending) {
					playTrack(0);
					playlistLoadPending = false;
				}
			}

			// Refresh button bar
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the Service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Extract the binder to get the Service object
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service is taken from the same kind of binder as the player.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Points the cache service at this activity's own cache file before syncing, so the
			// sync reads and writes marks for these tracks only.
			cacheService.switchCache("Audio273878_cache.dat");
			startCacheSync();
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			// cacheService itself is not cleared here, so code that only null-checks it may still
			// call the old object.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	// Create a readable description for a track
	private String describeItem(AudioItem item) {
		// Builds "title (artist, album, year)" with only the parts present. For example, title
		// "Song", no artist, album "Alb" and year "1999" gives "Song (Alb, 1999)". A remote item
		// gets its URI appended after a space. A track without a title falls back to its URI, or
		// to "". A non-empty result is wrapped in the listening_to string.
		String description = "";

		// A null item gives the empty string, and so an empty result.
		if (item != null) {
			description = item.title;
			// An empty or null title skips every detail part, even when artist, album or year are
			// present; only the URL fallback below is then tried.
			if (description != null && description.length() > 0) {
				// Append extra details if available
				String artistName = item.artist;
				String albumTitle = item.album;
				String yearString = item.year;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasYear = yearString != null && yearString.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(description);
					builder.append(" (");
					if (hasArtist) {
						builder.append(artistName);
						if (hasAlbum) {
							builder.append(", ");
							builder.append(albumTitle);
						}
						if (hasYear) {
							builder.append(", ");
							builder.append(yearString);
						}
					}
					else if (hasAlbum) {
						builder.append(albumTitle);
						if (hasYear) {
							builder.append(", ");
							builder.append(yearString);
						}
					}
					else if (hasYear) {
						builder.append(yearString);
					}
					builder.append(")");
					description = builder.toString();
				}
				// The URL is added only in the titled branch; an untitled item already uses its
				// URL as the whole description.
				if (item.isRemote()) {
					// Show URI for remote item
					StringBuilder builder = new StringBuilder();
					builder.append(description);
					if (description.length() > 0) {
						builder.append(" ");
					}
					builder.append(item.url);
					description = builder.toString();
				}
			}
			else {
				String fallbackDescription = item.url;
				if (fallbackDescription != null && fallbackDescription.length() > 0) {
					// Use URI as fallback description
					description = item.url;
				}
				else {
					description = "";
				}
			}
		}

		// Example: item titled "Song" by "Band" gives listening_to formatted with "Song (Band)";
		// an empty description stays empty so callers can apply their own fallback.
		return description.length() == 0 ? "" : getString(R.string.listening_to, description);
	}

	private void saveWithPermission(int requestCode, int index) {
		// Stores the request before any prompt, because the permission callback and the dialog
		// listeners only see these fields.
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = index;
		boolean granted = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED;
		if (! granted) {
			// With a rationale, a dialog explains the need first and the system request is sent
			// only after OK; without one the system request is sent at once. Either way the answer
			// comes back through onRequestPermissionsResult with this request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// showChoiceDialog uses this listener for both buttons, so Cancel arrives
						// here as the default case and clears the pending request.
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio273878.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				};

				showChoiceDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else {
			// Storage permission already held: the sound is set at once. Codes 1, 2 and 3 map to
			// ringtone, notification and alarm; any other code does nothing but still clears the
			// pending fields.
			switch (requestCode) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved JSON playlist; maxAge is in
		// milliseconds and onCreate passes 86400000 (24 × 60 × 60 × 1000, one day), or 0 while
		// track info is involved. The answer comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.action.LOAD",
				null, Audio273878.this, Audio273878_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273878_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Shows the track info dialog with the results from the Shoutcast server.
	 *
	 * @param info
	 * 		the results returned by the server.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clearing the task and item first means a save made from now on no longer records a fetch
		// in progress. The task callback may run off the UI thread, so all view work is posted to
		// the handler.
		infoTask = null;
		trackInfoItem = null;

		// Update user interface on UI thread
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown, so the two never overlap.
					removeDialog(3);

					String separator = System.getProperty("line.separator");

					// A null or empty result shows only the item title and hides the stream
					// section.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// The song title goes under the item title after two line separators; for
						// example title "Radio" and song "Tune" give "Radio", a blank line, then
						// "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						StringBuilder builder = new StringBuilder();
						String status;
						String currentListeners;
						String maxListeners;
						String peakListeners;
						String bitrate;
						// Any non-zero online value counts as online; the listener, peak, maximum
						// and bitrate lines follow, each on its own line.
						if (info.online != 0) {
							status = getString(R.string.metadata_status_online);
						}
						else {
							status = getString(R.string.metadata_status_offline);
						}
						builder.append(status);
						builder.append(separator);
						currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						builder.append(currentListeners);
						builder.append(separator);
						peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						builder.append(peakListeners);
						builder.append(separator);
						maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						builder.append(maxListeners);
						builder.append(separator);
						bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						builder.append(bitrate);
						trackInfoShoutcast = builder.toString();
					}
					// This path has no artist, album or year, so those sections are blanked and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Scroll is reset so a newly fetched dialog opens at the top; a restored one
					// uses the value saved in onSaveInstanceState.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(item.url);
				}
			});
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Applies the mode to the activity's playlist and reshuffles it when shuffle is turned on.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist shared = null;
		if (audioService != null) {
			shared = audioService.getPlaylist();
		}
		// The service's playlist gets the same mode; it is reshuffled only if its order differs
		// from the activity's, so two views of the same list keep one shuffled order.
		if (shared != null) {
			shared.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || ! shared.hasSameOrder(playlist)) {
					shared.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads back with
		// priority over the playlists.
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu paths pass null and show no toast; the toolbar button passes a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (shuffleButton != null) {
			// default sits with SEQUENTIAL, so any other value gets the plain icon and the
			// inactive tint; SHUFFLE keeps the current drawable and only switches to the active
			// tint.
			switch (mode) {
				default:
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = ((ImageView) findViewById(R.id.indicator_repeat));
		if (repeatView != null) {
			// OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the plain icon, both with the active tint; unlisted values fall to the
			// OFF look.
			switch (mode) {
				default:
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service is updated first so playback follows the new mode even while the activity's
		// playlist is not yet loaded.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Stored under REPEAT_MODE for getRepeatMode; the toast is shown only for a non-empty
		// message.
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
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

	private void showChoiceDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, so callers tell them apart by BUTTON_POSITIVE;
		// back or a touch outside goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void updatePlayButtons(boolean playing) {
		// Pause is shown only when the service plays and this activity's playlist is loaded in it;
		// otherwise play is shown. Example: the service is playing another screen's playlist, so
		// activeTrack is false and play stays visible.
		boolean activeTrack = playing ? isPlaylistActive() : false;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activeTrack) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (activeTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Checks that the cached file of the given item exists
	private boolean cachedFileExists(String uri) {
		// The cache service maps a track URL to a file path; the result is true only when that
		// file is present on disk. Called from CacheSyncTask's background thread.
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getStringValue(uri)).exists();
	}

	private boolean isNewErrorHtml(String newHtml) {
		boolean fetchNewHtml = false;

		// Null gives false. Example: lastErrorHtml is "u1" and the new URL is "u2", so the result
		// is true and a fetch is allowed.
		if (newHtml != null) {
			fetchNewHtml = ! newHtml.equals(lastErrorHtml);
		}

		return fetchNewHtml;
	}

	private void requestWriteSettings(int requestCode, final int index) {
		// Stores the request so onActivityResult can resume it after the settings screen returns.
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = index;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						// Opens the system page that lets this package modify system settings; the
						// result comes back to onActivityResult as request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		};

		showChoiceDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	private void mergePlaylist(Playlist select) {
		// Hands select to the service, first carrying over the service's current track and
		// playback state so a reloaded list keeps what is playing.
		if (audioService != null && select != null) {
			Playlist shared = audioService.getPlaylist();
			if (shared != null) {
				Playlist.reset();
				// When the service's list differs from the activity's and does not match select,
				// the method returns without handing anything over, leaving an unrelated playing
				// list alone.
				if (! shared.isEqualTo(playlist)) {
					if (! shared.matches(select)) {
						return;
					}
					int index = shared.getCurrentIndex();
					// The service list's current index is trusted only if its item is the one the
					// service is actually on; otherwise the current item is looked up in select,
					// first by equality and then by URL, and -1 if there is none.
					if (index == -1 || ! AudioItem.areSame(shared.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// try to select old item in new playlist
							index = select.indexOf(currentItem);
							if (index == -1) {
								index = select.indexOfUri(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					// An index not valid for select leaves its current index unchanged.
					if (select.isValidIndex(index)) {
						select.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the new list whenever the service has a
				// playlist, including the equal-list case that skips the index search.
				select.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(select);
			audioService.queueIndex = 0;
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored; the toast is created empty once and its text
		// replaced each time.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String value) {
		// The view is looked up on first use; if the layout has no total-time view the value is
		// dropped.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void applyThemeColors(int newColor) {
		// -1 means no colour was supplied: the primary colour of the toolbar theme is used, and if
		// there is no toolbar theme primaryTint keeps its previous value.
		if (newColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else {
			primaryTint = newColor;
		}

		// The inactive colour is derived from the primary one when a toolbar theme exists;
		// otherwise both tints are the same.
		secondaryTint = primaryTint;

		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryTint);
		}

		// Play, pause, previous, next, title and times take the active tint; shuffle and repeat
		// start with the inactive tint until their update methods recolour them.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryTint);
		}

		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(primaryTint);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryTint);
		}
	}

	private void setAsSound(int index, int type) {
		// Checks run in order: external storage mounted, a playlist present, a valid index with an
		// item, and the item not live; each failure shows its own long toast.
		String state = Environment.getExternalStorageState();
		boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state);

		if (storageAvailable) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundName(type));
						Toast.makeText(Audio273878.this, message, Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Audio273878.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(Audio273878.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio273878.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio273878.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundName(type));
			Toast.makeText(Audio273878.this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String value) {
		// Looked up lazily like the other labels; the blinker and receivers use the same field.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void playTrack(int index) {
		// The activity's playlist is moved to the chosen track even if the service is missing and
		// nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is taken from the adapter, so recyclerView must already be set up by onCreate;
		// without an adapter item nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			// Load playlist into service
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);

			// Play track
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes the next updateSeekBar reload the title from the service,
			// because it sets the title only when titleView is null.
			titleView = null;

			// If not yet bound, the same play intent is used to bind; updateSeekBar then runs from
			// onServiceConnected instead of here.
			if (! serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundName(int type) {
		// Only the three RingtoneManager types have a name; any other type throws
		// IllegalArgumentException.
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

	private void setTrackTitle(String value) {
		// statusText is set before the view lookup, so the text survives in saved state even if no
		// title view exists.
		statusText = value;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(value);
		}
	}

	private void expandPlaylist() {
		// Builds an empty playlist shell with the storage key and current modes and publishes it
		// through the manager's static current playlist; the intent then carries the resource
		// array ids the manager expands into tracks.
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio273878_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio273878/playlist_757509_710560_273878";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio273878_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273878_track_files);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273878_track_titles);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273878_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273878_track_types);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273878_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not save the file itself.
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshProgress();
	}

	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created on the first call and only given the new playlist afterwards,
			// so scroll and view holders are kept.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio273878);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the row savePreferences stored under listIndex, 0 if none.
				final int currentTrackIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(currentTrackIndex);
				}
			}

			if (playlistLoadPending && playlist != null && audioService != null) {
				boolean sameList = playlist.matches(audioService.getPlaylist());

				// Start playlist if the service is stopped, or paused on another playlist
				if (audioService.isStopped() || audioService.isPaused() && ! sameList) {
					playTrack(0);
				}
				playlistLoadPending = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (prefs != null) {
			// The stored name wins; valueOf throws IllegalArgumentException if the stored text
			// names no RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Reached only when no preferences object was returned; then the playlist, the service,
		// and finally OFF are tried in that order.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (prefs != null) {
			// Same lookup as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as the
			// default.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePreferences() {
		if (layoutManager != null) {
			// The first fully visible row is stored as the scroll position; -1 (no fully visible
			// row) is saved as 0.
			int currentTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentTrackIndex == -1) {
				currentTrackIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentTrackIndex);
					// The playback state name and current index are also recorded when a playlist
					// exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when both exist and the service's playlist matches the activity's; many
		// controls act on the service only in that case.
		return audioService != null && playlist != null
			&& playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		// Before API 23 writing settings needs no runtime grant, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On Marshmallow and later, look if we have permission to write settings
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
		// means no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshProgress() {
		// With no menu item yet, the request is deferred through progressPending and picked up by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The pending flag is cleared even without a menu item, so a deferred spinner is never
		// started later.
		progressPending = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				// The bar is enabled only for this activity's playlist; while another list plays
				// or the service is missing it is disabled.
				if (isPlaylistActive()) {
					seekBar.setEnabled(true);

					if (audioService.hasTrack()) {
						// The maximum is the track duration, so progress values are positions in
						// the same unit the service reports.
						seekBar.setMax(audioService.getDuration());

						// The title is taken from the service only when titleView has been
						// cleared, as after playTrack or onStop.
						if (titleView == null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						final int seekPosition = audioService.getPosition();
						if (seekPosition != -1) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.format(seekPosition));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}

						final int duration = audioService.getDuration();
						if (duration != -1) {
							setTotalTime(TimeFormatter.format(duration));
						}
						else {
							setTotalTime("0:00");
						}

						// Starts the one-second update chain only while playing.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
					else {
						seekBar.setProgress(0);
					}

					SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek the service, and only for the active playlist;
							// progress set by code fires with fromUser false and is ignored.
							if (fromUser && audioService != null) {
								if (isPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					};
					seekBar.setOnSeekBarChangeListener(listener);
					updatePlayButtons(audioService.isPlaying());
				}
				else {
					seekBar.setEnabled(false);
				}
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylistFile() {
		// The manager reads the playlist from its static holder, so it is set before the service
		// starts; the reply is a PLAYLIST_SAVED broadcast.
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.action.SAVE",
				null, Audio273878.this, Audio273878_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273878_playlist.json");
		Audio273878_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Negative positions, such as RecyclerView's -1 for no position, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * track info) and its item id carries the row position, which onContextItemSelected reads
	 * back.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				final AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs telephony, matching the check in setAsSound.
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

				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle = getString(R.string.Audio273878_activity_title);

		return activityTitle;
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
	 * Names of the parent activity classes come from the activity_000_classes string array.
	 */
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
		// Reachability is answered by the shared static checker for the "material" key.
		return sParentCheck.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reconciles the cache service's marks for every playlist track with the files on disk and
	 * with what the service is doing, off the UI thread; a true result makes onPostExecute redraw
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio273878 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Fields are copied once at the start, so later changes to the activity's playlist or
			// service do not affect a running pass.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			Boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				// When isCacheAvailable is true, each cached file is checked on disk; otherwise
				// fileExists stays false and every cached mark is cleared.
				boolean deleteUnplayed = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					// For a playlist not loaded in the service, a placeholder empty item stands in
					// for the service's item when matching.
					boolean playlistActive = playlist.matches(audioService.getPlaylist());
					AudioItem serviceItem;
					if (playlistActive) {
						serviceItem = audioService.getCurrentItem();
					}
					else {
						serviceItem = AudioItem.empty();
					}

					int count = playlist.size();

					// Checking isCancelled each step lets startCacheSync and onStop end a pass
					// early.
					for (int i = 0; i < count && ! isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String key = item.url;

							boolean itemMatchesService = item.matches(serviceItem);

							// A true result from contains(key) is taken to mean the item had a cache
							// entry; only then are its pinned flag and cache state examined.
							boolean wasCached = activity.cacheService.contains(key);
							if (wasCached) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.cached) {
									// Item was cached
									boolean fileExists = false;

									if (deleteUnplayed) {
										// Check if unplayed file still exists
										fileExists = activity.cachedFileExists(key);
									}

									if (! fileExists) {
										// Remove cache marker
										activity.cacheService.putBoolean(key, false);
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// A queued track is downloaded only with auto-download on and only
								// if it is downloadable and not live; the download does not start
								// playback.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Start download
									if (item.isDownloadable() && ! item.type.isLive()) {
										activity.cacheService.download(item.url, false, false);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// Item should not be playing or streaming
									if (! playlistActive || ! itemMatchesService) {
										// Reset playing state
										activity.cacheService.putType(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track then gets STREAMING, PLAYING or PAUSED
							// from the live service state; these writes happen even if the mark
							// was already right, so changed is true whenever the service is
							// playing or paused on this list.
							if (playlistActive && itemMatchesService) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										// Item should be streaming
										activity.cacheService.putType(key, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										// Item should be playing
										activity.cacheService.putType(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									// Item should be paused
									activity.cacheService.putType(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player only the stale-file check runs; playing marks are
					// left as they are.
					int count = playlist.size();

					for (int i = 0; i < count && ! isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String key = item.url;

							if (activity.cacheService.contains(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.cached) {
									// Item was cached
									boolean fileExists = false;

									if (deleteUnplayed) {
										// Check if unplayed file still exists
										fileExists = activity.cachedFileExists(key);
									}

									if (! fileExists) {
										// Remove cache marker
										activity.cacheService.putBoolean(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService serviceUnchanged = activity.cacheService;
				}
				// With no playlist or no cache service nothing is checked and the list is not
				// redrawn.
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object o) {
			// Runs on the UI thread; the boxed Boolean from doInBackground decides whether the
			// adapter is notified.
			final Boolean changed = (Boolean) o;

			if (! isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless this activity's playlist is loaded in the service, so
		 * another screen's playback does not change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlaylistActive()) {
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant.
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

					switch (playerState) {
						// Preparing shows the pause button, stops the blinker and resets position
						// and time to zero before audio starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayButtons(true);

							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						case Playing:
							// Playing refreshes the whole bar, which also restarts the one-second
							// update chain.
							updateSeekBar();
							updatePlayButtons(true);

							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;

						case Paused:
							// Paused shows the play button and starts the blinking time label.
							updatePlayButtons(false);

							if (blinkTask != null) {
								blinkTask.start();
							}
							break;

						case Stopped:
							// Stopped may arrive after onStop nulled the field, so the seek bar is
							// looked up again.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayButtons(false);

							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}

							// The title is cleared on stop unless it shows the no_track text,
							// which is left in place.
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}

					// Any state change redraws the rows and resyncs cache marks so per-row state
					// follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					startCacheSync();
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position comes in the broadcast, so no service call is needed.
						final int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; while stopped, other text is replaced by an
					// empty title unless the current one is no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						// If text is empty, show that there is no track
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						// Clear the title while stopped unless it shows no track
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
					// No action for track changes
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
					// A null message leaves the title unchanged.
					String message = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each reply from the playlist manager is told apart by its action string.
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced: the new list goes to the
				// service only if the service has none or held the previous list.
				boolean isServicePlaylist = false;
				if (audioService != null) {
					Playlist shared = audioService.getPlaylist();
					if (shared == null || shared.matches(playlist)) {
						isServicePlaylist = true;
					}
				}

				// Modes from preferences override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio273878_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: merge selects the service's current track in the new list,
					// the view then shows it, and only then is the file saved and the list handed
					// to the service.
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();

					if (isServicePlaylist) {
						// Load playlist into service
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlaylistActive()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file usable, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isServicePlaylist = false;
				if (audioService != null) {
					Playlist shared = audioService.getPlaylist();
					if (shared == null || shared.matches(playlist)) {
						isServicePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio273878_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Attempt to select previous track in new playlist
					mergePlaylist(playlist);

					// Create playlist view
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isServicePlaylist) {
						// Load playlist into service
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				// Runs whether or not a playlist arrived, so the spinner never stays on.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action after saving
			}
			else if ("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status names no PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! "com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettings.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the grant in place the saved request resumes through saveWithPermission,
				// which then checks storage permission; without it the request is dropped.
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
					saveWithPermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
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
			int id = view.getId();
			// Play always hands the activity's playlist to the service and plays its current
			// index, or index 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					// Load playlist into service
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;

					// Play track
					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio273878.this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause track
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio273878.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio273878.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// With the playlist active the service changes track; otherwise only the local
				// selection moves and the rows are redrawn, with nothing played.
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, Audio273878.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio273878.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, Audio273878.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio273878.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes read back from preferences.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateTrackMenu; -1 is left to the superclass.
		int id = item.getItemId();
		boolean handled = false;
		if (id != -1) {
			handled = true;

			switch (item.getGroupId()) {
				case 1: // ringtone
					if (ringtoneEnabled) {
						// Write-settings permission is obtained first; saveWithPermission then
						// handles storage permission, and only after both does the sound get set.
						if (canWriteSettings()) {
							saveWithPermission(1, id);
						}
						else {
							requestWriteSettings(1, id);
						}
					}
					break;

				case 2: // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(2, id);
						}
						else {
							requestWriteSettings(2, id);
						}
					}
					break;

				case 3: // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(3, id);
						}
						else {
							requestWriteSettings(3, id);
						}
					}
					break;

				case 4: // share
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem item2 = playlist.getItem(id);
							if (item2 != null) {
								// The share text is the item's description, or listening_to with
								// the fallback title when the item gives none.
								String description = describeItem(item2);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppTitles.getTitle(this, listeningFallbackId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							}
							else {
								Toast.makeText(Audio273878.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio273878.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6: // track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							// Storing the item and showing dialog 3 starts the fetch, because
							// onPrepareDialog for id 3 reads trackInfoItem.
							item2.type.isLive();
							trackInfoItem = item2;
							showDialog(3);
						}
					}
					break;

				case 14: // play
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15: // play unplayed
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // pause
					// Pause, stop and reset act only on the row that is the current track of the
					// playlist loaded in the service.
					if (audioService != null && playlist != null) {
						// Only pause if the playlist is loaded in the service
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(id)) {
								audioService.queueIndex = 0;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getPauseAction(),
										null, Audio273878.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;

				case 17: // stop
					if (audioService != null && playlist != null) {
						// Only stop if the playlist is loaded in the service
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(id)) {
								audioService.queueIndex = 0;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(audioService.getStopAction(),
										null, Audio273878.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;

				case 18: // reset position
					if (audioService != null && playlist != null) {
						boolean updateDisplay = false;
						// Only reset playback if the playlist is loaded in the service
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(id)) {
								audioService.queueIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									// Resetting stores position 0 for the track's URL in the
									// cache; the service is also seeked to 0 only when the row is
									// the current track of the active list.
									String key = playlist.getUri(id);
									cacheService.putInt(key, 0);
								}
								updateDisplay = true;
							}
							else if (cacheService != null) {
								String key = playlist.getUri(id);
								cacheService.putInt(key, 0);
								updateDisplay = true;
							}
						}
						else if (cacheService != null) {
							String key = playlist.getUri(id);
							cacheService.putInt(key, 0);
							updateDisplay = true;
						}

						if (updateDisplay) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 11: // download and play
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							// Only downloadable, non-live tracks are fetched; the last download
							// argument is the autoplay flag, true here and false for the plain
							// download below.
							if (item2.isDownloadable() && ! item2.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(item2.url, false, true);
								}
								else {
									boolean playAfterDownload = true;

									Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
									intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", playAfterDownload);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case 12: // download
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							if (item2.isDownloadable() && ! item2.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(item2.url, false, false);
								}
								else {
									boolean playAfterDownload = false;

									Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
									intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", playAfterDownload);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							cacheService.cancelDownload(item2.url);
						}
					}
					break;

				case 19: // delete cached file
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(id);
						if (item2 != null) {
							// Deleting uses the bound cache service when present and otherwise a
							// DELETE intent to the same service.
							if (cacheService != null) {
								cacheService.deleteCachedFile(item2.url);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = false;
					break;
			}
		}

		// Unhandled groups and -1 ids fall through to the superclass.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio273878_activity_title);

		// The music controls are inflated from a stub; setInflatedId(-1) leaves the inflated
		// view's own id in place.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(-1);
			final View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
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

		// recyclerView is assumed present in the layout; playTrack and several handlers use it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending = false;

		// Dialog state and pending flags come back from the saved state before the playlist logic
		// below reads showingTrackInfo and trackInfoPending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playlistLoadPending = false;
		// If the manager is already loading, this activity only waits for its broadcast; otherwise
		// it starts a load or builds the playlist itself.
		boolean playlistWasLoading = Audio273878_PlaylistManager.isLoading(this);
		if (! playlistWasLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273878_track_types, R.array.Audio273878_track_files);
			// Expand playlist (again) or load
			if (playlistExpandable) {
				refreshPending = true;
				// Use a max age of one day unless track info is being shown
				long dataMaxAge = 0;
				if (! showingTrackInfo && ! trackInfoPending) {
					dataMaxAge = 86400000L;
				}
				loadPlaylist(dataMaxAge);
			}
			else {
				// New playlist, create from current settings
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio273878/playlist_757509_710560_273878";
				Playlist.PlaylistExpander resources = expander.withResources(Audio273878.this, R.array.Audio273878_track_files,
						R.array.Audio273878_track_titles, R.array.Audio273878_track_descriptions, R.array.Audio273878_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();

				refreshPlaylistView();
			}
		}
		else {
			// Callback from playlist manager service to this activity will take playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio273878_track_types, R.array.Audio273878_track_files);
				refreshPending = playlistExpandable;
			}

			// A manager that is mid-expansion gets the spinner shown again.
			if (Audio273878_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bannerLayout);

		// Remember the current rotation
		WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
		// supplies an accent.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: { // track info
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int view) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
			}
			break;

			case 3: { // getting track info
				// Id 3 is an indeterminate progress dialog shown while a fetch runs; cancelling it
				// stops the task and drops the pending item.
				dialog = new ProgressDialog(this);
				ProgressDialog dialog2 = (ProgressDialog) dialog;
				dialog2.setMessage(getString(R.string.getting_track_info));
				dialog2.setIndeterminate(true);

				dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is forced into the toolbar with its icon when shareVisible is set, and
		// removed otherwise.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh is possible, and a spinner deferred before
		// the menu existed starts now.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stop async task if still running
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Audio273878.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt by expansion.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				String description = "";
				// Share text comes from the service's now-playing text when it has a track, with
				// the URL added for remote items; otherwise from the playlist's current item;
				// otherwise from the fallback title.
				if (audioService != null && audioService.hasTrack()) {
					final String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && ! currentTitle.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, currentTitle);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						if (current.isRemote()) {
							// Show URI for remote item
							StringBuilder builder = new StringBuilder();
							builder.append(description);
							if (description.length() > 0) {
								builder.append(" ");
							}
							builder.append(current.url);
							description = builder.toString();
						}
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						description = describeItem(playlist.getCurrentItem());
					}
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppTitles.getTitle(this, listeningFallbackId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
			}
			break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat menu items act only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Stop is reported handled even when no service is bound.
			case R.id.stop:
				if (audioService != null) {
					// Stop track
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio273878.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves scroll position and playback state each time the activity leaves the foreground.
		savePreferences();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each section — artist, album, year, stream and description — is hidden with its
			// heading and rule when its text is empty and shown with the text otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						// An empty title shows the track_has_no_title string instead of a blank
						// line.
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling at once would be limited by the old content height.
							scroll.post(new Runnable() {
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the fetch that fits the item; each task reports back through
			// showTrackInfo, which replaces this dialog with dialog 2.
			final AudioItem trackItem = trackInfoItem;

			if (trackItem != null) {
				if (trackItem.type.isLive()) {
					// A live stream is fetched only if its URL did not fail last time; a null
					// result records the URL so the next request shows empty info without a
					// network call.
					if (isNewErrorHtml(trackItem.url)) {
						trackInfoItem = trackItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackInfo2 info) {
								if (info == null) {
									lastErrorHtml = trackItem.url;
								}
								showTrackInfo(trackItem, info);
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(callback);
						infoTask = task;
						task.execute(new String[]{trackItem.url});
					}
					else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				}
				else {
					trackInfoItem = trackItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final TrackInfo2 info) {
							showTrackInfo(trackItem, info);
						}
					};

					if (trackItem.isAsset()) {
						// Asset sound file
						AssetMetadataTask task = new AssetMetadataTask(callback);
						infoTask = task;
						try {
							String fileName = trackItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed to asset names; for example folder
							// "sounds" and URL "a.mp3" open "sounds/a.mp3".
							if (folder != null && ! "".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{fd});
						}
						catch (IOException e) {
							e.printStackTrace();

							infoTask = null;
							trackInfoItem = null;

							// Update user interface on UI thread
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);
										showTrackInfo(trackItem, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{trackItem.url});
					}
				}
			}
			else {
				// Update user interface on UI thread
				if (handler != null) {
					// No item means nothing to fetch, so the progress dialog is removed.
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The submenu entries matching the stored shuffle and repeat modes are checked each time
		// the menu opens.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				int itemId = R.id.shuffle_mode_on;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
					default:
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;

					case SHUFFLE:
						itemId = R.id.shuffle_mode_on;
						break;
				}
				MenuItem shuffleItem = shuffleSubMenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				int itemId = R.id.repeat_mode_off;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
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
		// Codes 1 to 3 match those sent by saveWithPermission; only the first grant result is
		// checked and the index comes from pendingPermissionIndex.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to an expandable list refreshes it by the manager's last status: expanded
		// lists are expanded again and saved ones reloaded with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio273878_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long dataMaxAge = 86400000L;
				loadPlaylist(dataMaxAge);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is stored only while a fetch is pending, so onCreate can tell a pending fetch
		// from none.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while it is shown; otherwise
		// it is left out of the saved state.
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

		// The keys here match those read in onCreate, so recreation restores the dialog, title and
		// refresh state.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read on each start so preference changes take effect.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binding is requested once per start; serviceStarting covers the time before
		// onServiceConnected runs.
		if (! serviceBound && ! serviceStarting) {
			// Bind to AudioService
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START",
					null, Audio273878.this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, Audio273878.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, so registration and removal stay paired.
		if (audioReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, receiverFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, receiverFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.mivorio.dev710560.app757509.Audio273878.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, receiverFilter);
			}
		}

		// Refreshes controls in case the service was already bound and its state changed while
		// stopped.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving one.
		if (playlistExpandable && ! Audio273878_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}

		// Cancel cache synchronization
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds while bound or still connecting; a stop without a bind never calls unbindService.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// The blinker stops with the label left visible, so the time is not hidden on return.
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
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

		// Views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// A swatch of -1 means none was found and the background stays; the accent, -1 included,
		// goes to applyThemeColors, which falls back to the toolbar theme.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyThemeColors(accentColor);
		// Shuffle and repeat icons are redrawn because applyThemeColors reset them to the inactive
		// tint.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The activity uses the audio_main layout for its content.
		setContentView(R.layout.audio_main);
	}


}
