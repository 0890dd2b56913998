/*
 * STAND-IN for the app's web site (Site.WWW / Site.MOBILE), which can't be had here. Not the real
 * site: a small HTTPS server on this machine that serves a folder of made-up content.
 *
 *  - any file under the folder at its path (a folder's index.html for a folder);
 *  - /app/offline/manifest.json built from the packs in app/offline/<pack id>/ (pack.properties
 *    and the pack's files), each file's bytes, SHA-256 and url computed from what is served;
 *  - a Range request ("bytes=N-") gets 206 and the rest of the file;
 *  - the Bible reader pages /rui-bible/ (the reading books), /rui-bible/index.html?book=B (B's
 *    chapters), /rui-bible/verse.html?book=B&c=N (chapter N's verses, N 1 when missing) and
 *    ...&v=M (verse M's text), made from the reading packs in app/offline/; an unknown book,
 *    chapter or verse gets 404;
 *  - /user/, the signed-in reader's page: it greets the name in the "user" cookie, or asks the
 *    reader to log in.
 *
 * The site's names reach it through the JVM's -Djdk.net.hosts.file (127.0.0.1), and its
 * certificate (-Dsite.keystore, made by build/android-build.sh) through -Djavax.net.ssl.trustStore.
 * Start it alone, after a build, with org.json from the Android jar that Maven fetched:
 *   java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *     -Dsite.keystore=target/android/site/site.p12 stubs/java/standin/SiteStandIn.java stubs/site
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;


public final class SiteStandIn {
    public static final String ORIGIN = "https://www.readingapp.example";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final Pattern USER = Pattern.compile("(?:^|;\\s*)user=([^;]*)");

    private static HttpsServer server;
    private static volatile Path content;

    private SiteStandIn() {}

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/site"));
        System.out.println("Stand-in site serving " + content + " on https://127.0.0.1:" + port());
    }

    /** Starts once per JVM; a later call only points it at another content folder. */
    public static synchronized void start(Path folder) throws Exception {
        content = folder.toAbsolutePath();
        if (server != null) return;
        String keystore = System.getProperty("site.keystore", "target/android/site/site.p12");
        char[] password = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port()), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", SiteStandIn::handle);
        server.start();
    }

    /** Stops it, so that the site can't be reached. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static int port() {
        return Integer.getInteger("site.port", 443);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("/app/offline/manifest.json".equals(path)) {
                send(ex, 200, "application/json", manifest().getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            if (path.matches("/rui-bible(/|/index\\.html|/verse\\.html)?")) {
                String page = bible(path, ex.getRequestURI().getQuery());
                if (page == null) send(ex, 404, "text/plain", new byte[0], null);
                else send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            if ("/user/".equals(path)) {
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                Matcher user = USER.matcher(cookie == null ? "" : cookie);
                String title = user.find() ? "欢迎，" + user.group(1) : "请先登录";
                send(ex, 200, "text/html; charset=utf-8", page(title, "").getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            Path file = content.resolve(path.substring(1)).normalize();
            if (Files.isDirectory(file)) file = file.resolve("index.html");
            if (!file.startsWith(content) || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain", new byte[0], null);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String range = ex.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range);
            if (m != null && m.matches() && Long.parseLong(m.group(1)) < body.length) {
                int from = Integer.parseInt(m.group(1));
                byte[] rest = java.util.Arrays.copyOfRange(body, from, body.length);
                send(ex, 206, mime(path), rest, "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                return;
            }
            send(ex, 200, mime(path), body, null);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** A Bible reader page from the reading packs, or null for an unknown book, chapter or verse. */
    private static String bible(String path, String query) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String book = q.get("book");
        StringBuilder list = new StringBuilder("<ul>");
        String title = null;
        // chapter -> verse -> {h1, mainHtml}, from every file of the book's pack
        TreeMap<Integer, TreeMap<Integer, JSONObject>> chapters = new TreeMap<>();
        for (Path dir : packDirs()) {
            Properties p = properties(dir);
            if (!"reading".equals(p.getProperty("section"))) continue;
            if (book == null) {
                link(list, "/rui-bible/index.html?book=" + p.getProperty("work") + "&tab=chapter", p.getProperty("title"));
            } else if (book.equals(p.getProperty("work"))) {
                title = p.getProperty("title");
                String files = p.getProperty("file", p.getProperty("files", ""));
                for (String entry : files.split(",")) {
                    JSONObject verses = new JSONObject(Files.readString(dir.resolve(entry.trim().split(":")[0])))
                            .getJSONObject("verses");
                    for (Iterator<String> keys = verses.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        String[] cv = key.split("/");
                        chapters.computeIfAbsent(Integer.valueOf(cv[0]), c -> new TreeMap<>())
                                .put(Integer.valueOf(cv[1]), verses.getJSONObject(key));
                    }
                }
            }
        }
        if (book == null) return page("圣经解经", list + "</ul>");
        if (title == null) return null;
        if (!path.endsWith("/verse.html")) {
            for (int c : chapters.keySet()) link(list, "/rui-bible/verse.html?book=" + book + "&c=" + c, "第" + c + "章");
            return page(title, list + "</ul>");
        }
        int c = number(q.getOrDefault("c", "1"));
        TreeMap<Integer, JSONObject> verses = chapters.get(c);
        if (verses == null) return null;
        if (q.containsKey("v")) {
            JSONObject verse = verses.get(number(q.get("v")));
            return verse == null ? null : page(verse.optString("h1"), verse.optString("mainHtml"));
        }
        for (int v : verses.keySet()) {
            link(list, "/rui-bible/verse.html?book=" + book + "&c=" + c + "&v=" + v, title + " " + c + ":" + v);
        }
        return page(title + " 第" + c + "章", list + "</ul>");
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void link(StringBuilder list, String href, String text) {
        list.append("<li><a href='").append(xml(href)).append("'>").append(xml(text)).append("</a></li>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>"
                + xml(title) + "</title></head><body><h1>" + xml(title) + "</h1>" + body + "</body></html>";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
    }

    private static List<Path> packDirs() throws IOException {
        try (Stream<Path> list = Files.list(content.resolve("app/offline"))) {
            return list.filter(d -> Files.isRegularFile(d.resolve("pack.properties"))).sorted()
                    .collect(Collectors.toList());
        }
    }

    private static Properties properties(Path dir) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("pack.properties"))) {
            p.load(r);
        }
        return p;
    }

    /**
     * One pack per folder app/offline/<id>/ with a pack.properties (UTF-8): section, title, work,
     * version, format, encoding, and either file (a single-file pack) or files (name:chapter,...).
     * bytes, sha256 and url come from the files served.
     */
    private static String manifest() throws Exception {
        StringBuilder packs = new StringBuilder();
        for (Path dir : packDirs()) {
            Properties p = properties(dir);
            String id = dir.getFileName().toString();
            StringBuilder pack = new StringBuilder("{\"id\":" + quote(id));
            for (String key : new String[]{"section", "title", "work", "version", "format", "encoding"}) {
                if (p.containsKey(key)) pack.append(",\"").append(key).append("\":").append(quote(p.getProperty(key)));
            }
            if (p.containsKey("file")) {
                pack.append(',').append(describe(dir, id, p.getProperty("file")));
            } else {
                StringBuilder files = new StringBuilder();
                long total = 0;
                for (String entry : p.getProperty("files").split(",")) {
                    String[] nameChapter = entry.trim().split(":");
                    total += Files.size(dir.resolve(nameChapter[0]));
                    files.append(files.length() == 0 ? "" : ",").append("{\"name\":").append(quote(nameChapter[0]))
                            .append(",\"chapter\":").append(nameChapter[1]).append(',')
                            .append(describe(dir, id, nameChapter[0])).append('}');
                }
                pack.append(",\"bytes\":").append(total).append(",\"files\":[").append(files).append(']');
            }
            packs.append(packs.length() == 0 ? "" : ",\n").append(pack).append('}');
        }
        return "{\"manifestVersion\":1,\"packs\":[\n" + packs + "]}\n";
    }

    /** "bytes":..,"sha256":..,"url":.. of one served file. */
    private static String describe(Path dir, String id, String name) throws Exception {
        byte[] data = Files.readAllBytes(dir.resolve(name));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return "\"bytes\":" + data.length + ",\"sha256\":\"" + hex + "\",\"url\":"
                + quote(ORIGIN + "/app/offline/" + id + "/" + name);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String mime(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".html") || p.endsWith("/")) return "text/html; charset=utf-8";
        if (p.endsWith(".css")) return "text/css";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String contentRange)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (contentRange != null) ex.getResponseHeaders().set("Content-Range", contentRange);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
