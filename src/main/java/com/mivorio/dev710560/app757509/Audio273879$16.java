/*
 * Forwards a metadata fetch for one item to the player: onStatus stores hmm in lastBadHtml only
 * for codes -1 and -3, and onResult hands the metadata and item to showTrackInfo.
 */
package com.mivorio.dev710560.app757509;

final class Audio273879$16 implements MetadataFetchTask.ResultListener{

	Audio273879$16(Audio273879 audioPlayer, AudioItem audioItem)
	{
		owner = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void onStatus(String hmm, int hm) {
		switch(hm) {
		case -1:
		case -3:
			owner.lastBadHtml = hmm;
			break;

		default:
			break;
		}
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}
	final Audio273879 owner;
	final AudioItem item;
}
