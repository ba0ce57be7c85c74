package com.mivorio.dev710560.app757509;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: bundled tracks from the playlist's asset folder, remote
 * files and live streams by url. Screens bind to it and send it play, pause, stop, next and
 * previous intents; it reports its state, now-playing text, seeks, track changes and errors by
 * broadcast. It holds audio focus while it plays and moves on through the playlist under its
 * shuffle and repeat modes when a track ends.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback
{
	public enum PlaybackState
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	public static final String ACTION_START = "com.mivorio.dev710560.app757509.audio.action.START";
	public static final String ACTION_PLAY = "com.mivorio.dev710560.app757509.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.mivorio.dev710560.app757509.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.mivorio.dev710560.app757509.audio.action.STOP";
	public static final String ACTION_NEXT = "com.mivorio.dev710560.app757509.audio.action.NEXT";
	public static final String ACTION_PREV = "com.mivorio.dev710560.app757509.audio.action.PREV";

	public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev710560.app757509.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev710560.app757509.extra.PLAYER_TYPE";
	public static final String EXTRA_STATE = "com.mivorio.dev710560.app757509.extra.STATE";
	public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev710560.app757509.extra.CURRENT_ITEM";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev710560.app757509.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev710560.app757509.extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev710560.app757509.broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev710560.app757509.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev710560.app757509.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev710560.app757509.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app757509.broadcast.ERROR";

	/** Volume while another app holds focus and lets this one duck. */
	private static final float DUCK_VOLUME = 0.2f;

	/** The playlist index that setAutoPlay(true) starts from. */
	public int queueIndex;

	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean autoPlay;

	private MediaPlayer player;
	private AudioFocusHelper focusHelper;
	/** Set when a loss of focus paused playback, so regaining focus resumes it. */
	private boolean pausedByFocusLoss;
	private boolean ducked;

	@Override
	public void onCreate()
	{
		super.onCreate();
		focusHelper = new AudioFocusHelper(this, this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PLAYER_TYPE, 0)];
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			{
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREV.equals(action))
		{
			if (playlist != null && playlist.previous())
			{
				playTrack(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusHelper);
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The playing track goes on; next, previous and play work on the new playlist. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			playlist.playbackState = playbackState;
		}
		startIfAutoPlay();
	}

	/** With autoplay on, a stopped service starts the playlist at queueIndex. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
		startIfAutoPlay();
	}

	private void startIfAutoPlay()
	{
		if (autoPlay && playbackState == PlaybackState.Stopped && playlist != null && playlist.isValidIndex(queueIndex))
		{
			playTrack(queueIndex);
		}
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	/** Whether a track is preparing, playing or paused. */
	public boolean hasTrack()
	{
		return playbackState != PlaybackState.Stopped && currentItem != null;
	}

	/** Whether the track in hand is a live stream. */
	public boolean isStreaming()
	{
		return hasTrack() && currentItem.type.isLive();
	}

	/** The track last started, or null before any. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The title (or url) of the track in hand; the no_track text without one. */
	public String getNowPlayingText()
	{
		return hasTrack() ? nowPlayingText : getString(R.string.no_track);
	}

	private boolean isPrepared()
	{
		return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
	}

	/** In ms; -1 when unknown, as before a track is prepared. */
	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when unknown, as before a track is prepared or for a live stream. */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	/** Seeks a prepared track that is not a live stream, and broadcasts the new position. */
	public void seekTo(int position)
	{
		if (isPrepared() && !isStreaming())
		{
			player.seekTo(position);
			Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
			broadcast.putExtra(EXTRA_SEEK_POSITION, position);
			sendBroadcast(broadcast);
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * index -1 means the playlist's current track, or the first in play order. A paused track is
	 * resumed when it is the one asked for.
	 */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}
		if (playbackState == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index)))
		{
			resume();
		}
		else if (playlist.isValidIndex(index))
		{
			playTrack(index);
		}
		else if (index == -1 && (playlist.getCurrentIndex() != -1 || playlist.advance(Playlist.AdvanceReason.MANUAL)))
		{
			playTrack(playlist.getCurrentIndex());
		}
	}

	private void playTrack(int index)
	{
		if (!focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
		{
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String folder = playlist.folder;
				String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.url : currentItem.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
			{
				player.setDataSource(currentItem.url);
			}
			player.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError();
			return;
		}

		sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
		setState(PlaybackState.Preparing);
		sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	private void pause()
	{
		if (playbackState == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume()
	{
		if (playbackState == PlaybackState.Paused && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
		{
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stop()
	{
		releasePlayer();
		pausedByFocusLoss = false;
		((AudioManager)getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusHelper);
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		ducked = false;
	}

	private void setState(PlaybackState state)
	{
		playbackState = state;
		if (playlist != null)
		{
			playlist.playbackState = state;
		}
		Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
		broadcast.putExtra(EXTRA_STATE, state.name());
		broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
		broadcast.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(broadcast);
	}

	/** Broadcasts "Unable to play" with the title, or url, of the current track. */
	private void sendError()
	{
		String track = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
		sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, track)));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on under the playlist's shuffle and repeat modes, or stops after the last track. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
		{
			playTrack(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		sendError();
		return true;
	}

	@Override
	public void onLostFocus(boolean canDuck)
	{
		if (playbackState == PlaybackState.Playing)
		{
			if (canDuck)
			{
				player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
				ducked = true;
			}
			else
			{
				pause();
				pausedByFocusLoss = true;
			}
		}
	}

	@Override
	public void onGainedFocus()
	{
		if (ducked && player != null)
		{
			player.setVolume(1.0f, 1.0f);
			ducked = false;
		}
		if (pausedByFocusLoss)
		{
			pausedByFocusLoss = false;
			resume();
		}
	}
}
