package com.mivorio.dev710560.app757509;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a map of CacheItem entries keyed by track url, kept in memory by
 * AudioCacheService, parcelled between it and the saver and loader, and written to a file.
 * Its name is the folder that holds the downloaded files.
 */
public class AudioCacheMap implements CacheSession, Parcelable
{
	/** Name of the cache folder under the app's external files dir. */
	static final String FOLDER = "audio_cache";

	/** Stands for "no cache"; AudioCacheService replaces it with a map of its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap(in.readString());
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				CacheItem item = new CacheItem();
				String url = in.readString();
				item.path = in.readString();
				item.position = in.readInt();
				item.cached = in.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(in.readString());
				map.items.put(url, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};

	private final String name;
	private final HashMap<String, CacheItem> items = new HashMap<>();
	private Listener listener;

	/** A map whose folder is the app's external files dir on the primary external storage. */
	public AudioCacheMap()
	{
		this(new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev710560.app757509/files/" + FOLDER).getPath());
	}

	public AudioCacheMap(String name)
	{
		this.name = name;
	}

	/** Reads the entries that writeTo wrote. */
	static AudioCacheMap readFrom(DataInputStream in, String name) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(name);
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			CacheItem item = new CacheItem();
			String url = in.readUTF();
			item.path = in.readUTF();
			item.position = in.readInt();
			item.cached = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			map.items.put(url, item);
		}
		return map;
	}

	/** Writes the entries; the folder name is not written, the loader gives it. */
	synchronized void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.position);
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
		}
	}

	/** The entry of url, created when the map has none. */
	private CacheItem entry(String url)
	{
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public String getName()
	{
		return name;
	}

	/** Sets the one listener; null detaches it. */
	@Override
	public synchronized void addListener(Listener l)
	{
		listener = l;
	}

	/** Stores the playback position. */
	@Override
	public synchronized void putInt(String id, int value)
	{
		entry(id).position = value;
	}

	/** Stores the playback position and the state, then tells the listener. */
	@Override
	public void putIntTyped(String id, int value, CacheItem.CacheState type)
	{
		Listener l;
		synchronized (this)
		{
			CacheItem item = entry(id);
			item.position = value;
			item.state = type;
			l = listener;
		}
		if (l != null)
		{
			l.onTypeChanged(id, type);
		}
	}

	/** Stores the state, then tells the listener. */
	@Override
	public void putType(String id, CacheItem.CacheState type)
	{
		Listener l;
		synchronized (this)
		{
			entry(id).state = type;
			l = listener;
		}
		if (l != null)
		{
			l.onTypeChanged(id, type);
		}
	}

	/** Stores the path of the cached file. */
	@Override
	public synchronized void putString(String id, String value)
	{
		entry(id).path = value;
	}

	/** Stores whether the file has been downloaded. */
	@Override
	public synchronized void putBoolean(String id, boolean value)
	{
		entry(id).cached = value;
	}

	/** The stored path of the cached file, "" when there is no entry. */
	@Override
	public synchronized String getStringValue(String id)
	{
		CacheItem item = items.get(id);
		return (item != null) ? item.path : "";
	}

	/** Where the track plays from: its cached file once downloaded, otherwise the url itself. */
	@Override
	public synchronized String getPath(String sourceUrl)
	{
		CacheItem item = items.get(sourceUrl);
		return (item != null && item.cached) ? item.path : sourceUrl;
	}

	/**
	 * The path a download of the url is saved to, in the cache folder. The url's hash keeps files
	 * of the same name from different urls apart; e.g. ".../a1b2c3d4_song.mp3".
	 */
	@Override
	public String getDownloadPath(String id)
	{
		String fileName = Integer.toHexString(id.hashCode()) + "_" + URLUtil.guessFileName(id, null, null);
		return new File(name, fileName).getPath();
	}

	@Override
	public synchronized CacheItem.CacheState getType(String id)
	{
		CacheItem item = items.get(id);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	/** True when the map holds an entry for the url. */
	@Override
	public synchronized boolean contains(String id)
	{
		return items.containsKey(id);
	}

	/** True when the entry's file has been downloaded. */
	@Override
	public synchronized boolean isCached(String id)
	{
		CacheItem item = items.get(id);
		return (item != null) && item.cached;
	}

	@Override
	public synchronized CacheItem getItem(String id)
	{
		CacheItem item = items.get(id);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags)
	{
		out.writeString(name);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.position);
			out.writeInt(item.cached ? 1 : 0);
			out.writeString(item.state.name());
		}
	}
}
