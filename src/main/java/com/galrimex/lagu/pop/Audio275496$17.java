/*
 * Callback that receives looked-up details for one AudioItem. It closes dialog 3 and clears the
 * outer object's pending task and item. It then copies the item's title and description, plus any
 * found artist, album and year, into the outer fields, and opens dialog 2.
 */
package com.galrimex.lagu.pop;

final class Audio275496$17 implements TrackInfoCallback {
  final Audio275496 outer;
  final AudioItem item;

  Audio275496$17 (Audio275496 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo (TrackInfo info) {
    outer.removeDialog(3);
    outer.trackInfoTask = null; outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with artist, album and year set blank so values from an
    // earlier lookup do not remain.
    if (info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;

    outer.showDialog(2);
  }
}
