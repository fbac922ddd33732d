// Part of the stand-in back end (see StubServer): one parsed request.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query values are kept in arrival order, so a list sent as ids=a&ids=b gives both.
 */
final class Req {

    /** Thrown by handlers for a request they can't read; the server answers 400 with the message. */
    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    final HttpExchange exchange;
    final String method;
    final String path;
    /** The base URL the app used to reach this server, so links in answers point back the same way. */
    final String base;
    private final Map<String, List<String>> query = new LinkedHashMap<>();
    private byte[] body;

    Req(HttpExchange exchange, String path) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = path;
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = exchange.getLocalAddress().getAddress().getHostAddress() + ":"
                + exchange.getLocalAddress().getPort();
        }
        this.base = "http://" + host + "/";
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new BadRequest("Bad query encoding: " + s);
        }
    }

    /** First value of a query parameter, or null when it is absent. */
    String q(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** A query parameter that must be there and not blank. */
    String need(String name) {
        String value = q(name);
        if (value == null || value.trim().isEmpty()) {
            throw new BadRequest("Missing query parameter " + name);
        }
        return value.trim();
    }

    int intParam(String name, int fallback) {
        String value = q(name);
        try {
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("Not a number: " + name + "=" + value);
        }
    }

    /** Every value of a list parameter; repeated keys and comma-joined values both count. */
    List<String> ids(String name) {
        List<String> out = new ArrayList<>();
        for (String value : query.getOrDefault(name, List.of())) {
            for (String id : value.split(",")) {
                if (!id.trim().isEmpty()) {
                    out.add(id.trim());
                }
            }
        }
        return out;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The common query map carries kids_mode=true while the device is in kids mode. */
    boolean kids() {
        return "true".equalsIgnoreCase(q("kids_mode"));
    }

    byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }
        return body;
    }

    /** The body as a JSON object; an empty body reads as {}. */
    JsonObject json() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) {
                throw new BadRequest("Body is not a JSON object");
            }
            return element.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new BadRequest("Body is not JSON: " + e.getMessage());
        }
    }

    /** The first of the given members that holds a non-blank string (numbers are read as text). */
    static String str(JsonObject o, String... keys) {
        for (String key : keys) {
            JsonElement value = o == null ? null : o.get(key);
            if (value != null && value.isJsonPrimitive() && !value.getAsString().trim().isEmpty()) {
                return value.getAsString().trim();
            }
        }
        return null;
    }
}
