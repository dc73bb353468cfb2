/*
 * Local replacement server for the app's backends: the endpoints the app calls, routed by Host and
 * path, with the state they work from (accounts and the tokens issued to them, device bindings,
 * SSE grants and open streams, upload slots and stored objects, push registrations, telemetry
 * events, the published release). Every answer is computed from what was sent or issued; the
 * methods under "test controls" stand in for the parts of the service the app does not call
 * (sign-in on the web page, the notification producers, the release pipeline).
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONException;
import org.json.JSONObject;
import server.LocalServer.Request;
import server.LocalServer.Response;

public final class Backend {

    // Lifetimes and pacing; tests may shorten them.
    public volatile long accessTtlSeconds = 900;
    public volatile long sseTokenTtlSeconds = 300;
    public volatile long pingIntervalMs = 30_000;
    public volatile long rtcTokenTtlSeconds = 3600;
    public volatile long uploadMaxBytes = 20L * 1024 * 1024;
    // How the AI side of a call is set up: whether the app must wait for "answered", and after how
    // long the AI picks up once the app reports client.ready.
    public volatile boolean rtcAnswerGate = false;
    public volatile long rtcPickupDelayMs = 0;
    public volatile boolean rtcLive2dEnabled = false;
    public volatile String rtcTurnControllerMode = "server_commit";
    public volatile String rtcAppId = "local-rtc-app";

    final LocalServer server;
    final ScheduledExecutorService timers = Executors.newScheduledThreadPool(1, r -> {
        Thread thread = new Thread(r, "local-server-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsByRefresh = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, SseGrant> sseTokens = new ConcurrentHashMap<>();
    private final List<Stream> streams = new CopyOnWriteArrayList<>();
    private final Map<String, UploadSlot> uploadSlots = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> pushRegistrations = new ConcurrentHashMap<>();
    private final List<JSONObject> telemetry = new CopyOnWriteArrayList<>();
    private final List<Request> received = new CopyOnWriteArrayList<>();
    final List<RtcControl> calls = new CopyOnWriteArrayList<>();
    private final AtomicLong eventIds = new AtomicLong();
    private volatile Release release;

    Backend(LocalServer server) {
        this.server = server;
    }

    static final class Account {
        final String userId;
        volatile boolean restricted;

        Account(String userId) {
            this.userId = userId;
        }
    }

    /** One sign-in: its refresh token rotates, its device binding carries over. */
    static final class Session {
        final Account account;
        volatile String refreshToken;
        volatile String deviceId;
        volatile String keyId;

        Session(Account account) {
            this.account = account;
        }

        boolean bound() {
            return keyId != null;
        }
    }

    static final class Grant {
        final Session session;
        final Instant expiresAt;

        Grant(Session session, Instant expiresAt) {
            this.session = session;
            this.expiresAt = expiresAt;
        }
    }

    static final class SseGrant {
        final Session session;
        final String sessionId;
        final String channel;
        final String connectionId;
        final Instant expiresAt;

        SseGrant(Session session, String sessionId, String channel, String connectionId, Instant expiresAt) {
            this.session = session;
            this.sessionId = sessionId;
            this.channel = channel;
            this.connectionId = connectionId;
            this.expiresAt = expiresAt;
        }
    }

    static final class Stream {
        final SseGrant grant;
        final LinkedBlockingQueue<String[]> queue = new LinkedBlockingQueue<>();

        Stream(SseGrant grant) {
            this.grant = grant;
        }
    }

    static final class UploadSlot {
        final Account account;
        final String objectKey;
        final String mime;
        final long size;
        final Instant expiresAt;

        UploadSlot(Account account, String objectKey, String mime, long size, Instant expiresAt) {
            this.account = account;
            this.objectKey = objectKey;
            this.mime = mime;
            this.size = size;
            this.expiresAt = expiresAt;
        }
    }

    static final class Release {
        final String version;
        final byte[] apk;
        final String sha256;
        final boolean force;
        final String minSupportedVersion;
        final String notes;
        final String releasedAt;

        Release(String version, byte[] apk, String sha256, boolean force, String minSupportedVersion, String notes, String releasedAt) {
            this.version = version;
            this.apk = apk;
            this.sha256 = sha256;
            this.force = force;
            this.minSupportedVersion = minSupportedVersion;
            this.notes = notes;
            this.releasedAt = releasedAt;
        }
    }

    // ---- routing ----

    Response handle(Request r, InputStream in, OutputStream out) throws IOException {
        received.add(r);
        try {
            String route = r.host + r.path;
            // The telemetry endpoint is given to TelemetryClient by the app's start-up code, so
            // its host is not fixed; the path is (it is the signed target).
            if (r.path.equals("/telemetry/events")) {
                return post(r) ? telemetry(r) : notAllowed();
            }
            switch (route) {
                case "backend.example/auth/refresh":
                    return post(r) ? refresh(r) : notAllowed();
                case "backend.example/client-integrity/android/bind":
                    return post(r) ? bind(r) : notAllowed();
                case "backend.example/sse/token":
                case "service.example/sse/token":
                    return get(r) ? sseToken(r) : notAllowed();
                case "backend.example/realtime/call/eligibility":
                    return get(r) ? eligibility(r) : notAllowed();
                case "service.example/ws/realtime/rtc-control":
                    return get(r) ? RtcControl.serve(this, r, in, out) : notAllowed();
                case "api.example/notifications/stream":
                    return get(r) ? stream(r, out) : notAllowed();
                case "uploads.example/storage/pre-sign":
                    return post(r) ? preSign(r) : notAllowed();
                case "push-api.example/push/devices/register":
                    return post(r) ? pushRegister(r) : notAllowed();
                case "downloads.example/ota/update.json":
                    return get(r) ? manifest(r) : notAllowed();
                case "site.example/downloads/app-release.apk":
                    return get(r) ? apkLink(r) : notAllowed();
                default:
                    if (r.host.equals("media-store.example")) {
                        return "PUT".equals(r.method) ? putObject(r) : notAllowed();
                    }
                    if (r.host.equals("download.site.example") && r.path.startsWith("/isle/releases/android/")) {
                        return get(r) ? apkFile(r) : notAllowed();
                    }
                    return error(404, "not_found", "No such endpoint: " + r.method + " " + route);
            }
        } catch (JSONException e) {
            return error(400, "invalid_request", "Body is not the expected JSON: " + e.getMessage());
        }
    }

    private static boolean post(Request r) {
        return "POST".equals(r.method);
    }

    private static boolean get(Request r) {
        return "GET".equals(r.method) || "HEAD".equals(r.method);
    }

    private static Response notAllowed() {
        return error(405, "method_not_allowed", "Method not allowed");
    }

    static Response error(int status, String code, String message) {
        return Response.json(status, json("code", code, "message", message));
    }

    static Response integrityError(int status, String code, String reason, String action) {
        return Response.json(status, json("code", code, "message", reason, "details", json("reason", reason, "action", action)));
    }

    /** A JSON object from key/value pairs; a null value leaves its key out. */
    static JSONObject json(Object... keyValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                if (keyValues[i + 1] != null) {
                    object.put((String) keyValues[i], keyValues[i + 1]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** Parses a request body; a body that is not a JSON object throws, which handle answers with 400. */
    static JSONObject parse(String text) throws JSONException {
        return new JSONObject(text);
    }

    String newToken(String prefix) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String iso(Instant instant) {
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** The session behind a live access token of the request, or null. */
    Session authorize(Request r) {
        String token = r.bearer();
        Grant grant = token == null ? null : accessTokens.get(token);
        if (grant == null || grant.expiresAt.isBefore(Instant.now())) {
            return null;
        }
        return grant.session;
    }

    Session sessionForAccessToken(String token) {
        Grant grant = accessTokens.get(token);
        return grant == null || grant.expiresAt.isBefore(Instant.now()) ? null : grant.session;
    }

    private JSONObject issue(Session session) {
        String refresh = newToken("rt_");
        String access = newToken("at_");
        Instant expiresAt = Instant.now().plusSeconds(accessTtlSeconds);
        String old = session.refreshToken;
        if (old != null) {
            sessionsByRefresh.remove(old);
        }
        session.refreshToken = refresh;
        sessionsByRefresh.put(refresh, session);
        accessTokens.put(access, new Grant(session, expiresAt));
        return json("access_token", access, "access_expires_at", iso(expiresAt), "refresh_token", refresh,
                "user_id", session.account.userId);
    }

    // ---- auth and integrity (backend.example) ----

    private Response refresh(Request r) throws JSONException {
        String refreshToken = parse(r.bodyText()).optString("refresh_token");
        Session session = refreshToken.isBlank() ? null : sessionsByRefresh.get(refreshToken);
        if (session == null) {
            return error(401, "refresh_invalid", "Refresh token is unknown or already used");
        }
        if (session.account.restricted) {
            return error(403, "account_restricted", "Account is restricted");
        }
        return Response.json(200, issue(session));
    }

    private Response bind(Request r) throws JSONException {
        Session session = authorize(r);
        if (session == null) {
            return integrityError(401, "client_integrity_reauth_required", "invalid_access_token", null);
        }
        JSONObject body = parse(r.bodyText());
        if (body.optInt("protocol_version") != 2) {
            return integrityError(426, "client_integrity_upgrade_required", "legacy_protocol_v1", null);
        }
        String deviceId = body.optString("device_id");
        String keyId = body.optString("key_id");
        byte[] spki;
        try {
            spki = Base64.getDecoder().decode(body.optString("public_key_spki"));
            KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        } catch (Exception e) {
            spki = null;
        }
        if (deviceId.isBlank() || spki == null || !"ES256".equals(body.optString("alg"))
                || !keyId.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(spki)))) {
            return integrityError(400, "client_integrity_blocked", "signature_input_mismatch", null);
        }
        if (!body.optBoolean("signature_valid", false)) {
            return integrityError(403, "client_integrity_blocked", "certificate_sha256_untrusted", null);
        }
        session.deviceId = deviceId;
        session.keyId = keyId;
        return Response.json(200, json("bound", true, "device_id", deviceId, "key_id", keyId));
    }

    /** The common gate of the bound-session endpoints: null when the caller may go on. */
    private Response gate(Session session, String action) {
        if (session == null) {
            return integrityError(401, "client_integrity_reauth_required", "invalid_access_token", action);
        }
        if (session.account.restricted) {
            return error(403, "account_restricted", "Account is restricted");
        }
        if (!session.bound()) {
            return integrityError(403, "client_integrity_retryable", "unbound_device_binding", action);
        }
        return null;
    }

    private Response sseToken(Request r) {
        Session session = authorize(r);
        Response refused = gate(session, "sse_token");
        if (refused != null) {
            return refused;
        }
        String sessionId = r.query.getOrDefault("session_id", "");
        String channel = r.query.getOrDefault("channel", "");
        if (sessionId.isBlank() || channel.isBlank()) {
            return error(400, "invalid_params", "session_id and channel are required");
        }
        String token = newToken("sse_");
        Instant expiresAt = Instant.now().plusSeconds(sseTokenTtlSeconds);
        String connectionId = UUID.randomUUID().toString();
        sseTokens.put(token, new SseGrant(session, sessionId, channel, connectionId, expiresAt));
        return Response.json(200, json("token", token, "expires_at", iso(expiresAt), "connection_id", connectionId));
    }

    private Response eligibility(Request r) {
        Session session = authorize(r);
        Response refused = gate(session, "realtime_call_eligibility");
        if (refused != null) {
            return refused;
        }
        String mediaMode = r.query.getOrDefault("media_mode", "");
        if (!mediaMode.equals("audio") && !mediaMode.equals("video")) {
            return error(400, "invalid_params", "media_mode must be audio or video");
        }
        return Response.json(200, json("session_id", r.query.getOrDefault("session_id", ""), "media_mode", mediaMode));
    }

    // ---- notification stream (api.example) ----

    private Response stream(Request r, OutputStream out) throws IOException {
        String token = r.bearer();
        SseGrant grant = token == null ? null : sseTokens.remove(token);
        // A grant opens one stream: it is taken out of the table as it is used.
        if (grant == null || grant.expiresAt.isBefore(Instant.now()) || !grant.channel.equals("notifications")) {
            return error(401, "sse_token_invalid", "SSE token is unknown, used or expired");
        }
        if (grant.session.account.restricted) {
            return error(403, "account_restricted", "Account is restricted");
        }
        r.socket.setSoTimeout(0);
        LocalServer.EventStream events = new LocalServer.EventStream(out);
        Stream stream = new Stream(grant);
        streams.add(stream);
        try {
            events.send("ping", null, json("ts", iso(Instant.now())).toString());
            events.send("ready", null, json("connection_id", grant.connectionId).toString());
            long nextPingAt = System.currentTimeMillis() + pingIntervalMs;
            while (true) {
                String[] event;
                try {
                    event = stream.queue.poll(Math.max(0, nextPingAt - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return null;
                }
                // Pings keep their pace however many events go out between them.
                if (event == null) {
                    events.send("ping", null, json("ts", iso(Instant.now())).toString());
                    nextPingAt = System.currentTimeMillis() + pingIntervalMs;
                } else if (event.length == 0) {
                    events.finish();
                    return null;
                } else {
                    events.send(event[0], event[1], event[2]);
                }
            }
        } catch (IOException e) {
            // The app closed the stream.
            return null;
        } finally {
            streams.remove(stream);
        }
    }

    // ---- uploads (uploads.example, media-store.example) ----

    private Response preSign(Request r) throws JSONException {
        Session session = authorize(r);
        if (session == null) {
            return error(401, "invalid_access_token", "Access token is invalid or expired");
        }
        JSONObject body = parse(r.bodyText());
        String filename = body.optString("filename");
        String mime = body.optString("mime");
        long size = body.optLong("size", -1);
        if (!"realtime_evidence".equals(body.optString("purpose")) || mime.isBlank() || size <= 0
                || filename.isBlank() || filename.contains("/") || filename.contains("..")) {
            return error(400, "invalid_params", "purpose, mime, size and filename are required");
        }
        if (size > uploadMaxBytes) {
            return error(413, "file_too_large", "At most " + uploadMaxBytes + " bytes");
        }
        String objectKey = "realtime_evidence/" + session.account.userId + "/" + filename;
        String uploadId = newToken("up_");
        uploadSlots.put(uploadId, new UploadSlot(session.account, objectKey, mime, size, Instant.now().plusSeconds(900)));
        String url = server.origin("media-store.example") + "/" + objectKey + "?upload_id=" + uploadId;
        return Response.json(200, json("upload_url", url, "object_key", objectKey));
    }

    private Response putObject(Request r) {
        String uploadId = r.query.get("upload_id");
        UploadSlot slot = uploadId == null ? null : uploadSlots.get(uploadId);
        if (slot == null || slot.expiresAt.isBefore(Instant.now()) || !r.path.equals("/" + slot.objectKey)) {
            return error(403, "upload_url_invalid", "Upload URL is unknown, used or expired");
        }
        String contentType = r.header("Content-Type");
        if (contentType == null || !contentType.split(";")[0].trim().equalsIgnoreCase(slot.mime)) {
            return error(400, "content_type_mismatch", "Content-Type must be " + slot.mime);
        }
        if (r.body.length > slot.size) {
            return error(413, "file_too_large", "Body is larger than the pre-signed size");
        }
        uploadSlots.remove(uploadId);
        objects.put(slot.objectKey, r.body);
        return new Response(200, null, new byte[0]).header("ETag", "\"" + hex(sha256(r.body)) + "\"");
    }

    // ---- push (push-api.example) ----

    private Response pushRegister(Request r) throws JSONException {
        Session session = authorize(r);
        if (session == null) {
            return error(401, "invalid_access_token", "Access token is invalid or expired");
        }
        JSONObject body = parse(r.bodyText());
        String token = body.optString("token");
        String deviceId = body.optString("device_id");
        if (token.isBlank() || deviceId.isBlank() || body.optString("platform").isBlank()) {
            return error(400, "invalid_params", "platform, token and device_id are required");
        }
        body.put("user_id", session.account.userId);
        pushRegistrations.put(deviceId, body);
        return Response.json(200, json("registered", true, "device_id", deviceId));
    }

    // ---- telemetry ----

    private Response telemetry(Request r) throws JSONException {
        JSONObject event = parse(r.bodyText());
        if (event.optString("event").isBlank() || event.optString("bucket").isBlank()) {
            return error(400, "invalid_params", "bucket and event are required");
        }
        telemetry.add(event);
        return Response.json(202, json("accepted", true));
    }

    // ---- update manifest and APK (downloads.example, site.example, download.site.example) ----

    /**
     * The manifest of the published release. It carries no signature: the app checks it against
     * its maker's key, which this server does not hold, so the app refuses it.
     */
    private Response manifest(Request r) {
        Release current = release;
        if (current == null) {
            return error(404, "no_release", "No release is published");
        }
        String etag = "\"" + current.sha256.substring(0, 16) + "\"";
        if (etag.equals(r.header("If-None-Match"))) {
            return new Response(304, null, new byte[0]).header("ETag", etag);
        }
        JSONObject manifest = json("latest_version", current.version,
                "apk_url", "https://site.example/downloads/app-release.apk", "sha256", current.sha256,
                "force", current.force, "min_supported_version", current.minSupportedVersion,
                "release_notes", current.notes, "released_at", current.releasedAt);
        return Response.json(200, manifest).header("ETag", etag).header("Cache-Control", "no-cache");
    }

    private Response apkLink(Request r) {
        if (authorize(r) == null) {
            return error(401, "invalid_access_token", "Access token is invalid or expired");
        }
        Release current = release;
        if (current == null) {
            return error(404, "no_release", "No release is published");
        }
        return new Response(302, null, new byte[0]).header("Location",
                server.origin("download.site.example") + "/isle/releases/android/isle-" + current.version + ".apk");
    }

    private Response apkFile(Request r) {
        Release current = release;
        if (current == null || !r.path.equals("/isle/releases/android/isle-" + current.version + ".apk")) {
            return error(404, "not_found", "No such release file");
        }
        return new Response(200, "application/vnd.android.package-archive", current.apk);
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xFF));
        }
        return text.toString();
    }

    void shutdown() {
        for (Stream stream : streams) {
            stream.queue.add(new String[0]);
        }
        for (RtcControl call : calls) {
            call.socket.abort();
        }
        timers.shutdownNow();
    }

    // ---- test controls ----

    /**
     * Signs a user in as the web page's login would, and returns what the page hands to the app:
     * access_token, access_expires_at, refresh_token and user_id.
     */
    public JSONObject login(String userId) {
        Account account = accounts.computeIfAbsent(userId, Account::new);
        return issue(new Session(account));
    }

    public void restrictAccount(String userId, boolean restricted) {
        accounts.computeIfAbsent(userId, Account::new).restricted = restricted;
    }


    /** Ends the access tokens issued so far, as their expiry would. */
    public void expireAccessTokens() {
        accessTokens.replaceAll((token, grant) -> new Grant(grant.session, Instant.EPOCH));
    }

    /** Whether the device of this user's latest sign-in is bound, and with which key id. */
    public String boundKeyId(String userId) {
        String keyId = null;
        for (Session session : sessionsByRefresh.values()) {
            if (session.account.userId.equals(userId) && session.keyId != null) {
                keyId = session.keyId;
            }
        }
        return keyId;
    }

    /**
     * Sends an event ("notification", "native_refresh", ...) with a fresh id to every open
     * notification stream of the user; returns how many streams got it.
     */
    public int publish(String userId, String event, JSONObject data) {
        String id = String.valueOf(eventIds.incrementAndGet());
        int delivered = 0;
        for (Stream stream : streams) {
            if (stream.grant.session.account.userId.equals(userId)) {
                stream.queue.add(new String[] {event, id, data.toString()});
                delivered++;
            }
        }
        return delivered;
    }

    public int openStreams(String userId) {
        int count = 0;
        for (Stream stream : streams) {
            if (stream.grant.session.account.userId.equals(userId)) {
                count++;
            }
        }
        return count;
    }

    /** Publishes a release: the manifest describes it and the APK link serves it. */
    public void publishRelease(String version, byte[] apk, boolean force, String minSupportedVersion, String notes) {
        release = new Release(version, apk.clone(), hex(sha256(apk)), force, minSupportedVersion, notes, iso(Instant.now()));
    }

    /** Publishes a release whose manifest states sha256 instead of its APK's own, as a damaged release would. */
    public void publishRelease(String version, byte[] apk, String sha256) {
        release = new Release(version, apk.clone(), sha256, false, null, null, iso(Instant.now()));
    }

    public List<Request> received() {
        return Collections.unmodifiableList(new ArrayList<>(received));
    }

    public List<Request> received(String host, String path) {
        List<Request> matching = new ArrayList<>();
        for (Request r : received) {
            if (r.host.equals(host) && r.path.equals(path)) {
                matching.add(r);
            }
        }
        return matching;
    }

    public List<JSONObject> telemetry() {
        return Collections.unmodifiableList(new ArrayList<>(telemetry));
    }

    public byte[] uploaded(String objectKey) {
        return objects.get(objectKey);
    }

    public Map<String, JSONObject> pushRegistrations() {
        return Collections.unmodifiableMap(pushRegistrations);
    }

    /** The control channels opened so far, in order (rejected ones too). */
    public List<RtcControl> calls() {
        return Collections.unmodifiableList(new ArrayList<>(calls));
    }

    public RtcControl call(String callId) {
        for (RtcControl call : calls) {
            if (callId.equals(call.callId())) {
                return call;
            }
        }
        return null;
    }
}
