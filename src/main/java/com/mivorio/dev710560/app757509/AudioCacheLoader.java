package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the FILENAME file of the app's files dir into an AudioCacheMap and broadcasts LOADED
 * with that FILENAME and the map as AUDIO_CACHE, or ERROR with the FILENAME. A file not written
 * yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FILENAME");

		// The cache folder is named from the app's external files dir; asking for that dir also
		// has the system create it. Without mounted storage the map keeps its default folder.
		File filesDir = getExternalFilesDir(null);
		String folder = (filesDir != null) ? new File(filesDir, AudioCacheMap.FOLDER).getPath() : AudioCacheMap.EMPTY.getName();

		AudioCacheMap cache;
		try
		{
			DataInputStream in = new DataInputStream(new AtomicFile(new File(getFilesDir(), fileName)).openRead());
			try
			{
				cache = AudioCacheMap.readFrom(in, folder);
			}
			finally
			{
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			cache = new AudioCacheMap(folder);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException: a state name that CacheState does not hold.
			e.printStackTrace();
			Intent broadcast = new Intent("com.mivorio.dev710560.app757509.AudioCacheLoader.broadcast.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FILENAME", fileName);
			sendBroadcast(broadcast);
			return;
		}

		Intent broadcast = new Intent("com.mivorio.dev710560.app757509.AudioCacheLoader.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FILENAME", fileName);
		broadcast.putExtra("com.mivorio.dev710560.app757509.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}
}
