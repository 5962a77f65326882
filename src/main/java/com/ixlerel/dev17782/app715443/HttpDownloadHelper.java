/*
 * Fetches a URL over HTTP or HTTPS and saves the body to a file, all on the calling thread.
 * openConnection follows redirects and turns error statuses into exceptions.
 * hasUnacceptableContentType lets the caller reject a response by its media type. downloadToFile
 * then streams the body, reports length and progress to a DownloadCallback that can stop it, and
 * disconnects when done.
 */
package com.ixlerel.dev17782.app715443;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP(S) downloads for FileDownloader, on the caller's thread.
 */
final class HttpDownloadHelper {

    /**
     * Told the length first, then the bytes received so far about every getBufferSize() bytes
     * and at the end; onProgress returning true stops the download.
     */
    interface DownloadCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    private HttpDownloadHelper() {
    }

    /**
     * Connects and reads the response head, following redirects (also between http and https).
     * An HTTP error status throws: FileNotFoundException for 404 and 410, IOException otherwise.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout,
            int readTimeout) throws IOException {
        URL location = new URL(url);
        // Each pass sends one request. A 3xx with a Location header loops to the resolved address
        // up to MAX_REDIRECTS times; after that the 3xx response itself is returned.
        for (int redirects = 0; ; redirects++) {
            URLConnection c = location.openConnection();
            if (!(c instanceof HttpURLConnection))
                throw new IOException("Not an HTTP URL: " + url);
            HttpURLConnection connection = (HttpURLConnection) c;
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);
            // getResponseCode sends the request and reads the status, so the timeouts and headers
            // must be set before it.
            int code = connection.getResponseCode();
            String next = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && next != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                // Location may be relative and is resolved against the address just requested.
                location = new URL(location, next);
            } else if (code >= 400) {
                connection.disconnect();
                if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
                    throw new FileNotFoundException(url);
                throw new IOException("HTTP " + code + ": " + url);
            } else {
                return connection;
            }
        }
    }

    /**
     * True when the response's content type (without parameters) is one of the given types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        if (type == null)
            return false;
        int semicolon = type.indexOf(';');
        if (semicolon >= 0)
            type = type.substring(0, semicolon);
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; the listed types are lower-cased
        // too, so matching ignores case.
        type = type.trim().toLowerCase(Locale.US);
        for (String u : unacceptable) {
            if (type.equals(u.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to a ".part" file beside the target and renames it to the target
     * once complete; a stopped or failed download leaves neither. Disconnects in every case.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            // -1 stands for an unknown length, from a missing or non-numeric Content-Length.
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    // unknown length
                }
            }
            callback.setTotalBytes(total);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    // Reports only after at least getBufferSize() new bytes; with full 8192-byte
                    // reads and a size of 65536, every eighth read reports. Returning from here
                    // still runs both finally blocks, so the streams close and the part file is
                    // deleted.
                    if (received - reported >= callback.getBufferSize()) {
                        reported = received;
                        if (callback.onProgress(received))
                            return;
                    }
                }
                // A last report with the final count, which lets the callback stop even a fully
                // read download before the rename.
                if (callback.onProgress(received))
                    return;
            } finally {
                out.close();
                in.close();
            }
            // The target is written only through this rename, so it never holds a partial body
            // from this method.
            complete = part.renameTo(file);
            if (!complete)
                throw new IOException("Unable to write " + file);
        } finally {
            // Covers a stop, a thrown read or write error and a failed rename alike.
            if (!complete)
                part.delete();
            connection.disconnect();
        }
    }
}
