/*
 * Takes download requests and cancels. A cancel is recorded on the main thread as soon as it
 * arrives, then also queued. Queued requests run one at a time on the worker: skipped if
 * cancelled, reported DOWNLOADED without a request if the file exists and OVERWRITE is false, and
 * otherwise streamed to TO_PATH. During streaming the cancelled set is checked after every read.
 * The worker's pass over the queued cancel clears the mark. Events go out as DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
package com.dalmero.SADSONGoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the IntentService worker
 * thread. Each step goes out as a local broadcast carrying the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.SADSONGoffline.FileDownloader.";
    private static final String EXTRA = "com.example.SADSONGoffline.extra.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /** URIs whose download is to stop */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Set in onCreate, before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel reaches the download the worker is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents, so a cancel seen only in onHandleIntent would arrive after
        // the download it targets had finished; recording it here lets the running loop see it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) cancelled.add(fromUri);
        }
        // The cancel is still queued, so its turn in onHandleIntent clears the mark after every
        // earlier request for that URI.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Example: queue download u, cancel u, download u; the first stops, the cancel clears u,
        // and the last downloads normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before the cancel has ended by now
            cancelled.remove(fromUri);
            return;
        }
        // TO_PATH is required; File(String) throws NullPointerException on null.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (cancelled.contains(fromUri)) {
            // A request queued before its cancel and not yet started is reported without touching
            // the file.
            broadcastManager.sendBroadcast(event("CANCELLED", intent));
            return;
        }
        // an existing file is kept unless the request asks to overwrite it
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // The existing file's content is not checked.
            broadcastManager.sendBroadcast(event("DOWNLOADED", intent));
            return;
        }
        broadcastManager.sendBroadcast(event("DOWNLOADING", intent));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any IOException from here on reaches the catch
            // that deletes TO_PATH, so with OVERWRITE set an earlier file there is deleted as
            // well.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }

            // getContentLength is -1 when the length is unknown, and receivers get that -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read and before writing, so the read chunk is dropped and
                    // at most one buffer passes after a cancel.
                    stopped = cancelled.contains(fromUri);
                    if (stopped) break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    // One broadcast per read; reads may return fewer than 16384 bytes, so the
                    // count of PROGRESS events varies.
                    broadcastManager.sendBroadcast(event("PROGRESS", intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // The streams are already closed here, so the partial file is deleted after closing.
            if (stopped) {
                file.delete();
                broadcastManager.sendBroadcast(event("CANCELLED", intent));
            } else {
                broadcastManager.sendBroadcast(event("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            file.delete();
            // ERROR_MESSAGE may be null if the exception has no message.
            broadcastManager.sendBroadcast(event("ERROR", intent)
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Runs on every path inside the try, including CANCELLED and DOWNLOADED.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * @return broadcast of an event, with the request's extras
     */
    private static Intent event(String name, Intent request) {
        Intent i = new Intent(PREFIX + "broadcast." + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every event carries FROM_URI, TO_PATH and any other extras the caller set, so receivers
        // can tell requests apart.
        i.putExtras(request);
        return i;
    }
}
