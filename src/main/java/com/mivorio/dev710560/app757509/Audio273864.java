/*
 * Displays a playlist of audio tracks and controls playback through a bound AudioService, cached
 * downloads through a bound AudioCacheService, and playlist loading, expanding and saving through
 * the started Audio273864_PlaylistManager service. Button, track and menu actions mostly become
 * intents sent to those services. Results come back as broadcasts to receivers that onStart
 * registers and onStop unregisters, and onStop also unbinds both services. The activity and the
 * player share one Playlist object whenever they match. Shuffle and repeat modes persist in a
 * named SharedPreferences file. Setting a ringtone goes through a write-settings step and then a
 * storage-permission step, and pendingRequestCode and pendingPermissionCode carry the request
 * across them.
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

/**
 * Acts as its own listener for the control buttons and, through PlaylistAdapter, for track row
 * clicks and track context menus. The adapter is built with this activity passed for all three of
 * its listener and context arguments.
 */
public class Audio273864 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {
	/**
	 * Static, so the value is shared by every instance of this activity within the process.
	 */
	private static boolean sFirstRun = true;

	/**
	 * Passed to AppTitles.getTitle when a share needs fallback text because no track text could be
	 * built.
	 */
	int sourceId = -1;
	/**
	 * Holds the swatch colour from onToolbarSwatchReady and is painted behind the music controls
	 * bar.
	 */
	private int toolbarColor;
	/**
	 * Static and shared by all instances; isParentReachable asks it whether the "material" parent
	 * can be reached.
	 */
	private static final MivorioActivity.ParentChecker sThemeHelper = new MivorioActivity.ParentChecker();
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state, and the receivers compare
	 * it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * -1 means no request is pending. The value is 1, 2 or 3, for ringtone, notification or alarm,
	 * and is the code passed to requestPermissions.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position of the track to set as a sound, and -1
	 * when nothing is pending.
	 */
	private int pendingPermissionCode = -1;

	/**
	 * Set from the bindService return value, then kept in step by cacheConnection; onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused, so a new message replaces the text of the one
	 * showing instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * The initial value is replaced by applyThemeColors, which onCreate calls before any icon uses
	 * it.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	@Override
	public void onClick(View view) {
		// A null view carries no id to dispatch on.
		if (view == null) {
			return;
		}
		int buttonId = view.getId();
		if (buttonId == R.id.play) {
			if (audioService != null) {
				// The service gets this activity's playlist and a reset queue index before the
				// play intent, so the play starts in the list that is on screen.
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				// Plays from the playlist's own current index, so a track chosen earlier with prev
				// or next is the one that starts. Without a playlist, index 0 is used.
				int trackIndex = (playlist != null)
						? playlist.getCurrentIndex()
						: 0;
				intent.putExtra(
						"com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);

				// Player type 0 is the same value onStart sends when it binds the service.
				intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

				startService(intent);
				getEventSuffix();
				getActivityTitleForAnalytics();
			}

		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}

		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}

		} else if (buttonId == R.id.prev) {
			// When the service is playing another list, or is not bound, only the highlighted row
			// moves. The list is redrawn so the new current row shows.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.indicator_shuffle) {
			// The current mode is read from preferences, not from the playlist, so the toggle
			// works before any playlist exists.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.
								audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.
								audio_shuffle_is_off));
			}
		} else if (buttonId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode each time.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(
									R.string.
											repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(
									R.string.
											repeating_all_songs));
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

	private int lastRotation = -1;

	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventSuffix();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if ((playlist == null) || (!playlist.isValidIndex(position))) {
			return;
		}

		// Menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.
							audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Needs a phone radio, because setAsRingtone refuses a ringtone type on devices without
		// one.
		if (ringtoneEnabled && hasCellularRadio()) {
			menu.add(1, position, 0,
					R.string.
							audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0,
					R.string.
							audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0,
					R.string.
							audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0,
					R.string.
							audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273864_activity_title);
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
		return getResources().getStringArray(
				R.array.
						activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sThemeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used for the write-settings screen.
		if (requestCode == 50) {
			// With permission now granted, the saved codes resume at the storage-permission step.
			// If permission was refused, the pending request is dropped.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) &&
						(pendingPermissionCode != -1)) {
					requestStoragePermission(
							pendingRequestCode,
							pendingPermissionCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		// -1 means the item did not come from a track menu, so super handles it.
		if (position == -1)
			return super.onContextItemSelected(item);

		// Group ids match those used when the track context menus are built.
		switch (item.getGroupId())
		{
		default:
			return super.onContextItemSelected(item);
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLive();

					// The track is kept in pendingTrack before the progress dialog is shown,
					// because onPrepareDialog for dialog 3 reads it to choose and start the
					// metadata loader.
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			break;
		case 1:
			// Setting a system sound first needs write-settings access, then storage access. The
			// group number is the request code and the position travels as the permission code.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						String text;
						// Falls back to a generic "listening to" text when the item yields neither
						// a title nor a URL.
						text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(
									R.string.listening_to,
									AppTitles.getTitle(
											this,
											sourceId));
						}

						intent = new Intent(
								Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(
								Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this,
								R.string.
										error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {

					// Live streams and items that cannot be downloaded are skipped. A bound cache
					// service is called directly; otherwise the download goes through a
					// started-service intent with the URI and an autoplay flag of true.
					if (audioItem.isDownloadable() && (
							!audioItem.type.isLive())) {
						String trackPath = audioItem.url;

						if (audioCacheService != null) {
							audioCacheService.download(trackPath, false, true);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra(
									"com.mivorio.dev710560.app757509.extra.FROM_URI", trackPath);
							intent.putExtra(
									"com.mivorio.dev710560.app757509.extra.AUTOPLAY",
									true);
							startService(intent);
						}

						getEventSuffix();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {

					if (audioItem.isDownloadable() && (
							!audioItem.type.isLive())) {
						String trackPath = audioItem.url;

						if (audioCacheService != null) {
							// Same as group 11, but with autoplay off, both in the direct call and
							// in the intent extra.
							audioCacheService.download(trackPath, false, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra(
									"com.mivorio.dev710560.app757509.extra.FROM_URI", trackPath);
							intent.putExtra(
									"com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound service, because no intent form is sent for it.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					String trackPath = audioItem.url;
					audioCacheService.cancelDownload(trackPath);
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					String trackPath = audioItem.url;
					if (audioCacheService != null) {
						// Deletion works bound or unbound: directly on the service, or through a
						// DELETE intent that carries the URI.
						audioCacheService.deleteCachedFile(trackPath);
					} else {
						Intent intent = new Intent(
								"com.mivorio.dev710560.app757509.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI",
								trackPath);
						startService(intent);
					}
				}
			}
			break;
		case 18:
			// Resets the saved position to 0. If this track is the one the service is on in this
			// playlist, playback also seeks to 0 with autoplay off. The stored position in the
			// cache is keyed by the track URI, and the list is redrawn only when something
			// changed.
			if ((audioService != null) && (playlist != null)) {
				boolean needRefresh;
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.putInt(playlist.getUri(position), 0);
					}
					needRefresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.putInt(playlist.getUri(position), 0);
					needRefresh = true;
				} else {
					needRefresh = false;
				}

				if (needRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 16:
			if ((audioService != null) && (playlist != null)) {
				// Pause and stop here act only when this row is the service's current track in a
				// matching playlist, and they disable autoplay first.
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)) {
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 14:
			playTrackAt(position);
			getEventSuffix();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrackAt(position);
			getEventSuffix();
			getActivityTitleForAnalytics();
			break;
		}

		// Every group handled above reports the item as consumed, whether or not anything
		// happened.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio273864_activity_title);

		final ViewStub stub = (ViewStub) findViewById(
				R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(
					R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of overriding
			// it.
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)
					findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)
					findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)
				findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)
				findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)
				findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The keys match those written in onSaveInstanceState. This restores an open track-info
		// dialog, a pending lookup and the refresh spinner state across recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(
					"StatusText");
			// Shows the last status text again so the title does not flash empty after rotation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		// Cleared on every creation, so a playTrackAt(0) left over from an earlier instance is
		// never carried forward.
		pendingRefresh = false;
		// Unless Audio273864_PlaylistManager is loading or expanding, an expandable playlist is loaded
		// from its saved file. A fixed one is built at once from the resource arrays.
		if (!Audio273864_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio273864_track_types,
					R.array.Audio273864_track_files
			);

			if (playlistExpandable) {
				needRefreshAction = true;
				// With no track-info dialog showing or pending, a saved playlist up to 86400000 ms
				// (24 hours) old is accepted. Otherwise 0 is sent as the maximum age.
				long maxAgeMillis = (!showingTrackInfo
						&& (pendingTrack == null))
						? 86400000L
						: 0L;
				// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
				// PlaylistManagerReceiver handles it.
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander;
				expander = new Playlist.PlaylistExpander(this);
				// The id must match the one used in expandPlaylist. matches comparisons
				// between activity and service depend on it.
				expander.storageKey =
						"Audio273864/playlist_757509_710560_273864";
				expander = expander.withResources(
						this,
						R.array.Audio273864_track_files,
						R.array.Audio273864_track_titles,
						R.array.Audio273864_track_descriptions,
						R.array.Audio273864_track_types
				);

				Playlist.PlaylistSource playlistSource;
				playlistSource = Playlist.PlaylistSource.AUTOMATIC;
				expander.source = playlistSource;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();

				String activityName = getClass().getName();
				expander.ownerClassName = activityName;

				// A fixed playlist is ready at once, so the adapter can be filled in this same
				// call.
				playlist = expander.build();
				refreshAdapter();
			}

		} else {
			// The manager is busy, and its broadcast will deliver the playlist. After a recreation
			// the flags came back from the bundle, so they are computed again only on a fresh
			// start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.
						isExpandable(this,
								R.array.Audio273864_track_types,
								R.array.Audio273864_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner at once if possible. If the menu does not exist yet, the
			// request is deferred until onCreateOptionsMenu.
			if (Audio273864_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager)
				getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the accent from the toolbar theme, because no swatch
		// is known yet.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its rows
			// and its scroll position.
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).
					setTitle(R.string.audio_context_menu_track_info).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Clearing the flag on OK or cancel stops the dialog from being
							// restored after recreation.
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).
					create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.
					getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling the progress dialog also cancels the running loader and
							// forgets the track. Removing the dialog makes the next showDialog(3)
							// create and prepare it again.
							if (trackInfoLoader != null) {
								trackInfoLoader.cancel(true);
								trackInfoLoader = null;
								pendingTrack = null;
								removeDialog(3);
							}
						}
					}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOnActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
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

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.refresh) {
			savePreferences();

			expandPlaylist();
			getEventSuffix();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			String text = "";
			// The service's now-playing text is used unless it is empty or the no_track
			// placeholder. A remote item's URL is appended after a space.
			if ((audioService != null) && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if ((trackName != null) && (trackName.length() > 0) && (
						!trackName.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to, trackName);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + item2.url;
					}
				}
			} else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1)) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppTitles.getTitle(this, sourceId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);

			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();

		retainedConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)
							trackInfoView.findViewById(
									R.id.title_text);
					if (titleText != null) {
						if ((trackInfoTitle != null) && (
								trackInfoTitle.length() > 0)) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(
									R.string.track_has_no_title));
						}
					}

					final View artistHeading = trackInfoView.findViewById(
							R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(
							R.id.artist_line);
					TextView artistText = (TextView)
							trackInfoView.findViewById(
									R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(
							R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(
							R.id.album_line);
					TextView albumText = (TextView)
							trackInfoView.findViewById(
									R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(
							R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(
							R.id.year_line);
					TextView yearText = (TextView)
							trackInfoView.findViewById(
									R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(
							R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
							trackInfoView.findViewById(
									R.id.shoutcast_text);
					if ((trackInfoShoutcast != null)
							&& (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(
							R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(
							R.id.description_line);
					TextView descriptionText = (TextView)
							trackInfoView.findViewById(
									R.id.description_text);
					if ((trackInfoDescription != null)
							&& (trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(
											R.id.scrollview);
							if (scrollView != null) {
								// Posted so that the scroll runs after the newly set text has been
								// laid out. Scrolling right away could clamp to the old height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingTrack;
			if (audioItem != null) {
				// A live stream whose URL failed last time skips the network and shows empty
				// information at once. Any other live stream is fetched by HtmlFetchTask.
				if (audioItem.type.isLive()) {
					String trackPath = audioItem.url;
					if (!isTrackChanged(trackPath)) {
						showTrackInfo(
								audioItem,
								TrackInfo2.empty());
					} else {
						pendingTrack = audioItem;
						TrackInfoTask.Listener fetchTaskListener
								= new TrackInfoTask.Listener() {
							public void onTrackInfo(TrackInfo2 trackInfo) {
								// Records the URL when the fetch returned nothing, so
								// isTrackChanged reports false for that URL next time. A
								// successful fetch clears the record.
								lastBadHtml = trackInfo == null ? trackPath : null;
								showTrackInfo(
										audioItem,
										trackInfo);
							}
						};

						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(
								fetchTaskListener);
						trackInfoLoader = htmlFetchTask;
						String[] params = new String[1];
						params[0] = trackPath;
						htmlFetchTask.execute(params);
					}
				} else {
					pendingTrack = audioItem;
					TrackInfoTask.Listener listener
							= new TrackInfoTask.Listener() {

						public void onTrackInfo(TrackInfo2 trackInfo) {
							lastBadHtml = null;
							showTrackInfo(
									audioItem,
									trackInfo);
						}

					};

					if (audioItem.isAsset()) {
						AssetMetadataTask metadataLoader = new AssetMetadataTask(listener);
						trackInfoLoader = metadataLoader;

						try {
							String trackPath = audioItem.url;
							String audioFolder = (playlist != null) ? playlist.folder : null;
							String assetPath;
							// A non-empty playlist folder prefixes the asset path. For example,
							// folder "audio" and URL "a.mp3" open "audio/a.mp3", while a null or
							// empty folder opens "a.mp3".
							if (audioFolder == null || "".equals(audioFolder)) {
								assetPath = trackPath;
							} else {
								assetPath = audioFolder + "/" + trackPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							AssetFileDescriptor afdArr[] = new AssetFileDescriptor[1];
							afdArr[0] = afd;
							metadataLoader.execute(afdArr);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoLoader = remoteTask;
						String params[] = new String[1];
						params[0] = audioItem.url;
						remoteTask.execute(params);
					}
				}
			} else {
				// No track is pending, for example after the task was cancelled. The dialog is
				// removed through a posted runnable, which runs once this call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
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
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int menuId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				} else {
					menuId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int menuId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// The default label sits with OFF, so any mode other than the three listed shows
				// as off.
				switch (repeatMode) {
					default:
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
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
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case 2:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case 3:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio273864_PlaylistManager.loadStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(
						R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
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
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection is still pending. onStop
		// unbinds when either flag is set.
		if ((!serviceBound) && (!bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The return value records whether binding started, and onStop uses it to decide
			// whether to unbind.
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar, time labels and buttons up to date with a service that may already
		// be bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio273864_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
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

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so that setTrackTitle and updateSeekBar look the views up again after restart. A
		// null titleView also makes updateSeekBar rewrite the title.
		titleView = null;
		progressBar = null;

		hideRefreshAction();

		// onServiceConnected starts the blinker again while the service is paused.
		if (blinkTask != null) {
			blinkTask.stop();
		}
		// Leaves the time label visible, so a blink stopped halfway does not hide it.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout mediaControlsLayout =
					(LinearLayout) findViewById(R.id.
							music_controls);
			if (mediaControlsLayout != null) {
				mediaControlsLayout.setBackgroundColor(
						toolbarColor);
			}
		}

		applyThemeColors(accentColor);
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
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
			if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Applies the results of playlist manager operations. PLAYLIST_LOADED and PLAYLIST_EXPANDED
	 * install the manager's playlist. PLAYLIST_NOT_LOADED starts an expansion. PLAYLIST_SAVED is
	 * ignored. An ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's playlist
				// with the old local one. It is true when the service holds no playlist or holds a
				// matching one.
				boolean needRestart = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio273864_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded playlist takes the modes saved in preferences, so a file or
					// expansion result cannot override what the user chose.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Writes the freshly loaded playlist back to the file through the manager.
					savePlaylistToFile();

					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}

					updateSeekBar();
					if (audioService != null) {
						// A paused service on this playlist makes the time label blink, as
						// onServiceConnected does.
						if (isPlayingCurrentPlaylist()
								&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						{
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needRestart = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio273864_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (needRestart) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				// The expansion has finished, so the refresh spinner is collapsed.
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.broadcast.ERROR".equals(action))
				{
					String statusText = intent.getStringExtra(
							"com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
					if (statusText != null) {
						// valueOf throws IllegalArgumentException if the status string names no
						// PlaylistStatus constant.
						PlaylistStatus status = PlaylistStatus.valueOf(statusText);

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
	}

	/**
	 * Handles player broadcasts, but only while the service is playing this activity's playlist;
	 * broadcasts about any other list are ignored. State changes update the bar, the buttons and
	 * the blinking time, then redraw the list and start a cache sync.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This local variable hides the field of the same name, so the field is reached as
			// Audio273864.this.statusText.
			String statusText;

			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
					statusText = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusText);

					switch (state) {
					case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar)
									findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							if (currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// On stop, the title is blanked unless it is showing the no_track
						// placeholder.
						if (Audio273864.this.statusText != null) {
							if (!Audio273864.this.statusText.equals(getString(
									R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Preparing:
						if (audioService != null) {
							statusText = audioService.getNowPlayingText();
							setTrackTitle(statusText);
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null) {
							if (currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTask != null) {
							if (currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}

						break;
					default:
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// A state change can alter which row is PLAYING or PAUSED, so the cache states
					// are reconciled again.
					startCacheSync();
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						// The seek position uses the same units as the bar's maximum, which
						// updateSeekBar sets from getDuration.
						progressBar.setProgress(seekPosition);
						statusText = TimeFormatter.format(
								seekPosition);
						setCurrentTimeText(statusText);
					}
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					statusText = intent.getStringExtra(
							"com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track placeholder. A real text that arrives
					// while the service is stopped is blanked, unless the title already shows the
					// placeholder.
					if ((statusText == null) || (statusText.length() == 0)) {
						statusText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (Audio273864.this.statusText != null) {
								if (!Audio273864.this.statusText.equals(
										getString(R.string.
												no_track))) {
									statusText = "";
								}
							}
						}
					}
					setTrackTitle(statusText);
				}
				else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {

				}
				else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
					statusText = intent.getStringExtra(
							"com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
					if (statusText != null) {
						setTrackTitle(statusText);
					}
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is, along with the playlist's playback
	 * state and current index. refreshAdapter reads listIndex to restore the scroll position.
	 * commit writes synchronously.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int completeVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completeVisibleItemPos == RecyclerView.NO_POSITION) {
				completeVisibleItemPos = 0;
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(
							"listIndex",
							completeVisibleItemPos);
					if (playlist != null) {
						String stateText = playlist.playbackState.name();
						editor.putString(
								"playerState",
								stateText);
						int id = playlist.getCurrentIndex();
						editor.putInt("currentTrack", id);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reconciles the cache records with the playlist on a background thread. Cached flags whose
	 * file is gone, or whose cache is unavailable, are cleared. Queued downloads start when
	 * auto-download is on, and the current track is tagged with the service's state. The activity
	 * field must be set before execute; startCacheSync does that.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio273864 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean cacheUpdated;
			String trackPath;
			AudioItem trackAudioItem;
			AudioItem currentAudioItem;
			boolean isCurrent;
			boolean isPlayingCurrentTrack;

			cacheUpdated = false;

			// Nothing is reconciled unless both a playlist and the bound cache service exist, and
			// the task then returns false.
			if ((playlist == null) || (activity.audioCacheService == null)) {
				if (playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			} else {
				boolean enableCache = CacheSettings.isCacheAvailable();
				boolean fetchEnclosuresFirst = CacheSettings.isAutoDownloadEnabled();

				if (audioService == null) {
					int trackCount = playlist.size();
					// Checks for cancellation on each track, so cancel(true) from startCacheSync
					// or onStop ends the loop early.
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						trackAudioItem = playlist.getItem(i);
						if (trackAudioItem != null) {
							trackPath = trackAudioItem.url;
							if (activity.audioCacheService.contains(trackPath)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(trackPath);
								if (cacheItem.cached) {
									isCurrent = enableCache
											&& activity.isCachedFileAvailable(trackPath);

									if (!isCurrent) {
										activity.audioCacheService.putBoolean(trackPath, false);
										cacheUpdated = true;
									}
								}
							}
						}
					}
				} else {
					isPlayingCurrentTrack =
							playlist.matches(audioService.getPlaylist());
					// When the service is playing a different playlist, each item is compared with
					// AudioItem.empty() instead of a service item.
					currentAudioItem = isPlayingCurrentTrack
							? audioService.getCurrentItem()
							: AudioItem.empty();

					int trackCount = playlist.size();
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						trackAudioItem = playlist.getItem(i);
						if (trackAudioItem != null) {
							trackPath = trackAudioItem.url;
							isCurrent = trackAudioItem.matches(currentAudioItem);

							if (activity.audioCacheService.contains(trackPath)) {
								CacheItem cacheItem =
										activity.audioCacheService.getItem(trackPath);
								if (cacheItem.cached) {
									boolean enableTrack = enableCache
											&& activity.isCachedFileAvailable(trackPath);

									if (!enableTrack) {
										activity.audioCacheService.putBoolean(trackPath, false);
										cacheUpdated = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Only entries already in QUEUED state are started, and only for
								// downloadable items that are not live streams. Autoplay is off.
								if (fetchEnclosuresFirst && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (trackAudioItem.isDownloadable() && (
											!trackAudioItem.type.isLive())) {
										activity.audioCacheService.download(
												trackAudioItem.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									// Demotes stale PLAYING or STREAMING marks. For example, if
									// track 3 is still marked PLAYING while the service is on
									// track 5, track 3 becomes STOPPED.
									if (!isPlayingCurrentTrack || (
											!isCurrent)) {
										activity.audioCacheService.putType(trackPath,
												CacheItem.CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}

							// The current track of a matching playlist is tagged STREAMING or
							// PLAYING while it plays and PAUSED while it is paused. Any other
							// service state leaves its mark unchanged.
							if (isPlayingCurrentTrack && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.putType(trackPath,
												CacheItem.CacheState.STREAMING);
										cacheUpdated = true;
									} else {
										activity.audioCacheService.putType(trackPath,
												CacheItem.CacheState.PLAYING);
										cacheUpdated = true;
									}
								} else if (audioService.isPaused()) {
									activity.audioCacheService.putType(trackPath,
											CacheItem.CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(cacheUpdated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			Boolean cacheUpdated = (Boolean) result;
			if (!isCancelled()) {
				if (cacheUpdated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Called from the loader listeners and from the IOException path. It clears the loader state
	 * at once, then posts the UI work to the handler, which is created with the activity. The
	 * posted work removes the progress dialog, fills the trackInfo fields and shows dialog 2.
	 */
	private void showTrackInfo(AudioItem audioItem,
			TrackInfo2 trackInfo) {
		trackInfoLoader = null;
		pendingTrack = null;

		if (handler != null) {
			final TrackInfo2 trackInfo2 = trackInfo;
			final AudioItem audioItem2 = audioItem;

			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String lineSeparator = System.getProperty("line.separator");

					if ((trackInfo2 == null) || (
							trackInfo2 == TrackInfo2.empty())) {
						trackInfoTitle = audioItem2.title;
						trackInfoShoutcast = "";
					} else {
						int titleLength = trackInfo2.getSongTitle().length();
						if (titleLength > 0) {
							String streamTitle =
									audioItem2.title;
							String title = trackInfo2.getSongTitle();
							// A known song title follows the stream title after two line
							// separators. For example, "Radio X" and "Song" give "Radio X", a
							// blank line, then "Song".
							trackInfoTitle =
									streamTitle + lineSeparator + lineSeparator + title;
						} else {
							trackInfoTitle = audioItem2.title;
						}

						String online = (trackInfo2.online != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);

						String currentListeners = getString(
								R.string.metadata_current_listeners,
								trackInfo2.currentListeners,
								trackInfo2.uniqueListeners
						);

						String peakListeners = getString(
								R.string.metadata_peak_listeners,
								trackInfo2.peakListeners
						);

						String maxListeners = getString(
								R.string.metadata_max_listeners,
								trackInfo2.maxListeners
						);
						String bitrate = getString(
								R.string.metadata_bitrate,
								trackInfo2.bitrate
						);

						// Five lines in order: online or offline, current and unique listeners,
						// peak, maximum, and bitrate.
						trackInfoShoutcast =
								online + lineSeparator +
										currentListeners + lineSeparator +
										peakListeners + lineSeparator +
										maxListeners + lineSeparator +
										bitrate;
					}

					// The artist, album and year fields are emptied, so onPrepareDialog hides
					// those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription =
							audioItem2.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					String trackPath = audioItem2.url;
					isTrackChanged(trackPath);
				}
			});
		}
	}

	/**
	 * titleColor -1 takes the accent from the primary colour of the toolbar theme, when that
	 * attribute resolves. Any other value is used as the accent itself. The tint is the theme's
	 * inactive variant of the accent. Play, pause, prev and next and the texts get the accent.
	 * Shuffle and repeat get the tint until their update methods mark them active.
	 */
	private void applyThemeColors(int titleColor) {
		if (titleColor == -1) {
			int toolbarThemeResId = ThemeUtils.
					getAttrResourceId(this,
							R.attr.
									toolbar_theme);

			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this,
								toolbarThemeResId));
			}
		} else {
			accentColor = titleColor;
		}
		tintColor = accentColor;
		int toolbarThemeResId = ThemeUtils.
				getAttrResourceId(this,
						R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			tintColor = ThemeUtils.
					getInactiveColor(ThemeUtils.getThemedContext(this,
							toolbarThemeResId), accentColor);
		}

		ImageView icon;

		icon = (ImageView)
				findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)
				findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)
				findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)
				findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)
				findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		icon = (ImageView)
				findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)
				findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)
				findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)
				findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the manager to load the saved playlist JSON file if it is no older than timeoutMillis.
	 * The manager answers with a broadcast.
	 */
	private void loadPlaylist(long timeoutMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.action.LOAD",
				null, this, Audio273864_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
				"Audio273864_playlist.json");
		intent.putExtra(
				"com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
		startService(intent);
	}

	/**
	 * Builds the base playlist with the same storage key and settings that onCreate uses, then
	 * starts an expansion from the resource arrays, with saving afterwards. The refresh spinner
	 * shows until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio273864_PlaylistManager.class);

		Playlist.PlaylistExpander expander;
		expander = new Playlist.PlaylistExpander(this);
		expander.storageKey =
				"Audio273864/playlist_757509_710560_273864";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();

		String activityName = getClass().getName();
		expander.ownerClassName = activityName;

		// The base playlist goes into the manager's static slot before the service starts, so the
		// manager finds it when it handles EXPAND.
		Audio273864_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra(
				"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio273864_track_files);
		intent.putExtra(
				"com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio273864_track_titles);
		intent.putExtra(
				"com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio273864_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio273864_track_types);
		intent.putExtra(
				"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
				"Audio273864_playlist.json");
		intent.putExtra(
				"com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshAction();
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app757509.Audio273864.PlaylistManager.action.SAVE",
				null, this, Audio273864_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME",
				"Audio273864_playlist.json");
		// The playlist is handed over through the static slot before SAVE is started, as
		// expandPlaylist does.
		Audio273864_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the saved scroll row. When a refresh is pending, track 0 is played if the service
	 * is stopped, or paused on another playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this, this,
						this, playlist,
						R.layout.audio_list_row_audio273864);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int firstPosition = preferences.getInt(
						"listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(firstPosition);
			}

			if (pendingRefresh && (playlist != null) && (audioService != null))
			{
				boolean needPlay = playlist.matches(audioService.getPlaylist());

				// Parsed as stopped OR (paused AND not matching). A stopped service always starts
				// track 0. A paused service starts it only when it holds another playlist, so a
				// paused matching list is left alone.
				if (audioService.isStopped() || (
						audioService.isPaused()) && (
						!needPlay)) {
					playTrackAt(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file, with OFF as the default. valueOf throws
	 * if the stored name is not a RepeatMode constant. The playlist, service and OFF fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (preferences != null) {
			String repeatModeName = preferences.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Works like loadRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (preferences != null) {
			String shuffleModeName = preferences.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(
					shuffleModeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Seeks only when the user drags while the service is playing this playlist, but the time
	 * label follows the drag in every case. Progress values share units with getPosition and
	 * getDuration.
	 */
	private void attachSeekBarListener() {
		if (progressBar != null) {
			progressBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && (audioService != null)) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								String positionString = TimeFormatter.format(progress);
								setCurrentTimeText(positionString);
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
			);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {

		// OK and Cancel share one listener, so callers switch on the button id passed in.
		AlertDialog dialog = new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, onClickListener).
				setNegativeButton(android.R.string.cancel, onClickListener).
				setOnCancelListener(onCancelListener).
				create();
		dialog.show();
	}

	/**
	 * Keeps the codes and asks the user to confirm. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult picks that up. Cancel or dismissing
	 * the dialog drops the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int permissionCode) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = permissionCode;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					default:
						pendingRequestCode = -1;
						pendingPermissionCode = -1;

						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingPermissionCode = -1;

						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPermissionCode = -1;
				}
			}
		);
	}

	/**
	 * With storage permission already granted, the sound is set at once and the codes are cleared.
	 * Otherwise the system is asked for permission, after a rationale dialog if the platform
	 * advises one. The request code is passed through, so onRequestPermissionsResult can map it to
	 * a sound type.
	 */
	private void requestStoragePermission(final int requestCode, int permissionCode) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = permissionCode;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							default:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;

								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode still holds the requestCode stored on entry,
								// unless the dialog path has cleared it.
								ActivityCompat.requestPermissions(Audio273864.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPermissionCode = -1;

								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPermissionCode = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(permissionCode, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(permissionCode, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(permissionCode, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * Settings.System.canWrite exists only from API 23. Older versions report true without
	 * checking.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having a radio. Otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager phoneManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return (phoneManager == null)
				|| (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Always "audio_event", from lower-casing "Audio".
	 */
	private static String getEventSuffix() {
		String activityType = "Audio";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Maps only the three RingtoneManager types used here to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;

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
	 * Title, then any of artist, album and year in brackets, then the URI for remote items.
	 * Example: "Song", "Band", no album, "1999" gives "Song (Band, 1999)". A blank title falls
	 * back to the URI or "". A non-empty result is wrapped in listening_to; otherwise "" is returned.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String track = "";
		String channel;
		String status;

		if (currentItem != null) {
			track = currentItem.title;
			if ((track != null) && (track.length() > 0)) {
				channel = currentItem.artist;
				status = currentItem.album;
				String year = currentItem.year;

				boolean hasChannel = ((channel != null) && (channel.length() > 0));

				boolean hasStatus = ((status != null) && (status.length() > 0));

				boolean hasYear = ((year != null) && (year.length() > 0));

				// For example, no artist with album "Live" and year "2001" gives "Song (Live,
				// 2001)". Only year "2001" gives "Song (2001)".
				if (hasChannel || hasStatus || hasYear) {
					track = track + " (";
					if (hasChannel) {
						track = track + channel;
						if (hasStatus) {
							track = track + ", " + status;
						}
						if (hasYear) {
							track = track + ", " + year;
						}
					} else if (hasStatus) {
						track = track + status;
						if (hasYear) {
							track = track + ", " + year;
						}
					} else if (hasYear) {
						track = track + year;
					}
					track = track + ")";
				}

				if (currentItem.isRemote()) {
					if (track.length() > 0) {
						track = track + " ";
					}
					track = track + currentItem.url;
				}
			} else {
				String trackUri = currentItem.url;
				if (trackUri != null && trackUri.length() > 0) {
					track = currentItem.url;
				} else {
					track = "";
				}
			}
		}

		return (track.length() > 0) ? getString(R.string.listening_to, track) : "";
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service holds this playlist. The buttons are looked up again if the fields were cleared.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean setPlaying = false;
		if (isPlaying) {
			if (isPlayingCurrentPlaylist()) {
				setPlaying = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)
					findViewById(R.id.play);
		}
		if (playButton != null) {
			if (setPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)
					findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (setPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Requires mounted external storage, a valid position and an item that is not a live stream.
	 * The ringtone type also needs a phone radio. The item, the playlist folder and the type then
	 * go to SetRingtoneService, and every refusal is shown as a toast.
	 */
	private void setAsRingtone(int position, final int ringtoneType) {
		String resultText;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				boolean validName = playlist.isValidIndex(position);
				AudioItem audioItem = (validName) ? playlist.getItem(position) : null;

				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						resultText = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, resultText, Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			resultText = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, resultText,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again when the item is
	 * removed. showRefreshAction falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The track-info dialog's contents and scroll offset are kept in fields, so
	 * onSaveInstanceState can store them and onPrepareDialog can fill the view after recreation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	private View trackInfoView;

	/**
	 * Set when the spinner was requested while no refresh item existed, and consumed by
	 * onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean shareOnActionBar = true;
	boolean showingTrackInfo;

	/**
	 * These flags decide which sound and share entries onCreateTrackMenu adds and which of those
	 * actions onContextItemSelected carries out.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * bindRequested is set when a bind is issued and serviceBound once the connection arrives.
	 * onStop unbinds when either is set, then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean retainedConfig;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private boolean playlistExpandable;

	private boolean pendingRefresh;

	private Playlist playlist;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Written from the fetch listener and read when the next lookup starts. Holds the URL of the
	 * last live stream whose metadata fetch returned null.
	 */
	volatile String lastBadHtml;

	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The track whose information is loading, or about to load, when dialog 3 is prepared. It is
	 * saved across recreation.
	 */
	AudioItem pendingTrack;

	/**
	 * The running metadata task, kept so it can be cancelled from the dialog, onDestroy or
	 * showTrackInfo.
	 */
	TrackInfoTask trackInfoLoader;

	private boolean blinkVisible = false;

	/**
	 * Finds the bar again each time, because onStop clears it. The bar is enabled only while the
	 * service is playing this playlist. Its maximum is the duration, and a position of -1 shows as
	 * 0 and "0:00". While playing, progressUpdater is scheduled every 1000 ms. The title is
	 * rewritten only when titleView is null, which happens after onStop or playTrackAt clears it.
	 */
	private void updateSeekBar() {
		String titleText;
		progressBar = (SeekBar)
				findViewById(R.id.seekbar);

		if (progressBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int maxPosition = audioService.getDuration();
					progressBar.setMax(maxPosition);

					if (titleView == null) {
						titleText = audioService.getNowPlayingText();
						setTrackTitle(titleText);
					}

					int progressPosition = audioService.getPosition();
					if (progressPosition != -1) {
						progressBar.setProgress(progressPosition);
						titleText = TimeFormatter.format(
								progressPosition);
						setCurrentTimeText(titleText);
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTimeSeconds = audioService.getDuration();
					if (totalTimeSeconds != -1) {
						String totalTimeString =
								TimeFormatter.format(totalTimeSeconds);
						setTotalTimeText(totalTimeString);
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(
								progressUpdater,
								1000L);
					}
				} else {
					progressBar.setProgress(0);
				}

				attachSeekBarListener();
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * The local playlist shuffles whenever SHUFFLE is chosen. The service's playlist shuffles
	 * unless it already has the same order as the local one, as when onServiceConnected made both
	 * fields refer to one list. The mode is then saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist mediaPlaylist = null;
		if (audioService != null) {
			mediaPlaylist = audioService.getPlaylist();
		}

		if (mediaPlaylist != null) {
			mediaPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !mediaPlaylist.hasSameOrder(playlist)) {
					mediaPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, refreshes the icon and saves it
	 * under REPEAT_MODE. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Also records the text in statusText, which is saved in instance state and checked against
	 * the no_track placeholder.
	 */
	private void setTrackTitle(String titleText)
	{
		String titleString = titleText;
		statusText = titleString;

		if (titleView == null) {
			titleView = (TextView)
					findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)
					findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private void setTotalTimeText(String totalTimeText)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)
					findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * Active shuffle uses the accent colour. Sequential and any other mode use the inactive tint
	 * with the plain shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton v = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		if (v != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and any unlisted mode show the plain repeat icon in the tint colour. ONE_TRACK shows the
	 * repeat-one icon in the accent, and ALL_TRACKS shows the plain icon in the accent.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView v = (ImageView)
				findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (repeatMode)
			{
				case OFF:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist matching this activity's by
	 * matches.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlayingCurrentPlayList = false;

		if (audioService != null) {
			if (playlist != null) {
				isPlayingCurrentPlayList = playlist.matches(audioService.getPlaylist());
			}
		}

		return isPlayingCurrentPlayList;
	}

	/**
	 * Moves the local cursor, then reads the item from the adapter; with no adapter or item
	 * nothing plays. With a service, it hands over the playlist, starts playback at the position
	 * and clears titleView, so the next updateSeekBar rewrites the title. The service is bound if
	 * it is not bound yet.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)
				recyclerView.getAdapter();
		AudioItem audioItem =
				(adapter != null) ? (AudioItem)
						adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev710560.app757509.extra.TRACK_INDEX",
						position);
				startService(intent);

				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the current track position where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.reset();
				// Runs when the service holds a playlist other than this one. If that playlist
				// does not match the new one, the method returns and the service keeps its own.
				// Otherwise the track position is carried over to the new playlist.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is kept when the item at that index still equals
					// the service's current item. Otherwise the current item is looked up in the
					// new playlist by identity, then by URL. For example, if track "b.mp3" moved
					// from index 1 to index 4, indexOf or indexOfUri finds 4.
					int trackPosition = currentPlaylist.getCurrentIndex();
					if ((trackPosition == -1) ||
							(!AudioItem.areSame(
									currentPlaylist.getItem(trackPosition),
									audioService.getCurrentItem()))) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							trackPosition = newPlaylist.indexOf(currentAudioItem);
							if (trackPosition == -1) {
								trackPosition = newPlaylist.indexOfUri(currentAudioItem.url);
							}
						} else {
							trackPosition = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackPosition)) {
						newPlaylist.setCurrentIndex(trackPosition);
					}
				}
				// The new playlist takes the service's playback state, so the list shows playing
				// or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * The cache stores a local file path under the track URL. The track counts as cached only when
	 * the service is bound, the URL is non-empty and that file exists.
	 */
	private boolean isCachedFileAvailable(String trackPath) {
		return (audioCacheService != null) && (trackPath != null) && (trackPath.length() > 0)
				&& new File(audioCacheService.getStringValue(trackPath)).exists();
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it remembers the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// Starts a new cache sync task in place of a running one.
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// doInBackground reads the activity's playlist and services through this field, so it must
		// be set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so it stops on
	 * pause or stop and updateSeekBar starts it again. A position of -1 is passed to the bar as
	 * is, and the label shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						final String positionString =
								TimeFormatter.format(position);
						setCurrentTimeText(positionString);
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(
								progressUpdater,
								1000L);
					}
				}
			}
		}
	};

	/**
	 * On connect, takes the service from the binder and syncs the controls. If the service already
	 * holds a non-empty matching playlist, that list becomes the local one, so both fields share
	 * one object. Otherwise the local playlist goes to the service. A pending refresh then plays
	 * track 0. On disconnect only the bound flag is cleared.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
			ServiceBinder binder = (ServiceBinder) baseBinder;

			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist mediaPlaylist = audioService.getPlaylist();
				if ((mediaPlaylist != null) && (mediaPlaylist.size() != 0)) {
					if (playlist.matches(mediaPlaylist)) {
						playlist = mediaPlaylist;
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(mediaPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private CacheSession cacheListener;

	/**
	 * On connect, switches the cache service to this activity's own cache file before the first
	 * sync, so the sync reads this playlist's records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
			ServiceBinder binder = (ServiceBinder) baseBinder;

			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache(
					"Audio273864_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, and blinkVisible tracks
	 * the next state. The receivers start the blinker on pause and stop it on the other states.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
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
	 * Empty or null messages are ignored, and the single toast is reused.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isTrackChanged(String newTrackPath) {
		return (newTrackPath != null) && (
				!newTrackPath.equals(lastBadHtml));
	}
}
