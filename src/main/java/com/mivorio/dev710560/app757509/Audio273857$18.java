/*
 * Runnable that removes dialog 3 and the refresh progress, then shows dialog 2 with only the
 * item's title and description, clearing the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev710560.app757509;

final class Audio273857$18 implements Runnable {
	final Audio273857 audio;

	final AudioItem item;

	Audio273857$18(Audio273857 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.hideRefreshProgress();
		audio.expandPlaylist();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshPlaylistAdapter();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
