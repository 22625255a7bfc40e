package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend (the real one can't be had here): a small HTTP server on
 * 127.0.0.1 that keeps all state in memory and computes every answer from it. Tests start it
 * in-process with {@link #start(int)}; {@link #main} runs it alone. The app finds it through
 * Common.ApiConfig.API_URL (system property stream.api.url).
 *
 * Auth: POST /v1/oauth/token with header grant_type password (username, password, DEVICE_TOKEN,
 * ANDROID_DEVICE_ID), social (social_provider, social_id, ...) or refresh_token (refresh_token)
 * answers {oauth:{accessToken, refreshToken, tokenType, expiration}, user}. Each call may carry
 * "Authorization: Bearer <accessToken>"; an unknown or expired token answers 401, a call that needs
 * a user and has none answers 401. Errors are {errorMessage, errorCode, success:false}; a wrong
 * password answers 400 AUTHORIZATION_ERROR. Reads marked (public) work without a token.
 *
 * Endpoints (the app's Retrofit services):
 *   POST /v1/oauth/token                                   log in / social log in / refresh
 *   PUT  /v1/user/socialprovider/add/{userId}              link a social account (body: socialProviders + twitterId|fbId|googleId)
 *   PUT  /v1/user/socialprovider/remove/{userId}           unlink (ERROR_NO_LOGINS when it is the last way in)
 *   POST /v1/oauth/logout (headers DEVICE_TOKEN, ANDROID_DEVICE_ID)  ends the token, drops the push token
 * Endpoints defined here for the Api.impl calls (sign-up, username check, password reset and change,
 * social sign-up and friend matching, log out, edit user, follow suggested users):
 *   POST /v1/user {username, password, email, androidDeviceTokens, androidDeviceIds}  (USERNAME_TAKEN, EMAIL_TAKEN)
 *   POST /v1/user/social {socialTokenResponse:{providerName,..}, socialUser:{social_id, username, email, ..}}
 *        (SOCIALJOIN feed events for users whose friend lists hold that social id)
 *   GET  /v1/user/username/{username}      200 when taken, 404 when free
 *   POST /v1/user/password/reset?email     404 NOT_FOUND for an unknown email (resetMails records the rest)
 *   PUT  /v1/user/password/{userId} {currentPassword, newPassword}   wrong current password: 400 AUTHORIZATION_ERROR
 *   PUT  /v1/user/{userId} {changed ModifiableUser fields}
 *   POST /v1/user/social/friends/{userId} {socialProvider, socialIds, offset, limit} -> {users}
 *   PUT  /v1/user/subscribe ["id", ...] -> {user: the session user}
 * Other endpoints:
 *   GET  /v1/user/self                                     SelfResult
 *   GET  /v1/user?id=|username=[&fuzzyUsername=true&includeBanned=][&sortField=subscribedBy&sortOrder=]&offset&limit
 *        (public) populateDetails=true answers {user:[..]} (UserList), else {users:[..]} (UsersList)
 *   GET  /v1/user/subscribedTo?idsOnly=true&id=           (public) {subscribedTo:[ids]}
 *   GET  /v1/user/subscribedTo|subscribedBy?username&offset&limit   (public) {users}
 *   PUT  /v1/user/subscribe/{id}, /v1/user/unsubscribe/{id} -> {user: the session user, requestedUserId}
 *   GET  /v1/user/staffPicks | /leaderboards/likes | /trending ?offset&limit   (public)
 *   PUT  /v1/user/{id}                                     device tokens {deviceTokens}, device ids {ids}, or profile fields
 *   DELETE /v1/user/{id};  PUT /v1/user/block/{id}, /unblock/{id};  GET /v1/user/blocked
 *   PUT  /v1/user/photo/{id} (raw image) ; GET /v1/user/photo/{id} (public, the stored bytes)
 *   PUT  /v1/user/{ban|unban|moderator-only; shadowBan|unShadowBan|disable|enable admin-only}/{id}[?reason]
 *   POST /v1/feedback {message};  POST /v1/report/{user|stream|clip}/{reporterId}/{targetId} [Flag]
 *        (a reported stream or clip leaves the reporter's own stream lists and reels; others still see it)
 *   GET  /v1/stream?rtmpLive=1&sortField=viewerCount|created&sortOrder&offset&limit[&userId]   (public)
 *   GET  /v1/stream?id=  (public) {stream:[..]};  GET /v1/stream/following?offset&limit
 *   POST /v1/stream {title, latitude, longitude, aspectRatio} -> {stream:{streamId, channelName,
 *        serverName, rtmpRecordUrl, ...}} (BAD_TITLE when the title holds a word of badWords, USER_BANNED)
 *   PUT  /v1/stream/{id} {live, latitude, longitude, tweetId, tweetUsername}
 *   PUT  /v1/stream/like/{id} {likes:1|0};  GET /v1/like/user?streamId&offset&limit (public)
 *   POST /v1/stream/restream/{id};  PUT /v1/stream/kill/{id}[?reason] (a moderator's kill is kept in reports)
 *   GET  /v1/stream/chat/{id}?since (public);  POST /v1/stream/chat/{id} {msg} (403 for a muted user);  POST /v1/stream/moderator/chat/{id}
 *   PUT|DELETE /v1/stream/chat/{id}/mute/{userId}
 *   POST /v1/clip[?eventId] -> {clip, s3UploadUrl:{url}} ; PUT <url> stores the file (200), GET serves it
 *        (/s3/clips/{id}.mp4; /s3/clips/{id}.jpg is its first frame)
 *   DELETE /v1/clip/{id};  PUT /v1/clip/watched/{id};  PUT /v1/clip/like/{id} {likes}
 *   GET  /v1/reel/topUsers|following?skip&limit;  GET /v1/reel/{userId}  (public but following)
 *   GET  /v1/feed?includeClips=true&grouped=true&username&limit&before  (STREAM, SUBSCRIBE, SOCIALJOIN, CLIP; groups)
 *   GET  /v1/badge?grouped=true&feedAfter -> {streamCount, feedCount}
 *   GET  /v1/event?latitude&longitude  (public) events whose area holds the place, nearest first
 *   GET  /v1/event-feed/stream/{id}[?viewer=true[&viewerId=]]  server-sent events: on connect
 *        StreamState, LocationState, ViewCountState, LikeState, MutedChatState and the chat history
 *        (Chat); then Chat, ViewCountUpdate, LikeUpdate, MuteChat, StreamStateUpdate, LocationUpdate
 *        and StreamTerminated as other requests change the stream.
 * Live video: a stream's rtmpRecordUrl (where the capture screen records) is
 * http://127.0.0.1:port/live/{channelName}: FFmpeg (FFmpegFrameRecorder, format flv) writes to it as
 * one chunked HTTP POST. Its serverName is 127.0.0.1:{rtmpPort}, so rtmp://{serverName}/livecf/{channelName}
 * (the GoPro screen's address) reaches RtmpIngest, a second port. Either way the FLV received is the
 * stream's recording and the stream is LIVE while the publish lasts (DISCONNECTED after);
 * GET /live/{channelName} serves the recording and is each stream's rtmpUrl.
 * GoPro camera (same port, Common.ApiConfig.GOPRO_URL): GET /gp/gpControl/info (firmware string),
 * GET /gp/gpControl/execute?p1=gpStream&c1=restart (starts the preview), GET /live/amba.ts (a live
 * MPEG-TS preview, 432x240); goproOn false makes the camera unreachable (503).
 */
public class BackendServer {

    public static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // ---------------------------------------------------------------- state (guarded by this)

    public static class User {
        public String id, email, username, displayName, profilePicUrl, aboutMe, location;
        public Boolean sendPushNotifications = true, sendEmailNotifications = true,
                sendPushSubscribeNotifications = true, sendEmailSubscribeNotifications = true;
        public List<String> androidDeviceTokens = new ArrayList<>();
        public String created, updated;
        public Boolean banned = false, isVerified = false, isSuper = false, isModerator = false,
                shadowBanned = false, disabled = false, isAccountVerified = false;
        public ArrayList<String> socialProviders = new ArrayList<>();
        public String fbId, twitterId, googleId, region, language;
        public transient String password;
        public transient Set<String> androidDeviceIds = new LinkedHashSet<>();
        public transient Set<String> following = new LinkedHashSet<>();
        public transient Set<String> blocked = new LinkedHashSet<>();
        public transient Set<String> friendSocialIds = new LinkedHashSet<>();
        public transient byte[] photo;
        public transient String photoType;
        public transient int photoVersion;
    }

    public static class Token {
        public String accessToken, refreshToken, userId;
        public long expiresAt;
    }

    public static class Stream {
        public String id, shortId, userId, title, channelName, serverName, rtmpUrl, thumbUrl;
        public Boolean rtmpLive = true;
        public String state = "LIVE";
        public String city, region, country, latitude, longitude, tweetId, tweetUsername;
        public boolean potentiallyExplicit;
        public transient String aspectRatio;
        public transient long created, ended;
        public transient Set<String> likers = new LinkedHashSet<>();
        public transient Set<String> muted = new LinkedHashSet<>();
        public transient Set<String> restreamedBy = new LinkedHashSet<>();
        public transient Set<String> uniqueViewers = new LinkedHashSet<>();
        public transient int viewers;
        public transient List<Chat> chats = new ArrayList<>();
        public transient List<Sub> subs = new ArrayList<>();
        public transient ByteArrayOutputStream recording = new ByteArrayOutputStream();
    }

    public static class Chat {
        public String streamId, userId, username, profilePicUrl, msg;
        public long created;
        public boolean userMuted, isModeratorMessage;
        public transient boolean shadow;
    }

    public static class Clip {
        public String id, userId, imageUrl, hiResUrl;
        public long duration, created, viewCount;
        public transient String eventId, uploadKey;
        public transient byte[] video, image;
        public transient Set<String> likers = new LinkedHashSet<>();
        public transient Set<String> watchers = new LinkedHashSet<>();
    }

    public static class FeedEvent {
        public String type, actorId, targetUserId, streamId, clipId;
        public long created;
    }

    public static class Report {
        public String kind, reporterId, targetId, code, reason;
        public long created;
    }

    public static class Feedback {
        public String userId, message;
        public long created;
    }

    public static class Event {
        public String id, organizationId, name;
        public double latitude, longitude, radiusKm;
    }

    public static class Place {
        public String city, region, country;
        public double latitude, longitude;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Token> tokens = new HashMap<>();
    public final Map<String, Stream> streams = new LinkedHashMap<>();
    public final Map<String, Clip> clips = new LinkedHashMap<>();
    public final List<FeedEvent> feedEvents = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    public final List<Feedback> feedback = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    public final List<Place> places = new ArrayList<>();
    /** Words that make a stream title inappropriate (BAD_TITLE); lower case. */
    public final Set<String> badWords = new LinkedHashSet<>();
    /** Emails a password reset was sent to. */
    public final List<String> resetMails = new ArrayList<>();
    /** The GoPro stand-in: whether the camera answers, its firmware string, whether its preview runs. */
    public volatile boolean goproOn = true;
    public volatile String goproFirmware = "HD4.02.05.00.00";
    public volatile boolean goproPreview;
    private long counter = 1;
    private long anonymous = 1;

    // ---------------------------------------------------------------- server

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final List<Route> routes = new ArrayList<>();
    private final RtmpIngest rtmp;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        rtmp = new RtmpIngest(this);
        routes();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        synchronized (this) {
            for (Stream s : streams.values()) {
                for (Sub sub : s.subs) sub.close();
            }
        }
        goproOn = false;
        rtmp.close();
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.port", "8080"));
        BackendServer server = start(port);
        System.out.println("Backend stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- seeding for tests

    /** Adds a user; role 0 user, 1 admin, 2 moderator. */
    public synchronized User addUser(String username, String password, int role) {
        User u = new User();
        u.id = newId();
        u.username = username;
        u.displayName = username;
        u.email = username.toLowerCase() + "@example.test";
        u.password = password;
        u.isSuper = role == 1;
        u.isModerator = role == 2;
        u.created = u.updated = Instant.now().toString();
        users.put(u.id, u);
        return u;
    }

    /** Issues a token as a log in would. */
    public synchronized Token issueToken(String userId) {
        Token t = new Token();
        t.accessToken = UUID.randomUUID().toString();
        t.refreshToken = UUID.randomUUID().toString();
        t.userId = userId;
        t.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        tokens.put(t.accessToken, t);
        return t;
    }

    /** Makes an access token expired: the next call with it answers 401; its refresh token stays good. */
    public synchronized void expireToken(String accessToken) {
        Token t = tokens.get(accessToken);
        if (t != null) t.expiresAt = System.currentTimeMillis() - 1;
    }

    /** Creates a live stream of the user, as POST /v1/stream does. */
    public synchronized Stream createLiveStream(String userId, String title) {
        return newStream(users.get(userId), title, null, null);
    }

    /** Ends every stream still live, as its streamer would, closing their event feeds. */
    public synchronized void endLiveStreams() {
        for (Stream s : streams.values()) terminate(s);
    }

    public synchronized Event addEvent(String organizationId, String name, double lat, double lng, double radiusKm) {
        Event e = new Event();
        e.id = UUID.randomUUID().toString();
        e.organizationId = organizationId;
        e.name = name;
        e.latitude = lat;
        e.longitude = lng;
        e.radiusKm = radiusKm;
        events.add(e);
        return e;
    }

    /** A named place; a stream's city/region/country are those of the nearest place within 50 km. */
    public synchronized Place addPlace(String city, String region, String country, double lat, double lng) {
        Place p = new Place();
        p.city = city;
        p.region = region;
        p.country = country;
        p.latitude = lat;
        p.longitude = lng;
        places.add(p);
        return p;
    }

    public synchronized User user(String idOrUsername) {
        User u = users.get(idOrUsername);
        return u != null ? u : byUsername(idOrUsername);
    }

    public synchronized byte[] recording(String streamId) {
        return streams.get(streamId).recording.toByteArray();
    }

    // ---------------------------------------------------------------- plumbing

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    interface RawHandler {
        void handle(HttpExchange ex, Req r) throws Exception;
    }

    static final class Route {
        String method;
        Pattern pattern;
        boolean auth;
        Handler handler;
        RawHandler raw;
    }

    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    final class Req {
        HttpExchange ex;
        Matcher m;
        Map<String, String> q = new HashMap<>();
        byte[] body = new byte[0];
        User me;
        Token token;

        String p(int i) {
            return decode(m.group(i));
        }

        String q(String k) {
            return q.get(k);
        }

        long ql(String k, long def) {
            try {
                return q.containsKey(k) ? Long.parseLong(q.get(k)) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean qb(String k) {
            return "true".equalsIgnoreCase(q.get(k)) || "1".equals(q.get(k));
        }

        String h(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            if (body.length == 0) return new JsonObject();
            try {
                JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, "BAD_REQUEST", "Body is not JSON");
            }
        }

        User me() {
            if (me == null) throw new Fail(401, "AUTHORIZATION_ERROR", "Authorization required");
            return me;
        }
    }

    private void on(String method, String path, boolean auth, Handler h) {
        Route r = route(method, path, auth);
        r.handler = h;
    }

    private void raw(String method, String path, RawHandler h) {
        Route r = route(method, path, false);
        r.raw = h;
    }

    private Route route(String method, String path, boolean auth) {
        Route r = new Route();
        r.method = method;
        r.pattern = Pattern.compile(path.replaceAll("\\{[^}]+}", "([^/]+)"));
        r.auth = auth;
        routes.add(r);
        return r;
    }

    private void dispatch(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            Route route = null;
            Matcher m = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher mm = r.pattern.matcher(path);
                if (mm.matches()) {
                    pathKnown = true;
                    if (r.method.equals(ex.getRequestMethod())) {
                        route = r;
                        m = mm;
                        break;
                    }
                }
            }
            if (route == null) {
                throw new Fail(pathKnown ? 405 : 404, "NOT_FOUND", "No such endpoint: " + ex.getRequestMethod() + " " + path);
            }
            Req r = new Req();
            r.ex = ex;
            r.m = m;
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) r.q.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
                    else if (!pair.isEmpty()) r.q.put(decode(pair), "");
                }
            }
            authenticate(r);
            if (route.raw != null) {
                route.raw.handle(ex, r);
                return;
            }
            r.body = readAll(ex.getRequestBody());
            if (route.auth) r.me();
            Object result;
            synchronized (this) {
                result = route.handler.handle(r);
            }
            send(ex, 200, "application/json", GSON.toJson(result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result)).getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            JsonObject err = new JsonObject();
            err.addProperty("errorMessage", f.getMessage());
            err.addProperty("errorCode", f.code);
            err.addProperty("success", false);
            trySend(ex, f.status, err);
        } catch (Throwable t) {
            JsonObject err = new JsonObject();
            err.addProperty("errorMessage", String.valueOf(t));
            err.addProperty("errorCode", "SERVER_ERROR");
            err.addProperty("success", false);
            trySend(ex, 500, err);
        } finally {
            ex.close();
        }
    }

    private synchronized void authenticate(Req r) {
        String auth = r.h("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return;
        Token t = tokens.get(auth.substring(7).trim());
        if (t == null || t.expiresAt < System.currentTimeMillis() || !users.containsKey(t.userId)) {
            throw new Fail(401, "AUTHORIZATION_ERROR", "Access token expired or unknown");
        }
        r.token = t;
        r.me = users.get(t.userId);
    }

    private static void trySend(HttpExchange ex, int status, JsonObject body) {
        try {
            send(ex, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ignored) {
            // headers already sent (an event feed or upload that broke off)
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private String newId() {
        return String.format("%024x", counter++);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonObject ok(Object... kv) {
        JsonObject o = obj(kv);
        o.addProperty("success", true);
        return o;
    }

    private static <T> List<T> page(List<T> list, long offset, long limit) {
        int from = (int) Math.min(Math.max(offset, 0), list.size());
        int to = limit <= 0 ? list.size() : (int) Math.min(list.size(), from + limit);
        return list.subList(from, to);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Fail notFound(String what) {
        return new Fail(404, "NOT_FOUND", what + " not found");
    }

    private User byUsername(String name) {
        if (name == null) return null;
        for (User u : users.values()) {
            if (name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    private User userOr404(String id) {
        User u = users.get(id);
        if (u == null) throw notFound("User");
        return u;
    }

    private Stream streamOr404(String id) {
        Stream s = streams.get(id);
        if (s == null) throw notFound("Stream");
        return s;
    }

    private Clip clipOr404(String id) {
        Clip c = clips.get(id);
        if (c == null) throw notFound("Clip");
        return c;
    }

    private static boolean staff(User u) {
        return u != null && (u.isSuper || u.isModerator);
    }

    private static void notBanned(User u) {
        if (u.banned) throw new Fail(403, "USER_BANNED", "This account has been banned");
    }

    private static void self(Req r, String userId) {
        if (!r.me().id.equals(userId) && !r.me().isSuper) {
            throw new Fail(403, "AUTHORIZATION_ERROR", "Not allowed for this user");
        }
    }

    private static boolean blockedEither(User a, User b) {
        return a != null && b != null && (a.blocked.contains(b.id) || b.blocked.contains(a.id));
    }

    /** Whether viewer may see what u does (shadow-banned and disabled users show only to themselves and staff). */
    private static boolean visible(User u, User viewer) {
        if (u == null) return false;
        if (viewer != null && (viewer.id.equals(u.id) || staff(viewer))) return true;
        return !u.shadowBanned && !u.disabled && !blockedEither(u, viewer);
    }

    // ---------------------------------------------------------------- JSON views

    JsonObject userJson(User u, User viewer) {
        JsonObject o = GSON.toJsonTree(u).getAsJsonObject();
        boolean own = viewer != null && (viewer.id.equals(u.id) || viewer.isSuper);
        if (!own) {
            for (String k : new String[]{"email", "androidDeviceTokens", "sendPushNotifications", "sendEmailNotifications",
                    "sendPushSubscribeNotifications", "sendEmailSubscribeNotifications"}) o.remove(k);
        }
        if (u.photo != null) o.addProperty("profilePicUrl", baseUrl + "/v1/user/photo/" + u.id + "?v=" + u.photoVersion);
        o.addProperty("hasPassword", u.password != null);
        o.addProperty("isSessionUserSubscribed", viewer != null && viewer.following.contains(u.id));
        o.addProperty("isSessionUserBlocked", viewer != null && viewer.blocked.contains(u.id));
        int followers = 0;
        for (User other : users.values()) if (other.following.contains(u.id)) followers++;
        int following = 0;
        for (String id : u.following) if (users.containsKey(id)) following++;
        o.addProperty("subscribedToCount", following);
        o.addProperty("subscribedByCount", followers);
        o.addProperty("blockedCount", u.blocked.size());
        int streamsCreated = 0, likes = 0, liked = 0;
        for (Stream s : streams.values()) {
            if (s.userId.equals(u.id)) {
                streamsCreated++;
                likes += s.likers.size();
            }
            if (s.likers.contains(u.id)) liked++;
        }
        long clipLikes = 0;
        for (Clip c : clips.values()) if (c.userId.equals(u.id)) clipLikes += c.likers.size();
        int userFlags = 0, streamFlags = 0, flagged = 0;
        for (Report rep : reports) {
            if (rep.kind.equals("user") && rep.targetId.equals(u.id)) userFlags++;
            Stream s = rep.kind.equals("stream") ? streams.get(rep.targetId) : null;
            if (s != null && s.userId.equals(u.id)) streamFlags++;
            if (rep.kind.equals("stream") && rep.reporterId.equals(u.id)) flagged++;
        }
        o.addProperty("totalStreamsCreated", streamsCreated);
        o.addProperty("totalLikes", likes);
        o.addProperty("totalLikeCount", likes + clipLikes);
        o.addProperty("totalUserFlags", userFlags);
        o.addProperty("totalStreamFlags", streamFlags);
        o.addProperty("totalStreamsLiked", liked);
        o.addProperty("totalStreamsFlagged", flagged);
        return o;
    }

    JsonArray usersJson(List<User> list, User viewer) {
        JsonArray a = new JsonArray();
        for (User u : list) a.add(userJson(u, viewer));
        return a;
    }

    JsonObject tokenJson(Token t) {
        return obj("accessToken", t.accessToken, "refreshToken", t.refreshToken, "tokenType", "bearer",
                "expiration", Instant.ofEpochMilli(t.expiresAt).toString());
    }

    JsonObject streamJson(Stream s, User viewer) {
        JsonObject o = GSON.toJsonTree(s).getAsJsonObject();
        User owner = users.get(s.userId);
        if (owner != null) {
            JsonObject uj = userJson(owner, viewer);
            o.addProperty("username", owner.username);
            if (uj.has("profilePicUrl")) o.add("userProfilePicUrl", uj.get("profilePicUrl"));
            o.addProperty("isAccountVerified", owner.isAccountVerified);
        }
        o.addProperty("likes", s.likers.size());
        o.addProperty("viewerCount", s.viewers);
        o.addProperty("uniqueViewerCount", s.uniqueViewers.size());
        o.addProperty("duration", (s.ended > 0 ? s.ended : System.currentTimeMillis()) - s.created);
        o.addProperty("created", s.created);
        o.addProperty("isSessionUserSubscribed", viewer != null && viewer.following.contains(s.userId));
        o.addProperty("userLiked", viewer != null && s.likers.contains(viewer.id));
        boolean flagged = false;
        for (Report rep : reports) {
            if (viewer != null && rep.kind.equals("stream") && rep.targetId.equals(s.id) && rep.reporterId.equals(viewer.id)) flagged = true;
        }
        o.addProperty("userFlagged", flagged);
        return o;
    }

    JsonArray streamsJson(List<Stream> list, User viewer) {
        JsonArray a = new JsonArray();
        for (Stream s : list) a.add(streamJson(s, viewer));
        return a;
    }

    JsonObject chatJson(Stream s, Chat c) {
        JsonObject o = GSON.toJsonTree(c).getAsJsonObject();
        o.addProperty("userMuted", s.muted.contains(c.userId));
        return o;
    }

    JsonObject clipJson(Clip c, User viewer) {
        JsonObject o = GSON.toJsonTree(c).getAsJsonObject();
        o.addProperty("likeCount", c.likers.size());
        o.addProperty("isSessionUserLiked", viewer != null && c.likers.contains(viewer.id));
        o.addProperty("isViewReported", viewer != null && c.watchers.contains(viewer.id));
        return o;
    }

    JsonObject reelJson(User u, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("username", u.username);
        JsonElement pic = userJson(u, viewer).get("profilePicUrl");
        if (pic != null) o.add("profilePicUrl", pic);
        JsonArray a = new JsonArray();
        for (Clip c : reelClips(u, viewer)) a.add(clipJson(c, viewer));
        o.add("clips", a);
        return o;
    }

    /** A user's uploaded clips, oldest first, but those the viewer reported. */
    List<Clip> reelClips(User u, User viewer) {
        List<Clip> list = new ArrayList<>();
        for (Clip c : clips.values()) if (c.userId.equals(u.id) && c.video != null && !reported(viewer, "clip", c.id)) list.add(c);
        return list;
    }

    /** Whether the viewer reported the stream or clip (kind) of this id. */
    boolean reported(User viewer, String kind, String id) {
        for (Report rep : reports) {
            if (viewer != null && rep.kind.equals(kind) && rep.targetId.equals(id) && rep.reporterId.equals(viewer.id)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- event feed

    /** One open event feed; messages are queued by requests and written by the feed's own thread. */
    public static final class Sub {
        static final String CLOSE = "";
        final String userId;
        final boolean viewer;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        Sub(String userId, boolean viewer) {
            this.userId = userId;
            this.viewer = viewer;
        }

        void send(String event, JsonElement data) {
            queue.offer("event: " + event + "\ndata: " + GSON.toJson(data) + "\n\n");
        }

        void close() {
            queue.offer(CLOSE);
        }
    }

    /** Sends an event to each open feed of the stream; data may differ per reader, and null skips one. */
    void broadcast(Stream s, String event, Function<User, JsonElement> data) {
        for (Sub sub : s.subs) {
            JsonElement d = data.apply(sub.userId == null ? null : users.get(sub.userId));
            if (d != null) sub.send(event, d);
        }
    }

    void broadcast(Stream s, String event, JsonElement data) {
        broadcast(s, event, u -> data);
    }

    JsonObject viewCounts(Stream s) {
        return obj("viewCnt", s.viewers, "uniqueCnt", s.uniqueViewers.size());
    }

    JsonObject locationJson(Stream s) {
        return obj("city", s.city, "region", s.region, "latitude", s.latitude, "longitude", s.longitude);
    }

    private void eventFeed(HttpExchange ex, Req r) throws IOException {
        Stream s;
        Sub sub;
        synchronized (this) {
            s = streamOr404(r.p(1));
            boolean viewer = r.qb("viewer");
            sub = new Sub(r.me == null ? null : r.me.id, viewer);
            sub.send("StreamState", obj("state", s.state));
            if (s.latitude != null) sub.send("LocationState", locationJson(s));
            JsonArray likeUsers = new JsonArray();
            for (String id : s.likers) if (users.containsKey(id)) likeUsers.add(userJson(users.get(id), r.me));
            sub.send("LikeState", obj("likeUsers", likeUsers, "likeCnt", s.likers.size()));
            sub.send("MutedChatState", obj("mutedUsers", s.muted));
            List<Chat> history = visibleChats(s, r.me);
            for (Chat c : history.subList(Math.max(0, history.size() - 100), history.size())) {
                sub.send("Chat", obj("chat", chatJson(s, c)));
            }
            s.subs.add(sub);
            if (viewer && !"TERMINATED".equals(s.state)) {
                s.viewers++;
                String key = r.me != null ? r.me.id : r.q("viewerId") != null ? r.q("viewerId") : "anonymous-" + anonymous++;
                s.uniqueViewers.add(key);
                broadcast(s, "ViewCountUpdate", viewCounts(s));
            } else {
                sub.send("ViewCountState", viewCounts(s));
            }
            if ("TERMINATED".equals(s.state)) {
                sub.send("StreamTerminated", obj("streamId", s.id, "resumable", false));
                sub.close();
            }
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                String msg = sub.queue.poll(5, TimeUnit.SECONDS);
                if (Sub.CLOSE.equals(msg)) break;
                out.write((msg == null ? ": keep-alive\n\n" : msg).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException gone) {
            // the reader went away
        } finally {
            synchronized (this) {
                s.subs.remove(sub);
                if (sub.viewer && !"TERMINATED".equals(s.state)) {
                    s.viewers = Math.max(0, s.viewers - 1);
                    broadcast(s, "ViewCountUpdate", viewCounts(s));
                }
            }
        }
    }

    List<Chat> visibleChats(Stream s, User viewer) {
        List<Chat> list = new ArrayList<>();
        for (Chat c : s.chats) {
            if (!c.shadow || (viewer != null && (viewer.id.equals(c.userId) || staff(viewer)))) list.add(c);
        }
        return list;
    }

    void setState(Stream s, String state) {
        if (state.equals(s.state)) return;
        s.state = state;
        s.rtmpLive = state.equals("LIVE");
        if (state.equals("TERMINATED")) s.ended = System.currentTimeMillis();
        broadcast(s, "StreamStateUpdate", obj("state", state));
    }

    void terminate(Stream s) {
        if ("TERMINATED".equals(s.state)) return;
        setState(s, "TERMINATED");
        broadcast(s, "StreamTerminated", obj("streamId", s.id, "resumable", false));
        for (Sub sub : s.subs) sub.close();
    }

    // ---------------------------------------------------------------- live video and clip files

    /** A publish to the stream of that channel begins: the stream is LIVE; null when there is none to publish to. */
    synchronized Stream startPublish(String channel) {
        for (Stream s : streams.values()) {
            if (s.channelName.equals(channel) && !"TERMINATED".equals(s.state)) {
                setState(s, "LIVE");
                if (s.recording.size() == 0) record(s, FLV_HEADER);
                return s;
            }
        }
        return null;
    }

    synchronized void record(Stream s, byte[] bytes) {
        s.recording.write(bytes, 0, bytes.length);
    }

    /** The publisher went away: a stream still LIVE is DISCONNECTED. */
    synchronized void endPublish(Stream s) {
        if ("LIVE".equals(s.state)) setState(s, "DISCONNECTED");
    }

    static final byte[] FLV_HEADER = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};

    /** FFmpeg's http protocol writes the FLV as one chunked POST; its bytes are the recording. */
    private void livePublish(HttpExchange ex, Req r) throws IOException {
        Stream s = startPublish(r.p(1));
        if (s == null) throw notFound("Stream");
        synchronized (this) {
            s.recording.reset();
        }
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) record(s, Arrays.copyOf(buf, n));
        } finally {
            endPublish(s);
        }
        send(ex, 200, "text/plain", new byte[0]);
    }

    private void liveRead(HttpExchange ex, Req r) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = byChannel(r.p(1)).recording.toByteArray();
        }
        send(ex, 200, "video/x-flv", bytes);
    }

    private synchronized Stream byChannel(String channel) {
        for (Stream s : streams.values()) if (s.channelName.equals(channel)) return s;
        throw notFound("Stream");
    }

    private void clipPut(HttpExchange ex, Req r) throws IOException {
        byte[] bytes = readAll(ex.getRequestBody());
        Clip c;
        synchronized (this) {
            c = clipOr404(r.p(1));
            if (!c.uploadKey.equals(r.q("signature"))) throw new Fail(403, "AUTHORIZATION_ERROR", "Bad upload signature");
        }
        long duration = 0;
        byte[] image = null;
        try {
            Object[] probe = Media.probe(bytes);
            duration = (Long) probe[0];
            image = (byte[]) probe[1];
        } catch (Throwable t) {
            // not a video FFmpeg can read, or no FFmpeg here: kept without length and picture
        }
        synchronized (this) {
            boolean first = c.video == null;
            c.video = bytes;
            c.image = image;
            c.duration = duration;
            c.imageUrl = image == null ? null : baseUrl + "/s3/clips/" + c.id + ".jpg";
            if (first) feedEvent("CLIP", c.userId, null, null, c.id);
        }
        send(ex, 200, "text/plain", new byte[0]);
    }

    private void clipGet(HttpExchange ex, Req r) throws IOException {
        byte[] bytes;
        synchronized (this) {
            Clip c = clipOr404(r.p(1));
            bytes = r.p(2).equals("mp4") ? c.video : c.image;
            if (bytes == null) throw notFound("File");
        }
        send(ex, 200, r.p(2).equals("mp4") ? "video/mp4" : "image/jpeg", bytes);
    }

    private void photoGet(HttpExchange ex, Req r) throws IOException {
        byte[] bytes;
        String type;
        synchronized (this) {
            User u = userOr404(r.p(1));
            if (u.photo == null) throw notFound("Photo");
            bytes = u.photo;
            type = u.photoType;
        }
        send(ex, 200, type, bytes);
    }

    // ---------------------------------------------------------------- domain helpers

    Stream newStream(User u, String title, String lat, String lng) {
        Stream s = new Stream();
        s.id = newId();
        s.shortId = Long.toString(counter * 7919, 36);
        s.userId = u.id;
        s.title = title;
        s.channelName = UUID.randomUUID().toString().replace("-", "");
        s.serverName = "127.0.0.1:" + rtmp.port();
        s.rtmpUrl = baseUrl + "/live/" + s.channelName;
        s.created = System.currentTimeMillis();
        setLocation(s, lat, lng);
        streams.put(s.id, s);
        feedEvent("STREAM", u.id, null, s.id, null);
        return s;
    }

    void setLocation(Stream s, String lat, String lng) {
        if (lat == null || lat.isEmpty() || lng == null || lng.isEmpty()) {
            s.latitude = s.longitude = s.city = s.region = s.country = null;
            return;
        }
        s.latitude = lat;
        s.longitude = lng;
        Place best = null;
        double bestKm = 50;
        for (Place p : places) {
            double km = km(Double.parseDouble(lat), Double.parseDouble(lng), p.latitude, p.longitude);
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        s.city = best == null ? null : best.city;
        s.region = best == null ? null : best.region;
        s.country = best == null ? null : best.country;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    void feedEvent(String type, String actorId, String targetUserId, String streamId, String clipId) {
        FeedEvent e = new FeedEvent();
        e.type = type;
        e.actorId = actorId;
        e.targetUserId = targetUserId;
        e.streamId = streamId;
        e.clipId = clipId;
        e.created = Math.max(System.currentTimeMillis(), feedEvents.isEmpty() ? 0 : feedEvents.get(feedEvents.size() - 1).created + 1);
        feedEvents.add(e);
    }

    JsonObject authResponse(User u, Req r) {
        addDevice(u, r.h("DEVICE_TOKEN"), r.h("ANDROID_DEVICE_ID"));
        Token t = issueToken(u.id);
        return ok("oauth", tokenJson(t), "user", userJson(u, u));
    }

    void addDevice(User u, String deviceTokenJson, String deviceId) {
        if (deviceTokenJson != null) {
            try {
                String token = str(new JsonParser().parse(deviceTokenJson).getAsJsonObject(), "token");
                if (token != null && !u.androidDeviceTokens.contains(token)) u.androidDeviceTokens.add(token);
            } catch (RuntimeException ignored) {
                // not a DeviceToken JSON: nothing to keep
            }
        }
        if (deviceId != null && !deviceId.isEmpty()) u.androidDeviceIds.add(deviceId);
    }

    static String socialIdField(String provider) {
        if (provider == null) return null;
        switch (provider.toUpperCase()) {
            case "TWITTER": return "twitterId";
            case "FACEBOOK": return "fbId";
            case "GOOGLE": return "googleId";
            default: return null;
        }
    }

    static String socialId(User u, String provider) {
        String f = socialIdField(provider);
        return f == null ? null : f.equals("twitterId") ? u.twitterId : f.equals("fbId") ? u.fbId : u.googleId;
    }

    static void setSocialId(User u, String provider, String id) {
        switch (socialIdField(provider)) {
            case "twitterId": u.twitterId = id; break;
            case "fbId": u.fbId = id; break;
            default: u.googleId = id;
        }
    }

    List<User> visibleUsers(User viewer) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (visible(u, viewer)) list.add(u);
        return list;
    }

    long likesOf(User u, long since) {
        long n = 0;
        for (Stream s : streams.values()) if (s.userId.equals(u.id) && s.created >= since) n += s.likers.size();
        for (Clip c : clips.values()) if (c.userId.equals(u.id) && c.created >= since) n += c.likers.size();
        return n;
    }

    JsonObject usersPage(List<User> list, Req r) {
        return ok("users", usersJson(page(list, r.ql("offset", 0), r.ql("limit", 20)), r.me));
    }

    JsonObject moderate(Req r, boolean adminOnly, Function<User, Object> change) {
        User me = r.me();
        if (adminOnly ? !me.isSuper : !staff(me)) throw new Fail(403, "AUTHORIZATION_ERROR", adminOnly ? "Admins only" : "Moderators only");
        User u = userOr404(r.p(1));
        change.apply(u);
        u.updated = Instant.now().toString();
        Report rep = new Report();
        rep.kind = "moderation";
        rep.reporterId = me.id;
        rep.targetId = u.id;
        rep.code = r.ex.getRequestURI().getPath().split("/")[3];
        rep.reason = r.q("reason");
        rep.created = System.currentTimeMillis();
        reports.add(rep);
        return ok("user", userJson(u, me));
    }

    JsonObject report(Req r, String kind) {
        if (!r.me().id.equals(r.p(1))) throw new Fail(403, "AUTHORIZATION_ERROR", "Reports are made as yourself");
        if (kind.equals("user")) userOr404(r.p(2));
        else if (kind.equals("stream")) streamOr404(r.p(2));
        else clipOr404(r.p(2));
        JsonObject flag = r.json();
        Report rep = new Report();
        rep.kind = kind;
        rep.reporterId = r.me.id;
        rep.targetId = r.p(2);
        rep.code = str(flag, "code");
        rep.reason = str(flag, "reason");
        rep.created = System.currentTimeMillis();
        reports.add(rep);
        return ok();
    }

    JsonObject postChat(Req r, boolean moderator) {
        User me = r.me();
        notBanned(me);
        if (moderator && !staff(me)) throw new Fail(403, "AUTHORIZATION_ERROR", "Moderators only");
        Stream s = streamOr404(r.p(1));
        if (blockedEither(me, users.get(s.userId))) throw new Fail(403, "USER_BLOCKED", "You can't chat on this stream");
        if (s.muted.contains(me.id)) throw new Fail(403, "AUTHORIZATION_ERROR", "Cannot chat. You have been muted");
        String msg = str(r.json(), "msg");
        if (msg == null || msg.trim().isEmpty()) throw new Fail(400, "BAD_REQUEST", "Empty message");
        Chat c = new Chat();
        c.streamId = s.id;
        c.userId = me.id;
        c.username = me.username;
        c.profilePicUrl = str(userJson(me, null), "profilePicUrl");
        c.msg = msg;
        c.created = System.currentTimeMillis();
        c.isModeratorMessage = moderator;
        c.shadow = me.shadowBanned;
        s.chats.add(c);
        JsonObject data = obj("chat", chatJson(s, c));
        broadcast(s, "Chat", u -> visibleChats(s, u).contains(c) ? data : null);
        return ok("chat", chatJson(s, c));
    }

    JsonObject mute(Req r, boolean muted) {
        Stream s = streamOr404(r.p(1));
        if (!r.me().id.equals(s.userId) && !staff(r.me)) throw new Fail(403, "AUTHORIZATION_ERROR", "Only the streamer or a moderator can mute");
        String userId = r.p(2);
        userOr404(userId);
        if (muted ? s.muted.add(userId) : s.muted.remove(userId)) {
            broadcast(s, "MuteChat", obj("userId", userId, "muted", muted));
        }
        return ok("userId", userId);
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        // ---- auth
        on("POST", "/v1/oauth/token", false, r -> {
            String grant = r.h("grant_type");
            if ("password".equals(grant)) {
                User u = byUsername(r.h("username"));
                if (u == null || u.password == null || !u.password.equals(r.h("password")) || u.disabled) {
                    throw new Fail(400, "AUTHORIZATION_ERROR", "Invalid username or password");
                }
                notBanned(u);
                return authResponse(u, r);
            }
            if ("social".equals(grant)) {
                String provider = r.h("social_provider"), socialId = r.h("social_id");
                if (socialIdField(provider) == null) throw new Fail(400, "WRONG_SOCIAL_PROVIDER", "Unknown social provider " + provider);
                User found = null;
                for (User u : users.values()) if (socialId != null && socialId.equals(socialId(u, provider))) found = u;
                if (found == null) throw new Fail(404, "NO_SUCH_USER", "No account is linked to this " + provider.toLowerCase() + " account");
                if (found.disabled) throw new Fail(400, "AUTHORIZATION_ERROR", "Account disabled");
                notBanned(found);
                return authResponse(found, r);
            }
            if ("refresh_token".equals(grant)) {
                String refresh = r.h("refresh_token");
                Token old = null;
                for (Token t : tokens.values()) if (t.refreshToken.equals(refresh)) old = t;
                if (old == null || !users.containsKey(old.userId)) throw new Fail(400, "AUTHORIZATION_ERROR", "Unknown refresh token");
                User u = users.get(old.userId);
                notBanned(u);
                if (u.disabled) throw new Fail(400, "AUTHORIZATION_ERROR", "Account disabled");
                tokens.remove(old.accessToken);
                JsonObject t = tokenJson(issueToken(u.id));
                t.addProperty("success", true);
                return t;
            }
            throw new Fail(400, "BAD_REQUEST", "Unknown grant_type " + grant);
        });
        on("PUT", "/v1/user/socialprovider/add/{userId}", true, r -> {
            self(r, r.p(1));
            User u = userOr404(r.p(1));
            JsonObject body = r.json();
            for (JsonElement p : body.has("socialProviders") ? body.getAsJsonArray("socialProviders") : new JsonArray()) {
                String provider = p.getAsString().toUpperCase();
                String field = socialIdField(provider);
                if (field == null) throw new Fail(400, "WRONG_SOCIAL_PROVIDER", "Unknown social provider " + provider);
                String id = str(body, field);
                for (User other : users.values()) {
                    if (other != u && id != null && id.equals(socialId(other, provider))) {
                        throw new Fail(400, "WRONG_SOCIAL_PROVIDER", "This " + provider.toLowerCase() + " account is linked to another user");
                    }
                }
                if (id != null) setSocialId(u, provider, id);
                if (!u.socialProviders.contains(provider)) u.socialProviders.add(provider);
            }
            u.updated = Instant.now().toString();
            return ok("oauth", tokenJson(r.token), "user", userJson(u, u));
        });
        on("PUT", "/v1/user/socialprovider/remove/{userId}", true, r -> {
            self(r, r.p(1));
            User u = userOr404(r.p(1));
            JsonObject body = r.json();
            List<String> remove = new ArrayList<>();
            for (JsonElement p : body.has("socialProviders") ? body.getAsJsonArray("socialProviders") : new JsonArray()) {
                remove.add(p.getAsString().toUpperCase());
            }
            List<String> left = new ArrayList<>(u.socialProviders);
            left.removeAll(remove);
            if (left.isEmpty() && u.password == null) {
                throw new Fail(400, "ERROR_NO_LOGINS", "This is the only way into the account");
            }
            u.socialProviders.removeAll(remove);
            for (String provider : remove) if (socialIdField(provider) != null) setSocialId(u, provider, null);
            u.updated = Instant.now().toString();
            return ok("oauth", tokenJson(r.token), "user", userJson(u, u));
        });

        on("POST", "/v1/oauth/logout", true, r -> {
            tokens.remove(r.token.accessToken);
            String push = null;
            try {
                push = str(new JsonParser().parse(String.valueOf(r.h("DEVICE_TOKEN"))).getAsJsonObject(), "token");
            } catch (RuntimeException ignored) {
                // no push token sent
            }
            r.me.androidDeviceTokens.remove(push);
            r.me.androidDeviceIds.remove(r.h("ANDROID_DEVICE_ID"));
            return ok();
        });

        // ---- accounts
        on("POST", "/v1/user", false, r -> {
            JsonObject in = r.json();
            String name = str(in, "username"), password = str(in, "password"), email = str(in, "email");
            if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
                throw new Fail(400, "BAD_REQUEST", "A username and a password are required");
            }
            if (byUsername(name) != null) throw new Fail(409, "USERNAME_TAKEN", "That username is taken");
            if (email != null && byUsername(email) != null) throw new Fail(409, "EMAIL_TAKEN", "That email is in use");
            User u = addUser(name, password, 0);
            u.email = email;
            editProfile(u, in);
            for (JsonElement id : in.has("androidDeviceIds") ? in.getAsJsonArray("androidDeviceIds") : new JsonArray()) {
                if (!id.isJsonNull()) u.androidDeviceIds.add(id.getAsString());
            }
            return ok("oauth", tokenJson(issueToken(u.id)), "user", userJson(u, u));
        });
        on("POST", "/v1/user/social", false, r -> {
            JsonObject in = r.json();
            JsonObject token = in.has("socialTokenResponse") ? in.getAsJsonObject("socialTokenResponse") : new JsonObject();
            JsonObject social = in.has("socialUser") ? in.getAsJsonObject("socialUser") : new JsonObject();
            String provider = str(token, "providerName"), socialId = str(social, "social_id");
            if (socialIdField(provider) == null) throw new Fail(400, "WRONG_SOCIAL_PROVIDER", "Unknown social provider " + provider);
            if (socialId == null) throw new Fail(400, "BAD_REQUEST", "social_id is required");
            for (User o : users.values()) {
                if (socialId.equals(socialId(o, provider))) throw new Fail(409, "WRONG_SOCIAL_PROVIDER", "This " + provider.toLowerCase() + " account already has a user");
            }
            String name = str(social, "username"), email = str(social, "email");
            if (name == null || name.trim().isEmpty()) throw new Fail(400, "BAD_REQUEST", "A username is required");
            if (byUsername(name) != null) throw new Fail(409, "USERNAME_TAKEN", "That username is taken");
            if (email != null && byUsername(email) != null) throw new Fail(409, "EMAIL_TAKEN", "That email is in use");
            User u = addUser(name, null, 0);
            u.email = email;
            u.displayName = str(social, "displayName") != null ? str(social, "displayName") : name;
            u.profilePicUrl = str(social, "profile_picture");
            u.location = str(social, "location");
            provider = provider.toUpperCase();
            setSocialId(u, provider, socialId);
            u.socialProviders.add(provider);
            for (JsonElement t : social.has("androidDeviceTokens") && social.get("androidDeviceTokens").isJsonArray()
                    ? social.getAsJsonArray("androidDeviceTokens") : new JsonArray()) {
                if (!t.isJsonNull() && !u.androidDeviceTokens.contains(t.getAsString())) u.androidDeviceTokens.add(t.getAsString());
            }
            addDevice(u, null, r.h("ANDROID_DEVICE_ID"));
            for (User friend : users.values()) {
                if (friend != u && friend.friendSocialIds.contains(provider + ":" + socialId)) feedEvent("SOCIALJOIN", u.id, friend.id, null, null);
            }
            return ok("oauth", tokenJson(issueToken(u.id)), "user", userJson(u, u));
        });
        on("GET", "/v1/user/username/{username}", false, r -> {
            User u = byUsername(r.p(1));
            if (u == null || !r.p(1).equalsIgnoreCase(u.username)) throw notFound("User");
            return ok("username", u.username);
        });
        on("POST", "/v1/user/password/reset", false, r -> {
            String email = r.q("email");
            User u = email == null ? null : byUsername(email);
            if (u == null || !email.equalsIgnoreCase(u.email)) throw notFound("Email");
            resetMails.add(u.email);
            return ok();
        });
        on("PUT", "/v1/user/password/{id}", true, r -> {
            self(r, r.p(1));
            User u = userOr404(r.p(1));
            JsonObject in = r.json();
            String current = str(in, "currentPassword"), next = str(in, "newPassword");
            if (u.password != null && !u.password.equals(current) && !(r.me.isSuper && r.me != u)) {
                throw new Fail(400, "AUTHORIZATION_ERROR", "The current password is wrong");
            }
            if (next == null || next.isEmpty()) throw new Fail(400, "BAD_REQUEST", "A new password is required");
            u.password = next;
            u.updated = Instant.now().toString();
            return ok("user", userJson(u, r.me));
        });
        on("POST", "/v1/user/social/friends/{id}", true, r -> {
            self(r, r.p(1));
            JsonObject in = r.json();
            String provider = str(in, "socialProvider");
            if (socialIdField(provider) == null) throw new Fail(400, "WRONG_SOCIAL_PROVIDER", "Unknown social provider " + provider);
            Set<String> ids = new LinkedHashSet<>();
            for (JsonElement id : in.has("socialIds") ? in.getAsJsonArray("socialIds") : new JsonArray()) {
                ids.add(id.getAsString());
                r.me.friendSocialIds.add(provider.toUpperCase() + ":" + id.getAsString());
            }
            List<User> list = new ArrayList<>();
            for (User u : visibleUsers(r.me)) {
                if (u != r.me && !u.banned && ids.contains(socialId(u, provider))) list.add(u);
            }
            return ok("users", usersJson(page(list, in.has("offset") ? in.get("offset").getAsLong() : 0,
                    in.has("limit") ? in.get("limit").getAsLong() : 0), r.me));
        });
        on("PUT", "/v1/user/subscribe", true, r -> {
            notBanned(r.me);
            JsonElement in = r.body.length == 0 ? new JsonArray() : new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8));
            if (!in.isJsonArray()) throw new Fail(400, "BAD_REQUEST", "Expected an array of user ids");
            for (JsonElement id : in.getAsJsonArray()) {
                User u = users.get(id.getAsString());
                if (u != null && u != r.me && !blockedEither(u, r.me) && r.me.following.add(u.id)) {
                    feedEvent("SUBSCRIBE", r.me.id, u.id, null, null);
                }
            }
            return ok("user", userJson(r.me, r.me), "requestedUserId", r.me.id);
        });

        // ---- users
        on("GET", "/v1/user/self", true, r -> ok("user", userJson(r.me, r.me)));
        on("GET", "/v1/user", false, r -> {
            List<User> list = new ArrayList<>();
            String id = r.q("id"), name = r.q("username");
            boolean fuzzy = r.qb("fuzzyUsername");
            for (User u : users.values()) {
                if (id != null && !id.equals(u.id)) continue;
                if (name != null && (fuzzy ? !u.username.toLowerCase().contains(name.toLowerCase()) : !name.equalsIgnoreCase(u.username))) continue;
                if (id == null && name == null || fuzzy) {
                    if (!visible(u, r.me) || (u.banned && !r.qb("includeBanned"))) continue;
                }
                list.add(u);
            }
            if ("subscribedBy".equals(r.q("sortField"))) {
                Map<String, Integer> followers = new HashMap<>();
                for (User u : list) {
                    int n = 0;
                    for (User o : users.values()) if (o.following.contains(u.id)) n++;
                    followers.put(u.id, n);
                }
                Comparator<User> byFollowers = Comparator.comparing(u -> followers.get(u.id));
                list.sort(r.ql("sortOrder", 1) < 0 ? byFollowers.reversed() : byFollowers);
            }
            if (r.qb("populateDetails")) {
                if (list.isEmpty()) throw notFound("User");
                User u = list.get(0);
                if (r.me != null && u.blocked.contains(r.me.id)) throw new Fail(403, "USER_BLOCKED", "This user has blocked you");
                return ok("user", usersJson(page(list, r.ql("offset", 0), r.ql("limit", 1)), r.me));
            }
            return usersPage(list, r);
        });
        on("GET", "/v1/user/subscribedTo", false, r -> {
            if (r.qb("idsOnly")) {
                User u = userOr404(r.q("id"));
                List<String> ids = new ArrayList<>();
                for (String id : u.following) if (users.containsKey(id)) ids.add(id);
                return ok("subscribedTo", ids);
            }
            User u = byUsername(r.q("username"));
            if (u == null) throw notFound("User");
            List<User> list = new ArrayList<>();
            for (String id : u.following) if (visible(users.get(id), r.me)) list.add(users.get(id));
            return usersPage(list, r);
        });
        on("GET", "/v1/user/subscribedBy", false, r -> {
            User u = byUsername(r.q("username"));
            if (u == null) throw notFound("User");
            List<User> list = new ArrayList<>();
            for (User o : users.values()) if (o.following.contains(u.id) && visible(o, r.me)) list.add(o);
            return usersPage(list, r);
        });
        on("PUT", "/v1/user/subscribe/{id}", true, r -> {
            notBanned(r.me);
            User u = userOr404(r.p(1));
            if (u == r.me) throw new Fail(400, "BAD_REQUEST", "You can't subscribe to yourself");
            if (blockedEither(r.me, u)) throw new Fail(403, "USER_BLOCKED", "You can't subscribe to this user");
            if (r.me.following.add(u.id)) feedEvent("SUBSCRIBE", r.me.id, u.id, null, null);
            return ok("user", userJson(r.me, r.me), "requestedUserId", u.id);
        });
        on("PUT", "/v1/user/unsubscribe/{id}", true, r -> {
            User u = userOr404(r.p(1));
            r.me.following.remove(u.id);
            return ok("user", userJson(r.me, r.me), "requestedUserId", u.id);
        });
        on("GET", "/v1/user/staffPicks", false, r -> {
            List<User> list = new ArrayList<>();
            for (User u : visibleUsers(r.me)) if (u.isAccountVerified && !u.banned) list.add(u);
            return usersPage(list, r);
        });
        on("GET", "/v1/user/leaderboards/likes", false, r -> {
            List<User> list = new ArrayList<>();
            for (User u : visibleUsers(r.me)) if (!u.banned && likesOf(u, 0) > 0) list.add(u);
            list.sort(Comparator.comparing((User u) -> likesOf(u, 0)).reversed());
            return usersPage(list, r);
        });
        on("GET", "/v1/user/trending", false, r -> {
            long since = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
            Map<String, Long> score = new HashMap<>();
            for (Stream s : streams.values()) if (s.created >= since) score.merge(s.userId, (long) s.uniqueViewers.size() + s.likers.size(), Long::sum);
            for (Clip c : clips.values()) if (c.created >= since) score.merge(c.userId, c.viewCount + c.likers.size(), Long::sum);
            List<User> list = new ArrayList<>();
            for (User u : visibleUsers(r.me)) if (!u.banned && score.getOrDefault(u.id, 0L) > 0) list.add(u);
            list.sort(Comparator.comparing((User u) -> score.get(u.id)).reversed());
            return usersPage(list, r);
        });
        on("GET", "/v1/user/blocked", true, r -> {
            List<User> list = new ArrayList<>();
            for (String id : r.me.blocked) if (users.containsKey(id)) list.add(users.get(id));
            return usersPage(list, r);
        });
        on("PUT", "/v1/user/block/{id}", true, r -> {
            User u = userOr404(r.p(1));
            if (u == r.me) throw new Fail(400, "BAD_REQUEST", "You can't block yourself");
            r.me.blocked.add(u.id);
            r.me.following.remove(u.id);
            u.following.remove(r.me.id);
            return ok();
        });
        on("PUT", "/v1/user/unblock/{id}", true, r -> {
            r.me.blocked.remove(userOr404(r.p(1)).id);
            return ok();
        });
        on("PUT", "/v1/user/photo/{id}", true, r -> {
            self(r, r.p(1));
            User u = userOr404(r.p(1));
            if (r.body.length == 0) throw new Fail(400, "BAD_REQUEST", "No image");
            u.photo = r.body;
            u.photoType = r.body.length > 3 && r.body[1] == 'P' && r.body[2] == 'N' && r.body[3] == 'G' ? "image/png" : "image/jpeg";
            u.photoVersion++;
            u.updated = Instant.now().toString();
            return ok("oauth", tokenJson(r.token), "updatedUser", userJson(u, r.me));
        });
        for (String[] action : new String[][]{{"ban", "m"}, {"unban", "m"}, {"shadowBan", "a"}, {"unShadowBan", "a"}, {"disable", "a"}, {"enable", "a"}}) {
            on("PUT", "/v1/user/" + action[0] + "/{id}", true, r -> moderate(r, action[1].equals("a"), u -> {
                switch (action[0]) {
                    case "ban":
                        u.banned = true;
                        for (Stream s : streams.values()) if (s.userId.equals(u.id)) terminate(s);
                        break;
                    case "unban": u.banned = false; break;
                    case "shadowBan": u.shadowBanned = true; break;
                    case "unShadowBan": u.shadowBanned = false; break;
                    case "disable": u.disabled = true; break;
                    default: u.disabled = false;
                }
                return u;
            }));
        }
        on("PUT", "/v1/user/{id}", true, r -> {
            self(r, r.p(1));
            User u = userOr404(r.p(1));
            JsonObject body = r.json();
            if (body.has("deviceTokens")) {
                for (JsonElement t : body.getAsJsonArray("deviceTokens")) addDevice(u, GSON.toJson(t), null);
            }
            if (body.has("ids")) {
                for (JsonElement id : body.getAsJsonArray("ids")) if (!id.isJsonNull()) u.androidDeviceIds.add(id.getAsString());
            }
            if (body.has("androidDeviceIds")) {
                for (JsonElement id : body.getAsJsonArray("androidDeviceIds")) if (!id.isJsonNull()) u.androidDeviceIds.add(id.getAsString());
            }
            editProfile(u, body);
            return ok("user", userJson(u, r.me));
        });
        on("DELETE", "/v1/user/{id}", true, r -> {
            self(r, r.p(1));
            User u = userOr404(r.p(1));
            for (Stream s : streams.values()) if (s.userId.equals(u.id)) terminate(s);
            users.remove(u.id);
            tokens.values().removeIf(t -> t.userId.equals(u.id));
            for (User o : users.values()) {
                o.following.remove(u.id);
                o.blocked.remove(u.id);
            }
            return ok();
        });
        raw("GET", "/v1/user/photo/{id}", this::photoGet);
        on("POST", "/v1/feedback", true, r -> {
            Feedback f = new Feedback();
            f.userId = r.me.id;
            f.message = str(r.json(), "message");
            if (f.message == null || f.message.trim().isEmpty()) throw new Fail(400, "BAD_REQUEST", "Empty feedback");
            f.created = System.currentTimeMillis();
            feedback.add(f);
            return ok();
        });
        on("POST", "/v1/report/user/{reporter}/{target}", true, r -> report(r, "user"));
        on("POST", "/v1/report/stream/{reporter}/{target}", true, r -> report(r, "stream"));
        on("POST", "/v1/report/clip/{reporter}/{target}", true, r -> report(r, "clip"));

        // ---- streams
        on("GET", "/v1/stream", false, r -> {
            if (r.q("id") != null) {
                Stream s = streams.get(r.q("id"));
                JsonArray a = new JsonArray();
                if (s != null && visible(users.get(s.userId), r.me)) a.add(streamJson(s, r.me));
                return ok("stream", a);
            }
            List<Stream> list = new ArrayList<>();
            for (Stream s : streams.values()) {
                if (r.qb("rtmpLive") && !s.rtmpLive) continue;
                if (r.q("userId") != null && !r.q("userId").equals(s.userId)) continue;
                User owner = users.get(s.userId);
                if (!visible(owner, r.me) || owner.banned || reported(r.me, "stream", s.id)) continue;
                list.add(s);
            }
            Comparator<Stream> order = "viewerCount".equals(r.q("sortField"))
                    ? Comparator.comparingInt((Stream s) -> s.viewers) : Comparator.comparingLong((Stream s) -> s.created);
            list.sort(r.ql("sortOrder", 1) < 0 ? order.reversed() : order);
            return streamsPage(list, r);
        });
        on("GET", "/v1/stream/following", true, r -> {
            List<Stream> list = new ArrayList<>();
            for (Stream s : streams.values()) {
                if (s.rtmpLive && r.me.following.contains(s.userId) && visible(users.get(s.userId), r.me) && !reported(r.me, "stream", s.id)) list.add(s);
            }
            list.sort(Comparator.comparingLong((Stream s) -> s.created).reversed());
            return streamsPage(list, r);
        });
        on("GET", "/v1/like/user", false, r -> {
            Stream s = streamOr404(r.q("streamId"));
            List<User> list = new ArrayList<>();
            for (String id : s.likers) if (users.containsKey(id)) list.add(users.get(id));
            return ok("likeUsers", usersJson(page(list, r.ql("offset", 0), r.ql("limit", 20)), r.me));
        });
        on("POST", "/v1/stream", true, r -> {
            notBanned(r.me);
            JsonObject in = r.json();
            String title = str(in, "title");
            if (title != null) {
                for (String word : title.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                    if (badWords.contains(word)) throw new Fail(400, "BAD_TITLE", "The title has been deemed inappropriate");
                }
            }
            Stream s = newStream(r.me, title, str(in, "latitude"), str(in, "longitude"));
            s.aspectRatio = str(in, "aspectRatio");
            JsonObject out = obj("streamId", s.id, "shortId", s.shortId, "channelName", s.channelName, "serverName", s.serverName,
                    "rtmpRecordUrl", s.rtmpUrl, "title", s.title, "pollInterval", "5000",
                    "city", s.city, "region", s.region, "country", s.country);
            JsonElement pic = userJson(r.me, r.me).get("profilePicUrl");
            if (pic != null) out.add("userProfilePicUrl", pic);
            return ok("stream", out);
        });
        on("PUT", "/v1/stream/like/{id}", true, r -> {
            Stream s = streamOr404(r.p(1));
            JsonObject in = r.json();
            boolean like = in.has("likes") && in.get("likes").getAsInt() > 0;
            if (like ? s.likers.add(r.me.id) : s.likers.remove(r.me.id)) {
                User liker = r.me;
                broadcast(s, "LikeUpdate", u -> {
                    JsonObject o = obj("userId", liker.id, "username", liker.username, "action", like ? "liked" : "neutral",
                            "isSessionUserSubscribed", u != null && u.following.contains(liker.id), "likeCnt", s.likers.size());
                    JsonElement pic = userJson(liker, u).get("profilePicUrl");
                    if (pic != null) o.add("profilePicUrl", pic);
                    return o;
                });
            }
            return ok("stream", streamJson(s, r.me), "chats", new JsonArray());
        });
        on("POST", "/v1/stream/restream/{id}", true, r -> {
            Stream s = streamOr404(r.p(1));
            s.restreamedBy.add(r.me.id);
            return ok("stream", streamJson(s, r.me));
        });
        on("PUT", "/v1/stream/kill/{id}", true, r -> {
            Stream s = streamOr404(r.p(1));
            if (!r.me.id.equals(s.userId) && !staff(r.me)) throw new Fail(403, "AUTHORIZATION_ERROR", "Not your stream");
            terminate(s);
            if (!r.me.id.equals(s.userId)) {
                Report rep = new Report();
                rep.kind = "moderation";
                rep.reporterId = r.me.id;
                rep.targetId = s.id;
                rep.code = "kill";
                rep.reason = r.q("reason");
                rep.created = System.currentTimeMillis();
                reports.add(rep);
            }
            return ok("stream", streamJson(s, r.me));
        });
        on("PUT", "/v1/stream/{id}", true, r -> {
            Stream s = streamOr404(r.p(1));
            if (!r.me.id.equals(s.userId)) throw new Fail(403, "AUTHORIZATION_ERROR", "Not your stream");
            JsonObject in = r.json();
            if ("TERMINATED".equals(s.state)) throw new Fail(410, "NOT_FOUND", "Stream has ended");
            if (in.has("live") && !in.get("live").isJsonNull()) setState(s, in.get("live").getAsBoolean() ? "LIVE" : "PAUSED");
            if (in.has("latitude") || in.has("longitude")) {
                String lat = s.latitude, lng = s.longitude;
                setLocation(s, str(in, "latitude"), str(in, "longitude"));
                if (!String.valueOf(lat).equals(String.valueOf(s.latitude)) || !String.valueOf(lng).equals(String.valueOf(s.longitude))) {
                    broadcast(s, "LocationUpdate", locationJson(s));
                }
            }
            if (in.has("tweetId")) s.tweetId = str(in, "tweetId");
            if (in.has("tweetUsername")) s.tweetUsername = str(in, "tweetUsername");
            return ok("stream", streamJson(s, r.me));
        });

        // ---- chat
        on("GET", "/v1/stream/chat/{id}", false, r -> {
            Stream s = streamOr404(r.p(1));
            long since = r.ql("since", 0);
            JsonArray a = new JsonArray();
            for (Chat c : visibleChats(s, r.me)) if (c.created > since) a.add(chatJson(s, c));
            return ok("chats", a);
        });
        on("POST", "/v1/stream/chat/{id}", true, r -> postChat(r, false));
        on("POST", "/v1/stream/moderator/chat/{id}", true, r -> postChat(r, true));
        on("PUT", "/v1/stream/chat/{id}/mute/{userId}", true, r -> mute(r, true));
        on("DELETE", "/v1/stream/chat/{id}/mute/{userId}", true, r -> mute(r, false));
        raw("GET", "/v1/event-feed/stream/{id}", this::eventFeed);
        raw("GET", "/gp/gpControl/info", (ex, r) -> send(ex, goproOn ? 200 : 503, "text/plain",
                (goproOn ? goproFirmware : "").getBytes(StandardCharsets.UTF_8)));
        raw("GET", "/gp/gpControl/execute", (ex, r) -> {
            boolean restart = "gpStream".equals(r.q("p1")) && "restart".equals(r.q("c1"));
            if (goproOn && restart) goproPreview = true;
            send(ex, goproOn && restart ? 200 : goproOn ? 400 : 503, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        });
        raw("GET", "/live/amba.ts", (ex, r) -> {
            if (!goproOn || !goproPreview) throw new Fail(503, "NOT_FOUND", "The camera's preview is off");
            ex.getResponseHeaders().set("Content-Type", "video/mp2t");
            ex.sendResponseHeaders(200, 0);
            try {
                Media.preview(ex.getResponseBody(), () -> goproOn && goproPreview);
            } catch (Exception gone) {
                // the app stopped reading
            }
        });
        raw("POST", "/live/{channel}", this::livePublish);
        raw("PUT", "/live/{channel}", this::livePublish);
        raw("GET", "/live/{channel}", this::liveRead);

        // ---- clips and reels
        on("POST", "/v1/clip", true, r -> {
            notBanned(r.me);
            Clip c = new Clip();
            c.id = newId();
            c.userId = r.me.id;
            c.created = System.currentTimeMillis();
            c.eventId = r.q("eventId");
            c.uploadKey = UUID.randomUUID().toString();
            c.hiResUrl = baseUrl + "/s3/clips/" + c.id + ".mp4";
            clips.put(c.id, c);
            return obj("clip", clipJson(c, r.me), "s3UploadUrl", obj("url", c.hiResUrl + "?signature=" + c.uploadKey), "succes", true);
        });
        raw("PUT", "/s3/clips/{id}.mp4", this::clipPut);
        raw("GET", "/s3/clips/{id}\\.(mp4|jpg)", this::clipGet);
        on("DELETE", "/v1/clip/{id}", true, r -> {
            Clip c = clipOr404(r.p(1));
            if (!c.userId.equals(r.me.id) && !staff(r.me)) throw new Fail(403, "AUTHORIZATION_ERROR", "Not your clip");
            clips.remove(c.id);
            feedEvents.removeIf(e -> c.id.equals(e.clipId));
            return ok();
        });
        on("PUT", "/v1/clip/watched/{id}", false, r -> {
            Clip c = clipOr404(r.p(1));
            if (r.me == null || c.watchers.add(r.me.id)) c.viewCount++;
            return ok("clip", clipJson(c, r.me));
        });
        on("PUT", "/v1/clip/like/{id}", true, r -> {
            Clip c = clipOr404(r.p(1));
            JsonObject in = r.json();
            if (in.has("likes") && in.get("likes").getAsInt() > 0) c.likers.add(r.me.id);
            else c.likers.remove(r.me.id);
            return ok("clip", clipJson(c, r.me));
        });
        on("GET", "/v1/reel/topUsers", false, r -> {
            List<User> list = new ArrayList<>();
            for (User u : visibleUsers(r.me)) if (!u.banned && !reelClips(u, r.me).isEmpty()) list.add(u);
            Map<String, Long> score = new HashMap<>();
            for (User u : list) {
                long n = 0;
                for (Clip c : reelClips(u, r.me)) n += c.likers.size() * 10L + c.viewCount;
                score.put(u.id, n);
            }
            list.sort(Comparator.comparing((User u) -> score.get(u.id)).reversed());
            return reelsPage(list, r);
        });
        on("GET", "/v1/reel/following", true, r -> {
            List<User> list = new ArrayList<>();
            for (String id : r.me.following) {
                User u = users.get(id);
                if (visible(u, r.me) && !reelClips(u, r.me).isEmpty()) list.add(u);
            }
            list.sort(Comparator.comparingLong((User u) -> {
                List<Clip> cs = reelClips(u, r.me);
                return cs.get(cs.size() - 1).created;
            }).reversed());
            return reelsPage(list, r);
        });
        on("GET", "/v1/reel/{userId}", false, r -> {
            User u = userOr404(r.p(1));
            if (r.me != null && u.blocked.contains(r.me.id)) throw new Fail(403, "USER_BLOCKED", "This user has blocked you");
            return ok("reel", reelJson(u, r.me));
        });

        // ---- feed, badge, events
        on("GET", "/v1/feed", false, r -> {
            User owner = r.q("username") != null ? byUsername(r.q("username")) : r.me();
            if (owner == null) throw notFound("User");
            List<JsonObject> items = feedItems(owner, r.qb("grouped"), r.qb("includeClips"));
            long before = r.ql("before", 0);
            List<JsonObject> selected = new ArrayList<>();
            for (JsonObject item : items) if (before <= 0 || item.get("created").getAsLong() < before) selected.add(item);
            JsonArray a = new JsonArray();
            for (JsonObject item : page(selected, 0, r.ql("limit", 20))) a.add(item);
            JsonObject out = ok("events", a);
            if (!items.isEmpty()) out.add("topCreated", items.get(0).get("created"));
            return out;
        });
        on("GET", "/v1/badge", true, r -> {
            long after = r.ql("feedAfter", 0);
            int feedCount = 0;
            for (JsonObject item : feedItems(r.me, r.qb("grouped"), true)) if (item.get("created").getAsLong() > after) feedCount++;
            int streamCount = 0;
            for (Stream s : streams.values()) if (s.rtmpLive && r.me.following.contains(s.userId) && visible(users.get(s.userId), r.me)) streamCount++;
            return ok("streamCount", streamCount, "feedCount", feedCount);
        });
        on("GET", "/v1/event", false, r -> {
            double lat, lng;
            try {
                lat = Double.parseDouble(r.q("latitude"));
                lng = Double.parseDouble(r.q("longitude"));
            } catch (RuntimeException e) {
                throw new Fail(400, "BAD_REQUEST", "latitude and longitude are required");
            }
            List<Event> near = new ArrayList<>();
            for (Event e : events) if (km(lat, lng, e.latitude, e.longitude) <= e.radiusKm) near.add(e);
            near.sort(Comparator.comparingDouble(e -> km(lat, lng, e.latitude, e.longitude)));
            return ok("events", near);
        });
    }

    JsonObject streamsPage(List<Stream> list, Req r) {
        JsonObject out = ok("stream", streamsJson(page(list, r.ql("offset", 0), r.ql("limit", 20)), r.me));
        long top = 0;
        for (Stream s : list) top = Math.max(top, s.created);
        if (top > 0) out.addProperty("topCreated", top);
        return out;
    }

    JsonObject reelsPage(List<User> list, Req r) {
        JsonArray a = new JsonArray();
        for (User u : page(list, r.ql("skip", 0), r.ql("limit", 20))) a.add(reelJson(u, r.me));
        return ok("reels", a);
    }

    void editProfile(User u, JsonObject body) {
        String name = str(body, "username");
        if (name != null && !name.equalsIgnoreCase(u.username)) {
            if (byUsername(name) != null) throw new Fail(409, "USERNAME_TAKEN", "That username is taken");
            u.username = name;
        }
        String email = str(body, "email");
        if (email != null && !email.equalsIgnoreCase(u.email)) {
            if (byUsername(email) != null) throw new Fail(409, "EMAIL_TAKEN", "That email is in use");
            u.email = email;
        }
        if (body.has("displayName")) u.displayName = str(body, "displayName");
        if (body.has("aboutMe")) u.aboutMe = str(body, "aboutMe");
        if (body.has("location")) u.location = str(body, "location");
        if (body.has("region")) u.region = str(body, "region");
        if (body.has("language")) u.language = str(body, "language");
        for (String k : new String[]{"sendPushNotifications", "sendEmailNotifications", "sendPushSubscribeNotifications", "sendEmailSubscribeNotifications"}) {
            if (!body.has(k) || body.get(k).isJsonNull()) continue;
            boolean v = body.get(k).getAsBoolean();
            switch (k) {
                case "sendPushNotifications": u.sendPushNotifications = v; break;
                case "sendEmailNotifications": u.sendEmailNotifications = v; break;
                case "sendPushSubscribeNotifications": u.sendPushSubscribeNotifications = v; break;
                default: u.sendEmailSubscribeNotifications = v;
            }
        }
        if (body.has("androidDeviceTokens") && body.get("androidDeviceTokens").isJsonArray()) {
            for (JsonElement t : body.getAsJsonArray("androidDeviceTokens")) {
                if (!t.isJsonNull() && !u.androidDeviceTokens.contains(t.getAsString())) u.androidDeviceTokens.add(t.getAsString());
            }
        }
        u.updated = Instant.now().toString();
    }

    /** The feed of owner, newest first: streams and clips of those owner follows, subscriptions to and social joins for owner. */
    List<JsonObject> feedItems(User owner, boolean grouped, boolean includeClips) {
        List<FeedEvent> list = new ArrayList<>();
        for (FeedEvent e : feedEvents) {
            User actor = users.get(e.actorId);
            if (actor == null || !visible(actor, owner) || actor.banned) continue;
            boolean mine = owner.id.equals(e.targetUserId);
            switch (e.type) {
                case "SUBSCRIBE":
                case "SOCIALJOIN":
                    if (mine) list.add(e);
                    break;
                case "STREAM":
                    if (owner.following.contains(e.actorId) && streams.containsKey(e.streamId)) list.add(e);
                    break;
                default:
                    if (includeClips && owner.following.contains(e.actorId) && clips.containsKey(e.clipId)) list.add(e);
            }
        }
        Collections.reverse(list);
        List<JsonObject> items = new ArrayList<>();
        for (int i = 0; i < list.size(); ) {
            FeedEvent e = list.get(i);
            int j = i + 1;
            if (grouped && (e.type.equals("STREAM") || e.type.equals("CLIP"))) {
                while (j < list.size() && list.get(j).type.equals(e.type) && list.get(j).actorId.equals(e.actorId)) j++;
            }
            items.add(feedItem(owner, list.subList(i, j)));
            i = j;
        }
        return items;
    }

    JsonObject feedItem(User owner, List<FeedEvent> group) {
        FeedEvent e = group.get(0);
        User actor = users.get(e.actorId);
        JsonObject o = new JsonObject();
        o.addProperty("id", e.type.toLowerCase() + "-" + e.created);
        o.addProperty("type", e.type);
        o.addProperty("created", e.created);
        o.addProperty("username", actor.username);
        JsonObject actorJson = userJson(actor, owner);
        if (actorJson.has("profilePicUrl")) o.add("profilePicUrl", actorJson.get("profilePicUrl"));
        o.addProperty("isSessionUserSubscribed", owner.following.contains(actor.id));
        o.addProperty("isGrouped", group.size() > 1);
        switch (e.type) {
            case "SUBSCRIBE":
                o.add("subscriber", actorJson);
                o.add("subscribee", userJson(owner, owner));
                break;
            case "SOCIALJOIN":
                o.add("joiningUser", actorJson);
                o.add("socialFriend", userJson(owner, owner));
                break;
            case "STREAM": {
                Stream s = streams.get(e.streamId);
                o.add("stream", streamJson(s, owner));
                o.add("duration", duration(s));
                if (group.size() > 1) {
                    JsonArray a = new JsonArray();
                    for (FeedEvent g : group) a.add(obj("stream", streamJson(streams.get(g.streamId), owner), "created", g.created));
                    o.add("streams", a);
                }
                break;
            }
            default: {
                o.add("clip", clipJson(clips.get(e.clipId), owner));
                if (group.size() > 1) {
                    JsonArray a = new JsonArray();
                    for (FeedEvent g : group) a.add(obj("clip", clipJson(clips.get(g.clipId), owner), "created", g.created));
                    o.add("clips", a);
                }
            }
        }
        return o;
    }

    static JsonObject duration(Stream s) {
        long ms = (s.ended > 0 ? s.ended : System.currentTimeMillis()) - s.created;
        long sec = ms / 1000;
        return obj("days", sec / 86400, "hours", sec / 3600 % 24, "minutes", sec / 60 % 60, "seconds", sec % 60);
    }
}
