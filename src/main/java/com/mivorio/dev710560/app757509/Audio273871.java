/*
 * Runs a screen that lists an audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat and seek controls. onCreate
 * builds the playlist from resource arrays or asks Audio273871_PlaylistManager to load or expand
 * it. PlaylistManagerReceiver swaps in the result, and syncServicePlaylist carries the service's
 * current track over to it. onStart binds AudioService and AudioCacheService and registers the
 * broadcast receivers, and onStop undoes all of it, so the service fields can only be used between
 * those two calls. A long press on a row offers ringtone, share, download and track-info actions,
 * each gated by flags and permission steps.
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

public class Audio273871 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Index handed to AppTitles.getTitle when share text falls back to the app title. Nothing in
     * this class assigns it, so here it stays at -1.
     */
    int appTitleIndex= -1;
    /**
     * Maps a RingtoneManager type to the label used in the error toasts of setAsRingtoneOrSound.
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException. The callers in this class pass only those three constants.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Builds "title (album, artist, year)" with blank parts left out, and appends the URI for web
     * items. Example: title "Song", album "Live", year "1999" give "Song (Live, 1999)". With no
     * title the URI stands alone. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String statusText = "";
        if (audioItem != null) {
            statusText = audioItem.title;

            if ((statusText != null) && (statusText.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The branches below keep the comma list free of leading commas. Example: artist
                // "Band" and year "2001" with no album give " (Band, 2001)"; year alone gives "
                // (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String parens = " (";

                    if (hasAlbum) {
                        parens += album;
                        if (hasArtist) {
                            parens += ", " + artist;
                        }

                        if (hasYear) {
                            parens += ", " + year;
                        }
                    } else if (hasArtist) {
                        parens += artist;

                        if (hasYear) {
                            parens += ", " + year;
                        }
                    } else if (hasYear) {
                        parens += year;
                    }

                    parens += ")";
                    statusText += parens;
                }

                // Remote items also carry their url after a single space, so a titled web track
                // reads as the title, the optional parenthesis and then the url.
                if (audioItem.isRemote()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }

                    statusText += audioItem.url;
                }
            } else {
                // With no title the result is just the url, and it stays empty when the url is
                // null or empty as well.
                String uri = audioItem.url;

                if ((uri != null) && (uri.length() > 0)) {
                    statusText = audioItem.url;
                } else {
                    statusText = "";
                }
            }
        }

        // An empty result is returned as "" instead of being wrapped, so callers such as the share
        // paths can test the length and fall back to the app title.
        return statusText.length() == 0 ? "" : getString(R.string.listening_to, statusText);
    }

    @Override
    public void onTrackClick(int position) {
        // RecyclerView.NO_POSITION is -1, so a click on a row that has no adapter position is
        // ignored.
        if (position >= 0) {
            playTrack(position);

            String event_name = getEventName();
            String tag = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // The group id of each added item names the action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the item id carries the row position. onContextItemSelected
        // decodes both. Nothing is added for an invalid index.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row's AudioItem could be read; a null item
                // still gets the sound and share entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasCellular, so a device with PHONE_TYPE_NONE never
            // sees it. Notification and alarm sounds depend only on their flags.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Stays true for every group this method handles itself; only NO_POSITION and unknown
        // groups take the superclass's answer.
        boolean ok = true;

        int position = item.getItemId();
        // The item id carries the list position and the group id carries the action, as set up in
        // onCreateTrackMenu. An item without a position falls through to the superclass.
        switch (position) {
            case RecyclerView.NO_POSITION:
                ok = super.onContextItemSelected(item);
                break;
            default:
                switch (item.getGroupId()) {
                    // Groups 1 to 3 share one flow: if the system-settings write is not allowed
                    // yet, requestWriteSettingsPermission sends the user to the system screen and
                    // onActivityResult resumes. Otherwise the flow goes straight to the storage
                    // permission, and from there to setAsRingtoneOrSound. The enabled flag is
                    // checked again here, not only when the menu is built.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    // Sharing builds the same text as buildNowPlayingText. When that text is
                    // empty, for example a track with neither title nor url, it falls back to
                    // "listening to" plus the app title, and then sends an ACTION_SEND text
                    // intent. A missing playlist or item shows a toast and sends nothing.
                    case 4:
                        if (shareContextEnabled) {
                            Intent i = null;

                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String statusText = buildNowPlayingText(audioItem);
                                    if (statusText.length() == 0) {
                                        statusText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex));
                                    }

                                    i = new Intent(Intent.ACTION_SEND);
                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_TEXT, statusText);
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            if (i != null) {
                                startActivity(i);
                            }
                        }
                        break;
                    case 6:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                boolean result = audioItem.type.isLive();

                                // pendingItem hands the chosen track to onPrepareDialog.
                                // onSaveInstanceState also writes it out, so a recreated activity
                                // can restart the fetch.
                                pendingItem = audioItem;
                                // onPrepareDialog starts the fetch for pendingItem.
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        break;
                    // Groups 11 and 12 download the track, with and without autoplay. They skip
                    // live streams and items that are not downloadable. When the cache service is
                    // bound they call it directly; otherwise they start AudioCacheService with a
                    // DOWNLOAD intent carrying the url and the autoplay flag, so the request still
                    // happens while unbound.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                    i.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", true);
                                    startService(i);
                                }

                                String event_name = getEventName();
                                String tag = getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                    i.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                        break;
                    // Cancelling has no intent fallback, so it does nothing unless the cache
                    // service is currently bound.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    case 14:
                        playTrack(position);

                        String event_name = getEventName();
                        String tag = getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrack(position);

                        event_name = getEventName();
                        tag = getActivityTitleForAnalytics();
                        break;
                    // Group 16 pauses only when the service is playing this same playlist and the
                    // chosen row is its current index. Before the pause action is sent, queueIndex
                    // is reset and autoplay turned off. For any other row nothing happens.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean clear_pause = false;
                            boolean same_playlist = playlist.matches(audioService.getPlaylist());

                            if (same_playlist) {
                                clear_pause = playlist.isCurrentIndex(position);
                            }

                            if (clear_pause) {
                                audioService.queueIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(playIntent);
                            }
                        }
                        break;
                    // Same test as group 16, but it sends the service's stop action instead of
                    // pause.
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean clear_pause = false;
                            boolean same_playlist = playlist.matches(audioService.getPlaylist());

                            if (same_playlist) {
                                clear_pause = playlist.isCurrentIndex(position);
                            }

                            if (clear_pause) {
                                audioService.queueIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    // Group 18 resets a track's stored position. For the row now loaded in the
                    // service it seeks to 0 and stores 0 under the row's uri in the cache service.
                    // For other rows it stores the 0 only, and only when the cache service is
                    // bound. The adapter is redrawn only when something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean adapter_update = false;
                            boolean clear_position = false;
                            boolean same_playlist = playlist.matches(audioService.getPlaylist());

                            if (same_playlist) {
                                clear_position = playlist.isCurrentIndex(position);
                            }

                            if (clear_position) {
                                audioService.queueIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                adapter_update = true;

                                if (cacheService != null) {
                                    String key = playlist.getUri(position);
                                    cacheService.putInt(key, 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    String key = playlist.getUri(position);
                                    cacheService.putInt(key, 0);
                                    adapter_update = true;
                                }
                            }

                            if (adapter_update) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached copy: directly through the bound cache service,
                    // or through a DELETE intent to AudioCacheService when it is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.url);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev710560.app757509.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", audioItem.url);
                                    startService(i);
                                }
                            }
                        }
                        break;
                    default:
                        ok = super.onContextItemSelected(item);
                        break;
                }
                break;
        }

        return ok;
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService instance. Any other binder type fails the cast.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updateProgressUi();

	        // A service that is already paused when the activity attaches makes the current-time
	        // text start blinking right away.
	        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        		if (blinkTimer != null) {
        			blinkTimer.start();
        		}
	        }

	        // Reconciles the two playlists. If the service holds a non-empty playlist that matches
	        // ours, the service's object replaces ours so its current index and state carry over.
	        // If the service has none, or an empty one, it gets ours. A non-matching service
	        // playlist is left alone and the screen keeps its own.
	        if (playlist != null && audioService != null) {
	        	Playlist newPlaylist = audioService.getPlaylist();

	        	if (newPlaylist != null && newPlaylist.size() != 0) {
	        		if (playlist.matches(newPlaylist)) {
	        			playlist = newPlaylist;

	        			audioService.queueIndex = 0;
	                	audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
	        		}
	        	} else {
	            	audioService.setPlaylist(playlist);
	            	audioService.queueIndex = 0;
	            	audioService.setAutoPlay(false);
	        	}

	        	// pendingAutoPlay is cleared in onCreate and no shown code sets it. When it is
	        	// set, the first track starts once the service is attached, and the flag is
	        	// dropped so it fires once.
	        	if (pendingAutoPlay) {
	        		playTrack(0);
	        		pendingAutoPlay = false;
	        	}
	        }

	        // Indicators are redrawn from the saved preferences, not from the service, since the
	        // preferences are what the toggles write.
	        updateShuffleIndicator(getShufflePreference());
	        updateRepeatIndicator(getRepeatPreference());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

    };

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Points the cache service at this activity's own cache file before syncing, so the
			// rows are checked against the right entries.
			cacheService.switchCache("Audio273871_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheService itself is not cleared here, so code that tests it for null may still
			// see the old reference after a disconnect.
			cacheSession = null;
		}

    };

	private CacheSyncTask cacheSyncTask;

	// Starts a new cache sync task in place of a running one.
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// The task reaches the activity through its audio field rather than a constructor. That
		// field must be set before execute, because doInBackground reads it at once.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.audio = this;
		cacheSyncTask.execute();
	}

	/**
	 * Reconciles the cache service's entries with the playlist on a background thread and returns
	 * a Boolean saying whether any entry was rewritten. onPostExecute redraws the list only in
	 * that case. It reads the activity's playlist and service fields directly, with no copying or
	 * locking.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio273871 audio;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist = audio.playlist;
			AudioService audioService = audio.audioService;
			boolean changed = false;

			if (playlist != null && audio.cacheService != null) {
				// autoDelete gates keeping the cached flag. Example: cached item, autoDelete true
				// and the stored file path exists, so the flag stays. The file is gone, so the
				// flag is cleared. autoDelete false, so the flag is cleared whatever the file
				// state.
				boolean autoDelete = CacheSettings.isCacheAvailable();
				boolean autoPrefetchNext = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays a different playlist, AudioItem.empty() stands in for
					// the current item, so no row counts as the one being played.
					AudioItem statusItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

            		int count = playlist.size();
                	for (int i = 0; i < count; ++i) {
                		// Cancellation is checked once per row, so startCacheSync or onStop stops
                		// the loop between rows, not in the middle of one.
                		if (isCancelled()) {
                			break;
                		}

                		AudioItem item = playlist.getItem(i);
            			if (item != null) {
                			String from_uri = item.url;
                			boolean is_status_item = item.matches(statusItem);

                			if (audio.cacheService.contains(from_uri)) {
                				CacheItem cacheItem = audio.cacheService.getItem(from_uri);
                				if (cacheItem.cached) {
                					boolean allow_delete = autoDelete;

                		    		if (allow_delete) {
                		    			allow_delete = (audio.cacheService != null && from_uri != null
                		    					&& from_uri.length() > 0 && new File(audio.cacheService.getStringValue(from_uri)).exists());
                		    		}

                					if (!allow_delete) {
                						audio.cacheService.putBoolean(from_uri, false);
                						changed = true;
                					}
                				}

                				CacheItem.CacheState state = cacheItem.state;

                				// With auto-download enabled, rows still in the QUEUED state start
                				// downloading without autoplay; live or non-downloadable rows are
                				// skipped.
                				if (autoPrefetchNext && state == CacheItem.CacheState.QUEUED) {
                					if (item.isDownloadable() && !item.type.isLive()) {
                						audio.cacheService.download(item.url, false, false);
                					}
                				} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                					// A row still marked PLAYING or STREAMING that is no longer
                					// the service's current item is set to STOPPED.
                					if (!samePlaylist || !is_status_item) {
                						audio.cacheService.putType(from_uri, CacheItem.CacheState.STOPPED);
                						changed = true;
                					}
                				}
                			}

                			// The current row's state is written from the service: playing and
                			// streaming gives STREAMING, playing from a file gives PLAYING, and
                			// paused gives PAUSED. A stopped service writes nothing here.
                			if (samePlaylist && is_status_item) {
                				if (audioService.isPlaying()) {
                    				if (audioService.isStreaming()) {
                    					audio.cacheService.putType(from_uri, CacheItem.CacheState.STREAMING);
                    					changed = true;
                    				} else {
                    					audio.cacheService.putType(from_uri, CacheItem.CacheState.PLAYING);
                    					changed = true;
                    				}
                    			} else if (audioService.isPaused()) {
                    				audio.cacheService.putType(from_uri, CacheItem.CacheState.PAUSED);
                    				changed = true;
                    			}
                			}
        	        	}
                	}
				} else {
            		// With no AudioService attached, only the cached-file check runs; playback
            		// states are left untouched.
            		int count = playlist.size();
                	for (int i = 0; i < count; ++i) {
                		if (isCancelled()) {
                			break;
                		}

                		AudioItem item = playlist.getItem(i);
            			if (item != null) {
                			String from_uri = item.url;

                			if (audio.cacheService.contains(from_uri)) {
                				CacheItem cacheItem = audio.cacheService.getItem(from_uri);
                				if (cacheItem.cached) {
                					boolean allow_delete = autoDelete;

                		    		if (allow_delete) {
                		    			allow_delete = (audio.cacheService != null && from_uri != null
                		    					&& from_uri.length() > 0 && new File(audio.cacheService.getStringValue(from_uri)).exists());
                		    		}

                					if (!allow_delete) {
                						audio.cacheService.putBoolean(from_uri, false);
                						changed = true;
                					}
                				}
                			}
        	        	}
                	}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task's result is dropped, so a sync replaced by startCacheSync never
			// redraws from stale data.
			if (!isCancelled()) {
				boolean changed = (Boolean) result;
				if (changed) {
					if (audio.recyclerView != null) {
	            		RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
	            		if (adapter != null) {
	            			adapter.notifyDataSetChanged();
	            		}
	            	}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Mirrors the service's broadcasts onto the controls, but only while the service is playing
	 * this activity's playlist; every other broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();

        	if (isPlayingCurrentPlaylist()) {
	        	if ("com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED".equals(action)) {
	        		// The STATE extra must hold the name of a PlaybackState constant, since
	        		// Enum.valueOf throws on null or on an unknown name.
	        		String state = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.STATE");
	        		int player_type = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);

	        		switch (AudioService.PlaybackState.valueOf(state)) {
	        		// Preparing shows the new title from the service, switches to the pause
	        		// button, stops blinking, and resets the seek bar and time to zero before the
	        		// track's position is known.
	        		case Preparing:
	        			if (audioService != null) {
		        			String statusText = audioService.getNowPlayingText();
		        			setTrackTitle(statusText);
	        			}
	        			updatePlayPauseButtons(true);
	        			if (blinkTimer != null && currentTimeView != null) {
	        				blinkTimer.stop();
	        				currentTimeView.setVisibility(View.VISIBLE);
	        			}
	            		if (seekBar != null) {
	            			seekBar.setProgress(0);
	            		}
	        			setCurrentTime("0:00");
                        break;
	        		case Playing:
	        			updateProgressUi();
	        			updatePlayPauseButtons(true);
	        			if (blinkTimer != null && currentTimeView != null) {
	        				blinkTimer.stop();
	        				currentTimeView.setVisibility(View.VISIBLE);
	        			}
                        break;
	        		// Paused keeps the seek position and starts the blinking time text; the
	        		// blinking stops on the next Preparing, Playing or Stopped.
	        		case Paused:
	        			updatePlayPauseButtons(false);
	        			if (blinkTimer != null) {
	        				blinkTimer.start();
	        			}
                        break;
	        		case Stopped:
	        			// onStop nulls seekBar, so it is looked up again here before it is reset.
	        			if (seekBar == null) {
	        	    		seekBar = (SeekBar) findViewById(R.id.seekbar);
	        			}
	        			if (seekBar != null) {
	                		seekBar.setProgress(0);
	        			}
	        			setCurrentTime("0:00");

	        			updatePlayPauseButtons(false);

	        			if (blinkTimer != null && currentTimeView != null) {
	        				blinkTimer.stop();
	        				currentTimeView.setVisibility(View.VISIBLE);
	        			}

	            		// The title is cleared on stop, except when it already shows the no_track
	            		// text.
	            		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            			setTrackTitle("");
	            		}
                        break;
        		    default:
				        break;
	        		}

	        		// Every state change redraws the rows and starts a fresh cache sync, so the
	        		// row states written by CacheSyncTask follow playback.
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
	            	startCacheSync();
	        	} else if ("com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED".equals(action)) {
	        		if (seekBar != null) {
		        		// SEEK_POSITION uses the same unit as the duration passed to
		        		// seekBar.setMax in updateProgressUi, and it is formatted with
		        		// TimeFormatter.
		        		int position = intent.getIntExtra("com.mivorio.dev710560.app757509.extra.SEEK_POSITION", 0);
	            		seekBar.setProgress(position);
	            		setCurrentTime(TimeFormatter.format(position));
	        		}
	        	} else if ("com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED".equals(action)) {
	        	} else if ("com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        		String statusText = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT");

	        		// An empty text shows no_track. A new non-empty text that arrives while the
	        		// service is stopped and the title shows something other than no_track blanks
	        		// the title instead, which matches the clearing done on Stopped.
	        		if (statusText == null || statusText.length() == 0) {
	        			statusText = getString(R.string.no_track);
	        		} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
	        				Audio273871.this.statusText != null && !Audio273871.this.statusText.equals(getString(R.string.no_track))) {
	        			statusText = "";
	        		}

	            	setTrackTitle(statusText);
	        	} else if ("com.mivorio.dev710560.app757509.broadcast.ERROR".equals(action)) {
	        		String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE");
	            	if (errorMessage != null) {
	                	setTrackTitle(errorMessage);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();

        	if ("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	} else if ("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR".equals(action)) {
        	}
        }

    }

	/**
	 * Handles the broadcasts that report on LOAD and EXPAND requests sent to
	 * Audio273871_PlaylistManager, and swaps the new playlist into the screen and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();

        	if ("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// same_track is computed before the playlist is replaced. It is false when there
        		// is no service or when the service holds a playlist that does not match the old
        		// one, and true when the service has no playlist at all.
        		boolean same_track = true;
        		if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
        			same_track = false;
        		}
        		// The loaded playlist's own modes are overwritten by the saved preferences, so the
        		// toggles always win over what was stored with the playlist.
        		Playlist.RepeatMode repeatMode = getRepeatPreference();
    	        Playlist.ShuffleMode shuffleMode = getShufflePreference();

        		Playlist newPlaylist = Audio273871_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null) {
    				playlist = newPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;

                    // Has to run before the playlist is saved and before the service is given it
                    // again, so the service's current index is carried into the new object first.
                    syncServicePlaylist(playlist);

    				setupAdapter();
    		        updateShuffleIndicator(getShufflePreference());
                    updateRepeatIndicator(getRepeatPreference());

    				// The freshly loaded playlist is written back through savePlaylist, which
    				// hands it to the manager again.
    				savePlaylist();

                    if (same_track) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateProgressUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
    			}
        	} else if ("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// The manager could not supply a saved playlist, so it is rebuilt from the
        		// resource arrays; expandPlaylist also shows the refresh spinner.
        		expandPlaylist();
        	} else if ("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	} else if ("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Same handling as PLAYLIST_LOADED, except the playlist is not saved here, because
        		// expandPlaylist already asks the manager to save after expanding. The refresh
        		// spinner is hidden at the end even if no playlist came back.
        		boolean same_track = true;
        		if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
        			same_track = false;
        		}
        		Playlist.RepeatMode playlistRepeatMode = getRepeatPreference();
    	        Playlist.ShuffleMode playlistShuffleMode = getShufflePreference();

        		Playlist newPlaylist = Audio273871_PlaylistManager.getCurrentPlaylist();
    			if (newPlaylist != null) {
    				playlist = newPlaylist;
    				playlist.repeatMode = playlistRepeatMode;
    				playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);

    				setupAdapter();
    		        updateShuffleIndicator(getShufflePreference());
                    updateRepeatIndicator(getRepeatPreference());

                    if (same_track) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
    			}

    			hideRefreshProgress();
        	} else if ("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// Only ERROR_EXPANDING changes the UI, by hiding the spinner. The STATUS extra
        		// must name a PlaylistStatus constant, or valueOf throws.
        		String status_value = intent.getStringExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.STATUS");
        		if (status_value != null) {
        			PlaylistStatus status = PlaylistStatus.valueOf(status_value);
        			switch (status) {
        			case ERROR_EXPANDING:
    	    			hideRefreshProgress();
    					break;
        			default:
        				break;
        			}
        		}
        	}
        }

    }

	/**
	 * Hands newPlaylist to the service while keeping the track the service is on. If the service's
	 * playlist equals the screen's old one, only the playback state is copied. If it matches
	 * neither, the method returns and the service keeps its playlist. Otherwise the current index
	 * is looked up again. Example: the service's index 3 no longer holds its current item, so
	 * indexOf finds the item in newPlaylist; if that fails, indexOfUri finds it by url; -1 leaves
	 * the index unset.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem statusItem = audioService.getCurrentItem();
						if (statusItem != null) {
							position = newPlaylist.indexOf(statusItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(statusItem.url);
							}
						} else {
							position = -1;
						}
					}

					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Set in playbackConnection and nulled in onDestroy; every use guards against null because
	 * binding is asynchronous.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop. It stops onStart from binding again
	 * before onServiceConnected has set serviceBound.
	 */
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	/**
	 * Holds bindService's return value, so it is true as soon as the bind request succeeds, before
	 * the connection arrives.
	 */
	private boolean cacheBound;
	private CacheSession cacheSession;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These flags gate both the context-menu entries and their handling in onContextItemSelected;
	 * with all three false, groups 1 to 3 never appear.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Set when the spinner is asked for before the options menu exists; onCreateOptionsMenu
	 * honours it. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the playlist is built by the manager from track types and files. It controls loading
	 * in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio273871_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private MenuItem refreshItem;
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	/**
	 * Created on the main thread along with the activity; task callbacks post dialog work through
	 * it so the dialogs are touched on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * These fields hold the track-info dialog's state and content. They survive recreation through
	 * onSaveInstanceState and the restore in onCreate.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem pendingItem;
    private static MivorioActivity.ParentChecker navigationHelper;
	private boolean blinkVisible = false;
	/**
	 * Each run flips currentTimeView between visible and invisible; blinkVisible holds the state
	 * to apply next. Callers force VISIBLE after stop so the text never stays hidden.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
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
	 * The last text passed to setTrackTitle, kept even when the title view is absent. It is saved
	 * across recreation and compared with no_track by the receiver.
	 */
	private String statusText;
	/**
	 * The sound type (1 to 3) and row waiting on the permission dialogs; -1 means nothing is
	 * pending. Every cancel, denial or completion resets both fields.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyToolbarTheme replaces these colours when the toolbar_theme attribute resolves or a
     * swatch colour arrives; the indicators tint with them.
     */
    private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;

	private boolean pendingAutoPlay;

	int scrollY;

	/**
	 * URL of the last live item whose status page came back as null. isNewHtml refuses that url so
	 * the page is not fetched again. It is volatile because a task callback writes it, and it is
	 * kept across recreation.
	 */
	volatile String lastBadHtml;

    private static boolean defaultEnabled;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

	/**
	 * Display rotation taken at creation; -1 means the display could not be read.
	 */
	private int lastRotation = -1;

    static {
    	navigationHelper = new MivorioActivity.ParentChecker();
    	defaultEnabled = true;
    }

    void savePlaylist() {
		// The playlist travels through the manager's static setCurrentPlaylist rather than the
		// intent, so it is set before the service starts.
		Intent intent = new Intent("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.action.SAVE", null, this, Audio273871_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273871_playlist.json");
		Audio273871_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setToolbarTitle(R.string.Audio273871_activity_title);

	    // The controls are inflated into the ViewStub if the layout has one. Passing View.NO_ID
	    // keeps whatever id the music_controls layout's root declares; an inflate that returns
	    // null hides the stub.
	    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if(musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			View controlsView = musicControls.inflate();

			if(controlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The view might not exist, so look it up lazily when we need to
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

    	ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if(previousButton != null) {
			previousButton.setOnClickListener(this);
		}
    	ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list is required: unlike the buttons, recyclerView is used without a null check here
		// and in playTrack.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needRestore = false;

		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pendingItem means a track-info fetch was in progress; needRestore then
			// forces a fresh playlist load below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needRestore = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
	    		setTrackTitle(statusText);
	    	}

	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;

		// When the manager is idle, expandable playlists load from the saved JSON. The maximum age
		// is 0 while track info is shown or being fetched, otherwise 1000*60*60*24 = 86,400,000
		// ms. Other playlists are built synchronously from the resource arrays and shown at once.
		// A busy manager reports through PlaylistManagerReceiver later.
		if (!Audio273871_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio273871_track_types, R.array.Audio273871_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long max_age = showingTrackInfo || needRestore ? 0 : 1000 * 60 * 60 * 24; // 1 day
				startPlaylistLoad(max_age);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio273871/playlist_757509_710560_273871";
				expander = expander.withResources(
						this,
						R.array.Audio273871_track_files,
						R.array.Audio273871_track_titles,
						R.array.Audio273871_track_descriptions,
						R.array.Audio273871_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShufflePreference();
				expander.repeatMode = getRepeatPreference();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				setupAdapter();
			}
		} else {
			// On a fresh start with the manager already busy, the refresh flags are still worked
			// out from the resources; after recreation they come from the saved state instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio273871_track_types, R.array.Audio273871_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio273871_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no swatch colour yet, so the colours come from the toolbar_theme attribute.
		applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints the playback controls. A colour other than -1 becomes primaryColor; -1 takes the
     * primary colour of the toolbar_theme context when that attribute resolves. accentColor starts
     * as primaryColor and becomes the theme's inactive variant of it, and is used for the shuffle
     * and repeat indicators.
     */
    private void applyToolbarTheme(int color) {
		if (color != -1) {
			primaryColor = color;
		} else {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}

		accentColor = primaryColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if(v != null) {
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if(v != null) {
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if(t != null) {
			t.setTextColor(primaryColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if(t != null) {
			t.setTextColor(primaryColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if(v != null) {
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if(v != null) {
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if(v != null) {
			v.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if(v != null) {
			v.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		t = (TextView) findViewById(R.id.time_total);
		if(t != null) {
			t.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 leaves the controls' background alone, but the text colour is still applied, and the
		// indicators are redrawn because they read the new colours.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
		updateShuffleIndicator(getShufflePreference());
		updateRepeatIndicator(getRepeatPreference());
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
    	if (view != null) {
			String event_name;
			String tag;
    		switch (view.getId()) {
        	case R.id.play:
                // Play sends the whole playlist and its current index (0 without a playlist) to
                // the service, so a play press always takes over the service with this screen's
                // list.
                if (audioService != null) {
                	audioService.setPlaylist(playlist);
                	audioService.queueIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

					event_name = getEventName();
					tag = getActivityTitleForAnalytics();
                }
        		break;
        	case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
        		break;
        	case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
        		break;
        	case R.id.prev:
        		// Previous and next go to the service while it plays this playlist. Otherwise they
        		// only move the local current index and redraw, so the next play starts from
        		// there.
        		if (isPlayingCurrentPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(stopIntent);
        		} else if (playlist != null) {
        			playlist.previous();
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        		break;
        	case R.id.next:
        		if (isPlayingCurrentPlaylist()) {
                    Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(stopIntent);
        		} else if (playlist != null) {
        			playlist.advance(Playlist.AdvanceReason.MANUAL);
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        		break;
        	case R.id.indicator_shuffle:
        		// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
        		// state.
        		if (getShufflePreference() == Playlist.ShuffleMode.SEQUENTIAL) {
        			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
        		} else {
        			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
        		}
        		break;
        	case R.id.indicator_repeat:
        		Playlist.RepeatMode repeatMode = getRepeatPreference();
        		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
        		// each step.
        		switch (repeatMode) {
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
        		break;
        	default:
        		break;
        	}
    	}

    }

    /**
     * The parameter is the maximum age in milliseconds of a saved playlist that the manager may
     * reuse. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long immediate) {
    	Intent playlistLoadIntent = new Intent("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.action.LOAD", null, this, Audio273871_PlaylistManager.class);
    	playlistLoadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273871_playlist.json");
    	playlistLoadIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.MAX_AGE_MILLISECS", immediate);
        startService(playlistLoadIntent);
    }

    private void expandPlaylist() {
		Intent playlistExpandIntent = new Intent("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio273871_PlaylistManager.class);

		// An empty playlist with this activity's storage key and current modes is handed to the
		// manager first. The intent then names the four resource arrays to expand into it and asks
		// for a save afterwards.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio273871/playlist_757509_710560_273871";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShufflePreference();
		expander.repeatMode = getRepeatPreference();
		expander.ownerClassName = getClass().getName();

        Audio273871_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistExpandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILES_RES_ID",R.array.Audio273871_track_files);
		playlistExpandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio273871_track_titles);
		playlistExpandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio273871_track_descriptions);
		playlistExpandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio273871_track_types);
        playlistExpandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.FILENAME", "Audio273871_playlist.json");
        playlistExpandIntent.putExtra("com.mivorio.dev710560.app757509.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistExpandIntent);

        showRefreshProgress();
    }

    /**
     * The options menu may not exist yet, since onCreate runs before onCreateOptionsMenu. In that
     * case the request is parked in startProgressWhenReady and replayed when the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ids for the legacy managed dialogs: the finished track info and the indeterminate progress
     * shown while it is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // trackInfoView is kept so prepareTrackInfoViews and onSaveInstanceState can reach the
            // dialog's content. Both OK and cancel clear showingTrackInfo so the dialog is not
            // restored.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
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
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling the progress dialog cancels the running fetch and forgets the pending
            // item. The dialog is removed only when a task existed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;

						pendingItem = null;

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

	/**
	 * Completes a fetch, either with a result or with null. It clears the task and pending item at
	 * once, then on the handler removes the progress dialog, fills the dialog fields and shows the
	 * track-info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
	    	            removeDialog(DIALOG_GETTING_TRACK_INFO);

						String eol = System.getProperty("line.separator");

						// An empty or null result shows only the item's title. A real one adds the
						// song title after a blank line and builds the status text: online or
						// offline, then current and unique listeners, peak, maximum and bitrate,
						// one per line.
						if (info != null && info != TrackInfo2.empty()) {
							boolean hasTitle = info.getSongTitle().length() > 0;
							if (hasTitle) {
								trackTitle = item.title + eol + eol + info.getSongTitle();
							} else {
								trackTitle = item.title;
							}

            				String status;
    						if (info.online != 0) {
    							status = getString(R.string.metadata_status_online);
    						} else {
    		            		status = getString(R.string.metadata_status_offline);
    						}

    						trackShoutcast = status + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, info.peakListeners) +
    								eol + getString(R.string.metadata_max_listeners, info.maxListeners) + eol + getString(R.string.metadata_bitrate, info.bitrate);
						} else {
							trackTitle = item.title;
							trackShoutcast = "";
						}

						// Artist, album and year are always blanked, so prepareTrackInfoViews
						// hides those three sections for fetched info.
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = item.description;

						scrollY = 0;

						showingTrackInfo = true;

	    	            showDialog(DIALOG_TRACK_INFO);

						isNewHtml(item.url);
					}
				});
		}
	}

	/**
	 * Each section shows its heading, divider and text only when the matching field is non-empty,
	 * and is set to GONE otherwise. The title always shows, using track_has_no_title when empty.
	 * Must run after trackInfoView has been inflated.
	 */
	private void prepareTrackInfoViews() {
		View headingView;
		View lineView;
		TextView textView;

        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
        	if (trackTitle != null && trackTitle.length() > 0) {
            	titleText.setText(trackTitle);
        	} else {
				titleText.setText(getString(R.string.track_has_no_title));
        	}
        }

        headingView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
    	        textView.setText(trackArtist);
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

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
            	textView.setText(trackAlbum);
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

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
            	textView.setText(trackYear);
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

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
            	textView.setText(trackShoutcast);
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

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
            	textView.setText(trackDescription);
    			textView.setVisibility(View.VISIBLE);

    			// The saved scroll offset is applied in a post so the ScrollView has laid out the
    			// new text first; scrollY is 0 for a freshly fetched dialog.
    			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    			if (scrollView != null) {
    				scrollView.post(new Runnable() {
    				       @Override
    				       public void run() {
    				    	   scrollView.scrollTo(0, scrollY);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
        	// The views are refilled each time the dialog is shown, so a dialog restored after
        	// recreation shows the saved fields.
        	if (showingTrackInfo) {
        		if (trackInfoView != null) {
					prepareTrackInfoViews();
        		}
        	}
        	break;
        case DIALOG_GETTING_TRACK_INFO:
            if (pendingItem != null) {
            	final AudioItem item = pendingItem;

        		// Live items fetch their status page unless the url is the last one that failed;
        		// then empty info is shown at once without a request. Other items read metadata
        		// from the packaged asset or from the remote url.
        		if (item.type.isLive()) {
					if (isNewHtml(item.url)) {
						pendingItem = item;
						TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
		    				@Override
		    				public void onTrackInfo(TrackInfo2 result) {
		        		        trackInfoTask = null;
		        		        pendingItem = null;

		        		        if (handler != null) {
									TrackInfo2 info = (TrackInfo2)result;
									// A non-empty result clears lastBadHtml; a status page
									// that could not be read (null) is kept in it.
									if (info != TrackInfo2.empty()) {
										lastBadHtml = null;
									}
									if (info == null) {
										lastBadHtml = item.url;
									}

									showTrackInfo(item, info);
		        		        }
		    				}
		    			};

		    			HtmlFetchTask metadataFetchTask = new HtmlFetchTask(trackInfoCallback);
		    			trackInfoTask = metadataFetchTask;
		    			metadataFetchTask.execute(new String[]{item.url});
					} else {
						TrackInfo2 info = TrackInfo2.empty();
						showTrackInfo(item, info);
					}
				} else {
					pendingItem = item;

					TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
	    				@Override
	    				public void onTrackInfo(TrackInfo2 result) {
	    					trackInfoTask = null;
	    					pendingItem = null;

	    					if (handler != null) {
								TrackInfo2 info = (TrackInfo2)result;
								showTrackInfo(item, info);
	    					}
	    				}
	    			};

					if (item.isAsset()) {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(trackInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
        					// Assets sit under the playlist's folder when one is set. Example:
        					// folder "music" and url "a.mp3" open "music/a.mp3".
        					String filename = item.url;
        		    		String folderName = playlist != null ? playlist.folder : null;
        					if (folderName != null && !"".equals(folderName)) {
        						filename = folderName + "/" + filename;
        					}

        					AssetFileDescriptor assetFileDescriptor;
							assetFileDescriptor = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
            			} catch (IOException e) {
                    		e.printStackTrace();

                    		trackInfoTask = null;
                			pendingItem = null;

        	        		if (handler != null) {
        						handler.post(
        							new Runnable() {
        								@Override
        								public void run() {
        				    	            removeDialog(DIALOG_GETTING_TRACK_INFO);

        				    	            showTrackInfo(item, null);
        								}
            						});
        	        		}
            			}
					} else {
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.url});
	    			}
				}
            } else {
            	// With no pending item, for example after a recreation that restored none, the
            	// progress dialog is removed on the next loop turn instead of hanging.
            	if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
				            removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
            	}
            }
            break;
        default:
        	break;
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat preferences, so the
		// menu always reflects SharedPreferences rather than the playlist.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShufflePreference();

				int which = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItemToCheck = shuffleMenu.findItem(which);
				if (shuffleItemToCheck != null) {
					shuffleItemToCheck.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatPreference();

				int which;
				switch (repeatMode) {
				case ALL_TRACKS:
					which = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					which = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					which = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatItemToCheck = repeatMenu.findItem(which);
				if (repeatItemToCheck != null) {
					repeatItemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned as an always-visible action when enabled and removed from the menu
        // otherwise.
        if (shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
        	}
    	} else {
    		menu.removeItem(R.id.share);
    	}

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Repeat entries need a playlist and report false without one. Shuffle entries return false
	 * even after applying. Any false result falls through to the superclass, as does an unknown
	 * id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String event_name;
		String tag;

		boolean result;

        switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
				result = true;
                break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;
				break;
			case R.id.refresh:
				// Saves the list position and track before rebuilding, then expands from the
				// resources; the new playlist arrives as PLAYLIST_EXPANDED.
				savePreferences();

	        	expandPlaylist();

	        	event_name = getEventName();
	        	tag = getActivityTitleForAnalytics();

				result = true;
				break;
			case R.id.share:
				String statusText = "";
				// Share text prefers the service's now-playing text, skipping the no_track
				// placeholder, and adds the url for remote items. Without a service track it
				// builds from the playlist's current item. If all of that is empty it falls back
				// to the app title.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						statusText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (statusText.length() > 0) {
							statusText += " ";
						}
						statusText += item2.url;
					}
				} else if (playlist != null) {
					int position = playlist.getCurrentIndex();
					if (position != -1) {
						AudioItem item2 = playlist.getCurrentItem();

						statusText = buildNowPlayingText(item2);
					}
				}

				if (statusText.length() == 0) {
					statusText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleIndex));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(i);

				result = true;
				break;
			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start so a changed preference applies after returning to the screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only once per start. bindRequested covers the gap before onServiceConnected sets
		// serviceBound, and onStop clears both.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

            Intent audioIntent = new Intent("com.mivorio.dev710560.app757509.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev710560.app757509.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// onStop unregisters each receiver and nulls its field, so these null checks register them
		// again on every start.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app757509.Audio273871.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

    	// The service is usually not connected yet, so this mostly disables the seek bar;
    	// onServiceConnected calls it again once connected.
    	updateProgressUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists reload on return. An EXPANDED status rebuilds from the
		// resources; a SAVED one loads the saved copy when under a day old, 86,400,000 ms.
		if (playlistExpandable) {
			AdManager.refresh();
        	PlaylistStatus playlistStatus = Audio273871_PlaylistManager.getStatus(this);
        	if (playlistStatus == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        	} else if (playlistStatus == PlaylistStatus.SAVED) {
        		long max_age = 1000 * 60 * 60 * 24; // 1 day

        		startPlaylistLoad(max_age);
        	}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Persists the list position and the playlist's state on every pause, not only when
		// leaving for good.
		savePreferences();

        retainingInstance = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A pending metadata fetch is cancelled so its callback does not post dialog work for a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			boolean wasSurvivable = Audio273871_PlaylistManager.isSavingOrExpanding(this);
        	if (!wasSurvivable) {
        	   savePlaylist();
        	}
		}

		// Stopping the sync here keeps it from touching the cache service after the unbind below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stops blinking and forces the time visible, so the text is not left hidden for the next
		// start.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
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

    	// These cached views are dropped so setTrackTitle and the receiver look them up again
    	// after the next start.
    	titleView = null;
    	seekBar = null;

		hideRefreshProgress();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match the reads in onCreate. The scroll offset is taken from the live dialog only
        // while it shows; otherwise no TrackInfoScrollY is written and onCreate restores 0.
        if (pendingItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", scrollY);
				}
			}
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

	private void setupAdapter() {
		if (recyclerView != null) {
            // Reuses the existing adapter when there is one and only swaps its playlist, so the
            // RecyclerView keeps its state across playlist loads.
            if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273871));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

    		// Restores the first visible row that savePreferences stored under "listIndex"; 0 when
    		// nothing was saved.
    		SharedPreferences preferences = getPreferences(0);
    		if (preferences != null) {
    			int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
    		}

    		if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean same_playlist = playlist.matches(audioService.getPlaylist());
				// Autoplay starts the first track only when the service is stopped, or paused on
				// another playlist; a paused session of this playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
	        		playTrack(0);
				}

    			pendingAutoPlay = false;
    		}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. valueOf
	 * throws on a stored name that is not a RepeatMode. The later fallbacks to the playlist, the
	 * service and OFF run only if getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatPreference() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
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
	 * Applies the mode to the service and the local playlist, redraws the indicator and persists
	 * it with a synchronous commit. A toast shows only for a non-empty text; the menu paths pass
	 * null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
        }

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
		    showToast(statusText);
		}
	}

	/**
	 * Same scheme as getRepeatPreference, using the PLAYLIST_MODE key and defaulting to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShufflePreference() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles the local playlist. The service's copy is reshuffled
			// only when its order differs from the local one, so a shared order is not shuffled
			// twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
					// Nothing to do
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
		    showToast(statusText);
		}
	}

	private void savePreferences() {
		if (layoutManager != null) {
		    // -1 means no row is fully visible, so 0 is stored and setupAdapter scrolls to the
		    // top.
		    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == -1) {
	           listIndex = 0;
	        }
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	 * The text is stored before the view lookup, so it is kept for onSaveInstanceState and the
	 * receiver's comparisons even when no title view exists.
	 */
	private void setTrackTitle(String statusText) {
    	this.statusText = statusText;

    	if (titleView == null) {
    		titleView = (TextView) findViewById(R.id.track_title);
    	}

        if (titleView != null) {
        	titleView.setText(statusText);
        }
	}

	private void setCurrentTime(String currentTime) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(currentTime);
    	}
	}

	private void setTotalTime(String totalTime) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(totalTime);
    	}
	}

	/**
	 * Sets the local index and, when the adapter has an item there and a service is attached,
	 * hands the service the whole playlist with that index. titleView is nulled so
	 * updateProgressUi fetches the title from the service. When not bound it binds with the play
	 * intent instead, and onServiceConnected refreshes the UI.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
        }

    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem selItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selItem != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.queueIndex = 0;
        	audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app757509.extra.TRACK_INDEX", position);

            startService(playIntent);

            titleView = null;

        	if (!serviceBound) {
        		bindRequested = true;
            	bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
	        	updateProgressUi();
			}
        }
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service is on this playlist; in every
		// other case the play button shows.
		boolean thisPlaylist = isPlaying && isPlayingCurrentPlaylist();
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
		if (playButton != null) {
			if (thisPlaylist) {
    			playButton.setVisibility(View.GONE);
	    	} else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
		}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
		if (pauseButton != null) {
			if (thisPlaylist) {
    			pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
	    	}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
    		switch (shuffleMode) {
    		// The shuffle indicator is tinted with the primary colour when on and the accent
    		// colour when off. Only the off case resets the drawable.
    		case SHUFFLE:
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case SEQUENTIAL:
    		default:
    			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
    		switch (repeatMode) {
    		// ALL_TRACKS and OFF share the plain repeat icon and differ only in tint; ONE_TRACK
    		// swaps in the repeat-one icon. In ALL_TRACKS the second setColorFilter replaces the
    		// first.
    		case ALL_TRACKS:
    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case ONE_TRACK:
    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    			break;
    		case OFF:
    		default:
    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace the message instead of queueing several
	 * toasts.
	 */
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

    void updateProgressUi() {
    	// Looked up again each call because onStop nulls seekBar.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);

    	if (seekBar != null) {
        	if (audioService != null && isPlayingCurrentPlaylist()) {
        		seekBar.setEnabled(true);

		        if (audioService.hasTrack()) {
		        	// The seek bar runs from 0 to the service's duration. A position or duration
		        	// of -1 shows as "0:00", and the bar is set to 0 when the position is -1.
		        	seekBar.setMax(audioService.getDuration());

	        		if (titleView == null) {
			        	setTrackTitle(audioService.getNowPlayingText());
	        		}

		            int currentTime = audioService.getPosition();
		            if (currentTime != -1) {
	                	seekBar.setProgress(currentTime);

	                	setCurrentTime(TimeFormatter.format(currentTime));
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
		                // While playing, progressRunnable takes over and refreshes the bar every
		                // 1000 ms.
		                seekBar.postDelayed(progressRunnable, 1000);
		            }
		        } else {
		        	seekBar.setProgress(0);
		        }

	    		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	    		    @Override
	    		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    		    	// Only user drags seek, and only while the service plays this playlist;
	    		    	// the time label follows the drag either way.
	    		    	if (fromUser) {
	    	                if (audioService != null) {
	    	                	if (isPlayingCurrentPlaylist()) {
	    	                		audioService.seekTo(progress);
	    	                	}
	    	                	setCurrentTime(TimeFormatter.format(progress));
	    		            }
	    		        }
	    		    }

	    		    @Override
	    		    public void onStartTrackingTouch(SeekBar seekBar) {
	    		        // Do nothing
	    		    }

	    		    @Override
	    		    public void onStopTrackingTouch(SeekBar seekBar) {
	    		        // Do nothing
	    		    }

	    		});

	    		updatePlayPauseButtons(audioService.isPlaying());
        	} else {
        		// With no service or another playlist playing, the bar is disabled and its old
        		// position stays.
        		seekBar.setEnabled(false);
        	}
    	}
    }

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the chain ends on
     * its own at pause or stop. A position of -1 is passed to the bar unchanged but shown as
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
            	if (seekBar != null) {
		            int currentTime = audioService.getPosition();
		            if (currentTime != -1) {
	                	seekBar.setProgress(currentTime);

	                	setCurrentTime(TimeFormatter.format(currentTime));
	            	} else {
	                	seekBar.setProgress(currentTime);

	                	setCurrentTime("0:00");
	            	}

		            if (audioService.isPlaying()) {
		                seekBar.postDelayed(this, 1000);
		            }
            	}
            }
        }
    };

    private boolean isPlayingCurrentPlaylist() {
    	// The test nearly every playback control uses: true only when both exist and the local
    	// playlist matches the service's.
    	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

	/**
	 * Records the pending type and row, then requests WRITE_EXTERNAL_STORAGE with the type (1 to
	 * 3) as the request code, which lets onRequestPermissionsResult map the answer back. A
	 * rationale dialog comes first when the system asks for one. If the permission is already
	 * held, the sound is set at once and the pending state cleared.
	 */
	private void requestStoragePermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		boolean isGranted;
		boolean permissionIsGranted = false;

		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			permissionIsGranted = true;
		}

		if (permissionIsGranted) {
			isGranted = true;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio273871.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingType);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingPosition = -1;
						}
					});

				isGranted = false;
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);

				isGranted = false;
			}
		}

		if (isGranted) {
			switch (type) {
			case 1:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type. Example: code 2 with a granted first result sets the
		// pending row as the notification sound. The pending state is cleared after any result,
		// granted or not.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	private boolean hasCellular() {
		boolean hasCellular;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as no cellular; a missing TelephonyManager counts as having
		// it.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasCellular = true;
		} else {
			hasCellular = false;
		}
		return hasCellular;
	}

	/**
	 * Hands the row to SetRingtoneService with the item, the playlist folder and the type.
	 * External storage must be mounted, the index valid and the item not a live stream. A ringtone
	 * also needs cellular. Each failed check shows its own toast and sends nothing.
	 */
	private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            boolean ok = false;
            AudioItem audioItem = null;

            if (playlist != null) {
                boolean valid = playlist.isValidIndex(position);
        		if (valid) {
        			audioItem = playlist.getItem(position);
        		}

        		if (audioItem != null) {
        			boolean isStreaming = audioItem.type.isLive();
        			if (!isStreaming) {
	        			boolean cellular = hasCellular();
	                    if (!cellular && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	                    	Toast.makeText(
	                    			this,
	                    			R.string.unable_to_set_ringtone_on_wifi,
	                    			Toast.LENGTH_LONG).show();
	                	} else {
	                		ok = true;
	                	}
        			} else {
        				Toast.makeText(
        						this,
        						getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
        			}
        		} else {
        			Toast.makeText(
        					this,
        					R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
        		}
            } else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (ok) {
            	Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            	setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM", audioItem);
            	setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            	setRingtoneIntent.putExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            	startService(setRingtoneIntent);
            }
        } else {
        	Toast.makeText(
        			this,
        			getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * The same click listener serves both buttons, and callers tell them apart by the which
	 * argument; the cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Settings.System.canWrite exists from API 23; earlier releases need no runtime grant, so
		// true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			boolean systemCanWrite = Settings.System.canWrite(this);
			canWrite = systemCanWrite;
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Keeps the pending type and row, then on confirmation opens the system manage-write-settings
	 * screen for this app's package with request code 50. onActivityResult resumes from there;
	 * cancelling clears the pending state.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;

		showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app757509"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
					}
				}
            },
            new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingPosition = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50: {
			// The result code is ignored; the setting itself is checked again. If writing is now
			// allowed and a request is pending, the flow moves on to the storage permission;
			// otherwise the pending state is cleared.
			boolean canWrite = canWriteSettings();
			if (canWrite) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestStoragePermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
			break;
		}
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isNewHtml(String html) {
    	// True for any non-null url that differs from lastBadHtml, so a null url or the last
    	// failed one is never fetched.
    	return html != null && !html.equals(lastBadHtml);
	}


}
