// Stand-in for the app's servers (not part of the app): the HTTP and HTTPS front of the stub API
// (index.php?r=api/<Action>), the media files (uploads and placeholder images) and the admin path /__stub/.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/**
 * Answers every request on both the HTTP and HTTPS port with one handler, which routes by path.
 * /__stub/ is for admin: ping, reloading the store from the seed, or asking whether a chat user is
 * signed in. /media/ returns saved uploads or draws a coloured placeholder picture, /news/detail/
 * renders a stored news item as HTML, and any path with /topup is refused. Any other request is
 * parsed from its query and its URL-encoded or multipart body, then passed to Api by the part of
 * its r parameter after "api/". Upload files are stored under random names, and a thrown error
 * becomes a 500 JSON reply.
 */
final class ApiServer {
    private final HttpServer http;
    private final HttpsServer https;
    private final Path uploads;
    private final Path seed;
    /** The picture paths that the seed names, read once: the placeholders' colours are spread among them. */
    private final TreeSet<String> seededPictures = new TreeSet<>();
    private final Api api;

    ApiServer(int httpPort, int httpsPort, SSLContext ssl, Path dir, Path seed) throws IOException {
        this.uploads = Files.createDirectories(dir.resolve("uploads"));
        this.seed = seed;
        Matcher picture = Pattern.compile("\"(/media/seed/[^\"]+)\"").matcher(Files.readString(seed));
        while (picture.find()) {
            seededPictures.add(picture.group(1));
        }
        this.api = new Api(this::save);
        http = HttpServer.create(new InetSocketAddress(StubServers.ADDRESS, httpPort), 64);
        https = HttpsServer.create(new InetSocketAddress(StubServers.ADDRESS, httpsPort), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool());
        }
    }

    void start() {
        http.start();
        https.start();
    }

    void stop() {
        http.stop(0);
        https.stop(0);
    }

    private String save(Api.Upload f) throws IOException {
        String type = f.contentType == null ? "" : f.contentType.toLowerCase(Locale.US);
        String ext = type.matches("image/(png|gif|jpeg)") ? "." + type.substring(6).replace("jpeg", "jpg")
                : f.filename != null && f.filename.matches(".*\\.[A-Za-z0-9]{1,5}")
                ? f.filename.substring(f.filename.lastIndexOf('.')).toLowerCase(Locale.US) : ".png";
        String name = UUID.randomUUID() + ext;
        Files.write(uploads.resolve(name), f.bytes);
        return "http://beta.appserver.example/media/uploads/" + name;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/__stub/")) {
                admin(ex, path.substring(8));
            } else if (path.startsWith("/media/")) {
                media(ex, path);
            } else if (path.startsWith("/news/detail/")) {
                newsPage(ex, path.substring(13));
            } else if (path.contains("/topup")) {
                send(ex, 200, "application/json; charset=utf-8", J.str(J.fail(
                        "Top up needs a payment, and this server takes none: your gold balance is unchanged.")));
            } else {
                Api.Req req = parse(ex);
                String r = req.p("r");
                JsonObject reply = r.startsWith("api/") ? api.call(r.substring(4), req) : null;
                if (reply == null) {
                    send(ex, 404, "application/json; charset=utf-8", J.str(J.fail("Unknown action: " + r)));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", J.str(reply));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", J.str(J.fail("Server error: " + e)));
        } finally {
            ex.close();
        }
    }

    private void admin(HttpExchange ex, String what) throws IOException {
        if (what.equals("ping")) {
            send(ex, 200, "text/plain", StubServers.PING_REPLY);
        } else if (what.equals("reset")) {
            Store.load(seed);
            send(ex, 200, "application/json", J.str(J.ok("Store reloaded from " + seed)));
        } else if (what.startsWith("signed-in/")) {
            send(ex, 200, "text/plain", String.valueOf(ChatServer.signedIn(what.substring(10))));
        } else {
            send(ex, 404, "text/plain", "unknown admin path");
        }
    }

    private void media(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/media/uploads/")) {
            Path file = uploads.resolve(path.substring(15)).normalize();
            if (file.startsWith(uploads) && Files.isRegularFile(file)) {
                String type = Files.probeContentType(file);
                send(ex, 200, type == null ? "image/png" : type, Files.readAllBytes(file));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
            return;
        }
        // Seeded pictures are placeholders drawn here: one colour per path. The seed's pictures of one folder,
        // which are shown side by side, get hues spread evenly around the colour wheel.
        String dir = path.substring(0, path.lastIndexOf('/') + 1);
        SortedSet<String> folder = seededPictures.subSet(dir, dir + Character.MAX_VALUE);
        float hue = folder.contains(path) ? folder.headSet(path).size() / (float) folder.size() : (path.hashCode() & 0xffff) / 65536f;
        boolean gif = path.toLowerCase(Locale.US).endsWith(".gif");
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(hue, 0.5f, 0.9f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(28, 20, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, gif ? "gif" : "png", out);
        send(ex, 200, gif ? "image/gif" : "image/png", out.toByteArray());
    }

    private void newsPage(HttpExchange ex, String id) throws IOException {
        synchronized (Store.LOCK) {
            Store st = Store.get();
            for (Store.News n : st.news) {
                if (n.news_id.equals(id)) {
                    send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + n.title + "</title></head><body><h1>"
                            + n.title + "</h1>" + n.content + "</body></html>");
                    return;
                }
            }
        }
        send(ex, 404, "text/html; charset=utf-8", "<html><body>News not found</body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---------------------------------------------------------------- request parsing

    private static Api.Req parse(HttpExchange ex) throws IOException {
        Api.Req req = new Api.Req();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            urlEncoded(query, req);
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) {
                multipart(body, m.group(1), req);
            }
        } else if (body.length > 0) {
            urlEncoded(new String(body, StandardCharsets.UTF_8), req);
        }
        return req;
    }

    private static void urlEncoded(String text, Api.Req req) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            req.params.put(k, v);
        }
    }

    private static void multipart(byte[] body, String boundary, Api.Req req) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2;
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
            Matcher name = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            Matcher ctype = Pattern.compile("(?im)^Content-Type:\\s*(\\S+)").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    Api.Upload u = new Api.Upload();
                    u.filename = file.group(1);
                    u.contentType = ctype.find() ? ctype.group(1) : "application/octet-stream";
                    u.bytes = content;
                    req.files.put(name.group(1), u);
                } else {
                    req.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
