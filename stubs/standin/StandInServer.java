/*
 * StandInServer: local stand-in (JDK HttpServer only, no other dependency) for the servers the app calls:
 *  - the provider's API          GET /cat.php (favourites: action 05 add, 06 remove, 08 share)
 *  - the subtitle cache          GET /sous-titre.php?key=K, POST /sous-titre.php {"key","token","content"}
 *  - the OpenSubtitles REST API  GET /api/v1/subtitles?query&languages&type&season_number&episode_number,
 *                                POST /api/v1/download {"file_id":N} -> {"link"}, then the link
 *  - YouTube watch pages         GET /watch?v=<id> (read by the NewPipe stand-in)
 *  - media/poster/subtitle files any other path: the file under the data folder (HEAD, "Range: bytes=a-b" -> 206)
 * All from a data folder named at start; nothing is canned.
 *
 * Start:  java -cp target/classes standin.StandInServer <port> <dataDir>   (binds 127.0.0.1; port 0 = free port)
 * Tests:  new StandInServer(dataDir); start(0); getPort(); getBaseUrl() = "http://127.0.0.1:PORT"; stop();
 *         requests() = List<String> of "METHOD path?query" (raw, as received, in order); requestHeaders() = their
 *         headers, at the same indexes.
 *
 * Data folder (<dataDir>/...):
 *  favorites.json   written by /cat.php: {"<code>":{"favorites":[{"id_cat","id_ch","name","stream_icon","movie_id"}],
 *                   "shares":[{..same fields..,"to":"<cde_shared>"}]}} (fields as sent). 05 adds (replacing the entry
 *                   with the same id_ch+movie_id), 06 removes by id_ch or movie_id, 08 records a share (refused when
 *                   cde_shared is empty or the caller's own code). 200 {"success":true} or 400 {"success":false,"error"}.
 *  subtitles/<key>.srt  stored by POST /sous-titre.php (chars of key outside [A-Za-z0-9._-] become '_'; empty token
 *                   -> 400); GET -> {"found":true,"url":"<base>/subtitles/<key>.srt"} or {"found":false}.
 *  opensubtitles/<Title>[.S01E02].<lang>[.hi].srt (or .vtt)
 *                   search: <Title> contains query, both compared as lower-case letters/digits only; languages =
 *                   comma list (blank entries ignored, none = any); with season_number/episode_number only files
 *                   with that SxxEyy, without them only files with none. file_id = 1-based index of the file in
 *                   the name-sorted listing; download -> {"link":"<base>/opensubtitles/<name>"} or 404 {"message"}.
 *  youtube/<id>/    media of video <id> for /watch?v=<id> (404 if missing): video-<H>p.<ext> -> videoOnly,
 *                   audio-<kbps>k.<ext> -> audio, muxed-<H>p.<ext> -> video, first *.m3u8 -> hls. The page holds one
 *                   <script type="application/json" id="streams">{"videoOnly":[{"url","height","format"}],
 *                   "audio":[{"url","bitrate","format"}],"video":[{"url","height","format"}],"hls":"<url>|"}</script>,
 *                   absolute urls under the base url, format = file extension, lists in file-name order.
 *  anything else    served as it is, content type by extension; never outside the folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

public class StandInServer {
    private static final Pattern OS_NAME = Pattern.compile(
            "(.+?)(?:\\.S(\\d+)E(\\d+))?\\.([A-Za-z]{2,3}(?:-[A-Za-z]{2})?)(\\.hi)?\\.(srt|vtt)", Pattern.CASE_INSENSITIVE);
    private static final Pattern YT_NAME = Pattern.compile("(video|audio|muxed)-(\\d+)(p|k)\\.(\\w+)");
    private static final String TYPES = " mp4=video/mp4 m4a=audio/mp4 webm=video/webm mp3=audio/mpeg ts=video/mp2t"
            + " m3u8=application/vnd.apple.mpegurl srt=application/x-subrip vtt=text/vtt jpg=image/jpeg jpeg=image/jpeg"
            + " png=image/png json=application/json html=text/html txt=text/plain ";

    private final File dir;
    private final List<String> requests = new ArrayList<>();
    private final List<Map<String, List<String>>> requestHeaders = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    public StandInServer(File dataDir) {
        try { dir = dataDir.getCanonicalFile(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(new File(args[1]));
        s.start(Integer.parseInt(args[0]));
        System.out.println("StandInServer " + s.getBaseUrl() + " serving " + s.dir);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** Requests received so far, in order, each "METHOD path?query" as sent. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** The headers of each request in requests(), at the same index (names as the JDK gives them, e.g. "User-agent"). */
    public List<Map<String, List<String>>> requestHeaders() { synchronized (requests) { return new ArrayList<>(requestHeaders); } }

    private void handle(HttpExchange x) {
        try {
            URI u = x.getRequestURI();
            String m = x.getRequestMethod(), p = u.getPath();
            synchronized (requests) { requests.add(m + " " + u); requestHeaders.add(new HashMap<>(x.getRequestHeaders())); }
            Map<String, String> q = new HashMap<>();
            if (u.getRawQuery() != null) for (String kv : u.getRawQuery().split("&")) {
                int e = kv.indexOf('=');
                q.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
            }
            boolean post = m.equals("POST");
            if (p.equals("/cat.php")) cat(x, q);
            else if (p.equals("/sous-titre.php")) { if (post) subPut(x); else subGet(x, q); }
            else if (p.equals("/api/v1/subtitles")) osSearch(x, q);
            else if (p.equals("/api/v1/download") && post) osDownload(x);
            else if (p.equals("/watch")) watch(x, q.get("v"));
            else serve(x, file(p));
        } catch (Exception e) {
            try { json(x, 500, map("error", String.valueOf(e))); } catch (Exception ignored) { }
        } finally { x.close(); }
    }

    // ── provider API: favourites and shares, kept per code in favorites.json ──
    @SuppressWarnings("unchecked")
    private synchronized void cat(HttpExchange x, Map<String, String> q) throws IOException {
        String code = q.getOrDefault("code", ""), action = q.getOrDefault("action", "");
        String idCh = q.getOrDefault("id_ch", ""), movieId = q.getOrDefault("movie_id", "");
        File f = new File(dir, "favorites.json");
        Map<String, Object> db = f.isFile() ? (Map<String, Object>) new Json(Files.readString(f.toPath())).v() : new LinkedHashMap<>();
        Map<String, Object> mine = (Map<String, Object>) db.computeIfAbsent(code, k -> map("favorites", new ArrayList<>(), "shares", new ArrayList<>()));
        List<Object> favs = (List<Object>) mine.get("favorites"), shares = (List<Object>) mine.get("shares");
        Map<String, Object> entry = new LinkedHashMap<>();
        for (String k : new String[]{"id_cat", "id_ch", "name", "stream_icon", "movie_id"}) if (q.containsKey(k)) entry.put(k, q.get(k));
        String error = null;
        switch (action) {
            case "05":
                favs.removeIf(o -> idCh.equals(str(o, "id_ch")) && movieId.equals(str(o, "movie_id")));
                favs.add(entry);
                break;
            case "06":
                if (!favs.removeIf(o -> !idCh.isEmpty() && idCh.equals(str(o, "id_ch"))
                        || !movieId.isEmpty() && movieId.equals(str(o, "movie_id")))) error = "not a favourite";
                break;
            case "08":
                String to = q.getOrDefault("cde_shared", "");
                if (to.isEmpty() || to.equals(code)) { error = "cannot share to '" + to + "'"; break; }
                entry.put("to", to);
                shares.add(entry);
                break;
            default: error = "unknown action";
        }
        if (error != null) { json(x, 400, map("success", false, "error", error)); return; }
        Files.write(f.toPath(), toJson(db).getBytes(StandardCharsets.UTF_8));
        json(x, 200, map("success", true));
    }

    // ── subtitle cache: subtitles/<key>.srt ──
    private void subGet(HttpExchange x, Map<String, String> q) throws IOException {
        String name = "subtitles/" + safe(q.getOrDefault("key", "")) + ".srt";
        if (new File(dir, name).isFile()) json(x, 200, map("found", true, "url", getBaseUrl() + "/" + name));
        else json(x, 200, map("found", false));
    }

    private void subPut(HttpExchange x) throws IOException {
        Map<?, ?> b = (Map<?, ?>) new Json(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).v();
        String key = String.valueOf(b.get("key")), content = String.valueOf(b.get("content"));
        if (b.get("key") == null || b.get("content") == null || "".equals(b.get("token")) || b.get("token") == null) {
            json(x, 400, map("success", false, "error", "key, token and content are needed")); return;
        }
        String name = "subtitles/" + safe(key) + ".srt";
        new File(dir, "subtitles").mkdirs();
        Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        json(x, 200, map("success", true, "url", getBaseUrl() + "/" + name));
    }

    // ── OpenSubtitles: opensubtitles/<Title>[.S01E02].<lang>[.hi].srt, file_id = 1-based index in name order ──
    private List<String> osFiles() {
        String[] n = new File(dir, "opensubtitles").list();
        List<String> l = n == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(n));
        Collections.sort(l);
        return l;
    }

    private void osSearch(HttpExchange x, Map<String, String> q) throws IOException {
        String query = letters(q.getOrDefault("query", ""));
        Set<String> langs = new HashSet<>();
        for (String l : q.getOrDefault("languages", "").toLowerCase(Locale.ROOT).split(",")) if (!l.isBlank()) langs.add(l.trim());
        String want = q.containsKey("season_number") ? num(q.get("season_number")) + "x" + num(q.get("episode_number")) : null;
        List<String> files = osFiles();
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            Matcher m = OS_NAME.matcher(files.get(i));
            if (!m.matches() || query.isEmpty() || !letters(m.group(1)).contains(query)) continue;
            String lang = m.group(4).toLowerCase(Locale.ROOT);
            String se = m.group(2) == null ? null : num(m.group(2)) + "x" + num(m.group(3));
            if (!langs.isEmpty() && !langs.contains(lang) || !Objects.equals(se, want)) continue;
            data.add(map("attributes", map("language", lang, "hearing_impaired", m.group(5) != null,
                    "files", List.of(map("file_id", i + 1, "file_name", files.get(i))))));
        }
        json(x, 200, map("data", data));
    }

    private void osDownload(HttpExchange x) throws IOException {
        Object id = ((Map<?, ?>) new Json(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).v()).get("file_id");
        List<String> files = osFiles();
        int i = id instanceof Number ? ((Number) id).intValue() : 0;
        if (i < 1 || i > files.size()) { json(x, 404, map("message", "file_id " + id + " not found")); return; }
        json(x, 200, map("link", getBaseUrl() + "/opensubtitles/" + enc(files.get(i - 1))));
    }

    // ── YouTube watch page from youtube/<id>/ ──
    private void watch(HttpExchange x, String id) throws IOException {
        File d = new File(dir, "youtube/" + id);
        if (id == null || !id.matches("[\\w-]+") || !d.isDirectory()) { send(x, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8)); return; }
        Map<String, Object> s = map("videoOnly", new ArrayList<>(), "audio", new ArrayList<>(), "video", new ArrayList<>(), "hls", "");
        String[] names = d.list();
        Arrays.sort(names);
        for (String n : names) {
            String url = getBaseUrl() + "/youtube/" + enc(id) + "/" + enc(n);
            Matcher m = YT_NAME.matcher(n);
            if (n.endsWith(".m3u8")) { if ("".equals(s.get("hls"))) s.put("hls", url); }
            else if (m.matches() && (m.group(1).equals("audio") == m.group(3).equals("k"))) {
                @SuppressWarnings("unchecked") List<Object> l = (List<Object>) s.get(m.group(1).equals("video") ? "videoOnly"
                        : m.group(1).equals("muxed") ? "video" : "audio");
                l.add(map("url", url, m.group(3).equals("k") ? "bitrate" : "height", Integer.parseInt(m.group(2)), "format", m.group(4)));
            }
        }
        send(x, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>" + id + "</title></head><body>"
                + "<script type=\"application/json\" id=\"streams\">" + toJson(s) + "</script></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ── plain files, with HEAD and a single Range ──
    private void serve(HttpExchange x, File f) throws IOException {
        if (f == null || !f.isFile()) { send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        long len = f.length(), a = 0, b = len - 1;
        int code = 200;
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        int t = TYPES.indexOf(" " + ext + "=");
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher r = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
        if (r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty())) {
            if (r.group(1).isEmpty()) a = Math.max(0, len - Long.parseLong(r.group(2)));
            else { a = Long.parseLong(r.group(1)); if (!r.group(2).isEmpty()) b = Math.min(b, Long.parseLong(r.group(2))); }
            if (a > b) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(x, 416, "text/plain", new byte[0]); return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + len);
            code = 206;
        }
        try (InputStream in = new FileInputStream(f)) {
            in.skipNBytes(a);
            send(x, code, t < 0 ? "application/octet-stream" : TYPES.substring(t + ext.length() + 2, TYPES.indexOf(' ', t + 1)), b - a + 1, in);
        }
    }

    /** The file at a request path, or null when it falls outside the data folder. */
    private File file(String path) throws IOException {
        File f = new File(dir, path).getCanonicalFile();
        return f.toPath().startsWith(dir.toPath()) ? f : null;
    }

    private void json(HttpExchange x, int code, Object o) throws IOException {
        send(x, code, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        send(x, code, type, body.length, new ByteArrayInputStream(body));
    }

    private void send(HttpExchange x, int code, String type, long len, InputStream in) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(len));
            x.sendResponseHeaders(code, -1);
            return;
        }
        x.sendResponseHeaders(code, len == 0 ? -1 : len);
        OutputStream o = x.getResponseBody();
        byte[] buf = new byte[65536];
        for (int n; len > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, len))) > 0; len -= n) o.write(buf, 0, n);
        o.close();
    }

    // ── small helpers ──
    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }
    private static String safe(String key) { return key.replaceAll("[^A-Za-z0-9._-]", "_"); }
    private static String letters(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", ""); }
    private static String str(Object map, String k) { Object v = ((Map<?, ?>) map).get(k); return v == null ? "" : v.toString(); }
    private static String num(String s) { try { return String.valueOf(Integer.parseInt(s.trim())); } catch (Exception e) { return s; } }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String toJson(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(toJson(String.valueOf(e.getKey())) + ":" + toJson(e.getValue()));
            return j.toString();
        }
        if (o instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object e : (List<?>) o) j.add(toJson(e));
            return j.toString();
        }
        if (!(o instanceof String)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) o).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** Minimal JSON reader: objects, arrays, strings, numbers (Long or Double), true, false, null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object v() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) { i++; return c == '{' ? m : l; }
                do {
                    if (c == '[') { l.add(v()); ws(); continue; }
                    String k = (String) v(); ws(); i++;
                    m.put(k, v()); ws();
                } while (s.charAt(i++) == ',');
                return c == '{' ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                for (char d; (d = s.charAt(i++)) != '"'; b.append(d)) {
                    if (d != '\\') continue;
                    d = s.charAt(i++);
                    if (d == 'u') { d = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else if ("bfnrt".indexOf(d) >= 0) d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
                }
                return b.toString();
            }
            int st = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(st, i);
            return w.equals("true") ? Boolean.TRUE : w.equals("false") ? Boolean.FALSE : w.equals("null") ? null
                    : w.matches("-?\\d+") ? (Object) Long.valueOf(w) : Double.valueOf(w);
        }
    }
}
