package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * Sets a playlist track as the ringtone, notification or alarm sound: adds a copy of it to the
 * public folder for that sound on external storage, registered in the MediaStore with the flag
 * of that sound, and makes it the default. Broadcasts RINGTONE_SET when done and ERROR when it
 * fails.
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

		String action = "com.mivorio.dev710560.app757509.SetRingtoneService.ERROR";
		try
		{
			Uri uri = addTrack(item, folder, type);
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
	 * Inserts the MediaStore row, then writes the track into it. From API 29 on the MediaStore
	 * places the file under its relative path; before, the file is written to the public folder
	 * directly. Returns the content uri, or null if the insert failed.
	 */
	private Uri addTrack(AudioItem item, String folder, int type) throws IOException
	{
		String directory = getDirectory(type);
		String name = Uri.parse(item.url).getLastPathSegment();
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.Media.ARTIST, item.artist);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		if (Build.VERSION.SDK_INT >= 29)
		{
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		}
		else
		{
			file.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}

		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null)
		{
			try
			{
				copyTrack(item, folder, Build.VERSION.SDK_INT >= 29 ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file));
			}
			catch (IOException e)
			{
				getContentResolver().delete(uri, null, null);
				throw e;
			}
		}
		return uri;
	}

	/**
	 * A bundled track is read from the playlist folder in the assets, e.g. folder "audio" and url
	 * "a.mp3" give "audio/a.mp3"; a remote file is read from its url.
	 */
	private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException
	{
		String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
		InputStream in;
		try
		{
			in = item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream();
		}
		catch (IOException e)
		{
			out.close();
			throw e;
		}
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
}
