/*
 * Runnable that closes dialog 3, clears the pending lookup and opens dialog 2 showing only the
 * item's title and description, with artist, album, year and shoutcast fields blanked and the
 * scroll position reset to the top.
 */
package com.galrimex.lagu.pop;

final class Audio275496$18 implements Runnable {
  final Audio275496 outer;
  final AudioItem item;

  Audio275496$18 (Audio275496 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void run () {
    outer.removeDialog(3);
    outer.trackInfoTask = null; outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
