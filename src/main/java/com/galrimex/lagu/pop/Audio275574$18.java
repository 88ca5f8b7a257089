package com.galrimex.lagu.pop;

final class Audio275574$18 implements Runnable {
  final Audio275574 outer;
  final AudioItem item;

  Audio275574$18 (Audio275574 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void run () {
    // Fallback path: shows the same dialog as the info callback, but only with the item's own
    // title and description.
    outer.removeDialog(3);
    Audio275574.access$5100(outer);
    Audio275574.access$5300(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio275574.access$4900(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
