/*
 * Fetches an image over a URLConnection with HttpTools' connect and read timeouts and decodes it
 * into a Bitmap. download blocks the caller until a worker thread finishes and returns null on
 * failure. downloadAsync returns at once and reports back through a Delegate from the worker
 * thread. Only the blocking path tries Movie decoding first, rendering the result onto a bitmap
 * sized by a bounds-only decode that uses a shared options object.
 */
package klib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import klib.http.HttpTools;

/**
 * This helper class downloads images from the Internet.
 * <p>
 * It requires the INTERNET permission, which should be added to your application's manifest file.
 * </p>
 */
public class KImageDownloader {
    /**
     * Decoding mutates these shared options, so all access to them is synchronized on this object.
     */
    private BitmapFactory.Options m_BmpOpt = new BitmapFactory.Options();

    public KImageDownloader() {
        // do nothing
    }

    /**
     * download as bitmap
     */
    public Bitmap download(final String url) {
        try {
            final Bitmap[] value = new Bitmap[1];
            // join waits for this daemon thread, so the caller blocks for the whole transfer; the
            // one-element array carries the result out of the anonymous class.
            Thread tDownloader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL aURL = new URL(url);
                        URLConnection conn = aURL.openConnection();
                        conn.setConnectTimeout(HttpTools.CONNECT_TIMEOUT);
                        conn.setReadTimeout(HttpTools.READ_TIMEOUT);
                        conn.connect();
                        InputStream is = null;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            is = conn.getInputStream();
                            byte[] buffer = new byte[4096];
                            int read = 0;
                            // Copies the body in 4096-byte chunks until read returns no more
                            // bytes.
                            while ((read = is.read(buffer)) > 0)
                                baos.write(buffer, 0, read);
                        } catch (IOException e) {
                            // A read error drops the bytes received so far: no image is returned.
                            e.printStackTrace();
                            throw e;
                        } finally {
                            if (is != null)
                                is.close();
                        }
                        byte[] imageData = baos.toByteArray();
                        // Data that Movie can decode is drawn onto a blank ARGB_8888 bitmap at the
                        // origin; anything else is decoded directly, which yields null if the data
                        // is unreadable.
                        var movie = Movie.decodeByteArray(imageData, 0, imageData.length);
                        if (movie != null) {
                            Bitmap bitmap;
                            synchronized (getBmpOpt()) {
                                getBmpOpt().inScaled = false;
                                // A bounds-only decode fills outWidth and outHeight without
                                // allocating pixels, which gives the size of the target bitmap.
                                getBmpOpt().inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(imageData, 0, imageData.length, getBmpOpt());
                                bitmap = Bitmap.createBitmap(getBmpOpt().outWidth, getBmpOpt().outHeight, Bitmap.Config.ARGB_8888);
                            }
                            var canvas = new Canvas(bitmap);
                            movie.draw(canvas, 0, 0);
                            value[0] = bitmap;
                        } else {
                            value[0] = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "IconDownloader");
            tDownloader.setDaemon(true);
            tDownloader.start();
            try {
                tDownloader.join();
            } catch (Exception e) {
                e.printStackTrace();
                // If the wait is interrupted, the flag is restored and whatever the worker has
                // stored so far, possibly null, is returned.
                Thread.currentThread().interrupt();
            }
            return value[0];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private BitmapFactory.Options getBmpOpt() {
        return m_BmpOpt;
    }

    /**
     * Callbacks for downloadAsync, run on the downloader thread rather than the caller's.
     */
    public interface Delegate {
        void onDownloadComplete(Data ref, Bitmap bmp);

        void onDownloadError(Data ref, Exception e);

        /**
         * Caller-owned payload handed back unchanged to either callback, so that a response can be
         * matched to its request.
         */
        class Data {
            public int int1, int2;
            public long long1, long2;
            public double double1, double2;
            public String str1, str2;
            public Object obj1, obj2;
        }
    }

    /**
     * download as bitmap asynchronous
     */
    public void downloadAsync(final String url, Delegate delegate, Delegate.Data ref) {
        // Unlike download, this decodes the stream directly through a 256 KB buffer, with no Movie
        // step.
        Thread tDownloader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL aURL = new URL(url);
                    URLConnection conn = aURL.openConnection();
                    conn.setConnectTimeout(HttpTools.CONNECT_TIMEOUT);
                    conn.setReadTimeout(HttpTools.READ_TIMEOUT);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is, 256 * 1024);
                    Bitmap bmp = BitmapFactory.decodeStream(bis);
                    bis.close();
                    if (delegate != null) {
                        // A body that BitmapFactory cannot decode still reports completion, with a
                        // null bitmap.
                        delegate.onDownloadComplete(ref, bmp);
                    }
                } catch (Exception e) {
                    if (delegate != null) {
                        // Errors from URL parsing, connecting or reading reach onDownloadError
                        // with the same ref.
                        delegate.onDownloadError(ref, e);
                    }
                }
            }
        }, "KImageDownloaderAsyncTask");
        tDownloader.setDaemon(true);
        tDownloader.start();
    }
}
