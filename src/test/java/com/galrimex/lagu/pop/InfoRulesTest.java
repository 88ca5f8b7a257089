/*
 * Serves one page from a local HTTP server and checks how HtmlFetchTask turns a stream's status
 * page into a TrackResult or into an error code. The server handler reads the fields type, status
 * and page when a request arrives, so fetch sets them before it starts the task. fetch then runs
 * the task's background and post-execute steps on the test thread and records the callback calls
 * in calls. The last test sends SetRingtoneService intents for tracks it cannot obtain and checks
 * for an ERROR broadcast and an unset alarm sound.
 */
package com.galrimex.lagu.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The rules under track info and ringtones: reading a stream's status page, and SetRingtoneService's failures. */
@RunWith(RobolectricTestRunner.class)
public class InfoRulesTest {
    /**
     * Created and started before each test and stopped after it, so each test gets a fresh server
     * on a new port.
     */
    private HttpServer server;
    private String type;
    private int status;
    private String page;
    /**
     * Log of callback calls in the order they arrive. fetch clears it, so each assertion sees only
     * the latest fetch.
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the real port back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html has a handler, but fetch passes /stream/live. The parsing test therefore
        // passes only if the task asks for /7.html on the stream's host. Any other path gets the
        // server's default 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is the body's byte count in UTF-8, not its character count.
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            // Closing the body stream ends the exchange, and the client then gets its response.
            out.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private TrackResult fetch(String type, int status, String page) {
        this.type = type;
        this.status = status;
        this.page = page;
        calls.clear();
        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Callback() {
            @Override
            public void onResult(TrackResult result) {
                calls.add("result " + (result != null));
            }

            @Override
            public void onError(String url, int code) {
                calls.add("error " + url + " " + code);
            }
        });
        // Calling both steps directly skips the AsyncTask executor, so the result and the
        // callbacks are ready when fetch returns.
        TrackResult result = task.doInBackground(url("/stream/live"));
        task.onPostExecute(result);
        return result;
    }

    @Test
    public void statusPageOfTheStreamsHostIsReadIntoSevenFields() {
        // The body splits on commas into the six numbers 3,1,9,32,2,128 in the order of the fields
        // asserted below. The rest, "Band - Song, live", keeps its own comma as the song title, so
        // the split stops after seven fields.
        TrackResult result = fetch("text/html; charset=ISO-8859-1", 200, "<html><head><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>3,1,9,32,2,128,Band - Song, live</body></html>");
        assertEquals(Arrays.asList("result true"), calls);
        assertEquals(Arrays.asList(3, 1, 9, 32, 2, 128), Arrays.asList(result.currentListeners, result.streamStatus,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
        assertEquals("Band - Song, live", result.getSongTitle());
    }

    @Test
    public void shortOrForeignPageIsReportedWithTheStreamUrlThenNoResult() {
        // Each row gives the content type, the HTTP status, the body and the expected error code.
        // Three fields give -1, seven non-numeric fields give -1, a non-HTML type gives -3 and a
        // 404 gives -2.
        String[][] cases = {
            {"text/html", "200", "<html><body>1,1,2</body></html>", "-1"},
            {"text/html", "200", "<html><body>Welcome, to, our, radio, page, see, you</body></html>", "-1"},
            {"audio/mpeg", "200", "ID3 stream bytes", "-3"},
            {"text/html", "404", "missing", "-2"},
        };
        for (String[] c : cases) {
            assertNull(fetch(c[0], Integer.parseInt(c[1]), c[2]));
            // The error is reported with the stream URL that was passed in, not the status page
            // URL, and onResult(null) follows it.
            assertEquals(Arrays.asList("error " + url("/stream/live") + " " + c[3], "result false"), calls);
        }
    }

    @Test
    public void setRingtoneServiceReportsErrorAndLeavesTheSoundWhenTheTrackCannotBeHad() {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the test media provider, so any media row the service writes lands there
        // rather than nowhere.
        MediaStoreHost.install();
        // A null item, an asset path with no file behind it, and a URL the server has no handler
        // for, so it answers 404.
        AudioItem[] items = {null, new AudioItem("audio/missing.wav", "Missing", "", AudioItem.Source.ASSET),
            new AudioItem(url("/gone.wav"), "Gone", "", AudioItem.Source.URL)};
        for (AudioItem item : items) {
            Intent intent = new Intent(app, SetRingtoneService.class)
                    .putExtra("com.galrimex.lagu.pop.SetRingtoneService.AUDIO_ITEM", item)
                    .putExtra("com.galrimex.lagu.pop.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
            // handleIntent runs the service's work on the test thread before the checks below.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            // Broadcasts pile up across the loop, so only the last one belongs to this item.
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals("com.galrimex.lagu.pop.SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        }
    }
}
