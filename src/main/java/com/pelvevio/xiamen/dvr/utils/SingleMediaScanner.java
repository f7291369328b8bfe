/*
 * Asks the system media scanner to add one file to the media store. The constructor connects,
 * onMediaScannerConnected scans the file, and onScanCompleted disconnects.
 */
package com.pelvevio.xiamen.dvr.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Adds one downloaded file to the media store, so the gallery shows it.
 */
public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mConnection;
    private File mFile;

    public SingleMediaScanner(Context context, File file) {
        mFile = file;
        mConnection = new MediaScannerConnection(context.getApplicationContext(), this);
        // Connecting starts the scan, so a new instance is all a caller needs.
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type makes the scanner work out the type from the file's extension.
        mConnection.scanFile(mFile.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects after the single scan.
        mConnection.disconnect();
    }
}
