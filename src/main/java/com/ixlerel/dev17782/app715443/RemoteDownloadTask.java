/*
 * doInBackground derives the status page URL from the stream URL, fetches the page and parses it
 * with parseStatusLine. Each failure is recorded by fail in errorCode and errorHtml, and
 * onPostExecute reads these after the background step. With a TrackLookupCallback, the result or
 * the recorded failure goes to that callback. Without one, MetadataTask's own onPostExecute
 * handles the result.
 */
package com.ixlerel.dev17782.app715443;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the statistics of a SHOUTcast v1 station. Given the stream URL it fetches
 * scheme://host:port/7.html of that server, whose body is the line
 * current,status,peak,max,unique,bitrate,song title.
 * When that fails a TrackLookupCallback gets onError with one of the ERROR_ codes: for -1 and -3 a
 * page came back and is handed over, for -2 there is none. An AudioTaskCallback gets
 * onShowErrorDialog.
 */
public class RemoteDownloadTask extends MetadataTask<String> {
    /** The page is not a status line. */
    static final int ERROR_NOT_STATUS_LINE = -1;
    /** No page: bad URL or network error. */
    static final int ERROR_NO_RESPONSE = -2;
    /** The server answered with an HTTP error page. */
    static final int ERROR_HTTP_STATUS = -3;

    /** Lookup result with the reason of a failure and the page that came back. */
    public interface TrackLookupCallback {
        void onTrackFound(TrackInfo trackInfo);

        void onError(String html, int errorCode);
    }

    /**
     * Null when the task is built with an AudioTaskCallback, and onPostExecute chooses its path on
     * that.
     */
    private TrackLookupCallback lookupCallback;
    private int errorCode;
    private String errorHtml;

    public RemoteDownloadTask(AudioTaskCallback<TrackInfo> callback) {
        super(callback);
    }

    public RemoteDownloadTask(TrackLookupCallback lookupCallback) {
        super(null);
        this.lookupCallback = lookupCallback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String html;
        try {
            URL stream = new URL(uris[0]);
            // Keeps the scheme, host and port and drops the stream's path and query. A stream on
            // port 8000 at /live gives /7.html on port 8000. A URL with no port has port -1, which
            // URL takes as the scheme's default.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                // SHOUTcast v1 serves its pages only to browsers; other clients get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Timeouts are in milliseconds: 10 s to connect and 15 s per read. Hitting either
                // throws an IOException and ends in ERROR_NO_RESPONSE.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // The error body can be absent, and read turns a null stream into "".
                    return fail(ERROR_HTTP_STATUS, read(connection.getErrorStream()));
                }
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w("RemoteDownloadTask", "No status page for " + uris[0], e);
            return fail(ERROR_NO_RESPONSE, null);
        }
        TrackInfo info = parseStatusLine(html);
        // Every null returned by this method goes through fail, so onPostExecute can rely on
        // errorCode and errorHtml whenever the result is null.
        return info != null ? info : fail(ERROR_NOT_STATUS_LINE, html);
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        if (lookupCallback == null) {
            super.onPostExecute(result);
        } else if (result != null) {
            lookupCallback.onTrackFound(result);
        } else {
            lookupCallback.onError(errorHtml, errorCode);
        }
    }

    private TrackInfo fail(int code, String html) {
        errorCode = code;
        errorHtml = html;
        return null;
    }

    /** The status line in the page's body, or null when it is not one. */
    static TrackInfo parseStatusLine(String html) {
        String body = html;
        String lower = html.toLowerCase(Locale.US);
        // The search runs in the lowered copy so that <BODY> matches too, but the cut is taken
        // from the original to keep the title's case. Without a body tag the whole page is used.
        int start = lower.indexOf("<body");
        if (start >= 0) {
            // If "<body" has no '>' after it, indexOf gives -1, so start becomes 0 and the cut
            // begins at the start of the page.
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body>", start);
            body = html.substring(start, end >= 0 ? end : html.length());
        }
        // Tags are stripped before the split, and the limit of 7 keeps commas inside the title.
        // "12,1,40,100,9,128,Band, Live" yields six numbers and the title "Band, Live". Fewer than
        // six commas yields fewer fields, and the method returns null.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is buffered and decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
