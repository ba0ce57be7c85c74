package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound: copies it into the public
 * folder for that sound on external storage, adds it to the MediaStore flagged for that sound and
 * makes it the default. Broadcasts RINGTONE_SET when done and ERROR when it fails.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev710560.app757509.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
		File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

		String action = "com.mivorio.dev710560.app757509.SetRingtoneService.ERROR";
		try
		{
			// A row left by an earlier copy of the same file goes first, as dropping a row may
			// delete its file.
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			dir.mkdirs();
			copyTrack(item, folder, file);
			Uri uri = getContentResolver().insert(contentUri, getValues(file, item, type));
			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.mivorio.dev710560.app757509.SetRingtoneService.RINGTONE_SET";
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			// Storage or settings permission withdrawn meanwhile.
			e.printStackTrace();
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * A bundled track is read from the playlist folder in the assets, e.g. folder "audio" and url
	 * "a.mp3" give "audio/a.mp3"; a remote file is read from its url. An earlier copy is
	 * overwritten.
	 */
	private void copyTrack(AudioItem item, String folder, File file) throws IOException
	{
		String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
		InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream();
		OutputStream out = new FileOutputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	private static String getDirectory(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * The MediaStore row of the copy: only the flag of the given type is set.
	 */
	private static ContentValues getValues(File file, AudioItem item, int type)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
		values.put(MediaStore.Audio.Media.ARTIST, item.artist);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		return values;
	}
}
