package com.galrimex.lagu.pop;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page (/7.html on the stream's host and port), whose body is
 * "current listeners,status,peak,max,unique,bitrate,song title".
 * Error codes: -1 the page is not a status page, -2 the page could not be read, -3 the reply is not
 * an HTML page (e.g. the stream itself). onError always comes before onResult(null).
 */
final class HtmlFetchTask extends TrackInfoTask<String, TrackResult> {

    interface Callback {
        void onResult(TrackResult result);

        void onError(String url, int code);
    }

    private static final int MAX_PAGE_BYTES = 8192;
    private final Callback callback;
    private String url;
    private int code;

    HtmlFetchTask(final Callback callback) {
        this.callback = callback;
    }

    @Override protected TrackResult doInBackground(final String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast v1 sends the stream itself to agents that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = -2;
                return null;
            }
            final String type = connection.getContentType();
            if (type == null || !type.toLowerCase().startsWith("text/html")) {
                code = -3;
                return null;
            }
            final byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            final InputStream in = connection.getInputStream();
            try {
                int read;
                while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                    length += read;
                }
            } finally {
                in.close();
            }
            final TrackResult result = parse(new String(buffer, 0, length, "ISO-8859-1"));
            if (result == null) {
                code = -1;
            }
            return result;
        } catch (final IOException | RuntimeException e) {
            code = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static TrackResult parse(final String html) {
        final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            final int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new TrackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    @Override protected void onPostExecute(final TrackResult result) {
        if (code != 0) {
            callback.onError(url, code);
        }
        callback.onResult(result);
    }
}
