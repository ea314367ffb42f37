// Host stand-in (tests only): the server replacement, one HTTPS/WSS server on 127.0.0.1 (okhttp mockwebserver + okhttp-tls).
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

/**
 * The server replacement: one HTTPS (and WSS) server on 127.0.0.1 for every host name the code
 * names (the list in {@code stubs/host/hosts}). It keeps what the app sends and serves what the
 * test or try put in it:
 * <ul>
 * <li>{@code .../login}: sign-in, a plain stand-in that accepts anyone: a fresh token and a
 *     session key ({@code key}, handed back in plain by ShadowNativeHandler.DecryptServerData).
 *     Requests carrying that token have their {@code data} AES-decrypted (AES/CBC/PKCS5, the key,
 *     the app's YTConstants.IV, Base64) and replies' {@code data} encrypted the same way.</li>
 * <li>{@code .../download}: for each {@code {table, md5}} asked, the table put with {@link #table}
 *     as {@code {table, md5, data:[rows]}} (tables not put are left out).</li>
 * <li>{@code .../upload}: keeps each row of {@code mfg_data} under "upload/&lt;table&gt;" and
 *     acknowledges it ({@code {r:"1", id, key:table}}).</li>
 * <li>{@code cmsApply, cmsGenerate, epoCmsApply, epoCmsGenerate, authGenerate, activationCode}: the
 *     controller authorisation-code (licence) services: always refuse ({@code status} "1"; for
 *     activationCode, which reads a string in {@code data}, {@code code} 1 and no data).</li>
 * <li>Any other path: the reply put with {@link #reply} for its last path segment (its
 *     {@code data} encrypted when the request was), else a file put with {@link #file} for the
 *     path, else 404. Every request is kept ({@link #requests()}); bodies posted to a path are
 *     kept under that path's last segment ({@link #received}).</li>
 * <li>WebSocket upgrades (wss://.../WebSocket) are accepted; text received is kept under
 *     "ws", {@link #wsSend} pushes text to the open sockets.</li>
 * </ul>
 * How the code's names reach it, with no code edit: a default {@link ProxySelector} (set by
 * {@link #start}) sends connections for those names, and for any IP literal the code names,
 * through this server as an HTTPS tunnelling proxy, so the URLs' fixed ports (8443, 2443, 443...)
 * need no listening and parallel runs do not collide; the JVM hosts file {@code stubs/host/hosts}
 * (surefire {@code -Djdk.net.hosts.file}) keeps those names off the real DNS. Trust: the
 * certificate (okhttp-tls HeldCertificate naming every host) is put in a trust store file that
 * {@code javax.net.ssl.trustStore} names and in the default SSLContext, before the first TLS use.
 */
public class Server {
    /** The message of every licence refusal. */
    private static final String REFUSED = "authorisation refused by the server stand-in";
    private static final String[] LICENCE_SERVICE = {"cmsApply", "cmsGenerate", "epoCmsApply", "epoCmsGenerate", "authGenerate", "activationCode"};

    /** One request as the server saw it. */
    public static class Received {
        public final String host, method, path, body, plain;
        public final String authorization;

        Received(String host, String method, String path, String body, String plain, String authorization) {
            this.host = host;
            this.method = method;
            this.path = path;
            this.body = body;
            this.plain = plain;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + host + path + " " + (plain != null ? plain : body);
        }
    }

    private final MockWebServer web = new MockWebServer();
    private final Set<String> hostNames;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();     // token -> AES key
    private final Map<String, JSONArray> tables = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, List<String>> kept = new ConcurrentHashMap<>();
    private final List<Received> requests = new CopyOnWriteArrayList<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private ProxySelector previousSelector;
    private HeldCertificate root;

    public Server(Set<String> hostNames) {
        this.hostNames = hostNames;
    }

    /** The host names listed in the hosts file (all but localhost). */
    public static Set<String> hostNamesFrom(Path hostsFile) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(hostsFile, StandardCharsets.UTF_8)) {
            String s = line.replaceAll("#.*$", "").trim();
            if (s.isEmpty()) continue;
            String[] f = s.split("\\s+");
            for (int i = 1; i < f.length; i++) if (!"localhost".equals(f[i])) names.add(f[i].toLowerCase(Locale.ROOT));
        }
        return names;
    }

    // ------------------------------------------------------------------ content (tests and tries)

    /** Puts a table (a JSON array of row objects) for download. */
    public Server table(String name, String jsonArray) {
        tables.put(name, JSON.parseArray(jsonArray));
        return this;
    }

    /** Puts a file served for GET/POST of that path (e.g. "/phone/apk/x.apk"). */
    public Server file(String path, byte[] content) {
        files.put(path, content);
        return this;
    }

    /** Puts the JSON reply for requests whose last path segment is name. */
    public Server reply(String name, String json) {
        replies.put(name, json);
        return this;
    }

    /**
     * Loads a folder: {@code tables/<NAME>.json} (JSON arrays), {@code replies/<name>.json},
     * {@code files/<path>} (served at "/" + path).
     */
    public Server load(Path dir) throws IOException {
        Path t = dir.resolve("tables"), r = dir.resolve("replies"), f = dir.resolve("files");
        if (Files.isDirectory(t)) for (Path p : list(t)) table(base(p), read(p));
        if (Files.isDirectory(r)) for (Path p : list(r)) reply(base(p), read(p));
        if (Files.isDirectory(f)) {
            try (Stream<Path> s = Files.walk(f)) {
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    file("/" + f.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
                }
            }
        }
        return this;
    }

    /** Every request so far. */
    public List<Received> requests() {
        return new ArrayList<>(requests);
    }

    /** What was kept under name: plain bodies posted to a path ending in name, upload/&lt;table&gt; rows, "ws" texts. */
    public List<String> received(String name) {
        List<String> l = kept.get(name);
        return l == null ? Collections.emptyList() : new ArrayList<>(l);
    }

    /** Sends text to every open WebSocket. */
    public void wsSend(String text) {
        for (WebSocket s : sockets) s.send(text);
    }

    /** The port this server listens on (127.0.0.1). */
    public int port() {
        return web.getPort();
    }

    // ------------------------------------------------------------------ life

    /** Starts on 127.0.0.1 (a free port), trusts its certificate and routes the code's names to it. */
    private static HeldCertificate sharedRoot, sharedCert;
    private static List<String> sharedNames;

    public synchronized Server start(File work) throws IOException {
        List<String> sans = new ArrayList<>(hostNames);
        sans.add("localhost");
        sans.add("127.0.0.1");
        // one root and one server certificate per JVM: every client made in an earlier test keeps trusting them
        synchronized (Server.class) {
            if (sharedCert == null || !sharedNames.equals(sans)) {
                sharedRoot = new HeldCertificate.Builder().certificateAuthority(0).commonName("host stand-in root")
                        .duration(2, TimeUnit.DAYS).build();
                HeldCertificate.Builder leaf = new HeldCertificate.Builder().commonName("host stand-in server")
                        .signedBy(sharedRoot).duration(2, TimeUnit.DAYS);
                for (String n : sans) leaf.addSubjectAlternativeName(n);
                sharedCert = leaf.build();
                sharedNames = sans;
            }
        }
        root = sharedRoot;
        HeldCertificate cert = sharedCert;
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert, root.certificate()).build();
        web.useHttps(serverCerts.sslSocketFactory(), true);
        web.setProtocols(Collections.singletonList(okhttp3.Protocol.HTTP_1_1));
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return Server.this.dispatch(request);
            }

            /** Read by MockWebServer before each request on a tunnelling connection: the CONNECT ends in TLS. */
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        web.start(InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1}), 0);
        trust(work);
        route();
        return this;
    }

    public synchronized void stop() {
        if (previousSelector != null) ProxySelector.setDefault(previousSelector);
        try {
            web.shutdown();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /** The JVM's trust: a trust store file with the root (javax.net.ssl.trustStore) and the default SSLContext. */
    private void trust(File work) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setCertificateEntry("host-stand-in-root", root.certificate());
            work.mkdirs();
            File store = new File(work, "truststore.p12");
            char[] pw = "host-stand-in".toCharArray();
            try (OutputStream os = new FileOutputStream(store)) {
                ks.store(os, pw);
            }
            System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", new String(pw));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(ctx);
        } catch (Exception e) {
            throw new IOException("trust store: " + e, e);
        }
    }

    /** Connections to the code's names (and IP literals) go through this server; the rest stays direct. */
    private void route() {
        previousSelector = ProxySelector.getDefault();
        final Proxy here = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", web.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String h = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
                boolean loopback = h.equals("localhost") || h.startsWith("127.") || h.equals("[::1]") || h.equals("::1");
                boolean ipLiteral = h.matches("[0-9.]+") || h.contains(":");
                if (!loopback && (hostNames.contains(h) || ipLiteral)) return Collections.singletonList(here);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                // nothing to learn
            }
        });
    }

    // ------------------------------------------------------------------ the work

    private MockResponse dispatch(RecordedRequest req) {
        String method = req.getMethod() == null ? "" : req.getMethod();
        if ("CONNECT".equals(method)) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String host = req.getHeader("Host") == null ? "" : req.getHeader("Host").replaceAll(":\\d+$", "");
        String path = req.getPath() == null ? "/" : req.getPath();
        String pathOnly = path.replaceAll("\\?.*$", "");
        String name = pathOnly.substring(pathOnly.lastIndexOf('/') + 1);
        String body = req.getBody().readUtf8();
        String auth = req.getHeader("Authorization");
        String key = auth == null ? null : tokens.get(auth);
        String plain = null;
        if (key != null) {
            try {
                JSONObject o = JSON.parseObject(body);
                if (o != null && o.getString("data") != null) plain = aes(Cipher.DECRYPT_MODE, key, o.getString("data"));
            } catch (Exception e) {
                plain = null;
            }
        }
        requests.add(new Received(host, method, path, body, plain, auth));
        if (!body.isEmpty()) keep(name, plain != null ? plain : body);

        if ("Upgrade".equalsIgnoreCase(req.getHeader("Connection")) || "websocket".equalsIgnoreCase(req.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    sockets.add(webSocket);
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    keep("ws", text);
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    keep("ws", bytes.hex());
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    sockets.remove(webSocket);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    sockets.remove(webSocket);
                }
            });
        }
        try {
            if ("login".equals(name)) return login(body);
            for (String s : LICENCE_SERVICE) if (s.equals(name)) return refuse(name, key);
            if (replies.containsKey(name)) return json(withData(JSON.parseObject(replies.get(name)), key));
            if ("download".equals(name) && plain != null) return download(plain, key);
            if ("upload".equals(name) && plain != null) return upload(plain, key);
            byte[] f = files.get(pathOnly);
            if (f != null) return new MockResponse().setBody(new okio.Buffer().write(f))
                    .setHeader("Content-Type", "application/octet-stream");
        } catch (Exception e) {
            return json(new JSONObject(map("code", 500, "message", "server stand-in: " + e))).setResponseCode(500);
        }
        return json(new JSONObject(map("code", 404, "message", "not found: " + pathOnly))).setResponseCode(404);
    }

    private MockResponse login(String body) {
        JSONObject in = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        String token = "T" + Long.toHexString(random.nextLong());
        String key = randomKey();
        tokens.put(token, key);
        String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(System.currentTimeMillis() + 2 * 3600_000L));
        return json(new JSONObject(map("code", 0, "message", "success", "token", token, "expireTime", expire,
                "key", key, "empl", in == null ? null : in.getString("empl"))));
    }

    private MockResponse refuse(String name, String key) throws Exception {
        // the STEP service reads ResultYd<String>: its refusal is the code and message, with no data
        if ("activationCode".equals(name)) return json(new JSONObject(map("code", 1, "message", REFUSED)));
        JSONObject inner = new JSONObject(map("status", "1", "message", REFUSED));
        return json(withData(new JSONObject(map("code", 1, "message", "refused", "data", inner)), key));
    }

    private MockResponse download(String plain, String key) throws Exception {
        JSONObject in = JSON.parseObject(plain);
        JSONArray asked = in.getJSONArray("data");
        JSONArray out = new JSONArray();
        if (asked != null) {
            for (int i = 0; i < asked.size(); i++) {
                String t = asked.getJSONObject(i).getString("table");
                JSONArray rows = tables.get(t);
                if (rows == null) continue;
                out.add(new JSONObject(map("table", t, "md5", md5(rows.toJSONString()), "data", rows)));
            }
        }
        return json(withData(new JSONObject(map("code", 0, "message", "success", "data", out)), key));
    }

    private MockResponse upload(String plain, String key) throws Exception {
        JSONObject in = JSON.parseObject(plain);
        JSONObject mfg = in.getJSONObject("mfg_data");
        JSONArray ack = new JSONArray();
        if (mfg != null) {
            for (String table : mfg.keySet()) {
                JSONArray rows = mfg.getJSONArray(table);
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    keep("upload/" + table, row.toJSONString());
                    ack.add(new JSONObject(map("r", "1", "id", row.getString("id"), "key", table)));
                }
            }
        }
        return json(withData(new JSONObject(map("code", 0, "message", "success", "data", ack)), key));
    }

    /** Encrypts a reply's data (when the request was encrypted) as the app's AESModel reads it. */
    private JSONObject withData(JSONObject reply, String key) throws Exception {
        if (key != null && reply.containsKey("data")) {
            Object d = reply.get("data");
            String text = d instanceof String ? (String) d : JSON.toJSONString(d);
            reply.put("data", aes(Cipher.ENCRYPT_MODE, key, text));
        }
        return reply;
    }

    private static MockResponse json(JSONObject o) {
        return new MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8").setBody(o.toJSONString());
    }

    private void keep(String name, String text) {
        kept.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(text);
    }

    private static String aes(int mode, String key, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv().getBytes(StandardCharsets.UTF_8)));
        if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** The IV the app uses (YTConstants.IV), read from the app's class: the server and the app share it. */
    private static String iv() throws Exception {
        return (String) Class.forName("zaltafen.yt.ytapp.YTConstants").getField("IV").get(null);
    }

    private String randomKey() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return Hex.encode(d).toLowerCase(Locale.ROOT);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static String base(Path p) {
        String n = p.getFileName().toString();
        return n.endsWith(".json") ? n.substring(0, n.length() - 5) : n;
    }

    private static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    static Path projectFile(String rel) {
        return Paths.get(System.getProperty("user.dir")).resolve(rel);
    }
}
