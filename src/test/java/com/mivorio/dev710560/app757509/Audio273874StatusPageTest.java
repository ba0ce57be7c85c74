package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio273874 shows no info for a live stream whose status page cannot be read, and for that
 * stream later shows empty info without fetching the page again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273874StatusPageTest
{
	@Test
	public void aBadStatusPageShowsNoInfoThenEmptyInfoWithoutAnotherFetch() throws Exception
	{
		Audio273861Screen<Audio273874> s = new Audio273861Screen<Audio273874>(Audio273874.class);
		try
		{
			s.pages.put("/7.html", "<html><body>Server busy</body></html>".getBytes());
			s.open();
			RoboMenuItem item = new RoboMenuItem(3);
			item.setGroupId(6);
			s.screen.onContextItemSelected(item);
			s.deliver();
			s.waitFor(() -> s.screen.trackInfoTask == null);
			s.idle();
			assertFalse(s.screen.showingTrackInfo);
			assertEquals(Audio273861Screen.LIVE, s.screen.lastBadHtml);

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
