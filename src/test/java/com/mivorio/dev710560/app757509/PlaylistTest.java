/*
 * Exercises Playlist without any service. It checks how advance and previous move the current
 * index under each shuffle and repeat mode. It checks how PlaylistExpander turns four parallel
 * arrays (file, title, description, type) into items, including fetching an RSS feed over HTTP. It
 * also checks how PlaylistLoader saves a playlist to app storage and reads it back. The playlist()
 * helper builds four asset tracks, with the modes set on the expander before expand and build.
 */
package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Parallel arrays: index i of each of the four describes track i.
	 */
	static final String[] FILES = { "one.ogg", "two.ogg", "three.ogg", "four.ogg" };
	static final String[] TITLES = { "One", "Two", "Three", "Four" };
	static final String[] DESCRIPTIONS = { "", "", "", "" };
	static final String[] TYPES = { "asset", "asset", "asset", "asset" };

	static Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio0/playlist", "Tones");
		// Modes are set on the expander, and these tests expect build to carry them into the
		// playlist.
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;
		return expander.expand(FILES, TITLES, DESCRIPTIONS, TYPES).build();
	}

	@Test
	public void sequentialWithoutRepeatStopsAtBothEnds()
	{
		Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		// A new playlist starts before the first track: one manual advance returns true and lands
		// on index 0. From there previous returns false, and at index 3 a completed track cannot
		// advance, so the index stays 3.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(3);
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(3, playlist.getCurrentIndex());
	}

	@Test
	public void repeatAllWrapsBothWays()
	{
		Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(3);
		// With ALL_TRACKS, completing index 3 wraps to 0, and previous from 0 wraps back to 3.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneRepeatsAFinishedTrackButNextMovesOn()
	{
		Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(1);
		// With ONE_TRACK, a COMPLETED advance keeps index 1, while a MANUAL advance moves on to 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndPreviousRetracesIt()
	{
		Playlist playlist = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(2);
		// Shuffling after setting index 2 keeps track 2 first in the shuffled order. Three
		// advances then reach the other three tracks, a fourth fails with repeat OFF, and previous
		// returns to the third track played, sequence[2].
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(playlist.getCurrentIndex());
		int[] sequence = new int[FILES.length];
		sequence[0] = 2;
		for (int i = 1; i < FILES.length; ++i)
		{
			assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
			sequence[i] = playlist.getCurrentIndex();
			played.add(sequence[i]);
		}
		assertEquals(FILES.length, played.size());
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertTrue(playlist.previous());
		assertEquals(sequence[FILES.length - 2], playlist.getCurrentIndex());
	}

	@Test
	public void expandReadsEachTrackTypeAndTheEpisodesOfAFeed() throws Exception
	{
		// Port 0 lets the system pick a free port; the feed URL below is built from the port
		// actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
					+ "<item><title>Episode 1</title><description>First</description>"
					+ "<enclosure url=\"http://localhost/e1.mp3\" type=\"audio/mpeg\"/></item>"
					+ "<item><title>No audio</title></item>"
					+ "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		try
		{
			String feed = "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
			Playlist playlist = new Playlist.PlaylistExpander("Audio0/playlist", "Mixed").expand(
					new String[] { "one.ogg", "http://localhost/file.mp3", "http://localhost/live", feed },
					new String[] { "One", "File", "Live", "Feed" },
					new String[] { "", "", "", "" },
					new String[] { "asset", "remote", "stream", "feed" }).build();

			// The folder is the part of the id before the slash, "Audio0" from "Audio0/playlist".
			assertEquals("Audio0", playlist.folder);
			// Four entries give four items, because the feed entry is replaced by its single
			// usable episode.
			assertEquals(4, playlist.size());
			assertTrue(playlist.getItem(0).isAsset());
			assertTrue(playlist.getItem(1).isDownloadable());
			assertTrue(playlist.getItem(2).type.isLive());
			assertEquals("Episode 1", playlist.getItem(3).title);
			assertEquals("http://localhost/e1.mp3", playlist.getItem(3).url);
			assertTrue(playlist.getItem(3).isDownloadable());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void expandWithAnUnreachableFeedBuildsNothing()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio0/playlist", "Feed");
		// Nothing listens on port 1. A feed that cannot be fetched makes build return null, not a
		// playlist without that entry.
		assertNull(expander.expand(new String[] { "http://localhost:1/feed.xml" }, new String[] { "Feed" }, new String[] { "" }, new String[] { "feed" }).build());
	}

	@Test
	public void savedPlaylistLoadsBackWithItsTracksModesAndTime() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist saved = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		saved.setCurrentIndex(2);
		// Taken just before saving, so the timestamp recorded by the save must be at least this
		// value.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		Playlist loaded = loader.getPlaylist(context);

		assertFalse(loader.isFailed());
		assertTrue(loader.timestamp >= before);
		assertTrue(loaded.matches(saved));
		assertTrue(loaded.isEqualTo(saved));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The current index of 2 survives the save and load, so the current item is the third
		// title, "Three".
		assertEquals("Three", loaded.getCurrentItem().title);
	}

	@Test(expected = FileNotFoundException.class)
	public void loadingAMissingFileThrowsFileNotFound() throws Exception
	{
		new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "missing_playlist.json");
	}
}
