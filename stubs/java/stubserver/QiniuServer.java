// Stand-in for Qiniu's upload server (form upload, mkblk/bput/mkfile), on loopback; keeps the files by key.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QiniuServer {
    public static final String DEFAULT_ACCESS_KEY = "stub-access-key";
    public static final String DEFAULT_SECRET_KEY = "stub-secret-key";
    private static final int BLOCK_SIZE = 4 * 1024 * 1024;

    public String accessKey = DEFAULT_ACCESS_KEY;
    public String secretKey = DEFAULT_SECRET_KEY;
    /** Uploaded files by key, and the bucket each went to. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, String> buckets = new ConcurrentHashMap<>();

    private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();
    private final AtomicLong reqIds = new AtomicLong();
    private HttpServer server;

    public QiniuServer start() throws IOException {
        server = StubHttp.serve(0, this::handle);
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** An upload token "accessKey:sign:policy" as the service issues it. */
    public static String makeToken(String accessKey, String secretKey, String scope, long deadline) {
        String policy = new JSONObject(StubHttp.obj("scope", scope, "deadline", deadline)).toString();
        String encoded = b64(policy.getBytes(StandardCharsets.UTF_8));
        return accessKey + ":" + b64(hmac(secretKey, encoded)) + ":" + encoded;
    }

    public String makeToken(String scope, long deadline) {
        return makeToken(accessKey, secretKey, scope, deadline);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = StubHttp.readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, StubHttp.obj("error", "method not allowed"));
            } else if (path.equals("/") || path.isEmpty()) {
                formUpload(ex, body);
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("UpToken ") ? auth.substring(8) : null;
                String scope = checkToken(ex, token);
                if (scope == null) {
                    return;
                }
                String[] seg = path.substring(1).split("/");
                if (seg[0].equals("mkblk") && seg.length == 2) {
                    putChunk(ex, new byte[0], body, Integer.parseInt(seg[1]));
                } else if (seg[0].equals("bput") && seg.length == 3) {
                    byte[] block = blocks.get(seg[1]);
                    if (block == null || block.length != Integer.parseInt(seg[2])) {
                        reply(ex, 701, StubHttp.obj("error", "invalid context or offset"));
                    } else {
                        blocks.remove(seg[1]);
                        putChunk(ex, block, body, -1);
                    }
                } else if (seg[0].equals("mkfile")) {
                    makeFile(ex, seg, body, scope);
                } else {
                    reply(ex, 404, StubHttp.obj("error", "no such path"));
                }
            }
        } catch (RuntimeException e) {
            reply(ex, 400, StubHttp.obj("error", String.valueOf(e)));
        }
    }

    private void formUpload(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = StubHttp.parseMultipart(body, type == null ? "" : type);
        String scope = checkToken(ex, text(parts.get("token")));
        if (scope == null) {
            return;
        }
        byte[] file = parts.get("file");
        if (file == null) {
            reply(ex, 400, StubHttp.obj("error", "file is required"));
            return;
        }
        String crc = text(parts.get("crc32"));
        if (crc != null && Long.parseLong(crc) != crc32(file)) {
            reply(ex, 406, StubHttp.obj("error", "crc32 not match"));
            return;
        }
        store(ex, scope, text(parts.get("key")), file);
    }

    private void putChunk(HttpExchange ex, byte[] block, byte[] chunk, int blockSize) throws IOException {
        byte[] joined = new byte[block.length + chunk.length];
        System.arraycopy(block, 0, joined, 0, block.length);
        System.arraycopy(chunk, 0, joined, block.length, chunk.length);
        if (blockSize > BLOCK_SIZE || (blockSize < 0 && joined.length > BLOCK_SIZE)) {
            reply(ex, 400, StubHttp.obj("error", "block too large"));
            return;
        }
        String ctx = UUID.randomUUID().toString().replace("-", "");
        blocks.put(ctx, joined);
        long crc = crc32(chunk);
        String host = "http://127.0.0.1:" + port();
        reply(ex, 200, StubHttp.obj("ctx", ctx, "checksum", b64(sha1(joined)), "crc32", crc,
                "offset", joined.length, "host", host));
    }

    private void makeFile(HttpExchange ex, String[] seg, byte[] body, String scope) throws IOException {
        long size = Long.parseLong(seg[1]);
        String key = null;
        for (int i = 2; i + 1 < seg.length; i += 2) {
            if (seg[i].equals("key")) {
                key = new String(Base64.getUrlDecoder().decode(seg[i + 1]), StandardCharsets.UTF_8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String ctxList = new String(body, StandardCharsets.UTF_8).trim();
        for (String ctx : ctxList.isEmpty() ? new String[0] : ctxList.split(",")) {
            byte[] block = blocks.get(ctx);
            if (block == null) {
                reply(ex, 701, StubHttp.obj("error", "invalid context"));
                return;
            }
            out.write(block);
        }
        byte[] data = out.toByteArray();
        if (data.length != size) {
            reply(ex, 400, StubHttp.obj("error", "file size not match"));
            return;
        }
        for (String ctx : ctxList.split(",")) {
            blocks.remove(ctx);
        }
        store(ex, scope, key, data);
    }

    private void store(HttpExchange ex, String scope, String key, byte[] data) throws IOException {
        String hash = etag(data);
        int colon = scope.indexOf(':');
        String bucket = colon < 0 ? scope : scope.substring(0, colon);
        if (key == null) {
            key = hash;
        }
        if (colon >= 0 && !scope.substring(colon + 1).equals(key)) {
            reply(ex, 403, StubHttp.obj("error", "key doesn't match with scope"));
            return;
        }
        files.put(key, data);
        buckets.put(key, bucket);
        reply(ex, 200, StubHttp.obj("key", key, "hash", hash));
    }

    /** The token's scope, or null after answering 401 for a missing, forged or expired token. */
    private String checkToken(HttpExchange ex, String token) throws IOException {
        String error = null;
        String scope = null;
        String[] p = token == null ? new String[0] : token.split(":");
        if (p.length != 3 || !p[0].equals(accessKey) || !p[1].equals(b64(hmac(secretKey, p[2])))) {
            error = "bad token";
        } else {
            try {
                JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(p[2]), StandardCharsets.UTF_8));
                scope = policy.optString("scope");
                if (policy.optLong("deadline") < System.currentTimeMillis() / 1000) {
                    error = "expired token";
                }
            } catch (JSONException e) {
                error = "bad token";
            }
        }
        if (error != null) {
            reply(ex, 401, StubHttp.obj("error", error));
            return null;
        }
        return scope;
    }

    private void reply(HttpExchange ex, int status, Map<String, Object> json) throws IOException {
        ex.getResponseHeaders().set("X-Reqid", "stub" + reqIds.incrementAndGet());
        StubHttp.sendJson(ex, status, json);
    }

    /** Qiniu's etag: sha1 of a small file, or sha1 of the blocks' sha1s, behind a one-byte prefix. */
    static String etag(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data.length <= BLOCK_SIZE) {
            out.write(0x16);
            out.writeBytes(sha1(data));
        } else {
            ByteArrayOutputStream sums = new ByteArrayOutputStream();
            for (int off = 0; off < data.length; off += BLOCK_SIZE) {
                byte[] block = new byte[Math.min(BLOCK_SIZE, data.length - off)];
                System.arraycopy(data, off, block, 0, block.length);
                sums.writeBytes(sha1(block));
            }
            out.write(0x96);
            out.writeBytes(sha1(sums.toByteArray()));
        }
        return b64(out.toByteArray());
    }

    private static String text(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }
}
