package com.mivorio.dev710560.app757509;

/**
 * A running track info lookup as a screen holds it, so it can cancel it (AsyncTask.cancel
 * fulfils cancel). The lookup reports its result to a Listener.
 */
public interface TrackInfoTask
{
	boolean cancel(boolean mayInterruptIfRunning);

	/**
	 * Receives the result on the main thread. A status page that could not be read gives null;
	 * a track whose tags could not be read gives TrackInfo2.empty().
	 */
	interface Listener
	{
		void onTrackInfo(TrackInfo2 info);
	}
}
