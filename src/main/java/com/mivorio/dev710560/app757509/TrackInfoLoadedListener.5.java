/*
 * Fills the activity's track info fields from a loaded TrackInfo and the item's own title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app757509;

// Implementation of the track info loaded listener
// that just shows the track info
final class TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio273897 activity;
	private final AudioItem item;
	TrackInfoLoadedListener(Audio273897 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.hideTrackInfoControls();
		activity.trackTitle = this.item.title;
		// A null trackInfo still shows the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = this.item.description;
		activity.fillInTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoDialog();
		activity.showDialog(2);
	}
}
