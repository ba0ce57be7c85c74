package com.mivorio.dev710560.app757509;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback whether all
 * of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onResult(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
