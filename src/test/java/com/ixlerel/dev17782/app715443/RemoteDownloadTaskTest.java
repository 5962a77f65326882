/*
 * Checks how RemoteDownloadTask turns a station's /7.html status page into a TrackInfo or an error
 * callback. The first test starts StationServer on port 8099, keeps one listener open on its
 * stream and checks the parsed fields. The second serves its own /7.html from a JDK HttpServer.
 * That server's status code and body come from a mutable two-element array, so one server yields
 * both a page without a status line and an HTTP error page, and is then stopped. Every lookup goes
 * through await, which pumps the Robolectric main looper until the callback has stored a non-null
 * value.
 */
package com.ixlerel.dev17782.app715443;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station's /7.html status line as RemoteDownloadTask reads it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDownloadTaskTest {
    /**
     * Server for the error-page test; tearDown stops it only if the test has not already stopped
     * it and set the field to null.
     */
    private HttpServer badStation;

    @After
    public void tearDown() throws Exception {
        StationServer.stop();
        if (badStation != null) {
            badStation.stop(0);
        }
    }

    @Test
    public void statusLineOfTheStreamsServerGivesItsFields() throws Exception {
        StationServer.stop();
        StationServer.start(8099);
        // one listener on the stream
        InputStream stream = new URL("http://localhost:8099/stream").openStream();
        try {
            // Reading one byte forces the connection to be made, so the listener exists before the
            // task asks for the status; the assertions below expect exactly one.
            stream.read();
            AtomicReference<Object> result = new AtomicReference<>();
            // The task gets the stream URL, not the status page; the second test serves nothing
            // but /7.html and still gets answers, so the task builds the page address from the
            // stream's host and port.
            new RemoteDownloadTask(result::set).execute("http://localhost:8099/stream");
            TrackInfo info = (TrackInfo) await(result);

            // With the single open listener, the current, peak and unique counts are all 1.
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.serverStatus);
            assertEquals(1, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            // Only the prefix of the song title is fixed; the actual title is passed as the
            // failure message.
            assertTrue(info.getSongTitle(), info.getSongTitle().startsWith("Test Band - "));
        } finally {
            stream.close();
        }
    }

    @Test
    public void pagesThatAreNoStatusLineGiveTheErrorCodeAndThePage() throws Exception {
        // reply[0] is the HTTP status and reply[1] the body; the handler reads both on every
        // request, so later requests get new replies without restarting the server.
        final String[] reply = {"200", "<html><body>Welcome to the station</body></html>"};
        // Port 0 makes the system pick a free port, which is read back for the URL below.
        badStation = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        badStation.createContext("/7.html", exchange -> {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            // The length is sent as a fixed content length and the body is written even for 404,
            // so the task can hand the error page's text to onError.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        badStation.start();
        String url = "http://localhost:" + badStation.getAddress().getPort() + "/stream";

        // a page, but no status line in it
        assertEquals(-1 + " " + reply[1], lookUpError(url));
        // an HTTP error page
        reply[0] = "404";
        reply[1] = "<html><body>Not found</body></html>";
        assertEquals(-3 + " " + reply[1], lookUpError(url));
        // no server: no page
        badStation.stop(0);
        badStation = null;
        // With nothing listening there is no page: the code is -2 and the html is null, which
        // string concatenation renders as "null".
        assertEquals(-2 + " null", lookUpError(url));

        // the screens' task callback gets no info
        AtomicReference<Object> result = new AtomicReference<>();
        // A lambda only implements onTrackFound; the expected "no info" shows that a failed lookup
        // still reaches it, with a null TrackInfo.
        new RemoteDownloadTask((TrackInfo info) -> result.set(info == null ? "no info" : info))
                .execute(url);
        assertEquals("no info", await(result));
    }

    /**
     * Stores either the TrackInfo or "code html" from onError; if a track is found, the String
     * cast on return throws and the test fails.
     */
    private static String lookUpError(String url) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        new RemoteDownloadTask(new RemoteDownloadTask.TrackLookupCallback() {
            @Override
            public void onTrackFound(TrackInfo trackInfo) {
                result.set(trackInfo);
            }

            @Override
            public void onError(String html, int errorCode) {
                result.set(errorCode + " " + html);
            }
        }).execute(url);
        return (String) await(result);
    }

    /** Runs the main looper until the task has called back. */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        // 20 second deadline; the loop ends as soon as the callback has stored something.
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // The task's result is delivered on the main looper, so idling it runs the callback;
            // the sleep gives the background thread time to fetch the page.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Still null after the deadline means no callback ever came.
        assertTrue("no callback", result.get() != null);
        return result.get();
    }
}
