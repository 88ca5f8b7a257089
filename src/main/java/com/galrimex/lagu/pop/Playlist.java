/*
 * Holds an ordered list of AudioItem tracks, the index of the current track, and a permutation
 * `order` that is used while shuffle is on. previous() and advance() walk positions in `order`
 * under SHUFFLE and plain indexes otherwise. The nested PlaylistExpander gathers tracks from
 * string arrays, fetching and parsing remote M3U or PLS lists on the calling thread, and build()
 * turns them into a Playlist. PlaylistLoader writes a playlist, including its current index and
 * order, as JSON through AudioCacheSaver and reads it back through AudioCacheLoader. playbackState
 * is written by AudioService and is volatile so other threads read its latest value.
 */
package com.galrimex.lagu.pop;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of an audio screen, with the current track, the shuffle order and the play modes.
 * Built from a screen's four track arrays by PlaylistExpander; saved and loaded by PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL wraps at the end whatever the repeat mode is; COMPLETED follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistExpandMode { AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String artworkUrl;
    public String folder;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpandMode expandMode;
    /**
     * A copy of AudioService's state, kept here so anyone holding the playlist can read it.
     */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; otherwise it is always a valid index, because setCurrentIndex and
     * fromJson reject other values.
     */
    private int currentIndex = -1;
    /**
     * order[p] is the track index at shuffle position p. It starts as the identity and is
     * consulted only while shuffleMode is SHUFFLE.
     */
    private int[] order = new int[0];

    private static final Random RANDOM = new Random();

    /**
     * The track list is copied, and order starts as the identity; for example, three tracks give
     * [0, 1, 2].
     */
    Playlist(List<AudioItem> tracks) {
        items.addAll(tracks);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored, and the current track stays selected.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by isSameTrack, or -1 when there is none.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first exact URL match, or -1.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Under SHUFFLE this searches order for the current index; otherwise it returns the index
     * itself. Both give -1 when no track is current.
     */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int p = 0; p < order.length; p++) {
            if (order[p] == currentIndex) {
                return p;
            }
        }
        return -1;
    }

    private void moveTo(int pos) {
        // Turns a position back into a track index, through order under SHUFFLE.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
    }

    public void previous() {
        int n = items.size();
        if (n > 0) {
            int pos = position();
            // From position 0, or with no current track (-1), it wraps to the last position; for
            // example, four tracks at position 0 move to position 3.
            moveTo(pos <= 0 ? n - 1 : pos - 1);
        }
    }

    /** Moves to the next track; false when playback ends here (repeat off, last track completed). */
    public boolean advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // ONE_TRACK on completion keeps the index, so the caller replays the same track.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return true;
        }
        // With no current track, position -1 gives next 0, so the first advance selects the first
        // position.
        int next = position() + 1;
        if (next >= n) {
            // For example, with three tracks at position 2 and repeat OFF, a COMPLETED advance
            // returns false and leaves the index at 2, while a MANUAL one wraps to position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        moveTo(next);
        return true;
    }

    /** A new random order that starts with the current track; the tracks keep their places. */
    public void shuffle() {
        // Collects every index except the current one, shuffles them, and puts the current one
        // first; for example, four tracks with current index 2 can give [2, 0, 3, 1]. It does not
        // change shuffleMode.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        // With no valid current track, all indexes are shuffled and none is fixed first.
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        // order and items keep the length set at construction, so rest fills order exactly.
        for (int p = 0; p < order.length; p++) {
            order[p] = rest.get(p);
        }
    }

    /**
     * URLs are compared pair by pair, so the same tracks in a different order do not match.
     */
    private boolean hasSameUrls(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).url.equals(other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /** Same list: same id and the same tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // Ids are compared in a null-safe way, and two null ids count as equal.
        return other != null && (this == other
                || (id == null ? other.id == null : id.equals(other.id)) && hasSameUrls(other));
    }

    public boolean isEqualTo(Object other) {
        // Identity only.
        return this == other;
    }

    /** Same tracks in the same shuffle order. */
    public boolean hasSameOrder(Playlist other) {
        // Also needs an equal order array, which differs between two shuffles of the same list.
        return this == other || other != null && hasSameUrls(other) && Arrays.equals(order, other.order);
    }

    public static void reset() {
    }

    private static boolean isExpandableType(String type) {
        // The type is trimmed, compared without case, and null counts as empty; only "playlist"
        // matches.
        String t = type == null ? "" : type.trim().toLowerCase(Locale.US);
        return t.equals("playlist");
    }

    /** True when a row of the track arrays is a remote playlist that must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Decides from the types array alone; a single "playlist" row is enough.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (isExpandableType(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from track arrays: on the screen from its resources (no network), or in the
     * playlist manager, where a remote playlist row becomes one track per entry.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MS = 15000;
        /**
         * Matches PLS lines such as File1=, Title1= and Length1= in any case; group 2 is the
         * 1-based entry number and group 3 the value.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

        public String key;
        public PlaylistExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String genre;
        public String artworkUrl;
        private String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Counts every input row, even one whose expansion added nothing, so build() can tell "no
         * rows given" from "rows gave no tracks".
         */
        private int rows;
        /**
         * These flags are volatile so that cancel() and the status getters see them across
         * threads.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * The open expansion connection, kept so cancel() can disconnect it from another thread
         * and end a blocked read.
         */
        private volatile HttpURLConnection connection;

        /**
         * Ignores the context; key and title stay null.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            // No expansion happens here: a "playlist" row becomes a single track whose source
            // sourceOf picks from its file, URL for http(s) and ASSET otherwise.
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // The files array decides the row count; shorter title, description or type arrays
            // give "" through at().
            for (int i = 0; i < files.length; i++) {
                rows++;
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), sourceOf(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Reads from the network for playlist rows, so it has to run off the main thread.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Cancellation is checked before each row.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    rows++;
                    if (isExpandableType(at(types, i))) {
                        try {
                            // A failed expansion is printed and adds no tracks; the remaining rows
                            // still run.
                            expand(files[i], at(titles, i), at(descriptions, i));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                sourceOf(at(types, i), files[i])));
                    }
                }
            } finally {
                // Cleared in finally, so isRunning() turns false even if a runtime exception
                // escapes.
                running = false;
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // A null or short array gives "" instead of throwing.
            return values != null && i < values.length ? values[i] : "";
        }

        private static AudioItem.Source sourceOf(String type, String file) {
            String t = type.trim().toLowerCase(Locale.US);
            if (t.equals("asset")) {
                return AudioItem.Source.ASSET;
            } else if (t.equals("stream")) {
                return AudioItem.Source.LIVE;
            } else if (t.equals("url") || file.startsWith("http://") || file.startsWith("https://")) {
                return AudioItem.Source.URL;
            }
            return AudioItem.Source.ASSET;
        }

        /** Fetches an M3U or PLS file and adds its entries; an entry of length -1 is a live stream. */
        private void expand(String listUrl, String rowTitle, String rowDescription) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            // Published before the request, so cancel() can disconnect it while it connects or
            // reads.
            connection = conn;
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            List<String[]> entries = new ArrayList<String[]>();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + listUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                String extTitle = null;
                String extLength = null;
                Matcher pls = PLS_LINE.matcher("");
                // A cancel stops reading between lines; entries already parsed are still added
                // below.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // An M3U "#EXTINF:length,title" line is held until the next URL line, and
                    // substring(8) skips the 8-character prefix; for example, "#EXTINF:-1,Radio"
                    // gives length "-1" and title "Radio". Without a comma, the title is null.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        extLength = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                        extTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (pls.reset(line).matches()) {
                        // The PLS number n grows the list with empty slots up to n; for example,
                        // "Title2=Foo" on an empty list adds two entries and fills slot 1 of the
                        // second.
                        int n = Integer.parseInt(pls.group(2));
                        while (entries.size() < n) {
                            entries.add(new String[3]);
                        }
                        String kind = pls.group(1).toLowerCase(Locale.US);
                        // File goes to slot 0, Title to slot 1, and Length to slot 2.
                        entries.get(n - 1)[kind.equals("file") ? 0 : kind.equals("title") ? 1 : 2] = pls.group(3).trim();
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !line.matches("\\w+=.*")) {
                        // Any other non-blank line that is not a comment, a section or a key=value
                        // line is a URL, resolved against the list URL so relative paths work; the
                        // pending EXTINF values attach to it and are then cleared.
                        entries.add(new String[]{new URL(base, line).toString(), extTitle, extLength});
                        extTitle = null;
                        extLength = null;
                    }
                }
                reader.close();
            } finally {
                conn.disconnect();
                connection = null;
            }
            for (String[] e : entries) {
                // Entries without a file, such as a PLS number that only had a title, are dropped.
                if (e[0] != null) {
                    // PLS files are resolved against the list URL here; M3U URLs are already
                    // absolute, so resolving them again leaves them unchanged.
                    String url = new URL(base, e[0]).toString();
                    // An empty or missing entry title falls back to the row's title.
                    String t = e[1] != null && e[1].length() > 0 ? e[1] : rowTitle;
                    tracks.add(new AudioItem(url, t, rowDescription,
                            "-1".equals(e[2]) ? AudioItem.Source.LIVE : AudioItem.Source.URL));
                }
            }
        }

        public Playlist build() {
            // Returns null when cancelled, or when rows were given but none produced a track, for
            // example when every expansion failed; with zero rows an empty playlist is built.
            if (cancelled || rows > 0 && tracks.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(tracks);
            // folder is left null here, so asset tracks open by their bare path unless a caller
            // sets it.
            playlist.id = key;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.artworkUrl = artworkUrl;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            // Null modes fall back to SEQUENTIAL and OFF.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            return playlist;
        }

        public boolean isPending() {
            // True until addTracks is first called; withResources does not change it.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            // The flag stops the row and line loops, and the disconnect makes a blocked read fail,
            // which addTracks catches and prints when it comes as an IOException.
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files, and loads it back.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a state set on one thread is seen by another.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The file's modification time at the last load.
         */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file in the app's private files directory. A missing file sets FAILED and
         * throws, and a read error sets FAILED and rethrows. Bad JSON or an unknown enum name sets
         * FAILED without throwing and leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            String text;
            try {
                text = AudioCacheLoader.readText(context, filename);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                playlist = fromJson(new JSONObject(text));
                // DONE is set only if the state is still RUNNING, so a state changed meanwhile by
                // another thread, such as CANCELLED, is kept.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                playlist = null;
                state = LoaderState.FAILED;
            }
        }

        public Playlist toPlaylist(Context context) {
            // A playlist is returned only after a successful load or save; the context is not
            // used.
            return state == LoaderState.DONE ? playlist : null;
        }

        /**
         * Needs the playlist from the one-argument constructor. A JSON failure is rethrown wrapped
         * in an IOException, and the state ends as DONE or FAILED.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                AudioCacheSaver.writeText(context, filename, toJson(playlist).toString());
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are left out and
            // read back as null through optString(key, null).
            o.put("id", p.id).put("title", p.title).put("description", p.description).put("author", p.author)
                    .put("genre", p.genre).put("artworkUrl", p.artworkUrl).put("folder", p.folder)
                    .put("ownerClassName", p.ownerClassName).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int i : p.order) {
                order.put(i);
            }
            o.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("url", item.url).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("description", item.description)
                        .put("source", item.source.name()));
            }
            return o.put("items", items);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            // items, each url and each source are required; a missing one throws JSONException and
            // the load fails.
            JSONArray items = o.getJSONArray("items");
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject t = items.getJSONObject(i);
                // A missing title or description reads back as "".
                AudioItem item = new AudioItem(t.getString("url"), t.optString("title"), t.optString("description"),
                        AudioItem.Source.valueOf(t.getString("source")));
                item.artist = t.optString("artist");
                item.album = t.optString("album");
                item.year = t.optString("year");
                tracks.add(item);
            }
            Playlist p = new Playlist(tracks);
            p.id = o.optString("id", null);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.author = o.optString("author", null);
            p.genre = o.optString("genre", null);
            p.artworkUrl = o.optString("artworkUrl", null);
            p.folder = o.optString("folder", null);
            p.ownerClassName = o.optString("ownerClassName", null);
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            // The saved index is restored only if it is valid for the loaded track count;
            // otherwise it becomes -1.
            p.currentIndex = p.isValidIndex(o.optInt("currentIndex", -1)) ? o.getInt("currentIndex") : -1;
            JSONArray order = o.optJSONArray("order");
            // The saved order is used only when its length matches the track count; otherwise the
            // identity order from the constructor stays.
            if (order != null && order.length() == p.order.length) {
                for (int i = 0; i < order.length(); i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            return p;
        }
    }
}
