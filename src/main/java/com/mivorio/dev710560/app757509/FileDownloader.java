/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a broadcast. onHandleIntent reads the source URI, destination and options from intent extras
 * and hands them to downloadFile, which holds a Wi-Fi lock while HttpUtils fetches and saves the
 * body. DownloadProgressListener broadcasts byte counts during the transfer. onStartCommand runs
 * on the main thread and can raise a cancel flag for the current URI; the volatile cancelled
 * fields carry that flag to the worker, which checks it after downloadFile returns and broadcasts
 * cancellation instead of completion.
 */
package com.mivorio.dev710560.app757509;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by the worker at the start of each request and read on the main thread by
     * onStartCommand to match cancel requests, so it is volatile.
     */
    private volatile String currentUri;
    /**
     * Set by a matching cancel or by onDestroy and never cleared in this class.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download in downloadFile; the cancel paths set its flag directly so the
     * running transfer sees the cancel on its next progress callback.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file when the save finishes or when the file already exists and
     * overwrite is false. Returns null for a null argument or after any IOException, which is also
     * broadcast as an ERROR. Throws IllegalArgumentException when dstPath is a directory and no
     * file name can be derived from the URL.
     */
    private File downloadFile(String spec, String dstPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if ((spec == null) || (dstPath == null)) {
            return null;
        }

        File dst = new File(dstPath);
        // A directory destination gets a file name guessed from the URL, so dstPath "/music" with
        // a spec ending in "/song.mp3" becomes "/music/song.mp3".
        if (dst.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dst = new File(dst, filename);
        }
        if (!overwrite && dst.exists()) {
            return dst;
        }

        // Acquire a wifi lock while downloading.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            // Un-refcount the lock so that a single release call will definitely release it.
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // Some devices throw here; the exception is only logged and the download goes
                    // on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Broadcast intent to signal that the download is starting
            String dstPathAbs = dst.getAbsolutePath();
            Intent startIntent = new Intent();
            startIntent.setAction("com.mivorio.dev710560.app757509.FileDownloader.broadcast.DOWNLOADING");
            startIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", spec);
            // The absolute path is sent so receivers see the resolved file name even when a
            // directory was requested.
            startIntent.putExtra("com.mivorio.dev710560.app757509.extra.TO_PATH", dstPathAbs);
            sendBroadcast(startIntent);

            progressListener = new DownloadProgressListener(spec);
            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            final HttpURLConnection urlConnection = HttpUtils.openConnection(spec,
                    acceptHeader, null, 30000,
                    60000);
            if (urlConnection != null) {
                if (unacceptableMimeTypes != null
                        && HttpUtils.hasUnacceptableContentType(urlConnection, unacceptableMimeTypes)) {
                    urlConnection.disconnect();
                    // FileNotFoundException is an IOException, so a rejected content type takes
                    // the catch below: it is broadcast as an ERROR with this message and the
                    // method returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.saveToFile(urlConnection, dst, progressListener);
            }
            return dst;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(spec, e.getMessage());
        } finally {
            // The finally block also runs when an IllegalArgumentException escapes; isHeld skips
            // the release when acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }


    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app757509.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }


    private void broadcastError(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev710560.app757509.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev710560.app757509.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(errorIntent);
    }

//<editor-fold desc="IntentService implementation">
    @Override
    public void onDestroy() {
        // Flags both the service and any in-flight listener, so the next progress callback reports
        // the cancel to HttpUtils.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every start request, before the intent reaches the worker
        // queue. A cancel applies when it names no URI or names the URI currently downloading.
        // Every intent, cancels included, is still passed on to super.
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev710560.app757509.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FROM_URI");
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(currentUri))) {
                    this.cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        currentUri = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.FROM_URI");
        String dstPath = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app757509.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app757509.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app757509.extra.OVERWRITE", true);

        if ((currentUri == null)
                || (dstPath == null)) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File f = downloadFile(currentUri, dstPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // The cancel flag is checked before the result, so a cancelled request never broadcasts
        // DOWNLOADED, even when downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(currentUri);
            return;
        }

        if (f != null) {
            // AUTOPLAY is read from the request and echoed in the DOWNLOADED broadcast for
            // receivers to act on.
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", false);
            String fromUri = currentUri;
            String toPath = f.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev710560.app757509.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.mivorio.dev710560.app757509.extra.TO_PATH", toPath);
            downloadedIntent.putExtra("com.mivorio.dev710560.app757509.extra.AUTOPLAY", autoPlay);
            sendBroadcast(downloadedIntent);
        }
    }
//</editor-fold>

    private final class DownloadProgressListener implements HttpUtils.ProgressCallback {
        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long completedBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev710560.app757509.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                progressIntent.putExtra("com.mivorio.dev710560.app757509.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev710560.app757509.extra.PROGRESS_BYTES", completedBytes);
                progressIntent.putExtra("com.mivorio.dev710560.app757509.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void addBytesRead(long bytesReadCount) {
            totalBytes += bytesReadCount;
        }
    }
}
