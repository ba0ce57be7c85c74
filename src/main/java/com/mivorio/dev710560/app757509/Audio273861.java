/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and controls a bound AudioService by sending it start-service intents for play,
 * pause, stop, previous and next. A second bound AudioCacheService keeps download and play state
 * per track url, and CacheSyncTask brings that state up to date in the background after each
 * connection and state change. Three broadcast receivers are registered in onStart and
 * unregistered in onStop; they feed playlist manager results, player state and ringtone results
 * back into the views. Most steps that touch the service first use matches to check that it holds
 * this screen's list, and a ringtone choice waits in two pending fields while a chain of
 * permission requests runs.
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

import java.io.File;
import java.io.IOException;

public class Audio273861 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Name passed to switchCache once the cache service connects, so this screen reads and writes
	 * its own cache data.
	 */
	private static final String CACHE_FILENAME = "Audio273861_cache.dat";

	/**
	 * The list shown and controlled here. It is null until one is built or loaded, and it may be
	 * replaced by a loaded or expanded list, or by the service's own instance when the two match.
	 */
	private Playlist playlist;

	/**
	 * When true, the next service connection or track list refresh starts track 0 and then clears
	 * the flag; onCreate sets it false.
	 */
	private boolean pendingRefresh;

	private static boolean initialized = true;
	private boolean retainingInstance;

	/**
	 * Whether the track resources describe a list the manager must expand. Such lists are loaded,
	 * refreshed and saved through Audio273861_PlaylistManager instead of being built in place.
	 */
	private boolean playlistExpandable;

	/**
	 * The refresh menu item, or null when the menu has none. startProgress records a refresh
	 * spinner that was asked for before the menu existed.
	 */
	private MenuItem refreshItem;
	private boolean startProgress;
	/**
	 * Set for expandable playlists; it keeps the refresh item in the options menu, which removes
	 * the item otherwise.
	 */
	private boolean needRefreshAction;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Audio toolbar
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text passed to setTitleText. It is saved across recreation and compared with the
	 * no_track string when the player stops.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Background color last applied to the music controls by onToolbarSwatchReady.
	 */
	private int toolbarSwatch;
	/**
	 * Color for active controls and time text; applyColors replaces it with the title color or the
	 * toolbar theme's primary color.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Dimmer color for inactive shuffle and repeat indicators, derived from accentColor when a
	 * toolbar theme exists.
	 */
	private int tintColor = 0xdfffffff;

	// Track info dialog fields
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Text fields of the track info dialog. setTrackInfo fills them, onSaveInstanceState saves
	 * them and onCreate restores them, so an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view. It is saved while the dialog shows and restored
	 * by a posted scrollTo.
	 */
	int trackInfoScrollY;

	/**
	 * Track whose info is being fetched while spinner dialog 3 shows. It is saved as a parcelable
	 * so a recreated activity can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; it is cancelled when the spinner is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Url of the last live item whose fetch returned no info. A later request for the same url
	 * shows empty info without fetching again.
	 */
	volatile String lastHtml;

	/**
	 * Resource id passed to AppTitles.getTitle for the fallback share text; -1 as set here.
	 */
	int appNameResId = -1;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Ringtone request waiting on a permission or settings result. pendingRequestCode holds the
	 * menu group (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the track
	 * position; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Single toast reused by showToast.
	 */
	private Toast toast = null;

	/**
	 * Cache service instance and its bind state. cacheBound turns true as soon as bindService
	 * accepts the bind, before onServiceConnected sets cacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private CacheSession pendingLoader;

	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 * serviceBindRequested keeps onStart from binding again while a bind is outstanding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;

	/**
	 * Decide which context menu actions are offered. The ringtone, notification and alarm entries
	 * appear only when their flag is true, and onContextItemSelected checks the flags again.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Player type read from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Visibility state that flips on each blinker tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Handler on the thread that creates the activity, used to post dialog changes.
	 */
	private final Handler handler = new Handler();

	/**
	 * Looked up again on each updateSeekBar call and cleared in onStop, so updates that arrive
	 * after the screen stops skip it.
	 */
	private SeekBar seekBar;

	private int rotation = -1;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	// Service lifecycle

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Bound in onStart and playTrack. On connect it reconciles this screen's playlist with the
		// service's and refreshes the controls.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service object, which is read here directly.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// The seek bar and buttons stay disabled while audioService is null, so they are
			// refreshed first.
			updateSeekBar();
			// A paused service makes the current time blink, matching the Paused branch of
			// AudioServiceReceiver.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this playlist without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When both lists match, this screen adopts the service's instance so both
					// refer to one object, and the adapter is pointed at it as well. A service
					// list that does not match is left alone.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A refresh requested before the service was ready plays the first track now.
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// The icons are redrawn from the modes saved in preferences.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches the service to this screen's cache file and starts a cache sync. The
	 * sync needs cacheService, so it cannot run before this point.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.switchCache(CACHE_FILENAME);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Blinking display of current time
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public final void run() {
			// Each run flips the current time view between visible and invisible, which makes it
			// blink while paused. onStop and the non-paused states stop the blinker and force the
			// view visible.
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

	// This is run repeatedly while sound is playing in order to update the time bar.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Moves the seek bar and time text to the service position. The runnable posts itself
			// again every 1000 ms while the service plays, so the chain ends by itself once
			// playback pauses or stops. A position of -1 shows 0:00.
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
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Colors the music controls. A statusColor of -1 takes the primary color of the toolbar theme
	 * as accent; any other value is used as is. Here the shuffle and repeat indicators get the
	 * dimmer tintColor, and updateShuffleIcon and updateRepeatIcon later pick accent or tint by
	 * mode. Each view is looked up and skipped when absent.
	 */
	private void applyColors(int statusColor)
	{
		// onCreate passes -1, and onToolbarSwatchReady may pass it too.
		if (statusColor == -1)
		{
			// Default appearance
			int res = ThemeUtils.getAttrResourceId(Audio273861.this, R.attr.toolbar_theme);
			if (res != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Audio273861.this, res));
			}
		}
		else
		{
			accentColor = statusColor;
		}
		// Without a toolbar theme the tint equals the accent, so active and inactive indicators
		// look the same.
		tintColor = accentColor;
		int res = ThemeUtils.getAttrResourceId(Audio273861.this, R.attr.toolbar_theme);
		if (res != 0)
		{
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio273861.this, res), accentColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Track time display
		TextView tField = (TextView)findViewById(R.id.track_title);
		if (tField != null)
		{
			tField.setTextColor(accentColor);
		}

		tField = (TextView)findViewById(R.id.time_current);
		if (tField != null)
		{
			tField.setTextColor(accentColor);
		}

		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		tField = (TextView)findViewById(R.id.time_total);
		if (tField != null)
		{
			tField.setTextColor(accentColor);
		}
	}

	/**
	 * Picks the repeat icon and color by mode. OFF uses the plain icon in tintColor, ONE_TRACK the
	 * single-track icon in accentColor, and ALL_TRACKS the plain icon in accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SHUFFLE only recolors the button to accentColor and keeps whatever drawable it already has.
	 * SEQUENTIAL and any other value reset the icon and use tintColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Looks the view up on first use and caches it. This cache survives onStop, while titleView is
	 * cleared there so the title is reloaded.
	 */
	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it is still saved and
	 * compared later.
	 */
	private void setTitleText(String s)
	{
		statusText = s;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(s);
		}
	}

	// Called when a track is selected from the list
	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions are ignored. Other positions go to playTrack, which checks the
		// adapter item itself.
		if (position >= 0)
		{
			playTrack(position);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Lower-cases the prefix, giving audio_event.
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the long-press menu for one row. The group id encodes the action (1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 track info), and the item id carries the row position,
	 * which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the item exists.
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed)
				{
					// isCdmaOrNoPhone is true when there is no TelephonyManager or the phone type
					// is anything other than PHONE_TYPE_NONE, so a device reporting no phone gets
					// no ringtone entry.
					if (isCdmaOrNoPhone())
					{
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (notificationAllowed)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Create a new localizable String describing what track we're listening to.
	private String buildListeningText(AudioItem item)
	{
		// Example: name "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; only
		// album "B" gives "Song (B)". A remote item gets a space and its url appended. With no
		// name, the url alone is used, or an empty string. A non-empty result goes through the
		// listening_to resource.
		String newText = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artistName = item.artist;
				String albumName = item.album;
				String albumYear = item.year;

				boolean haveArtist = artistName != null && artistName.length() > 0;
				boolean haveAlbum = albumName != null && albumName.length() > 0;
				boolean haveYear = albumYear != null && albumYear.length() > 0;

				// A year alone gives "Song (1999)", following the last branch below.
				if (haveArtist || haveAlbum || haveYear)
				{
					// Title plus media info
					newText = trackTitle + " (";
					if (haveArtist)
					{
						newText += artistName;
						if (haveAlbum)
						{
							newText += ", " + albumName;
						}
						if (haveYear)
						{
							newText += ", " + albumYear;
						}
					}
					else
					{
						// Have album but no artist
						if (haveAlbum)
						{
							newText += albumName;

							if (haveYear)
							{
								newText += ", " + albumYear;
							}
						}
						else
						{
							if (haveYear)
							{
								newText += albumYear;
							}
						}
					}
					newText += ")";
				}
				else
				{
					// Title only
					newText = trackTitle;
				}

				if (item.isRemote())
				{
					if (newText.length() > 0)
					{
						newText += " ";
					}
					newText += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url == null || url.length() <= 0)
				{
					newText = "";
				}
				else
				{
					newText = item.url;
				}
			}
		}
		else
		{
			newText = "";
		}
		return newText.length() == 0 ? "" : getString(R.string.listening_to, newText);
	}

	/**
	 * Dispatches on the group id set in onCreateTrackMenu and uses the item id as the playlist
	 * position. Groups 11 to 19 act on downloads, playback and stored position. Unknown groups and
	 * an item id of -1 go to the superclass. Every handled group returns true, even when its guard
	 * skips the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean ok = true;

		int target = item.getItemId();
		if (target != -1)
		{
			switch (item.getGroupId())
			{
			// Each sound type first needs WRITE_SETTINGS access. Without it the user is sent to
			// system settings, and onActivityResult replays the choice.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtoneSet(1, target);
					}
					else
					{
						requestWriteSettings(1, target);
					}
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtoneSet(2, target);
					}
					else
					{
						requestWriteSettings(2, target);
					}
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtoneSet(3, target);
					}
					else
					{
						requestWriteSettings(3, target);
					}
				}
				break;
			case 4:
				if (shareAllowed)
				{
					Intent share = null;

					if (playlist != null)
					{
						AudioItem current = playlist.getItem(target);
						if (current != null)
						{
							// With no title or url, the share text falls back to the app title,
							// the same fallback the share option item uses.
							String text = buildListeningText(current);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							t.show();
						}
					}
					else
					{
						Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						t.show();
					}

					if (share != null)
					{
						startActivity(share);
					}
				}
				break;

			// Opens spinner dialog 3; onPrepareDialog then starts the fetch for pendingItem.
			case 6:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(target);
					if (item2 != null)
					{
						boolean haveMetadata = item2.type.isLive();
						pendingItem = item2;
						showDialog(3); // Getting track info
					}
				}

			}
			break;

			// Downloads through the bound service when present, and otherwise by starting the
			// cache service with a DOWNLOAD intent; live items are skipped. The two paths pass the
			// autoplay choice differently: as the third download argument or as the AUTOPLAY
			// extra.
			case 11:
			{
				// Download and play podcast
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(target);
					if (item2 != null && item2.isDownloadable())
					{
						if (!item2.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.url, false, true);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
								cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);

								startService(cacheIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			}

			// Same as group 11, with autoplay false and no analytics calls.
			case 12:

				// Download podcast but do not play
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(target);
					if (item2 != null && item2.isDownloadable())
					{
						if (!item2.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.url, false, false);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);
								cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);

								startService(cacheIntent);
							}
						}
					}
				}
				break;

			// Needs the bound cache service; without it nothing is cancelled.
			case 13:

				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem item2 = playlist.getItem(target);
					if (item2 != null)
					{
						cacheService.cancelDownload(item2.url);
					}
				}
				break;

			// Groups 14 and 15 both start the chosen track.
			case 14:

				playTrack(target);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 15:

				playTrack(target);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			// Acts only when the service holds a list matching this one and the chosen row is its
			// current index; any other row is left alone.
			case 16:

				// Pause the selected track if it is the one being played
				if (audioService != null)
				{
					if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(target))
					{
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 17:

				// Stop the selected track if it is the one being played
				if (audioService != null)
				{
					if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(target))
					{
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			// Rewinds the service when the chosen row is the playing one. With a bound cache
			// service it also stores 0 under the row's uri in either case. The rows are redrawn
			// whenever anything changed.
			case 18:

				// Reset position
				if (audioService != null && playlist != null)
				{
					boolean playlistChanged = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(target))
					{
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							String itemUrl = playlist.getUri(target);
							cacheService.putInt(itemUrl, 0);
						}

						playlistChanged = true;
					}
					else
					{
						if (cacheService != null)
						{
							String itemUrl = playlist.getUri(target);
							cacheService.putInt(itemUrl, 0);
							playlistChanged = true;
						}
					}

					// Kick the adapter to refresh
					if (playlistChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes through the bound cache service, or by starting it with a DELETE intent.
			case 19:

				// Delete downloaded podcast
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(target);
					if (item2 != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item2.url);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", item2.url);

							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				ok = super.onContextItemSelected(item);
				break;
			}
		}
		else
		{
			ok = super.onContextItemSelected(item);
		}

		return ok;

	}

	// Whether the app may write the system settings.
	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) this permission is granted at install, so the check returns
		// true.
		boolean ok = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ok = Settings.System.canWrite(this);
		}

		return ok;
	}

	/**
	 * True when no TelephonyManager is available or the device reports a phone type other than
	 * PHONE_TYPE_NONE. setRingtoneForType refuses the ringtone type when it is false.
	 */
	private boolean isCdmaOrNoPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the sound once storage write permission is held. Otherwise it asks for that permission
	 * with the group number as request code, first through a rationale dialog when the platform
	 * asks for one, and onRequestPermissionsResult finishes the job. The pending fields stay set
	 * while a request is open and are cleared on decline, cancel or completion.
	 */
	private void requestRingtoneSet(int type, int track)
	{
		pendingRequestCode = type;
		pendingRingtoneType = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int buttonId)
					{
						switch (buttonId)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the stored group, so onRequestPermissionsResult
							// maps it back to the sound type.
							ActivityCompat.requestPermissions(Audio273861.this,
									new String[]
									{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
									}
									, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelClickListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio273861.this,
						new String[]
						{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						}
						, type);
			}
		}
		else
		{
			// Already have permission
			switch (type)
			{
			// Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
			case 1:
				setRingtoneForType(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneForType(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneForType(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by button id. Dismissing the dialog
	 * with back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Explains why WRITE_SETTINGS is needed and, on OK, opens the system page for this package
	 * with request code 50. onActivityResult resumes the pending ringtone when access was granted.
	 */
	private void requestWriteSettings(int type, int track)
	{
		pendingRequestCode = type;
		pendingRingtoneType = track;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int buttonId)
			{
				switch (buttonId)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					// ACTION_MANAGE_WRITE_SETTINGS with a package uri opens the settings page for
					// this one app.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
					startActivityForResult(intent, 50);
				}
				break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelClickListener);
	}

	/**
	 * Checks the request and hands the work to SetRingtoneService. It needs mounted external
	 * storage, a playlist and a valid row; it rejects live streams, and it rejects the ringtone
	 * type when isCdmaOrNoPhone is false. The service receives the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setRingtoneForType(int track, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(track))
				{
					item = playlist.getItem(track);
				}

				if (item != null)
				{
					if (item.type.isLive())
					{
						// getRingtoneTypeName supplies the sound type name for the message; it
						// throws for any type other than the three used here.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isCdmaOrNoPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request codes 1 to 3 are the groups used in requestRingtoneSet, and a grant replays the
	 * stored track. The pending fields are cleared whatever the result, even for codes handled by
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneForType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent results)
	{
		// 50 is the request code from requestWriteSettings. When access now exists,
		// requestRingtoneSet runs again and continues to the storage permission check.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1)
				{
					if (pendingRingtoneType != -1)
					{
						requestRingtoneSet(pendingRequestCode, pendingRingtoneType);
					}
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, results);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio273861_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Inflates the menu, keeps or removes the share and refresh items, and remembers the refresh
	 * item. A spinner asked for by showRefreshAction before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. Otherwise refreshItem stays null, so
		// showRefreshAction only records startProgress.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update shuffle settings
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();

				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Update repeat settings
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				int checkedId = R.id.repeat_mode_off;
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
				}
				MenuItem item = submenu.findItem(checkedId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that leave ok false, such as the shuffle entries, also reach the superclass after
	 * being handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ok = false;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:

			Toast t = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			t.show();
			ok = true;
			break;

		// Saves the scroll position first, so refreshTrackList can restore it when the expanded
		// list arrives.
		case R.id.refresh:

			// Refresh playlist in the background
			saveListPosition();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();

			ok = true;
			break;

		// Shuffle commands
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat commands
		case R.id.repeat_mode_off:
			// Without a playlist the repeat entries do nothing here and go on to the superclass.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				ok = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				ok = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				ok = true;
			}
			break;

		case R.id.stop:

			// Stop service, if possible
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			ok = true;
			break;

		// Prefers the service's now-playing text unless it is empty or equals no_track, and adds
		// the url for remote items. Without a loaded track it describes the playlist's current
		// item. An empty result falls back to the app title.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null)
				{
					if (trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = buildListeningText(currentItem);
					}
				}
			}

			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(share);
			ok = true;
			break;
		}

		if (!ok)
		{
			ok = super.onOptionsItemSelected(item);
		}

		return ok;
	}

	/**
	 * Saves the scroll position, playback state and current track on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the track info text, the dialog flag and any pending fetch so onCreate can rebuild
	 * them, along with the refresh and playlist flags and the status text. The scroll offset is
	 * stored only while the dialog shows and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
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
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * For expandable lists, reloads when the screen returns. A list that was expanded is expanded
	 * again, and a saved one is loaded if it is no older than 24 hours.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio273861_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 60 * 60 * 24 * 1000 = 86,400,000 ms.
				loadPlaylist(60 * 60 * 24 * 1000); // 24 hours
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, with maxAgeMillis as the allowed age.
	 * The answer arrives through PlaylistManagerReceiver as loaded or not loaded, and "not loaded"
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.action.LOAD", null, this, Audio273861_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273861_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Binds both services and registers the three receivers. Each step is guarded, so a repeated
	 * onStart without an onStop does not bind or register twice. onStop undoes all of them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceBindRequested)
			{
				serviceBindRequested = true;

				Intent startServiceIntent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
				// The start intent asks for player type 0, not streamType.
				startServiceIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
				bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound)
		{
			// cacheBound takes the return value of bindService, which is true when the bind was
			// accepted.
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
			playerIntentFilter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
			playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, playerIntentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Ringtone service broadcast
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// Playlist manager broadcast
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Also runs before the service connects, which leaves the seek bar disabled until
		// onServiceConnected calls it again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync,
	 * unbinds and unregisters everything onStart set up, and resets the blinking time view.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save playlist if modifiable
		if (playlistExpandable)
		{
			// Save to storage if not already being saved
			if (!Audio273861_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds a requested or completed connection. Both flags are reset so the next onStart
		// binds again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Clearing titleView makes updateSeekBar reload the title on the next start, and clearing
		// seekBar keeps later updates away from it.
		titleView = null;
		seekBar = null;

		// Clears startProgress so the spinner does not come back when the menu is next created.
		hideRefreshAction();

		// onServiceConnected starts the blinker again while the service is paused.
		if (blinker != null)
		{
			blinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels a running info fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Finishes a fetch and shows its result. The pending fields are cleared at once; the dialog
	 * switch is posted to the handler, which removes spinner dialog 3, fills the text fields and
	 * shows dialog 2 scrolled to the top.
	 */
	private void showTrackInfoDialog(final AudioItem localTrack, final TrackInfo2 info)
	{
		pendingInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove the "getting track info..." spinner dialog
					removeDialog(3);

					setTrackInfo(localTrack, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(localTrack.url);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields. Real info (anything other than null or the instance
	 * TrackInfo2.empty returns) gives a title made of the track title, two line separators and the
	 * song title, plus a stats block with online state, listeners, peak, maximum and bitrate.
	 * Artist, album and year are always cleared, so onPrepareDialog hides their rows.
	 */
	private void setTrackInfo(AudioItem localTrack, TrackInfo2 info)
	{
		if (info != null && info != TrackInfo2.empty())
		{
			String delim1 = System.getProperty("line.separator");

			// Compose the title
			if (info.getSongTitle().length() > 0)
			{
				// For example, track "Station" and song "Tune" give "Station", a blank line, then
				// "Tune"; an empty song title leaves just "Station".
				trackInfoTitle = localTrack.title + delim1 + delim1 + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = localTrack.title;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
			sb.append(delim1);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(delim1);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(delim1);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(delim1);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = sb.toString();
		}
		else
		{
			trackInfoTitle = localTrack.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = localTrack.description;
	}

	/**
	 * True for a non-null url that differs from lastHtml; a null url gives false.
	 */
	private boolean isNewHtml(String url)
	{
		boolean newContent = false;

		if (url != null)
		{
			if (!url.equals(lastHtml))
			{
				newContent = true;
			}
		}
		return newContent;
	}

	/**
	 * Passes the playlist to the manager through its static setter before starting the SAVE
	 * intent, which names the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.action.SAVE", null, this, Audio273861_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273861_playlist.json");

		Audio273861_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Builds a playlist that carries the storage key, the current modes and this class name,
	 * passes it through the static setter, then asks the manager to fill it from the four track
	 * resource arrays and save it afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273861_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio273861/playlist_757509_710560_273861";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Audio273861_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273861_track_files);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273861_track_titles);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273861_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273861_track_types);

		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273861_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Stores in this activity's preferences the first fully visible row (0 when none is), plus the
	 * playback state name and current index when a playlist exists. commit writes synchronously,
	 * so the values exist before refreshTrackList next reads listIndex.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int iSaveOffset = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (iSaveOffset == RecyclerView.NO_POSITION)
			{
				iSaveOffset = 0;
			}

			// getPreferences(0) returns the private preferences of this activity class, separate
			// from the shared mode preferences.
			SharedPreferences activityPreferences = getPreferences(0);
			if (activityPreferences != null)
			{
				SharedPreferences.Editor editor = activityPreferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", iSaveOffset);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Get the saved shuffle mode from preferences, or if preference is not set, from the playlist, or failing that,
	// from the audio service.
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences activityPreferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (activityPreferences != null)
		{
			// valueOf never returns null here. A missing key gives the SEQUENTIAL default, and a
			// stored name that matches no constant throws IllegalArgumentException, so the
			// fallbacks below run only when the preferences object is null.
			result = Playlist.ShuffleMode.valueOf(activityPreferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	// Get the saved repeat mode from preferences, or if preference is not set, from the playlist, or failing that,
	// from the audio service.
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences activityPreferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (activityPreferences != null)
		{
			// As with shuffle, a missing key gives OFF and the fallbacks run only without a
			// preferences object.
			result = Playlist.RepeatMode.valueOf(activityPreferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Attaches an adapter on first use or swaps the playlist into the existing one, then restores
	 * the saved scroll row. When a refresh is pending, it plays track 0 if the service is stopped
	 * or is paused on a different list.
	 */
	private void refreshTrackList()
	{
		if (recyclerView != null)
		{
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(Audio273861.this, Audio273861.this, Audio273861.this, playlist, R.layout.audio_list_row_audio273861));
			}
			else
			{
				// Replace the adapter's playlist with the new one.
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restore scroll position
			SharedPreferences activityPreferences = getPreferences(0);
			if (activityPreferences != null)
			{
				int iSaveOffset = activityPreferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(iSaveOffset);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean same = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Marks iTrack as current, hands this playlist to the service and asks it to play that index.
	 * The item is read from the adapter, so nothing is sent when the row does not exist or the
	 * service is not connected. recyclerView must already be set, as onCreate does.
	 */
	private void playTrack(int iTrack)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(iTrack);
		}

		AudioItem currentItem = null;

		// Get current item from adapter
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			currentItem = (AudioItem)adapter.getItem(iTrack);
		}

		if (currentItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", iTrack);
			startService(playIntent);

			// Makes updateSeekBar reload the title for the new track.
			titleView = null;

			// Binding with the play intent covers a service that is not yet bound; a bound service
			// gets its controls refreshed at once.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Brings the seek bar, title, times and play buttons in line with the service. The bar is
	 * disabled unless the service plays this screen's list. With a track loaded, the max is the
	 * duration, the time texts show position and duration (0:00 for -1), and the progress updater
	 * starts while playing. Each call installs a new listener, and it seeks only on user drags
	 * while this list is still the one playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	// Whether the audio service is playing this activity's playlist.
	private boolean isPlayingPlaylist()
	{
		boolean ok = false;

		if (audioService != null)
		{
			if (playlist != null && playlist.matches(audioService.getPlaylist()))
			{
				ok = true;
			}
		}

		return ok;
	}

	/**
	 * Collapses the refresh action view and cancels any deferred start.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgress = false;
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it sets startProgress
	 * so onCreateOptionsMenu expands the view once the menu is built.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		}
		else
		{
			startProgress = true;
		}
	}

	// Track button visibility during play, pause and stop transitions.
	private void updatePlayButtons(boolean showPauseButton)
	{
		// Pause shows only when the service plays this screen's list. For example, when another
		// list is playing, the play button stays visible.
		showPauseButton = showPauseButton && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPauseButton)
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
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles the music toolbar buttons. Play hands this playlist to the service and plays its
	 * current index, or 0 without a playlist. Previous and next go to the service only when it
	 * plays this list; otherwise they just move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int start = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", start);
					playIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						// Kick the adapter to refresh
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
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						// Kick the adapter to refresh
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// at each step.
				Playlist.RepeatMode mode2 = getRepeatMode();

				switch (mode2)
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
				}
			}
		}
	}


	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName;
		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist and shuffles each on SHUFFLE.
	 * It then redraws the icon, saves the mode under KEY_PLAYLIST_MODE and shows message when it
	 * is non-empty. Turning shuffle off only sets the mode; neither list is reordered here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		Playlist currentPlaylist = null;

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
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle the service playlist unless it has the same content as ours
				if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
				{
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences activityPreferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (activityPreferences != null)
		{
			SharedPreferences.Editor editor = activityPreferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Sets the mode on the service and on this playlist, redraws the icon and saves the mode under
	 * KEY_REPEAT_MODE, which getRepeatMode reads first.
	 */
	private void setRepeatMode(Playlist.RepeatMode _repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(_repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = _repeatMode;
		}

		updateRepeatIcon(_repeatMode);

		SharedPreferences activityPreferences = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (activityPreferences != null)
		{
			SharedPreferences.Editor editor = activityPreferences.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, _repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	// Show a message as a Toast, reusing the same Toast instance.
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// The toast is created with empty text and filled below, so later messages replace
				// the text of the same toast.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Paints the music controls with the swatch unless it is -1. It then recolors the controls
	 * from titleColor (applyColors treats -1 as the default) and redraws the mode icons in the new
	 * colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		if (color != -1)
		{
			toolbarSwatch = color;
			LinearLayout toolBar = (LinearLayout)findViewById(R.id.music_controls);
			if (toolBar != null)
			{
				toolBar.setBackgroundColor(toolbarSwatch);
			}
		}

		applyColors(titleColor);
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Sets up the controls and list, restores dialog and flag state, then decides where the
	 * playlist comes from. When the manager is not loading, an expandable list is loaded through
	 * the manager and a static list is built from resources right away. While a load is running,
	 * only the flags and spinner are restored, and the broadcast delivers the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio273861_activity_title);

		// Music toolbar
		ViewStub v = (ViewStub)findViewById(R.id.music_controls);
		// Inflates the music controls into the stub; NO_ID keeps the ids of the inflated layout.
		if (v != null)
		{
			v.setLayoutResource(R.layout.music_controls);
			v.setInflatedId(View.NO_ID);

			if (v.inflate() == null)
			{
				v.setVisibility(View.GONE);
			}
		}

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

		// RecyclerView view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Later code such as playTrack and the receivers uses recyclerView without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore necessary state before we decide whether to look for a playlist.
		boolean mightBeShowingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// A restored pending fetch counts as showing info, because the spinner will start the
			// fetch again.
			boolean mightBeShowingTrackInfo1 = showingTrackInfo;

			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				mightBeShowingTrackInfo1 = true;
			}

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
				setTitleText(statusText);
			}

			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			mightBeShowingTrackInfo = mightBeShowingTrackInfo1;
		}

		pendingRefresh = false;
		if (!Audio273861_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273861_track_types, R.array.Audio273861_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The usual age limit is 24 hours (86,400,000 ms). When a track info dialog or
				// fetch is being restored, the age passed is 0.
				loadPlaylist(!showingTrackInfo && !mightBeShowingTrackInfo ? 24 * 60 * 60 * 1000 : 0L);
			}
			else
			{
				// Static playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Audio273861/playlist_757509_710560_273861";
				builder = builder.withResources(this, R.array.Audio273861_track_files, R.array.Audio273861_track_titles, R.array.Audio273861_track_descriptions, R.array.Audio273861_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();

				playlist = builder.build();

				refreshTrackList();
			}
		}
		else
		{
			// A fresh start during a load works out the flags again; a restored one keeps the
			// saved flags.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio273861_track_types, R.array.Audio273861_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio273861_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adView);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyColors(-1);
	}

	/**
	 * Dialog 2 shows track info in the inflated trackInfoView and clears showingTrackInfo on OK or
	 * cancel. Dialog 3 is an indeterminate spinner whose cancel stops the running fetch. Other ids
	 * go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					if (pendingInfoTask != null)
					{
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
		}
		break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, the artist, album, year, stats and description rows each show with their
	 * heading and line when their text is non-empty, and are hidden otherwise. For dialog 3 it
	 * starts the fetch for pendingItem: live items use HtmlFetchTask unless the url has already
	 * failed, assets read metadata from the asset file, and other items use RemoteTrackInfoTask.
	 * Each path ends in showTrackInfoDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A null or empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after layout, once the content height
							// is known.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					if (isNewHtml(item.url))
					{
						pendingItem = item;
						HtmlFetchTask task = new HtmlFetchTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 info)
							{
								// A failed fetch records the url, so the next request for it goes
								// straight to empty info.
								if (info == null)
								{
									lastHtml = item.url;
								}
								showTrackInfoDialog(item, info);
							}
						});
						pendingInfoTask = task;
						task.execute(new String[] { item.url });
					}
					else
					{
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo2 info)
						{
							showTrackInfoDialog(item, info);
						}
					};
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingInfoTask = task;
						try
						{
							String url = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder "audio" and url "a.mp3" open "audio/a.mp3"; a
							// null or empty folder uses the url alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the dialog still appears with empty
							// info, posted to run after this prepare call.
							e.printStackTrace();
							pendingInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfoDialog(item, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						pendingInfoTask = task;
						task.execute(new String[] { item.url });
					}
				}
			}
			else if (handler != null)
			{
				// Without a pending item, the spinner is removed.
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	// Starts a new cache sync task in place of a running one.
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads this activity's fields from its background thread.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Hand the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// When the service holds a list other than this one, the new list is handed over
				// only if it matches the service's list. The service's current item is then found
				// in the new list, first as an item and then by url, so the selection survives the
				// swap.
				if (!servicePlaylist.isEqualTo((Object)playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used only when it points at the item actually
					// loaded.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no list at all; in that case the index and state
			// are not copied.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Handles playlist manager broadcasts. LOADED and EXPANDED replace this playlist, keep the
	 * saved modes, sync it into the service and refresh the list; LOADED also saves it again and
	 * refreshes the controls. NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the previous one.
				boolean replacePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio273861_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					// Replace the adapter's playlist
					refreshTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save our downloaded playlist to storage
					savePlaylist();

					// The service takes the new list when it had no list or was on the previous
					// one.
					if (replacePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Ask the manager to build the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean replacePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio273861_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					// Replace the adapter's playlist
					refreshTrackList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (replacePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev710560.app757509.Audio273861.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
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
	 * Mirrors service broadcasts into the controls and ignores them all while the service plays
	 * another list. State changes update the buttons, seek bar and blinking, then redraw the rows
	 * and run the cache sync again.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only react when the service is playing this activity's playlist
			String action = intent.getAction();

			if (isPlayingPlaylist())
			{
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action))
				{
					String statusName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

					// A missing STATE extra or an unknown name makes valueOf throw.
					switch (AudioService.PlaybackState.valueOf(statusName))
					{
					case Preparing:

						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);

						// Stop blinking
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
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

						// Stop blinking
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Stopped:

						// Reset time bar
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

						// Stop blinking
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clears the title after a stop, unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;

					case Paused:

						updatePlayButtons(false);

						// Start blinking
						if (blinker != null)
						{
							blinker.start();
						}
						break;

					default:
						break;
					}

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
						// A missing SEEK_POSITION extra moves the bar to 0.
						int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String rawMetadata = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");

					// Empty text shows no_track. Real text is blanked while the service is
					// stopped, unless the title already reads no_track.
					if (rawMetadata == null || rawMetadata.length() == 0)
					{
						// There is no metadata yet.
						rawMetadata = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null)
						{
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							{
								// Do not show the title of a track that is not playing.
								if (statusText != null && !statusText.equals(getString(R.string.no_track)))
									rawMetadata = "";
							}
						}
					}

					setTitleText(rawMetadata);
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action))
				{
					// Error messages replace the title text; a missing message leaves the title
					// unchanged.
					String message = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTitleText(message);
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

	/**
	 * Background pass over the playlist that brings the cache service's per-url records in line
	 * with the player. Cached flags are cleared for files that no longer count as cached, queued
	 * items are downloaded when auto download is on, the service's current item gets a play state,
	 * and other items are reset to STOPPED. It returns whether anything changed, so onPostExecute
	 * can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio273861 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;

			if (playlist != null && activity.cacheService != null)
			{
				final boolean autoDelete = CacheSettings.isCacheAvailable();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				int audioCount = playlist.size();
				if (audioService != null)
				{
					boolean isSameParser = playlist.matches(audioService.getPlaylist());
					// When the service plays another list, the playing item is AudioItem.empty()
					// and isSameParser is false, so no row is treated as current.
					AudioItem playingItem = isSameParser ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0; i < audioCount && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String audioUrl = item.url;
							boolean isSameAsCurrent = item.matches(playingItem);

							if (activity.cacheService.contains(audioUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
								{
									if (cacheItem.cached)
									{
										// The cached flag is kept only when autoDelete is on and
										// the stored path names an existing file; otherwise it is
										// cleared.
										boolean doDeleteFile = autoDelete && activity.cacheService != null && audioUrl != null && audioUrl.length() > 0 && new File(activity.cacheService.getStringValue(audioUrl)).exists();

										if (!doDeleteFile)
										{
											activity.cacheService.putBoolean(audioUrl, false);
											updated = true;
										}
									}
									CacheItem.CacheState type = cacheItem.state;

									// Live and non-downloadable items stay queued.
									if (autoDownload && type == CacheItem.CacheState.QUEUED)
									{
										if (item.isDownloadable())
										{
											if (!item.type.isLive())
											{
												activity.cacheService.download(item.url, false, false);
											}
										}
									}
									else if (type == CacheItem.CacheState.PLAYING || type == CacheItem.CacheState.STREAMING)
									{
										// The item is no longer the one being played
										if (!isSameParser || !isSameAsCurrent)
										{
											activity.cacheService.putType(audioUrl, CacheItem.CacheState.STOPPED);
											updated = true;
										}
									}
								}
							}
							// Synchronize the cache state of the item being played
							if (isSameParser && isSameAsCurrent)
							{
								// A paused current item gets PAUSED; a stopped one gets no state
								// change here.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										activity.cacheService.putType(audioUrl, CacheItem.CacheState.STREAMING);
										updated = true;
									}
									else
									{
										activity.cacheService.putType(audioUrl, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								}
								else
								{
									if (audioService.isPaused())
									{
										activity.cacheService.putType(audioUrl, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the cached flags are checked.
					for (int i = 0; i < audioCount && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String audioUrl = item.url;

							if (activity.cacheService.contains(audioUrl))
							{
								CacheItem cacheItem = activity.cacheService.getItem(audioUrl);

								if (cacheItem.cached)
								{
									boolean doDeleteFile = autoDelete && activity.cacheService != null && audioUrl != null && audioUrl.length() > 0 && new File(activity.cacheService.getStringValue(audioUrl)).exists();
									if (!doDeleteFile)
									{
										activity.cacheService.putBoolean(audioUrl, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean shouldRefresh = (Boolean)result;
			// Skipped after cancellation or when nothing changed.
			if (!isCancelled() && shouldRefresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
