/*
 * Listener that fills the audio object's track-info fields from the item and the result, refreshes
 * the playlist adapter and expands the playlist, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev710560.app757509;

final class Audio273857$17 implements TrackInfoListener {
	final Audio273857 audio;

	final AudioItem item;

	Audio273857$17(Audio273857 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.trackInfoTitle = item.title;
		// A null result clears artist, album and year to empty strings instead of leaving values
		// from an earlier item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistAdapter();
		audio.showingTrackInfo = true;
		audio.expandPlaylist();
		audio.showDialog(2);
	}
}
