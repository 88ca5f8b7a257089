/*
 * read pulls the artist, album and year tags from a MediaMetadataRetriever that already has a data
 * source; the constructor then turns each absent tag into "".
 */
package com.galrimex.lagu.pop;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track; a missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(final String artist, final String album, final String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    static TrackInfo read(final MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            final String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // With no year tag, the year is the first four characters of the date tag. A shorter
            // date is kept whole, and a null date becomes "".
            year = date != null && date.length() >= 4 ? date.substring(0, 4) : date;
        }
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }
}
