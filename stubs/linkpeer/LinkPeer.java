/*
 * Stand-in for a paired "Link" peer: the program on another device that SafBridge's backup sync
 * and LinkTransport's request talk to. It is a small HTTPS server on 127.0.0.1 with its own
 * self-signed certificate (the client pins the certificate's SHA-256), it wants
 * "Authorization: Bearer <token>" on every request, and it keeps backups as plain files in a
 * folder:
 *
 *   GET    /backups/<name>/manifest      {"files":[{"path","size","modified"}],"directories":[..]}
 *   PUT    /backups/<name>/files/<path>  stores the body; X-Last-Modified sets the file time;
 *                                        with X-Optimize-Images: 1 an image that re-encodes
 *                                        smaller is stored re-encoded and sent back with
 *                                        X-Optimized-Path and X-Optimized-Size
 *   GET    /backups/<name>/files/<path>  the file
 *   DELETE /backups/<name>/files/<path>  removes the file
 *
 * Path segments are URL-encoded. Run: main [--port N] [--dir FOLDER] [--token 64-hex] (or the system
 * properties linkpeer.port, linkpeer.dir, linkpeer.token); it prints the port, the certificate's
 * SHA-256 and the token. From Maven:
 *   mvn -B -q test-compile exec:java -Dexec.mainClass=stubs.linkpeer.LinkPeer -Dexec.classpathScope=test -Dlinkpeer.port=8443
 */
package stubs.linkpeer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class LinkPeer implements AutoCloseable {
    private final Path root;
    private final String token;
    private final HeldCertificate certificate;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "link-peer");
        thread.setDaemon(true);
        return thread;
    });

    public LinkPeer(Path root, String token, int port) throws IOException {
        this.root = root;
        this.token = token;
        Files.createDirectories(root);
        certificate = new HeldCertificate.Builder()
            .commonName("link-peer")
            .addSubjectAlternativeName("127.0.0.1")
            .build();
        HandshakeCertificates tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.sslContext()));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public LinkPeer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + port();
    }

    public String token() {
        return token;
    }

    public Path root() {
        return root;
    }

    /** SHA-256 of the certificate's DER, 64 lower-case hex digits: what the client pins. */
    public String certificateSha256() {
        try {
            byte[] der = certificate.certificate().getEncoded();
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(der));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Called before each file request is answered. */
    protected void beforeFileRequest(String method, String path) throws IOException {
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "Missing or wrong device credential");
                return;
            }
            List<String> segments = new ArrayList<>();
            for (String raw : exchange.getRequestURI().getRawPath().split("/", -1)) {
                segments.add(URLDecoder.decode(raw, StandardCharsets.UTF_8));
            }
            // "/backups/<name>/..." splits into "", "backups", name, ...
            if (segments.size() < 4 || !segments.get(0).isEmpty() || !segments.get(1).equals("backups")
                || !isSafeSegment(segments.get(2))) {
                send(exchange, 404, "Not found");
                return;
            }
            Path backup = root.resolve(segments.get(2));
            String method = exchange.getRequestMethod();
            if (segments.size() == 4 && segments.get(3).equals("manifest")) {
                if (!method.equals("GET")) {
                    send(exchange, 405, "Method not allowed");
                    return;
                }
                sendJson(exchange, manifest(backup));
                return;
            }
            if (!segments.get(3).equals("files") || segments.size() < 5) {
                send(exchange, 404, "Not found");
                return;
            }
            List<String> pathSegments = segments.subList(4, segments.size());
            for (String segment : pathSegments) {
                if (!isSafeSegment(segment)) {
                    send(exchange, 400, "Invalid file path");
                    return;
                }
            }
            String path = String.join("/", pathSegments);
            Path file = backup.resolve(path);
            beforeFileRequest(method, path);
            switch (method) {
                case "GET" -> {
                    if (!Files.isRegularFile(file)) {
                        send(exchange, 404, "No such file");
                        return;
                    }
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file, out);
                    }
                }
                case "PUT" -> put(exchange, backup, path, file);
                case "DELETE" -> {
                    if (!Files.isRegularFile(file)) {
                        send(exchange, 404, "No such file");
                        return;
                    }
                    Files.delete(file);
                    exchange.sendResponseHeaders(204, -1);
                }
                default -> send(exchange, 405, "Method not allowed");
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, String.valueOf(e.getMessage()));
            } catch (IOException ignored) {
                // The response had already started.
            }
        }
    }

    private void put(HttpExchange exchange, Path backup, String path, Path file) throws IOException {
        if (Files.isDirectory(file)) {
            send(exchange, 409, "A folder has that name");
            return;
        }
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), ".upload-", ".part");
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            String modifiedHeader = exchange.getRequestHeaders().getFirst("X-Last-Modified");
            long modified = modifiedHeader == null ? System.currentTimeMillis() : Long.parseLong(modifiedHeader);
            Optimized optimized = "1".equals(exchange.getRequestHeaders().getFirst("X-Optimize-Images"))
                ? optimize(path, Files.readAllBytes(temp)) : null;
            if (optimized == null) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                file.toFile().setLastModified(modified);
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            Path target = backup.resolve(optimized.path);
            Files.write(target, optimized.bytes);
            target.toFile().setLastModified(modified);
            if (!target.equals(file)) Files.deleteIfExists(file);
            exchange.getResponseHeaders().set("X-Optimized-Path", optimized.path);
            exchange.getResponseHeaders().set("X-Optimized-Size", Long.toString(optimized.bytes.length));
            exchange.sendResponseHeaders(200, optimized.bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(optimized.bytes);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private record Optimized(String path, byte[] bytes) {
    }

    /**
     * BMP becomes PNG; PNG and JPEG are encoded again (JPEG at quality 0.85). The result counts
     * only when it is smaller than what was sent.
     */
    private static Optimized optimize(String path, byte[] original) throws IOException {
        int dot = path.lastIndexOf('.');
        String extension = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        String stem = dot < 0 ? path : path.substring(0, dot);
        BufferedImage image;
        try (InputStream in = new java.io.ByteArrayInputStream(original)) {
            image = ImageIO.read(in);
        }
        if (image == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String targetPath;
        switch (extension) {
            case "bmp", "png" -> {
                ImageIO.write(image, "png", out);
                targetPath = stem + ".png";
            }
            case "jpg", "jpeg" -> {
                ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(0.85f);
                try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
                    writer.setOutput(stream);
                    writer.write(null, new IIOImage(image, null, null), param);
                } finally {
                    writer.dispose();
                }
                targetPath = path;
            }
            default -> {
                return null;
            }
        }
        return out.size() < original.length ? new Optimized(targetPath, out.toByteArray()) : null;
    }

    private String manifest(Path backup) throws IOException {
        List<String> files = new ArrayList<>();
        List<String> directories = new ArrayList<>();
        if (Files.isDirectory(backup)) {
            try (Stream<Path> walk = Files.walk(backup)) {
                for (Path entry : (Iterable<Path>) walk.sorted()::iterator) {
                    if (entry.equals(backup) || entry.getFileName().toString().startsWith(".upload-")) continue;
                    String relative = backup.relativize(entry).toString().replace(File.separatorChar, '/');
                    if (Files.isDirectory(entry)) {
                        directories.add(quote(relative));
                    } else {
                        files.add("{\"path\":" + quote(relative) + ",\"size\":" + Files.size(entry)
                            + ",\"modified\":" + entry.toFile().lastModified() + "}");
                    }
                }
            }
        }
        return "{\"files\":[" + String.join(",", files) + "],\"directories\":["
            + String.join(",", directories) + "]}";
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static boolean isSafeSegment(String segment) {
        return !segment.isEmpty() && !segment.equals(".") && !segment.equals("..")
            && segment.indexOf('/') < 0 && segment.indexOf('\\') < 0;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        // Options, or the same as system properties (for mvn exec:java, whose exec.args the npm step would take).
        int port = Integer.getInteger("linkpeer.port", 0);
        Path dir = Path.of(System.getProperty("linkpeer.dir", "link-peer-data"));
        String token = System.getProperty("linkpeer.token");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--dir" -> dir = Path.of(args[i + 1]);
                case "--token" -> token = args[i + 1];
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (token == null || token.isEmpty()) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            token = HexFormat.of().formatHex(random);
        }
        token = token.toLowerCase(Locale.ROOT);
        LinkPeer peer = new LinkPeer(dir.toAbsolutePath(), token, port).start();
        System.out.println("port=" + peer.port());
        System.out.println("certificateSha256=" + peer.certificateSha256());
        System.out.println("token=" + peer.token());
        System.out.println("folder=" + peer.root());
        Thread.currentThread().join();
    }
}
