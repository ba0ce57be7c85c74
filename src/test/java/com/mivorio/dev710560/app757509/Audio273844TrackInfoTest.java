package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio273844 alone shows a file's tags in their own fields: the tag title in place of the track
 * title, and the artist.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273844TrackInfoTest
{
	@Test
	public void trackInfoOfABundledTrackShowsItsTagTitleAndArtist() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
		Audio273861Screen<Audio273844> s = new Audio273861Screen<Audio273844>(Audio273844.class);
		try
		{
			s.open();
			RoboMenuItem item = new RoboMenuItem(0);
			item.setGroupId(6);
			s.screen.onContextItemSelected(item);
			s.deliver();
			s.waitFor(() -> s.screen.showingTrackInfo);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("A440", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_text).getVisibility());
			assertEquals("Tuning Fork", ((TextView)dialog.findViewById(R.id.artist_text)).getText().toString());
		}
		finally
		{
			s.stop();
		}
	}
}
