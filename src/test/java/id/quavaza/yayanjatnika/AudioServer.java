/*
 * Serves fixed answers over HTTP on the loopback address for the tests and counts requests per
 * path. /audio/ paths get the same audio bytes, ending in an ID3v1 tag. /page gets HTML, and
 * /stream a one-block SHOUTcast body, given only to a client that asks for Icy-MetaData. Any other
 * request gets 404. close stops the server at once.
 */
package id.quavaza.yayanjatnika;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local HTTP server on 127.0.0.1 for the tests: /audio/NAME serves audio ending in an ID3v1 tag,
 * /page an HTML page, /stream a SHOUTcast stream with metadata.
 */
final class AudioServer implements AutoCloseable
{
    /**
     * The fixed port of the activity tests; the shipped stream URL they expect uses this port.
     */
    static final int PLAYLIST_PORT = 8257;
    
    private final HttpServer server;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    
    AudioServer(final int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }
    
    String url(final String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }
    
    int hits(final String path) {
        // A path never asked for counts 0 without being added to the map.
        return this.hits.getOrDefault(path, new AtomicInteger()).get();
    }
    
    static byte[] audio() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 20000 zero bytes of audio, so the file is 20128 bytes once the 128-byte tag is added.
        out.writeBytes(new byte[20000]);
        final byte[] tag = new byte[128];
        put(tag, 0, "TAG");
        put(tag, 3, "Tagged title");
        put(tag, 33, "Test Artist");
        put(tag, 63, "Test Album");
        put(tag, 93, "1999");
        out.writeBytes(tag);
        return out.toByteArray();
    }
    
    private static void put(final byte[] to, final int at, final String s) {
        final byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, to, at, bytes.length);
    }
    
    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        // Counted before the reply is chosen, so 404 answers count too.
        this.hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        byte[] body = new byte[0];
        if (path.startsWith("/audio/")) {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            body = audio();
        }
        else if (path.equals("/page")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            body = "<html></html>".getBytes(StandardCharsets.UTF_8);
        }
        else if (path.equals("/stream") && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
            // Metadata follows every 16 bytes of audio; this body holds one such block.
            exchange.getResponseHeaders().add("icy-metaint", "16");
            exchange.getResponseHeaders().add("icy-name", "Test Radio");
            final byte[] metadata = new byte[32];
            put(metadata, 0, "StreamTitle='Now Playing';");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(new byte[16]);
            // The length byte counts 16-byte units: 32 / 16 = 2.
            out.write(metadata.length / 16);
            out.writeBytes(metadata);
            body = out.toByteArray();
        }
        // An empty body is sent as 404, and a length of -1 tells HttpServer that no body follows.
        exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
    
    @Override
    public void close() {
        this.server.stop(0);
    }
}
