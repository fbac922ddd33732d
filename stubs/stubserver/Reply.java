// Part of the stand-in back end (see StubServer): one answer, written once.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * JSON answers go through {@link #clean}: members whose name starts with "_" are the data files'
 * own notes and are dropped, and relative links (posters/, media/, stub/) get the request's base URL.
 */
final class Reply {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final int status;
    final String type;
    final byte[] body;
    /** Set for an event stream: it writes the answer itself, after the handler's lock is released. */
    final Runnable streamer;

    private Reply(int status, String type, byte[] body) {
        this(status, type, body, null);
    }

    private Reply(int status, String type, byte[] body, Runnable streamer) {
        this.status = status;
        this.type = type;
        this.body = body;
        this.streamer = streamer;
    }

    static Reply stream(Runnable streamer) {
        return new Reply(200, null, null, streamer);
    }

    static Reply json(Req req, int status, JsonElement value) {
        String text = GSON.toJson(clean(value, req == null ? "" : req.base));
        return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(Req req, JsonElement value) {
        return json(req, 200, value);
    }

    /**
     * The error body every service of the app reads (CommErrorResp, SignErrorResponse, ResendResponse):
     * errorCode, errorMessage, method, moreInfo, uri.
     */
    static Reply error(Req req, int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", status);
        o.addProperty("errorMessage", message);
        o.addProperty("method", req == null ? "" : req.method);
        o.addProperty("moreInfo", "");
        o.addProperty("uri", req == null ? "" : "/" + req.path);
        return json(req, status, o);
    }

    static Reply bytes(String type, byte[] data) {
        return new Reply(200, type, data);
    }

    static Reply text(String type, String data) {
        return bytes(type, data.getBytes(StandardCharsets.UTF_8));
    }

    static JsonElement clean(JsonElement value, String base) {
        if (value == null || value.isJsonNull()) {
            return value;
        }
        if (value.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : value.getAsJsonArray()) {
                out.add(clean(item, base));
            }
            return out;
        }
        if (value.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet()) {
                if (!member.getKey().startsWith("_")) {
                    out.add(member.getKey(), clean(member.getValue(), base));
                }
            }
            return out;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isString()) {
            String s = primitive.getAsString();
            if (s.startsWith("posters/") || s.startsWith("media/") || s.startsWith("stub/")) {
                return new JsonPrimitive(base + s);
            }
        }
        return primitive;
    }

    void send(HttpExchange exchange) throws IOException {
        if (streamer != null) {
            streamer.run();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
