package com.dorrafen.aitalk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the AiTalk app server, the one at {@code MainActivity.appOrigin()}, which cannot
 * be had here. It serves only what the app's own client code calls, each shape taken from that
 * code: {@code /api/call_state} (CallStateReconciler), {@code /api/_diag} (DiagUploader),
 * {@code /api/fav_upload/...} (FavApi), {@code /api/mcu/receive} (McuReceive),
 * {@code /api/app_update} and the APK it names (AppUpdater), {@code /api/meeting/decline}
 * (MeetingDecline), and the files of one folder (share-out and downloads).
 *
 * <p>HTTPS on 127.0.0.1 (a free port) with a certificate made at start by the JDK's keytool; the
 * same JVM trusts it through the default {@link HttpsURLConnection} socket factory. State lives in
 * memory and is set and read by the run through the methods below. Every request must carry the
 * session cookie {@link #SESSION_COOKIE} ({@link #sessionCookie()}), or it gets 401.
 */
public final class StubServer {

    /** The session cookie's name, as CookieJar and FavApi look for it. */
    public static final String SESSION_COOKIE = "psc_sess";

    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Pattern FAV = Pattern.compile("/api/fav_upload/([A-Za-z0-9-]+)(/finish)?");

    private final HttpsServer server;
    private final ExecutorService pool;
    private final File keyDir;
    private final File filesDir;
    private final SSLSocketFactory previousFactory;
    private final String session;

    private final Map<String, JSONObject> calls = new HashMap<>();
    private final Map<String, JSONObject> manifests = new HashMap<>();
    private final Map<String, byte[]> apks = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, byte[]> favorites = new HashMap<>();
    private final List<String> diagPosts = new ArrayList<>();
    private final List<String> declines = new ArrayList<>();
    private long favLimit = 10L * 1024 * 1024 * 1024;
    private long favMaxBytes = 10L * 1024 * 1024 * 1024;
    private long favUsed;
    private int nextId;
    private String mcuMode = "unset";

    private static final class Upload {
        final String name;
        final long bytes;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(String name, long bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    /** Starts on 127.0.0.1 at a free port, serving the files under {@code filesDir}. */
    public static StubServer start(File filesDir) throws Exception {
        return new StubServer(filesDir);
    }

    private StubServer(File filesDir) throws Exception {
        this.filesDir = filesDir.getCanonicalFile();
        char[] pass = hex(random(12)).toCharArray();
        session = hex(random(16));
        keyDir = Files.createTempDirectory("aitalk-stub").toFile();
        File store = new File(keyDir, "stub.p12");
        Process p = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, pass); }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub", keys.getCertificate("stub"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "aitalk-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** {@code https://127.0.0.1:PORT}, the value for the {@code aitalk.origin} setting. */
    public String origin() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** {@code psc_sess=<value>}: the cookie the app must send (put it in CookieManager for the origin). */
    public String sessionCookie() {
        return SESSION_COOKIE + "=" + session;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        File[] left = keyDir.listFiles();
        if (left != null) for (File f : left) f.delete();
        keyDir.delete();
    }

    /** Sets what {@code /api/call_state?cid=} reports for one call; a null state removes it. */
    public synchronized void setCallState(String cid, String state, String reason, String src) throws JSONException {
        if (state == null) { calls.remove(cid); return; }
        calls.put(cid, new JSONObject().put("cid", cid).put("state", state)
                .put("reason", reason == null ? JSONObject.NULL : reason).put("src", src == null ? JSONObject.NULL : src));
    }

    /** Publishes an update on {@code channel}; the stub computes the APK's SHA-256. */
    public void publishUpdate(String channel, int versionCode, String versionName, byte[] apk) throws Exception {
        publishUpdate(channel, versionCode, versionName, apk, hex(MessageDigest.getInstance("SHA-256").digest(apk)));
    }

    /** Publishes an update whose manifest names {@code sha256} (e.g. a wrong one). */
    public synchronized void publishUpdate(String channel, int versionCode, String versionName, byte[] apk, String sha256) throws JSONException {
        String path = "/updates/aitalk-" + channel + "-" + versionCode + ".apk";
        apks.put(path, apk.clone());
        manifests.put(channel, new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("url", origin() + path).put("sha256", sha256));
    }

    /** The favorite quota that init and finish check (413 quota_exceeded past it). */
    public synchronized void setFavQuota(long limit) { favLimit = limit; }

    /** The {@code maxBytes} init reports. */
    public synchronized void setFavMaxBytes(long maxBytes) { favMaxBytes = maxBytes; }

    /** Drops what an upload received past {@code received}, as a server that lost the tail would. */
    public synchronized void truncateFavUpload(String uploadId, long received) {
        Upload u = uploads.get(uploadId);
        byte[] kept = u.data.toByteArray();
        u.data.reset();
        u.data.write(kept, 0, (int) Math.min(received, kept.length));
    }

    /** The content of the finished favorite named {@code name}, or null. */
    public synchronized byte[] favorite(String name) {
        byte[] b = favorites.get(name);
        return b == null ? null : b.clone();
    }

    /** Bodies accepted by {@code POST /api/_diag}, oldest first. */
    public synchronized List<String> diagPosts() { return new ArrayList<>(diagPosts); }

    /** Bodies accepted by {@code POST /api/meeting/decline}, oldest first. */
    public synchronized List<String> declines() { return new ArrayList<>(declines); }

    /** The receive mode ("on", "off" or "unset") that {@code /api/mcu/receive} reads and writes. */
    public synchronized String mcuMode() { return mcuMode; }

    public synchronized void setMcuMode(String mode) { mcuMode = mode; }

    // ---- serving ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!hasSession(ex)) { json(ex, 401, new JSONObject().put("ok", false).put("error", "no_session")); return; }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher fav = FAV.matcher(path);
            synchronized (this) {
                if (path.equals("/api/call_state") && method.equals("GET")) callState(ex);
                else if (path.equals("/api/_diag") && method.equals("POST")) diag(ex, body);
                else if (path.equals("/api/fav_upload/init") && method.equals("POST")) favInit(ex, body);
                else if (fav.matches()) favUpload(ex, method, fav.group(1), fav.group(2) != null, body);
                else if (path.equals("/api/mcu/receive") && (method.equals("GET") || method.equals("POST"))) mcu(ex, method, body);
                else if (path.equals("/api/app_update") && method.equals("GET")) appUpdate(ex);
                else if (apks.containsKey(path) && method.equals("GET")) bytes(ex, 200, "application/vnd.android.package-archive", apks.get(path));
                else if (path.equals("/api/meeting/decline") && method.equals("POST")) decline(ex, body);
                else if (!path.startsWith("/api/") && method.equals("GET")) file(ex, path);
                else json(ex, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (Exception e) {
            // A body the endpoint cannot read is the client's fault (400); anything else is ours.
            boolean bad = e instanceof JSONException || e instanceof NumberFormatException;
            try {
                json(ex, bad ? 400 : 500, new JSONObject().put("error", bad ? "bad_request" : e.getClass().getSimpleName()));
            } catch (Exception ignored) {
                // The response had already started; closing it below is all that is left.
            }
        } finally {
            ex.close();
        }
    }

    private boolean hasSession(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                if (part.trim().equals(sessionCookie())) return true;
            }
        }
        return false;
    }

    private void callState(HttpExchange ex) throws Exception {
        String cid = query(ex).get("cid");
        if (cid == null) { json(ex, 400, new JSONObject().put("ok", false).put("error", "no_cid")); return; }
        JSONArray states = new JSONArray();
        if (calls.containsKey(cid)) states.put(calls.get(cid));
        json(ex, 200, new JSONObject().put("ok", true).put("states", states));
    }

    private void diag(HttpExchange ex, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        JSONObject o = new JSONObject(text);
        o.getString("note");
        o.getJSONArray("events");
        diagPosts.add(text);
        json(ex, 200, new JSONObject().put("ok", true));
    }

    private void favInit(HttpExchange ex, byte[] body) throws Exception {
        JSONObject o = new JSONObject(new String(body, StandardCharsets.UTF_8));
        long bytes = o.getLong("bytes");
        if (favUsed + bytes > favLimit) { quota(ex); return; }
        String id = "up-" + (++nextId);
        uploads.put(id, new Upload(o.getString("name"), bytes));
        json(ex, 200, new JSONObject().put("uploadId", id).put("maxBytes", favMaxBytes).put("chunkBytes", 8L * 1024 * 1024));
    }

    private void favUpload(HttpExchange ex, String method, String id, boolean finish, byte[] body) throws Exception {
        Upload u = uploads.get(id);
        if (u == null) { json(ex, 404, new JSONObject().put("error", "no_upload")); return; }
        long received = u.data.size();
        if (finish && method.equals("POST")) {
            if (received != u.bytes) { json(ex, 400, new JSONObject().put("error", "incomplete").put("received", received)); return; }
            if (favUsed + u.bytes > favLimit) { quota(ex); return; }
            favUsed += u.bytes;
            favorites.put(u.name, u.data.toByteArray());
            uploads.remove(id);
            json(ex, 200, new JSONObject().put("favId", "fav-" + id));
        } else if (!finish && method.equals("GET")) {
            json(ex, 200, new JSONObject().put("received", received));
        } else if (!finish && method.equals("PUT")) {
            Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
            if (!m.matches()) { json(ex, 400, new JSONObject().put("error", "bad_range")); return; }
            long from = Long.parseLong(m.group(1)), to = Long.parseLong(m.group(2)), total = Long.parseLong(m.group(3));
            if (from != received || total != u.bytes || to >= total || body.length != to - from + 1) {
                json(ex, 400, new JSONObject().put("error", "chunk_aborted").put("received", received));
                return;
            }
            u.data.write(body, 0, body.length);
            json(ex, 200, new JSONObject().put("received", u.data.size()));
        } else {
            json(ex, 405, new JSONObject().put("error", "method"));
        }
    }

    private void quota(HttpExchange ex) throws Exception {
        json(ex, 413, new JSONObject().put("error", "quota_exceeded").put("used", favUsed).put("limit", favLimit));
    }

    private void mcu(HttpExchange ex, String method, byte[] body) throws Exception {
        if (method.equals("POST")) {
            String mode = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("mode");
            if (!mode.equals("on") && !mode.equals("off")) { json(ex, 400, new JSONObject().put("error", "bad_mode")); return; }
            mcuMode = mode;
        }
        json(ex, 200, new JSONObject().put("mode", mcuMode));
    }

    private void appUpdate(HttpExchange ex) throws Exception {
        JSONObject m = manifests.get(query(ex).get("channel"));
        if (m == null) json(ex, 404, new JSONObject().put("error", "no_update"));
        else json(ex, 200, m);
    }

    private void decline(HttpExchange ex, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        if (new JSONObject(text).optString("meeting_uuid").isBlank()) {
            json(ex, 400, new JSONObject().put("ok", false).put("error", "no_meeting_uuid"));
            return;
        }
        declines.add(text);
        json(ex, 200, new JSONObject().put("ok", true));
    }

    private void file(HttpExchange ex, String path) throws Exception {
        File f = new File(filesDir, path).getCanonicalFile();
        if (!f.getPath().startsWith(filesDir.getPath() + File.separator) || !f.isFile()) {
            json(ex, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        bytes(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws Exception {
        bytes(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void bytes(HttpExchange ex, int code, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
