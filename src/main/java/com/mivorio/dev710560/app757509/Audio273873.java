/*
 * Drives a playlist screen: a RecyclerView of tracks, a control bar with play, pause, previous,
 * next, shuffle and repeat buttons, a seek bar and a track-info dialog, all backed by a bound
 * AudioService and AudioCacheService. onStart binds both services and registers broadcast
 * receivers; playback broadcasts flow into AudioServiceReceiver, which redraws the controls, while
 * PlaylistManagerReceiver takes the playlist that Audio273873_PlaylistManager loaded or expanded
 * and hands it to the adapter and the service. The activity's playlist field, the service's
 * playlist and the manager's static current playlist are kept in step by attachPlaylistToService,
 * the service connection callback and savePlaylist. Shuffle and repeat modes persist in a named
 * SharedPreferences file, while the list scroll position lives in the activity's own preferences.
 * onStop saves the playlist, cancels the cache check, and unbinds and unregisters what onStart set
 * up.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control bar itself and receives row taps and row context-menu requests
 * from PlaylistAdapter, which is built with this activity as both listeners.
 */
public class Audio273873 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the audio service's broadcasts into UI updates. Nothing happens unless
	 * isPlaylistActive, so broadcasts about a playlist the service plays for another screen leave
	 * this one untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlaylistActive()) {
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
					// Enum valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException when the extra is absent, so every STATE_CHANGED sender
					// must include a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE"));
					intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

					switch (state) {
						// While preparing there is no position yet, so the title comes from the
						// service, the pause button is shown, the elapsed-time label starts
						// blinking and both the bar and the clock go back to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updateProgress();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Stopping the blinker leaves the elapsed-time label in whatever
						// visibility its last tick set.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.stop();
							}
							break;
						case Stopped:
							// seekBar is set to null in onStop, so it is looked up again before
							// being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is blanked only when it shows real text; a null title or
							// the no-track placeholder is left as it is.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// After any state change the rows are redrawn and the cache pass rerun,
					// because CacheStateTask writes PLAYING, STREAMING or PAUSED onto the
					// service's current item from the service's state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					startCacheState();
				} else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing extra reads as 0, which resets the bar to its start.
						int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no-track placeholder. Otherwise, when the
					// service is stopped and the title already shows real text, the title is
					// blanked rather than replaced with the new text.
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
					// Of the remaining actions only ERROR does anything; TRACK_CHANGED falls
					// through, and an ERROR without a message leaves the title unchanged.
					String text = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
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
	 * Reacts to the playlist manager service. A loaded or expanded playlist is read from the
	 * manager's static current playlist, given the stored shuffle and repeat modes, handed to the
	 * service and shown; a failed load starts an expansion from the bundled resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist newPlaylist;
			Playlist.RepeatMode newRepeatMode;
			Playlist.ShuffleMode newShuffleMode;
			String action = intent.getAction();
			// Computed before playlist is replaced: true when a service exists and either has no
			// playlist or holds one that matches the playlist this screen showed before the
			// broadcast. For example, a service playing an unrelated playlist gives false, and the
			// direct setPlaylist below is skipped. A null service also gives false, which keeps
			// the audioService calls below from running on null.
			boolean attachToService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

			if ("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Modes come from preferences and overwrite whatever the loaded file carried, so
				// the user's last choice wins over the saved playlist.
				newRepeatMode = loadRepeatMode();
				newShuffleMode = loadShuffleMode();
				newPlaylist = Audio273873_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					// Attaching comes before setupAdapter so that the cursor copied from the
					// service's current item is already on the playlist the adapter receives.
					attachPlaylistToService(playlist);

					setupAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Writes the loaded playlist back through the manager; savePlaylist also puts
					// this same object into the manager's static slot.
					savePlaylist();

					if (attachToService) {
						audioService.setPlaylist(playlist);
						// As at every setPlaylist call in this class, the service's queueIndex is
						// reset to 0 right after.
						audioService.queueIndex = 0;
					}

					updateProgress();
					if (audioService != null) {
						// A paused service stops the blinker that an earlier Preparing or Playing
						// broadcast may have started.
						if (isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.stop();
							}
						}
					}
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expandPlaylist rebuilds the playlist from the resource arrays and raises the
				// refresh spinner; the EXPANDED and ERROR_EXPANDING branches below lower it.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that no save is sent (expandPlaylist
				// already asked the manager to save after expanding) and updateProgress is not
				// called.
				newRepeatMode = loadRepeatMode();
				newShuffleMode = loadShuffleMode();
				newPlaylist = Audio273873_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;

					attachPlaylistToService(playlist);

					setupAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				// Runs whether or not a playlist arrived, so the spinner never stays up after an
				// EXPANDED broadcast.
				stopRefreshing();
			} else if (!"com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED needs no action; for ERROR, valueOf throws on an unknown status
				// name, and only ERROR_EXPANDING has an effect, lowering the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles AudioCacheService entries with the playlist: pinned entries
	 * whose file is gone are unflagged, PLAYING or STREAMING states left on rows other than the
	 * service's current item become STOPPED, queued rows are downloaded when auto download is on,
	 * and the service's current item gets its live state. It returns whether anything changed so
	 * onPostExecute redraws the list at most once per pass.
	 */
	final class CacheStateTask extends AsyncTask {
		/**
		 * Must be set before execute, as startCacheState does; doInBackground reads the activity's
		 * fields from the worker thread.
		 */
		Audio273873 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			// Playlist and service are read once so a reassignment on the main thread does not
			// switch objects mid-loop; activity.cacheService, by contrast, is read afresh on each
			// use.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean dirty = false;

			if (playlist != null && activity.cacheService != null) {
				boolean keepFiles = CacheSettings.isCacheAvailable();
				boolean downloadAnyway = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean playlistsAreSame = playlist.matches(audioService.getPlaylist());
					// When the service plays a different playlist, each row is compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem currentAudioItem = playlistsAreSame ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();

					// The cancellation check on each row lets startCacheState and onStop stop a
					// pass early with cancel(true).
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							boolean isCurrentItem;
							boolean hasDownloadedFile;
							boolean fileExists = false;
							String playlistItemUrl = playlistItem.url;
							CacheItem.CacheState currentItemCacheState;

							isCurrentItem = playlistItem.matches(currentAudioItem);
							if (activity.cacheService.contains(playlistItemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(playlistItemUrl);
								// A pinned entry whose file is gone, or that cannot be checked
								// (isCacheAvailable false, empty or null url), has its flag rewritten to
								// false and marks the list dirty.
								if (cacheItem.cached) {
									hasDownloadedFile = false;
									if (!keepFiles || activity.cacheService == null || playlistItemUrl == null || playlistItemUrl.length() <= 0) {
										fileExists = false;
									} else {
										// The entry's string value is used as the file path whose
										// existence decides whether the pinned flag survives.
										fileExists = new File(activity.cacheService.getStringValue(playlistItemUrl)).exists();
									}

									if (!fileExists) {
										activity.cacheService.putBoolean(playlistItemUrl, false);
										hasDownloadedFile = true;
									}
								} else {
									hasDownloadedFile = false;
								}
								dirty |= hasDownloadedFile;
								currentItemCacheState = cacheItem.state;
								// Unless the entry is QUEUED with auto download on, a PLAYING or
								// STREAMING state is reset to STOPPED on any row that is not the
								// service's current item. Example: the service moves from row 2 to
								// row 3; row 2 still says PLAYING and becomes STOPPED here, and
								// row 3 gets its state in the block below.
								if (!downloadAnyway || currentItemCacheState != CacheItem.CacheState.QUEUED) {
									if (currentItemCacheState == CacheItem.CacheState.PLAYING ||
											currentItemCacheState == CacheItem.CacheState.STREAMING) {
										if (!playlistsAreSame || !isCurrentItem) {
											activity.cacheService.putType(playlistItemUrl, CacheItem.CacheState.STOPPED);
											dirty = true;
										}
									}
								} else if (playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
									// Starting a download does not set dirty, so it alone causes
									// no redraw.
									activity.cacheService.download(playlistItem.url, false, false);
								}
							}
							// The current item's state is written on each pass, whether or not its
							// url was already in the cache, so a playing, streaming or paused
							// service always makes the pass report a change.
							if (playlistsAreSame && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.putType(playlistItemUrl, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										activity.cacheService.putType(playlistItemUrl, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (audioService.isPaused()) {
									activity.cacheService.putType(playlistItemUrl, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a service only the pinned-file check runs; play states on the rows
					// are left as they are.
					int size = playlist.size();

					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null) {
							String playlistItemUrl = playlistItem.url;
							if (activity.cacheService.contains(playlistItemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(playlistItemUrl);
								if (cacheItem.cached) {
									boolean hasDownloadedFile = false;
									boolean fileExists = false;
									// Same test as in the service branch written the other way
									// round: the file is checked only when the cache is available
									// and the url is non-empty, and otherwise the flag is cleared.
									if (keepFiles && activity.cacheService != null && playlistItemUrl != null && playlistItemUrl.length() > 0) {
										fileExists = new File(activity.cacheService.getStringValue(playlistItemUrl)).exists();
									}

									if (!fileExists) {
										activity.cacheService.putBoolean(playlistItemUrl, false);
										hasDownloadedFile = true;
									}
									dirty |= hasDownloadedFile;
								}
							}
						}
					}
				}
			}

			// The untyped AsyncTask carries the flag to onPostExecute as a plain Object.
			return new Boolean(dirty);
		}

		@Override
		protected void onPostExecute(Object o) {
			// Runs on the main thread; a cancelled pass never redraws, and a pass that changed
			// nothing leaves the adapter alone.
			Boolean result = (Boolean)o;
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}


	/**
	 * Shared by all instances; isParentReachable queries it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation and compared with the no-track string to decide whether the title may be blanked.
	 */
	private String statusText;
	/**
	 * True while the track-info dialog (id 2) should be up. Its OK and cancel handlers clear it,
	 * and it is saved so onPrepareDialog can refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, read from the live view in onSaveInstanceState and
	 * restored by a posted scrollTo in onPrepareDialog.
	 */
	int infoScrollY;
	/**
	 * The info fields below hold the text of dialog 2. showTrackInfo fills the title, stream
	 * statistics and description and empties artist, album and year; onPrepareDialog hides every
	 * section whose string is empty.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info lookup is pending. Context-menu group 6 sets it before showDialog(3),
	 * onPrepareDialog reads it to start the lookup, and showTrackInfo, the progress dialog's
	 * cancel and onDestroy clear it; it is also parcelled into the saved state.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup currently running for dialog 3, kept so cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Passed to AppTitles.getTitle when a share message would otherwise be empty.
	 */
	int appTitleId = -1;
	/** Stream url for which no metadata lookup is attempted. */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list needs the manager to expand it; this picks the loading
	 * path in onCreate and decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, setupAdapter or the service connection starts track 0 and then clears it; onCreate
	 * resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose collapsible action view is expanded to show refresh progress; null when the
	 * menu has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh request made before the options menu existed, so onCreateOptionsMenu can
	 * start the spinner once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private CacheSession cacheStore;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * A single Toast is reused so each new message replaces the text of the previous one instead
	 * of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * The view fields below are found lazily on first use; onStop nulls trackTitleView and seekBar
	 * so they are looked up again later.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Tints for enabled and disabled controls; applyTheme replaces both from the toolbar theme or
	 * the swatch contrast color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is set by the connection callback. bindPending is set whenever bindService is
	 * called and cleared only in onStop, so onStart never binds twice and onStop can unbind a
	 * connection that has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindPending = false;
	private AudioServiceReceiver audioReceiver;
	/**
	 * The four flags gate which actions onCreateTrackMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the next blinker tick will apply to the elapsed-time label.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run of this runnable flips the elapsed-time label between visible and invisible;
	 * Preparing, Playing and Stopped broadcasts start the blinker and Paused stops it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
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
	 * Copies the service position onto the bar and the elapsed-time label, then reposts itself on
	 * the seek bar after 1000 ms while the service is playing. A position of -1 shows 0:00. Once
	 * playback stops it is not reposted, and updateProgress starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	private int rotation = -1;
	/**
	 * Ringtone request (1 ringtone, 2 notification, 3 alarm) and row index carried across the
	 * write-settings screen and the runtime permission prompt; -1 means none pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * At most one cache pass is tracked; startCacheState cancels the previous one before starting
	 * the next.
	 */
	private CacheStateTask cacheStateTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private View infoView;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Below API 23 there is no write-settings grant to check, so the answer is true; from API 23
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * True when the device has a phone radio; a missing TelephonyManager also counts as true.
	 * Setting a ringtone is refused when this is false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * False for a null url and for the url in lastBadHtml, so a stream whose metadata fetch failed
	 * is not fetched again.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Returns "audio_event"; the lowercase call turns "Audio" into "audio".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A color of -1 means: take the primary color of the toolbar theme, leaving activeColor
	 * unchanged if that theme attribute does not resolve; any other value is used as is. The
	 * inactive tint is derived from the active one through the theme when it resolves, otherwise
	 * it equals the active tint. Shuffle and repeat are tinted inactive here, so callers rerun the
	 * indicator updates afterwards to tint them by mode.
	 */
	private void applyTheme(int color) {
		int resId;

		if (color == -1) {
			resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			this.activeColor = color;
		}
		inactiveColor = this.activeColor;
		resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context theme = ThemeUtils.getThemedContext(this, resId);
			inactiveColor = ThemeUtils.getInactiveColor(theme, activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager kinds; setRingtone only receives
	 * those three from the permission paths.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * The three setters below look their view up once and then reuse it; a missing view is skipped
	 * without error.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the view check, so the text survives into the saved state even
	 * when no title view exists.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * True only when a service is bound and its playlist matches this screen's playlist; most
	 * control actions are routed through the service only in that case.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));

	}

	/**
	 * Null or empty text shows nothing.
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
	 * Checks run in order: external storage mounted, a playlist present, a valid index, a non-live
	 * item, and telephony when the type is a ringtone. Only then are the item, the playlist folder
	 * and the type handed to SetRingtoneService. Example: a notification sound on a device without
	 * a phone radio passes every check, while a ringtone there gets the wifi toast.
	 */
	private void setRingtone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		AudioItem item;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
												getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);

						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist cursor is moved before the service receives the playlist. The chosen index goes
	 * in the TRACK_INDEX extra while the service's queueIndex is reset to 0. Nothing happens
	 * without an adapter row or a service.
	 */
	private void playTrack(int trackIndex) {
		AudioItem trackItem;

		if (playlist != null) {
			// The cursor moves even when no service is bound, so a later play-button press starts
			// from this row.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (trackItem != null && audioService != null) {
			Intent startAudio;
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);
			startAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startAudio.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);
			startService(startAudio);
			// Clearing the view makes the next updateProgress fetch the title from the service
			// again.
			trackTitleView = null;
			// If the service is not bound yet the same intent also binds it; the connection
			// callback then calls updateProgress.
			if (!serviceBound) {
				bindPending = true;
				bindService(startAudio, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgress();
			}
		}
	}

	/**
	 * Asks the manager to read the saved JSON file, passing the maximum age of a usable copy;
	 * onCreate passes 0 after a recreation with the info dialog involved and one day otherwise.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.action.LOAD", null, this, Audio273873_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273873_playlist.json");
		loadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Builds a playlist configured with the storage key, source, modes and owner class, publishes
	 * it in the manager's static slot, then sends the four resource arrays for the manager to
	 * expand, saving the result to the same JSON file. The spinner started here is stopped by the
	 * EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273873_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.storageKey = "Audio273873/playlist_757509_710560_273873";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();

		// Stored before the intent is sent, so the manager's slot holds the new playlist by the
		// time the service handles the intent.
		Audio273873_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273873_track_files);
		expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273873_track_titles);
		expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273873_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273873_track_types);
		expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273873_playlist.json");
		expandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshing();
	}

	// Starts a new cache state task in place of a running one.
	private void startCacheState() {
		// cancel(true) may interrupt the worker; the per-row isCancelled check ends the loop
		// either way.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
		}
		cacheStateTask = new CacheStateTask();
		cacheStateTask.activity = this;
		cacheStateTask.execute();
	}

	/** Hands a newly loaded playlist to the service, keeping the track the service is on. */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// isEqualTo and matches are separate tests. When the service already holds the
				// activity's current playlist by isEqualTo, the cursor search is skipped;
				// otherwise a service playlist that does not match the new one ends the method,
				// and the service keeps its own playlist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's cursor is trusted only when it points at the item the
					// service reports; otherwise the item is searched for in the new list, first
					// as an item and then by url. Example: the service is on item X at index 4 of
					// its copy but X sits at index 6 of the new list, so the cursor becomes 6. An
					// index of -1 leaves the new cursor untouched.
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentTrackIndex = newPlaylist.indexOf(serviceItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(serviceItem.url);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// The service's state is copied onto the playlist so savePosition records it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * The first call creates the PlaylistAdapter with this activity as both listeners; later calls
	 * only swap its playlist. The list then scrolls to the row stored by savePosition, 0 when none
	 * was stored.
	 */
	private void setupAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio273873));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending refresh plays row 0 when the service is stopped, or paused on a different
			// playlist; a service playing something keeps playing.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean sameAsService = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Enum valueOf either returns a constant or throws, so the fallback chain below runs only when
	 * prefs is null; a stored name not in RepeatMode throws.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * SHUFFLE changes only the tint and keeps whatever drawable is set; the other modes also reset
	 * the drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: // shuffle off
					Drawable shuffleOff = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(shuffleOff);
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE: // shuffle on
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default: // Off
					Drawable shuffleUp = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(shuffleUp);
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same scheme as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Sets the mode on the activity's and the service's playlist, shuffling each when turning
	 * shuffle on, updates the indicator, stores the mode name under PLAYLIST_MODE and shows the
	 * message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service and the activity share one playlist object, the shuffle above
				// already changed its order and hasSameOrder is true, so it is not shuffled twice.
				// With no activity playlist, the service's playlist is always shuffled.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a loadShuffleMode right after this reads the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon. In ALL_TRACKS two tints are applied in a row, and the
	 * second replaces the first, so the icon ends up tinted with activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					Drawable repeat1 = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatButton.setImageDrawable(repeat1);
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(repeatAll);
					repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio273873.this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					Drawable repeatOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(repeatOff);
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					Drawable defaultOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatButton.setImageDrawable(defaultOff);
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the indicator, stores the name
	 * under REPEAT_MODE with a synchronous commit and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Publishes playlist in the manager's static slot and asks the manager to write it to the JSON
	 * file; the PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.action.SAVE", null, this, Audio273873_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273873_playlist.json");
		Audio273873_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * playback state name and cursor, in the activity-private preferences read by setupAdapter.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	/**
	 * Expanding the refresh item's action view shows the progress; before the menu exists the
	 * request is only remembered in startProgressWhenReady.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call and enables it only while isPlaylistActive. With a
	 * track loaded it sets the bar's maximum to the duration, shows position and duration (-1 for
	 * either shows 0:00), and starts the once-a-second updater while playing. It also installs the
	 * listener that turns user drags into seeks.
	 */
	private void updateProgress() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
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
					public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
						// Only changes made by the user seek; setProgress calls from broadcasts
						// and the updater report fromUser as false. The label follows the drag
						// even when the service plays another playlist.
						if (b && audioService != null ) {
							if (isPlaylistActive()) {
								audioService.seekTo(i);
							}
							setCurrentTime(TimeFormatter.format(i));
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Share is forced into the action bar when showShareAction is set and removed otherwise.
	 * Refresh is kept only when needRefreshAction is set, and a spinner requested earlier is
	 * started now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		Menu result = menu;

		inflater.inflate(R.menu.audio_list_options_menu, result);
		if (showShareAction) {
			MenuItem shareItem = result.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			result.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = result.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			result.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, result,false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(action);
				}
				handled = true;
				break;
			// Share text is the service's now-playing text, followed by the url when the current
			// item is remote; with no service track it comes from the playlist's current row; if
			// still empty it names the app title.
			case R.id.share:
				String splayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String audioTitle = audioService.getNowPlayingText();
					String url;
					if (audioTitle != null && audioTitle.length() > 0 &&
							!audioTitle.equals(getString(R.string.no_track))) {
						splayingText = getString(R.string.listening_to, audioTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						url = audioItem.url;
						if (splayingText.length() > 0) {
							splayingText = splayingText + " ";
						}
						splayingText = splayingText + url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					splayingText = nowListeningText(playlist.getCurrentItem());
				}
				if (splayingText.length() == 0) {
					splayingText = getString(R.string.listening_to,
							AppTitles.getTitle(this, appTitleId));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, splayingText);
				startActivity(share);
				handled = true;
				break;
			// The scroll position is saved first so setupAdapter can return to it after the
			// rebuilt playlist arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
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
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Runs each time the menu opens, so the checked submenu entries always reflect the stored
	 * modes rather than the last click.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleSubMenu.findItem(checkedId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(checkedId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the url for
	 * remote items, and wraps the result in the listening_to string. Example: title "Song", no
	 * artist, album "B", year "1999" gives "Song (B, 1999)". Without a title the url is used, and
	 * with neither the text is empty.
	 */
	private String nowListeningText(AudioItem item) {
		String title;

		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean isArtistEmpty;
				boolean isAlbumEmpty;
				boolean isYearEmpty;

				isArtistEmpty = !(artist != null && artist.length() > 0);
				isAlbumEmpty = !(album != null && album.length() > 0);
				isYearEmpty = !(year != null && year.length() > 0);
				if (!(isArtistEmpty && isAlbumEmpty && isYearEmpty)) {
					title += " (";
					if (!isArtistEmpty) {
						title += artist;
						if (!isAlbumEmpty) {
							title += ", " + album;
						}
						if (!isYearEmpty) {
							title += ", " + year;
						}
					} else if (!isAlbumEmpty) {
						title += album;
						if (!isYearEmpty) {
							title += ", " + year;
						}
					} else if (!isYearEmpty) {
						title += year;
					}
					title = title + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title += item.url;
				}
			} else {
				if (item.url != null && item.url.length() > 0) {
					title = item.url;
				} else {
					title = "";
				}
			}
		} else {
			title = "";
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Stores the pending request, then asks whether to open the system write-settings screen for
	 * this package with request code 50, which onActivityResult picks up. Cancel, either by button
	 * or by dismissing, drops the pending request.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
								startActivityForResult(intent, 50);
							}
							break;
							case Dialog.BUTTON_NEGATIVE:
							default: {
								Audio273873.this.pendingRequestCode = -1;
								Audio273873.this.pendingTrackIndex = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio273873.this.pendingRequestCode = -1;
						Audio273873.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * If storage permission is already granted the ringtone is set at once and the pending request
	 * cleared. Otherwise the system prompt is shown, preceded by an explanation dialog when
	 * Android asks for a rationale; the answer arrives in onRequestPermissionsResult under the
	 * same code.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio273873.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio273873.this.pendingRequestCode);
									}
									break;
									case Dialog.BUTTON_NEGATIVE:
									default: {
										Audio273873.this.pendingRequestCode = -1;
										Audio273873.this.pendingTrackIndex = -1;
									}
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio273873.this.pendingRequestCode = -1;
								Audio273873.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(String message,
									   DialogInterface.OnClickListener continueListener,
									   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, continueListener)
				.setNegativeButton(android.R.string.cancel, continueListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int menuId = item.getItemId();

		// The item id carries the playlist position (see onCreateTrackMenu) and the group id
		// picks the action.
		if (menuId != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Groups 1 to 3 first need the write-settings grant, then storage permission,
					// and only then set the sound; each step hands the same code and row along.
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestStoragePermission(1, menuId);
						} else {
							requestWriteSettings(1, menuId);
						}
					}
					break;
				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestStoragePermission(2, menuId);
						} else {
							requestWriteSettings(2, menuId);
						}
					}
					break;
				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestStoragePermission(3, menuId);
						} else {
							requestWriteSettings(3, menuId);
						}
					}
					break;
				case 4:
					if (canShare) {
						Intent share = null;
						AudioItem audioItem;

						if (playlist != null) {
							audioItem = playlist.getItem(menuId);
							if (audioItem != null) {
								String splayingText = nowListeningText(audioItem);
								if (splayingText.length() == 0) {
									splayingText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
								}

								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, splayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (share != null) {
							startActivity(share);
						}
					}
					break;
				// Starts a download of the row's file, passing true as the last argument; when the
				// cache service is not bound an intent is sent instead with AUTOPLAY true. Group
				// 12 below does the same with false.
				case 11: {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(menuId);
					}
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
				case 12: {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(menuId);
					}
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
				case 13: {
					AudioItem audioItem = null;
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(menuId);
					}
					// cacheService was checked when audioItem was read, so it is non-null whenever
					// audioItem is.
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
				case 14: {
					playTrack(menuId);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 15: {
					playTrack(menuId);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				// Pause, and stop in group 17, act only when the row is the current track of the
				// playlist the service is playing.
				case 16: {
					boolean eligible = false;
					if (audioService != null && playlist != null) {
						eligible = playlist.matches(audioService.getPlaylist());
						eligible = eligible && playlist.isCurrentIndex(menuId);
					}
					if (eligible) {
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(action);
					}
				}
				break;
				case 17: {
					boolean eligible = false;
					if (audioService != null && playlist != null) {
						eligible = playlist.matches(audioService.getPlaylist());
						eligible = eligible && playlist.isCurrentIndex(menuId);
					}
					if (eligible) {
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(action);
					}
				}
				break;
				// For the service's current row the service seeks to the start; in both branches
				// the cache's stored int for the row's uri is set to 0 and the list is redrawn.
				case 18: {
					boolean handledHere = false;
					if (audioService != null && playlist != null) {
						boolean eligible = playlist.matches(audioService.getPlaylist());
						eligible = eligible && playlist.isCurrentIndex(menuId);
						if (eligible) {
							audioService.queueIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.putInt(playlist.getUri(menuId), 0);
							}
							handledHere = true;
						} else if (cacheService != null) {
							cacheService.putInt(playlist.getUri(menuId), 0);
							handledHere = true;
						}
						if (handledHere) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				// Remembers the row and shows the progress dialog; onPrepareDialog for id 3 then
				// starts the lookup for pendingItem.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuId);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
				case 19: {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(menuId);
					}
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
				// Unknown groups go to the superclass and return its answer directly, skipping
				// handled.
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
	 * Exactly one of the two buttons is visible; pause shows only when playing and this screen's
	 * playlist is the active one.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showingPause = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called from the lookup callbacks, so the UI work is posted to the handler. The task and
	 * pending item are cleared at once. With no info, compared by reference with
	 * TrackInfo2.empty(), only the item title is shown; otherwise the song title follows after a
	 * blank line and the server status and listener statistics fill the second section. The
	 * progress dialog is then removed and dialog 2 shown.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 metaData) {
		final AudioItem listenerItem = item;
		final TrackInfo2 listenerData = metaData;

		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (listenerData == null || listenerData == TrackInfo2.empty()) {
						infoTitle = listenerItem.title;
						infoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						StringBuilder builder;
						if (listenerData.getSongTitle().length() > 0) {
							infoTitle = listenerItem.title + lineSeparator + lineSeparator + listenerData.getSongTitle();
						} else {
							infoTitle = listenerItem.title;
						}
						builder = new StringBuilder();
						builder.append(listenerData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_current_listeners, listenerData.currentListeners, listenerData.uniqueListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_peak_listeners, listenerData.peakListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_max_listeners, listenerData.maxListeners));
						builder.append(lineSeparator);
						builder.append(getString(R.string.metadata_bitrate, listenerData.bitrate));

						infoShoutcast = builder.toString();
					}
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = listenerItem.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(listenerItem.url);
				}
			});
		}
	}

	/**
	 * Inflates the control bar, wires the buttons and list, then restores saved state. If the
	 * manager is idle, an expandable list is loaded from its JSON file and any other list is built
	 * from the resource arrays at once; if the manager is busy, the screen waits for its broadcast
	 * and shows the spinner while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio273873_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean convoChanged = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Marks a recreation with the info dialog up or a lookup pending; such a load passes a
			// maximum age of 0 instead of a day.
			convoChanged = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				convoChanged = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		if (!Audio273873_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273873_track_types, R.array.Audio273873_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(convoChanged ? 0 : (DateUtils.DAY_IN_MILLIS));
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.storageKey = "Audio273873/playlist_757509_710560_273873";
				builder = builder.withResources(this, R.array.Audio273873_track_files,
						R.array.Audio273873_track_titles,
						R.array.Audio273873_track_descriptions,
						R.array.Audio273873_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();
				setupAdapter();
			}
		} else {
			// Without saved state the flags are derived again so the menu still offers refresh
			// while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio273873_track_types, R.array.Audio273873_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio273873_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Applies theme colors at once; onToolbarSwatchReady applies them again later with the
		// swatch contrast color.
		applyTheme(-1);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * A swatch of -1 means none, leaving the control bar background unchanged. The indicators are
	 * redrawn after applyTheme because it tints both with the inactive color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int contrastColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(contrastColor);
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273873_activity_title);
	}

	/**
	 * Binds the audio service with the START action unless a bind is already done or pending,
	 * binds the cache service, registers each receiver once, and brings the seek bar up to date.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startAudio;
			startAudio = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
			startAudio.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
			bindService(startAudio, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The result of bindService is stored, so a failed bind is not unbound in onStop.
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273873.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateProgress();
	}

	/**
	 * On connect the controls are refreshed at once, and the blinker stops if the service is
	 * paused. The playlists are then reconciled: the service's non-empty matching playlist is
	 * adopted, and an empty or missing one is replaced with the activity's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName packageName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateProgress();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			// Once both sides have the same playlist (by matches), the activity adopts the
			// service's instance, so both hold one object. After that, shuffle, the cursor and the
			// playback state stay in step without copying.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName packageName) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at this screen's own cache file before the first cache pass reads
	 * it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName packageName, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;

			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio273873_cache.dat");
			startCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName packageName) {
			// Only the flags are reset; cacheService keeps its last reference.
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services, unregisters every receiver, drops cached views so they
	 * are looked up again, and lowers the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio273873_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is stored here so it is written before the activity can be stopped.
		savePosition();

		retainingInstance = false;
	}


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * On return to the screen an expandable playlist is refreshed according to the manager's last
	 * status: EXPANDED expands again and SAVED reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio273873_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The scroll offset comes from the live dialog view; every key written here is read back in
	 * onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this screen's playlist to the service and plays its current row, or row 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					Intent action;
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					action = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					action.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					action.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					startService(action);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent action = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(action);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent action = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(action);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service when this playlist is active; otherwise
				// they only move the local cursor and redraw the rows, so the next play starts
				// there.
				if (isPlaylistActive()) {
					Intent idt = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(idt);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent idt = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(idt);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step along the cycle OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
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
	public void onTrackClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id carries the row position and its group id picks the action handled in
	 * onContextItemSelected; the ringtone entry is added only on devices with telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		AudioItem audioItem;

		if (playlist != null && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 2 shows track info and keeps infoView so its scroll offset can be saved; dialog 3 is
	 * the indeterminate progress shown during a lookup. Both are refilled in onPrepareDialog each
	 * time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog =
				new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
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
				ProgressDialog progress = new ProgressDialog(this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling while a lookup runs cancels it and removes the dialog so the next
				// request builds a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						titleView.setText(infoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeader = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
				if ((infoArtist != null && infoArtist.length() > 0)) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(infoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeader = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) infoView.findViewById(R.id.album_text);

				if ((infoAlbum != null && infoAlbum.length() > 0)) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(infoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeader = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) infoView.findViewById(R.id.year_text);

				if ((infoYear != null && infoYear.length() > 0)) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(infoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);

				if ((infoShoutcast != null && infoShoutcast.length() > 0)) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(infoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeader = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
				if ((infoDescription != null && infoDescription.length() > 0)) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(infoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingItem != null) {
				final AudioItem listenerItem = pendingItem;
				if (listenerItem.type.isLive()) {
					if (isNewHtml(listenerItem.url)) {
						pendingItem = listenerItem;
						HtmlFetchTask htmlTask = new HtmlFetchTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								if (info == null) {
									// A null result records the url so isNewHtml skips it on later
									// requests; the dialog still shows the item title.
									lastBadHtml = listenerItem.url;
								}
								showTrackInfo(listenerItem, info);
							}
						});

						infoTask = htmlTask;
						htmlTask.execute(listenerItem.url);
					} else {
						showTrackInfo(listenerItem, TrackInfo2.empty());
					}
				} else {
					pendingItem = listenerItem;
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							showTrackInfo(listenerItem, info);
						}
					};

					if (listenerItem.isAsset()) {
						AssetMetadataTask loader = new AssetMetadataTask(callback);

						infoTask = loader;
						try {
							String url = listenerItem.url;
							String folder = playlist != null ? playlist.folder : null;

							// A non-empty playlist folder is prefixed; for example folder "music"
							// and url "a.mp3" open asset "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}

							loader.execute(getAssets().openFd(url));
						} catch (IOException e) {
							// A missing asset clears the pending lookup and shows empty info on the
							// main thread.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(listenerItem, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);

						infoTask = remoteTask;
						remoteTask.execute(listenerItem.url);
					}
				}
			} else if (handler != null) {
				// Dialog 3 shown with no item to look up is removed, and the failure shows as a
				// long toast.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						Toast.makeText(Audio273873.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Cancels a running lookup and drops the service reference; the binding itself was already
	 * released in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * The request code is the ringtone kind passed to requestStoragePermission, and the row comes
	 * from pendingTrackIndex. A grant sets the sound; the pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			// Code 50 is the write-settings screen opened by requestWriteSettings. If the grant
			// now holds and a request is still pending, storage permission is asked next;
			// otherwise the pending request is dropped.
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						this.requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {

		super.onResume();

	}
}
