/*
 * Fetches one URL in full and writes the body to filePath, then reports through the optional
 * Handler with an empty message. It sends 4 once the file is written and both streams are closed,
 * and sends -4 after logging any failure.
 */
package com.rentanix.adnext.download;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class DownloadTask implements Runnable {
    final String url;
    final String filePath;
    final Handler callback;

    public DownloadTask(final FileDownloader provider, final String url, final String filePath, final Handler callback) {
        this.url = url;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            URL myURL = new URL(this.url);
            URLConnection connect = myURL.openConnection();

            // A server that does not connect within 1 s, or that stalls 30 s between reads, raises
            // a timeout, which the outer catch reports as -4.
            connect.setConnectTimeout(1000);
            connect.setReadTimeout(30000);

            InputStream inputStream = connect.getInputStream();
            if (inputStream != null) {
                File target = new File(filePath);
                // createNewFile does nothing when the file already exists, and FileOutputStream
                // then truncates it, so an earlier file is replaced rather than appended to.
                target.createNewFile();

                FileOutputStream fos = new FileOutputStream(target);

                final byte[] buf = new byte[1024];
                int read_count;
                try {
                    while ((read_count = inputStream.read(buf)) != -1) {
                        fos.write(buf, 0, read_count);
                    }
                } finally {
                    // Closing in finally releases both streams even when a read fails, and the
                    // error still reaches the outer catch.
                    fos.close();
                    inputStream.close();
                }

                if (callback != null) callback.sendEmptyMessage(4);

            } else throw new RuntimeException("inputStream is null");
        } catch (Exception e) {
            AdLogger.getInstance().logException(DownloadTask.class, e);
            if (callback != null) callback.sendEmptyMessage(-4);
        }
    }
}
