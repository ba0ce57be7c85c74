package com.mivorio.dev710560.app757509;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (url is the file name under the playlist folder), a
 * remote file or a live stream (url is its http address). Parcelable, so it travels in intents
 * and saved instance state.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track comes from. The track types arrays name these in lower case ("asset",
	 * "remote", "stream").
	 */
	public enum TrackType
	{
		ASSET,
		REMOTE,
		STREAM;

		public boolean isLive()
		{
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String url;
	public String artist;
	public String album;
	public String year;
	public String description;
	public TrackType type;

	public AudioItem(String title, String url, String description, TrackType type)
	{
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}

	private AudioItem(Parcel in)
	{
		title = in.readString();
		url = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		description = in.readString();
		type = TrackType.valueOf(in.readString());
		genre = in.readString();
	}

	/**
	 * The shared item with no title and no url; callers compare with it or use it instead of null.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * A remote file or a live stream: its url is a web address that can be shown and shared.
	 */
	public boolean isRemote()
	{
		return type != TrackType.ASSET;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/**
	 * Only remote files can be downloaded to the cache.
	 */
	public boolean isDownloadable()
	{
		return type == TrackType.REMOTE;
	}

	/**
	 * The same track: same url and same type.
	 */
	public boolean matches(AudioItem other)
	{
		return other != null && type == other.type && (url == null ? other.url == null : url.equals(other.url));
	}

	/**
	 * Like matches, but either item may be null; two nulls are the same.
	 */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == null ? b == null : a.matches(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public String genre;
}
