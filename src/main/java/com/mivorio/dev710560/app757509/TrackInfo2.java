package com.mivorio.dev710560.app757509;

/**
 * What the track info dialog shows of a track: the tags of a bundled or remote file, or the
 * status of a live stream's server (online, listeners, bitrate and the song now playing). Built
 * with a Builder; empty() is one shared instance that callers compare by reference.
 */
public final class TrackInfo2
{
	private static final TrackInfo2 EMPTY = new Builder().build();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String duration;
	public final String genre;

	/** Stream status: 0 is offline, anything else online. */
	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** Stream bitrate in kbps. */
	public final int bitrate;

	private TrackInfo2(Builder builder)
	{
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
		online = builder.online;
		currentListeners = builder.currentListeners;
		uniqueListeners = builder.uniqueListeners;
		peakListeners = builder.peakListeners;
		maxListeners = builder.maxListeners;
		bitrate = builder.bitrate;
	}

	public static TrackInfo2 empty()
	{
		return EMPTY;
	}

	/**
	 * The song: artist and title joined by " - " when both are known, else whichever is known,
	 * else "". A stream's song comes as its title alone. Never null.
	 */
	public String getSongTitle()
	{
		boolean hasTitle = title != null && title.length() > 0;
		boolean hasArtist = artist != null && artist.length() > 0;

		if (hasTitle && hasArtist)
		{
			return artist + " - " + title;
		}
		else if (hasTitle)
		{
			return title;
		}
		else if (hasArtist)
		{
			return artist;
		}
		return "";
	}

	/**
	 * Collects the values of one TrackInfo2. Unset texts stay null and unset numbers 0.
	 */
	public static final class Builder
	{
		private String title;
		private String artist;
		private String album;
		private String year;
		private String duration;
		private String genre;
		private int online;
		private int currentListeners;
		private int uniqueListeners;
		private int peakListeners;
		private int maxListeners;
		private int bitrate;

		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public Builder setArtist(String artist)
		{
			this.artist = artist;
			return this;
		}

		public Builder setAlbum(String album)
		{
			this.album = album;
			return this;
		}

		public Builder setYear(String year)
		{
			this.year = year;
			return this;
		}

		public Builder setDuration(String duration)
		{
			this.duration = duration;
			return this;
		}

		public Builder setGenre(String genre)
		{
			this.genre = genre;
			return this;
		}

		public Builder setOnline(int online)
		{
			this.online = online;
			return this;
		}

		public Builder setCurrentListeners(int currentListeners)
		{
			this.currentListeners = currentListeners;
			return this;
		}

		public Builder setUniqueListeners(int uniqueListeners)
		{
			this.uniqueListeners = uniqueListeners;
			return this;
		}

		public Builder setPeakListeners(int peakListeners)
		{
			this.peakListeners = peakListeners;
			return this;
		}

		public Builder setMaxListeners(int maxListeners)
		{
			this.maxListeners = maxListeners;
			return this;
		}

		public Builder setBitrate(int bitrate)
		{
			this.bitrate = bitrate;
			return this;
		}

		public TrackInfo2 build()
		{
			return new TrackInfo2(this);
		}
	}
}
