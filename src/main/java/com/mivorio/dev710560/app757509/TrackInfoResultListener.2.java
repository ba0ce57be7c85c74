/*
 * Bridges a track lookup to the activity by passing each result, with its item, to showTrackInfo.
 * On error codes -3 and -1 it stores the returned page in lastBadHtml.
 */
package com.mivorio.dev710560.app757509;

final class TrackInfoResultListener implements TrackLookup.ResultListener
{
	final Audio273877 audio; 
	final AudioItem item;
	
	TrackInfoResultListener(Audio273877 activity, AudioItem item)
	{
		this.audio = activity;
		this.item = item;
	}
	
	
	@Override
	public final void onResult(TrackLookupResult trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
		
	}

	@Override 
	public final void onError(String html, int error) 
	{
		// keep the returned page for these lookup errors
		switch (error)
		{
			case -3:
			case -1:
				// This overwrites any earlier page. Other error codes leave lastBadHtml unchanged
				// and show nothing.
				audio.lastBadHtml = html;
				break;
		}
	}

}
