package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map it is given to the FILENAME file in the app's files dir, and
 * broadcasts SAVED, CANCELLED (no map to save) or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev710560.app757509.extra.AUDIO_CACHE");

		if (cache == null)
		{
			broadcast("com.mivorio.dev710560.app757509.AudioCacheSaver.broadcast.CANCELLED", fileName);
			return;
		}

		// The file is replaced only once it is written whole.
		AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
		FileOutputStream out = null;
		try
		{
			out = file.startWrite();
			DataOutputStream data = new DataOutputStream(out);
			cache.writeTo(data);
			data.flush();
			file.finishWrite(out);
			broadcast("com.mivorio.dev710560.app757509.AudioCacheSaver.broadcast.SAVED", fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if (out != null)
			{
				file.failWrite(out);
			}
			broadcast("com.mivorio.dev710560.app757509.AudioCacheSaver.broadcast.ERROR", fileName);
		}
	}

	private void broadcast(String action, String fileName)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app757509.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
