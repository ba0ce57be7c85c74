/*
 * ResultListener that passes a loaded track to the owner along with the item it was made for, and
 * keeps the HTML from some status changes.
 */
package com.mivorio.dev710560.app757509;

import com.mivorio.dev710560.app757509.TrackInfoFetcher.ResultListener;

final class TrackSelectionListener implements ResultListener
{
	final Audio273863 owner;
	final AudioItem item;

	TrackSelectionListener(Audio273863 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackInfo2 trackInfo)
	{
		Audio273863.access$3100(owner, item, trackInfo);
	}

	@Override
	public final void onStatusChanged(String html, int status)
	{
		switch (status)
		{
		// Only statuses -3 and -1 store the HTML; any other status is ignored.
		case -3:
		case -1:
			owner.lastBadHtml = html;
		}
	}
}
