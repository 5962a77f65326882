/*
 * Downloads one URI at a time to a local file on the IntentService worker thread and reports each
 * stage (downloading, progress, downloaded, cancelled, error) as local broadcasts that carry the
 * request intent's extras. Cancel requests are handled in onStartCommand on the main thread. A
 * cancel for the current URI, or with no URI, raises the cancelled flags that the worker and the
 * progress callback read. A cancel for any other URI is parked in queuedCancels until that URI's
 * request is handled. Timestamps keep an older cancel from stopping a newer request, and the
 * volatile fields are what the two threads share.
 */
package com.ixlerel.dev17782.app715443;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {
    /**
     * URI of the request being handled; onStartCommand compares cancel requests against it from
     * the main thread.
     */
    private volatile String fromUri;
    /**
     * Set in onCreate, so every broadcast depends on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Raised by onStartCommand or onDestroy and cleared at the start of each request;
     * onHandleIntent reads it both before and after the transfer.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp extra of the current request; 0 (extra absent) turns the age comparison off.
     */
    private volatile long requestTimestamp;
    /** Cancel timestamps of queued downloads, by URI; each is dropped when its turn comes. */
    private final Map<String, Long> queuedCancels = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Callback of the current transfer; it is kept in a field so onStartCommand and onDestroy can
     * set its own cancelled flag.
     */
    volatile DownloadProgress progressListener;

    @Override
    public void onDestroy() {
        // Raises both flags so the transfer in progress sees the cancel through the callback as
        // well as through the service.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the cancel handling and is passed straight to super.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // a cancel request older than the current download is ignored
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A 0 on either side skips the check; e.g. a cancel stamped 1000 against a request
                // stamped 1500 is too old, fails this test and falls to the queue branch below.
                boolean timestampOk = (timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp);
                // A null URI cancels whatever is running, and an empty one matches nothing.
                // Because && binds tighter than ||, the URI match and the timestamp test apply
                // only when uri is non-null.
                if (uri == null || uri.length() > 0 && uri.equals(fromUri) && timestampOk) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                } else if (uri.length() > 0) {
                    // Covers other URIs and stale cancels for the current one; put replaces any
                    // earlier parked cancel for the same URI.
                    queuedCancels.put(uri, timestamp);
                }
            }
        }
        // super still queues the intent, so every command, cancel or not, reaches onHandleIntent
        // in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is queued only to keep the start ids.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Reset per request so that a cancel aimed at the previous download does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // remove consumes the parked cancel, so it can affect at most one request for that URI.
        // The same timestamp rule as in onStartCommand decides whether it hits this request; e.g.
        // a cancel stamped 2000 stops a request stamped 1800.
        Long cancelledAt = queuedCancels.remove(fromUri);
        if (cancelledAt != null && (cancelledAt == 0 || requestTimestamp == 0 || cancelledAt >= requestTimestamp))
            cancelled = true;
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing source or target ends the request with an error broadcast before any network
        // use.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A cancel that is already pending skips the transfer entirely.
        File file = cancelled ? null : downloadFile(fromUri, toPath, accept, unacceptable, overwrite, intent);

        // Checked again after the transfer, so a cancel that arrives mid-download is reported as
        // cancelled even if a file came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file at this point means downloadFile already broadcast an error.
        if (file != null) {
            String filePath = file.getAbsolutePath();
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction(BROADCAST_ACTION_DOWNLOADED);
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                intentBroadcast.putExtras(intent.getExtras());
            }
            intentBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
            // The resolved absolute path overrides the copied TO_PATH extra, which matters when
            // the request named a directory.
            intentBroadcast.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(intentBroadcast);
        }
    }

    /**
     * Resolves the target file and holds a WiFi lock while the response is written to it. It
     * returns the file, or returns null after broadcasting an error when an IOException occurs.
     */
    private File downloadFile(String fromUri, String toPath, String accept,
            Collection<String> unacceptable, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // For a directory target the name is guessed from the URI; e.g. a URI ending in
            // /docs/report.pdf gives report.pdf inside that directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // check whether the target file already exists
        if (!overwrite && toFile.exists()) {
            // An existing file is returned without network access, and onHandleIntent then reports
            // it as downloaded.
            return toFile;
        }
        String toPathFinal = toFile.getAbsolutePath();
        // acquire WiFi Lock
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wlock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wlock != null) {
                // With reference counting off, the single release in finally frees the lock
                // whatever happened before.
                wlock.setReferenceCounted(false);
                try {
                    wlock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A refused acquire is only logged, and the download continues without the
                    // lock.
                    e.printStackTrace();
                }
            }
            // broadcast DOWNLOADING operation
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPathFinal);
            // Sent before connecting, so listeners see the resolved target path before any
            // progress broadcast.
            broadcastManager.sendBroadcast(intent);
            // download the file
            progressListener = new DownloadProgress(fromUri, new Intent(originalIntent));
            DownloadProgress listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloadHelper.openConnection(fromUri, accept, null, 30000, 60000);
            // When openConnection returns null nothing is written, and toFile is still returned.
            if (connection != null) {
                if (unacceptable != null && HttpDownloadHelper.hasUnacceptableContentType(connection, unacceptable)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so an unacceptable content type
                    // takes the error-broadcast path below.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloadHelper.downloadToFile(connection, toFile, listener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // release WiFi Lock
            if (wlock != null && wlock.isHeld()) {
                wlock.release();
            }
        }
        return toFile;
    }

    /**
     * Copies the request's extras and then sets FROM_URI, so listeners can match the cancel to
     * their request.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds the error broadcast the same way, adding the message; for an IOException this is the
     * exception's message, which may be null.
     */
    private void broadcastError(String fromUri, String errorMsg, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback given to HttpDownloadHelper: it receives the total size, sizes the buffer from it
     * and turns each progress report into a broadcast. Its own cancelled flag is set from the
     * service and returned from onProgress.
     */
    final class DownloadProgress implements HttpDownloadHelper.DownloadCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgress(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% (of total file size) or 2 MB (whichever is larger)
            int size = (int) (totalBytes * .05);  // 5 % (of total file size)
            // E.g. a 100 MB file gives a 5 MB buffer, while anything up to 40 MB, or a total of 0
            // before setTotalBytes, gets the 2 MB floor.
            return Math.max(size, 2 * 1024 * 1024); // 2 MB
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress broadcasts are sent once a cancel has been flagged.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returns true once a cancel has been flagged, which is how the helper sees it.
            return cancelled;
        }
    }

    /**
     * Command action; FROM_URI picks the download to stop (null means the current one) and
     * TIMESTAMP may be added.
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev17782.app715443.FileDownloader.action.CANCEL";

    /**
     * Compared between a request and a cancel; a cancel counts only if its stamp is not older, and
     * 0 or absence disables the comparison.
     */
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev17782.app715443.extra.TIMESTAMP";

    public static final String EXTRA_FROM_URI = "com.ixlerel.dev17782.app715443.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev17782.app715443.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev17782.app715443.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev17782.app715443.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev17782.app715443.extra.OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev17782.app715443.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev17782.app715443.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev17782.app715443.extra.ERROR_MESSAGE";

    /**
     * Local broadcast actions; each broadcast carries the request's extras plus FROM_URI.
     */
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.ixlerel.dev17782.app715443.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.ixlerel.dev17782.app715443.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.ixlerel.dev17782.app715443.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.ixlerel.dev17782.app715443.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PROGRESS = "com.ixlerel.dev17782.app715443.FileDownloader.broadcast.PROGRESS";
}
