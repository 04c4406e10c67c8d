/*
 * The metadata service stand-in written for this project: a small HTTP service on localhost serving the
 * endpoints that the metadata client calls, from an in-memory MetadataStore. It ignores the Authorization header.
 * Tests start it in-process (start(0) gives the port); stubs/start runs main.
 */
package cern.nxcals.stubs.metadata;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class MetadataServer {
    private final MetadataStore store;
    private final List<Router.Endpoint> endpoints;
    private volatile Consumer<String> authorizationObserver = header -> {
    };
    private HttpServer server;
    private ExecutorService executor;

    public MetadataServer(MetadataStore store) {
        this.store = store;
        Storage storage = Storage.configured();
        // The parts of the service, one line each.
        this.endpoints = List.of(
                new SystemEndpoints(store),
                new EntityEndpoints(store),
                new VariableEndpoints(store),
                new HierarchyEndpoints(store),
                new EntityResourceEndpoints(store, storage),
                new RecordConsumer(store, storage));
    }

    public MetadataStore getStore() {
        return store;
    }

    /** Sees the Authorization header of every call (null when absent), e.g. for tests; the service ignores it. */
    public void observeAuthorization(Consumer<String> observer) {
        this.authorizationObserver = observer;
    }

    /** Starts on the port (0: a free one) of localhost and returns the port. */
    public synchronized int start(int port) throws IOException {
        Router router = new Router(header -> authorizationObserver.accept(header));
        endpoints.forEach(endpoint -> endpoint.register(router));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", router);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "metadata-service");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() throws Exception {
        server.stop(0);
        executor.shutdownNow();
        for (Router.Endpoint endpoint : endpoints) {
            endpoint.close();
        }
    }

    /** Argument: the port (default: system property metadata.port, else 19093). Runs until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("metadata.port", 19093);
        MetadataServer server = new MetadataServer(new MetadataStore());
        System.out.println("Metadata service stand-in on http://localhost:" + server.start(port));
        new CountDownLatch(1).await();
    }
}
