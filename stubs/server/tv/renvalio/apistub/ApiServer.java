/*
 * Stand-in for the app's API server, which can't be had here: a small HTTP server on this machine
 * that keeps its own data (series with videos and sources, tags, series tags, users, follows,
 * votes, watches, notifications, config), loads it from apistub-data.json and changes it as calls
 * come in. Every answer is computed from that store, as {"ok": true, "data": ...} or
 * {"ok": false, "error": "..."}. A caller is the user of its X-User-Token header, else the device
 * of its X-Device-Id header. /files/ serves small real files: images, and the videos' sections,
 * with Range support so that downloads can resume.
 * Run: java ... tv.renvalio.apistub.ApiServer [port] (18480 by default).
 */
package tv.renvalio.apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class ApiServer {
    public static final int DEFAULT_PORT = 18480;
    /** Bytes of one video section file. */
    public static final int SECTION_SIZE = 256 * 1024;

    private static final int FOLLOW = 110100;
    private static final int DEVICE_FOLLOW = 110300;
    private static final int WATCH = 110500;
    private static final int DEVICE_WATCH = 110600;

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String base;
    private final ObjectNode store;
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** Each entry: {owner, seriesId, at}. */
    private final List<Map<String, Object>> follows = new ArrayList<Map<String, Object>>();
    /** Each entry: {owner, seriesId, videoId, at}. */
    private final List<Map<String, Object>> watches = new ArrayList<Map<String, Object>>();
    private final Set<String> readNotifications = new HashSet<String>();
    private long clock;

    private ApiServer(int port) throws IOException {
        InputStream in = ApiServer.class.getClassLoader().getResourceAsStream("apistub-data.json");
        store = (ObjectNode) mapper.readTree(in);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("API stub server at " + s.base + "/api/");
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-User-Token")));
            String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
            Object data;
            synchronized (this) {
                data = call(path.replaceFirst("^/api/", ""), params, user, device);
            }
            ObjectNode answer = mapper.createObjectNode().put("ok", true);
            answer.set("data", mapper.valueToTree(data));
            send(exchange, 200, answer);
        } catch (ApiError e) {
            send(exchange, e.status, mapper.createObjectNode().put("ok", false).put("error", e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, mapper.createObjectNode().put("ok", false).put("error", e.toString()));
        }
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    // ---- the API ----

    private Object call(String path, Map<String, String> p, String user, String device) {
        String owner = user != null ? user : "device:" + device;
        switch (path) {
            case "config/show":
                return config(p);
            case "config/auto_share":
                return store.path("config").path("auto_share");
            case "user/register":
                return register(p.get("nick"), p.get("password"));
            case "user/login":
                return login(p.get("nick"), p.get("password"));
            case "user/login_by_third_party":
                return loginByThirdParty(toInt(p.get("t")), p.get("usid"));
            case "user/logout":
                tokens.values().remove(user);
                return true;
            case "user/bind_third_party":
                return bind(requireUser(user), toInt(p.get("t")), p.get("usid"), p.get("nick"));
            case "user/unbind_third_party":
                return unbind(requireUser(user), toInt(p.get("t")));
            case "series/show":
                return seriesDetail(find("series", required(p, "series_id")), owner, p);
            case "series/search":
                return page(searchSeries(p, owner), p);
            case "series/follow":
                return follow(owner, find("series", required(p, "series_id")), true);
            case "series/unfollow":
                return follow(owner, find("series", required(p, "series_id")), false);
            case "series/series_tag_index":
                return page(seriesTagsWhere("seriesId", required(p, "series_id"), owner), p);
            case "series_tag/index":
            case "tag/series_tag_index":
                return page(inCategories(seriesTagsWhere("tagId", required(p, "tag_id"), owner),
                        split(p.get("series_categories"))), p);
            case "series_tag/vote":
                return vote(owner, required(p, "series_id"), required(p, "tag_id"), true);
            case "series_tag/unvote":
                return vote(owner, required(p, "series_id"), required(p, "tag_id"), false);
            case "series_tag/name_vote":
                return nameVote(owner, user, required(p, "series_id"), required(p, "tag_name"), toInt(p.get("t")));
            case "tag/show":
                return tagDetail(find("tags", required(p, "tag_id")), owner);
            case "tag/actor":
                return page(tagsWhere(Arrays.asList(5), null, null), p);
            case "tag/featured":
                return page(tagsWhere(null, null, required(p, "key")), p);
            case "tag/search":
                return page(tagsWhere(toInts(p.get("t")), p.get("ancestor_tag_ids"), null), p);
            case "activity/user":
                return page(activities(requireUser(user).path("id").asText(), toInts(p.get("t"))), p);
            case "activity/device":
                return page(activities(owner, toInts(p.get("t"))), p);
            case "video/watch":
                return watch(owner, required(p, "video_id"));
            case "video/play_selection":
                return playSelection(split(p.get("video_ids")), split(p.get("playable_url_prefixes")));
            case "video/parse_javascript":
                return parseJavascript(split(p.get("video_ids")));
            case "video/download_url":
                return downloadUrls(split(p.get("video_ids")));
            case "notification/index":
                return notifications(String.valueOf(device));
            default:
                throw new ApiError(404, "no such call: " + path);
        }
    }

    private Object config(Map<String, String> p) {
        JsonNode value = store.path("config").get(required(p, "key"));
        if (value == null) {
            throw new ApiError(404, "no config " + p.get("key"));
        }
        if (value.isArray() && p.containsKey("offset")) {
            List<Object> items = new ArrayList<Object>();
            value.forEach(v -> items.add(absolute(v.deepCopy())));
            return page(items, p);
        }
        return absolute(value.deepCopy());
    }

    private ObjectNode register(String nick, String password) {
        if (nick == null || nick.isEmpty() || password == null || password.isEmpty()) {
            throw new ApiError(400, "name and password are needed");
        }
        for (JsonNode u : store.path("users")) {
            if (u.path("nick").asText().equals(nick)) {
                throw new ApiError(409, "the name is taken");
            }
        }
        ObjectNode u = ((ArrayNode) store.get("users")).addObject();
        u.put("id", "u" + UUID.randomUUID()).put("nick", nick).put("password", password).putNull("avatarUrl");
        u.putArray("thirdPartyAccounts");
        return userJson(u, null);
    }

    private ObjectNode login(String nick, String password) {
        for (JsonNode u : store.path("users")) {
            if (u.path("nick").asText().equals(nick) && u.path("password").asText().equals(password)) {
                return userJson(u, newToken(u));
            }
        }
        throw new ApiError(401, "wrong name or password");
    }

    private ObjectNode loginByThirdParty(int t, String usid) {
        for (JsonNode u : store.path("users")) {
            for (JsonNode a : u.path("thirdPartyAccounts")) {
                if (a.path("t").asInt() == t && a.path("usid").asText().equals(usid)) {
                    return userJson(u, newToken(u));
                }
            }
        }
        return null;
    }

    private ObjectNode bind(ObjectNode u, int t, String usid, String nick) {
        ArrayNode accounts = (ArrayNode) u.get("thirdPartyAccounts");
        unbind(u, t);
        accounts.addObject().put("t", t).put("usid", usid).put("nick", nick);
        return userJson(u, tokenOf(u));
    }

    private ObjectNode unbind(ObjectNode u, int t) {
        ArrayNode accounts = (ArrayNode) u.get("thirdPartyAccounts");
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).path("t").asInt() == t) {
                accounts.remove(i);
            }
        }
        return userJson(u, tokenOf(u));
    }

    private String newToken(JsonNode u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.path("id").asText());
        return token;
    }

    private String tokenOf(JsonNode u) {
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(u.path("id").asText())) {
                return e.getKey();
            }
        }
        return null;
    }

    private ObjectNode requireUser(String user) {
        if (user == null) {
            throw new ApiError(401, "not signed in");
        }
        return find("users", user);
    }

    private ObjectNode userJson(JsonNode u, String token) {
        ObjectNode json = mapper.createObjectNode();
        json.put("id", u.path("id").asText()).put("nick", u.path("nick").asText());
        json.put("avatarUrl", u.hasNonNull("avatarUrl") ? base + u.path("avatarUrl").asText() : null);
        json.put("token", token);
        json.set("thirdPartyAccounts", u.path("thirdPartyAccounts").deepCopy());
        return json;
    }

    // ---- series ----

    private ObjectNode seriesJson(JsonNode s, String owner) {
        ObjectNode json = mapper.createObjectNode();
        for (String f : new String[] {"id", "name", "intro", "score", "releasedTime", "totalEpisodeCount"}) {
            json.set(f, s.get(f));
        }
        json.set("alias", s.path("alias").deepCopy());
        json.putObject("image").put("url", base + s.path("imageUrl").asText());
        String id = s.path("id").asText();
        int followCount = 0;
        boolean followed = false;
        for (Map<String, Object> f : follows) {
            if (f.get("seriesId").equals(id)) {
                followCount++;
                followed |= f.get("owner").equals(owner);
            }
        }
        json.put("followCount", followCount).put("followed", followed);
        ArrayNode tags = json.putArray("tags");
        for (JsonNode tagId : s.path("tagIds")) {
            tags.add(tagLight(find("tags", tagId.asText())));
        }
        ArrayNode videos = json.putArray("videos");
        JsonNode latest = null;
        List<String> order = new ArrayList<String>();
        for (JsonNode v : s.path("videos")) {
            videos.add(videoJson(v));
            if (v.path("t").asInt() == 0 && (latest == null || v.path("number").asInt() > latest.path("number").asInt())) {
                latest = v;
            }
            if (!order.contains(v.path("source").asText())) {
                order.add(v.path("source").asText());
            }
        }
        json.set("latestVideo", latest == null ? null : videoJson(latest));
        json.set("videoSourceOrder", mapper.valueToTree(order));
        Map<String, Object> watched = latestWatch(owner, id);
        if (watched != null) {
            json.putObject("followActivity").set("watchedLatestVideo",
                    videoJson(findVideo((String) watched.get("videoId"))[1]));
        }
        return json;
    }

    private ObjectNode seriesDetail(JsonNode s, String owner, Map<String, String> p) {
        ObjectNode json = seriesJson(s, owner);
        List<Integer> types = toInts(p.get("series_tags_t"));
        int limit = p.containsKey("series_tags_limit") ? toInt(p.get("series_tags_limit")) : Integer.MAX_VALUE;
        ArrayNode seriesTags = json.putArray("seriesTags");
        for (Object st : seriesTagsWhere("seriesId", s.path("id").asText(), owner)) {
            ObjectNode stJson = (ObjectNode) st;
            if ((types.isEmpty() || types.contains(stJson.path("tag").path("t").asInt())) && seriesTags.size() < limit) {
                seriesTags.add(stJson);
            }
        }
        return json;
    }

    private ObjectNode videoJson(JsonNode v) {
        ObjectNode json = v.deepCopy();
        json.remove("sections");
        return json;
    }

    private List<Object> searchSeries(Map<String, String> p, String owner) {
        String keyword = p.get("keyword");
        List<String> tagNames = new ArrayList<String>(split(p.get("tags")));
        tagNames.addAll(split(p.get("series_categories")));
        List<Object> result = new ArrayList<Object>();
        for (JsonNode s : store.path("series")) {
            if (keyword != null && !keyword.isEmpty() && !s.path("name").asText().contains(keyword)) {
                continue;
            }
            Set<String> names = new HashSet<String>();
            for (JsonNode tagId : s.path("tagIds")) {
                names.add(find("tags", tagId.asText()).path("name").asText());
            }
            if (names.containsAll(tagNames)) {
                result.add(seriesJson(s, owner));
            }
        }
        return result;
    }

    private boolean follow(String owner, JsonNode s, boolean on) {
        String id = s.path("id").asText();
        follows.removeIf(f -> f.get("owner").equals(owner) && f.get("seriesId").equals(id));
        if (on) {
            follows.add(entry("owner", owner, "seriesId", id, "at", ++clock));
        }
        return on;
    }

    private boolean watch(String owner, String videoId) {
        JsonNode[] found = findVideo(videoId);
        watches.add(entry("owner", owner, "seriesId", found[0].path("id").asText(), "videoId", videoId, "at", ++clock));
        return true;
    }

    private Map<String, Object> latestWatch(String owner, String seriesId) {
        Map<String, Object> latest = null;
        for (Map<String, Object> w : watches) {
            if (w.get("owner").equals(owner) && w.get("seriesId").equals(seriesId)) {
                latest = w;
            }
        }
        return latest;
    }

    /**
     * Follows (110100 / 110300) and watches (110500 / 110600) of the owner, newest first; a
     * series watched again shows once, at its latest watch.
     */
    private List<Object> activities(String owner, List<Integer> types) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        boolean device = owner.startsWith("device:");
        if (types.contains(device ? DEVICE_FOLLOW : FOLLOW)) {
            for (Map<String, Object> f : follows) {
                if (f.get("owner").equals(owner)) {
                    found.add(entry("t", device ? DEVICE_FOLLOW : FOLLOW, "seriesId", f.get("seriesId"), "at", f.get("at")));
                }
            }
        }
        if (types.contains(device ? DEVICE_WATCH : WATCH)) {
            Set<String> seen = new HashSet<String>();
            for (int i = watches.size() - 1; i >= 0; i--) {
                Map<String, Object> w = watches.get(i);
                if (w.get("owner").equals(owner) && seen.add((String) w.get("seriesId"))) {
                    found.add(entry("t", device ? DEVICE_WATCH : WATCH, "seriesId", w.get("seriesId"), "at", w.get("at")));
                }
            }
        }
        found.sort((a, b) -> Long.compare((Long) b.get("at"), (Long) a.get("at")));
        List<Object> result = new ArrayList<Object>();
        for (Map<String, Object> a : found) {
            ObjectNode json = mapper.createObjectNode();
            json.put("id", "a" + a.get("at")).put("t", (Integer) a.get("t"));
            ObjectNode series = seriesJson(find("series", (String) a.get("seriesId")), owner);
            json.set("relatedObject", series);
            json.set("watchedLatestVideo", series.path("followActivity").get("watchedLatestVideo"));
            result.add(json);
        }
        return result;
    }

    // ---- tags ----

    private ObjectNode tagLight(JsonNode t) {
        ObjectNode json = mapper.createObjectNode();
        json.put("id", t.path("id").asText()).put("name", t.path("name").asText())
                .put("displayedName", t.path("name").asText()).put("t", t.path("t").asInt());
        if (t.hasNonNull("imageUrl")) {
            json.put("imageUrl", base + t.path("imageUrl").asText());
            json.putObject("image").put("url", base + t.path("imageUrl").asText());
        }
        return json;
    }

    private ObjectNode tagJson(JsonNode t) {
        ObjectNode json = tagLight(t);
        String id = t.path("id").asText();
        int votes = 0;
        List<String> seriesNames = new ArrayList<String>();
        for (JsonNode st : store.path("seriesTags")) {
            if (st.path("tagId").asText().equals(id)) {
                votes += st.path("voters").size();
                seriesNames.add(find("series", st.path("seriesId").asText()).path("name").asText());
            }
        }
        for (JsonNode s : store.path("series")) {
            for (JsonNode tagId : s.path("tagIds")) {
                if (tagId.asText().equals(id) && !seriesNames.contains(s.path("name").asText())) {
                    seriesNames.add(s.path("name").asText());
                }
            }
        }
        ArrayNode posterity = mapper.createArrayNode();
        for (JsonNode other : store.path("tags")) {
            for (JsonNode a : other.path("ancestorTagIds")) {
                if (a.asText().equals(id)) {
                    posterity.add(tagLight(other));
                }
            }
        }
        json.put("voteCount", votes).put("seriesCount", seriesNames.size()).put("posterityTagCount", posterity.size());
        json.set("posterityTags", posterity);
        json.set("seriesNames", seriesNames.isEmpty() ? null : mapper.valueToTree(seriesNames));
        if (t.hasNonNull("creatorId")) {
            json.set("creator", userJson(find("users", t.path("creatorId").asText()), null).without("token"));
        }
        return json;
    }

    private ObjectNode tagDetail(JsonNode t, String owner) {
        ObjectNode json = tagJson(t);
        json.set("seriesTags", mapper.valueToTree(seriesTagsWhere("tagId", t.path("id").asText(), owner)));
        return json;
    }

    private List<Object> tagsWhere(List<Integer> types, String ancestor, String featured) {
        List<Object> result = new ArrayList<Object>();
        for (JsonNode t : store.path("tags")) {
            if (types != null && !types.isEmpty() && !types.contains(t.path("t").asInt())) {
                continue;
            }
            if (ancestor != null && !split(ancestor).isEmpty()) {
                boolean under = false;
                for (JsonNode a : t.path("ancestorTagIds")) {
                    under |= split(ancestor).contains(a.asText());
                }
                if (!under) {
                    continue;
                }
            }
            if (featured != null && !featured.equals(t.path("featured").asText())) {
                continue;
            }
            result.add(tagJson(t));
        }
        return result;
    }

    private List<Object> seriesTagsWhere(String field, String value, String owner) {
        List<Object> result = new ArrayList<Object>();
        Set<String> listed = new HashSet<String>();
        for (JsonNode st : store.path("seriesTags")) {
            if (st.path(field).asText().equals(value)) {
                result.add(seriesTagJson(st, owner));
                listed.add(st.path("seriesId").asText() + "|" + st.path("tagId").asText());
            }
        }
        if (field.equals("tagId")) {
            for (JsonNode s : store.path("series")) {
                for (JsonNode tagId : s.path("tagIds")) {
                    if (tagId.asText().equals(value) && listed.add(s.path("id").asText() + "|" + value)) {
                        ObjectNode st = mapper.createObjectNode().put("id", "st-" + s.path("id").asText() + "-" + value)
                                .put("seriesId", s.path("id").asText()).put("tagId", value);
                        st.putArray("voters");
                        result.add(seriesTagJson(st, owner));
                    }
                }
            }
        }
        result.sort((a, b) -> ((JsonNode) b).path("voteCount").asInt() - ((JsonNode) a).path("voteCount").asInt());
        return result;
    }

    /**
     * The series tags whose series has every one of the category tags named.
     */
    private List<Object> inCategories(List<Object> seriesTags, List<String> categories) {
        List<Object> result = new ArrayList<Object>();
        for (Object st : seriesTags) {
            Set<String> names = new HashSet<String>();
            for (JsonNode tag : ((JsonNode) st).path("series").path("tags")) {
                names.add(tag.path("name").asText());
            }
            if (names.containsAll(categories)) {
                result.add(st);
            }
        }
        return result;
    }

    private ObjectNode seriesTagJson(JsonNode st, String owner) {
        ObjectNode json = mapper.createObjectNode();
        json.put("id", st.path("id").asText()).put("seriesId", st.path("seriesId").asText())
                .put("tagId", st.path("tagId").asText());
        json.set("series", seriesJson(find("series", st.path("seriesId").asText()), owner));
        json.set("tag", tagLight(find("tags", st.path("tagId").asText())));
        boolean voted = false;
        for (JsonNode v : st.path("voters")) {
            voted |= v.asText().equals(owner);
        }
        json.put("voteCount", st.path("voters").size()).put("voted", voted);
        return json;
    }

    private ObjectNode vote(String owner, String seriesId, String tagId, boolean on) {
        find("series", seriesId);
        find("tags", tagId);
        ObjectNode st = null;
        for (JsonNode candidate : store.path("seriesTags")) {
            if (candidate.path("seriesId").asText().equals(seriesId) && candidate.path("tagId").asText().equals(tagId)) {
                st = (ObjectNode) candidate;
            }
        }
        if (st == null) {
            if (!on) {
                throw new ApiError(404, "the series has no such tag");
            }
            st = ((ArrayNode) store.get("seriesTags")).addObject();
            st.put("id", "st" + UUID.randomUUID()).put("seriesId", seriesId).put("tagId", tagId).putArray("voters");
        }
        ArrayNode voters = (ArrayNode) st.get("voters");
        for (int i = voters.size() - 1; i >= 0; i--) {
            if (voters.get(i).asText().equals(owner)) {
                voters.remove(i);
            }
        }
        if (on) {
            voters.add(owner);
        }
        return seriesTagJson(st, owner);
    }

    private ObjectNode nameVote(String owner, String user, String seriesId, String name, int t) {
        if (name.trim().isEmpty()) {
            throw new ApiError(400, "a tag needs a name");
        }
        JsonNode tag = null;
        for (JsonNode candidate : store.path("tags")) {
            if (candidate.path("name").asText().equals(name) && candidate.path("t").asInt() == t) {
                tag = candidate;
            }
        }
        if (tag == null) {
            ObjectNode created = ((ArrayNode) store.get("tags")).addObject();
            created.put("id", "tag" + UUID.randomUUID()).put("name", name).put("t", t);
            ArrayNode ancestors = created.putArray("ancestorTagIds");
            for (JsonNode tagId : find("series", seriesId).path("tagIds")) {
                if (find("tags", tagId.asText()).path("t").asInt() == 4) {
                    ancestors.add(tagId.asText());
                }
            }
            if (user != null) {
                created.put("creatorId", user);
            }
            tag = created;
        }
        return vote(owner, seriesId, tag.path("id").asText(), true);
    }

    // ---- videos ----

    private List<Object> playSelection(List<String> videoIds, List<String> playablePrefixes) {
        List<Object> items = new ArrayList<Object>();
        for (String videoId : videoIds) {
            JsonNode v = findVideo(videoId)[1];
            String page = base + "/files/page-" + videoId + ".html";
            items.add(mapper.createObjectNode().put("videoId", videoId).put("name", "网页播放")
                    .put("icon", "").put("url", "intent://tv.renvalio.android.app.WebVideoActivity/?url=" + page));
            String player = "intent://tv.renvalio.android.app.VideoPlayerActivity";
            if (playablePrefixes.contains(player)) {
                items.add(mapper.createObjectNode().put("videoId", videoId).put("name", "本地播放器")
                        .put("icon", "play_icon").put("url", player + "/?videoPlayUrl=" + sectionUrl(videoId, 1)
                                + "&title=" + v.path("name").asText()));
            }
        }
        return items;
    }

    private ObjectNode parseJavascript(List<String> videoIds) {
        String videoId = videoIds.get(0);
        JsonNode v = findVideo(videoId)[1];
        return mapper.createObjectNode().put("videoId", videoId)
                .put("script", "document.title")
                .put("videoPageUrl", base + "/files/page-" + videoId + ".html")
                .put("videoUrl", sectionUrl(videoId, 1))
                .put("sectionCount", v.path("sections").asInt(1));
    }

    private List<Object> downloadUrls(List<String> videoIds) {
        List<Object> result = new ArrayList<Object>();
        for (String videoId : videoIds) {
            JsonNode v = findVideo(videoId)[1];
            if (!v.path("downloadable").asBoolean()) {
                continue;
            }
            ObjectNode json = mapper.createObjectNode().put("videoId", videoId);
            ArrayNode urls = json.putArray("urls");
            for (int i = 1; i <= v.path("sections").asInt(1); i++) {
                urls.add(sectionUrl(videoId, i));
            }
            result.add(json);
        }
        return result;
    }

    private String sectionUrl(String videoId, int section) {
        return base + "/files/video-" + videoId + "-" + section + ".mp4";
    }

    /**
     * The series and the video of the id.
     */
    private JsonNode[] findVideo(String videoId) {
        for (JsonNode s : store.path("series")) {
            for (JsonNode v : s.path("videos")) {
                if (v.path("id").asText().equals(videoId)) {
                    return new JsonNode[] {s, v};
                }
            }
        }
        throw new ApiError(404, "no video " + videoId);
    }

    // ---- notifications ----

    /**
     * The notifications with, for this device, whether it was given each one before; giving them
     * marks them read.
     */
    private List<Object> notifications(String device) {
        List<Object> result = new ArrayList<Object>();
        for (JsonNode n : store.path("notifications")) {
            ObjectNode json = n.deepCopy();
            json.put("read", !readNotifications.add(device + "|" + n.path("id").asText()));
            result.add(json);
        }
        return result;
    }

    // ---- files ----

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] content;
        String type;
        if (name.endsWith(".png")) {
            content = png(name.hashCode());
            type = "image/png";
        } else if (name.endsWith(".mp4") && name.startsWith("video-")) {
            content = new byte[SECTION_SIZE];
            for (int i = 0; i < content.length; i++) {
                content[i] = (byte) (name.hashCode() + i * 31);
            }
            type = "video/mp4";
        } else if (name.endsWith(".html")) {
            content = ("<html><head><title>" + name + "</title></head><body><video src=\""
                    + base + "/files/" + name.replace("page-", "video-").replace(".html", "-1.mp4")
                    + "\"></video></body></html>").getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (start >= content.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (content.length - 1) + "/" + content.length);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length - start));
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, content.length - start);
            OutputStream out = exchange.getResponseBody();
            out.write(content, start, content.length - start);
        }
        exchange.close();
    }

    /**
     * A 16 x 16 PNG of one colour that the name picks.
     */
    private static byte[] png(int seed) throws IOException {
        int size = 16;
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (size * 3 + 1) + 1 + x * 3;
                raw[at] = (byte) (seed >> 16);
                raw[at + 1] = (byte) (seed >> 8);
                raw[at + 2] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[4096];
        int n = deflater.deflate(buffer);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", Arrays.copyOf(buffer, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // ---- helpers ----

    private ObjectNode find(String collection, String id) {
        for (JsonNode node : store.path(collection)) {
            if (node.path("id").asText().equals(id)) {
                return (ObjectNode) node;
            }
        }
        throw new ApiError(404, "no " + collection + " " + id);
    }

    /**
     * Relative file URLs of a config value made absolute.
     */
    private JsonNode absolute(JsonNode node) {
        if (node.isObject()) {
            node.fields().forEachRemaining(e -> {
                if (e.getValue().isTextual() && e.getValue().asText().startsWith("/files/")) {
                    ((ObjectNode) node).put(e.getKey(), base + e.getValue().asText());
                } else {
                    absolute(e.getValue());
                }
            });
        } else if (node.isArray()) {
            node.forEach(this::absolute);
        }
        return node;
    }

    private static List<Object> page(List<Object> items, Map<String, String> p) {
        int offset = Math.min(items.size(), Math.max(0, toInt(p.getOrDefault("offset", "0"))));
        int limit = p.containsKey("limit") ? toInt(p.get("limit")) : items.size();
        return new ArrayList<Object>(items.subList(offset, Math.min(items.size(), offset + Math.max(0, limit))));
    }

    private static String required(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new ApiError(400, key + " is needed");
        }
        return value;
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "not a number: " + text);
        }
    }

    private static List<Integer> toInts(String text) {
        List<Integer> result = new ArrayList<Integer>();
        for (String s : split(text)) {
            result.add(toInt(s));
        }
        return result;
    }

    private static List<String> split(String text) {
        List<String> result = new ArrayList<String>();
        if (text != null) {
            for (String s : text.split(",")) {
                if (!s.isEmpty()) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    private static Map<String, Object> entry(Object... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
