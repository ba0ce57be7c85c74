package com.mivorio.dev710560.app757509;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The tracks of one screen, the current track and the order they play in. Shuffle keeps a
 * shuffled play order; repeat decides what comes after the last track or after a finished track.
 * Built by PlaylistExpander from a screen's resource arrays, stored and read back by
 * PlaylistLoader.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * Why the playlist moves on: the user asked for the next track, or the current one finished
	 * playing. Only a finished track is repeated under ONE_TRACK.
	 */
	public enum AdvanceReason
	{
		MANUAL,
		COMPLETED
	}

	/** Where a playlist comes from. AUTOMATIC: built from the screen's resource arrays. */
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/** Track type of a feed entry in the track types arrays: expanded into its episodes. */
	static final String TYPE_FEED = "feed";

	/** Content keys remembered for isEqualTo, until reset clears them. */
	private static final Map<Playlist, String> contentKeys = new WeakHashMap<Playlist, String>();

	/** The storage key, "folder/name"; the part before the last '/' is the asset folder. */
	public final String id;
	public final String title;
	/** The folder under the app's assets that holds this playlist's bundled tracks. */
	public final String folder;

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public String ownerClassName;
	public String linkUrl;
	public boolean useLinks;
	public boolean useTunes;
	public long dateCreated;
	/** Properties of the playlist that a manager carries over to the expanded playlist. */
	public String description, album, artist, genre, copyright, author, image, category, annotation, info, subtitle, year, mode, settings, options, extras, metadata, attributes, format, tag, baseUrl, fileName, cacheKey, type, titlePrefix, descriptionPrefix, titleSource, descriptionSource, typeSource, trackTypeSource;
	public boolean autoExpand, usePlaybackWrapper, shoutcastWrap, filterNonMediaFiles, ordered;
	public int expansionCount, upnpWrapFlags, flags, fileOffset, titleOffset, descriptionOffset, trackTypeOffset, position;
	public long expandedDate, lastModified;

	private final List<AudioItem> items;
	int currentIndex = -1;
	/** Item indexes in shuffled play order; null until shuffled. */
	private int[] order;

	Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.items = items;
		int slash = id != null ? id.lastIndexOf('/') : -1;
		this.folder = slash > 0 ? id.substring(0, slash) : "";
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** Returns null for an index outside the playlist. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The url of the track at index, or null for an index outside the playlist. */
	public String getUri(int index)
	{
		return isValidIndex(index) ? items.get(index).url : null;
	}

	/** -1 when no track is selected. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/** An index outside the playlist leaves the selection as it was. */
	public void setCurrentIndex(int index)
	{
		if (isValidIndex(index))
		{
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** The first index holding the same track (see AudioItem.matches), or -1. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			if (items.get(i).matches(item))
			{
				return i;
			}
		}
		return -1;
	}

	/** The first index of a track with this url, or -1. */
	public int indexOfUri(String url)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			if (url != null && url.equals(items.get(i).url))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws a new play order. The current track comes first, so the shuffled order goes on from
	 * it through every other track once.
	 */
	public void shuffle()
	{
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); ++i)
		{
			if (i != currentIndex)
			{
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex))
		{
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; ++i)
		{
			order[i] = indexes.get(i);
		}
	}

	/** Item indexes in the order they play: as listed, or shuffled under SHUFFLE. */
	private int[] playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			if (order == null || order.length != items.size())
			{
				shuffle();
			}
			return order;
		}
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; ++i)
		{
			sequential[i] = i;
		}
		return sequential;
	}

	private static int positionOf(int[] playOrder, int index)
	{
		for (int i = 0; i < playOrder.length; ++i)
		{
			if (playOrder[i] == index)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the track after the current one in play order; with no current track, to the first.
	 * A finished track under ONE_TRACK stays current. After the last track only ALL_TRACKS goes
	 * round to the first; otherwise nothing changes. Returns whether there is a track to play.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return true;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex);
		if (position + 1 < playOrder.length)
		{
			currentIndex = playOrder[position + 1];
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = playOrder[0];
			return true;
		}
		return false;
	}

	/**
	 * Moves to the track before the current one in play order. Before the first track only
	 * ALL_TRACKS goes round to the last; otherwise nothing changes. Returns whether it moved.
	 */
	public boolean previous()
	{
		if (items.isEmpty())
		{
			return false;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentIndex);
		if (position > 0)
		{
			currentIndex = playOrder[position - 1];
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = playOrder[playOrder.length - 1];
			return true;
		}
		return false;
	}

	/** The same playlist: the same id, whatever its tracks and state. */
	public boolean matches(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks and the same current track. Track contents are
	 * compared through the keys remembered since the last reset.
	 */
	public boolean isEqualTo(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (!(other instanceof Playlist))
		{
			return false;
		}
		Playlist playlist = (Playlist)other;
		return matches(playlist) && currentIndex == playlist.currentIndex && contentKey(this).equals(contentKey(playlist));
	}

	/** The same tracks, playing in the same order. */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == null || other.items.size() != items.size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); ++i)
		{
			if (!items.get(i).matches(other.items.get(i)))
			{
				return false;
			}
		}
		return Arrays.equals(playOrder(), other.playOrder());
	}

	/** Forgets the remembered content keys, so the next isEqualTo reads the tracks afresh. */
	public static synchronized void reset()
	{
		contentKeys.clear();
	}

	private static synchronized String contentKey(Playlist playlist)
	{
		String key = contentKeys.get(playlist);
		if (key == null)
		{
			StringBuilder builder = new StringBuilder();
			for (AudioItem item : playlist.items)
			{
				builder.append(item.type).append(' ').append(item.url).append('\n');
			}
			key = builder.toString();
			contentKeys.put(playlist, key);
		}
		return key;
	}

	/**
	 * Whether the screen's playlist must be expanded by its manager rather than built from the
	 * resources: true when a track types entry names a feed with a file.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(trackFilesResId);
		for (int i = 0; i < types.length && i < files.length; ++i)
		{
			if (TYPE_FEED.equalsIgnoreCase(types[i]) && files[i].length() > 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four parallel arrays of track files, titles, descriptions and
	 * track types ("asset", "remote", "stream" or "feed"). withResources takes them from a
	 * screen's resources and leaves feeds out; expand, run by a manager off the main thread, reads
	 * each feed from the network and adds its episodes as remote tracks.
	 */
	public static class PlaylistExpander
	{
		public String storageKey;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String linkUrl;
		public boolean useLinks;
		public boolean useTunes;
		public long dateCreated;
		/** Properties of the playlist that a manager carries over to the expanded playlist. */
		public String description, album, artist, genre, copyright, author, image, category, annotation, info, subtitle, year, mode, settings, options, extras, metadata, attributes, format, tag, baseUrl, fileName, cacheKey, type, titlePrefix, descriptionPrefix, titleSource, descriptionSource, typeSource, trackTypeSource;
		public boolean autoExpand, usePlaybackWrapper, shoutcastWrap, filterNonMediaFiles, ordered;
		public int expansionCount, upnpWrapFlags, flags, fileOffset, titleOffset, descriptionOffset, trackTypeOffset, position;
		public long expandedDate, lastModified;
		public int currentIndex = -1;

		public String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean running;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;

		/** The playlist takes the title of the given activity. */
		public PlaylistExpander(Context context)
		{
			this.title = context instanceof Activity ? String.valueOf(((Activity)context).getTitle()) : "";
		}

		public PlaylistExpander(String id, String title)
		{
			this.storageKey = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(trackTypesResId);
			for (int i = 0; i < files.length; ++i)
			{
				if (!TYPE_FEED.equalsIgnoreCase(types[i]))
				{
					items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US))));
				}
			}
			return this;
		}

		/**
		 * Adds the tracks, reading each feed over the network. A feed that cannot be read or
		 * parsed makes build return null; cancel stops before the next entry.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			running = true;
			try
			{
				for (int i = 0; i < files.length && !cancelled; ++i)
				{
					if (TYPE_FEED.equalsIgnoreCase(trackTypes[i]))
					{
						readFeed(files[i]);
					}
					else
					{
						items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.US))));
					}
				}
			}
			catch (IOException | XmlPullParserException e)
			{
				e.printStackTrace();
				failed = true;
			}
			finally
			{
				running = false;
				finished = true;
			}
			return this;
		}

		/** Adds an RSS feed's items that have an enclosure, as remote tracks. */
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(feedUrl).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String itemTitle = null;
				String itemDescription = null;
				String itemUrl = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
				{
					if (event == XmlPullParser.START_TAG)
					{
						String name = parser.getName();
						if ("item".equals(name))
						{
							inItem = true;
							itemTitle = null;
							itemDescription = null;
							itemUrl = null;
						}
						else if (inItem && "title".equals(name))
						{
							itemTitle = parser.nextText();
						}
						else if (inItem && "description".equals(name))
						{
							itemDescription = parser.nextText();
						}
						else if (inItem && "enclosure".equals(name))
						{
							itemUrl = parser.getAttributeValue(null, "url");
						}
					}
					else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
					{
						inItem = false;
						if (itemUrl != null)
						{
							items.add(new AudioItem(itemTitle, itemUrl, itemDescription, AudioItem.TrackType.REMOTE));
						}
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** The playlist, or null when expand failed. */
		public Playlist build()
		{
			if (failed)
			{
				return null;
			}
			Playlist playlist = new Playlist(storageKey, title, new ArrayList<AudioItem>(items));
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.linkUrl = linkUrl;
			playlist.useLinks = useLinks;
			playlist.useTunes = useTunes;
			playlist.dateCreated = dateCreated != 0 ? dateCreated : System.currentTimeMillis();
			playlist.description = description;
			playlist.album = album;
			playlist.artist = artist;
			playlist.genre = genre;
			playlist.copyright = copyright;
			playlist.author = author;
			playlist.image = image;
			playlist.category = category;
			playlist.annotation = annotation;
			playlist.info = info;
			playlist.subtitle = subtitle;
			playlist.year = year;
			playlist.mode = mode;
			playlist.settings = settings;
			playlist.options = options;
			playlist.extras = extras;
			playlist.metadata = metadata;
			playlist.attributes = attributes;
			playlist.format = format;
			playlist.tag = tag;
			playlist.baseUrl = baseUrl;
			playlist.fileName = fileName;
			playlist.cacheKey = cacheKey;
			playlist.type = type;
			playlist.titlePrefix = titlePrefix;
			playlist.descriptionPrefix = descriptionPrefix;
			playlist.titleSource = titleSource;
			playlist.descriptionSource = descriptionSource;
			playlist.typeSource = typeSource;
			playlist.trackTypeSource = trackTypeSource;
			playlist.autoExpand = autoExpand;
			playlist.usePlaybackWrapper = usePlaybackWrapper;
			playlist.shoutcastWrap = shoutcastWrap;
			playlist.filterNonMediaFiles = filterNonMediaFiles;
			playlist.ordered = ordered;
			playlist.expansionCount = expansionCount;
			playlist.upnpWrapFlags = upnpWrapFlags;
			playlist.flags = flags;
			playlist.fileOffset = fileOffset;
			playlist.titleOffset = titleOffset;
			playlist.descriptionOffset = descriptionOffset;
			playlist.trackTypeOffset = trackTypeOffset;
			playlist.position = position;
			playlist.expandedDate = expandedDate;
			playlist.lastModified = lastModified;
			playlist.setCurrentIndex(currentIndex);
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		/** Not yet expanding, nor done. */
		public boolean isPending()
		{
			return !running && !finished;
		}

		public boolean isRunning()
		{
			return running;
		}
	}

	/**
	 * Saves a playlist as JSON to a file in the app's files directory, with the time of saving,
	 * and reads it back. The state tells whether it is waiting, working, done, failed on a file
	 * that is not a stored playlist, or cancelled.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded playlist was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;

		/** For load. */
		public PlaylistLoader()
		{
		}

		/** For save. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		/**
		 * Reads the file and its timestamp. A missing file throws FileNotFoundException; a file
		 * that is not a stored playlist sets FAILED. A cancel while reading keeps CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			StringBuilder text = new StringBuilder();
			FileInputStream in = context.openFileInput(filename);
			try
			{
				Reader reader = new InputStreamReader(in, "UTF-8");
				char[] buffer = new char[4096];
				for (int n = reader.read(buffer); n != -1 && state != LoaderState.CANCELLED; n = reader.read(buffer))
				{
					text.append(buffer, 0, n);
				}
			}
			finally
			{
				in.close();
			}
			if (state == LoaderState.CANCELLED)
			{
				return;
			}
			try
			{
				JSONObject json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				List<AudioItem> items = new ArrayList<AudioItem>();
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); ++i)
				{
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null), track.getString("url"), track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					item.genre = track.optString("genre", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.getString("id"), json.optString("title", ""), items);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.source = PlaylistSource.valueOf(json.getString("source"));
				loaded.ownerClassName = json.optString("ownerClassName", null);
				loaded.linkUrl = json.optString("linkUrl", null);
				loaded.useLinks = json.optBoolean("useLinks");
				loaded.useTunes = json.optBoolean("useTunes");
				loaded.dateCreated = json.optLong("dateCreated");
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				playlist = loaded;
				if (state == LoaderState.RUNNING)
				{
					state = LoaderState.FINISHED;
				}
			}
			catch (JSONException | IllegalArgumentException e)
			{
				e.printStackTrace();
				state = LoaderState.FAILED;
			}
		}

		/** The playlist read by load, or null when nothing was read. */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			String text;
			try
			{
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("url", item.url);
					track.put("description", item.description);
					track.put("type", item.type.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("genre", item.genre);
					tracks.put(track);
				}
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("source", playlist.source.name());
				json.put("ownerClassName", playlist.ownerClassName);
				json.put("linkUrl", playlist.linkUrl);
				json.put("useLinks", playlist.useLinks);
				json.put("useTunes", playlist.useTunes);
				json.put("dateCreated", playlist.dateCreated);
				json.put("currentIndex", playlist.currentIndex);
				json.put("items", tracks);
				text = json.toString();
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				out.write(text.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			state = LoaderState.FINISHED;
		}
	}
}
