package com.valdaZa;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads one file per request, one request at a time, and reports DOWNLOADING, PROGRESS and
// DOWNLOADED, or CANCELLED or ERROR, as local broadcasts that carry the request's extras.


public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.valdaZa.FileDownloader.action.CANCEL";
    private static final String BROADCAST     = "com.valdaZa.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI  = "com.valdaZa.extra.FROM_URI";
    private static final String EXTRA_TO_PATH   = "com.valdaZa.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.valdaZa.extra.TIMESTAMP";

    private static final int TIMEOUT_MS = 30000;
    // PROGRESS goes out after each step of this many bytes, and at the end
    private static final long PROGRESS_STEP = 64 * 1024;

    // Cancel requests by source URI, with the time each was made
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here, on the main thread, so that it reaches a download running on
        // the worker thread; the intent is still queued and matches nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null)
                cancels.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel made after the download was requested applies to it.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;

        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath  = request.getStringExtra(EXTRA_TO_PATH);
        // The file is written beside its final path and moved there once complete
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (isCancelled(request)) {
                send(BROADCAST + "CANCELLED", request);
                return;
            }

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = request.getStringExtra("com.valdaZa.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.valdaZa.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null &&
                unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + contentType);

            long totalBytes = connection.getContentLengthLong();
            send(BROADCAST + "DOWNLOADING", request);

            long progressBytes = 0;
            long reportedBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled(request)) break;
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    if (progressBytes - reportedBytes >= PROGRESS_STEP) {
                        sendProgress(request, progressBytes, totalBytes);
                        reportedBytes = progressBytes;
                    }
                }
            }
            if (isCancelled(request)) {
                partFile.delete();
                send(BROADCAST + "CANCELLED", request);
                return;
            }
            if (progressBytes != reportedBytes)
                sendProgress(request, progressBytes, totalBytes);

            if (!partFile.renameTo(new File(toPath)))
                throw new IOException("Unable to write " + toPath);
            send(BROADCAST + "DOWNLOADED", request);

        } catch (Exception e) {
            partFile.delete();
            Intent broadcast = new Intent(BROADCAST + "ERROR");
            broadcast.putExtra("com.valdaZa.extra.ERROR_MESSAGE",
                               (e.getMessage() != null) ? e.getMessage() : e.toString());
            send(broadcast, request);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        Intent broadcast = new Intent(BROADCAST + "PROGRESS");
        broadcast.putExtra("com.valdaZa.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.valdaZa.extra.TOTAL_BYTES", totalBytes);
        send(broadcast, request);
    }

    private void send(String action, Intent request) {
        send(new Intent(action), request);
    }

    // The request's extras go with every broadcast, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
    // AUTOPLAY and AUTOPLAY_INTENT are echoed
    private void send(Intent broadcast, Intent request) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
