/*
 * Stand-in for the game's servers (not the real server): one small HTTPS and plain HTTP server for
 * this machine. It makes a key pair at start and signs the release manifest with it, and a
 * certificate for localhost that it also writes to <data>/trust.p12 for the clients to trust.
 * Data directory: release.json (manifest fields; "apk" and "hot.archive" name files in files/),
 * cdk.txt (registration codes, one use each), push.json (the push list), static/ (channel
 * switches and skin files). Accounts and pay orders live in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Answers game-client requests on two local listeners, one HTTPS and one plain HTTP, that share
 * one handler, so each path works on both. The constructor must run before start: it makes the
 * release signing key and a self-signed localhost certificate, builds a server TLS context from it
 * and a client context that trusts only it, and writes that certificate to trust.p12. handle
 * routes by path to the manifest signer, enrollment, binding, push list, account lookup, order
 * list, skin listing or a plain file. Accounts and binding codes change only inside the
 * synchronized enroll and bind, while files in the data directory are reread on each request.
 */
public class GameServer {
    /**
     * Protects the in-memory key entry, the key manager and the written trust.p12, and main prints
     * it for whoever loads that file.
     */
    private static final char[] PASSWORD = "standin".toCharArray();
    private final File data;
    /**
     * Made anew by each constructor call, so a client must check manifests with publicKey() from
     * this same run; after a restart, signatures from the old key no longer verify.
     */
    private final KeyPair releaseKey;
    private final SSLContext serverContext, clientContext;
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by username; each value holds username, password, openid, qq and bound, plus key once
     * the player signs in; byOpenId finds accounts by openid.
     */
    private final Map<String, JSONObject> accounts = new HashMap<>();
    /**
     * Maps openid to "code:qq", with one pending code per account; a second send replaces the
     * first.
     */
    private final Map<String, String> bindingCodes = new HashMap<>();
    private HttpsServer https;
    private HttpServer http;

    public GameServer(File data) throws Exception {
        this.data = data;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        releaseKey = generator.generateKeyPair();
        KeyPair tlsKey = generator.generateKeyPair();
        // The certificate is self-signed (issuer equals subject), uses the current milliseconds as
        // its serial, and is valid from one minute before now until 24 hours later, so a client
        // whose clock is slightly behind still accepts it.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=localhost"),
                BigInteger.valueOf(System.currentTimeMillis()), new Date(System.currentTimeMillis() - 60000L),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=localhost"), tlsKey.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(tlsKey.getPrivate()));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, which must happen before entries can be set.
        keys.load(null, null);
        keys.setKeyEntry("server", tlsKey.getPrivate(), PASSWORD, new X509Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        serverContext = SSLContext.getInstance("TLS");
        // Passing null trust managers and null random selects the defaults, and the server does
        // not ask clients for certificates.
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", certificate);
        // Creates the data directory first so that writing trust.p12 into a fresh directory does
        // not fail.
        data.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(data, "trust.p12"))) {
            trust.store(out, PASSWORD);
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trust);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);
    }

    /** Listens for HTTPS on the given port (0 picks one) and for plain HTTP on another free port. */
    public GameServer start(int port) throws IOException {
        // Binds to loopback only; a backlog of 0 lets the system choose its default.
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        https.createContext("/", this::handle);
        https.start();
        // The plain HTTP listener takes a free port of its own, whatever port was passed in.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    public String httpsUrl() {
        // Uses the name localhost so that it matches the certificate's DNS entry.
        return "https://localhost:" + https.getAddress().getPort();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The Base64 X.509 release public key, for LaunchGate.begin. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(releaseKey.getPublic().getEncoded());
    }

    /** A client TLS context that trusts this server's certificate. */
    public SSLContext clientContext() {
        return clientContext;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Names are kept raw and values are URL-decoded; only some routes use the query.
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/client/update/manifest")) {
                reply(exchange, 200, manifest().toString());
            } else if (path.startsWith("/client/enrollment/")) {
                JSONObject request = body(exchange);
                // optLong gives 0 when a field is missing, so a request with no build is refused
                // once minimum_build is set, and nothing is refused when minimum_build is missing.
                // Example: build 120 against minimum 130 gives 426.
                if (request.optLong("build") < release().optLong("minimum_build")) {
                    reply(exchange, 426, "{\"result\":1,\"msg\":\"请更新客户端\"}");
                } else {
                    // A path ending in /register creates an account; any other enrollment path
                    // signs in.
                    reply(exchange, 200, enroll(path.endsWith("/register"), request).toString());
                }
            } else if (path.matches("/gm/\\d+/qq-bind/game")) {
                reply(exchange, 200, bind(body(exchange)).toString());
            } else if (path.matches("/gm/\\d+/")) {
                // "/gm/42/" splits into "", "gm", "42", so index 2 is the realm number.
                reply(exchange, 200, "<html><body>Realm " + path.split("/")[2] + " player portal</body></html>");
            } else if (path.startsWith("/notice/push/")) {
                File list = new File(data, "push.json");
                // Without push.json the list is an empty array.
                reply(exchange, 200, list.isFile() ? new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8) : "[]");
            } else if (path.equals("/client/get_zalrilin_user")) {
                JSONObject account = byOpenId(query.get("lk"));
                reply(exchange, 200, account == null ? "{\"code\":1}"
                        : new JSONObject().put("code", 0).put("u", account.getString("username")).put("p", account.getString("password")).toString());
            } else if (path.equals("/trade/list/notify")) {
                JSONObject account = byOpenId(query.get("open_id"));
                // No pay is ever completed here, so a known player's list of paid orders is empty.
                reply(exchange, 200, account == null || !account.getString("key").equals(query.get("login_key"))
                        ? "{\"code\":1,\"msg\":\"login expired\"}" : "{\"code\":0,\"list\":[]}");
            } else if (path.matches("/static/[^/]+/skin/sdk\\.manifest")) {
                // Cuts off "/sdk.manifest", turning "/static/ch1/skin/sdk.manifest" into
                // "/static/ch1/skin".
                reply(exchange, 200, skinManifest(path.substring(0, path.lastIndexOf('/'))));
            } else {
                // A /files/ path maps to data/files/…; any other path loses its first segment and
                // moves under data/static, so "/static/ch1/a.png" (second slash at index 7)
                // becomes "static/ch1/a.png".
                File file = new File(data, path.startsWith("/files/") ? path : "static" + path.substring(path.indexOf('/', 1)));
                // && binds tighter than ||, so the request gets 404 if the path is outside /files/
                // and /static/, contains "..", or names no regular file.
                if (!path.startsWith("/files/") && !path.startsWith("/static/") || path.contains("..") || !file.isFile()) {
                    reply(exchange, 404, "not found");
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            }
        } catch (Exception error) {
            // Any failure, such as a malformed body, a missing JSON field or a missing
            // release.json, becomes a 500 whose body is the exception text.
            reply(exchange, 500, String.valueOf(error));
        }
    }

    private JSONObject release() throws Exception {
        // The file is read on every call, so edits to release.json take effect without a restart.
        return new JSONObject(new String(Files.readAllBytes(new File(data, "release.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Fills in the artifact entries, the validity window and the format, then signs the payload. */
    private JSONObject manifest() throws Exception {
        JSONObject release = release();
        // Times are in seconds, and each manifest is valid for one hour from when it is served.
        long now = System.currentTimeMillis() / 1000L;
        release.put("format", "dadai-android-release-v1").put("issued_at", now).put("expires_at", now + 3600);
        // Replaces the apk file name with an object holding its url, size and digest; if the file
        // is missing, the read throws and the request gets 500.
        if (release.has("apk")) release.put("apk", artifact(release.getString("apk")));
        JSONObject hot = release.optJSONObject("hot");
        // When hot is present, hot.archive is required, because getString throws if it is absent.
        if (hot != null) hot.put("archive", artifact(hot.getString("archive")));
        // The signature covers exactly these bytes, which are also sent Base64-encoded, so a
        // client verifies what it decodes without re-serialising JSON whose key order is not
        // fixed.
        byte[] payload = release.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(releaseKey.getPrivate());
        signer.update(payload);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    private JSONObject artifact(String name) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(data, "files/" + name).toPath());
        // The url uses the HTTPS base even when the request arrived over plain HTTP.
        return new JSONObject().put("url", httpsUrl() + "/files/" + name).put("bytes", bytes.length).put("sha256", sha256(bytes));
    }

    /**
     * Synchronized because it reads and rewrites cdk.txt and changes the shared accounts map.
     */
    private synchronized JSONObject enroll(boolean register, JSONObject request) throws Exception {
        String username = request.getString("username");
        JSONObject account = accounts.get(username);
        if (register) {
            File codes = new File(data, "cdk.txt");
            // The codes are read before the checks but written back only after every check passes;
            // remove drops only the first match, so a code listed twice can be used twice.
            List<String> unused = codes.isFile() ? new ArrayList<>(Files.readAllLines(codes.toPath())) : new ArrayList<>();
            if (account != null) return failure("账号已存在");
            if (username.isEmpty() || request.getString("password").isEmpty()) return failure("请填写账号和密码");
            if (!unused.remove(request.getString("cdk"))) return failure("CDK 无效或已使用");
            // Writes the list back without the used code, so each line is accepted once.
            Files.write(codes.toPath(), unused);
            // Registration needs a qq field (getString throws without it), and the account starts
            // unbound.
            account = new JSONObject().put("username", username).put("password", request.getString("password"))
                    .put("openid", hex(16)).put("qq", request.getString("qq")).put("bound", false);
            accounts.put(username, account);
        } else if (account == null || !account.getString("password").equals(request.getString("password"))) {
            return failure("账号或密码错误");
        }
        // Each sign-in or registration issues a new 32-hex-character key, which replaces the
        // previous one.
        account.put("key", hex(16));
        JSONObject realm = release().optJSONObject("realm");
        // This default realm is used when release.json has no realm object.
        if (realm == null) realm = new JSONObject().put("id", 7000).put("name", "体验服").put("available", true).put("key", "gm_7000");
        return new JSONObject().put("result", 0).put("openid", account.getString("openid")).put("key", account.getString("key"))
                .put("realm", realm).put("qq_join_url", release().optString("qq_join_url"));
    }

    /** QQ binding: status, send (a code printed here in place of a message to the player) and verify. */
    private synchronized JSONObject bind(JSONObject request) throws Exception {
        JSONObject account = byOpenId(request.getString("openid"));
        // The caller must present the account's current key, the one from its latest sign-in.
        if (account == null || !account.getString("key").equals(request.getString("key"))) {
            return new JSONObject().put("state", "error").put("message", "请重新登录");
        }
        String operation = request.getString("operation");
        if ("send".equals(operation)) {
            // A six-digit code from 100000 to 999999.
            String code = String.valueOf(100000 + random.nextInt(900000));
            // Stored together with the qq value, so verify succeeds only for the qq the code was
            // sent to.
            bindingCodes.put(account.getString("openid"), code + ":" + request.getString("qq"));
            System.out.println("QQ binding code for " + request.getString("qq") + ": " + code);
            return new JSONObject().put("state", "sent").put("message", "验证码已发送");
        }
        if ("verify".equals(operation)) {
            String expected = bindingCodes.get(account.getString("openid"));
            if (expected == null || !expected.equals(request.getString("code") + ":" + request.getString("qq"))) {
                return new JSONObject().put("state", "error").put("message", "验证码错误");
            }
            // Removed after a match, so each code works once.
            bindingCodes.remove(account.getString("openid"));
            account.put("bound", true).put("qq", request.getString("qq"));
        }
        // Any other operation, such as status, only reports the state; after a successful verify
        // it reports "bound".
        return new JSONObject().put("state", account.getBoolean("bound") ? "bound" : "required");
    }

    /** version= a digest of the listing, then each skin file under the directory with its digest. */
    private String skinManifest(String directory) throws Exception {
        // Uses the same mapping as handle, so "/static/ch1/skin" becomes data/static/ch1/skin.
        File root = new File(data, "static" + directory.substring(directory.indexOf('/', 1)));
        // A TreeMap sorts the paths, so the listing and its version do not depend on the order
        // listFiles returns.
        TreeMap<String, String> files = new TreeMap<>();
        collect(root, directory, files);
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, String> entry : files.entrySet()) list.append(entry.getKey()).append('?').append(entry.getValue()).append('\n');
        // The version is the first 12 hex digits of the listing's SHA-256, so it changes whenever
        // any file's name or content changes.
        return "version=" + sha256(list.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 12) + "\n" + list;
    }

    private void collect(File directory, String path, Map<String, String> files) throws Exception {
        File[] children = directory.listFiles();
        // listFiles gives null for a missing directory, which leaves the listing empty.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collect(child, path + "/" + child.getName(), files);
            else if (!child.getName().equals("sdk.manifest")) files.put(path + "/" + child.getName(), sha256(Files.readAllBytes(child.toPath())).substring(0, 8));
        }
    }

    private JSONObject byOpenId(String openId) {
        // A linear scan over all accounts; a null openId matches no account.
        for (JSONObject account : accounts.values()) if (account.optString("openid").equals(openId)) return account;
        return null;
    }

    private static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("result", 1).put("msg", message);
    }

    private String hex(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        // BigInteger(1, …) is non-negative, and the zero padding keeps leading zero bytes, so 16
        // bytes always give 32 hex characters.
        return String.format("%0" + length * 2 + "x", new BigInteger(1, bytes));
    }

    private static String sha256(byte[] bytes) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            // A pair with no '=' or an empty name is dropped, and a repeated name keeps its last
            // value.
            if (split > 0) values.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
        }
        return values;
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        // An empty or non-JSON body throws, which handle turns into 500.
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        // The content type depends only on the first character, so plain-text bodies such as "not
        // found" or an error message are labelled JSON.
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 tells the server there is no body; otherwise the exact byte count is
        // sent.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the server: GameServer [https port, default 8443] [data directory, default server-data]. */
    public static void main(String[] args) throws Exception {
        // The first argument is the port and the second is the directory, so a directory can be
        // given only together with a port.
        GameServer server = new GameServer(new File(args.length > 1 ? args[1] : "server-data"))
                .start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("HTTPS " + server.httpsUrl() + "  HTTP " + server.httpUrl());
        System.out.println("Release public key: " + server.publicKey());
        System.out.println("Trust store: " + new File(server.data, "trust.p12").getAbsolutePath() + " (password standin)");
    }
}
