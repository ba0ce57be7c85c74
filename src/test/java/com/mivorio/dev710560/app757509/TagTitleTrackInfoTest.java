/*
 * Opens each of five screens and checks that the track-info dialog for track 0 shows tag metadata:
 * the tag title in the title field and a visible artist field. Robolectric's metadata retriever is
 * given a title and an artist for one data source, and every file descriptor is mapped to that
 * source. So whichever bundled file a screen opens, it reads the same tags.
 */
package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The screens that show a file's tags in their own fields (Audio273844, Audio273851, Audio273862,
 * Audio273874, Audio273885):
 * the tag title in place of the track title, and the artist.
 */
@RunWith(RobolectricTestRunner.class)
public class TagTitleTrackInfoTest
{
	@Test
	@SuppressWarnings("unchecked")
	public void trackInfoOfABundledTrackShowsItsTagTitleAndArtist() throws Exception
	{
		// Any file descriptor, at any offset, is mapped to the "bundled track" data source that
		// the metadata below is keyed on.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning Fork");
		for (Class<?> type : new Class<?>[] { Audio273844.class, Audio273851.class, Audio273862.class, Audio273874.class, Audio273885.class })
		{
			// The classes come from a Class<?> array, so each must be cast to the helper's
			// activity type.
			Audio273861Screen<MivorioActivity> s = new Audio273861Screen<MivorioActivity>((Class<MivorioActivity>)type);
			try
			{
				s.open();
				Dialog dialog = s.trackInfo(0);
				// The message is the screen's class name, which shows which of the five screens
				// failed.
				assertEquals(type.getName(), "A440", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
				assertEquals(type.getName(), View.VISIBLE, dialog.findViewById(R.id.artist_text).getVisibility());
				assertEquals(type.getName(), "Tuning Fork", ((TextView)dialog.findViewById(R.id.artist_text)).getText().toString());
			}
			finally
			{
				// In finally, so the screen is stopped even when one of its assertions fails.
				s.stop();
			}
		}
	}
}
