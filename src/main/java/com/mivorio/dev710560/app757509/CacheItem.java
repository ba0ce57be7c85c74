package com.mivorio.dev710560.app757509;

/**
 * One entry of the audio cache, keyed by the track's url: where the file is kept, the playback
 * position, whether the file has been downloaded (cached), and the entry's state.
 */
public final class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public String path = "";
	public int position;
	public boolean cached;
	public CacheState state = CacheState.NONE;

	/** The entry of a url that the cache does not hold. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
