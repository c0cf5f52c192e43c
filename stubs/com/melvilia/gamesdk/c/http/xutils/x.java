/*
 * Stands in for xUtils3's org.xutils.x, the HTTP and image library the SDK bundled under this
 * package. Only what the SDK uses: x.http() requests and x.image().bind(), both on
 * HttpURLConnection. The work runs on a thread pool; results are posted to the main looper.
 */
package com.melvilia.gamesdk.c.http.xutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.melvilia.gamesdk.c.http.xutils.common.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class x {

    // Daemon threads, so idle workers never keep a plain JVM (the example run) alive.
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "xutils");
        thread.setDaemon(true);
        return thread;
    });
    private static final HttpManager HTTP = new HttpManager();
    private static final ImageManager IMAGE = new ImageManager();

    private x() {
    }

    public static HttpManager http() {
        return HTTP;
    }

    public static ImageManager image() {
        return IMAGE;
    }

    /**
     * The server answered with a status other than 2xx; getCode() is that status.
     */
    public static class HttpException extends IOException {
        private final int code;

        public HttpException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static class HttpManager {

        /**
         * A null body sends a GET; otherwise the body is POSTed as form fields.
         */
        public Callback.Cancelable request(final String url, final String body, final Callback.CommonCallback<String> callback) {
            final Task task = new Task();
            EXECUTOR.execute(() -> {
                try {
                    HttpURLConnection conn = open(url, body);
                    final String result;
                    try (InputStream in = conn.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                        result = new String(out.toByteArray(), StandardCharsets.UTF_8);
                    } finally {
                        conn.disconnect();
                    }
                    task.post(() -> {
                        try {
                            callback.onSuccess(result);
                        } catch (Throwable ex) {
                            Log.e("xutils", "onSuccess failed", ex);
                            callback.onError(ex, true);
                        }
                    });
                } catch (final Throwable ex) {
                    task.post(() -> callback.onError(ex, false));
                }
            });
            return task;
        }
    }

    public static class ImageManager {

        /**
         * Downloads the picture off the main thread and sets it on the view on the main thread. A
         * failed download or decode leaves the view as it is.
         */
        public void bind(final ImageView view, final String url) {
            EXECUTOR.execute(() -> {
                try {
                    HttpURLConnection conn = open(url, null);
                    final Bitmap bitmap;
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        conn.disconnect();
                    }
                    if (bitmap != null) {
                        new Handler(Looper.getMainLooper()).post(() -> view.setImageBitmap(bitmap));
                    }
                } catch (Exception e) {
                    Log.w("xutils", "image " + url, e);
                }
            });
        }
    }

    private static HttpURLConnection open(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        if (body != null) {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = conn.getResponseMessage();
            conn.disconnect();
            throw new HttpException(code, message);
        }
        return conn;
    }

    /**
     * Posts results to the main looper unless cancelled, checking again just before they run.
     */
    private static class Task implements Callback.Cancelable {
        private volatile boolean cancelled;

        void post(final Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!cancelled) {
                    runnable.run();
                }
            });
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
