/*
 * Result listener for one audio item: it passes fetched track info to Audio273884.showTrackInfo
 * and stores status messages in the owner.
 */
package com.mivorio.dev710560.app757509;

final class Audio273884$16 implements MetadataFetchTask.ResultListener {
	
	final Audio273884 owner;
	
	final AudioItem item;
	
	Audio273884$16(Audio273884 audio, AudioItem item) {
		super();
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		Audio273884.showTrackInfo(this.owner, this.item, info);
			
		return;
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only codes -3 and -1 update lastMetadata; any other code is ignored.
		switch (i) {
							case -3:
							case -1:
				
				this.owner.lastMetadata = s;
				
				break;
			default:
				
				break;
		}
		
		return;
	}

	
}
