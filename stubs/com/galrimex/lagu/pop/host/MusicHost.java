package com.galrimex.lagu.pop.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the music host that the screens' track arrays point at (http://localhost:PORT/...).
 * Serves the files of a folder (stubs/music: audio files and M3U playlists) over HTTP, and, like a
 * SHOUTcast server, the status page /7.html of its live stream (the *radio* files): listeners,
 * status, peak, max, unique listeners, bitrate, song title. The port is the system property
 * musichost.port (default 8370, the port the arrays name); tests may listen elsewhere and reach it as a proxy,
 * which serves the path of the absolute URL it is asked for.
 * Run alone: java -cp target/classes com.galrimex.lagu.pop.host.MusicHost [folder]
 */
public final class MusicHost implements HttpHandler {
    public static final int DEFAULT_PORT = 8370;
    private static final int MAX_LISTENERS = 32;
    private final File root;
    private final HttpServer server;
    private final Set<String> listenerAddresses = new HashSet<String>();
    private int streamRequests;
    private int peakListeners;
    private String songTitle = "";

    private MusicHost(File root, HttpServer server) {
        this.root = root;
        this.server = server;
    }

    public static int port() {
        return Integer.getInteger("musichost.port", DEFAULT_PORT);
    }

    /** Starts serving root on the given port (0: any free port). */
    public static MusicHost start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 16);
        MusicHost host = new MusicHost(root, server);
        server.createContext("/", host);
        server.start();
        return host;
    }

    /** The port it listens on. */
    public int listeningPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        int status = 200;
        File file = new File(root, path).getCanonicalFile();
        if (path.equals("/7.html")) {
            body = statusPage().getBytes("UTF-8");
            type = "text/html";
        } else if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath())) {
            body = Files.readAllBytes(file.toPath());
            type = path.endsWith(".m3u") ? "audio/x-mpegurl" : path.endsWith(".wav") ? "audio/wav"
                    : path.endsWith(".html") ? "text/html" : "application/octet-stream";
            if (file.getName().startsWith("radio")) {
                countListener(exchange, path);
            }
        } else {
            body = ("Not found: " + path).getBytes("UTF-8");
            type = "text/plain";
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized void countListener(HttpExchange exchange, String path) {
        streamRequests++;
        peakListeners = Math.max(peakListeners, streamRequests);
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        songTitle = path;
    }

    private synchronized String statusPage() {
        int bitrate = 64; // the radio files: 8 kHz, 8 bit, mono
        return "<html><body>" + streamRequests + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + listenerAddresses.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/music"), port());
        System.out.println("Music host on http://localhost:" + port() + "/ (Ctrl-C stops)");
        Thread.currentThread().join();
    }
}
