/*
 * Listener tied to one activity and audio item: for events -3 and -1 it stores the status string
 * as the activity's lastMetadata, and it passes any result, with the item, to access$3100.
 */
package com.mivorio.dev710560.app757509;

final class Audio273882$16 implements HtmlFetchTask.ExpandListener
{
	final Audio273882 outer;
	final AudioItem item;

	Audio273882$16(Audio273882 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onStatus(String status, int event)
	{
		switch (event)
		{
		case -3:
		case -1:
			this.outer.lastMetadata = status;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo)
	{
		Audio273882.access$3100(this.outer, this.item, trackInfo);
	}
}
