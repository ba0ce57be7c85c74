package com.mivorio.dev710560.app757509;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status page of a live stream's SHOUTCAST server, the server's /7.html, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 * Executed with the stream url; a page that cannot be fetched or read gives null.
 */
public final class HtmlFetchTask extends AsyncTask<String, Void, TrackInfo2> implements TrackInfoTask
{
	private final TrackInfoTask.Listener listener;

	public HtmlFetchTask(TrackInfoTask.Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo2 doInBackground(String... params)
	{
		try
		{
			return parse(fetch(new URL(new URL(params[0]), "/7.html")));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			// A page that is not a status page: too few fields or a field that is no number.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(TrackInfo2 info)
	{
		listener.onTrackInfo(info);
	}

	private static String fetch(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try
		{
			// SHOUTCAST servers send the status page, not the stream, only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}

	/**
	 * Example: "<html><body>3,1,10,100,2,128,Artist - Song</body></html>" gives 3 current, online,
	 * 10 peak, 100 max, 2 unique listeners, 128 kbps and the song "Artist - Song". The song may
	 * hold commas and HTML entities.
	 */
	private static TrackInfo2 parse(String html)
	{
		String lower = html.toLowerCase(Locale.US);
		int bodyTag = lower.indexOf("<body");
		int start = bodyTag >= 0 ? lower.indexOf('>', bodyTag) + 1 : 0;
		int end = lower.indexOf("</body>", start);
		String body = html.substring(start, end >= 0 ? end : html.length());

		String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
		return new TrackInfo2.Builder()
				.setCurrentListeners(Integer.parseInt(fields[0].trim()))
				.setOnline(Integer.parseInt(fields[1].trim()))
				.setPeakListeners(Integer.parseInt(fields[2].trim()))
				.setMaxListeners(Integer.parseInt(fields[3].trim()))
				.setUniqueListeners(Integer.parseInt(fields[4].trim()))
				.setBitrate(Integer.parseInt(fields[5].trim()))
				.setTitle(fields[6].trim())
				.build();
	}
}
