/*
 * Runs one screen of an audio player: a RecyclerView of tracks, play, pause, previous and next
 * buttons, shuffle and repeat toggles, a seek bar, and dialogs that show track details. The
 * playlist comes from one of two places. onCreate can build it straight from resource arrays. When
 * the playlist is expandable, Audio273874_PlaylistManager loads or expands it and answers with
 * broadcasts that PlaylistManagerReceiver handles. Playback goes through a bound AudioService and
 * caching through a bound AudioCacheService; onStart binds both and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters. AudioServiceReceiver turns the player's
 * state broadcasts into seek bar, button and blinking-time updates, and CacheStatusTask brings
 * each track's cache entry in line with what the player is doing. Shuffle and repeat modes live in
 * one shared preferences file and are read back before each toggle and menu check.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
 * The activity is its own click listener for the player controls and its own listener for row
 * clicks and row context menus from PlaylistAdapter. Most of its state is shared between lifecycle
 * callbacks, service connections and broadcast receivers, so many methods check several nullable
 * fields before acting.
 */
public class Audio273874 extends MivorioActivity
		implements View.OnClickListener, 
				PlaylistAdapter.TrackClickListener, 
				PlaylistAdapter.TrackMenuListener {
	/**
	 * The MENU_ values do two jobs. They are the group ids of the track context menu, and for
	 * ringtones, notifications and alarms they are also the permission request codes:
	 * requestStoragePermission passes the type as the request code, and onRequestPermissionsResult
	 * switches on it. The menu item id carries the playlist position.
	 */
	static final int MENU_RINGTONES = 1;
	static final int MENU_NOTIFICATIONS = 2;
	static final int MENU_ALARMS = 3;
	static final int MENU_SHARE_TRACK = 4;
	static final int MENU_GET_TRACK_INFO = 6;
	
	/**
	 * These group ids are handled in onContextItemSelected. There, as with the other groups, the
	 * item id is read as the position of the track in the playlist.
	 */
	static final int MENU_CACHE_PLAY = 11;
	static final int MENU_CACHE_DOWNLOAD = 12;
	static final int MENU_CACHE_STOP_DOWNLOAD = 13;
	static final int MENU_PLAY_NOW = 14;
	static final int MENU_PUSH_TO_TOP = 15;
	static final int MENU_CACHE_PAUSE_TRACK = 16;
	static final int MENU_CACHE_STOP_TRACK = 17;
	static final int MENU_CACHE_CLEAR_PROGRESS = 18;
	static final int MENU_DELETE_CACHED_FILE = 19;
	
	/**
	 * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstInstance = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	private int toolbarColor;
	private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * The scroll offset and text fields hold the contents of the track info dialog.
     * onSaveInstanceState writes them and onCreate reads them back, so onPrepareDialog can fill
     * the dialog again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to the track whose info is being fetched and cleared once the fetch ends or is
     * cancelled. onSaveInstanceState saves it as a parcelable so the fetch can restart after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URL of a live stream whose info fetch returned null. hasNewHtml compares against
     * it so that URL is not fetched again. It is volatile because it is written from a fetch
     * callback.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * onCreate resets this to false. When it is true, refreshList and onServiceConnected start
     * playback at track 0 and then clear it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays the request once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. onCreate sets it
     * when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
	private Playlist playlist;
    private CacheSession pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
    int themeIndex = -1;
	/**
	 * The pending ringtone request as a MENU_ type and a playlist position, with -1 meaning none.
	 * It survives the asynchronous permission and settings round trips, and every ending of a
	 * request resets both values to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingRingtoneIndex = -1;
	private PlayerType audioPrefs = PlayerType.STREAM;
	/**
	 * Starting tints for the controls; applyThemeColors replaces both during onCreate.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound turns true only when the connection arrives. bindRequested turns true as soon
	 * as bindService is called, so onStart does not bind twice and onStop unbinds even if the
	 * connection never arrived.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blinker tick. Since it starts false, the first tick hides the current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity. Fetch callbacks post dialog changes through it so removeDialog
	 * and showDialog run on its thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;

	// Toggles the current time text on and off while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				// Flipping after each change makes every tick do the opposite of the one before,
				// so the time text alternates between visible and hidden while the blinker runs.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". Without a
	 * title the URL is used alone. A non-empty result goes through the listening_to format string;
	 * an empty one or a null item gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of artist, album or year is
				// present. The parts keep the order artist, album, year, separated by commas, so
				// an album and year alone give "Song (B, 2001)".
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				// For remote items the URL follows the title after a space, so the shared text
				// says both what is playing and where it comes from.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			} else {
				// An item without a title falls back to its URL, and one with neither gives an
				// empty string. With an empty string, the listening_to format is skipped below.
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				} else {
					text = "";
				}
			}
		}

		String listeningTo = text.length() == 0 ? "" : getString(R.string.listening_to, text);
		return listeningTo;
	}

	/**
	 * Stores the pending type and position first, because the answer can arrive later through the
	 * rationale dialog or onRequestPermissionsResult. There are three paths: show a rationale
	 * dialog whose OK button requests the permission, request it directly, or, if it is already
	 * granted, act at once and clear the pending pair.
	 */
	private void requestStoragePermission(int requestType, int pos) {
		pendingRequestType = requestType;
		pendingRingtoneIndex = pos;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored pending type, so
								// onRequestPermissionsResult can tell which sound to set; the
								// position stays in pendingRingtoneIndex.
								ActivityCompat.requestPermissions(Audio273874.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingRingtoneIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRingtoneIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, 
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
				// The callback method gets the result of the request.
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				// Each menu type maps to one RingtoneManager sound type. Any other value falls
				// through and only clears the pending pair below.
				case MENU_RINGTONES:
					setAsRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_NOTIFICATIONS:
					setAsRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ALARMS:
					setAsRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON file, passing maxAgeMillis
	 * as its age limit. Loading is asynchronous; the outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second case starts an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.action.LOAD",
				null,
				this,
				Audio273874_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273874_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);    	
	}

	/**
	 * Builds the dialog text for a live stream. The pending item and task are cleared right away
	 * so a cancel cannot act on a fetch that has finished. The dialog work itself is posted to the
	 * handler so it runs on the handler's thread whatever thread delivered the result.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTrackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// The empty sentinel is compared by reference. When the URL had failed before,
					// onPrepareDialog passes TrackInfo2.empty(), and the dialog then shows only
					// the item title with no listener block.
					if (info != null && info != TrackInfo2.empty()) {
						String line = System.getProperty("line.separator");

						// When the stream reports a song, it is shown under the station title
						// after a blank line, for example the station title, an empty line, then
						// the song title.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line + line +
									info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						// Builds the status block, one line per fact: online or offline, current
						// and unique listeners, peak listeners, maximum listeners and bitrate. It
						// is joined with the platform line separator.
						trackInfoShoutcast = (info.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
								line +
								getString(R.string.metadata_current_listeners, 
										info.currentListeners, info.uniqueListeners) +
								line +
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) +
								line +
								getString(R.string.metadata_max_listeners,
										info.maxListeners) +
								line +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Live streams have no artist, album or year here. These are cleared so
					// onPrepareDialog hides those sections instead of showing values left from an
					// earlier track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and, separately, to the service's playlist,
	 * since the two can be different objects. It then updates the indicator, saves the mode under
	 * PLAYLIST_MODE, and shows the toast if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist2 = audioService != null ? 
				audioService.getPlaylist() : null;
		if (playlist2 != null) {
			playlist2.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is reshuffled only when there is no local playlist or
				// hasSameOrder reports that its order differs from the freshly shuffled local one.
				if (playlist != null ?
						!playlist2.hasSameOrder(playlist) : true) {
					playlist2.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// This preferences file name and key must match getShuffleModePref, which reads the mode
		// back before every toggle. commit writes synchronously, so the next read sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE tints the current icon with the primary color. Every other mode restores the shuffle
	 * icon and tints it with the secondary, inactive color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the local playlist, refreshes the indicator and
	 * saves the mode under REPEAT_MODE for getRepeatModePref.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * OFF shows the repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon in the
	 * primary color, and ALL_TRACKS shows the repeat icon in the primary color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument. Dismissing
	 * the dialog without a button goes to cancelListener, which callers use to clear the pending
	 * request.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

    /**
     * The playing flag counts only when the service is playing this activity's playlist, so
     * playback of another list shows the play button. Exactly one of play and pause is visible.
     * The views are looked up lazily because onStop does not clear these two references.
     */
    private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
            if (playing) {
            	playButton.setVisibility(View.GONE);
            } else {
    			playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
    		if (playing) {
    			pauseButton.setVisibility(View.VISIBLE);
			} else {
            	pauseButton.setVisibility(View.GONE);
			}
        }
	}

	/**
	 * Asks the cache service for the local path stored for the URL and checks that a file exists
	 * there. An unbound cache service or an empty URL counts as not ready.
	 */
	private boolean isCachedFileReady(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getStringValue(url)).exists();
	}

	/**
	 * True for any non-null URL other than the one that last failed, which is how live streams
	 * avoid fetching a page that failed before.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * On Android M and later, setting a sound needs the write-settings grant. OK opens the system
	 * screen for this package with request code 50; onActivityResult then moves on to the storage
	 * permission using the stored pending pair.
	 */
	private void requestWriteSettingsPermission(int requestType, int pos) {
		pendingRequestType = requestType;
		pendingRingtoneIndex = pos;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingRingtoneIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRingtoneIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	// Starts a new cache status task in place of a running one.
	private void startCacheStatusTask() {
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		// The owner has to be set before execute, because doInBackground reads the playlist and
		// both services through it.
		cacheStatusTask.owner = this;
		cacheStatusTask.execute();
	}

	// Hands the newly loaded playlist to the service, keeping the service's
	// current track selected when both lists hold the same content.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service already holds this same playlist, the index mapping below is
				// skipped; only the playback state is copied and the list is handed over again.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					// If the service is playing different content, the new list is not given to it
					// at all, so an unrelated playlist keeps playing undisturbed.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Starts from the service's index if it still points at the service's current
					// item. Otherwise it finds that item in the new list, first by item and then
					// by URL. For example, if the service's index is stale and the current track
					// now sits at position 5 of the new list, the index becomes 5.
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							pos = newPlaylist.indexOf(audioItem);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(audioItem.url);
							}
						} else {
							pos = -1;
						}
					}
					// When no match is found the index stays at -1, and the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// Copies the service's playback state so the rows reflect whether the shared track
				// is playing or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

    /**
     * One toast is reused, so quick successive messages replace each other instead of queueing.
     */
    private Toast toast = null;

	private void showToast(String message) {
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

	/**
	 * Color.WHITE means "no explicit color": the primary color is then taken from the toolbar
	 * theme when the attribute resolves. The secondary color is the theme's inactive variant of
	 * the primary, or equals the primary when there is no toolbar theme. Both indicators are reset
	 * to the secondary tint, so callers must run the indicator updates afterwards to highlight the
	 * active modes.
	 */
	private void applyThemeColors(int colorPrimary) {
		if (colorPrimary == Color.WHITE) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			primaryColor = colorPrimary;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView buttonPrev = (ImageView)findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonNext = (ImageView)findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position holds an item, that the item is not a live stream, and, for ringtones, that
	 * isPhoneIdle is true. Then SetRingtoneService does the actual work with the item, the
	 * playlist folder and the sound type. Each failed check shows its own toast.
	 */
	private void setAsRingtoneOrSound(int pos, int ringtoneType) {
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			Playlist playlist = this.playlist;
			if (playlist != null) {
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Moves the local current index and reads the item through the adapter at the same position.
	 * It then hands the whole playlist to the service and starts the play action with the index as
	 * an extra. The call uses recyclerView, so it needs onCreate to have run.
	 */
	private void playTrackAt(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(pos);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);
			Context context = this;
			Intent intent = new Intent(audioService.getPlayAction(),
							null,
							context,
							audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", pos);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar fetch the service's
			// now-playing text again.
			trackTitleText = null;
			// If the player is not bound yet, the same intent is used to bind. onServiceConnected
			// then updates the seek bar, which the else branch does directly.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gives the user-facing name of a RingtoneManager sound type for error toasts. Any type other
	 * than ringtone, notification or alarm throws, and the callers in this class pass only those
	 * three.
	 */
	private String getRingtoneTypeLabel(int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

    /**
     * The title is also kept in statusText, which onSaveInstanceState saves and the Stopped
     * handling compares against the no_track string.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
    }

	/**
	 * Sets up the manager with a playlist built from the stored shuffle and repeat modes, then
	 * asks it to expand the resource arrays and save the result to the JSON file. The answer
	 * arrives as PLAYLIST_EXPANDED or ERROR. The refresh item shows progress until
	 * hideRefreshAction runs.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.action.EXPAND", 
				null, context, Audio273874_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio273874/playlist_757509_710560_273874";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleModePref();
		expander.repeatMode = getRepeatModePref();
		expander.ownerClassName = getClass().getName();
		Audio273874_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273874_track_files);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273874_track_titles);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273874_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273874_track_types);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273874_playlist.json");
	    intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist. The scroll position
	 * saved by savePlaylistState under listIndex is restored, with row 0 when nothing was saved.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, 
						this, 
						this, 
						playlist, 
						R.layout.audio_list_row_audio273874));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
	        if (refreshPending && playlist != null && audioService != null) {
                boolean playing = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() ||
    					audioService.isPaused() && !playing) {
    				playTrackAt(0);
    			}
	        	refreshPending = false;
	        }
		}
	}

	/**
	 * The stored name defaults to OFF, and an unknown stored name makes valueOf throw. The
	 * fallback to the playlist, then the service, then OFF is reached only when
	 * getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatModePref() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", 
					RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatModePref, with SEQUENTIAL as the stored default and the last
	 * fallback.
	 */
	private ShuffleMode getShuffleModePref() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", 
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row. When the manager finds none (-1), for instance while the
	 * list is empty, row 0 is saved instead. With a playlist present, it also saves the playback
	 * state name and current index into the activity's private preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
     * True only when both the service and the local playlist exist and match; many controls use
     * this to decide whether to send commands to the service or act on the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
    	return audioService != null &&
    			playlist != null &&
    			playlist.matches(audioService.getPlaylist());
    }

	/**
	 * Before Android M the permission is granted at install, so the answer is true; from M on,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean can = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    if (android.provider.Settings.System.canWrite(this)) {
		        can = true;
			} else {
			    can = false;
			}
		} else {
		    can = true;
		}
		return can;
	}

    private boolean isPhoneIdle() {
    	boolean idle = false;
    	TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    	if (telephonyManager == null || 
    			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
    		idle = true;
    	}
    	return idle;
	}
	
	/**
	 * Expands the refresh action view to show progress if the menu already exists. Otherwise the
	 * request is recorded and onCreateOptionsMenu replays it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Looks the seek bar up on every call, since onStop clears it. The bar is enabled only while
	 * the service is playing this playlist. Its maximum is the track duration, and a position of
	 * -1 shows as 0 and "0:00". While playing, progressUpdater is scheduled one second later and
	 * then reschedules itself.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
			    		seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act. They seek the service only when it is playing this
				// playlist, while the time label follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, 
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
						    	setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
		        updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager receives the playlist through its static setter before the SAVE intent is sent,
	 * because the intent carries only the filename.
	 */
	private void savePlaylist() {
		Context context = this;
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.action.SAVE",
				null,
				context,
				Audio273874_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273874_playlist.json");
		Audio273874_PlaylistManager.setCurrentPlaylist(playlist);
		context.startService(intent);    	
	}

	@Override
	public void onTrackClick(int pos) {
		// Negative positions, such as RecyclerView's -1 no-position value, are ignored.
		if (pos >= 0) {
			playTrackAt(pos);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

    /**
     * Each entry's group id names the action and its item id is the track position, which
     * onContextItemSelected decodes. The ringtone entry also needs isPhoneIdle to be true at the
     * moment the menu is built.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int pos) {
    	if (playlist != null && playlist.isValidIndex(pos)) {
    		AudioItem item = playlist.getItem(pos);
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
        		menu.add(MENU_GET_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
            if (ringtoneMenuEnabled && isPhoneIdle()) {
            	menu.add(MENU_RINGTONES, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATIONS, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARMS, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE_TRACK, pos, 0, R.string.audio_context_menu_share);
            }
    	}
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273874_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
            	// Request code 50 comes back from the write-settings screen. If the grant is now
            	// present, the flow continues with the storage permission for the stored pair;
            	// otherwise the pending request is dropped.
            	if (canWriteSettings()) {
	            	if (pendingRequestType != -1 && pendingRingtoneIndex != -1) {
	            		requestStoragePermission(pendingRequestType, pendingRingtoneIndex);
	            	}
            	} else {
                	pendingRequestType = -1;
                	pendingRingtoneIndex = -1;
            	}
                break;
            default:
            	break;
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onBackPressed() {
    	super.onBackPressed();
	}

    @Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
	        // Play hands the local playlist to the service and starts it at the playlist's current
	        // index, or at 0 when there is no playlist. Pause and stop send their actions whether
	        // or not this playlist is the one playing.
	        if (id == R.id.play) {
	            if (this.audioService != null) {
	            	audioService.setPlaylist(playlist);
	        		audioService.queueIndex = 0;
	            	Context context = this;
	            	Intent intent = new Intent(audioService.getPlayAction(),
	            					null,
	            					context,
	            					audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
	            	context.startService(intent);
	    			getAnalyticsEventName();
	    			getActivityTitleForAnalytics();
	            }
	        } else if (id == R.id.pause) {
	        	if (audioService != null) {
		            Context context = this;
		            Intent intent = new Intent(audioService.getPauseAction(),
		            			null,
		            			context,
		            			audioService.getClass());
		            context.startService(intent);
	        	}
	        } else if (id == R.id.stop) {
	        	if (audioService != null) {
		            Context context = this;
		            Intent intent = new Intent(audioService.getStopAction(),
		            			null,
		            			context,
		            			audioService.getClass());
		            context.startService(intent);
	        	}
	        } else if (id == R.id.prev) {
	        	// When the service is playing this playlist, it steps tracks itself. Otherwise
	        	// only the local current index moves and the list is redrawn so the highlighted
	        	// row follows it.
	        	if (isPlayingCurrentPlaylist()) {
	            	Context context = this;
	            	Intent intent = new Intent(audioService.getPrevAction(),
	            					null,
	            					context,
	            					audioService.getClass());
	            	context.startService(intent);
	        	} else {
	        		if (playlist != null) {
	        			playlist.previous();
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
	        		} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        } else if (id == R.id.next) {
	        	if (isPlayingCurrentPlaylist()) {
	            	Context context = this;
	            	Intent intent = new Intent(audioService.getNextAction(),
	            					null,
	            					context,
	            					audioService.getClass());
	            	context.startService(intent);
	        	} else {
	        		if (playlist != null) {
	        			playlist.advance(Playlist.AdvanceReason.MANUAL);
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
	        		} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        } else if (id == R.id.indicator_shuffle) {
	        	// Reads the stored mode rather than the playlist's, so the toggle agrees with the
	        	// menu checks in onPrepareOptionsMenu.
	        	ShuffleMode mode = getShuffleModePref();
	        	if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
	        } else if (id == R.id.indicator_repeat) {
	        	RepeatMode mode = getRepeatModePref();
	        	// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
	        	// OFF, with a toast naming the new mode.
	        	switch (mode) {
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
        boolean handled;
	
        // The item id carries the position of the track in the playlist.
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so such items go straight to super.
        if (itemId != -1) {
			switch (item.getGroupId()) {
				case MENU_RINGTONES:
		            // Setting a sound can take two grants, handled in a chain. Without
		            // write-settings access, the settings screen is opened first; onActivityResult
		            // then requests storage permission, and its result finally calls
		            // setAsRingtoneOrSound.
		            if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(MENU_RINGTONES, itemId);
						} else {
							requestWriteSettingsPermission(MENU_RINGTONES, itemId);
						}
		            }
					break;
				case MENU_NOTIFICATIONS:
		            if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(MENU_NOTIFICATIONS, itemId);
						} else {
							requestWriteSettingsPermission(MENU_NOTIFICATIONS, itemId);
						}
		            }
					break;
				case MENU_ALARMS:
		            if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(MENU_ALARMS, itemId);
						} else {
							requestWriteSettingsPermission(MENU_ALARMS, itemId);
						}
					}
					break;
				case MENU_SHARE_TRACK:
		            if (shareMenuEnabled) {
						Intent intent = null;
						Playlist playlist = this.playlist;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								// If the item yields no text, the share message names the app
								// title instead.
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
		            }
					break;
				case MENU_GET_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLive();
							// Storing the item and then showing the progress dialog starts the
							// fetch, because onPrepareDialog reads pendingTrackInfoItem when the
							// dialog is shown.
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_CACHE_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								// The last argument matches the AUTOPLAY extra used in the intent
								// below: true here, and false for the plain download entry.
								audioCacheService.download(audioItem.url, false, true);
							} else {
			            	    // When the cache service is not bound, the same request is sent as
			            	    // a start intent carrying the URL and autoplay flag.
			            	    Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", 
									    null, getApplicationContext(), AudioCacheService.class);
		        				intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
			        			intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
			            	    startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case MENU_CACHE_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, false);
							} else {
			            	    Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", 
									    null, getApplicationContext(), AudioCacheService.class);
		        				intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
			        			intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
			            	    startService(intent);
							}
						}
					}
					break;
				case MENU_CACHE_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
					break;
				case MENU_PLAY_NOW:
					playTrackAt(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_PUSH_TO_TOP:
					// This entry behaves exactly like play-now: it starts the track at that
					// position.
					playTrackAt(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case MENU_CACHE_PAUSE_TRACK:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service is playing; for any other row nothing happens.
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId)) {
							audioService.queueIndex = 0;
							audioService.setAutoPlay(false);
							Context context = this;
							Intent intentToPlay = new Intent(
									audioService.getPauseAction(),
				            		null,
				            		context,
				            		audioService.getClass());
				 			context.startService(intentToPlay);
						}
					}
					break;
				case MENU_CACHE_STOP_TRACK:
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(itemId)) {
							audioService.queueIndex = 0;
							audioService.setAutoPlay(false);
				            Context context = this;
				            Intent intent = new Intent(audioService.getStopAction(),
				            			null,
				            			context,
				            			audioService.getClass());
				            context.startService(intent);
						}
					}
					break;
				case MENU_CACHE_CLEAR_PROGRESS: // Reset the saved position to the start of the file
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						// For the current track, the service is also moved back to position 0. For
						// other tracks only the cache's stored position is reset, and only when
						// the cache service is bound.
						if (playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemId)) {
							audioService.queueIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
				            if (audioCacheService != null) {
				            	audioCacheService.putInt(
				            			playlist.getUri(itemId), 
				            			0);
				            }
				            needRefresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.putInt(
				            			playlist.getUri(itemId), 
				            			0);
								needRefresh = true;
							}
						}
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_DELETE_CACHED_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.url);
							} else {
			            	    Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", 
									    null, getApplicationContext(), AudioCacheService.class);
		        				intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
			            	    startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups return super's result directly instead of marking the item
					// handled.
					return super.onContextItemSelected(item);
			}
			handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controls stub is inflated before listeners are attached, the
		// RecyclerView is set up before refreshList may use it, and saved state is restored before
		// deciding how to load the playlist.
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio273874_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 as the inflated id, the inflated root keeps the id given in its layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	// Counts a track info dialog as active when it was showing or a fetch was in progress;
	    	// this makes the saved-playlist load below use an age limit of 0.
	    	haveTrackInfo = showingTrackInfo;
	    	if (pendingTrackInfoItem != null) {
	    		haveTrackInfo = true;
	    	}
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
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed playlist is built from the resource arrays and shown at once. When the manager is
		// busy, its broadcast will deliver the playlist; the expandable flags are recomputed only
		// on a fresh start, and progress is shown if an expansion is running.
		if (!Audio273874_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio273874_track_types,
					R.array.Audio273874_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The limit is 0 when track info state was restored, and 86400000 ms (24 hours)
				// otherwise.
				startPlaylistLoad(haveTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio273874/playlist_757509_710560_273874";
				expander = expander.withResources(this, 
						R.array.Audio273874_track_files,
						R.array.Audio273874_track_titles,
						R.array.Audio273874_track_descriptions,
						R.array.Audio273874_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleModePref();
				expander.repeatMode = getRepeatModePref();
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio273874_track_types,
						R.array.Audio273874_track_files);
			}
			if (Audio273874_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// White is the "no explicit color" value that makes applyThemeColors take its colors from
		// the toolbar theme; onToolbarSwatchReady applies them again later.
		int colorPrimary = Color.WHITE;
		applyThemeColors(colorPrimary);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Context context = this;
		
		Dialog dialog;
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(context)
						.setTitle(R.string.audio_context_menu_track_info)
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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(context);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running fetch and clears the
						// pending item so it is not saved. removeDialog makes the next showDialog
						// build a fresh dialog, which starts a new fetch in onPrepareDialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
		
        // The share item is shown as an always-visible action with its icon, or removed entirely
        // when sharing is hidden.
        if (shareMenuVisible) {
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
        // The refresh item is kept only for expandable playlists. Its reference lets
        // showRefreshAction and hideRefreshAction toggle progress, and a progress request deferred
        // earlier is replayed here.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressStartPending) {
        		showRefreshAction();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
        // Cancels any track info fetch so its callback does not try to show dialogs on a destroyed
        // activity, and drops the service reference.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        
    	audioService = null;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshList can scroll back to
				// it when the expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				// The share text is built from the service's now-playing text, skipping the
				// no_track placeholder and adding the URL for remote items. With no track in the
				// service, it comes from the playlist's current item; if still empty, it names the
				// app title.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so the item is also passed to super after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		
		return handled ? handled : super.onOptionsItemSelected(item);
	}

    @Override
    protected void onPause() {
        super.onPause();
		// Saves the list position and current track on each pause, so refreshList can restore them
		// after the activity is recreated.
		savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills each section and
     * hides any whose value is empty; for the progress dialog it starts a new fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
        	// Fills the title, then shows the heading, rule and text of artist, album, year,
        	// stream status and description only when each value is non-empty. An empty title
        	// shows the track_has_no_title string instead.
        	if (showingTrackInfo && trackInfoView != null) {
        		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null) {
        			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
        				titleText.setText(trackInfoTitle);
        			} else {
        				titleText.setText(getString(R.string.track_has_no_title));
        			}
        		}
        		
        		View heading = trackInfoView.findViewById(R.id.artist_heading);
        		View line = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
        			if (line != null) {
        				line.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
    					artistText.setText(trackInfoArtist);
    					artistText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
        			if (line != null) {
        				line.setVisibility(View.GONE);
        			}
        			if (artistText != null) {
        				artistText.setVisibility(View.GONE);
        			}
        		}
        		
        		heading = trackInfoView.findViewById(R.id.album_heading);
        		line = trackInfoView.findViewById(R.id.album_line);
        		// The artistText variable is reused for each later section's text view.
        		artistText = (TextView)trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
        			if (line != null) {
        				line.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
    					artistText.setText(trackInfoAlbum);
    					artistText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
        			if (line != null) {
        				line.setVisibility(View.GONE);
        			}
        			if (artistText != null) {
        				artistText.setVisibility(View.GONE);
        			}
        		}
        		
        		heading = trackInfoView.findViewById(R.id.year_heading);
        		line = trackInfoView.findViewById(R.id.year_line);
        		artistText = (TextView)trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
        			if (line != null) {
        				line.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
    					artistText.setText(trackInfoYear);
    					artistText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
        			if (line != null) {
        				line.setVisibility(View.GONE);
        			}
        			if (artistText != null) {
        				artistText.setVisibility(View.GONE);
        			}
        		}
        		
        		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		line = trackInfoView.findViewById(R.id.shoutcast_line);
        		artistText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
        			if (line != null) {
        				line.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
    					artistText.setText(trackInfoShoutcast);
    					artistText.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (heading != null) {
        				heading.setVisibility(View.GONE);
        			}
        			if (line != null) {
        				line.setVisibility(View.GONE);
        			}
        			if (artistText != null) {
        				artistText.setVisibility(View.GONE);
        			}
        		}
        		
        		heading = trackInfoView.findViewById(R.id.description_heading);
        		line = trackInfoView.findViewById(R.id.description_line);
        		artistText = (TextView)trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (heading != null) {
        				heading.setVisibility(View.VISIBLE);
        			}
        			if (line != null) {
        				line.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null) {
    					artistText.setText(trackInfoDescription);
    					artistText.setVisibility(View.VISIBLE);
    					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null) {
		        			// Posting defers the scroll until the text is laid out, so a saved
		        			// offset such as 300 pixels is applied to content that is already tall
		        			// enough.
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
        			if (artistText != null) {
        				artistText.setVisibility(View.GONE);
        			}
        		}
        	}
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
        	final AudioItem item = pendingTrackInfoItem;
        	if (item != null) {
        		// Live streams are fetched with HtmlFetchTask unless their URL failed before; in
        		// that case the dialog opens with the title only. Other tracks read metadata from
        		// the packaged asset or from the remote URL.
        		if (item.type.isLive()) {
        			if (hasNewHtml(item.url)) {
		        		pendingTrackInfoItem = item;
		        		TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
    						@Override
    						public void onTrackInfo(TrackInfo2 info) {
							if (info == null) {
    							// Remembering the failed URL keeps later requests for this stream
    							// from fetching again. The progress dialog is closed with no info
    							// dialog.
    							lastBadHtml = item.url;
    							pendingTrackInfoItem = null;
    							trackInfoTask = null;
       							if (handler != null) {
       								handler.post(new Runnable() {
       									@Override
        								public void run() {
      										removeDialog(DIALOG_GETTING_TRACK_INFO);
       									}
       								});
       							}
	    					} else {
    							showTrackInfo(item, info);
    						}
    						}
		        		};
		        		HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
		        		trackInfoTask = htmlTask;
		        		htmlTask.execute(item.url);
        			} else {
        				showTrackInfo(item, TrackInfo2.empty());
        			}
        		} else {
        			pendingTrackInfoItem = item;
        			TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
        				@Override
						public void onTrackInfo(TrackInfo2 info) {
							// A failed metadata read closes both the progress and info dialogs and
							// clears showingTrackInfo.
							if (info == null) {
       						pendingTrackInfoItem = null;
       						trackInfoTask = null;
       						if (handler != null) {
       							handler.post(new Runnable() {
       								@Override
        							public void run() {
       									removeDialog(DIALOG_GETTING_TRACK_INFO);
		       				    		showingTrackInfo = false;
		       				    		removeDialog(DIALOG_TRACK_INFO);
       								}
       							});
       						}
    					} else {
        					pendingTrackInfoItem = null;
        					trackInfoTask = null;
        					// Metadata results fill artist, album and year from the file, keep the
        					// item's own description, and leave the stream status empty so that
        					// section is hidden.
        					trackInfoTitle = info.title;
		    				trackInfoAlbum = info.album;
		    				trackInfoArtist = info.artist;
		    				trackInfoYear = info.year;
		    				trackInfoShoutcast = "";
		    				trackInfoDescription = item.description;
		    				trackInfoScrollY = 0;
		    				showingTrackInfo = true;
		    				removeDialog(DIALOG_GETTING_TRACK_INFO);
		    				showDialog(DIALOG_TRACK_INFO);
    					}
    					}
        			};
        			if (item.isAsset()) {
        				AssetMetadataTask loader = new AssetMetadataTask(callback);
        				trackInfoTask = loader;
	    				try {
	    					String filename = item.url;
	    					String folder = playlist != null ? playlist.folder : null;
	    					// Asset names are relative to the playlist folder when one is set, so
	    					// folder "music" and url "a.mp3" open "music/a.mp3".
	    					if (folder != null && !"".equals(folder)) {
	    						filename = folder + "/" + filename;
	    					}
							loader.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
        			} else {
        				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
        				trackInfoTask = remoteTask;
        				remoteTask.execute(item.url);
        			}
        		}
        	} else {
        		// Reached when the progress dialog is shown with no pending item, for example
        		// after recreation without one; the dialog is simply closed.
        		if (handler != null) {
        			handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
        			});
        		}
        	}
        }
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked radio entries come from the stored preferences, so the menu matches the
		// indicator buttons and the click toggles.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(
						getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? 
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatModePref();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId =  R.id.repeat_mode_all;
						break;
					default:
						menuId =  R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the MENU_ type stored by requestStoragePermission, and the position
        // comes from pendingRingtoneIndex. A cancelled request gives empty result arrays, so
        // nothing is set.
        switch (requestCode) {
            case MENU_RINGTONES:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATIONS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARMS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
		// The pending pair is cleared after every result, granted or not, so a later request
		// starts fresh.
		pendingRequestType = -1;
		pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. An EXPANDED status expands again, and
        // SAVED reloads the saved file with the 24-hour age limit; other statuses leave the
        // playlist as it is.
        if (playlistExpandable) {
        	AdManager.refresh();
            PlaylistStatus status = Audio273874_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	startPlaylistLoad(86400000L);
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
    	// Marks that the activity is being kept for a configuration change; onPause clears the
    	// flag.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The keys written here must match those read in onCreate. The dialog's scroll offset is
        // read from the live view only while the dialog is showing; otherwise no offset is saved
        // and onCreate uses 0.
        if (pendingTrackInfoItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
    		if (view != null) {
    			trackInfoScrollY = view.getScrollY();
    	    	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
    
    @Override
	protected void onStart() {
        super.onStart();

        // Rereads the player type on each start and binds the player service once. bindRequested
        // stays true until onStop, so a second onStart before the connection arrives does not bind
        // again.
        audioPrefs = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
            Context context = this;
            Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", 
	    			null, context, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Storing bindService's result means onStop unbinds only a binding that was actually
            // made.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and nulls the fields, so each start registers them once.
        if (audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, filter);
	        }
        }
        if (setRingtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	registerReceiver(setRingtoneReceiver, filter);
	        }
        }
        if (playlistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	registerReceiver(playlistManagerReceiver, filter);
	        }
        }
        // The service may not be connected yet, in which case the seek bar is disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio273874_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
        	unbindService(playerConnection);
        	serviceBound = false;
			bindRequested = false;
        }
        if (cacheServiceBound) {
        	unbindService(cacheConnection);
        	cacheServiceBound = false;
        }
        if (blinker != null) {
        	blinker.stop();
        }
        // The blinker may have left the time hidden, so it is made visible again before the
        // activity stops.
        if (currentTimeText != null) {
        	currentTimeText.setVisibility(View.VISIBLE);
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
		// Dropping the cached views makes the next start look them up again.
		trackTitleText = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int colorPrimary) {
		// The toolbar swatch colors the controls background unless it is white. The colors are
		// then applied again, and the indicators are updated last because applyThemeColors resets
		// both to the inactive tint.
		if (swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorPrimary);
		updateShuffleIndicator(getShuffleModePref());
		updateRepeatIndicator(getRepeatModePref());
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Takes the service from the binder's serviceRef, updates the seek bar and starts the blinker
     * if playback is paused. An empty service gets this playlist. One with the same content
     * replaces the local playlist object, so activity and service share a single instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 == null || playlist2.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(playlist2)) {
					// After this, changes the service makes to the playlist, such as a new current
					// index, show in the list without copying.
					playlist = playlist2;
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist2);
					}
				}
				// A refresh that finished before the service connected starts playback here.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// Each activity keeps its own cache file, so the cache is switched before
			// CacheStatusTask reads any entries.
			audioCacheService.switchCache("Audio273874_cache.dat");
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
    };

    /**
     * Polls the service once a second while it is playing and stops rescheduling once playback
     * ends.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					// ProgressBar clamps values outside its range, so a position of -1 shows as 0.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
	           	if (audioService.isPlaying()) {
	           		// Handler will re-call after given millisec time
	   				seekBar.postDelayed(progressUpdater, 1000);
	           	}
         	}
		}
    };

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts. It reads the
     * action name and changes no state.
     */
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
	 * LOADED and EXPANDED adopt the manager's playlist with the stored repeat and shuffle modes,
	 * sync the service and redraw. NOT_LOADED starts an expansion, and an ERROR with status
	 * ERROR_EXPANDING hides refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			Playlist playlist2;
			boolean playing = true;
			if ("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old playlist, before it is replaced. It is false when
				// there is no service, or when the service holds a playlist that does not match. A
				// service with no playlist leaves it true.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					playing = false;
				}
				RepeatMode repeatMode = getRepeatModePref();
				ShuffleMode shuffleMode = getShuffleModePref();
				playlist2 = Audio273874_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());
					// Only a loaded playlist is saved straight back here; an expansion already
					// saves its result through the SAVE_AFTER_EXPANDING extra.
					savePlaylist();
					if (playing) {
						// A true flag implies a non-null service, because the check above sets it
						// false whenever the service is null.
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && 
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					playing = false;
				}
				RepeatMode repeatMode = getRepeatModePref();
				ShuffleMode shuffleMode = getShuffleModePref();
				playlist2 = Audio273874_PlaylistManager.getCurrentPlaylist();
				if (playlist2 != null) {
					playlist = playlist2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleModePref());
					updateRepeatIndicator(getRepeatModePref());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				// Progress is hidden after an expansion whether or not the manager returned a
				// playlist.
				hideRefreshAction();
        	} else if ("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	} else if ("com.mivorio.dev710560.app757509.Audio273874.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String statusName = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
        		if (statusName != null) {
	                // The status name must match a PlaylistStatus constant, or valueOf throws.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the service is playing this playlist, so broadcasts about other playlists
     * leave this screen unchanged. State changes update buttons, seek bar, title and blinker, then
     * redraw the list and restart CacheStatusTask, since cache states depend on playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message = null;
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					// Preparing and Playing show the pause button and steady time. Paused shows
					// play and starts the blinker. Stopped resets the seek bar and time, and
					// clears the title.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeText != null) {
								blinker.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// The seek bar reference is cleared in onStop, so it is looked up
							// again before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
							    seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeText != null) {
								blinker.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							// Clears the title unless it is already the no_track placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeText != null) {
								blinker.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					startCacheStatusTask();
				} else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					message = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. While the service is stopped, a
					// non-placeholder title is replaced with an empty one.
					if (message == null || message.length() == 0) {
						message = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								message = "";
							}
				   		}
					}
					setTrackTitle(message);
				} else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
					message = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
        }
    }
	
    /**
     * Runs on a background thread and reads the playlist and both services through owner. It
     * brings each track's cache entry in line with the file system and the player, and returns
     * whether anything changed; onPostExecute redraws the list only then.
     */
    final class CacheStatusTask extends AsyncTask {
    	Audio273874 owner;
    	
    	@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean changed = false;
			if (playlist != null 
					&& owner.audioCacheService != null) {
				// With a cache entry marked cached, the flag is cleared when either this setting
				// is off or the file is not ready; for example cached true, setting on and file
				// missing clears it.
				boolean cleanExpired = CacheSettings.isCacheAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean forPlayer = playlist.matches(audioService.getPlaylist());
					// Without playback of this playlist, the empty item takes the current item's
					// place in the matches comparisons below.
					AudioItem forItem = forPlayer ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop checks isCancelled on each step, so a replacement task started by
					// startCacheStatusTask stops this one between items.
					for (int n = 0; n < count; ++n) {
						// Allow for things to change out from under us
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(n);
						if (item != null) {
							String url = item.url;
							boolean forItem2 = item.matches(forItem);
							if (owner.audioCacheService.contains(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.cached && !(cleanExpired && owner.isCachedFileReady(url))) {
									owner.audioCacheService.putBoolean(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading in the background when
								// auto-download is on, as long as they are downloadable and not
								// live.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										owner.audioCacheService.download(item.url, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING 
										|| state == CacheItem.CacheState.STREAMING) {
									if (forPlayer && forItem2) {
									} else {
										owner.audioCacheService.putType(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item receives STREAMING, PLAYING or PAUSED
							// according to what the service reports now.
							if (forItem2 && forPlayer) {
								if (audioService.isPlaying()) {
			    			    	if (audioService.isStreaming()) {
										owner.audioCacheService.putType(url, CacheItem.CacheState.STREAMING);
										changed = true;
			    			    	} else {
										owner.audioCacheService.putType(url, CacheItem.CacheState.PLAYING);
										changed = true;
			    			    	}
			    			    } else if (audioService.isPaused()) {
									owner.audioCacheService.putType(url, CacheItem.CacheState.PAUSED);
									changed = true;
			    			    }
							}
						}
					}
				} else {
					// Without a service, only the cached flags are checked against the file
					// system.
					int count = playlist.size();
					for (int n = 0; n < count; ++n) {
						// Allow for things to change out from under us
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(n);
						if (item != null) {
							String url = item.url;
							if (owner.audioCacheService.contains(url)
									&& owner.audioCacheService.getItem(url).cached
									&& !(cleanExpired && owner.isCachedFileReady(url))) {
								owner.audioCacheService.putBoolean(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

    	@Override
		protected final void onCancelled() {}

    	@Override
		protected final void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();
			// A cancelled task's result is discarded, so a stale pass cannot redraw over the one
			// that replaced it.
			if (!isCancelled()) {
				if (changed && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
    }
}
