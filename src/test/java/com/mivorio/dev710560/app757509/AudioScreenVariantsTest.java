/*
 * Checks behaviour that differs among Audio screens. Each test builds a harness per screen class
 * and stops it in finally, so the server port and the screens are freed before the next class.
 * firstTrack reads the screen's private playlist field by reflection so that a test can change a
 * track's fields before acting on it. shareFirstRow fires the share item of row 0's context menu
 * and returns the text of the activity intent it starts.
 */
package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Rules that some Audio screens hold where Audio273861 does otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenVariantsTest
{
	/** The first track of the screen's playlist field. */
	static AudioItem firstTrack(Audio273861Screen<?> s, Class<?> type) throws Exception
	{
		// getDeclaredField looks only at the given class, so type must be the class that itself
		// declares the playlist field.
		java.lang.reflect.Field field = type.getDeclaredField("playlist");
		field.setAccessible(true);
		return ((Playlist)field.get(s.screen)).getItem(0);
	}

	/** Shares the first row through its context menu and returns the text sent. */
	static String shareFirstRow(Audio273861Screen<?> s)
	{
		RoboMenuItem shareRow = new RoboMenuItem(0);
		// Group 4 is the share item; the item id is the row position.
		shareRow.setGroupId(4);
		s.screen.onContextItemSelected(shareRow);
		// The share goes out as a started activity whose EXTRA_TEXT carries the message.
		return s.shadowApp().getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void audio273857SharesTheAlbumGenreAndYearOfTheTrack() throws Exception
	{
		Audio273861Screen<Audio273857> s = new Audio273861Screen<Audio273857>(Audio273857.class);
		try
		{
			s.open();
			AudioItem item = firstTrack(s, Audio273857.class);
			// Audio273857 puts album, genre and year in parentheses after the title: "Light Rain
			// (Rain Songs, Ambient, 1999)".
			item.album = "Rain Songs";
			item.genre = "Ambient";
			item.year = "1999";
			assertEquals("Listening to Light Rain (Rain Songs, Ambient, 1999)", shareFirstRow(s));
		}
		finally
		{
			s.stop();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aTrackWithNoTitleAndNoUrlIsSharedUnderTheAppTitle() throws Exception
	{
		for (Class<?> type : new Class<?>[] { Audio273861.class, Audio273846.class, Audio273863.class, Audio273864.class })
		{
			Audio273861Screen<MivorioActivity> s = new Audio273861Screen<MivorioActivity>((Class<MivorioActivity>)type);
			try
			{
				s.open();
				AudioItem item = firstTrack(s, type);
				// With both title and url empty, these four screens share under the app title,
				// "Music Player".
				item.title = "";
				item.url = "";
				assertEquals(type.getName(), "Listening to Music Player", shareFirstRow(s));
			}
			finally
			{
				s.stop();
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aScreenRecreatedWhileABundledTracksInfoIsFetchedAndItsPlaylistLoadsShowsTheInfo() throws Exception
	{
		for (Class<?> type : new Class<?>[] { Audio273861.class, Audio273846.class, Audio273852.class })
		{
			Audio273861Screen<MivorioActivity> s = new Audio273861Screen<MivorioActivity>((Class<MivorioActivity>)type);
			try
			{
				s.open();
				String title = s.rowTitles().get(0);
				RoboMenuItem item = new RoboMenuItem(0);
				item.setGroupId(6);
				// Group 6 asks for track info on row 0; the screen is recreated while that lookup
				// is under way.
				s.screen.onContextItemSelected(item);
				s.controller.recreate();
				s.screen = s.controller.get();
				// Android prepares the restored progress dialog here, before the playlist has
				// loaded; Robolectric restores no managed dialog.
				s.screen.showDialog(3);
				s.deliver();
				// The lookup finishes off the main thread, so the test polls until the dialog
				// shows with its title view.
				s.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
				assertEquals(type.getName(), title, ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
			}
			finally
			{
				s.stop();
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void trackInfoWithNoTrackToLookUpSaysSo() throws Exception
	{
		for (Class<?> type : new Class<?>[] { Audio273865.class, Audio273873.class, Audio273856.class, Audio273863.class, Audio273872.class })
		{
			Audio273861Screen<MivorioActivity> s = new Audio273861Screen<MivorioActivity>((Class<MivorioActivity>)type);
			try
			{
				// Reset for each class so that the latest toast is the one this screen showed.
				ShadowToast.reset();
				s.open();
				// With no track chosen, asking for dialog 3 has nothing to look up, and the screen
				// reports this in a toast.
				s.screen.showDialog(3);
				s.idle();
				assertEquals(type.getName(), "Unable to get track info", ShadowToast.getTextOfLatestToast());
			}
			finally
			{
				s.stop();
			}
		}
	}

	@Test
	public void audio273874ShowsNoInfoForABadStatusPageThenEmptyInfoWithoutAnotherFetch() throws Exception
	{
		Audio273861Screen<Audio273874> s = new Audio273861Screen<Audio273874>(Audio273874.class);
		try
		{
			// This status page has no track details in it, so the first lookup for row 3 fails.
			s.pages.put("/7.html", "<html><body>Server busy</body></html>".getBytes());
			s.open();
			RoboMenuItem item = new RoboMenuItem(3);
			item.setGroupId(6);
			s.screen.onContextItemSelected(item);
			s.deliver();
			// The screen clears trackInfoTask once the lookup is done; idle() then runs what the
			// task posted.
			s.waitFor(() -> s.screen.trackInfoTask == null);
			s.idle();
			assertFalse(s.screen.showingTrackInfo);
			// The failure is recorded under the live stream's url.
			assertEquals(Audio273861Screen.LIVE, s.screen.lastBadHtml);

			// The second request for the same row shows the dialog with just the station name, and
			// the page is not fetched again.
			s.screen.onContextItemSelected(item);
			s.deliver();
			assertTrue(s.screen.showingTrackInfo);
			assertEquals("Harbour Radio", ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
			assertEquals(1, (int)s.hits.get("/7.html"));
		}
		finally
		{
			s.stop();
		}
	}
}
