/*
 * Shows an audio playlist and drives playback by sending intents to a bound AudioService, while a
 * bound AudioCacheService keeps download, cached-file and per-track display state. The playlist is
 * built at once from resource arrays or, when those arrays are expandable, loaded and expanded by
 * the Audio273852_PlaylistManager service, whose broadcasts replace currentPlaylist and push it to
 * the player through syncServicePlaylist. onStart binds both services and registers three
 * receivers; onStop saves state and undoes all of it. Controls act through the service only while
 * it plays this same list, and otherwise just move the list's current index. Shuffle and repeat
 * modes persist in shared preferences.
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

import com.mivorio.dev710560.app757509.AudioService.PlaybackState;
import com.mivorio.dev710560.app757509.CacheItem.CacheState;
import com.mivorio.dev710560.app757509.Playlist.AdvanceReason;
import com.mivorio.dev710560.app757509.Playlist.PlaylistSource;
import com.mivorio.dev710560.app757509.Playlist.RepeatMode;
import com.mivorio.dev710560.app757509.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-row buttons and as both PlaylistAdapter callbacks;
 * setupList passes this activity to the adapter three times, so track taps arrive in onTrackClick
 * and long-press menus are built in onCreateTrackMenu.
 */
public class Audio273852 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	// Playlist
	private Playlist currentPlaylist;

	/**
	 * Passed to AppTitles.getTitle to build the fallback share text when no track text is
	 * available; it starts at -1.
	 */
	int appTitleIndex = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSession cacheStore;
	private boolean cacheBound;
	/**
	 * serviceBound becomes true only inside onServiceConnected, while serviceBinding is set as
	 * soon as bindService is called; onStart checks both so a bind still in flight is not
	 * repeated, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connection the activity adopts the service, refreshes the seek bar, and reconciles
	 * playlists: an empty service gets this list, while a service already holding an equivalent
	 * list lends its own instance back to the activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef holds the AudioService; any
			// other binder type makes this cast throw ClassCastException.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// When the activity comes back while playback is paused, blinking is restarted here
			// because onStop always stops it.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				// Blink the track display
				startBlinking();
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();

				// With no playlist, or an empty one, in the service, this list is handed over with
				// the queue index at 0 and autoplay off, so connecting never starts playback by
				// itself.
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// If the service already plays an equivalent list, the activity switches to
					// the service's instance so the rows show the service's current index and
					// state; a non-matching service list is left alone and keeps playing.
					if (currentPlaylist.matches(playlist)) {
						currentPlaylist = playlist;
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// refreshPending asks for the first track to start once a service exists; it is
				// cleared right after so the request fires only once.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connection the cache is pointed at this screen's data file and a sync pass starts; on
	 * disconnection the cache references are dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName serviceType, final IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The data file is selected before startCacheSync so the pass reads and writes this
			// screen's entries.
			cacheService.switchCache("Audio273852_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName serviceType) {
			cacheBound = false;
			cacheStore = null;
		}
	};
	private CacheCleanupTask cacheCleanupTask;

	// Starts a new cache sync task in place of a running one.
	private void startCacheSync() {
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
		}
		cacheCleanupTask = new CacheCleanupTask();
		cacheCleanupTask.activity = this;
		cacheCleanupTask.execute();
	}
	private static boolean sEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Each run flips currentTimeView between visible and invisible using blinkOn; startBlinking
	 * and stopBlinking drive the Blinker, and stopBlinking leaves the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					// Turn on
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					// Turn off
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// The flag is flipped after the view is updated, so the next run shows the
				// opposite state.
				blinkOn = !blinkOn;
			}
		}
	});
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose page fetch returned no info; isNewHtml compares against it
	 * so the same unusable page is not fetched again, and it is saved in the instance state.
	 * Declared volatile so a write from one thread is seen by others.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private String statusText;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273852_activity_title);
	}

	/**
	 * -1 means no swatch; a vibrant swatch colours the control row, and the muted one goes to
	 * applyColors, which treats -1 as a request for theme colours. Indicators are re-tinted
	 * afterwards because applyColors tints both of them inactive.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightVibrantSwatch, int lightMutedSwatch) {
		if (lightVibrantSwatch != -1) {
			toolbarColor = lightVibrantSwatch;
			LinearLayout controlRow = (LinearLayout)findViewById(R.id.music_controls);

			if (controlRow != null) {
				controlRow.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(lightMutedSwatch);
		updateModeIndicators();
	}

	/**
	 * Builds share text for one item: its title, then artist, album and audioItem.year (held in
	 * shoutcastInfo) in parentheses, then the URL for remote items. For example title "Intro", no
	 * artist, album "Live" and year "2001" give "Intro (Live, 2001)", which is then wrapped in the
	 * listening_to string.
	 */
	private String nowPlayingText(final AudioItem audioItem) {
		String status;

		if (audioItem != null) {
			status = audioItem.title;

			if (status != null && status.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String shoutcastInfo = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasShoutcast = shoutcastInfo != null && shoutcastInfo.length() > 0;

				// The parentheses appear only if at least one of the three parts is non-empty; the
				// first present part is written bare and each later one gets a ", " prefix.
				if (hasArtist || hasAlbum || hasShoutcast) {
					status += " (";

					if (hasArtist) {
						status += artist;

						if (hasAlbum) {
							status += ", " + album;
						}

						if (hasShoutcast) {
							status += ", " + shoutcastInfo;
						}
					}
					else if (hasAlbum) {
						status += album;

						if (hasShoutcast) {
							status += ", " + shoutcastInfo;
						}
					}
					else if (hasShoutcast) {
						status += shoutcastInfo;
					}


					status += ")";
				}

				// A remote item's URL is appended after a space, so with the example above the
				// text becomes "Intro (Live, 2001)" followed by a space and the URL.
				if (audioItem.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}

					status += audioItem.url;
				}
			}
			else {
				// Without a title the URL alone is used, without parentheses; with neither, the
				// result is empty and is returned as "" without the listening_to wrapper.
				final String uriString = audioItem.url;

				if (uriString != null && uriString.length() > 0) {
					status = audioItem.url;
				}
				else {
					status = "";
				}
			}
		}
		else {
			status = "";
		}

		// A non-empty result is wrapped in the listening_to string.
		status = status.length() == 0 ? "" : getString(R.string.listening_to, status);
		return status;
	}

	private static String eventAction() {
		// Always yields "audio_event", because the literal is lower-cased before the suffix is
		// added.
		return "Audio".toLowerCase() + "_event";
	}

	// Ring tones
	private int pendingType = -1;
	/**
	 * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingPosition keep the requested
	 * sound and list row across the asynchronous permission and settings flows; -1 in either means
	 * nothing is pending, and every exit path resets both.
	 */
	private int pendingPosition = -1;

	/**
	 * The pending values are stored first because every later step, the rationale dialog, the
	 * permission callback and onActivityResult, reads them instead of these arguments. The type
	 * also serves as the permission request code, so onRequestPermissionsResult can tell which
	 * sound kind was asked for.
	 */
	private void setSoundWithPermission(final int type, final int position) {
		// Make sure we have WRITE_EXTERNAL_STORAGE permission
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We need to obtain the permission from the user
			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

			// Determine if we need to explain why the permission is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Android reports that a rationale should be shown after the user has denied the
				// permission before; the dialog then decides whether the system prompt appears at
				// all.
				final String message = getString(R.string.file_save_permission_request);

				// Display a dialog with rationale.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						// pendingType is used as the request code, so the result arrives in
						// onRequestPermissionsResult under case 1, 2 or 3.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// "Yes", we want to display the system permission dialog.
								ActivityCompat.requestPermissions(Audio273852.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
								break;

							// default sits next to BUTTON_NEGATIVE so any answer other than the
							// positive button also clears the pending request.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								// "No"
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			}
			else {
				// No need to explain, go ahead and request the permission
				ActivityCompat.requestPermissions(this, permissions, type);
			}
		}
		else {
			// The permission is already granted: the type maps straight to a RingtoneManager
			// constant, an unknown type does nothing, and the pending values are cleared either
			// way since no callback will follow.
			switch (type) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Used when canWriteSettings is false, that is on Android M and later without the
	 * system-settings write grant. The positive button opens the system screen for this package,
	 * and the answer comes back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;
		final String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// "Yes", open the system settings screen for this app
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
						startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}

					default:
					case DialogInterface.BUTTON_NEGATIVE:
						// "No"
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons; it tells them apart by the which argument, and a
		// back-press or outside tap goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Codes 1 to 3 are the sound types from setSoundWithPermission; a grant sets that sound
		// for pendingPosition, while a denial or an empty result array (an interrupted request)
		// does nothing. Pending values are cleared afterwards for every code, including ones
		// passed to super.
		switch (requestCode) {
			case 1:
				// RINGTONE
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				// NOTIFICATION
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				// ALARM
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The result code from the settings screen is ignored; canWriteSettings is queried again
		// because it reflects what the user actually chose there.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Continue with the pending request
				if (pendingType != -1 && pendingPosition != -1) {
					// Re-entering setSoundWithPermission adds the second check, for storage
					// permission, before the sound is set; it stores the pending values again
					// itself.
					setSoundWithPermission(pendingType, pendingPosition);
				}
			}
			else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// Menu button
	private MenuItem refreshMenuItem;
	/**
	 * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu
	 * consumes it once refreshMenuItem is available. refreshMenuItem is null until the menu is
	 * built or when the refresh item is removed.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps the refresh item; onCreate sets it for expandable
	 * playlists and it survives rotation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Request to start the first track once both a playlist and the service exist; setupList and
	 * onServiceConnected each consume it.
	 */
	private boolean refreshPending;
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	// Ring tones
	private boolean ringtoneEnabled = false;
	/**
	 * These flags gate the track context-menu entries and their handlers; with these starting
	 * values only share is offered, and the ringtone entry also needs canCallPhone.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Recycled items
	protected RecyclerView recyclerView;
	/**
	 * Saved scroll position comes from findFirstCompletelyVisibleItemPosition on this manager and
	 * is restored with scrollToPosition in setupList.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Creates the adapter on first call and afterwards only swaps in the new playlist, then
	 * scrolls to the row saved by savePreferences. It finally consumes refreshPending, starting
	 * track 0 only when the service is stopped or is paused on a different list, so a list already
	 * playing is not restarted.
	 */
	private void setupList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// Create our adapter and associate it with the list
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio273852));
			}
			else {
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}

			// Scroll to saved position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending && currentPlaylist != null && audioService != null) {
				boolean isPlayingCurrent = currentPlaylist.matches(audioService.getPlaylist());

				// The first track starts only when the service is stopped, or paused on a list
				// that does not match this one.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
					// Start playing the first track
					playTrack(0);
				}

				refreshPending = false;
			}
		}
	}

	private void setTitle(final String status) {
		// statusText is cached so it can be saved for rotation and compared against the no_track
		// text when playback stops.
		statusText = status;

		// titleView is cleared in onStop and playTrack, so it is looked up again here;
		// updateSeekBar also treats a null titleView as a sign that the title needs refreshing.
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(status);
		}
	}

	private void setCurrentTime(final String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(final String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
	 * drawable and tints it inactive.
	 */
	private void updateShuffleIndicator(final ShuffleMode mode) {
		ImageButton modeButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (modeButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					modeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Each mode picks a drawable and a tint: ONE_TRACK uses the repeat-one icon, and OFF plus
	 * unknown values use the plain icon in the inactive colour.
	 */
	private void updateRepeatIndicator(final RepeatMode mode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatImage != null) {
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIndicators() {
		// Both modes are read from shared preferences rather than from the service, so the
		// indicators show the saved choice.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private int toolbarColor;
	/**
	 * Both colours keep this starting value until applyColors replaces them; applyColors runs at
	 * the end of onCreate and again when a toolbar swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * With mutedColor -1 the active colour comes from the toolbar theme's primary colour; if the
	 * theme attribute resolves to 0, activeColor keeps its earlier value. The inactive colour is
	 * derived from the active one when the theme exists and otherwise equals it.
	 */
	private void applyColors(final int mutedColor) {
		if (mutedColor == -1) {
			// No color given, take it from the toolbar theme
			int themeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (themeIndex != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeIndex));
			}
		}
		else {
			activeColor = mutedColor;
		}

		// Set default inactive color
		inactiveColor = activeColor;
		// The inactive colour starts equal to the active one and is only changed when a toolbar
		// theme is set, so without a theme the indicators look the same in both states.
		int themeIndex = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (themeIndex != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeIndex), activeColor);
		}

		// Apply colors to play button
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply color to track title
		TextView titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		// Apply colors to time
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		// Apply colors to other control buttons
		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply colors to mode indicators to represent inactive state
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

		// Both indicators get the inactive tint here; callers run updateModeIndicators afterwards
		// to tint the active mode.
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio273852_activity_title);
		// Inflate toolbar controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		// The stub is found only on first creation; once inflated it is gone from the hierarchy,
		// and findViewById with this id returns the inflated view instead.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id rather than assigning a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up button click listeners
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

		// Get the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean havePendingTrackInfoDialog = false;

		// These keys must match the ones written in onSaveInstanceState; a restored track-info
		// item means the "getting track info" dialog was open when the activity was destroyed.
		if (savedInstanceState != null) {
			// Persisted state to restore
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			havePendingTrackInfoDialog = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTitle(statusText);
			}

			// Restored so a progress request made before rotation is still shown once the menu is
			// rebuilt.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Playback is never started automatically on creation; only later code that sets this flag
		// can request it.
		refreshPending = false;

		// If the manager is already loading or expanding, for example after rotation, no new
		// request is started and its broadcast delivers the playlist later.
		if (!Audio273852_PlaylistManager.isLoadingOrExpanding(this)) {
			// Tracks are specified in arrays
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273852_track_types, R.array.Audio273852_track_files);

			// An expandable list is loaded asynchronously, so currentPlaylist stays null until
			// PlaylistManagerReceiver gets PLAYLIST_LOADED or, after a failed load,
			// PLAYLIST_EXPANDED.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load playlist file, and possibly expand it
				long maxAgeMillis = showingTrackInfo || havePendingTrackInfoDialog ? 0 : 86400000L;
				// 86,400,000 ms is one day; while a track-info dialog is showing or pending, 0 is
				// passed as the maximum age instead.
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Create the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The storage key and owner class name identify this screen's playlist;
				// startExpandPlaylist sets the same values so both paths produce matching lists.
				expander.storageKey = "Audio273852/playlist_757509_710560_273852";
				// Build playlist from resources
				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio273852_track_files, R.array.Audio273852_track_titles,
						R.array.Audio273852_track_descriptions, R.array.Audio273852_track_types);
				// The saved shuffle and repeat modes are applied before build so the new list
				// starts in the user's modes.
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// A non-expandable list is ready at once, so the adapter is created right here
				// instead of waiting for a broadcast.
				currentPlaylist = builder.build();
				setupList();
			}
		}
		else {
			// Playlist is already accessible
			if (savedInstanceState == null) {
				// On first creation the expandability flags are computed here; after rotation they
				// come from the saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio273852_track_types, R.array.Audio273852_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The manager is still working, so the refresh progress is shown; startRefreshProgress
			// defers it when the menu is not built yet.
			if (Audio273852_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys on this screen adjust the music stream even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Keep track of the default display orientation
		@SuppressWarnings("deprecation")
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The display's current rotation is stored in lastRotation.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colours apply until onToolbarSwatchReady supplies swatch colours.
		applyColors(-1);
	}

	/**
	 * Ids for the managed dialogs; showDialog creates each once through onCreateDialog and calls
	 * onPrepareDialog on every later show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Create the dialog
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed automatically
						showingTrackInfo = false;
					}
				};
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Only a running task is cancelled; with no task the dialog is simply
						// dismissed by the platform.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Fields are filled only while showingTrackInfo is set; trackInfoView stays null until
			// onCreateDialog has built the dialog.
			if (showingTrackInfo && trackInfoView != null) {
				View view;
				// Sync fields with view before showing
				// Set the title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				// An empty or missing title shows the track_has_no_title text rather than a blank
				// line.
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set the artist
				view = trackInfoView.findViewById(R.id.artist_heading);
				// The same pattern repeats for artist, album, year, stream status and description:
				// the heading, the divider line and the text view are shown together or hidden
				// together with GONE, so empty rows take no space.
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the album
				view = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the year
				view = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the shoutcast info
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the description
				view = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						// The scroll is posted so it runs after the new text has been laid out;
						// trackInfoScrollY comes from onSaveInstanceState, or is 0 after
						// showTrackInfo resets it.
						if (scrollView != null) {
							// Restore the previous scroll position
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A local copy is taken because the callbacks below capture it, while showTrackInfo
			// clears the field before they post their UI work.
			final AudioItem trackItem = trackInfoItem;

			if (trackItem != null) {
				// For a live stream the page is fetched only when its URL differs from
				// lastBadHtml; a null result records the URL, so the next request for it shows
				// empty info at once.
				if (trackItem.type.isLive()) {
					// Live stream
					if (isNewHtml(trackItem.url)) {
						// Restore the track item
						trackInfoItem = trackItem;
						// The callback always ends in showTrackInfo, passing null when the fetch
						// failed, which shows the item's own title and description only.
						TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(final TrackInfo2 trackInfo) {
								if (trackInfo == null) {
									lastBadHtml = trackItem.url;
								}
								showTrackInfo(trackItem, trackInfo);
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(callbacks);
						trackInfoTask = task;
						task.execute(new String[] { trackItem.url });
					}
					else {
						// The page is known to be unusable, show no metadata
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				}
				else {
					// Restore the track item
					trackInfoItem = trackItem;
					final AudioItem awaitingItem = trackItem;
					// Both a null result and the empty TrackInfo2 show the item without stream
					// status.
					TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(final TrackInfo2 trackInfo) {
							if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
								showTrackInfo(awaitingItem, trackInfo);
							}
							else {
								// Show no info
								showTrackInfo(awaitingItem, null);
							}
						}
					};

					// Bundled assets are opened directly; a playlist folder becomes a path prefix,
					// so folder "audio" and URL "a.mp3" open "audio/a.mp3".
					if (trackItem.isAsset()) {
						// Read the metadata from the asset file
						AssetMetadataTask task = new AssetMetadataTask(callbacks);
						trackInfoTask = task;

						try {
							final String trackUri = trackItem.url;
							String assetPath = trackUri;
							final String audioFilesPath = currentPlaylist != null ? currentPlaylist.folder : null;

							if (audioFilesPath != null && !"".equals(audioFilesPath)) {
								assetPath = audioFilesPath + "/" + assetPath;
							}

							final AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							// Show no info
							e.printStackTrace();
							// If the asset cannot be opened, the task and item are dropped and the
							// dialog switch is posted, so the progress dialog is removed after
							// this prepare call returns rather than during it.
							trackInfoTask = null;
							trackInfoItem = null;
							final Handler handler = this.handler;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										// Show no info
										showTrackInfo(trackItem, null);
									}
								});
							}
						}
					}
					else {
						// Read the metadata from the remote file
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callbacks);
						// Anything that is neither live nor an asset is read from its URL by
						// RemoteTrackInfoTask.
						trackInfoTask = task;
						task.execute(new String[] { trackItem.url });
					}
				}
			}
			else {
				// trackItem is null
				final Handler handler = this.handler;

				// With no item to look up, the progress dialog is removed by a posted runnable,
				// after the current show has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	private boolean isNewHtml(final String uriText) {
		// A null URL is never treated as new; any other URL is new unless it equals the last page
		// that returned no info.
		return uriText != null && !uriText.equals(lastBadHtml);
	}

	/**
	 * Clears the task and item before anything else so onSaveInstanceState stops recording a
	 * pending lookup. The UI work is posted to the handler, which was created with the activity on
	 * its thread, so the dialog calls run there even when the task calls back from elsewhere.
	 */
	private void showTrackInfo(final AudioItem awaitingItem, final TrackInfo2 trackInfo) {
		// Don't hold onto the item
		trackInfoTask = null;
		trackInfoItem = null;
		final Handler handler = this.handler;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfoText = "";

					// Only real stream info adds a song line and status text; null or the empty
					// TrackInfo2 leave just the item's title.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						final String nl = System.getProperty("line.separator");

						// The stream's song title goes under the item title after two line
						// separators, for example the item title, a blank line, then the song.
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = awaitingItem.title + nl + nl + trackInfo.getSongTitle();
						}
						else {
							trackInfoTitle = awaitingItem.title;
						}

						// The status text gets five lines: online or offline from the online field
						// being non-zero, current and unique listeners, peak listeners, maximum
						// listeners and bitrate, each joined by the platform line separator.
						shoutcastInfoText += trackInfo.online != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						shoutcastInfoText += nl;
						shoutcastInfoText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcastInfoText += nl;
						shoutcastInfoText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcastInfoText += nl;
						shoutcastInfoText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcastInfoText += nl;
						shoutcastInfoText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = awaitingItem.title;
					}

					// Artist, album and year are always cleared, so the info dialog hides those
					// rows; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastInfoText;
					trackInfoDescription = awaitingItem.description;
					// Reset the scroll position
					trackInfoScrollY = 0;
					// showingTrackInfo must be set before showDialog, because onPrepareDialog
					// fills the fields only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(awaitingItem.url);
				}
			});
		}
	}

	/**
	 * Keys in the shared-preferences file read by getShuffleMode and getRepeatMode and written by
	 * their setters; values are enum names.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * The saved name defaults to SEQUENTIAL when nothing has been stored, and valueOf throws
	 * IllegalArgumentException for a name that is not a ShuffleMode constant.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			// Try to get the saved value
			String name = preferences.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(name);
		}

		// mode stays null only when getSharedPreferences returns null; then the playlist, the
		// service, and finally SEQUENTIAL are tried in that order.
		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, updates the indicator,
	 * saves the choice, and shows the optional message.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				// Shuffle the playlist
				currentPlaylist.shuffle();
			}
		}

		Playlist activePlaylist = null;

		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}

		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;

			// If the service's list already has the same order as the activity's, for example
			// because it is the same object shuffled just above, it is not shuffled again, so both
			// keep one order.
			if (mode == ShuffleMode.SHUFFLE && (currentPlaylist == null || !activePlaylist.hasSameOrder(currentPlaylist))) {
				// Shuffle the playlist
				activePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		// Save shuffle mode to preferences
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the saved mode is what the next getShuffleMode
				// call reads.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Mirrors getShuffleMode: the saved name defaults to OFF, and valueOf throws for a name that
	 * is not a RepeatMode constant.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			// Try to get the saved value
			String name = preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * The service gets the mode through its setter and the activity's list through the field, so
	 * both agree even when they hold different playlist objects.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		// Save repeat mode to preferences
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated taps replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	private void showToast(final String message) {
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

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the audio service only once; the PLAYER_TYPE extra is sent as 0, and the binding
		// completes in audioConnection.
		if (!serviceBound && !serviceBinding) {
			// Don't bind multiple times
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value, so it is already true while the connection
		// is pending and onStop unbinds it even if onServiceConnected never ran.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so registrations stay paired across start and stop.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the service connects this only disables the seek bar, unless an earlier service
		// reference is still held; onServiceConnected calls it again.
		updateSeekBar();
	}

	/**
	 * Request code for the system settings screen opened by requestWriteSettings; onActivityResult
	 * matches on it.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private boolean canWriteSettings() {
		// Before Android M the WRITE_SETTINGS permission is granted at install, so no runtime
		// check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * telephony service counts as able to call.
	 */
	private boolean canCallPhone() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			// Can't call phones
			return false;
		}

		return true;
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and for TYPE_RINGTONE a phone radio. Only then is SetRingtoneService started with the item,
	 * the playlist folder and the sound type; each failed check shows a toast.
	 */
	private void setRingtone(final int index, final int type) {
		final String extStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (currentPlaylist != null) {
				AudioItem audioItem = null;

				if (currentPlaylist.isValidIndex(index)) {
					audioItem = currentPlaylist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						// A live stream can't be used as a sound
						String typeString = typeLabel(type);
						// Live streams have no file to copy, so the user is told which sound type
						// could not be set.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
					}
					else if (canCallPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						// Start a service to set the ringtone
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);

						// Pass the items by way of the Intent's extras
						serviceIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						serviceIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// What kind of sound type are we processing?
			String typeString = typeLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager constants and throws IllegalArgumentException for any
	 * other value.
	 */
	private String typeLabel(final int type) {
		String typeLabel;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeLabel;
	}

	/**
	 * True only when the service is connected and holds a playlist matching this one; controls use
	 * it to decide between commanding the service and just moving the list's index.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int trackIndex) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
			AudioItem trackItem = currentPlaylist.getItem(trackIndex);

			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				// The info entry (group 6) is added only when the row has an item.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && canCallPhone()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index; -1 marks an item not built by onCreateTrackMenu and goes to
	 * super. Known groups report handled, while unknown groups return super's answer directly.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;
		final int adapterPosition = item.getItemId();

		if (adapterPosition != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, adapterPosition);
						}
						else {
							requestWriteSettings(1, adapterPosition);
						}
					}

					break;

				case 2:
					// Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, adapterPosition);
						}
						else {
							requestWriteSettings(2, adapterPosition);
						}
					}

					break;

				case 3:
					// Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, adapterPosition);
						}
						else {
							requestWriteSettings(3, adapterPosition);
						}
					}

					break;

				case 4:
					// Share
					if (shareEnabled) {
						Intent shareIntent = null;

						if (currentPlaylist != null) {
							final AudioItem audioFileItem = currentPlaylist.getItem(adapterPosition);

							if (audioFileItem != null) {
								String nowPlayingText = nowPlayingText(audioFileItem);

								// If the item yields no text, the app title fills the listening_to
								// string, so the shared text is never empty.
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to,
											AppTitles.getTitle(this, appTitleIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					break;

				case 6:
					// Track info
					if (currentPlaylist != null) {
						AudioItem audioItem;
						audioItem = currentPlaylist.getItem(adapterPosition);

						if (audioItem != null) {
							audioItem.type.isLive();
							// Show the dialog on a UI thread
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;

				case 11:
					// Download and play
					if (currentPlaylist != null) {
						final AudioItem audioFileItem = currentPlaylist.getItem(adapterPosition);

						// Only downloadable, non-live items are fetched. With the cache service
						// bound the download starts directly; otherwise an intent starts the
						// service, and the AUTOPLAY extra true matches the third argument used in
						// the direct call.
						if (audioFileItem != null && audioFileItem.isDownloadable() && !audioFileItem.type.isLive()) {
							// Download the item in the background
							if (cacheService != null) {
								cacheService.download(audioFileItem.url, false, true);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioFileItem.url);
								downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}

							eventAction();
							getActivityTitleForAnalytics();
						}
					}

					break;

				case 12:
					// Download
					if (currentPlaylist != null) {
						final AudioItem audioFileItem = currentPlaylist.getItem(adapterPosition);

						// Same as download-and-play, with autoplay false in both the direct call
						// and the intent.
						if (audioFileItem != null && audioFileItem.isDownloadable() && !audioFileItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioFileItem.url, false, false);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioFileItem.url);
								downloadIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}

					break;

				case 13:
					// Cancel download
					if (currentPlaylist != null && cacheService != null) {
						final AudioItem audioFileItem = currentPlaylist.getItem(adapterPosition);

						if (audioFileItem != null) {
							cacheService.cancelDownload(audioFileItem.url);
						}
					}

					break;

				case 14:
				// Both groups start the selected track through playTrack.
				case 15:
					// Play
					playTrack(adapterPosition);
					eventAction();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause
					if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(adapterPosition)) {
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}

					break;

				case 17:
					// Stop
					if (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()) &&
							currentPlaylist.isCurrentIndex(adapterPosition)) {
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}

					break;

				case 18:
					// Rewind to the start
					if (audioService != null && currentPlaylist != null) {
						boolean changed;

						// If the row is the track now playing, the player seeks to 0 and the
						// stored position is reset; otherwise only the stored position, keyed by
						// the track URI, is reset. Without a cache service and another track
						// playing nothing changes, so the list is not redrawn.
						if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(adapterPosition)) {
							audioService.queueIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.putInt(currentPlaylist.getUri(adapterPosition), 0);
							}

							changed = true;
						}
						else if (cacheService != null) {
							cacheService.putInt(currentPlaylist.getUri(adapterPosition), 0);
							changed = true;
						}
						else {
							changed = false;
						}

						if (changed) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				case 19:
					// Delete the cached file
					if (currentPlaylist != null) {
						final AudioItem audioFileItem = currentPlaylist.getItem(adapterPosition);

						if (audioFileItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioFileItem.url);
							}
							else {
								// Without a bound cache service the delete is sent as an intent,
								// which starts the service if needed.
								Intent deleteIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioFileItem.url);
								startService(deleteIntent);
							}
						}
					}

					break;

				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public final void onTrackClick(final int adapterPosition) {
		// Negative positions, such as RecyclerView's -1 for a row being removed, are ignored.
		if (adapterPosition >= 0) {
			playTrack(adapterPosition);
			eventAction();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Marks the index in the activity's list, then needs both an adapter item and a service: the
	 * playlist goes to the service and a play intent with TRACK_INDEX follows. titleView is
	 * cleared so the next updateSeekBar refreshes the title; an unbound service is bound with the
	 * same intent, otherwise the seek bar is refreshed now.
	 */
	private void playTrack(final int adapterPosition) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(adapterPosition);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioFileItem = null;

		if (adapter != null) {
			audioFileItem = (AudioItem)adapter.getItem(adapterPosition);
		}

		if (audioFileItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", adapterPosition);
			startService(serviceIntent);
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Repeat items need a playlist and otherwise fall through to super; the shuffle items leave
	 * handled false, so super also runs for them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();

		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.refresh) {
			// The list position is saved before expanding so setupList can scroll back to it when
			// PLAYLIST_EXPANDED arrives.
			savePreferences();
			startExpandPlaylist();
			eventAction();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == R.id.share) {
			String status = "";
			String currentUriString;

			if (audioService != null && audioService.hasTrack()) {
				// We have a valid track title
				currentUriString = audioService.getNowPlayingText();

				// The service's text is used unless it is empty or equals the no_track string,
				// which would read oddly inside listening_to.
				if (currentUriString != null && currentUriString.length() > 0 && !currentUriString.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, currentUriString);
				}

				final AudioItem awaitingItem = audioService.getCurrentItem();

				if (awaitingItem != null && awaitingItem.isRemote()) {
					// Add the track URI
					if (status.length() > 0) {
						status += " ";
					}

					status += awaitingItem.url;
				}
			}
			else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
				status = nowPlayingText(currentPlaylist.getCurrentItem());
			}

			if (status.length() == 0) {
				status = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex));
			}

			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(sendIntent);
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.stop) {
			// Stop the current track
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(final View clickedView) {
		if (clickedView != null) {
			int id = clickedView.getId();

			if (id == R.id.play) {
				// Start the current track.
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.queueIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist index 0 is sent; otherwise the list's current index is
					// sent as it is.
					final int currentIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", currentIndex);
					serviceIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					eventAction();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Pause the current track.
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop) {
				// Stop the current track.
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrent()) {
					// Start the previous track
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (currentPlaylist != null) {
					// Nothing plays here; only the highlighted row changes, and a later play press
					// starts from it.
					currentPlaylist.previous();
					final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					// Start the next track
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (currentPlaylist != null) {
					currentPlaylist.advance(AdvanceReason.MANUAL);
					final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The current mode is read from preferences, so the toggle follows the saved value
				// rather than the service's.
				final ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycle through repeat modes: Off, One Track, All Tracks
				final RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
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
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);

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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;

			// Remove refresh item
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Add the current shuffle and repeat modes
		MenuItem groupItem = menu.findItem(R.id.shuffle_mode);

		if (groupItem != null) {
			SubMenu submenu = groupItem.getSubMenu();

			if (submenu != null) {
				// Set the current shuffle mode
				final int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		groupItem = menu.findItem(R.id.repeat_mode);

		if (groupItem != null) {
			SubMenu submenu = groupItem.getSubMenu();

			if (submenu != null) {
				// Set the current repeat mode
				RepeatMode repeatMode = getRepeatMode();
				int id = 0;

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

					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = submenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio273852_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				startExpandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// Save persisted state
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll position is captured only while it is showing; otherwise nothing is
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save track info dialog scroll position
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio273852_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist state to a file
			savePlaylistFile();
		}

		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshProgress();
		// onServiceConnected starts blinking again while the service is paused.
		stopBlinking();
	}

	private void savePreferences() {
		// The first fully visible row is saved; it is -1 when no row is fully visible, for example
		// with an empty list, and is stored as 0. The playback state name and current index are
		// saved as well when a playlist exists.
		if (layoutManager != null) {
			// Make sure a valid index is saved
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view; if the menu does not exist yet, the request is
	 * recorded so onCreateOptionsMenu can start it.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// Will be started when the options menu is created
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred request is cleared too, so a progress view cancelled before the menu existed
	 * never appears.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Hands a fresh, empty playlist with the saved modes to the manager through its static setter
	 * before starting it, then passes the resource array ids and the file name.
	 * SAVE_AFTER_EXPANDING makes the manager save the result, and the new list returns through the
	 * PLAYLIST_EXPANDED broadcast.
	 */
	private void startExpandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio273852_PlaylistManager.class);
		// Build a default playlist
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio273852/playlist_757509_710560_273852";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio273852_PlaylistManager.setCurrentPlaylist(newPlaylist);
		serviceIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273852_track_files);
		serviceIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273852_track_titles);
		serviceIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273852_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273852_track_types);
		serviceIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273852_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshProgress();
	}

	/**
	 * The seek bar is looked up on every call because onStop clears the field. It is enabled only
	 * while the service plays this list; its maximum is the track duration, and a position or
	 * duration of -1 shows "0:00". Polling through progressRunnable starts once per second while
	 * playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						// Update the status text
						setTitle(audioService.getNowPlayingText());
					}

					// Show the current position
					final int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call; a user drag seeks the player only while
				// it plays this list, but the time label always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {}
				});
				// Set the play and pause button visibility.

				final boolean isPlaying = audioService.isPlaying();
				// The play and pause buttons are refreshed from the service's current state.
				updateControls(isPlaying);
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service reports playing, so polling ends on its own
	 * when playback stops or onStop clears the seek bar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Exactly one of the two buttons is visible: pause only while the service plays this list,
	 * play in every other case.
	 */
	private void updateControls(final boolean isPlaying) {
		// Set the playback control button's visibility to reflect the current playback state
		boolean modeIsSame = isPlaying && isPlayingCurrent();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (modeIsSame) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (modeIsSame) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Needs currentTimeView; without it the blinker keeps running, and with it the time is
		// left visible after stopping.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on its thread; showTrackInfo and the
	 * lookup error paths use it to reach dialogs safely from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * The activity's list is published through the manager's static setter before the service
	 * starts, because the SAVE intent itself carries only the file name; completion is reported as
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylistFile() {
		Intent serviceIntent = new Intent("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.action.SAVE", null, this,
				Audio273852_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273852_playlist.json");
		Audio273852_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(serviceIntent);
	}

	/**
	 * The maximum age is passed to the manager; the result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
	 */
	private void loadPlaylist(long markStaleAfterMillis) {
		Intent serviceIntent = new Intent("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.action.LOAD", null, this,
				Audio273852_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273852_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", markStaleAfterMillis);
		startService(serviceIntent);
	}

	/**
	 * Callers have already stored newPlaylist in currentPlaylist. A service list equal to it only
	 * passes on its playback state; a service list that does not match it is left untouched and
	 * the method returns. Otherwise the service's track index is carried over, for example track X
	 * at index 3 found at index 5 in the new list makes 5 current.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.reset();

				if (!servicePlaylist.isEqualTo((Object)currentPlaylist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Preserve the current track
					int currentPosition = servicePlaylist.getCurrentIndex();

					// The stored index is trusted only if it still points at the service's current
					// item; otherwise the item is searched in the new list by equality and then by
					// URL, and -1 means not found.
					if (currentPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
						// Audio item changed, look for it in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentPosition = newPlaylist.indexOf(currentItem);

							if (currentPosition == -1) {
								// Try to match by URI
								currentPosition = newPlaylist.indexOfUri(currentItem.url);
							}
						}
						else {
							currentPosition = -1;
						}
					}

					// An index not found or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}

				// Preserve the playlist state
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// With no service playlist at all, the new list is handed over directly with no index
			// adjustment.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Background pass that reconciles each cache entry of the activity's playlist with the files
	 * on disk and with the player's state. It reads activity fields directly, so the activity
	 * field must be set before execute; its Boolean result tells onPostExecute whether any entry
	 * changed.
	 */
	final class CacheCleanupTask extends AsyncTask {
		Audio273852 activity;

		@Override
		protected final Object doInBackground(final Object... params) {
			final Playlist currentPlaylist = activity.currentPlaylist;
			final AudioService audioService = activity.audioService;
			boolean itemsModified = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// When isCacheAvailable is false, fileExists is false for every entry, so every
				// cached flag is cleared.
				boolean autoRemove = CacheSettings.isCacheAvailable();
				boolean requeueDownloads = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					// Get the current track
					boolean currentActive = currentPlaylist.matches(audioService.getPlaylist());
					// If the service plays another list, an empty item stands in for the current
					// track, and currentActive being false keeps every track from being treated as
					// current.
					AudioItem currentItem = currentActive ? audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = currentPlaylist.size();

					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem track = currentPlaylist.getItem(index);

						if (track != null) {
							final String uriText = track.url;
							final boolean isCurrent = track.matches(currentItem);

							if (activity.cacheService.contains(uriText)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uriText);

								if (cacheItem.cached) {
									boolean fileExists = autoRemove && activity.cacheService != null && uriText != null &&
											uriText.length() > 0 && new File(activity.cacheService.getStringValue(uriText)).exists();

									// A cached flag whose file is missing, or whose stored path is
									// empty, is cleared so the row no longer shows a local copy.
									if (!fileExists) {
										// Clear the local flag for files that aren't cached
										activity.cacheService.putBoolean(uriText, false);
										itemsModified = true;
									}
								}

								final CacheState cacheState = cacheItem.state;

								// When auto-download is on, queued entries are re-requested;
								// otherwise a PLAYING or STREAMING entry that is not the player's
								// current track is reset to STOPPED.
								if (requeueDownloads && cacheState == CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLive()) {
										// Restart the queued download
										activity.cacheService.download(track.url, false, false);
									}
								}
								else
									// Stop items that are no longer the active track
									if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
										if (!currentActive || !isCurrent) {
											activity.cacheService.putType(uriText, CacheState.STOPPED);
											itemsModified = true;
										}
									}
							}

							// Set the current track's display state based on the player state
							if (currentActive && isCurrent) {
								// The current track's entry follows the player: playing becomes
								// STREAMING or PLAYING, paused becomes PAUSED, and a stopped
								// player leaves the entry unchanged.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.putType(uriText, CacheState.STREAMING);
										itemsModified = true;
									}
									else {
										activity.cacheService.putType(uriText, CacheState.PLAYING);
										itemsModified = true;
									}
								}
								else {
									if (audioService.isPaused()) {
										activity.cacheService.putType(uriText, CacheState.PAUSED);
										itemsModified = true;
									}
								}
							}
						}
					}
				}
				else {
					// AudioService not running
					final int itemCount = currentPlaylist.size();

					for (int index = 0; index < itemCount && !isCancelled(); index++) {
						AudioItem track = currentPlaylist.getItem(index);

						if (track != null) {
							final String uriText = track.url;

							if (activity.cacheService.contains(uriText) && activity.cacheService.getItem(uriText).cached) {
								boolean fileExists = autoRemove && activity.cacheService != null && uriText != null &&
										uriText.length() > 0 && new File(activity.cacheService.getStringValue(uriText)).exists();

								if (!fileExists) {
									// Clear the local flag for files that aren't cached
									activity.cacheService.putBoolean(uriText, false);
									itemsModified = true;
								}
							}
						}
					}
				}
			}

			// Boxed for the raw AsyncTask result, which onPostExecute casts back to Boolean.
			return new Boolean(itemsModified);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean itemsModified = (Boolean)result;

			// The list is redrawn only when the pass finished uncancelled, changed at least one
			// entry, and the activity still has its RecyclerView.
			if (!isCancelled() && itemsModified && activity.recyclerView != null) {
				final RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();

				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * All broadcasts are ignored unless the service plays this list, so events from another list
	 * never touch this screen. Every state change ends with a list redraw and a fresh cache sync,
	 * so row states match the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrent()) {
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
					// The playback state has changed
					final String playbackStateName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					// PLAYER_TYPE is read but not used by the switch.
					intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					final PlaybackState state = PlaybackState.valueOf(playbackStateName);

					// Preparing resets the bar and time and shows the pause button; Playing reruns
					// updateSeekBar, which also restarts polling; Paused shows play and blinks;
					// Stopped resets the bar and controls.
					switch (state) {
						case Preparing:
							// Update the status
							if (audioService != null) {
								setTitle(audioService.getNowPlayingText());
							}

							// Update the play button state.
							updateControls(true);
							stopBlinking();

							// Reset the seek bar
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;

						case Playing:
							// Update the status
							updateSeekBar();
							// Update the play button state.
							updateControls(true);
							stopBlinking();
							break;

						case Paused:
							// Update the play button state.
							updateControls(false);
							startBlinking();
							break;

						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							// Reset the seek bar
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							// Update the play button state.
							updateControls(false);
							stopBlinking();

							// After a stop the title is cleared unless it already shows the
							// no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitle("");
							}

							break;

						default:
							break;
					}

					final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
					startCacheSync();
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position defaults to 0 if the extra is missing.
						final int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String channelText = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track string; while the player is stopped, new
					// text is blanked instead unless the title already shows no_track.
					if (channelText == null || channelText.length() == 0) {
						channelText = getString(R.string.no_track);
					}
					else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == PlaybackState.Stopped &&
									statusText != null && !statusText.equals(getString(R.string.no_track))) {
								channelText = "";
							}
						}
					}

					setTitle(channelText);
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
					final String errorText = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");

					// An error message replaces the title; a broadcast without one leaves the
					// title unchanged.
					if (errorText != null) {
						setTitle(errorText);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Only the action is compared; no view changes on either ring-tone broadcast.
			final String action = intent.getAction();

			if (!"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// Both "loaded" and "expanded" compute playingCurrentList before currentPlaylist is
			// replaced, because it must compare against the old list; a service with no playlist
			// counts as playing it. The saved modes then overwrite the new list's own modes.
			if ("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Is the service playing the current list?
				final boolean playingCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
				// Get shuffle and repeat before updating the playlist
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio273852_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					setupList();
					updateModeIndicators();
					// The loaded list is saved right away, so the file written by the manager is
					// refreshed with the saved modes and the synced index.
					savePlaylistFile();

					// Keep playing the new playlist if that's what we're doing
					if (playingCurrentList) {
						audioService.setPlaylist(currentPlaylist);
						audioService.queueIndex = 0;
					}

					updateSeekBar();

					// Blinking resumes if the loaded list is the one paused in the service.
					if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == PlaybackState.Paused) {
						// Blink the track display
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources; the result returns
				// as PLAYLIST_EXPANDED.
				startExpandPlaylist();
			}
			else if ("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Is the service playing the current list?
				final boolean playingCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
				// Get shuffle and repeat before updating the playlist
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio273852_PlaylistManager.getCurrentPlaylist();

				// Same as the loaded case without the save, since the manager already saves after
				// expanding; the progress view stops even when no new list arrived.
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					setupList();
					updateModeIndicators();

					// Keep playing the new playlist if that's what we're doing
					if (playingCurrentList) {
						audioService.setPlaylist(currentPlaylist);
						audioService.queueIndex = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist is saved
			}
			else if ("com.mivorio.dev710560.app757509.Audio273852.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a STATUS value that is not a PlaylistStatus name; only
				// ERROR_EXPANDING needs action, stopping the refresh progress.
				final String statusText = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

					switch (playlistStatus) {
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
}
