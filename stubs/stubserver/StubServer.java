// Stand-in for the app's back end (metadata gateway, user service, SSE server, poster CDN, QnA and
// TTS services), which can't be had here. One loopback HTTP server answers every endpoint the app
// calls, computing each answer from the request and the data files in stubs/data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One base URL serves every service. Each service may use {@link #baseUrl()} as it is or with its
 * own base path appended (api/protectedmetadata/, api/platform/metadata/, api/platform/proxy/,
 * api/ideo-message/): those prefixes are dropped before routing. The two paths that the user
 * service and the SSE server share (ideo/message/connection/{id}) are told apart by method: GET
 * opens the event stream, DELETE closes it.
 *
 * <p>System properties: stubserver.data (data directory, default stubs/data under the working
 * directory), stubserver.country and stubserver.region (the IP-info answer, default US and CA),
 * stubserver.tokenTtl (access-token lifetime in seconds, default 3600), stubserver.heartbeat (SSE
 * heartbeat in milliseconds, default 15000), stubserver.autoActivate (new accounts start active,
 * default false).
 */
public final class StubServer {

    private static final String[] SERVICE_PREFIXES = {
        "api/protectedmetadata/", "api/platform/metadata/", "api/platform/proxy/", "api/ideo-message/"
    };

    private final HttpServer http;
    private final ExecutorService pool;
    private final Catalog catalog;
    private final Accounts accounts;
    private final Media media;
    private final String baseUrl;

    private StubServer(HttpServer http, ExecutorService pool, Path data) throws IOException {
        this.http = http;
        this.pool = pool;
        this.catalog = new Catalog(data);
        this.accounts = new Accounts(data);
        this.media = new Media(data.resolve("media"), catalog);
        this.baseUrl = "http://" + http.getAddress().getAddress().getHostAddress() + ":"
            + http.getAddress().getPort() + "/";
    }

    /**
     * Starts the server on the loopback address. Port 0 takes a free port. The data directory is read
     * once, here, so a missing or broken file fails the start rather than a later request.
     */
    public static StubServer start(int port) throws IOException {
        String dir = System.getProperty("stubserver.data");
        Path data = Paths.get(dir != null && !dir.isEmpty() ? dir : "stubs/data").toAbsolutePath();
        if (!Files.isDirectory(data)) {
            throw new IOException("stub server data directory not found: " + data);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Event streams hold their thread for as long as the app listens, so the pool must grow.
        AtomicInteger count = new AtomicInteger();
        ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stubserver-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        StubServer server = new StubServer(http, pool, data);
        http.setExecutor(pool);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** For example http://127.0.0.1:41234/ (always ends in a slash, as Retrofit requires). */
    public String baseUrl() {
        return baseUrl;
    }

    /** Ends open event streams first, so their threads don't hold the stop. */
    public void stop() {
        accounts.closeStreams();
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Req req = null;
        try {
            req = new Req(exchange, route(exchange));
            reply = dispatch(req);
        } catch (Req.BadRequest e) {
            reply = Reply.error(req, 400, e.getMessage());
        } catch (RuntimeException | IOException e) {
            reply = Reply.error(req, 500, e.toString());
        }
        reply.send(exchange);
    }

    /** The path without its leading slash, doubled slashes or service prefix. */
    private static String route(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        for (String prefix : SERVICE_PREFIXES) {
            if (path.startsWith(prefix)) {
                return path.substring(prefix.length());
            }
        }
        return path;
    }

    private Reply dispatch(Req req) throws IOException {
        String path = req.path;
        if (path.startsWith("media/") || path.startsWith("posters/")) {
            return media.route(req, path);
        }
        Reply reply = accounts.route(req, path);
        if (reply != null) {
            return reply;
        }
        if (catalog.owns(path)) {
            // Metadata calls without a user ("null null") pass; a token that is sent must be live.
            Reply denied = accounts.checkAccess(req);
            if (denied != null) {
                return denied;
            }
        }
        reply = catalog.route(req, path);
        if (reply != null) {
            return reply;
        }
        return Reply.error(req, 404, "No such endpoint: " + req.method + " /" + path);
    }

    /**
     * Runs the server until the process is killed: java -cp ... stubserver.StubServer [port]. Prints
     * the base URL on the first line.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = start(port);
        System.out.println(server.baseUrl());
        System.out.flush();
        Thread.currentThread().join();
    }
}
