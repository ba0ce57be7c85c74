package com.mivorio.dev710560.app757509;

// Implementation of the fallback handler that
// just shows the track info without the data
// but just with the title and description
final class TrackInfoFallbackRunnable implements Runnable {
	private final Audio273897 activity;
	private final AudioItem item;
	TrackInfoFallbackRunnable(Audio273897 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.hideTrackInfoControls();
		activity.updateTrackInfoDialog();
		activity.trackTitle = this.item.title;
		// Only the title and description come from the item; the other fields are cleared so the
		// previous track's data does not show.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = this.item.description;
		activity.fillInTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
