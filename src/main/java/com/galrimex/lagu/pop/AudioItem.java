/*
 * Holds a track's url, title, description and source, with artist, album and year defaulting to
 * empty strings. The constructor turns null text into "" and a null source into URL, so the
 * predicates never see null from it. The predicates classify the item from its source and url.
 * Parcelling writes seven strings in a fixed order that CREATOR reads back.
 */
package com.galrimex.lagu.pop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * empty() returns this one shared instance, and its fields are public and mutable, so changing
     * it changes what every caller of empty() sees.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public String title;
    public String url;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url != null ? url : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.source = source != null ? source : Source.URL;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean showsUrl() {
        return source != Source.ASSET && url.length() > 0;
    }

    public boolean isDownloadable() {
        return source == Source.URL && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // An empty url never matches, not even another empty url.
        return other != null && url.length() > 0 && url.equals(other.url);
    }

    /**
     * Null-safe on both sides: a null first item gives false, and a null second item is rejected
     * by the instance method.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are read in writeToParcel's order: url, title, description, then the
            // source name for valueOf, followed by artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
