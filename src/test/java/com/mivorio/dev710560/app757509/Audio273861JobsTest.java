/*
 * Drives the Audio273861 screen through the harness s to check its jobs beyond plain playback.
 * Each test opens the screen and picks an action with contextAction, which passes a context menu
 * group and a row position. Network pages, tags and storage are set up in advance through s or
 * Robolectric shadows. The test then waits with waitFor or idle and checks dialogs, started
 * intents, broadcasts, MediaStore rows and the cache service's states. Picking the ringtone
 * actions first needs allowSoundSettings.
 */
package com.mivorio.dev710560.app757509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The other jobs of the screen Audio273861, each started from the home screen: track info, share,
 * ringtone / notification / alarm sound, the download cache, and audio focus.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273861JobsTest
{
	/**
	 * Path of the live stream's status page; tests put its body in s.pages and count fetches of it
	 * in s.hits.
	 */
	static final String STATUS_PAGE = "/7.html";

	Audio273861Screen<Audio273861> s;

	@Before
	public void setUp() throws Exception
	{
		// A fresh harness for each test, so pages, hits and dialogs do not carry over between
		// tests; tearDown stops it.
		s = new Audio273861Screen<Audio273861>(Audio273861.class);
	}

	@After
	public void tearDown()
	{
		s.stop();
	}

	/** Picks the action (the context menu group) on the row of the track at position. */
	void contextAction(int group, int position)
	{
		// The menu item's id carries the row position, and its group picks the action: 6 info, 4
		// share, 1 ringtone, 2 notification, 3 alarm, 11 and 12 download, 13 cancel, 19 delete.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		s.screen.onContextItemSelected(item);
		s.deliver();
	}

	/** Asks for the track info of a row and returns the info dialog once it shows. */
	Dialog trackInfo(int position) throws InterruptedException
	{
		// Robolectric prepares a managed dialog only when it creates it, where Android prepares it
		// on every showDialog: the info dialog of an earlier request is dropped first.
		s.screen.removeDialog(2);
		contextAction(6, position);
		// The lookup runs off the main thread; once pendingInfoTask is cleared, idle lets the
		// dialog be shown before it is read.
		s.waitFor(() -> s.screen.pendingInfoTask == null);
		s.idle();
		assertTrue(s.screen.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	static boolean shown(Dialog dialog, int id)
	{
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void trackInfoShowsTheTagsOfABundledTrackAndOfARemoteFile() throws Exception
	{
		// Every file-descriptor data source maps to the key "bundled track", so a bundled asset
		// opened by descriptor finds the tags registered under that key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled track");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled track"), MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Tuning Fork");
		ShadowMediaMetadataRetriever.addMetadata(Audio273861Screen.REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "C Major");
		s.open();

		Dialog dialog = trackInfo(0);
		// The name of track 0, a blank line, and then the song from the tags: the album artist
		// "Tuning Fork" stands in as artist, so the result is "Tuning Fork - A440" and the
		// separate artist line stays hidden.
		assertEquals("Tone A\n\nTuning Fork - A440", text(dialog, R.id.title_text));
		assertEquals("A short tone at 440 Hz.", text(dialog, R.id.description_text));
		assertFalse(shown(dialog, R.id.artist_text));

		dialog = trackInfo(2);
		// The remote file has only a title, so the song is "C Major" alone.
		assertEquals("Tone C\n\nC Major", text(dialog, R.id.title_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
	{
		// The comma fields read as current 3, online 1, peak 10, max 100, unique 2 and bitrate
		// 128. The rest is the song, with its own commas kept and &amp; decoded to &.
		s.pages.put(STATUS_PAGE, "<html><body>3,1,10,100,2,128,Evening Band - Song, Part 2 &amp; More</body></html>".getBytes());
		s.open();

		Dialog dialog = trackInfo(3);
		assertEquals("Evening Radio\n\nEvening Band - Song, Part 2 & More", text(dialog, R.id.title_text));
		assertTrue(shown(dialog, R.id.shoutcast_text));
		assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMaximum listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aBadStatusPageShowsEmptyInfoAndIsNotFetchedAgain() throws Exception
	{
		s.pages.put(STATUS_PAGE, "<html><body>Server busy</body></html>".getBytes());
		s.open();

		Dialog dialog = trackInfo(3);
		assertEquals("Evening Radio", text(dialog, R.id.title_text));
		assertFalse(shown(dialog, R.id.shoutcast_text));
		// After a page that cannot be parsed, the screen keeps the stream's url in lastHtml. The
		// second request then skips the fetch, so hits stays at 1.
		assertEquals(Audio273861Screen.LIVE, s.screen.lastHtml);

		dialog = trackInfo(3);
		assertEquals("Evening Radio", text(dialog, R.id.title_text));
		assertEquals(1, (int)s.hits.get(STATUS_PAGE));
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenRow()
	{
		s.open();

		contextAction(4, 0);
		Intent share = s.shadowApp().getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// A bundled track is shared by name only; the remote track below also has its url
		// appended.
		assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

		s.tapRow(2);
		s.screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		share = s.shadowApp().getNextStartedActivity();
		assertEquals("Listening to Tone C " + Audio273861Screen.REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * The screen ships with the ringtone, notification and alarm entries switched off (the
	 * ringtoneAllowed, notificationAllowed and alarmAllowed fields are false and nothing sets
	 * them): those actions then do nothing. The tests switch them on to run the path behind them.
	 */
	void allowSoundSettings() throws Exception
	{
		// Before the flags are set, the ringtone action on row 0 starts no service.
		assertNull(s.shadowApp().getNextStartedService());
		contextAction(1, 0);
		assertNull(s.shadowApp().getNextStartedService());
		for (String name : new String[] { "ringtoneAllowed", "notificationAllowed", "alarmAllowed" })
		{
			java.lang.reflect.Field field = Audio273861.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(s.screen, true);
		}
		// The ringtone job writes to external storage, so the permission is granted up front.
		s.shadowApp().grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Test
	public void setAsRingtoneCopiesTheTrackAndMakesItTheDefault() throws Exception
	{
		s.open();
		allowSoundSettings();

		// Robolectric numbers the inserted MediaStore rows from 1; what is written into the row is
		// kept.
		ShadowContentResolver resolver = shadowOf(s.app.getContentResolver());
		// The first insert becomes row 1, and its output stream is captured in copy.
		Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		resolver.registerOutputStream(row, copy);

		contextAction(1, 0);

		// 16044 is the byte count the full copy of track 0 must reach.
		assertEquals(16044, copy.size());
		ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
		// RELATIVE_PATH is only set from API 29 on, so this run goes through the MediaStore output
		// stream rather than a file path.
		assertEquals(Environment.DIRECTORY_RINGTONES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals(Boolean.TRUE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
		Intent last = s.shadowApp().getBroadcastIntents().get(s.shadowApp().getBroadcastIntents().size() - 1);
		assertEquals("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET", last.getAction());
	}

	@Test
	public void aTrackThatCannotBeCopiedLeavesNoMediaStoreRow() throws Exception
	{
		// Without its page the remote track cannot be read. copyTrack throws, addTrack deletes the
		// row it inserted and rethrows, and the service broadcasts ERROR.
		s.pages.remove("/audio/tone_c.wav");
		s.open();
		allowSoundSettings();

		contextAction(1, 2);

		Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
		assertEquals(Arrays.asList(row), shadowOf(s.app.getContentResolver()).getDeletedUris());
		Intent last = s.shadowApp().getBroadcastIntents().get(s.shadowApp().getBroadcastIntents().size() - 1);
		assertEquals("com.mivorio.dev710560.app757509.SetRingtoneService.ERROR", last.getAction());
	}

	@Test
	public void soundSettingsAreRefusedWithAToast() throws Exception
	{
		s.open();
		allowSoundSettings();

		// Each refusal hits a different check: alarm on the live stream (row 3), ringtone with no
		// phone, notification with storage unmounted.
		contextAction(3, 3);
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

		shadowOf((TelephonyManager)s.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		contextAction(1, 0);
		assertEquals("This device has no phone for a ringtone", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		contextAction(2, 0);
		assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());

		// None of the three refused actions starts SetRingtoneService.
		assertNull(s.shadowApp().getNextStartedService());
	}

	/** Records the states the cache service reports for the remote track. */
	List<CacheItem.CacheState> followCache()
	{
		List<CacheItem.CacheState> states = new ArrayList<CacheItem.CacheState>();
		// Keeps only the states of the remote track; the returned list fills in as the service
		// reports.
		s.cacheService.addListener((id, state) -> {
			if (Audio273861Screen.REMOTE.equals(id))
			{
				states.add(state);
			}
		});
		return states;
	}

	@Test
	public void aRemoteTrackIsDownloadedKeptInTheSavedCacheAndDeleted() throws Exception
	{
		s.open();
		List<CacheItem.CacheState> states = followCache();

		contextAction(11, 2);
		assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.DOWNLOADED), states);
		File file = new File(s.cacheService.getPath(Audio273861Screen.REMOTE));
		// The downloaded file is 20000 bytes, and the group 11 download's DOWNLOADED broadcast
		// carries AUTOPLAY true.
		assertEquals(20000, file.length());
		Intent downloaded = s.shadowApp().getBroadcastIntents().get(s.shadowApp().getBroadcastIntents().size() - 1);
		assertEquals("com.mivorio.dev710560.app757509.AudioCache.broadcast.DOWNLOADED", downloaded.getAction());
		assertTrue(downloaded.getBooleanExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false));

		// The cache is saved, and a new service loads it back.
		s.app.startService(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.SAVE_CACHE", null, s.app, AudioCacheService.class)
				.putExtra("com.mivorio.dev710560.app757509.extra.FILENAME", "Audio273861_cache.dat"));
		s.deliver();
		// Robolectric's startService only records the intent, so the new service is built and
		// handed LOAD_CACHE by hand.
		AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
		loaded.onStartCommand(new Intent("com.mivorio.dev710560.app757509.AudioCache.action.LOAD_CACHE", null, s.app, AudioCacheService.class)
				.putExtra("com.mivorio.dev710560.app757509.extra.FILENAME", "Audio273861_cache.dat"), 0, 1);
		s.deliver();
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getType(Audio273861Screen.REMOTE));
		assertEquals(file.getPath(), loaded.getPath(Audio273861Screen.REMOTE));

		List<CacheItem.CacheState> deleted = followCache();
		contextAction(19, 2);
		s.waitFor(() -> !deleted.isEmpty());
		assertEquals(Arrays.asList(CacheItem.CacheState.READY), deleted);
		assertFalse(file.exists());
		// Once deleted, the entry is back to READY and getPath gives the url itself, not a local
		// file.
		assertEquals(Audio273861Screen.REMOTE, s.cacheService.getPath(Audio273861Screen.REMOTE));
	}

	@Test
	public void theCacheEntryOfThePlayingTrackFollowsPlayback() throws Exception
	{
		s.open();
		s.tapRow(3);
		s.waitFor(() -> s.cacheService.getType(Audio273861Screen.LIVE) == CacheItem.CacheState.STREAMING);
		s.tapRow(0);
		// Switching to row 0 stops the stream's entry and marks the bundled track, keyed by
		// "tone_a.wav", PLAYING.
		s.waitFor(() -> s.cacheService.getType(Audio273861Screen.LIVE) == CacheItem.CacheState.STOPPED);
		s.waitFor(() -> s.cacheService.getType("tone_a.wav") == CacheItem.CacheState.PLAYING);
		s.click(R.id.pause);
		s.waitFor(() -> s.cacheService.getType("tone_a.wav") == CacheItem.CacheState.PAUSED);
	}

	@Test
	public void aDownloadThatFailsEndsInErrorWithNoFile()
	{
		s.pages.remove("/audio/tone_c.wav");
		s.open();
		List<CacheItem.CacheState> states = followCache();

		contextAction(12, 2);

		// The failed download of group 12 ends in ERROR, and nothing is left at the path the entry
		// names.
		assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.ERROR), states);
		assertFalse(s.cacheService.isCached(Audio273861Screen.REMOTE));
		assertFalse(new File(s.cacheService.getStringValue(Audio273861Screen.REMOTE)).exists());
	}

	@Test
	public void aRunningDownloadIsCancelled() throws Exception
	{
		s.open();
		// The gate is opened only after the cancel, so the download is still running when the
		// cancel arrives.
		s.gate = new CountDownLatch(1);
		List<CacheItem.CacheState> states = followCache();

		// The download runs on the downloader's own thread, as it does on a device.
		RoboMenuItem download = new RoboMenuItem(2);
		download.setGroupId(12);
		s.screen.onContextItemSelected(download);
		Intent intent = s.shadowApp().getNextStartedService();
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create();
		// The download intent that the screen started is delivered by hand to a real
		// FileDownloader.
		downloader.get().onStartCommand(intent, 0, 1);
		s.waitFor(() -> s.cacheService.getType(Audio273861Screen.REMOTE) == CacheItem.CacheState.DOWNLOADING);

		RoboMenuItem cancel = new RoboMenuItem(2);
		cancel.setGroupId(13);
		s.screen.onContextItemSelected(cancel);
		intent = s.shadowApp().getNextStartedService();
		// The cancel goes to the same downloader instance, which then stops itself.
		downloader.get().onStartCommand(intent, 0, 1);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		downloader.destroy();
		s.gate.countDown();
		// Two CANCELLED reports follow: one from the cancel and one when the held download ends.
		s.waitFor(() -> states.size() == 4);

		assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.CANCELLED, CacheItem.CacheState.CANCELLED), states);
		String path = s.cacheService.getStringValue(Audio273861Screen.REMOTE);
		assertFalse(new File(path).exists());
		// Neither the finished file nor its ".part" file is left behind.
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void losingAudioFocusDucksOrPausesAndRegainingItResumes()
	{
		s.open();
		s.tapRow(0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)s.app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// A duckable loss lowers the volume to 0.2 and keeps playing; regaining focus restores 1.
		assertEquals(0.2f, s.player.getLeftVolume(), 0f);
		assertEquals(AudioService.PlaybackState.Playing, s.audioService.getPlaybackState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, s.player.getLeftVolume(), 0f);

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// A transient loss pauses. idle lets the screen swap the pause button for play before it
		// is checked.
		s.idle();
		assertEquals(AudioService.PlaybackState.Paused, s.audioService.getPlaybackState());
		assertTrue(s.shown(R.id.play));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		s.idle();
		assertEquals(AudioService.PlaybackState.Playing, s.audioService.getPlaybackState());
		assertTrue(s.shown(R.id.pause));
	}
}
