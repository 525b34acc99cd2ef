// Stand-in for the HTTP library's async client, over HttpURLConnection: GET, GET with a query, POST form; replies on the main looper.
package com.cr_wd.android.network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class a {

    public enum b {
        GET, POST
    }

    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "http-client");
            t.setDaemon(true);
            return t;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicInteger nextId = new AtomicInteger();

    public int a(String url, com.cr_wd.android.network.b handler) {
        return a(url, new d(), handler);
    }

    public int a(String url, d params, com.cr_wd.android.network.b handler) {
        String query = encode(params);
        if (query.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        return execute(b.GET, url, null, handler);
    }

    public int b(String url, d params, com.cr_wd.android.network.b handler) {
        return execute(b.POST, url, encode(params), handler);
    }

    private int execute(final b method, final String url, final String form,
            final com.cr_wd.android.network.b handler) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                deliver(handler, send(method, url, form));
            }
        });
        return nextId.incrementAndGet();
    }

    private static e send(b method, String url, String form) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method.name());
            if (form != null) {
                byte[] body = form.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String text = read(ok ? conn.getInputStream() : conn.getErrorStream());
            return new e(status, text, ok ? null : status + " " + conn.getResponseMessage());
        } catch (IOException | RuntimeException ex) {
            return new e(0, "", ex.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void deliver(final com.cr_wd.android.network.b handler, final e response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler.isCancelled()) {
                    return;
                }
                if (response.j == null) {
                    handler.a(response);
                } else {
                    handler.b(response);
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static String encode(d params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> p : params.a().entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            throw new AssertionError(ex);
        }
        return sb.toString();
    }
}
