/*
 * Part of the metadata service stand-in written for this project: routes HTTP calls (method and path pattern)
 * to handlers and writes their results as JSON.
 */
package cern.nxcals.stubs.metadata;

import cern.nxcals.api.exceptions.FatalDataConflictRuntimeException;
import cern.nxcals.common.utils.GlobalObjectMapperProvider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Router implements HttpHandler {
    private static final Logger log = LoggerFactory.getLogger(Router.class);
    static final ObjectMapper MAPPER = GlobalObjectMapperProvider.get();

    /** A part of the service: registers its routes when the server starts; closed when it stops. */
    public interface Endpoint extends AutoCloseable {
        void register(Router router);

        @Override
        default void close() {
        }
    }

    /** Answers a call; the result is written as JSON (null: an empty 200 answer). */
    @FunctionalInterface
    public interface Handler {
        Object handle(Call call) throws IOException;
    }

    private final List<Route> routes = new ArrayList<>();
    private final Consumer<String> authorizationObserver;

    Router(Consumer<String> authorizationObserver) {
        this.authorizationObserver = authorizationObserver;
    }

    /** Adds a route; the path is a regular expression whose groups the handler reads with Call.pathGroup. */
    public Router on(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathPattern), handler));
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            authorizationObserver.accept(exchange.getRequestHeaders().getFirst("Authorization"));
            int status = 200;
            Object result;
            try {
                result = route(exchange, path);
            } catch (IllegalArgumentException | JsonProcessingException e) {
                status = 400;
                result = e.getMessage();
            } catch (NoSuchElementException e) {
                status = 404;
                result = e.getMessage();
            } catch (FatalDataConflictRuntimeException e) {
                status = 409;
                result = e.getMessage();
            } catch (RuntimeException e) {
                log.warn("{} {} failed", exchange.getRequestMethod(), path, e);
                status = 500;
                result = String.valueOf(e);
            }
            byte[] body = status == 200 ? (result == null ? new byte[0] : MAPPER.writeValueAsBytes(result))
                    : String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private Object route(HttpExchange exchange, String path) throws IOException {
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                return route.handler.handle(new Call(exchange, matcher));
            }
        }
        throw new NoSuchElementException("No endpoint " + exchange.getRequestMethod() + " " + path);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /** One HTTP call: its query parameters, path groups and body. */
    public static final class Call {
        private final Map<String, String> query = new HashMap<>();
        private final Matcher path;
        private final String body;

        Call(HttpExchange exchange, Matcher path) throws IOException {
            this.path = path;
            this.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        private static String decode(String text) {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        }

        public String body() {
            return body;
        }

        public <T> T body(TypeReference<T> type) throws IOException {
            return MAPPER.readValue(body, type);
        }

        public <T> T body(Class<T> type) throws IOException {
            return MAPPER.readValue(body, type);
        }

        public boolean has(String parameter) {
            return query.containsKey(parameter);
        }

        public String param(String parameter) {
            String value = query.get(parameter);
            if (value == null) {
                throw new IllegalArgumentException("Missing query parameter " + parameter);
            }
            return value;
        }

        public long longParam(String parameter) {
            try {
                return Long.parseLong(param(parameter));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Query parameter " + parameter + " is not a number", e);
            }
        }

        public long pathId(int group) {
            return Long.parseLong(path.group(group));
        }
    }
}
