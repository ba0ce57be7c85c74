/*
 * Prepares a download of one AudioItem without track info: it removes dialog 3, blanks the title,
 * artist, album and description, takes the URL and file name from the item, marks the download
 * pending and shows dialog 2; unlike the track-info listener, it calls access$5300 before setting
 * these fields.
 */
package com.mivorio.dev710560.app757509;

final class Audio273852$18 implements Runnable {
  final Audio273852     owner;
  final AudioItem       item;

  Audio273852$18(Audio273852 p1, AudioItem p2) {
    owner = p1;
    item = p2;
  }

  public final void run() {
    owner.removeDialog(3);
    Audio273852.access$5100(owner);
    Audio273852.access$5300(owner);
    owner.downloadUrl = item.url;
    owner.trackTitle = "";
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackDescription = "";
    owner.downloadFileName = item.fileName;
    Audio273852.access$4900(owner);
    owner.downloadPending = true;
    owner.showDialog(2);
  }
}
