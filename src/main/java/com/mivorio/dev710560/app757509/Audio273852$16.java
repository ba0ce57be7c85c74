/*
 * Listener given to a MetadataFetchTask for one AudioItem: a result is passed with the owner and
 * the item to Audio273852.access$3100, an error with code -3 or -1 stores its message in
 * owner.errorMessage, and any other code is ignored.
 */
package com.mivorio.dev710560.app757509;

final class Audio273852$16 implements MetadataFetchTask.ResultListener {
  final Audio273852                   owner;
  final AudioItem                     item;

  Audio273852$16(Audio273852 p1, AudioItem p2) {
    owner = p1;
    item = p2;
  }

  @Override
  public final void onResult(TrackInfo2 ti) {
    Audio273852.access$3100(owner, item, ti);
  }

  @Override
  public final void onError(String err, int code) {
    switch(code) {
      case -3:
      case -1: {
        owner.errorMessage = err;
        break;
      }
      default: {
        break;
      }
    }
  }
}
