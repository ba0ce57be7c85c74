package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Every Audio screen that the home screen lists opens from it, plays its first track and shows
 * that track's info.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryAudioScreenTest
{
	@Test
	@SuppressWarnings("unchecked")
	public void everyAudioScreenPlaysItsFirstTrackAndShowsItsInfo() throws Exception
	{
		int screens = 0;
		// A bundled track's title tag is its row title, for the screens that show the tags alone.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
		for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.home_classes))
		{
			if (!name.matches(".*\\.Audio\\d+"))
			{
				continue;
			}
			Audio273861Screen<MivorioActivity> s = new Audio273861Screen<MivorioActivity>((Class<MivorioActivity>)Class.forName(name));
			try
			{
				s.open();
				String title = s.rowTitles().get(0);
				ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
				s.tapRow(0);
				assertEquals(name, AudioService.PlaybackState.Playing, s.audioService.getPlaybackState());

				Dialog dialog = s.trackInfo(0);
				String shown = ((TextView)dialog.findViewById(R.id.title_text)).getText().toString();
				assertTrue(name + ": " + shown, shown.startsWith(title));
				dialog.dismiss();
				screens++;
			}
			finally
			{
				s.stop();
			}
		}
		assertTrue(screens > 0);
	}
}
