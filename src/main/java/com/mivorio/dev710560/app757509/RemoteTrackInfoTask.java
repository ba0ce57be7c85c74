package com.mivorio.dev710560.app757509;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, executed with its http url. A file whose tags cannot be read
 * gives TrackInfo2.empty().
 */
public final class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo2> implements TrackInfoTask
{
	private final TrackInfoTask.Listener listener;

	public RemoteTrackInfoTask(TrackInfoTask.Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the overload with headers takes an http url; no extra headers are sent.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return AssetMetadataTask.readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return TrackInfo2.empty();
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// Declared from API 29 on.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 info)
	{
		listener.onTrackInfo(info);
	}
}
