package com.mivorio.dev710560.app757509;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers of FileDownloader: open a connection, check its content type, save its body to a
 * file while reporting progress.
 */
public final class HttpUtils
{
	/** Hears how a saveToFile goes. */
	public interface ProgressCallback
	{
		/** Called after each block with the bytes saved so far; returning true stops the save. */
		boolean onProgress(long completedBytes);

		/** Called with the size of each block read. */
		void addBytesRead(long bytesReadCount);
	}

	private HttpUtils()
	{
	}

	/**
	 * Opens spec with the given Accept header and User-Agent (each left out when null) and
	 * timeouts in milliseconds. Throws IOException for a url that is not http or https.
	 */
	public static HttpURLConnection openConnection(String spec, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException
	{
		URLConnection connection = new URL(spec).openConnection();
		if (!(connection instanceof HttpURLConnection))
		{
			throw new IOException("Not an HTTP url: " + spec);
		}
		HttpURLConnection urlConnection = (HttpURLConnection)connection;
		urlConnection.setConnectTimeout(connectTimeout);
		urlConnection.setReadTimeout(readTimeout);
		if (acceptHeader != null)
		{
			urlConnection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null)
		{
			urlConnection.setRequestProperty("User-Agent", userAgent);
		}
		return urlConnection;
	}

	/**
	 * True when the response's content type, without its parameters, is one of mimeTypes (case
	 * ignored); e.g. "text/html; charset=utf-8" is in {"text/html"}. This connects.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection urlConnection, Collection<String> mimeTypes)
	{
		String contentType = urlConnection.getContentType();
		if (contentType == null)
		{
			return false;
		}
		String type = contentType.split(";")[0].trim();
		for (String mimeType : mimeTypes)
		{
			if (type.equalsIgnoreCase(mimeType))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the response body to dst. The body goes to "dst.part" first and becomes dst only when
	 * complete; when the callback stops the save or reading fails, the part file is deleted and
	 * dst is left as it was.
	 */
	public static void saveToFile(HttpURLConnection urlConnection, File dst, ProgressCallback callback) throws IOException
	{
		File part = new File(dst.getPath() + ".part");
		boolean complete = false;
		try
		{
			InputStream in = urlConnection.getInputStream();
			try
			{
				OutputStream out = new FileOutputStream(part);
				try
				{
					byte[] buffer = new byte[16384];
					long completed = 0;
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
						completed += count;
						callback.addBytesRead(count);
						if (callback.onProgress(completed))
						{
							return;
						}
					}
					complete = true;
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			urlConnection.disconnect();
			if (!complete)
			{
				part.delete();
			}
		}

		if (!part.renameTo(dst))
		{
			part.delete();
			throw new IOException("Unable to rename " + part + " to " + dst);
		}
	}
}
