package com.galrimex.lagu.pop;

/** Temporary declaration (signature only) until the real class joins from another branch. */
final class TrackInfo {
    final String artist, album, year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
