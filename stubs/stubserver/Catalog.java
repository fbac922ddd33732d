// Part of the stand-in back end (see StubServer): the metadata gateway (live TV, VOD, series, home
// rows, search, trending, stream URLs) and the IDEO services (characters, QnA, TTS, game movie).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Live programs are not stored: each channel's "_schedule" repeats back to back from the epoch, so
 * every program has a fixed start and a stable id "{channel bundle id}-{start in epoch seconds}",
 * and any time window can be laid out at request time. Data entries marked "_kids": true are the
 * kids-friendly ones; with kids_mode=true only those are listed.
 */
final class Catalog {

    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneOffset.UTC);
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;
    /** The category guide covers half an hour back and this many hours ahead. */
    private static final int GUIDE_HOURS = 6;
    /** Longest window the channel-id guide lays out, whatever the app asks for. */
    private static final long MAX_WINDOW = 48 * HOUR;
    private static final Set<String> STOP_WORDS =
        Set.of("the", "and", "you", "are", "what", "how", "who", "why", "does", "can");

    private final JsonObject channelsDoc;
    private final JsonObject home;
    private final JsonObject live;
    private final JsonObject ideo;
    private final JsonObject config;
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private final Map<String, JsonObject> categories = new LinkedHashMap<>();
    private final Map<String, JsonObject> vods = new LinkedHashMap<>();
    private final Map<String, JsonObject> series = new LinkedHashMap<>();
    private final Map<String, JsonObject> episodes = new LinkedHashMap<>();
    private final Map<String, JsonObject> nodes = new LinkedHashMap<>();
    /** How often each bundle id was opened or played; drives the trending list. */
    private final Map<String, AtomicInteger> views = new ConcurrentHashMap<>();
    /** How often each game-movie node was chosen; sent as its counter. */
    private final Map<String, AtomicInteger> picks = new ConcurrentHashMap<>();

    Catalog(Path data) throws IOException {
        channelsDoc = read(data.resolve("channels.json"));
        JsonObject vod = read(data.resolve("vod.json"));
        home = read(data.resolve("home.json"));
        live = read(data.resolve("live.json"));
        ideo = read(data.resolve("ideo.json"));
        config = read(data.resolve("config.json"));
        for (JsonElement e : channelsDoc.getAsJsonArray("channels")) {
            channels.put(e.getAsJsonObject().get("bundle_id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : channelsDoc.getAsJsonArray("categories")) {
            categories.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : vod.getAsJsonArray("programs")) {
            vods.put(e.getAsJsonObject().get("bundle_id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : vod.getAsJsonArray("series")) {
            JsonObject s = e.getAsJsonObject();
            series.put(s.get("id").getAsString(), s);
            for (JsonElement season : s.getAsJsonArray("seasons")) {
                for (JsonElement ep : season.getAsJsonObject().getAsJsonArray("episodes")) {
                    episodes.put(ep.getAsJsonObject().get("episode_id").getAsString(),
                        episodeJson(s, season.getAsJsonObject(), ep.getAsJsonObject()));
                }
            }
        }
        for (JsonElement e : ideo.getAsJsonObject("game_movie").getAsJsonArray("nodes")) {
            nodes.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
    }

    static JsonObject read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("bad stub data file " + file + ": " + e.getMessage(), e);
        }
    }

    /** Paths answered here, which take the app's access token when it sends one. */
    boolean owns(String path) {
        return path.startsWith("v1/") || path.startsWith("v2/") || path.startsWith("play-nodes")
            || path.startsWith("scene/") || path.equals("qna") || path.equals("tts");
    }

    boolean hasChannel(String bundleId) {
        return channels.containsKey(bundleId);
    }

    Reply route(Req r, String p) throws IOException {
        if (p.equals("pub/configuration")) {
            return Reply.ok(r, config.get("pop_window"));
        }
        if (p.equals("v1/format-stream-url")) {
            return post(r) ? formatStreamUrl(r) : notAllowed(r);
        }
        if (p.equals("qna")) {
            return post(r) ? qna(r) : notAllowed(r);
        }
        if (p.equals("tts")) {
            return post(r) ? tts(r) : notAllowed(r);
        }
        if (!owns(p)) {
            return null;
        }
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
            return notAllowed(r);
        }
        switch (p) {
            case "v1/epg/recommendation": return liveRecommend(r);
            case "v1/epg/channel/detail": return channelDetail(r);
            case "v1/epg/programlist/by/channelids": return guideByChannels(r);
            case "v1/appstart": return appStart(r);
            case "v1/epg/program/detail": return programDetail(r);
            case "v1/configuration": return Reply.ok(r, config.get("configuration"));
            case "v1/epg/programlist/by/category": return guideByCategory(r);
            case "v2/livetab": return liveTab(r);
            case "v1/vod/programs/detail": return vodList(r);
            case "v1/vod/episode": return episodeList(r);
            case "v1/is-kids-friendly": return isKids(r);
            case "v1/hometab": return homeTab(r);
            case "v1/exit/toast": return exitToast(r);
            case "v1/trend": return trending(r);
            case "v2/search": return search(r);
            case "v2/live/prompt": return livePrompts(r);
            case "play-nodes/play-list-for-play-nodes": return introductions(r);
            case "play-nodes-map/one-node": return oneNode(r);
            case "scene/qna-characters": return qnaCharacters(r);
            default: break;
        }
        String id;
        if ((id = tail(p, "v1/vod/series/")) != null) {
            return seriesDetail(r, id);
        }
        if ((id = tail(p, "v1/vod/recommend/programs/")) != null) {
            return vodRecommend(r, id);
        }
        if ((id = tail(p, "v1/vod/programs/")) != null) {
            return vodDetail(r, id);
        }
        return null;
    }

    private static boolean post(Req r) {
        return r.method.equals("POST");
    }

    private static Reply notAllowed(Req r) {
        return Reply.error(r, 405, "Method " + r.method + " not allowed on /" + r.path);
    }

    /** The single path segment after prefix, or null. */
    static String tail(String path, String prefix) {
        if (!path.startsWith(prefix)) {
            return null;
        }
        String rest = path.substring(prefix.length());
        return rest.isEmpty() || rest.contains("/") ? null : rest;
    }

    // ---------------------------------------------------------------- live TV

    private static boolean allowed(JsonObject item, Req r) {
        return !r.kids() || (item.has("_kids") && item.get("_kids").getAsBoolean());
    }

    static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis));
    }

    /** Accepts the app's format (any offset; a "+" that arrived as a space too) or epoch seconds/ms. */
    static long parseTime(String name, String value) {
        String s = value.trim().replace(' ', '+');
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            if (s.matches("\\d{1,15}")) {
                long n = Long.parseLong(s);
                return n < 100_000_000_000L ? n * 1000 : n;
            }
            throw new Req.BadRequest("Bad time " + name + "=" + value + ", expected yyyy-MM-dd'T'HH:mm:ssXXX");
        }
    }

    /** The channel's programs that overlap [from, to), laid out from its repeating schedule. */
    List<JsonObject> programs(JsonObject channel, long from, long to) {
        JsonArray schedule = channel.getAsJsonArray("_schedule");
        long cycle = 0;
        for (JsonElement show : schedule) {
            cycle += show.getAsJsonObject().get("minutes").getAsLong() * MINUTE;
        }
        List<JsonObject> out = new ArrayList<>();
        long start = from - Math.floorMod(from, cycle);
        for (int i = 0; start < to; i++) {
            JsonObject show = schedule.get(i % schedule.size()).getAsJsonObject();
            long end = start + show.get("minutes").getAsLong() * MINUTE;
            if (end > from) {
                out.add(liveProgram(channel, show, start, end));
            }
            start = end;
        }
        return out;
    }

    private JsonObject current(JsonObject channel, long now) {
        return programs(channel, now, now + 1).get(0);
    }

    private JsonObject liveProgram(JsonObject channel, JsonObject show, long start, long end) {
        String bundle = channel.get("bundle_id").getAsString();
        String title = show.get("title").getAsString();
        String desc = show.get("desc").getAsString();
        JsonObject p = new JsonObject();
        p.addProperty("id", bundle + "-" + start / 1000);
        p.addProperty("channel_id", channel.get("id").getAsString());
        p.addProperty("bundle_id", bundle);
        p.addProperty("title", title);
        p.addProperty("number", 0);
        p.addProperty("desc", desc);
        p.addProperty("short_desc", firstSentence(desc));
        p.addProperty("date_publish", time(start).substring(0, 10));
        p.addProperty("length", (end - start) / 1000);
        p.add("rating", show.get("rating"));
        p.addProperty("language", "en");
        p.add("genre", show.has("genre") ? show.get("genre") : channel.get("genre"));
        p.add("ad_breaks", new JsonArray());
        p.add("vast_urls", new JsonArray());
        p.addProperty("start", time(start));
        p.addProperty("end", time(end));
        String slug = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        p.addProperty("poster_h_small", "posters/" + slug + "_h.png");
        p.addProperty("poster_v_small", "posters/" + slug + "_v.png");
        p.add("drm", channel.get("drm"));
        p.add("media", channel.get("media"));
        p.add("source", channel.get("source"));
        p.add("provider", channel.get("provider"));
        p.addProperty("type", "channel");
        p.addProperty("channel_name", channel.get("name").getAsString());
        return p;
    }

    private static String firstSentence(String text) {
        int dot = text.indexOf(". ");
        return dot < 0 ? text : text.substring(0, dot + 1);
    }

    /** A channel as the app's Channel model reads it, with its programs in [from, to). */
    private JsonObject channelJson(JsonObject channel, long from, long to) {
        JsonObject c = channel.deepCopy();
        c.add("channel_id", channel.get("id"));
        c.add("channel_name", channel.get("name"));
        c.addProperty("isConvertedUrl", false);
        JsonArray list = new JsonArray();
        for (JsonObject program : programs(channel, from, to)) {
            list.add(program);
        }
        c.add("programs", list);
        return c;
    }

    private JsonObject channelByAnyId(String id) {
        JsonObject channel = channels.get(id);
        if (channel != null) {
            return channel;
        }
        for (JsonObject c : channels.values()) {
            if (id.equals(c.get("id").getAsString()) || id.equals(c.get("uiid").getAsString())) {
                return c;
            }
        }
        return null;
    }

    private void viewed(String bundleId) {
        views.computeIfAbsent(bundleId, k -> new AtomicInteger()).incrementAndGet();
    }

    /** Recommended channels with their programs in the asked window (default: the next two hours). */
    private Reply liveRecommend(Req r) {
        long now = System.currentTimeMillis();
        long from = r.q("start") == null ? now : parseTime("start", r.q("start"));
        long to = r.q("end") == null ? from + 2 * HOUR : parseTime("end", r.q("end"));
        JsonObject rec = live.getAsJsonObject("recommendation");
        JsonArray cells = new JsonArray();
        for (JsonElement e : rec.getAsJsonArray("channels")) {
            JsonObject pick = e.getAsJsonObject();
            JsonObject channel = channels.get(pick.get("bundle_id").getAsString());
            if (channel == null || !allowed(channel, r)) {
                continue;
            }
            JsonObject cell = channelJson(channel, from, Math.min(to, from + MAX_WINDOW));
            for (Map.Entry<String, JsonElement> m : pick.entrySet()) {
                cell.add(m.getKey(), m.getValue());
            }
            cells.add(cell);
        }
        JsonObject out = new JsonObject();
        out.add("id", rec.get("id"));
        out.add("cells", cells);
        return Reply.ok(r, out);
    }

    /** Channels by bundle id (or server id / number), each with the program on now. */
    private Reply channelDetail(Req r) {
        long now = System.currentTimeMillis();
        JsonArray out = new JsonArray();
        for (String id : r.ids("ids")) {
            JsonObject channel = channelByAnyId(id);
            if (channel != null) {
                viewed(channel.get("bundle_id").getAsString());
                out.add(channelJson(channel, now, now + 1));
            }
        }
        return Reply.ok(r, out);
    }

    private Reply guideByChannels(Req r) {
        long from = parseTime("start", r.need("start"));
        long to = parseTime("end", r.need("end"));
        if (to <= from) {
            throw new Req.BadRequest("end must be after start");
        }
        to = Math.min(to, from + MAX_WINDOW);
        JsonArray out = new JsonArray();
        for (String id : r.ids("ids")) {
            JsonObject channel = channelByAnyId(id);
            if (channel != null) {
                out.add(channelJson(channel, from, to));
            }
        }
        return Reply.ok(r, out);
    }

    /**
     * The start channel (the kids one in kids mode) with its current program. The system property
     * stubserver.appstart, read on each request, lets a test change the answer: "403" (region not
     * supported) or a screen type such as "normal" (no full-screen start).
     */
    private Reply appStart(Req r) {
        String mode = System.getProperty("stubserver.appstart");
        if ("403".equals(mode)) {
            return Reply.error(r, 403, "Service not available in your country or region");
        }
        long now = System.currentTimeMillis();
        JsonObject start = live.getAsJsonObject("app_start");
        JsonObject channel = channels.get(start.get(r.kids() ? "kids_channel" : "channel").getAsString());
        JsonArray list = new JsonArray();
        if (channel != null) {
            list.add(channelJson(channel, now, now + 1));
        }
        JsonObject out = new JsonObject();
        out.add("channels", list);
        if (mode != null && !mode.isEmpty()) {
            out.addProperty("screen_type", mode);
        } else {
            out.add("screen_type", start.get("screen_type"));
        }
        return Reply.ok(r, out);
    }

    /** Live programs by id; ids that name no program of the schedule are left out. */
    private Reply programDetail(Req r) {
        JsonArray out = new JsonArray();
        for (String id : r.ids("ids")) {
            int dash = id.lastIndexOf('-');
            if (dash <= 0 || !id.substring(dash + 1).matches("\\d{1,12}")) {
                continue;
            }
            JsonObject channel = channels.get(id.substring(0, dash));
            long start = Long.parseLong(id.substring(dash + 1)) * 1000;
            if (channel != null) {
                for (JsonObject program : programs(channel, start, start + 1)) {
                    if (program.get("id").getAsString().equals(id)) {
                        out.add(program);
                    }
                }
            }
        }
        return Reply.ok(r, out);
    }

    private Reply guideByCategory(Req r) {
        String id = r.need("category_id");
        JsonObject category = categories.get(id);
        if (category == null) {
            return Reply.error(r, 404, "Unknown category " + id);
        }
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (JsonElement e : category.getAsJsonArray("channels")) {
            JsonObject channel = channels.get(e.getAsString());
            if (channel != null && allowed(channel, r)) {
                list.add(channelJson(channel, now - 30 * MINUTE, now + GUIDE_HOURS * HOUR));
            }
        }
        JsonObject out = new JsonObject();
        out.add("category", category.get("name"));
        out.add("active_icon", category.get("active_icon"));
        out.add("normal_icon", category.get("normal_icon"));
        out.add("channels", list);
        out.add("category_id", category.get("id"));
        out.addProperty("type", r.q("type") != null ? r.q("type") : category.get("type").getAsString());
        out.addProperty("index", new ArrayList<>(categories.keySet()).indexOf(id));
        return Reply.ok(r, out);
    }

    /** Categories in order; in kids mode only those with a kids-friendly channel. */
    private Reply liveTab(Req r) {
        // a test sets stubserver.livetabFails to see the app's failed load
        if (Boolean.getBoolean("stubserver.livetabFails")) {
            return Reply.error(r, 503, "Live tab not available");
        }
        JsonArray lines = new JsonArray();
        for (JsonObject category : categories.values()) {
            boolean any = false;
            for (JsonElement e : category.getAsJsonArray("channels")) {
                JsonObject channel = channels.get(e.getAsString());
                any |= channel != null && allowed(channel, r);
            }
            if (any) {
                JsonObject line = category.deepCopy();
                line.remove("channels");
                lines.add(line);
            }
        }
        return tab(r, channelsDoc, lines);
    }

    /** A tab answer: the tab's id and name with its lines. */
    private static Reply tab(Req r, JsonObject doc, JsonArray lines) {
        JsonObject out = new JsonObject();
        out.add("id", doc.get("id"));
        out.add("name", doc.get("name"));
        out.add("lines", lines);
        return Reply.ok(r, out);
    }

    private Reply livePrompts(Req r) {
        JsonObject prompts = live.getAsJsonObject("prompts");
        JsonArray lines = new JsonArray();
        for (JsonObject category : categories.values()) {
            JsonArray cells = new JsonArray();
            for (JsonElement e : prompts.getAsJsonArray("cells")) {
                JsonObject prompt = e.getAsJsonObject();
                JsonObject channel = channels.get(prompt.get("bundle_id").getAsString());
                if (channel == null || !allowed(channel, r)
                        || !category.getAsJsonArray("channels").contains(prompt.get("bundle_id"))) {
                    continue;
                }
                JsonArray items = new JsonArray();
                for (JsonElement b : prompt.getAsJsonArray("items")) {
                    JsonObject vod = vods.get(b.getAsString());
                    if (vod != null && allowed(vod, r)) {
                        items.add(vodJson(vod));
                    }
                }
                if (items.size() > 0) {
                    JsonObject cell = new JsonObject();
                    cell.add("bundle_id", prompt.get("bundle_id"));
                    cell.add("position", prompt.get("position"));
                    cell.add("prompt_items", items);
                    cells.add(cell);
                }
            }
            if (cells.size() > 0) {
                JsonObject line = new JsonObject();
                line.add("line_id", category.get("id"));
                line.add("cells", cells);
                lines.add(line);
            }
        }
        JsonObject out = new JsonObject();
        out.add("live_id", prompts.get("live_id"));
        out.add("lines", lines);
        return Reply.ok(r, out);
    }

    /** The listed channels, those whose current program has the most time left first. */
    private Reply exitToast(Req r) {
        long now = System.currentTimeMillis();
        JsonObject toast = live.getAsJsonObject("exit_toast");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : toast.getAsJsonArray("channels")) {
            JsonObject channel = channels.get(e.getAsString());
            if (channel != null && allowed(channel, r)) {
                list.add(channelJson(channel, now, now + 1));
            }
        }
        list.sort(Comparator.comparingLong((JsonObject c) -> -parseTime("end",
            c.getAsJsonArray("programs").get(0).getAsJsonObject().get("end").getAsString())));
        JsonArray channelsOut = new JsonArray();
        list.stream().limit(toast.get("size").getAsInt()).forEach(channelsOut::add);
        JsonObject out = new JsonObject();
        out.add("channels", channelsOut);
        out.add("title", toast.get("title"));
        out.add("type", toast.get("type"));
        return Reply.ok(r, out);
    }

    // ---------------------------------------------------------------- VOD and series

    private JsonObject vodByAnyId(String id) {
        JsonObject vod = vods.get(id);
        if (vod != null) {
            return vod;
        }
        for (JsonObject v : vods.values()) {
            if (id.equals(v.get("id").getAsString())) {
                return v;
            }
        }
        return null;
    }

    /** A VOD entry as the app's Program reads it; a series entry plays its first episode. */
    private JsonObject vodJson(JsonObject vod) {
        JsonObject p = vod.deepCopy();
        if (!p.has("media") && p.has("series_id")) {
            JsonObject s = series.get(p.get("series_id").getAsString());
            p.addProperty("media", s.get("_media").getAsString());
        }
        return p;
    }

    private JsonObject episodeJson(JsonObject s, JsonObject season, JsonObject episode) {
        JsonObject p = episode.deepCopy();
        p.add("id", episode.get("episode_id"));
        p.add("series_id", s.get("id"));
        for (JsonObject vod : vods.values()) {
            if (vod.has("series_id") && vod.get("series_id").equals(s.get("id"))) {
                p.add("bundle_id", vod.get("bundle_id"));
            }
        }
        p.addProperty("app_episode_title", "S" + season.get("season_number").getAsInt() + " E"
            + episode.get("number").getAsInt() + " " + episode.get("title").getAsString());
        if (!p.has("media")) {
            p.add("media", s.get("_media"));
        }
        for (String key : new String[] {"genre", "rating", "language", "source", "provider",
                "poster_h_small", "poster_v_small"}) {
            if (!p.has(key) && s.has(key)) {
                p.add(key, s.get(key));
            }
        }
        p.addProperty("short_desc", firstSentence(episode.get("desc").getAsString()));
        p.addProperty("type", "avod");
        return p;
    }

    private Reply vodList(Req r) {
        JsonArray out = new JsonArray();
        for (String id : r.ids("ids")) {
            JsonObject vod = vodByAnyId(id);
            if (vod != null) {
                out.add(vodJson(vod));
            }
        }
        return Reply.ok(r, out);
    }

    private Reply vodDetail(Req r, String id) {
        JsonObject vod = vodByAnyId(id);
        if (vod == null) {
            return Reply.error(r, 404, "Program " + id + " not found");
        }
        viewed(vod.get("bundle_id").getAsString());
        JsonObject out = new JsonObject();
        out.add("program", vodJson(vod));
        return Reply.ok(r, out);
    }

    private Reply episodeList(Req r) {
        JsonArray out = new JsonArray();
        for (String id : r.ids("ids")) {
            if (episodes.containsKey(id)) {
                out.add(episodes.get(id));
            }
        }
        return Reply.ok(r, out);
    }

    private Reply seriesDetail(Req r, String id) {
        JsonObject s = series.get(id);
        if (s == null) {
            return Reply.error(r, 404, "Series " + id + " not found");
        }
        JsonObject out = s.deepCopy();
        for (JsonElement season : out.getAsJsonArray("seasons")) {
            JsonObject so = season.getAsJsonObject();
            so.add("series_id", s.get("id"));
            JsonArray list = new JsonArray();
            for (JsonElement ep : so.getAsJsonArray("episodes")) {
                list.add(episodes.get(ep.getAsJsonObject().get("episode_id").getAsString()));
            }
            so.add("episodes", list);
        }
        return Reply.ok(r, out);
    }

    private static Set<String> genres(JsonObject item) {
        Set<String> out = new HashSet<>();
        if (item.has("genre")) {
            for (JsonElement g : item.getAsJsonArray("genre")) {
                out.add(g.getAsString().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    /** Other VOD entries sharing a genre with the given one, the most shared genres first. */
    private Reply vodRecommend(Req r, String id) {
        JsonObject base = vodByAnyId(id);
        if (base == null) {
            return Reply.error(r, 404, "Program " + id + " not found");
        }
        Set<String> wanted = genres(base);
        List<JsonObject> list = new ArrayList<>();
        Map<JsonObject, Integer> score = new LinkedHashMap<>();
        for (JsonObject vod : vods.values()) {
            Set<String> shared = genres(vod);
            shared.retainAll(wanted);
            if (vod != base && !shared.isEmpty() && allowed(vod, r)) {
                score.put(vod, shared.size());
                list.add(vod);
            }
        }
        list.sort(Comparator.comparingInt((JsonObject v) -> -score.get(v)));
        JsonArray out = new JsonArray();
        list.forEach(v -> out.add(vodJson(v)));
        return Reply.ok(r, out);
    }

    private Reply isKids(Req r) {
        String id = r.need("bundle_id");
        String type = r.need("type");
        JsonObject item = type.equals("channel") ? channelByAnyId(id) : vodByAnyId(id);
        if (item == null) {
            return Reply.error(r, 404, "Unknown " + type + " " + id);
        }
        JsonObject out = new JsonObject();
        out.addProperty("is_kids", item.has("_kids") && item.get("_kids").getAsBoolean());
        return Reply.ok(r, out);
    }

    // ---------------------------------------------------------------- home, trending, search

    private JsonObject cell(String bundleId, int order, long now) {
        JsonObject channel = channels.get(bundleId);
        JsonObject c = new JsonObject();
        JsonObject from;
        if (channel != null) {
            JsonObject program = current(channel, now);
            from = channel;
            c.addProperty("type", "channel");
            c.add("channel_id", channel.get("id"));
            c.add("bundle_id", channel.get("bundle_id"));
            c.add("title", channel.get("name"));
            c.add("description", program.get("title"));
            c.add("short_desc", program.get("short_desc"));
            c.add("genre", channel.get("genre"));
            c.add("length", program.get("length"));
            c.add("link", channel.get("media"));
            c.add("channel_poster_showtype", channel.get("poster_type"));
        } else {
            JsonObject vod = vodJson(vods.get(bundleId));
            from = vod;
            c.addProperty("type", "avod");
            c.add("program_id", vod.get("id"));
            c.add("bundle_id", vod.get("bundle_id"));
            c.add("title", vod.get("title"));
            c.add("description", vod.get("desc"));
            c.add("short_desc", vod.get("short_desc"));
            c.add("genre", vod.get("genre"));
            c.add("length", vod.get("length"));
            c.add("link", vod.get("media"));
            c.add("ideo_qna_ready", vod.get("ideo_qna_ready"));
            c.add("is_multi_ending", vod.get("is_multi_ending"));
            c.add("ad_breaks", vod.get("ad_breaks"));
            c.add("vast_urls", vod.get("vast_urls"));
            if (vod.has("series_id")) {
                JsonObject s = series.get(vod.get("series_id").getAsString());
                JsonObject first = s.getAsJsonArray("seasons").get(0).getAsJsonObject()
                    .getAsJsonArray("episodes").get(0).getAsJsonObject();
                JsonObject episode = episodes.get(first.get("episode_id").getAsString());
                c.add("episode_id", episode.get("episode_id"));
                c.add("number", episode.get("number"));
                c.add("app_episode_title", episode.get("app_episode_title"));
                c.add("length", episode.get("length"));
            }
        }
        c.addProperty("order", order);
        c.add("source", from.get("source"));
        c.add("provider", from.get("provider"));
        c.add("drm", from.get("drm"));
        for (Map.Entry<String, JsonElement> m : from.entrySet()) {
            if (m.getKey().startsWith("poster_")) {
                c.add(m.getKey(), m.getValue());
            }
        }
        return c;
    }

    /** Home rows with cells built from the catalog; the continue row is left for the app to fill. */
    private Reply homeTab(Req r) {
        long now = System.currentTimeMillis();
        JsonArray lines = new JsonArray();
        for (JsonElement e : home.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject().deepCopy();
            JsonArray cells = new JsonArray();
            for (JsonElement item : line.getAsJsonArray("items")) {
                String id = item.getAsString();
                JsonObject entry = channels.containsKey(id) ? channels.get(id) : vods.get(id);
                if (entry != null && allowed(entry, r)) {
                    cells.add(cell(id, cells.size(), now));
                }
            }
            line.remove("items");
            line.add("cells", cells);
            if (cells.size() > 0 || "continue".equals(Req.str(line, "type"))) {
                lines.add(line);
            }
        }
        return tab(r, home, lines);
    }

    /** Most opened or played first; the data's seed order breaks ties. */
    private Reply trending(Req r) {
        JsonObject trend = live.getAsJsonObject("trending");
        List<String> seed = new ArrayList<>();
        trend.getAsJsonArray("seed").forEach(e -> seed.add(e.getAsString()));
        List<String> ids = new ArrayList<>();
        for (String id : concat(channels.keySet(), vods.keySet())) {
            JsonObject entry = channels.containsKey(id) ? channels.get(id) : vods.get(id);
            if (allowed(entry, r)) {
                ids.add(id);
            }
        }
        ids.sort(Comparator.comparingInt((String id) -> -views.getOrDefault(id, new AtomicInteger()).get())
            .thenComparingInt(id -> seed.contains(id) ? seed.indexOf(id) : seed.size()));
        JsonArray items = new JsonArray();
        for (String id : ids.subList(0, Math.min(ids.size(), trend.get("size").getAsInt()))) {
            boolean channel = channels.containsKey(id);
            JsonObject item = new JsonObject();
            item.addProperty("bundle_id", id);
            item.add("id", (channel ? channels.get(id) : vods.get(id)).get("id"));
            item.addProperty("order", items.size() + 1);
            item.addProperty("type", channel ? "channel" : "avod");
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("id", trend.get("id"));
        out.add("items", items);
        return Reply.ok(r, out);
    }

    private static List<String> concat(Set<String> a, Set<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    private static void addText(StringBuilder text, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return;
        }
        if (value.isJsonArray()) {
            value.getAsJsonArray().forEach(v -> addText(text, v));
        } else if (value.isJsonPrimitive()) {
            text.append(' ').append(value.getAsString().toLowerCase(Locale.ROOT));
        }
    }

    /** Everything a keyword can match: names, descriptions, genres, program or episode titles. */
    private String searchText(JsonObject entry) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[] {"name", "title", "description", "desc", "genre"}) {
            addText(text, entry.get(key));
        }
        if (entry.has("_schedule")) {
            for (JsonElement show : entry.getAsJsonArray("_schedule")) {
                addText(text, show.getAsJsonObject().get("title"));
                addText(text, show.getAsJsonObject().get("desc"));
            }
        }
        if (entry.has("series_id")) {
            for (JsonObject episode : episodes.values()) {
                if (episode.get("series_id").equals(entry.get("series_id"))) {
                    addText(text, episode.get("title"));
                }
            }
        }
        return text.toString();
    }

    /**
     * Every word of the keyword must start a word of the entry. type=channel (the lite flavour) or
     * type=avod narrows the kinds searched; page counts from 1.
     */
    private Reply search(Req r) {
        String keyword = r.q("keyword") == null ? "" : r.q("keyword").trim().toLowerCase(Locale.ROOT);
        int page = Math.max(1, r.intParam("page", 1));
        int size = Math.max(1, Math.min(500, r.intParam("page_size", 20)));
        String type = r.q("type");
        List<JsonObject> hits = new ArrayList<>();
        if (!keyword.isEmpty()) {
            String[] words = keyword.split("\\s+");
            for (String id : concat(channels.keySet(), vods.keySet())) {
                boolean channel = channels.containsKey(id);
                JsonObject entry = channel ? channels.get(id) : vods.get(id);
                String kind = channel ? "channel" : "avod";
                if ((type != null && !type.isEmpty() && !type.equals(kind)) || !allowed(entry, r)) {
                    continue;
                }
                String text = searchText(entry);
                boolean all = true;
                for (String word : words) {
                    all &= Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(word)).matcher(text).find();
                }
                if (all) {
                    JsonObject item = new JsonObject();
                    item.addProperty("bundle_id", id);
                    item.add("title", entry.has("name") ? entry.get("name") : entry.get("title"));
                    item.add("poster_h_small", entry.get("poster_h_small"));
                    item.addProperty("type", kind);
                    hits.add(item);
                }
            }
        }
        JsonArray items = new JsonArray();
        hits.stream().skip((long) (page - 1) * size).limit(size).forEach(items::add);
        String query = r.q("keyword") == null ? "" : r.q("keyword").trim();
        JsonObject data = new JsonObject();
        data.addProperty("source_type", "stub-index");
        data.addProperty("text", hits.isEmpty() ? "No results for \"" + query + "\""
            : hits.size() + " results for \"" + query + "\"");
        data.add("items", items);
        JsonObject out = new JsonObject();
        out.addProperty("total_pages", (hits.size() + size - 1) / size);
        out.addProperty("page", page);
        out.addProperty("total", hits.size());
        out.add("data", data);
        return Reply.ok(r, out);
    }

    // ---------------------------------------------------------------- stream URLs

    /**
     * Makes the stream and VAST links absolute and fills their {{name}} placeholders (plain or
     * percent-encoded) from the request's params object. Counts as a play for trending.
     */
    private Reply formatStreamUrl(Req r) throws IOException {
        JsonObject body = r.json();
        String stream = Req.str(body, "stream_url", "streamUrl", "media");
        if (stream == null) {
            throw new Req.BadRequest("stream_url is missing");
        }
        String bundle = Req.str(body, "bundle_id", "bundleId");
        if (bundle != null) {
            viewed(bundle);
        }
        JsonObject params = body.has("params") && body.get("params").isJsonObject()
            ? body.getAsJsonObject("params") : new JsonObject();
        JsonArray vast = new JsonArray();
        JsonElement vastIn = body.has("vast_urls") ? body.get("vast_urls") : body.get("vastUrls");
        if (vastIn != null && vastIn.isJsonArray()) {
            vastIn.getAsJsonArray().forEach(v -> vast.add(fill(absolute(r, v.getAsString()), params)));
        }
        JsonObject out = new JsonObject();
        out.addProperty("stream_url", fill(absolute(r, stream), params));
        out.add("vast_urls", vast);
        out.addProperty("has_convert", true);
        return Reply.ok(r, out);
    }

    private static String absolute(Req r, String url) {
        boolean absolute = url.startsWith("http://") || url.startsWith("https://");
        return absolute ? url : r.base + url.replaceFirst("^/+", "");
    }

    private static String fill(String url, JsonObject params) {
        for (Map.Entry<String, JsonElement> m : params.entrySet()) {
            if (m.getValue().isJsonPrimitive()) {
                String value = URLEncoder.encode(m.getValue().getAsString(), StandardCharsets.UTF_8)
                    .replace("+", "%20");
                url = url.replace("{{" + m.getKey() + "}}", value)
                    .replace("%7B%7B" + m.getKey() + "%7D%7D", value);
            }
        }
        return url;
    }

    // ---------------------------------------------------------------- IDEO

    /** Characters of a bundle, those on screen at time (playback position, ms) first. */
    private Reply qnaCharacters(Req r) {
        String bundle = r.need("bundle_id");
        JsonObject all = ideo.getAsJsonObject("qna_characters");
        if (!all.has(bundle)) {
            return Reply.error(r, 404, "No IDEO characters for " + bundle);
        }
        String time = r.q("time");
        long second = time == null || !time.matches("\\d+") ? -1 : Long.parseLong(time) / 1000;
        List<JsonObject> list = new ArrayList<>();
        all.getAsJsonArray(bundle).forEach(e -> list.add(e.getAsJsonObject()));
        list.sort(Comparator.comparingInt((JsonObject c) -> onScreen(c, second) ? 0 : 1));
        JsonArray characters = new JsonArray();
        list.forEach(characters::add);
        String room = r.q("roomId") != null && !r.q("roomId").isEmpty() ? r.q("roomId") : "room-" + bundle;
        JsonObject xmpp = ideo.getAsJsonObject("xmpp").deepCopy();
        xmpp.addProperty("room", room);
        xmpp.addProperty("qrcode", "xmpp:" + room + "@" + xmpp.get("domain").getAsString() + "?join");
        JsonObject out = new JsonObject();
        out.addProperty("qna", r.base + "api/platform/proxy/qna");
        out.addProperty("tts", r.base + "api/platform/proxy/tts");
        out.add("characters", characters);
        out.add("xmpp", xmpp);
        return Reply.ok(r, out);
    }

    private static boolean onScreen(JsonObject character, long second) {
        for (JsonElement scene : character.getAsJsonArray("_scenes")) {
            JsonArray range = scene.getAsJsonArray();
            if (second >= range.get(0).getAsLong() && second < range.get(1).getAsLong()) {
                return true;
            }
        }
        return false;
    }

    /** The character whose qna (or tts) key and secret the request carries, with its bundle id. */
    private Object[] character(JsonObject body, String service) {
        String key = Req.str(body, "key");
        String secret = Req.str(body, "secret");
        JsonObject all = ideo.getAsJsonObject("qna_characters");
        for (String bundle : all.keySet()) {
            for (JsonElement e : all.getAsJsonArray(bundle)) {
                JsonObject creds = e.getAsJsonObject().getAsJsonObject(service);
                if (creds != null && creds.get("key").getAsString().equals(key)
                        && creds.get("secret").getAsString().equals(secret)) {
                    return new Object[] {e.getAsJsonObject(), bundle};
                }
            }
        }
        return null;
    }

    /**
     * Answers with the sentence of the character's facts or its program's description that shares
     * the most words with the question.
     */
    private Reply qna(Req r) throws IOException {
        JsonObject body = r.json();
        String question = Req.str(body, "text");
        if (question == null) {
            throw new Req.BadRequest("text is missing");
        }
        Object[] found = character(body, "qna");
        if (found == null) {
            return Reply.error(r, 401, "Unknown QnA key or secret");
        }
        JsonObject character = (JsonObject) found[0];
        JsonObject program = vods.get((String) found[1]);
        Set<String> asked = words(question);
        String best = null;
        int bestScore = 0;
        String facts = character.get("_facts").getAsString() + " "
            + (program == null ? "" : program.get("desc").getAsString());
        for (String sentence : facts.split("(?<=[.!?])\\s+")) {
            Set<String> shared = words(sentence);
            shared.retainAll(asked);
            if (shared.size() > bestScore) {
                bestScore = shared.size();
                best = sentence;
            }
        }
        String name = character.get("nickName").getAsString();
        String title = program == null ? "this show" : program.get("title").getAsString();
        JsonObject out = new JsonObject();
        out.addProperty("answer", best != null ? best
            : "I'm " + name + " from " + title + ". I don't know about \"" + question + "\" yet, ask me about "
                + title + "!");
        return Reply.ok(r, out);
    }

    private static Set<String> words(String text) {
        Set<String> out = new HashSet<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (w.length() > 2 && !STOP_WORDS.contains(w)) {
                out.add(w.endsWith("s") && w.length() > 3 ? w.substring(0, w.length() - 1) : w);
            }
        }
        return out;
    }

    private Reply tts(Req r) throws IOException {
        JsonObject body = r.json();
        String text = Req.str(body, "text");
        if (text == null) {
            throw new Req.BadRequest("text is missing");
        }
        if (character(body, "tts") == null) {
            return Reply.error(r, 401, "Unknown TTS key or secret");
        }
        return Reply.bytes("audio/wav", Media.wav(text));
    }

    private Reply introductions(Req r) {
        String id = r.need("playNodeId");
        if (!nodes.containsKey(id)) {
            return Reply.error(r, 404, "Unknown play node " + id);
        }
        JsonObject all = ideo.getAsJsonObject("game_movie").getAsJsonObject("introductions");
        return Reply.ok(r, all.has(id) ? all.get(id) : new JsonArray());
    }

    /** By nodeId (a choice the viewer made, so it counts) or by bundleId (the story's first node). */
    private Reply oneNode(Req r) {
        JsonObject node = null;
        String nodeId = r.q("nodeId");
        String bundleId = r.q("bundleId");
        if (nodeId != null && !nodeId.isEmpty()) {
            node = nodes.get(nodeId);
            if (node != null) {
                picks.computeIfAbsent(nodeId, k -> new AtomicInteger()).incrementAndGet();
            }
        } else if (bundleId != null && !bundleId.isEmpty()) {
            // the app may name the VOD by its program id
            JsonObject vod = vodByAnyId(bundleId);
            String bundle = vod == null ? bundleId : vod.get("bundle_id").getAsString();
            node = nodes.values().stream().filter(n -> n.get("bundleId").getAsString().equals(bundle))
                .findFirst().orElse(null);
        } else {
            throw new Req.BadRequest("nodeId or bundleId is needed");
        }
        if (node == null) {
            return Reply.error(r, 404, "No play node for " + (nodeId != null ? nodeId : bundleId));
        }
        JsonObject choice = new JsonObject();
        choice.addProperty("defaultPlay", true);
        choice.addProperty("choiceImageLink", "");
        choice.addProperty("hint", "");
        return Reply.ok(r, nodeContent(node, choice));
    }

    /** A node with the whole story below it: each choice carries its own node and choices. */
    private JsonObject nodeContent(JsonObject node, JsonObject choice) {
        JsonObject detail = node.deepCopy();
        detail.addProperty("counter", picks.getOrDefault(node.get("id").getAsString(), new AtomicInteger()).get());
        JsonArray next = new JsonArray();
        for (JsonElement e : node.getAsJsonArray("next")) {
            JsonObject child = nodes.get(e.getAsJsonObject().get("nodeId").getAsString());
            if (child != null) {
                next.add(nodeContent(child, e.getAsJsonObject()));
            }
        }
        detail.add("next", next);
        JsonObject out = new JsonObject();
        out.add("defaultPlay", choice.get("defaultPlay"));
        out.add("choiceImageLink", choice.get("choiceImageLink"));
        out.add("hint", choice.get("hint"));
        out.add("detail", detail);
        return out;
    }
}
