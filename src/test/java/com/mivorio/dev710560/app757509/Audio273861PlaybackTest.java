/*
 * Drives the Audio273861 screen through the Audio273861Screen harness. The harness serves the feed
 * over local HTTP, opens the screen from the home screen and hands started service intents to
 * AudioService, the playlist manager and the cache service. Each test gets a fresh harness in
 * setUp and calls open() to run start-up until the playlist shows. It then acts through row taps,
 * button clicks or menu items, and runs deliver() so the services handle the resulting intents
 * before any assertion. tearDown stops the screens and the server so that the next test can bind
 * port 8765 again.
 */
package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

/**
 * The playback jobs of the screen Audio273861, each started from the home screen: the playlist,
 * the transport controls, shuffle and repeat, and refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273861PlaybackTest
{
	/**
	 * Rebuilt for every test; it holds the server, the services the screen binds and the screen's
	 * controller, which the tests reach through it.
	 */
	Audio273861Screen<Audio273861> s;

	@Before
	public void setUp() throws Exception
	{
		// Constructing the harness starts the server and sets every track to 90000 ms, but opens
		// no screen, so each test must call open() first.
		s = new Audio273861Screen<Audio273861>(Audio273861.class);
	}

	@After
	public void tearDown()
	{
		// Runs even after a failed assertion, destroying both screens and stopping the server that
		// holds port 8765.
		s.stop();
	}

	@Test
	public void theExpandedPlaylistShowsAndIsSaved()
	{
		s.open();

		// Four bundled rows come first, then one row per feed episode; the harness serves just
		// "Episode One" unless told otherwise, giving five rows.
		assertEquals(Arrays.asList("Tone A", "Tone E", "Tone C", "Evening Radio", "Episode One"), s.rowTitles());
		assertEquals(PlaylistStatus.SAVED, Audio273861_PlaylistManager.getStatus(s.app));
		// SAVED goes with the expanded playlist being written to this file in the app's files
		// directory.
		assertTrue(s.app.getFileStreamPath("Audio273861_playlist.json").exists());
		// The service holds the same five tracks, so a tapped row index is also the service's
		// track index.
		assertEquals(5, s.audioService.getPlaylist().size());
	}

	@Test
	public void upLeadsBackToTheHomeScreen()
	{
		s.open();

		// The up item is handled (returns true), starts Activity000 and finishes this screen.
		assertTrue(s.screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals(Activity000.class.getName(), s.shadowApp().getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.screen.isFinishing());
	}

	@Test
	public void playPauseSeekNextPreviousAndStop()
	{
		s.open();

		// Tapping row 0 plays Tone A from its start; every track reports 90000 ms, which shows as
		// 1:30.
		s.tapRow(0);
		assertEquals(AudioService.PlaybackState.Playing, s.audioService.getPlaybackState());
		assertEquals("Tone A", s.text(R.id.track_title));
		assertEquals("1:30", s.text(R.id.time_total));
		assertEquals("0:00", s.text(R.id.time_current));
		assertTrue(s.shown(R.id.pause));
		assertFalse(s.shown(R.id.play));

		s.click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, s.audioService.getPlaybackState());
		assertTrue(s.shown(R.id.play));
		assertFalse(s.shown(R.id.pause));

		s.click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, s.audioService.getPlaybackState());
		assertTrue(s.shown(R.id.pause));

		SeekBar seekBar = s.view(R.id.seekbar);
		// Seek bar progress is in milliseconds, so 30000 moves the player to 0:30; fromUser is
		// true, as for a drag.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		s.idle();
		// The player's clock may run on a little while the looper idles.
		int position = s.audioService.getPosition();
		assertTrue(String.valueOf(position), position >= 30000 && position < 31000);
		assertEquals("0:30", s.text(R.id.time_current));

		// Next moves from index 0 to index 1 (Tone E), and prev goes back to index 0.
		s.click(R.id.next);
		assertEquals("Tone E", s.text(R.id.track_title));
		assertEquals(1, s.audioService.getPlaylist().getCurrentIndex());
		s.click(R.id.prev);
		assertEquals("Tone A", s.text(R.id.track_title));

		s.screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		// Stop comes from the options menu; deliver() runs the intents and posted work it caused
		// before the state and labels are read.
		s.deliver();
		assertEquals(AudioService.PlaybackState.Stopped, s.audioService.getPlaybackState());
		assertEquals("", s.text(R.id.track_title));
		assertEquals("0:00", s.text(R.id.time_current));
		assertTrue(s.shown(R.id.play));
	}

	@Test
	public void shuffleAndRepeatButtonsAreKeptAndTheServicePlaysByThem()
	{
		s.open();
		// The shuffle and repeat modes are kept in this preferences file under their enum names.
		SharedPreferences preferences = s.app.getSharedPreferences("com.mivorio.dev710560.app757509.AudioActivity", Context.MODE_PRIVATE);

		// Each shuffle click toggles between SHUFFLE and SEQUENTIAL, in the preferences and in the
		// service alike.
		s.click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService.getShuffleMode());
		s.click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.audioService.getShuffleMode());

		// OFF -> ONE_TRACK: a finished track plays again.
		s.click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
		s.tapRow(1);
		// invokeCompletionListener makes the current track finish. Under ONE_TRACK the index stays
		// at 1 and playback continues.
		s.player.invokeCompletionListener();
		s.deliver();
		assertEquals(1, s.audioService.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, s.audioService.getPlaybackState());

		// ONE_TRACK -> ALL_TRACKS: the last track goes on to the first.
		s.click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
		// Row 4 is the last of five, so finishing it under ALL_TRACKS wraps to row 0, Tone A.
		s.tapRow(4);
		s.player.invokeCompletionListener();
		s.deliver();
		assertEquals("Tone A", s.text(R.id.track_title));

		// ALL_TRACKS -> OFF: playback stops after the last track.
		s.click(R.id.indicator_repeat);
		assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
		s.tapRow(4);
		s.player.invokeCompletionListener();
		s.deliver();
		assertEquals(AudioService.PlaybackState.Stopped, s.audioService.getPlaybackState());
	}

	@Test
	public void refreshExpandsTheFeedAgainAndTheListFollows()
	{
		s.open();
		// A second episode makes the feed one item longer than at start-up.
		s.feed("Episode One", "Episode Two");

		s.screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// The refresh reaches the playlist manager as a started intent, which deliver() runs.
		s.deliver();

		// The new episode is added after the existing rows, so the list goes from five rows to
		// six.
		assertEquals(Arrays.asList("Tone A", "Tone E", "Tone C", "Evening Radio", "Episode One", "Episode Two"), s.rowTitles());
		assertEquals(PlaylistStatus.SAVED, Audio273861_PlaylistManager.getStatus(s.app));
		assertEquals(6, s.audioService.getPlaylist().size());
	}

	@Test
	public void aScreenStoppedBeforeItsServicesConnectUnbindsThemAndBindsAgainOnTheNextStart()
	{
		s.open();
		// First leaves the screen after its connections have arrived.
		s.controller.pause().stop();

		// Started again and left before the connections arrive.
		s.controller.restart().stop();
		s.idle();
		// Because the stop came before any connection was delivered, no bound connection may be
		// left behind.
		assertTrue(s.shadowApp().getBoundServiceConnections().isEmpty());

		s.controller.restart().resume();
		s.deliver();
		// After resuming, the screen is bound again to the two services the harness registers:
		// AudioService and AudioCacheService.
		assertEquals(2, s.shadowApp().getBoundServiceConnections().size());
		s.tapRow(1);
		// Playback works through the new connection.
		assertEquals("Tone E", s.text(R.id.track_title));
	}
}
