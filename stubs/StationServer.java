/*
 * Serves files, an endless stream and a status line from one loopback port. The stream connections
 * it tracks feed the counts in the status line, and stop() clears them for the next start().
 */
package com.ixlerel.dev17782.app715443;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app's outside hosts: the podcast host, the website and a SHOUTcast v1 radio station, on one
 * port of this machine. A plain Java program: run it with {@code java stubs/StationServer.java [port]} (default
 * 8099) from the project root; tests start it in-process with {@link #start(int)}.
 * <ul>
 * <li>{@code /<path>}: the file {@code stubs/www/<path>} (podcast feeds, their audio, the web page, the station's
 * .pls and .m3u playlists).</li>
 * <li>{@code /stream}: the station's endless audio stream, with its ICY headers.</li>
 * <li>{@code /7.html}: the station's status line
 * {@code current,status,peak,max,unique,bitrate,song title}, computed from the open stream connections.</li>
 * </ul>
 */
public class StationServer {
    /**
     * This is only reported in the status line: unlike a real station, no stream request is
     * refused once this many are listening.
     */
    static final int MAX_LISTENERS = 100;
    static final int BITRATE = 128;
    static final String[] SONGS = {"Test Band - Morning Tune", "Test Band - Noon Tune", "Test Band - Evening Tune"};
    static final long SONG_MILLIS = 60_000;

    private static ServerSocket server;
    private static Thread accepter;
    private static final Set<Socket> listeners = new HashSet<>();
    private static final Set<String> uniqueListeners = new HashSet<>();
    private static int peakListeners;
    private static long startedAt;

    public static void main(String[] args) throws IOException, InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Station server on http://localhost:" + server.getLocalPort() + "/");
        Thread.currentThread().join();
    }

    /** Starts serving on the port, on a background thread. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startedAt = System.currentTimeMillis();
        final ServerSocket socket = server;
        accepter = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread worker = new Thread(() -> serve(client));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "StationServer");
        accepter.setDaemon(true);
        accepter.start();
    }

    /** Stops serving and closes every open stream; the port is free when it returns. */
    public static synchronized void stop() throws IOException {
        if (server == null) {
            return;
        }
        server.close();
        server = null;
        try {
            accepter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (listeners) {
            for (Socket s : listeners) {
                s.close();
            }
            listeners.clear();
            uniqueListeners.clear();
            peakListeners = 0;
        }
    }

    private static void serve(Socket client) {
        try (Socket s = client) {
            String request = readHead(s.getInputStream());
            String[] parts = request.split(" ");
            if (parts.length < 2) {
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            boolean head = parts[0].equals("HEAD");
            OutputStream out = s.getOutputStream();
            if (path.equals("/stream") || path.equals("/;")) {
                stream(s, out);
            } else if (path.equals("/7.html")) {
                String body = "<html><body>" + statusLine() + "</body></html>";
                respond(out, "200 OK", "text/html", body.getBytes(StandardCharsets.UTF_8), head);
            } else {
                File file = new File(new File(System.getProperty("stubs.dir", "stubs"), "www"), path);
                if (path.contains("..") || !file.isFile()) {
                    respond(out, "404 Not Found", "text/html", "<html><body>Not found</body></html>"
                            .getBytes(StandardCharsets.UTF_8), head);
                } else {
                    respond(out, "200 OK", contentType(file.getName()), Files.readAllBytes(file.toPath()), head);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The SHOUTcast v1 status line: current,status,peak,max,unique,bitrate,song title. */
    static String statusLine() {
        synchronized (listeners) {
            // The title cycles by the clock rather than coming from a source: 130 s after start,
            // 130000/60000 = 2, so the third song plays.
            int song = (int) ((System.currentTimeMillis() - startedAt) / SONG_MILLIS % SONGS.length);
            return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + BITRATE + "," + SONGS[song];
        }
    }

    private static void stream(Socket s, OutputStream out) throws IOException {
        synchronized (listeners) {
            listeners.add(s);
            uniqueListeners.add(s.getInetAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // Unlike a real SHOUTcast v1 server, which answers ICY 200 OK, this sends HTTP/1.0 and
            // ignores Icy-MetaData, so no inline titles are ever sent.
            out.write(("HTTP/1.0 200 OK\r\nicy-name:Test Station\r\nicy-br:" + BITRATE
                    + "\r\nContent-Type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // 1600 zero bytes every 100 ms makes 16000 bytes a second, the 128 kbit/s pace, but it
            // is not encoded audio.
            byte[] silence = new byte[BITRATE * 1000 / 8 / 10];
            while (!s.isClosed()) {
                out.write(silence);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(s);
            }
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, boolean head)
            throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        int end = head.indexOf("\r\n");
        return end < 0 ? head.toString() : head.substring(0, end);
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        return "application/octet-stream";
    }
}
