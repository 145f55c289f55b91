/*
 * An IntentService that downloads one URL per queued intent into a file on its worker thread,
 * using HttpTransfer, and reports each stage through local broadcasts that repeat the request's
 * extras. onStartCommand runs on the main thread before an intent is queued, so it handles cancel
 * intents at once: it sets the volatile cancelled flags shared with the worker thread and stops
 * the service. fromUri and timestamp record the running request so that a cancel can be matched to
 * it. ProgressReporter is the listener HttpTransfer calls during the copy. onCreate must run first
 * because every broadcast uses broadcastManager.
 */
package com.mivorio.dev455392.app1067059;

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
import java.util.Collection;

public class FileDownloader extends IntentService {
    static final String BROADCAST_PROGRESS = "com.mivorio.dev455392.app1067059.FileDownloader.broadcast.PROGRESS";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app1067059.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app1067059.extra.TOTAL_BYTES";

    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app1067059.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app1067059.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app1067059.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev455392.app1067059.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app1067059.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app1067059.extra.TO_PATH";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app1067059.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app1067059.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app1067059.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app1067059.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app1067059.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app1067059.extra.TIMESTAMP";
    /**
     * The main thread sets this in a cancel or in onDestroy, and the worker thread reads it after
     * downloadFile returns; volatile makes that write visible across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * Written for each request in onHandleIntent and read in onStartCommand to decide whether a
     * cancel targets the running download.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Assigned in onCreate; no broadcast helper works before then.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; it also reaches this queue and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields rather than locals so that a cancel arriving on the main thread can
        // compare against the request being served.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the returned file, so a download cancelled mid-transfer is reported
            // as cancelled even if downloadFile still returns a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                broadcastDownloaded(intent, fromUri, toFile.getAbsolutePath());
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Download a file, broadcasting its progress.
     *
     * @param fromUri                the URI to retrieve it from
     * @param toPath                 the path to store it in
     * @return the downloaded file, or null if the download failed
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMIMETypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // Thrown before the try block, so it is not turned into an error broadcast and
                // leaves onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // With overwrite off, an existing file is returned without any request, and the caller
        // reports it as downloaded.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock however
                // acquire behaved.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPathFilled = toFile.getAbsolutePath();
            // Sent with the resolved absolute path before any connection is made.
            broadcastDownloading(intent, fromUri, toPathFilled);

            // Stored in a field so that onStartCommand and onDestroy can flag it. The copied
            // intent lets each progress broadcast carry the request's extras.
            downloadTask = new ProgressReporter(fromUri, new Intent(intent));
            ProgressReporter listener = downloadTask;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpTransfer.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // catch below as an error broadcast carrying this message.
                if (unacceptableMIMETypes != null && HttpTransfer.hasUnacceptableContentType(connection, unacceptableMIMETypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpTransfer.download(connection, toFile, listener);
            }
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // The error message is the exception's own message, and the method then returns null.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    private void broadcastDownloading(Intent relayIntent, String fromUri, String toPathFilled) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (relayIntent != null) {
            // Relayed extras go in first, so the from and to values put next override any
            // same-named keys.
            intent.putExtras(relayIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPathFilled);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(Intent relayIntent, String fromUri, String toPathFilled) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (relayIntent != null) {
            intent.putExtras(relayIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPathFilled);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent relayIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel intent may carry no extras, so they are copied only when present.
        if (relayIntent != null && relayIntent.getExtras() != null) {
            intent.putExtras(relayIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent relayIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (relayIntent != null) {
            intent.putExtras(relayIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running transfer so that the worker stops reporting
        // progress once the service is destroyed.
        cancelled = true;
        if (downloadTask != null) {
            downloadTask.cancelled = true;
        }
        super.onDestroy();
    }

    volatile ProgressReporter downloadTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is stale when it is older than the running request. For example,
                // running at 1000 and cancel at 900 gives false, while a zero on either side skips
                // the check.
                final boolean timestampOK = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running. An empty one cancels nothing. Any other
                // URI must equal the current request's URI.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                    cancelled = true;
                    if (downloadTask != null) {
                        downloadTask.cancelled = true;
                    }
                    // Reports the running request's URI, not the one in the cancel intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, still reaches the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }

    ////////// ProgressReporter //////////
    final class ProgressReporter implements HttpTransfer.TransferListener {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            requestIntent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast. The flag is returned to
            // HttpTransfer on each call.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total, but at least 2097152 bytes. For example, 100,000,000
            // bytes gives 5,000,000, while 10,000,000 gives 500,000 and is raised to 2097152. It
            // is also 2097152 before setTotalBytes is called.
            return (int) Math.max(totalBytes * 0.05, 2097152);
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }
    }

    /**
     * Progress broadcasts carry the request's extras plus the byte counts so far and in total.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent relayIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (relayIntent != null) {
            intent.putExtras(relayIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
