/*
 * Drives Audio273861_PlaylistManager through onHandleIntent and checks both the broadcasts it
 * sends and the status it stores. The cases are an expand of the screen's track arrays with
 * saving, loads of fresh, too old, missing and unparsable files, and an expand after a cancel.
 * Broadcasts are read from Robolectric's shadow of the application, and each test asserts on the
 * whole list from the start. Feed entries in the resource arrays point at local URLs, which
 * serveFeeds answers with small HTTP servers that tearDown stops.
 */
package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	static final String FILENAME = "Audio273861_playlist.json";
	static final String PLAYLIST_ID = "Audio273861/playlist_757509_710560_273861";

	Application app;
	Audio273861_PlaylistManager manager;
	/**
	 * Keyed by port, so feed URLs on the same port share one server, with each path getting its
	 * own context.
	 */
	final Map<Integer, HttpServer> servers = new HashMap<Integer, HttpServer>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		manager = Robolectric.buildIntentService(Audio273861_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown()
	{
		for (HttpServer server : servers.values())
		{
			// A delay of 0 stops each server without waiting for open exchanges, which frees its
			// port.
			server.stop(0);
		}
	}

	/** Serves a one-episode RSS feed at every feed url of the screen's arrays. */
	void serveFeeds() throws Exception
	{
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.Audio273861_track_files);
		String[] types = res.getStringArray(R.array.Audio273861_track_types);
		for (int i = 0; i < files.length; ++i)
		{
			// Only entries typed "feed", in any letter case, get a server.
			if ("feed".equalsIgnoreCase(types[i]))
			{
				URL url = new URL(files[i]);
				HttpServer server = servers.get(url.getPort());
				if (server == null)
				{
					// The port is taken from the resource URL itself, so each feed URL must name
					// an explicit local port that is free when the test runs.
					server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
					server.start();
					servers.put(url.getPort(), server);
				}
				server.createContext(url.getPath(), exchange -> {
					// Every served feed holds one item with an audio enclosure, which lets the
					// expand test expect a non-empty playlist.
					byte[] body = ("<rss version=\"2.0\"><channel><item><title>Episode</title>"
							+ "<enclosure url=\"http://localhost/episode.mp3\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes("UTF-8");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				});
			}
		}
	}

	List<Intent> broadcasts()
	{
		// A copy, so that later broadcasts do not change a list a test already holds.
		return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
	}

	/** The last broadcast says the playlist was not loaded, with this status. */
	void assertLastBroadcastIsNotLoaded(PlaylistStatus status)
	{
		Intent last = broadcasts().get(broadcasts().size() - 1);
		assertEquals(Audio273861_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, last.getAction());
		assertEquals(status.name(), last.getStringExtra(Audio273861_PlaylistManager.EXTRA_STATUS));
	}

	void savePlaylist() throws Exception
	{
		Playlist playlist = new Playlist.PlaylistExpander(PLAYLIST_ID, "Saved").expand(
				new String[] { "one.ogg" }, new String[] { "One" }, new String[] { "" }, new String[] { "asset" }).build();
		// Saved under FILENAME in app file storage, the same name that load() asks the manager
		// for.
		new Playlist.PlaylistLoader(playlist).save(app, FILENAME);
	}

	Intent load(long maxAge)
	{
		Intent intent = new Intent(Audio273861_PlaylistManager.ACTION_LOAD);
		intent.putExtra(Audio273861_PlaylistManager.EXTRA_FILENAME, FILENAME);
		// The file's age is compared with maxAge. One day (86400000) makes a file saved just
		// before fresh; 1 ms after a 20 ms sleep makes it stale.
		intent.putExtra(Audio273861_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
	}

	/** An expand of the screen's four track arrays. */
	Intent expand()
	{
		Intent intent = new Intent(Audio273861_PlaylistManager.ACTION_EXPAND);
		// Resource ids are sent, not the arrays themselves.
		intent.putExtra(Audio273861_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio273861_track_files);
		intent.putExtra(Audio273861_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio273861_track_titles);
		intent.putExtra(Audio273861_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio273861_track_descriptions);
		intent.putExtra(Audio273861_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio273861_track_types);
		return intent;
	}

	@Test
	public void expandWithSaveBroadcastsExpandedThenSavesTheFile() throws Exception
	{
		serveFeeds();
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(PLAYLIST_ID, "Screen");
		// The expand starts from an empty playlist with PLAYLIST_ID, which is why the EXPANDED
		// broadcast is expected to carry that id.
		Audio273861_PlaylistManager.setPlaylist(builder.build());

		Intent intent = expand();
		intent.putExtra(Audio273861_PlaylistManager.EXTRA_FILENAME, FILENAME);
		intent.putExtra(Audio273861_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		manager.onHandleIntent(intent);

		List<Intent> sent = broadcasts();
		// Exactly two broadcasts are expected, in order: EXPANDED, then SAVED once the file is
		// written.
		assertEquals(2, sent.size());
		assertEquals(Audio273861_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, sent.get(0).getAction());
		assertEquals(PLAYLIST_ID, sent.get(0).getStringExtra(Audio273861_PlaylistManager.EXTRA_PLAYLIST_ID));
		assertEquals(Audio273861_PlaylistManager.BROADCAST_PLAYLIST_SAVED, sent.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio273861_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath(FILENAME).exists());
		assertTrue(Audio273861_PlaylistManager.getPlaylist().size() > 0);
	}

	@Test
	public void loadingAFreshFileBroadcastsLoaded() throws Exception
	{
		savePlaylist();
		manager.onHandleIntent(load(86400000L));

		List<Intent> sent = broadcasts();
		assertEquals(Audio273861_PlaylistManager.BROADCAST_PLAYLIST_LOADED, sent.get(sent.size() - 1).getAction());
		assertEquals(PlaylistStatus.FRESH, Audio273861_PlaylistManager.getStatus(app));
		assertEquals("One", Audio273861_PlaylistManager.getPlaylist().getItem(0).title);
	}

	@Test
	public void loadingATooOldFileBroadcastsNotLoadedStale() throws Exception
	{
		savePlaylist();
		// Sleeping 20 ms makes the file's age clearly exceed the 1 ms maximum, so the STALE result
		// does not depend on clock resolution.
		Thread.sleep(20);
		manager.onHandleIntent(load(1L));

		assertLastBroadcastIsNotLoaded(PlaylistStatus.STALE);
	}

	@Test
	public void loadingAMissingFileBroadcastsNotLoadedNotFound()
	{
		manager.onHandleIntent(load(86400000L));

		assertLastBroadcastIsNotLoaded(PlaylistStatus.NOT_FOUND);
		assertEquals(PlaylistStatus.NOT_FOUND, Audio273861_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadingAFileThatIsNotAPlaylistBroadcastsNotLoadedErrorLoading() throws Exception
	{
		// Mode 0 is Context.MODE_PRIVATE. The file exists but holds text that is not a playlist,
		// which separates ERROR_LOADING from NOT_FOUND.
		OutputStream out = app.openFileOutput(FILENAME, 0);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		manager.onHandleIntent(load(86400000L));

		assertLastBroadcastIsNotLoaded(PlaylistStatus.ERROR_LOADING);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio273861_PlaylistManager.getStatus(app));
	}

	@Test
	public void anExpandAfterACancelEndsCancelledWithOneError()
	{
		Audio273861_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID, "Screen").build());
		// The cancel arrives through onStartCommand, with start id 1, before the expand is handled
		// through onHandleIntent.
		manager.onStartCommand(new Intent(Audio273861_PlaylistManager.ACTION_CANCEL), 0, 1);

		manager.onHandleIntent(expand());

		List<Intent> sent = broadcasts();
		// Only one broadcast is expected: the error carrying CANCELLED_EXPANDING, with no EXPANDED
		// broadcast before it.
		assertEquals(1, sent.size());
		assertEquals(Audio273861_PlaylistManager.BROADCAST_ERROR, sent.get(0).getAction());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), sent.get(0).getStringExtra(Audio273861_PlaylistManager.EXTRA_STATUS));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio273861_PlaylistManager.getStatus(app));
	}
}
