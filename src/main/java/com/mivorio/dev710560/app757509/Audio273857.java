/*
 * Runs an Android screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService, and keeps the on-screen controls
 * in step with broadcasts from those services. onCreate either builds the playlist from resource
 * arrays or asks Audio273857_PlaylistManager to load or expand it, and PlaylistManagerReceiver
 * adopts the result and hands it to the service. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so service calls are only possible between these two
 * callbacks. The playlist, audioService, cacheService and the pending permission fields are shared
 * by the click handlers, menus, dialogs and the background CacheCleanupTask.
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
 * The activity registers itself as the click listener for the transport buttons and as the
 * PlaylistAdapter callback target, so row taps arrive in onTrackClick and long presses arrive in
 * onCreateTrackMenu and then onContextItemSelected.
 */
public class Audio273857 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackMenuListener
{
	/**
	 * Created in onCreate and reused by savePlaybackState and refreshPlaylistAdapter to read and
	 * restore the scroll position stored under "listIndex".
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Assigned in onCreate and dereferenced without a null check in several handlers, so the
	 * layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView = null;
	private int toolbarColor;
	
	/**
	 * Replaced in onStart by the value from PodcastPreferences, so STREAM only holds before the
	 * first onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set by showRefreshProgress when the refresh menu item does not exist yet;
     * onCreateOptionsMenu reads it once the item is inflated and expands the progress view then.
     */
    private boolean progressPending;			//  Show the refresh progress once the refresh action is ready.
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved and
     * restored with the instance state.
     */
    private boolean needRefresh;				//  Flag that we need a Refresh action.
    /**
     * When true, onStop saves the playlist through the manager and onRestart checks the manager's
     * status for a newer expanded or saved playlist.
     */
    private boolean playlistExpandable;			//  Flag that the playlist contains tracks that need expanding.
    /**
     * onCreate sets this to false; whenever it is true, onServiceConnected and
     * refreshPlaylistAdapter start track 0 and then clear it.
     */
    private boolean restoreNeeded;

    //  Information about our service:
	//  ------------------------------------------------------------------------------------------

	private AudioService audioService;
	/**
	 * Becomes true only inside onServiceConnected, so it lags behind bindService until the
	 * connection callback arrives.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call that may not have connected yet; it keeps onStart from binding
	 * twice and lets onStop unbind even before onServiceConnected has run.
	 */
	private boolean bindRequested = false;
	/**
	 * Non-null exactly while registered; onStart registers it once and onStop unregisters it and
	 * sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;

	private AudioCacheService cacheService;
	/**
	 * Holds the boolean returned by bindService, so it means the bind was accepted, not that
	 * cacheService has been assigned yet.
	 */
	private boolean cacheBound;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingLoader;

    //  Playlist display.
    //  ----------------------------------------------------------------------------------------

    private MenuItem refreshMenuItem;
    /**
     * Either built directly from resources in onCreate or replaced by the playlist delivered in a
     * PlaylistManagerReceiver broadcast; when the service plays the same list, onServiceConnected
     * swaps in the service's own instance.
     */
    private Playlist playlist = null;				//  The playlist currently loaded in this activity.
    /**
     * Registered in onStart for the ringtone service's success and error broadcasts and
     * unregistered in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;	//  Our handler for SetRingtoneService.
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running cleanup task, if any; startCacheCleanup cancels it before starting a new one and
     * onStop cancels it.
     */
    private CacheCleanupTask cacheTask;

    //  UI for current track.
    //  -----------------------------------------------------------------------------------------------------------------

    private TextView titleView;
    /**
     * Mirrors the last text passed to setTitleText, even when the title view is missing; it is
     * saved in the instance state and compared with R.string.no_track to decide whether a stop
     * clears the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Passed to AppTitles.getTitle when a share has no track text; the value -1 is handed over
	 * unchanged.
	 */
	int fallbackTitleRes = -1;

    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm sound while a permission request is in
     * flight, and -1 when nothing is pending; the same number is used as the storage permission
     * request code.
     */
    private int pendingType = -1;			//  Variables used by getting permission pattern.
    /**
     * Track index that belongs to pendingType; both are reset to -1 together whenever a request
     * finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * The track whose info the progress dialog is fetching; saved as a Parcelable so a recreated
     * activity can restart the fetch, and cleared once the info dialog is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;

    /**
     * Created on first use by showToast and reused, so a new message replaces the text of the
     * toast already on screen.
     */
    private Toast toast = null;    	//  The toast, so we can reuse it.

	/**
	 * Both colours are overwritten by applyThemeColors, which onCreate calls before any indicator
	 * is drawn.
	 */
	private int accentColor = -0x20000001;
	private int defaultColor = -0x20000001;
	
	public Audio273857() {
		super();
	}

	/**
	 * Builds the share text for one track. With a title, album, genre and year are appended in
	 * parentheses when present, joined by ", "; for example title "Song", album "Live" and genre
	 * "Jazz" give "Song (Live, Jazz)". A remote item then gets a space and its url. Without a
	 * title the url alone is used.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				result = itemTitle;
				String album = item.album;
				String genre = item.genre;
				String year = item.year;
				boolean useAlbum = (album != null) && (album.length() > 0);
				boolean useGenre = (genre != null) && (genre.length() > 0);
				boolean useYear = (year != null) && (year.length() > 0);
				if (useAlbum || useGenre || useYear) {
					result += " (";
					if (useAlbum) {
						result += album;
						if (useGenre) {
							result += ", " + genre;
						}
						if (useYear) {
							result += ", " + year;
						}
					} else if (useGenre) {
						result += genre;
						if (useYear) {
							result += ", " + year;
						}
					} else if (useYear) {
						result += year;
					}
					result += ")";
				}
				// The url is appended only in the branch with a title; the no-title branch already
				// uses the url as the whole text.
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.url;
				}
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					result = item.url;
				}
			}
		}
		// A null item or one with no title and no uri gives "", any other text is wrapped in
		// listening_to.
		return result.length() == 0 ? "" : getString(R.string.listening_to, result);
	}
	
	/**
	 * Receives the service reference from the binder's serviceRef, then syncs the controls, starts
	 * the blinking time while paused, reconciles the activity's playlist with the service's and
	 * refreshes the shuffle and repeat indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

            //  Sync the UI.
            updatePlaybackUi();

			// While paused, the current-time text blinks; the playing branch of
			// AudioServiceReceiver stops the blinking again.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressTimer != null) {
					progressTimer.start();
				}
			}

            //  Make sure that our existing playlist and the one in the audioService match.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set the current playlist DIRECTLY in the service.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Starts the first track once the connection exists, because playTrackAt does
                // nothing without audioService.
                if (restoreNeeded) {
                    playTrackAt(0);
					restoreNeeded = false;
                }
			}
			
			// Indicators are read back from the saved preferences, not from the service, so they
			// show what the user last chose.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
		// to null.
		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at this screen's cache file and a cleanup pass
	 * starts, because CacheCleanupTask needs cacheService to be non-null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio273857_cache.dat");
			startCacheCleanup();
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Created when the activity object is constructed, so posted runnables run on that thread's
	 * looper; showTrackInfoDialog relies on it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ignores every broadcast while the service is not playing this activity's playlist, so events
	 * about another playlist never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String eventName = intent.getAction();
			if (Audio273857.this.isPlayingPlaylist()) {
				if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(eventName)) {
					String state = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
					intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					// PlaybackState.valueOf throws when the state extra is missing or names no
					// constant, so the service must always send a valid state name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						// Playing stops the blinking timer and forces the time text visible,
						// because the timer may have left it hidden.
						case Playing:
                            Audio273857.this.updatePlaybackUi();
                            Audio273857.this.updatePlayPauseButtons(true);
                            if (progressTimer != null && Audio273857.this.currentTimeView != null) {
                                progressTimer.stop();
								Audio273857.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
							break;
						// Paused shows the play button and starts the blinking current time.
						case Paused:
                            Audio273857.this.updatePlayPauseButtons(false);
                            if (progressTimer != null) {
                                progressTimer.start();
                            }
							break;
						// Stopped rewinds the seek bar and time to zero and clears the title
						// unless it already shows the no-track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)Audio273857.this.findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							Audio273857.this.setCurrentTimeText("0:00");
                            Audio273857.this.updatePlayPauseButtons(false);
                            if (progressTimer != null && Audio273857.this.currentTimeView != null) {
								progressTimer.stop();
                                Audio273857.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								Audio273857.this.setTitleText("");
							}
							break;
                        // Preparing shows the pause button and the service's now-playing text
                        // before any position is known, and resets the bar to zero.
                        case Preparing:
							if (audioService != null) {
								Audio273857.this.setTitleText(audioService.getNowPlayingText());
							}
                            Audio273857.this.updatePlayPauseButtons(true);
                            if (progressTimer != null && Audio273857.this.currentTimeView != null) {
                                progressTimer.stop();
                                Audio273857.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							Audio273857.this.setCurrentTimeText("0:00");
							break;
						default:
							break;
					}

					// After every state change the rows are redrawn and a fresh cleanup pass runs,
					// so cached playing, paused and stopped marks follow the player.
					RecyclerView.Adapter adapter = Audio273857.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					Audio273857.this.startCacheCleanup();
				} else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(eventName)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						Audio273857.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(eventName)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");
					if ((nowPlaying == null) || (nowPlaying.length() == 0)){
						nowPlaying = getString(R.string.no_track);
					} else {
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					Audio273857.this.setTitleText(nowPlaying);
				} else if (!"com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(eventName)
						&& "com.mivorio.dev710560.app757509.broadcast.ERROR".equals(eventName)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Polls the service once a second: it moves the seek bar and time text and posts itself again
	 * through the seek bar only while the service is playing, so polling stops after a pause or
	 * stop and is restarted by updatePlaybackUi.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public final void run() {
			if (Audio273857.this.audioService != null) {
				if (Audio273857.this.seekBar != null) {
					int position = Audio273857.this.audioService.getPosition();
					// A position of -1 means the service has none; the time text then shows "0:00"
					// instead of a formatted negative time.
					if (position != -1) {
						Audio273857.this.seekBar.setProgress(position);
						Audio273857.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio273857.this.seekBar.setProgress(position);
						Audio273857.this.setCurrentTimeText("0:00");
					}

					if(Audio273857.this.audioService.isPlaying()) {
						Audio273857.this.seekBar.postDelayed(Audio273857.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

    /**
     * True when the url differs from the last stream url whose fetch returned no info, so a stream
     * that failed once is not fetched again and shows empty info instead.
     */
    private boolean isNewHtml(String htmlText) {
        return (htmlText != null) && (!htmlText.equals(lastBadHtml));
    }

    /**
     * The task fetching track info; onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask trackInfoLoader;

    //  Contents of the track info dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved from the live scroll view in onSaveInstanceState and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    private View infoView;
    /**
     * Written from a task callback and read on the UI thread; persisted under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is requested until it is dismissed or cancelled;
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

	/**
	 * Looks the view up lazily and caches it; when the layout has no such id, the text is silently
	 * dropped.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated before the lookup, so the saved state keeps the title even when the
	 * view is missing.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service is
	 * playing this activity's playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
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
	 * Dispatches the transport buttons by view id; service-bound actions do nothing until
	 * onServiceConnected has set audioService.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int buttonId = view.getId();

			// Play always hands this playlist to the service and starts it at the playlist's
			// current index, or 0 when there is no playlist, even if the service was playing
			// another list.
			if (buttonId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.queueIndex = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				if(this.isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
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
			} else if (buttonId == R.id.next) {
				if(this.isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
			} else if (buttonId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * A colour of -1 means the accent is taken from the toolbar theme's primary colour; any other
     * value is used as is. defaultColor is the inactive variant of the accent. Transport buttons,
     * title and times get the accent, while shuffle and repeat start with defaultColor until their
     * indicators are redrawn. Without a toolbar theme attribute, accentColor keeps its earlier
     * value.
     */
    private void applyThemeColors(int statusBarColor) {
        if (statusBarColor == -1) {
            int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (baseTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, baseTheme);
                accentColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else {
            accentColor = statusBarColor;
        }

        defaultColor = accentColor;
        int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, baseTheme);
            defaultColor = ThemeUtils.getInactiveColor(toolbarContext, accentColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        playImage = (ImageView)findViewById(R.id.pause);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * A primary colour of -1 leaves the controls' background alone. The indicators are redrawn
     * after applyThemeColors because that call resets both to defaultColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int statusBarColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Compares by matches. It is false when there is no service or no playlist.
     */
    private boolean isPlayingPlaylist() {
		if ((this.audioService != null) && (this.playlist != null)) {
			if (this.playlist.matches(this.audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks the seek bar up again on each call. It is enabled only while the service plays this
	 * playlist; then the max, position and total time come from the service, the poller starts
	 * when playing, and a new change listener is installed. In every other case the bar is
	 * disabled.
	 */
	private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((this.audioService != null) && isPlayingPlaylist()) {
				this.seekBar.setEnabled(true);

				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is set from the service only when no title view is cached, which
					// happens after onStop or playTrackAt clears it.
					if(this.titleView == null) {
						this.setTitleText(this.audioService.getNowPlayingText());
					}

					// Positions and durations of -1 are shown as "0:00".
					int progress = this.audioService.getPosition();
					if (progress != -1) {
						this.seekBar.setProgress(progress);
						this.setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

                    int progress2 = this.audioService.getDuration();
                    if (progress2 != -1) {
                        this.setTotalTimeText(TimeFormatter.format(progress2));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek, and only while the service still plays this playlist;
					// the time text follows the thumb either way.
					@Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
                                setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

                updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
                this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Each tick flips the current-time text between visible and invisible to show a paused state;
	 * nothing flips while the view has not been looked up yet.
	 */
	private Blinker progressTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible == true) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override protected boolean isParentReachable(){
		return parentChecker.isReachable(this, "material");
	}

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	// What is the category of this activity for analytics?
	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// What is the Title of this activity for analytics?
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273857_activity_title);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override protected boolean isDetailActivity() {
		boolean temp = false;
		return temp;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		boolean temp = false;
		return temp;
	}

	/** Set the content view.
	 *
	 */
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

//  Activity state.
//  ----------------------------------------------------------------------------------------

	@Override public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio273857_activity_title);

        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 lets the inflated layout keep its own root id instead of taking
            // one from the stub.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton iconButton = (ImageButton)this.findViewById(R.id.prev);
        if (iconButton != null) {
            iconButton.setOnClickListener(this);
        }

        iconButton = (ImageButton)this.findViewById(R.id.next);
        if (iconButton != null) {
            iconButton.setOnClickListener(this);
        }

        iconButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (iconButton != null) {
            iconButton.setOnClickListener(this);
        }

        iconButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (iconButton != null) {
            iconButton.setOnClickListener(this);
        }

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Throws if the layout has no recycler view, since the result is used without a null
		// check.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

        boolean restoring = false;

        // Keys read here must match those written in onSaveInstanceState; a saved pendingItem
        // marks an interrupted track-info fetch.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoring = true;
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
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        restoreNeeded = false;

		if (!Audio273857_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273857_track_types, R.array.Audio273857_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // When the info dialog is showing or a fetch is being restored, the load is asked
                // with a maximum age of 0; otherwise 86400000 ms, which is 24 hours.
                loadPlaylist(((showingTrackInfo) || (restoring)) ? 0L : 86400000L);
            } else {
                // The storage key and the four resource arrays must stay in step with
                // expandPlaylist and the manager, which use the same key and arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio273857/playlist_757509_710560_273857";
                expander = expander.withResources(this,  R.array.Audio273857_track_files, R.array.Audio273857_track_titles, R.array.Audio273857_track_descriptions, R.array.Audio273857_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start, expandable is recomputed; after recreation the restored flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio273857_track_types, R.array.Audio273857_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio273857_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours are first derived from the theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
	}

	private int displayRotation = -1;

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
	 * while it is showing, so a closed dialog keeps its last saved offset.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        //  State of track info dialog.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            //  If we are showing the track info now, save its current scroll position.
            if (infoView != null) {
                View scroller = infoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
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

        //  State of "refresh" action.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        //  State of the "track player".
        outState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Reads the player type, binds the playback service once, binds the cache service, registers
	 * each receiver at most once, and syncs the controls. The controls usually stay disabled here
	 * because audioService is only set later in onServiceConnected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound) {
			if (!this.bindRequested) {
				this.bindRequested = true;

				// The intent carries the START action and player type 0.
				Intent intent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!this.cacheBound) {
			// The flag takes the bind result directly, so a failed bind is retried on the next
			// onStart.
			this.cacheBound = this.bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (this.audioReceiver == null) {
			IntentFilter intent = new IntentFilter("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED");
			intent.addAction("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.addAction("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED");
			intent.addAction("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED");
			intent.addAction("com.mivorio.dev710560.app757509.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, intent);
			}
		}
		
		if (this.ringtoneReceiver == null) {
			IntentFilter intent = new IntentFilter("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET");
			intent.addAction("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, intent);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter intent = new IntentFilter("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addAction("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intent.addAction("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addAction("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addAction("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, intent);
			}
		}

		this.updatePlaybackUi();
	}

	/**
	 * Stores the list position and the playlist's playback state each time the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();

        this.savePlaybackState();

		this.retainingInstance = false;
	}

	/**
	 * After a return from the background, the manager's status decides what to do: EXPANDED starts
	 * another expansion and SAVED loads the saved file with the 24-hour maximum age.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		//  If the PlaylistManager expanded a playlist for us while we were not looking,
        //  go check its current status and act on it.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio273857_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //  Just load it!
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels
	 * cleanup, unbinds both services, unregisters the receivers, forgets the cached views and
	 * stops the blinking.
	 */
	@Override protected void onStop() {
		super.onStop();

        if (this.playlistExpandable) {
            if (!Audio273857_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinds when either flag is set, because a bind may still be waiting for its connection
		// callback.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
            bindRequested = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

		// Cleared so the next lookups find the views again after the activity returns.
		this.titleView = null;
		this.seekBar = null;

        hideRefreshProgress();

		// onServiceConnected starts the timer again while the service is paused.
		if (this.progressTimer != null) {
			this.progressTimer.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set true when a non-configuration instance is retained and reset to false in onPause.
	 */
	private boolean retainingInstance;
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any running track-info fetch and drops the service reference so the destroyed
	 * activity no longer calls into it.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();

		if (this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}

        pendingItem = null;

		this.audioService = null;
	}

	/**
	 * Back from the system write-settings screen: when permission was granted and a request is
	 * pending, it resumes through the storage permission check; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SET_RINGTONE_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
					setRingtoneWithPermission(this.pendingType, this.pendingTrackIndex);
				}
			} else {
				this.pendingType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types passed as codes by
	 * setRingtoneWithPermission. The pending fields are cleared afterwards for every code,
	 * including those handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		Playlist.RepeatMode repeatMode = getRepeatMode();

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(subMenuForRepeatMode(repeatMode));
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Maps a repeat mode to its submenu id, returning the off entry for any value outside the
	 * three listed cases.
	 */
	private int subMenuForRepeatMode(Playlist.RepeatMode repeatMode) {
		switch (repeatMode) {
			case OFF:
				return R.id.repeat_mode_off;
			case ONE_TRACK:
				return R.id.repeat_mode_single;
			case ALL_TRACKS:
				return R.id.repeat_mode_all;
		}
		return R.id.repeat_mode_off;
	}
	
	// Create the options menu for this activity.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefresh){
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
	// Handle the options menu for this activity.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
		
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
				}
                break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
				}
                break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
				}
                break;
			// The shuffle items leave result false, so the superclass also receives them after the
			// mode is changed.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
				break;
			case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Shares the service's now-playing text plus the url of a remote current item; with no
            // service track, it describes the local current item; with no text at all, it uses the
            // app title.
            case R.id.share:
                result = true;
                String song = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String txt = this.audioService.getNowPlayingText();
                    if ((txt != null) && (txt.length() > 0) && !txt.equals(getString(R.string.no_track))) {
                        song = getString(R.string.listening_to, txt);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (song.length() > 0) {
                            song = song + " ";
                        }
                        song = song + audioItem.url;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    song = describeItem(this.playlist.getCurrentItem());
                }
                if (song.length() == 0) {
                    String appTitle = AppTitles.getTitle(this, this.fallbackTitleRes);
                    song = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", song);
                startActivity(intent);
                break;
            // Saves the list position first, then asks the manager to rebuild the playlist; the
            // result arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
		}

		return ((result) || (super.onOptionsItemSelected(item)));
	}

	// Handle the context menu (long press) for this activity.
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int selected = menuItem.getItemId();
		boolean result = false;
		
		// The item id carries the track index, because onCreateTrackMenu passes trackIndex as the
		// id. The group id selects the action, and an id of -1 goes straight to the superclass.
		if(selected != -1) {
			AudioItem audioItem;
			
			switch(menuItem.getGroupId()) {
				// When ringtones are allowed, write-settings access is checked first; without it
				// the user is sent to the settings screen and the request resumes in
				// onActivityResult.
				case 1:
                    //  Ringtone.
                    result = true;
                    if (Audio273857.this.ringtoneAllowed) {
						if (Audio273857.this.canWriteSettings()) {
							Audio273857.this.setRingtoneWithPermission(1, selected);
						} else {
                            Audio273857.this.requestSettingsPermission(1, selected);
						}
					}
					break;
	            case 2:
                    //  Notification sound.
                    result = true;
                    if (Audio273857.this.notificationAllowed) {
						if (Audio273857.this.canWriteSettings()) {
							setRingtoneWithPermission(2, selected);
						} else {
                            Audio273857.this.requestSettingsPermission(2, selected);
						}
					}
					break;
	            case 3:
                    //  Alarm sound.
                    result = true;
                    if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, selected);
						} else {
                            Audio273857.this.requestSettingsPermission(3, selected);
						}
					}
					break;
	            // Builds the share text from the long-pressed track, not the playing one.
	            case 4:
                    //  Share song.
                    result = true;
                    if (shareAllowed) {
	                    Intent shareIntent = null;
                        if ((playlist != null)) {
	                        audioItem = playlist.getItem(selected);
	                        if (audioItem != null) {
		                        String song = describeItem(audioItem);
		                        if (song.length() == 0) {
		                            String appTitle = AppTitles.getTitle(Audio273857.this, Audio273857.this.fallbackTitleRes);
		                            song = getString(R.string.listening_to, appTitle);
		                        }

		                        shareIntent = new Intent("android.intent.action.SEND");
		                        shareIntent.setType("text/plain");
		                        shareIntent.putExtra("android.intent.extra.TEXT", song);
	                        } else {
	                            Toast.makeText(Audio273857.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                        }
                        } else {
                            Toast.makeText(Audio273857.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
	                    if (shareIntent != null) {
		                    startActivity(shareIntent);
	                    }
                    }
					break;
	            // Stores the track in pendingItem and opens dialog 3, which is
	            // DIALOG_GETTING_TRACK_INFO; onPrepareDialog then starts the fetch for that item.
	            case 6:
                    //  Track Info.
                    result = true;
                    if (playlist != null) {
	                    audioItem = playlist.getItem(selected);
	                    if(audioItem != null) {
		                    audioItem.type.isLive();
                            pendingItem = audioItem;
                            Audio273857.this.showDialog(3);
	                    }
                    }
					break;
                // Live or non-downloadable items are skipped. A bound cache service downloads
                // directly; otherwise a DOWNLOAD intent with autoplay true starts the service.
                case 11:
                    //  Download and Play.
                    result = true;
                    if(playlist != null) {
                        audioItem = playlist.getItem(selected);
                        if(audioItem != null) {
                            boolean canDownload = (audioItem.isDownloadable()) && !audioItem.type.isLive();
                            if(canDownload) {
                                if(cacheService != null) {
                                    cacheService.download(audioItem.url,false,true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                Audio273857.this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as download-and-play but with autoplay false.
                case 12:
                    //  Download only.
                    result = true;
                    if(playlist != null) {
                        audioItem = playlist.getItem(selected);
                        if(audioItem != null) {
                            boolean canDownload = (audioItem.isDownloadable()) && !audioItem.type.isLive();
                            if(canDownload) {
                                if(cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
	            // Cancelling needs a bound cache service; without one nothing happens.
	            case 13:
		            //  Cancel Download.
                    result = true;
		            if (playlist != null) {
		                if (cacheService != null) {
			                audioItem = playlist.getItem(selected);
			                if (audioItem != null) {
				                cacheService.cancelDownload(audioItem.url);
			                }
		                }
		            }
		            break;
	            // Play-from-here and play-from-start both call playTrackAt with the selected
	            // index.
	            case 14:
                    //  Play from here.
                    result = true;
                    this.playTrackAt(selected);

                    getEventName();
                    Audio273857.this.getActivityTitleForAnalytics();
                    break;
	            case 15:
                    //  Play from start.
                    result = true;
                    this.playTrackAt(selected);

                    getEventName();
                    Audio273857.this.getActivityTitleForAnalytics();
                    break;
	            // Pauses only when the selected row is the current track of this playlist in the
	            // service.
	            case 16:
                    //  Pause.
                    result = true;
		            if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isCurrent = this.playlist.matches(audioService.getPlaylist());
                        isCurrent = isCurrent && this.playlist.isCurrentIndex(selected);
                        if (isCurrent) {
		                    this.audioService.queueIndex = 0;
		                    this.audioService.setAutoPlay(false);
		                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
		                    startService(intent);
                        }
		            }
                    break;
	            case 17:
                    //  Stop.
                    result = true;
		            if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                        isCurrent = isCurrent && this.playlist.isCurrentIndex(selected);
                        if (isCurrent) {
		                    this.audioService.queueIndex = 0;
		                    this.audioService.setAutoPlay(false);
		                    Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
		                    startService(intent2);
                        }
		            }
                    break;
	            // For the current track of this playlist, the service seeks to 0 and the cache's
	            // int value for the track's uri is set to 0. For any other row, only that cached
	            // value is zeroed, and only when the cache service is bound. The rows are redrawn
	            // only if something changed.
	            case 18:
                    //  Reset.
                    result = true;
		            if ((this.audioService != null) && (this.playlist != null)) {
                        boolean didSomething = false;
                        boolean performAction = this.playlist.matches(this.audioService.getPlaylist());
                        if (performAction) {
                            performAction = this.playlist.isCurrentIndex(selected);
                            if (performAction) {
                                this.audioService.queueIndex = 0;
                                this.audioService.setAutoPlay(false);
                                didSomething = true;
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.putInt(playlist.getUri(selected), 0);
                                }
                            }
                        }
                        if (!performAction) {
                            if (this.cacheService != null) {
                                this.cacheService.putInt(playlist.getUri(selected), 0);
                                didSomething = true;
                            }
                        }
			            if (didSomething) {
				            RecyclerView.Adapter adapter = recyclerView.getAdapter();
				            if (adapter != null) {
					            adapter.notifyDataSetChanged();
				            }
			            }
		            }
					break;

	            // Deletes through the bound service, or through a DELETE intent when the service
	            // is not bound.
	            case 19:
                    //  Delete Download.
                    result = true;
                    if(playlist != null) {
                        audioItem = playlist.getItem(selected);
                        if(audioItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
			                    intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
			
			// Any group id outside the handled ones reaches the superclass.
			if (!result) {
				result = super.onContextItemSelected(menuItem);
			}
		} else {
			result = super.onContextItemSelected(menuItem);
		}

		return result;
	}

    /**
     * Hands the manager an empty playlist carrying the storage key, modes and owner through its
     * static setCurrentPlaylist, then sends EXPAND with the four resource arrays and file name and
     * asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio273857_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio273857/playlist_757509_710560_273857";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio273857_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273857_track_files);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273857_track_titles);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273857_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273857_track_types);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273857_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved playlist file if it is younger than the given age; it
     * answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an
     * expansion.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.action.LOAD", null, this, Audio273857_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273857_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);

        startService(intent);
    }


    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls to
     * the row saved by savePlaybackState.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio273857));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // With restoreNeeded set, track 0 starts when the service is stopped, or paused on a
            // different playlist; a playing service is left alone.
            if ((restoreNeeded) && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                boolean startPlayer = false;
                if (audioService.isStopped()) {
                    startPlayer = true;
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        startPlayer = true;
                    }
                }
                if (startPlayer) {
                    playTrackAt(0);
                }
                restoreNeeded = false;
            }
        }
    }

    /**
     * Moves the local cursor, then plays only when the adapter has an item at that index and the
     * service is bound. The service receives this playlist and the index in a play intent.
     * titleView is cleared so the next refresh reloads the title, and an unbound service is bound
     * with the same intent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    // Starts a new cache cleanup task in place of a running one.
    private void startCacheCleanup() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheCleanupTask();
        // The owner must be set before execute because doInBackground reads its fields.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Gives the service a new playlist while keeping its place. When the service's list differs
     * from the current one but matches the new one, the new list's index is found from the
     * service's current item, first by item and then by uri, unless the service's own index still
     * points at that item. The playback state is copied over. A service list that matches neither
     * returns early and is left in place.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

//  Playlist Adapter methods:
//  ----------------------------------------------------------------------------------------

	@Override
	public final void onTrackClick(int trackIndex) {
		if (trackIndex >= 0) {
			this.playTrackAt(trackIndex);

            getEventName();
            Audio273857.this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(trackIndex)) {
				AudioItem item = this.playlist.getItem(trackIndex);
				if (item != null) {
					menu.setHeaderTitle(item.title);
                    menu.add(6,trackIndex,0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

                if (this.ringtoneAllowed && hasVoiceService()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationAllowed) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmAllowed) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
			}
		}
	}
	
	/**
	 * Remembers the request first. With storage permission the sound is set and the request
	 * cleared at once; otherwise a rationale dialog or a direct permission request follows, with
	 * the type as request code, and the result arrives in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;

		int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (writePermission == PackageManager.PERMISSION_GRANTED) {
			switch(type) {
				case 1:
					this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
            this.pendingType = -1;
            this.pendingTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio273857.this.pendingType = -1;
                                        Audio273857.this.pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio273857.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio273857.this.pendingType);
                                        //  See onRequestPermissionsResult().
                                    }
                                    break;
                                    default:
                                        Audio273857.this.pendingType = -1;
                                        Audio273857.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio273857.this.pendingType = -1;
                                Audio273857.this.pendingTrackIndex = -1;
                            }
                        });
			} else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                //  See onRequestPermissionsResult().
			}
        }
	}
	
	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * ringtones are refused on devices without voice service; otherwise SetRingtoneService
	 * receives the item, the playlist folder and the ringtone type.
	 */
	private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
                if (item != null) {
                    boolean liveStream = item.type.isLive();
                    if (liveStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if ((!hasVoiceService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Records the pending request, then on OK opens the system write-settings screen for this
     * package with request code SET_RINGTONE_REQUEST_CODE; any other button or a cancel drops the
     * request.
     */
    private void requestSettingsPermission(int type, int value) {
        this.pendingType = type;
        this.pendingTrackIndex = value;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                                startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio273857.this.pendingType = -1;
                                Audio273857.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio273857.this.pendingType = -1;
                        Audio273857.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons, so callers switch on the button constant.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * Returns the label for the three ringtone types and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getTypeLabel(int ringtoneType) {
		String result = "";
		switch(ringtoneType) {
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
	 * Background pass that brings the cache records in line with the files and the player; it
	 * reads owner fields from the worker thread and returns true when any record changed.
	 */
	final class CacheCleanupTask extends AsyncTask<Object,Object,Boolean> {
        Audio273857 owner;

		@Override protected final Boolean doInBackground(Object... params) {
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean result = false;

            // Does nothing without a playlist and a bound cache service, and stops early between
            // tracks once cancelled.
            if((playlist != null) && (owner.cacheService != null)) {
				boolean checkFiles = CacheSettings.isCacheAvailable();
				boolean tryDownloads = CacheSettings.isAutoDownloadEnabled();

                AudioItem playingItem = null;

                boolean isPlayingPlaylist = false;
                if (audioService != null) {
	                isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
	                // When the service plays another list, AudioItem.empty() stands in for the
	                // playing item in the match test.
	                playingItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

	                int trackCount = playlist.size();
					for (int i = 0; ((i < trackCount) && !isCancelled()); i++) {
		                AudioItem item = playlist.getItem(i);
		                if (item != null) {
			                String itemUri = item.url;
			                boolean isPlayingId = item.matches(playingItem);

			                CacheItem dbEntry = null;
			                if (owner.cacheService.contains(itemUri)) {
				                dbEntry = owner.cacheService.getItem(itemUri);
			                }

			                if (dbEntry != null) {
				                if (dbEntry.cached) {
					                boolean canClearCache = true;
					                // With checkFiles false, canClearCache stays true and the
					                // cached flag is cleared; with it true, the flag is cleared
					                // only when the cached file is missing.
					                if (checkFiles) {
						                File dataFile;
						                if ((owner.cacheService != null) && (itemUri != null) && (itemUri.length() > 0)) {
							                String path = owner.cacheService.getStringValue(itemUri);
							                dataFile = new File(path);
						                } else {
							                dataFile = null;
						                }
						                if (dataFile != null) {
							                canClearCache = !dataFile.exists();
						                }
					                }
					                if (canClearCache) {
						                owner.cacheService.putBoolean(itemUri, false);
						                result = true;
					                }
				                }
				                CacheItem.CacheState cacheState = dbEntry.state;
				                // With auto-download on, a queued download is started again when
				                // the item allows it.
				                if (tryDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
					                //  Download was queued;  re-initiate it if possible.
					                if (item.isDownloadable() && !item.type.isLive()) {
						                owner.cacheService.download(item.url, false, false);
					                }
				                }
				                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
					                if (!isPlayingId || !isPlayingPlaylist) {
						                owner.cacheService.putType(itemUri, CacheItem.CacheState.STOPPED);
						                result = true;
					                }
				                }
			                }

			                // The current item of this playlist gets STREAMING, PLAYING or PAUSED
			                // from the live service state.
			                if (isPlayingPlaylist) {
				                if (isPlayingId) {
					                if (audioService.isPlaying()) {
						                if (audioService.isStreaming()) {
							                owner.cacheService.putType(itemUri, CacheItem.CacheState.STREAMING);
							                result = true;
						                } else {
							                owner.cacheService.putType(itemUri, CacheItem.CacheState.PLAYING);
							                result = true;
						                }
					                } else if (audioService.isPaused()) {
						                owner.cacheService.putType(itemUri, CacheItem.CacheState.PAUSED);
						                result = true;
					                }
				                }
			                }
		                }
	                }

                } else {

	                // Without a service, only the cached flags are checked; isOkay stays false
	                // when checkFiles is off, so the flag is cleared.
	                int trackCount = playlist.size();
					for (int i = 0; ((i < trackCount) && !isCancelled()); i++) {
		                AudioItem item = playlist.getItem(i);
		                if (item != null) {
			                String itemUri = item.url;

			                CacheItem dbEntry = null;
			                if (owner.cacheService.contains(itemUri)) {
				                dbEntry = owner.cacheService.getItem(itemUri);
			                }
			                if (dbEntry != null) {
				                boolean isCached = dbEntry.cached;
				                if (isCached) {
					                boolean isOkay = false;
					                if (checkFiles) {
						                File dataFile;
						                if ((owner.cacheService != null) && (itemUri != null) && (itemUri.length() > 0)) {
							                String path = owner.cacheService.getStringValue(itemUri);
							                dataFile = new File(path);
						                } else {
							                dataFile = null;
						                }
						                if (dataFile != null) {
							                isOkay = dataFile.exists();
						                }
					                }
					                if (!isOkay) {
						                owner.cacheService.putBoolean(itemUri, false);
						                result = true;
					                }
				                }
			                }
		                }
	                }

                }
            }

            return result;
		}

		@Override protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the pass changed something and was not cancelled.
		 */
		@Override protected final void onPostExecute(Boolean r) {
            boolean result = r;
            if(!isCancelled()) {
                if (result) {
                    if (owner.recyclerView != null) {
	                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
	                    if (adapter != null) {
		                    adapter.notifyDataSetChanged();
	                    }
                    }
                }
			}
		}
	}

    //  Control variables for the task that downloads and parses track info.
    //  ---------------------------------------------------------------------------------

    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {

        //  Reset pending task and item.
        trackInfoLoader = null;
        // Called from a loader callback: the loader and pending item are cleared first, and all
        // dialog work is posted to the handler's thread.
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio273857.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String crLf = System.getProperty("line.separator");

                    // Stream info builds the title from the item title, two line separators and
                    // the song title, followed by status, listener counts and bitrate lines. Empty
                    // info keeps only the title and leaves that section blank.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crLf + crLf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder fmt = new StringBuilder(250);
                        // A non-zero online value reads as online and 0 as offline.
                        fmt.append(info.online != 0 ?
	                        getString(R.string.metadata_status_online) :
	                        getString(R.string.metadata_status_offline));
                        fmt.append(crLf);
                        fmt.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        fmt.append(crLf);
                        fmt.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        fmt.append(crLf);
                        fmt.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        fmt.append(crLf);
                        fmt.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = fmt.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so that onPrepareDialog fills the views.
                    Audio273857.this.showingTrackInfo = true;
                    Audio273857.this.showDialog(DIALOG_TRACK_INFO);

                    Audio273857.this.isNewHtml(item.url);
                }
            });
        }
    }


    /**
     * For the info dialog, each of the five sections is shown with its text or hidden with its
     * heading and line when the text is empty. For the progress dialog, the fetch for pendingItem
     * starts here; with no pending item the progress dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (this.infoView != null) {

                    TextView txt = (TextView)this.infoView.findViewById(R.id.title_text);
                    if (txt != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            txt.setText(trackInfoTitle);
                        } else {
                            txt.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View heading;
                    View line;
                    TextView content;

                    heading = this.infoView.findViewById(R.id.artist_heading);
                    line = this.infoView.findViewById(R.id.artist_line);
                    content = (TextView)this.infoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = this.infoView.findViewById(R.id.album_heading);
                    line = this.infoView.findViewById(R.id.album_line);
                    content = (TextView)this.infoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = this.infoView.findViewById(R.id.year_heading);
                    line = this.infoView.findViewById(R.id.year_line);
                    content = (TextView)this.infoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = this.infoView.findViewById(R.id.shoutcast_heading);
                    line = this.infoView.findViewById(R.id.shoutcast_line);
                    content = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(this.trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = this.infoView.findViewById(R.id.description_heading);
                    line = this.infoView.findViewById(R.id.description_line);
                    content = (TextView)this.infoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description has been
                                // laid out.
                                scrollView.post(new Runnable() {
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
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams go through HtmlFetchTask unless this url already failed once, in
                // which case empty info is shown at once.
                if (item.type.isLive()) {
                    //  Stream URL.
                    if (this.isNewHtml(item.url)) {
                        pendingItem = item;
                        HtmlFetchTask author = new HtmlFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 streamInfo) {
                                // A null result records the url so later requests for it skip the
                                // fetch.
                                if (streamInfo == null) {
                                    lastBadHtml = item.url;
                                }
                                Audio273857.this.showTrackInfoDialog(item, streamInfo);
                            }
                        });
                        trackInfoLoader = author;
                        author.execute(item.url);
                    } else {
                        this.showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                } else {
                    //  Asset file or HTTP.
                    this.pendingItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 streamInfo) {
                            Audio273857.this.showTrackInfoDialog(item, streamInfo);
                        }
                    };

                    // Non-asset items are fetched over HTTP; assets are opened from the APK, and a
                    // failure to open shows empty info.
                    if (!item.isAsset()) {
                        //  Get by HTTP.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(item.url);
                    } else {
                        //  Get from Asset.
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoLoader = task;
                        String assetPath = item.url;
                        // A non-empty audio folder prefixes the asset path. For example, folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3".
                        String folderPath = this.playlist != null ? this.playlist.folder : null;
                        if (folderPath != null && !"".equals(folderPath)) {
                            assetPath = folderPath + "/" + assetPath;
                        }
                        try {
                            AssetFileDescriptor infile = this.getAssets().openFd(assetPath);
                            task.execute(infile);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoLoader = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio273857.this.showTrackInfoDialog(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio273857.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * 3 is also the literal passed to showDialog from the track-info context menu entry.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    final static int DIALOG_TRACK_INFO = 2;

    /**
     * The info dialog inflates infoView, which onPrepareDialog and onSaveInstanceState then read;
     * both OK and cancel clear showingTrackInfo. The progress dialog is indeterminate, and
     * cancelling it stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DIALOG_TRACK_INFO:

                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                infoBuilder.setView(this.infoView);
                infoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio273857.this.onDismissTrackInfoDialog();
                    }
                });
                infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio273857.this.onCancelTrackInfoDialog();
                    }
                });
                return infoBuilder.create();

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running loader, cancelling leaves the fetch state as it is.
                        if ((Audio273857.this.trackInfoLoader != null)) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    private void onDismissTrackInfoDialog() {
        this.showingTrackInfo = false;
    }

    private void onCancelTrackInfoDialog() {
        this.showingTrackInfo = false;
    }

    /**
     * Applies the mode to the local and the service playlists, shuffling the local one for
     * SHUFFLE. The service copy is shuffled only when hasSameOrder reports a different order from
     * the local one. The mode is committed synchronously under PLAYLIST_MODE, and a non-empty
     * message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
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
                boolean samePlaylist = false;
                if (playlist != null) {
                    samePlaylist = servicePlaylist.hasSameOrder(playlist);
                }
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
	        showToast(toastMessage);
        }
    }

    /**
     * Shuffle uses the accent colour and keeps the current drawable; any other mode resets the
     * icon and uses the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
	
	/**
	 * Sends the mode to the service and the local playlist, redraws the indicator, commits it
	 * under REPEAT_MODE and toasts a non-empty message; menu choices pass null and show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String show) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}


		if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((show != null) && (show.length() > 0)) {
			showToast(show);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one icon. For ALL_TRACKS the second setColorFilter replaces the
	 * first, so the accent colour is what shows.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String textToShow) {
        if ((textToShow != null) && (textToShow.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(textToShow);
                this.toast.show();
            }
        }
    }

    /**
     * A missing key yields OFF, and an unknown stored name makes valueOf throw. The playlist and
     * service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			playlistMode = Playlist.RepeatMode.valueOf(modeName);
		}
    	if (playlistMode == null) {
    		if (playlist != null) {
				playlistMode = playlist.repeatMode;
			} else if (audioService != null) {
				playlistMode = audioService.getRepeatMode();
			} else {
				playlistMode = Playlist.RepeatMode.OFF;
			}
		}
		return playlistMode;
    }

	/**
	 * Same lookup as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (playlistMode == null) {
    		if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

    /**
     * Kept apart from the permission request codes 1 to 3 so the settings result is recognised in
     * onActivityResult.
     */
    private final static int SET_RINGTONE_REQUEST_CODE = 50;

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist before the SAVE
     * intent, which names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.action.SAVE", null, this, Audio273857_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273857_playlist.json");
        Audio273857_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with -1 from an empty list stored as 0, plus the
     * playlist's state name and current index; nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) {
                firstPosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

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
     * Handles the manager's results. A loaded or expanded playlist replaces the local one with the
     * persisted modes, is synced into the service, and redraws the list and indicators. NOT_LOADED
     * starts an expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced, because afterwards the match
                // would compare against the new list.
                boolean playingOldPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio273857_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {

                    //  Take over the loaded playlist, keeping the current repeat and shuffle settings.
                    Audio273857.this.playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //  Synchronize with the playlist managed by audioService.
                    Audio273857.this.syncServicePlaylist(Audio273857.this.playlist);

                    Audio273857.this.refreshPlaylistAdapter();

                    Audio273857.this.updateShuffleIndicator(getShuffleMode());
                    Audio273857.this.updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again so the manager's file reflects the
                    // reapplied modes.
                    Audio273857.this.savePlaylist();

                    // A service that had no playlist or played the old one receives the new
                    // playlist directly.
                    if (playingOldPlaylist) {
                        // Set the current playlist DIRECTLY in the service.
                        audioService.setPlaylist(Audio273857.this.playlist);
                        audioService.queueIndex = 0;
                    }

                    Audio273857.this.updatePlaybackUi();

                    if (Audio273857.this.audioService != null) {
                        if (Audio273857.this.isPlayingPlaylist()) {
                            if (Audio273857.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressTimer != null) {
                                    progressTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio273857.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOldPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio273857_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    //  Take over the expanded playlist, keeping the current repeat and shuffle settings.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //  Synchronize with the playlist managed by audioService.
                    Audio273857.this.syncServicePlaylist(Audio273857.this.playlist);
                    Audio273857.this.refreshPlaylistAdapter();

                    Audio273857.this.updateShuffleIndicator(getShuffleMode());
                    Audio273857.this.updateRepeatIndicator(getRepeatMode());

                    if (playingOldPlaylist) {
                        // Set the current playlist DIRECTLY in the service.
                        audioService.setPlaylist(Audio273857.this.playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // Progress is hidden even when no playlist came back.
                Audio273857.this.hideRefreshProgress();
            } else if ("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev710560.app757509.Audio273857.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status names no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
                        case ERROR_EXPANDING:
                            Audio273857.this.hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred progress request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Without the menu item, the request is deferred through progressPending until
     * onCreateOptionsMenu runs.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**  Receive the broadcast messages of SetRingtoneService.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Write-settings access is a runtime grant only from API level 23 (M); earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports true when no TelephonyManager is available; false only for a phone type of NONE.
     */
    private boolean hasVoiceService() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

	/**
	 * With these three false, the ringtone, notification and alarm entries are not added to the
	 * track menu and their handlers do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Starts false, so the first blink tick hides the time text and the next shows it.
	 */
	private boolean blinkVisible = false;

}
