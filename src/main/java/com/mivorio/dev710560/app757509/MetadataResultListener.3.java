package com.mivorio.dev710560.app757509;

/**
 * <p>Receives metadata results for an {@link AudioItem} shown by {@link Audio273888}.</p>
 *
 */
final class MetadataResultListener implements MetadataFetcher.ResultListener {
	final Audio273888 owner;
	private final AudioItem item;
	
	MetadataResultListener(final Audio273888 the_owner, final AudioItem audio_item) {
		this.owner = the_owner;
		this.item = audio_item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		// Passes the item captured at construction, not whichever item is current when the result
		// arrives.
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep the message for later display.
		switch (code) {
		case -3:
		case -1:
			// Overwrites any earlier message. Other codes leave the previous message in place.
			this.owner.lastErrorHtml = message;
			break;
		default:
			break;
		}
	}
}
