/*
 * Runs HTTP downloads on the IntentService worker thread, one queued request after another. Each
 * step is reported as a local broadcast named BROADCAST_PREFIX plus the step, with the request's
 * extras copied onto it. onHandleIntent drives each request: CANCELLED if the URI was cancelled
 * before its turn, otherwise DOWNLOADING, then the body is streamed into TO_PATH, then DOWNLOADED,
 * CANCELLED or ERROR. cancelledUris is the only state shared between threads: onStartCommand marks
 * a URI on the main thread, and the read loop checks the mark before every read.
 */
package com.bravotra.aasongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.bravotra.aasongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.bravotra.aasongs.FileDownloader.broadcast.";
    /** A read waits this long at most before the download looks for a CANCEL again. */
    private static final int CANCEL_CHECK_MILLIS = 5000;

    /**
     * URIs whose download is to stop. CANCEL adds its URI at once on the main thread; the CANCEL
     * intent itself is queued after the download it names and clears the URI when it is handled.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, because queued it would only run after the
        // download that it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra("com.bravotra.aasongs.extra.FROM_URI"));
        }
        // The CANCEL is still queued; without it the URI would never leave cancelledUris, and
        // every later request for it would be answered CANCELLED.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.bravotra.aasongs.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }
        // A request queued behind its own CANCEL runs normally, because that CANCEL clears the
        // mark first. For example, with download A, cancel A, download A: the first is stopped or
        // skipped, the CANCEL clears the mark, and the second is fetched.
        if (cancelledUris.contains(fromUri)) {
            reply("CANCELLED", intent, null);
            return;
        }
        File file = new File(intent.getStringExtra("com.bravotra.aasongs.extra.TO_PATH"));
        reply("DOWNLOADING", intent, null);
        try {
            download(intent, fromUri, file);
            reply("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // The partial file is removed, so a failed or cancelled download leaves nothing at
            // TO_PATH.
            file.delete();
            // Any IOException that ends a cancelled download is reported as CANCELLED, whether it
            // is the loop's own or a network error that came after the mark.
            if (cancelledUris.contains(fromUri)) {
                reply("CANCELLED", intent, null);
            } else {
                // Falls back to toString when the exception has no message, so an ERROR reply
                // always carries ERROR_MESSAGE.
                reply("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
    }

    private void download(Intent intent, String fromUri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Only read timeouts are retried, in the loop below; a connect or response timeout ends
        // the request as ERROR unless it was cancelled.
        connection.setConnectTimeout(CANCEL_CHECK_MILLIS);
        connection.setReadTimeout(CANCEL_CHECK_MILLIS);
        try {
            String accept = intent.getStringExtra("com.bravotra.aasongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200 fails, so a 404 ends as ERROR with a message that names the code
            // and the URI.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_http_error, code, fromUri));
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bravotra.aasongs.extra.UNACCEPTABLE_MIME_TYPES");
            // The header and the list are both optional; without either, any type is accepted.
            // List entries must be lowercase to match: "Text/HTML; charset=utf-8" becomes
            // "text/html" and is refused when the list holds "text/html".
            if (contentType != null && unacceptable != null) {
                // The parameters after ';', such as charset, are not part of the type.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mimeType)) {
                    throw new IOException(getString(R.string.download_unacceptable_type, mimeType, fromUri));
                }
            }
            // getContentLength gives -1 when the length is unknown, and that value goes out
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                long progress = 0;
                // count starts at 0 only so the loop is entered; read returns -1 at the end of the
                // body, and that ends the loop.
                for (int count = 0; count >= 0; ) {
                    if (cancelledUris.contains(fromUri)) {
                        throw new IOException("Cancelled");
                    }
                    try {
                        // After a timeout, count keeps its last value, which is never negative, so
                        // the loop goes back round to the cancel check instead of ending.
                        count = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        // A stalled server: go on waiting unless the download was cancelled.
                        continue;
                    }
                    if (count > 0) {
                        out.write(buffer, 0, count);
                        progress += count;
                        // One PROGRESS broadcast is sent per read, with the running total: reads
                        // of 16384, 16384 and 7232 bytes report 16384, 32768 and 40000.
                        Intent progressIntent = replyIntent("PROGRESS", intent);
                        progressIntent.putExtra("com.bravotra.aasongs.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.bravotra.aasongs.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** A reply carries all of the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY... */
    private Intent replyIntent(String name, Intent request) {
        // putExtras copies every extra of the request onto the reply. Receivers need
        // CATEGORY_DEFAULT in their filter, because every category of an intent must be in the
        // filter for it to match.
        Intent reply = new Intent(BROADCAST_PREFIX + name).putExtras(request);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        return reply;
    }

    private void reply(String name, Intent request, String errorMessage) {
        Intent reply = replyIntent(name, request);
        if (errorMessage != null) {
            reply.putExtra("com.bravotra.aasongs.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(reply);
    }
}
