// Stand-in for Studyii's backend: a small HTTP server (plain JDK) that answers the requests DBHandler and
// Helper make (slxco/ssls/exif/exuf/exdse/pexif/pexuf.cshtml, slxco2.php, uploads, pictures) from its own store.
// The app's hosts stay as the code names them; http.proxyHost=127.0.0.1 / http.proxyPort=<port> send them here.
// Attachments that the app put to S3 (see S3) are served here too, at http://s3-ap-northeast-2.amazonaws.com/<bucket>/<key>.
package studyii.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    final Store db = new Store();
    final Images images;
    final S3 s3 = new S3();
    private final Reads reads;
    private final Writes writes;
    private HttpServer server;

    public Backend(Path seedFile, Path docroot) {
        System.setProperty("java.awt.headless", "true");
        images = new Images(docroot);
        reads = new Reads(db, images);
        writes = new Writes(db, images);
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read seed file " + seedFile, e);
        }
        Store.Institute in = new Store.Institute();
        in.id = db.id();
        in.name = p.getProperty("institute.name", "Studyii");
        in.adminKey = p.getProperty("institute.adminKey");
        in.customization = num(p.getProperty("institute.customization"), 0);
        in.tperm = num(p.getProperty("institute.teacherPermission"), 1);
        in.limit = num(p.getProperty("institute.limit"), 10);
        in.startDate = p.getProperty("institute.startDate", "202401");
        in.custId = p.getProperty("institute.custId", "");
        in.custKey = p.getProperty("institute.custKey", "");
        in.info = p.getProperty("institute.info", "");
        db.institutes.add(in);
        for (int k = 1; p.getProperty("info." + k) != null; k++) {   // the service's own info pages: type|title|date|page
            String[] f = p.getProperty("info." + k).split("\\|", 4);
            Store.Info i = new Store.Info();
            i.id = db.id();
            i.type = num(f[0], 0);
            i.title = f[1];
            i.datetime = f[2];
            i.url = f[3];
            db.infos.add(i);
        }
    }

    /** Binds 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        s3.start();
        return server.getAddress().getPort();
    }

    /** The port of the CONNECT proxy (https.proxyPort) that leads to the S3 and Cognito stand-in; see S3.keyStore(). */
    public int httpsProxyPort() {
        return s3.proxyPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        s3.stop();
    }

    /** The push messages the app asked for, oldest first: token, FCM data "type", "message". */
    public synchronized List<Map<String, String>> sentPushes() {
        List<Map<String, String>> l = new ArrayList<>();
        for (Store.Sent s : db.sent) l.add(Map.of("token", s.token, "type", s.type, "message", s.message, "ct", s.ct, "aid", s.aid));
        return l;
    }

    /**
     * What the institute's web site does, for which the app has no screen: makes a survey with its options and sends it
     * to the students as a post each (content type 10, morePicCount = survey id), with an unanswered answer row each.
     */
    public synchronized int webSurvey(int iid, String title, String detail, List<String> options, List<Integer> sids) {
        Store.Survey v = new Store.Survey();
        v.id = db.id();
        v.iid = iid;
        v.title = title;
        v.detail = detail;
        db.surveys.add(v);
        for (String text : options) {
            Store.Option o = new Store.Option();
            o.id = db.id();
            o.surveyId = v.id;
            o.text = text;
            db.options.add(o);
        }
        int batch = db.id();
        for (int sid : sids) {
            Store.Content c = new Store.Content();
            c.batch = batch;
            c.id = db.id();
            c.sid = sid;
            c.iid = iid;
            c.did = db.divisionIdsOf(sid).stream().findFirst().orElse(-1);
            c.title = title;
            c.datetime = v.date;
            c.fileName = "";
            c.type = 10;
            c.more = v.id;
            db.contents.add(c);
            Store.Answer a = new Store.Answer();
            a.id = db.id();
            a.surveyId = v.id;
            a.sid = sid;
            a.secret = Integer.toHexString(new java.util.Random().nextInt());
            db.answers.add(a);
        }
        return v.id;
    }

    /** The ids of an institute's students, for what the web site sends to all of them. */
    public synchronized List<Integer> studentIds(int iid) {
        List<Integer> l = new ArrayList<>();
        for (Store.Student s : db.students) if (s.iid == iid) l.add(s.id);
        return l;
    }

    /** What the web pages m/paydatemanage.php and m/payamountmanage.php set: a student's days left to pay, and tuition. */
    public synchronized void webPay(int sid, int dday, int tuition) {
        Store.Student s = db.student(sid);
        s.dday = dday;
        s.tuition = tuition;
    }

    /** The customer-support messages the app sent (comments_from_customer.php), oldest first. */
    public synchronized List<String> reports() {
        return new ArrayList<>(db.reports);
    }

    /** The schedule events the app stored (pexif type 50), oldest first: sid, title, text, start and end date and time. */
    public synchronized List<String> events() {
        List<String> l = new ArrayList<>();
        for (Store.Event e : db.events) l.add(e.sid + "|" + e.title + "|" + e.text + "|" + e.startDate + " " + e.startTime + "|" + e.endDate + " " + e.endTime);
        return l;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.properties");
        Path docroot = args.length > 2 ? Paths.get(args[2]) : Files.createTempDirectory("studyii-docroot");
        Backend b = new Backend(seed, docroot);
        System.out.println("Studyii backend stand-in on 127.0.0.1:" + b.start(port) + ", docroot " + docroot);
        System.out.println("S3 and Cognito through the https proxy 127.0.0.1:" + b.httpsProxyPort() + ", trust store " + S3.keyStore()
                + " (PKCS12, password " + S3.PASSWORD + ")");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String path = ex.getRequestURI().getPath();
            String page = path.substring(path.lastIndexOf('/') + 1);
            byte[] body;
            String type = "text/plain; charset=utf-8";
            if (r.host.contains("amazonaws.com")) {                                                  // an attachment on S3
                body = s3.get(S3.objectName(r.host, path));
                type = "application/octet-stream";
            } else if (page.equals("nophoto.jpg") || page.equals("movie.jpg")) {
                body = images.placeholder(page);
                type = "image/jpeg";
            } else if (path.startsWith("/images/")) {
                body = images.read(path.substring(1));
                type = "image/jpeg";
            } else if (Store.first(db.infos, i -> path.equals("/" + i.url + ".jpg")) != null) {   // an info page's picture
                body = images.placeholder("info");
                type = "image/jpeg";
            } else if (Store.first(db.infos, i -> path.equals("/" + i.url)) != null) {            // an info page
                Store.Info i = Store.first(db.infos, x -> path.equals("/" + x.url));
                body = ("<html><body><h1>" + i.title.replace("&", "&amp;").replace("<", "&lt;").replace("!!!", "</h1><p>")
                        + "</p><p>" + i.datetime + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else if (path.startsWith("/s/")) {
                body = writes.page(num(page, 0));
                type = "text/html; charset=utf-8";
            } else {
                String s = reads.answer(page, r);
                if (s == null) s = writes.answer(page, r);
                if (s != null && s.startsWith("<?xml")) type = "text/xml; charset=utf-8";
                body = s == null ? null : s.getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                System.err.println("backend stand-in: no answer for " + ex.getRequestMethod() + " " + ex.getRequestURI());
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** One request: host, the form-decoded parameters of the query and the body, an uploaded file. */
    static final class Req {
        final String host;
        final Map<String, String> p = new HashMap<>();
        byte[] file;

        Req(HttpExchange ex) throws IOException {
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h;
            form(ex.getRequestURI().getRawQuery());
            byte[] in;
            try (InputStream is = ex.getRequestBody()) {
                in = is.readAllBytes();
            }
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) multipart(in, ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
            else if (in.length > 0) form(new String(in, StandardCharsets.UTF_8));
        }

        private void form(String q) {
            if (q == null) return;
            for (String kv : q.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                p.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        private void multipart(byte[] in, String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(in, sep, 0);
            while (at >= 0) {
                int start = at + sep.length + 2;                       // past the boundary and its CRLF
                int next = indexOf(in, sep, start);
                if (next < 0 || start >= in.length) break;
                int head = indexOf(in, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(in, start, head - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(in, head + 4, next - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    if (headers.contains("filename=")) file = data;
                    else p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
                return i;
            }
            return -1;
        }

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int i(String k) { return num(p.get(k), -1); }

        /** A pre-escaped text (SQL style: '' and \\ doubled) as the user typed it. */
        String text(String k) { return unescape(s(k)); }

        /** The values of an SQL-like tuple val='a', 'b', ...; a tuple that starts with ", '" gets first as its first value. */
        List<String> vals(String first) {
            String v = s("val");
            if (first != null) v = "'" + first + v;
            List<String> l = new ArrayList<>();
            Matcher m = Pattern.compile("'((?:[^']|'')*)'").matcher(v);
            while (m.find()) l.add(unescape(m.group(1)));
            return l;
        }

        /** '_'-joined ids (msid, ids, pas). */
        List<Integer> ids(String k) {
            List<Integer> l = new ArrayList<>();
            for (String s : s(k).split("_")) if (!s.trim().isEmpty()) l.add(num(s, -1));
            return l;
        }
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c);
            if ((c == '\'' || c == '\\') && i + 1 < s.length() && s.charAt(i + 1) == c) i++;
        }
        return b.toString();
    }

    /** XML answer: rows whose attributes are named a00, a01, ... so that alphabetical order is the order the app reads. */
    static final class Rows {
        private final StringBuilder b = new StringBuilder();

        Rows row(Object... values) {
            b.append("<row");
            for (int i = 0; i < values.length; i++) {
                b.append(String.format(" a%02d=\"", i));
                String v = String.valueOf(values[i]);
                for (char c : v.toCharArray()) {
                    switch (c) {
                        case '&' -> b.append("&amp;");
                        case '<' -> b.append("&lt;");
                        case '>' -> b.append("&gt;");
                        case '"' -> b.append("&quot;");
                        case '\r' -> b.append("&#13;");
                        case '\n' -> b.append("&#10;");
                        case '\t' -> b.append("&#9;");
                        default -> { if (c >= 0x20) b.append(c); }
                    }
                }
                b.append('"');
            }
            b.append("/>");
            return this;
        }

        @Override
        public String toString() {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + (b.length() == 0 ? "<rows/>" : "<rows>" + b + "</rows>");
        }
    }
}
