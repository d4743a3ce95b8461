/*
 * Asks Android's media scanner to index one file, or the files in a folder, through a
 * MediaScannerConnection. scan only stores the target and connects. Queuing happens in the
 * connected callback, and completion callbacks count down until the connection can close. Each
 * instance holds a single target, so calling scan again before the connection is up replaces the
 * earlier target.
 */
package com.brilatia.iotcam.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mMediaScannerConn;
    private File mFile;
    private boolean mDeepScan;
    private final AtomicInteger mPendingScans = new AtomicInteger();

    public MediaScanner(Context context) {
        mMediaScannerConn = new MediaScannerConnection(context, this);
    }

    @Override
    public void onMediaScannerConnected() {
        // The scan starts only after the connection is up, so scan() returns before any file has
        // been scanned. The count holds one until every file is queued, so the connection is
        // released only then, at once when nothing was queued.
        mPendingScans.set(1);
        _scan(mFile, mDeepScan);
        if (mPendingScans.decrementAndGet() == 0) {
            mMediaScannerConn.disconnect();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects once the last queued file has completed.
        if (mPendingScans.decrementAndGet() == 0) {
            mMediaScannerConn.disconnect();
        }
    }

    public void scan(String path) {
        scan(new File(path));
    }

    public void scan(String path, boolean deepScan) {
        scan(new File(path), deepScan);
    }

    public void scan(File file) {
        scan(file, false);
    }

    /**
     * With deepScan false, only a folder's direct files are scanned, not its subfolders.
     */
    public void scan(File file, boolean deepScan) {
        mFile = file;
        mDeepScan = deepScan;
        mMediaScannerConn.connect();
    }

    /**
     * A path that is neither file nor folder queues nothing; a folder listing that fails returns
     * null and is skipped.
     */
    private void _scan(File file, boolean deepScan) {
        if (file.isFile()) {
            String filePath = file.getAbsolutePath();
            mPendingScans.incrementAndGet();
            mMediaScannerConn.scanFile(filePath, getMimeType(filePath));
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : file.listFiles()) {
                    if (deepScan || f.isFile()) {
                        _scan(f, deepScan);
                    }
                }
            }
        }
    }

    /**
     * Takes the extension from the path, so "a.jpg" gives "image/jpeg"; an unknown or absent
     * extension leaves the type null, which is passed to scanFile unchanged.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

}
