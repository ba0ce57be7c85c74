/*
 * Handles track info for one AudioItem: it removes dialog 3, takes the download URL and file name
 * from the item, sets title, artist and album from the info or to blanks when the info is null,
 * clears the description, marks the download pending and shows dialog 2, calling the owner's
 * access$ helpers in between.
 */
package com.mivorio.dev710560.app757509;

final class Audio273852$17 implements TrackInfoListener {
  final Audio273852    owner;
  final AudioItem      item;

  Audio273852$17(Audio273852 p1, AudioItem p2) {
    owner = p1;
    item = p2;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    owner.removeDialog(3);
    Audio273852.access$5100(owner);
    owner.downloadUrl = item.url;
    if(ti != null) {
      owner.trackTitle = ti.title;
      owner.trackArtist = ti.artist;
      owner.trackAlbum = ti.album;
    }
    else {
      owner.trackTitle = "";
      owner.trackArtist = "";
      owner.trackAlbum = "";
    }
    owner.trackDescription = "";
    owner.downloadFileName = item.fileName;
    Audio273852.access$4900(owner);
    owner.downloadPending = true;
    Audio273852.access$5300(owner);
    owner.showDialog(2);
  }
}
