// Stand-in for Amazon S3 and Cognito Identity, as the app's AWS SDK reaches them over HTTPS: a JDK HttpsServer behind
// a CONNECT proxy (https.proxyHost/https.proxyPort), with a certificate made at start for *.amazonaws.com,
// *.ap-northeast-2.amazonaws.com and *.s3-ap-northeast-2.amazonaws.com. Cognito (a sign-in service: nothing is checked)
// answers an identity and temporary credentials; S3 stores the objects put, which Backend serves back over plain http.
package studyii.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Sends each HTTPS request that the CONNECT proxy tunnels in to handle. Calls with an X-Amz-Target
 * header get Cognito replies, and PUT bodies are stored under "bucket/key" in a shared map that
 * get reads. Unlike the real services, this does far less: it ignores signatures and handles only
 * PUT for objects. start must run before proxyPort or stop is used.
 */
public class S3 {
    /** The password of the key store, which is also the app's trust store. */
    public static final String PASSWORD = "studyii";

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();     // "bucket/key"
    private HttpsServer server;
    private ServerSocket proxy;

    /** Starts the HTTPS listener and its CONNECT proxy on 127.0.0.1. */
    void start() {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(keyStore()))) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", this::handle);
            server.start();
            proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("S3 stand-in cannot start", e);
        }
        Thread accept = new Thread(this::accept, "s3-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    int proxyPort() {
        return proxy.getLocalPort();
    }

    void stop() {
        if (server == null) return;
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
        }
    }

    /**
     * The key store (PKCS12) with the stand-in's certificate, made once a JVM with the JDK's keytool: the JVM's default
     * SSL context reads its trust store once, so every stand-in of the JVM shows the same certificate.
     */
    public static synchronized String keyStore() {
        String path = System.getProperty("studyii.s3.keyStore");
        if (path != null) return path;
        try {
            Path f = Files.createTempDirectory("studyii-s3").resolve("s3.p12");
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "s3", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=s3-ap-northeast-2.amazonaws.com",
                    "-ext", "SAN=dns:*.amazonaws.com,dns:*.ap-northeast-2.amazonaws.com,dns:*.s3-ap-northeast-2.amazonaws.com",
                    "-storetype", "PKCS12", "-keystore", f.toString(), "-storepass", PASSWORD)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
            f.toFile().deleteOnExit();
            f.getParent().toFile().deleteOnExit();
            System.setProperty("studyii.s3.keyStore", f.toString());
            return f.toString();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** The bytes of an object ("bucket/key"), or null. */
    byte[] get(String name) {
        return objects.get(name);
    }

    /** "bucket/key" of a request: virtual host style (bucket.s3-...amazonaws.com/key) or path style (/bucket/key). */
    static String objectName(String host, String path) {
        String h = host == null ? "" : host.replaceFirst(":\\d+$", "");
        int s3 = h.indexOf(".s3");
        return s3 > 0 ? h.substring(0, s3) + path : path.substring(1);
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread t = new Thread(() -> tunnel(client), "s3-tunnel");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** A CONNECT to port 443 of any host is tunnelled to the HTTPS listener; anything else is refused. */
    private void tunnel(Socket client) {
        try (client; Socket https = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            String[] request = line(in).split(" ");
            while (!line(in).isEmpty()) {
                // its headers
            }
            OutputStream out = client.getOutputStream();
            if (request.length < 2 || !request[0].equals("CONNECT") || !request[1].endsWith(":443")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread back = new Thread(() -> pump(https, client), "s3-tunnel");
            back.setDaemon(true);
            back.start();
            pump(client, https);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            // No request signature or credential is checked here, while real S3 and Cognito reject
            // a missing or bad Signature Version 4 signature with an error status.
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null) {
                cognito(ex, target, new String(body, StandardCharsets.UTF_8));
            } else if (ex.getRequestMethod().equals("PUT")) {
                if (ex.getRequestHeaders().getFirst("x-amz-decoded-content-length") != null) body = unchunk(body);
                objects.put(objectName(ex.getRequestHeaders().getFirst("Host"), ex.getRequestURI().getPath()), body);
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                ex.sendResponseHeaders(200, -1);
            } else {
                // Every method but PUT gets 405 here, while real S3 also answers GET, HEAD, DELETE
                // and other object requests.
                ex.sendResponseHeaders(405, -1);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Cognito Identity (JSON 1.1): GetId makes an identity of the pool's region, GetCredentialsForIdentity gives it keys. */
    private static void cognito(HttpExchange ex, String target, String request) throws IOException {
        String json;
        if (target.endsWith(".GetId")) {
            String pool = field(request, "IdentityPoolId");
            json = "{\"IdentityId\":\"" + pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID() + "\"}";
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            json = "{\"Credentials\":{\"AccessKeyId\":\"ASIA" + key(16) + "\",\"Expiration\":"
                    + (System.currentTimeMillis() / 1000 + 3600) + ",\"SecretKey\":\"" + key(40)
                    + "\",\"SessionToken\":\"" + key(64) + "\"},\"IdentityId\":\"" + field(request, "IdentityId") + "\"}";
        } else {
            json = "{\"__type\":\"UnknownOperationException\",\"message\":\"" + target + "\"}";
        }
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        ex.sendResponseHeaders(json.startsWith("{\"__type") ? 400 : 200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String key(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(UUID.randomUUID().toString().replace("-", "").toUpperCase());
        return b.substring(0, n);
    }

    /** The payload of an aws-chunked body: chunks of "size-hex;chunk-signature=...\r\n" + data + "\r\n", up to size 0. */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < in.length) {
            int eol = at;
            while (in[eol] != '\r') eol++;
            // The chunk-signature part after ";" is dropped unread here, while real S3 verifies
            // each chunk's signature and rejects the upload on a mismatch.
            int size = Integer.parseInt(new String(in, at, eol - at, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            at = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
