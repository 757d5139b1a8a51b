/*
 * Stand-in for the launcher's download server and for the Java runtime API; it is neither of the
 * real servers. It serves GET for the files under SITE_DIR on 127.0.0.1, with Content-Length, an
 * ETag, single "bytes=N-" ranges and If-Range, so the launcher's resuming downloads really run.
 * The runtime API path <base>/<os>/<arch>/jre/hotspot/normal/eclipse answers with a 302 to the
 * site's java17-<os>-<arch>.tar.gz (.zip for windows), or 404 when the site has none.
 *
 * Usage: java stubs/DownloadServer.java PORT SITE_DIR   (stubs/make-site.sh assembles SITE_DIR)
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadServer {

    private static final Pattern RUNTIME_API = Pattern.compile(".*/([a-z]+)/([a-z0-9]+)/jre/hotspot/normal/eclipse");
    /**
     * Only a single open-ended range such as "bytes=1000-" is served as 206. A closed range such
     * as "bytes=0-99", or a list of ranges, gets the whole file with 200. HTTP allows that, but a
     * server that supports those ranges answers 206 with just the bytes asked for.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-");

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/DownloadServer.java PORT SITE_DIR");
            System.exit(2);
        }
        Path site = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, site);
            } catch (IOException | RuntimeException error) {
                System.err.println("stand-in server: " + exchange.getRequestURI() + ": " + error);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("stand-in server: serving " + site + " on http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange exchange, Path site) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("stand-in server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        Matcher api = RUNTIME_API.matcher(path);
        if (api.matches()) {
            String archive = "java17-" + api.group(1) + "-" + api.group(2)
                    + ("windows".equals(api.group(1)) ? ".zip" : ".tar.gz");
            if (!Files.isRegularFile(site.resolve(archive))) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Location", "/" + archive);
            exchange.sendResponseHeaders(302, -1);
            return;
        }
        Path file = site.resolve(path.substring(1)).normalize();
        if (!file.startsWith(site) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        long total = body.length;
        String etag = "\"" + sha256(body).substring(0, 16) + "\"";
        Headers request = exchange.getRequestHeaders();
        Headers response = exchange.getResponseHeaders();
        response.set("ETag", etag);
        response.set("Accept-Ranges", "bytes");
        String range = request.getFirst("Range");
        String ifRange = request.getFirst("If-Range");
        Matcher ranged = range == null ? null : RANGE.matcher(range.trim());
        // A range is served only while If-Range, when sent, still names this file's ETag;
        // otherwise the whole file is sent with 200.
        if (ranged != null && ranged.matches() && (ifRange == null || etag.equals(ifRange.trim()))) {
            long start = Long.parseLong(ranged.group(1));
            if (start >= total) {
                response.set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            response.set("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
            exchange.sendResponseHeaders(206, total - start);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, (int) start, (int) (total - start));
            }
            return;
        }
        exchange.sendResponseHeaders(200, total == 0 ? -1 : total);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
