package com.galrimex.lagu.pop;

final class Audio275496$16 implements HtmlFetchTask.Callback {
  final Audio275496 outer;
  final AudioItem item;

  Audio275496$16 (Audio275496 audio, AudioItem item) {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onResult (TrackResult result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError (String html, int statusCode) {
    // Only status codes -3 and -1 keep the URL whose status page failed; every other code is ignored and leaves
    // lastHtml unchanged.
    switch (statusCode) {
      case -3:
      case -1:
        outer.lastHtml = html;
        break;

    }
  }
}
