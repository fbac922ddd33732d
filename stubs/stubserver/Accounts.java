// Part of the stand-in back end (see StubServer): the user service (accounts, tokens, the RSA key
// for passwords, user info, PIN and password mails, IP info, Firehose log), the QR-login event
// stream, and the control endpoints under /stub/ that stand for the user's mailbox and phone.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * Users live in memory only: the seeds of account.json, then whoever registers. The app encrypts
 * each password with the RSA public key from user/pubkey (Base64 X.509); a password this key can't
 * decrypt gets 406, on which the app fetches the key again and retries once.
 */
final class Accounts {

    private static final int MAX_FAILURES = 5;
    private static final long LOCK_MS = 600_000;
    private static final long RESET_MAIL_GAP_MS = 60_000;
    private static final String CLOSE = "\u0000close";

    private static final class User {
        String email;
        String passwordHash;
        String displayName;
        String birthday;
        boolean active;
        Boolean dnt;
        String lastWatchedChannel;
        int failures;
        long lockedUntil;
        long lastResetMail;
        String code;

        String userId() {
            return "u" + sha256("id:" + email).substring(0, 15);
        }

        String dataId() {
            return "d" + sha256("data:" + email).substring(0, 15);
        }

        String identityId() {
            return "us-east-1:" + UUID.nameUUIDFromBytes(("identity:" + email).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Session {
        final User user;
        long expires;

        Session(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    /** A QR code on screen. The event waits in pending until a stream for it is open. */
    private static final class QrClient {
        BlockingQueue<String> stream;
        String pending;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> access = new HashMap<>();
    private final Map<String, User> refresh = new HashMap<>();
    private final Map<String, QrClient> qrClients = new ConcurrentHashMap<>();
    private final List<JsonObject> mails = new ArrayList<>();
    private final List<JsonObject> firehose = new ArrayList<>();
    private final Map<String, JsonObject> datasets = new HashMap<>();
    private final JsonArray regions;
    private final SecureRandom random = new SecureRandom();
    private final long tokenTtlMs = Long.getLong("stubserver.tokenTtl", 3600) * 1000;
    private final long heartbeatMs = Long.getLong("stubserver.heartbeat", 15_000);
    private final boolean autoActivate = Boolean.getBoolean("stubserver.autoActivate");
    private KeyPair keys;

    Accounts(Path data) throws IOException {
        JsonObject doc = Catalog.read(data.resolve("account.json"));
        regions = doc.getAsJsonArray("regions");
        for (JsonElement e : doc.getAsJsonArray("users")) {
            JsonObject seed = e.getAsJsonObject();
            User user = new User();
            user.email = seed.get("email").getAsString();
            user.passwordHash = hash(user.email, seed.get("password").getAsString());
            user.displayName = Req.str(seed, "username");
            user.birthday = Req.str(seed, "birthday");
            user.active = seed.get("active").getAsBoolean();
            users.put(key(user.email), user);
        }
        keys = newKeys();
    }

    private static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    static String sha256(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String email, String password) {
        return sha256(key(email) + "\n" + password);
    }

    private String token(String kind) {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return kind + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    synchronized Reply route(Req r, String p) throws IOException {
        String m = r.method;
        String id;
        switch (p) {
            case "user/authenticate": return m.equals("POST") ? authenticate(r) : null;
            case "user/pubkey": return m.equals("GET") ? publicKey(r) : null;
            case "user":
            case "user/register": return m.equals("POST") ? register(r) : null;
            case "user/refresh_token": return m.equals("POST") ? refreshToken(r) : null;
            case "user/resendEmail": return m.equals("GET") ? resendActivation(r) : null;
            case "user/resetPasswordEmail": return m.equals("POST") ? resetPasswordMail(r) : null;
            case "user/logToFirehose": return m.equals("POST") ? logToFirehose(r) : null;
            case "api/user-service/userinfos": return m.equals("PUT") ? setUserInfo(r) : null;
            case "api/user-service/resetPin": return m.equals("POST") ? resetPin(r) : null;
            case "api/user-service/getIpInfo": return m.equals("GET") ? ipInfo(r) : null;
            case "api/user-service/setLastWatchedChannel": return m.equals("POST") ? lastWatched(r) : null;
            case "ideo/message/server-info": return m.equals("GET") ? qrServerInfo(r) : null;
            case "stub/qr/confirm": return qrPush(r, true);
            case "stub/qr/reject": return qrPush(r, false);
            case "stub/user/activate": return activate(r);
            case "stub/user/password": return setPassword(r);
            case "stub/mail": return mailbox(r);
            case "stub/pubkey/rotate": return rotateKey(r);
            case "stub/tokens/expire": return expireTokens(r);
            case "stub/firehose": return firehoseLog(r);
            case "stub/drm/license":
                return Reply.error(r, 501, "No DRM license server here; the stub streams are clear");
            default: break;
        }
        if ((id = Catalog.tail(p, "ideo/message/connection/")) != null) {
            return m.equals("DELETE") ? qrClose(r, id) : m.equals("GET") ? qrStream(r, id) : null;
        }
        if (p.startsWith("api/user-service/users/") && p.endsWith("/cognito")) {
            return cognito(r, p.substring("api/user-service/users/".length(), p.length() - "/cognito".length()));
        }
        if ((id = Catalog.tail(p, "api/user-service/userinfos/")) != null && m.equals("GET")) {
            return userInfo(r, id);
        }
        if ((id = Catalog.tail(p, "api/user-service/dnt/")) != null && m.equals("GET")) {
            return enableDnt(r, id);
        }
        if (p.startsWith("stub/sync/")) {
            return dataset(r, p.substring("stub/sync/".length()));
        }
        return null;
    }

    // ---------------------------------------------------------------- tokens

    /** Issues a fresh token pair: the body of a successful login or refresh. */
    private JsonObject login(User user) {
        String accessToken = token("at");
        String refreshToken = token("rt");
        access.put(accessToken, new Session(user, System.currentTimeMillis() + tokenTtlMs));
        refresh.put(refreshToken, user);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", accessToken);
        out.addProperty("token_type", "Bearer");
        out.addProperty("refresh_token", refreshToken);
        out.addProperty("expires_in", tokenTtlMs / 1000);
        out.addProperty("user_id", user.userId());
        out.addProperty("data_id", user.dataId());
        out.addProperty("username", user.email);
        return out;
    }

    /** The live session named by "Authorization: <type> <token>", or null. */
    private Session session(Req r) {
        String header = r.header("Authorization");
        if (header == null) {
            return null;
        }
        String[] parts = header.trim().split("\\s+");
        Session s = access.get(parts[parts.length - 1]);
        return s != null && s.expires > System.currentTimeMillis() ? s : null;
    }

    /**
     * For the metadata services: no user ("null null", nothing) passes as a device user; a token that
     * is sent but unknown or expired gets 401, which sends the app through its token refresh.
     */
    synchronized Reply checkAccess(Req r) {
        String header = r.header("Authorization");
        if (header == null || header.trim().isEmpty()) {
            return null;
        }
        String[] parts = header.trim().split("\\s+");
        String token = parts[parts.length - 1];
        if (token.equals("null") || token.isEmpty() || session(r) != null) {
            return null;
        }
        return Reply.error(r, 401, "Access token expired or unknown");
    }

    private Reply needUser(Req r, Session[] out) {
        out[0] = session(r);
        return out[0] == null ? Reply.error(r, 401, "Access token expired or unknown") : null;
    }

    /** A signed-in user asking for its own account under the path name. */
    private Reply needSelf(Req r, String name, Session[] out) {
        Reply denied = needUser(r, out);
        return denied != null || isSelf(out[0].user, name) ? denied : Reply.error(r, 403, "Not your account: " + name);
    }

    /**
     * Path names of a user may be the email or the user id (a device user's id is its device id, the
     * part of its user name before "@"); they must be the token's own user.
     */
    private static boolean isSelf(User user, String name) {
        return key(name).equals(key(user.email)) || name.equals(user.userId())
            || key(user.email).startsWith(key(name) + "@");
    }

    /** Calls made before sign-in carry the app's client credential; only its presence is checked. */
    private static Reply needClient(Req r) {
        String header = r.header("Authorization");
        return header == null || header.trim().isEmpty()
            ? Reply.error(r, 401, "Authorization in header cannot be null") : null;
    }

    // ---------------------------------------------------------------- passwords

    private Reply publicKey(Req r) {
        Reply denied = needClient(r);
        if (denied != null) {
            return denied;
        }
        JsonObject out = new JsonObject();
        out.addProperty("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        return Reply.ok(r, out);
    }

    /**
     * Base64 ciphertext, one or more whole RSA blocks. PKCS#1 v1.5 is tried first, then OAEP, then
     * no padding; a result that isn't clean UTF-8 text counts as not decrypted (null).
     */
    private String decrypt(String text) {
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            try {
                data = Base64.getUrlDecoder().decode(text.trim());
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
        int block = (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() + 7) / 8;
        if (data.length == 0 || data.length % block != 0) {
            return null;
        }
        for (String transform : new String[] {"RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding",
                "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "RSA/ECB/NoPadding"}) {
            try {
                Cipher cipher = Cipher.getInstance(transform);
                cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                StringBuilder plain = new StringBuilder();
                for (int at = 0; at < data.length; at += block) {
                    byte[] out = cipher.doFinal(data, at, block);
                    int skip = 0;
                    while (transform.endsWith("NoPadding") && skip < out.length && out[skip] == 0) {
                        skip++;
                    }
                    plain.append(StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(out, skip, out.length - skip)));
                }
                if (plain.length() > 0 && plain.chars().noneMatch(c -> c < 0x20)) {
                    return plain.toString();
                }
            } catch (GeneralSecurityException | CharacterCodingException e) {
                // try the next padding
            }
        }
        return null;
    }

    private static String lockMessage(User user) {
        long seconds = Math.max(1, (user.lockedUntil - System.currentTimeMillis() + 999) / 1000);
        return "Account locked, please try again in " + seconds + " seconds";
    }

    private Reply authenticate(Req r) throws IOException {
        Reply denied = needClient(r);
        if (denied != null) {
            return denied;
        }
        JsonObject body = r.json();
        String email = Req.str(body, "email", "username");
        String encrypted = Req.str(body, "password", "encryptedPassword");
        if (email == null) {
            return Reply.error(r, 400, "Username can not be null");
        }
        if (encrypted == null) {
            return Reply.error(r, 400, "Password can not be null");
        }
        User user = users.get(key(email));
        if (user == null) {
            return Reply.error(r, 401, "User not found");
        }
        long now = System.currentTimeMillis();
        if (user.lockedUntil > now) {
            return Reply.error(r, 407, lockMessage(user));
        }
        String password = decrypt(encrypted);
        if (password == null) {
            return Reply.error(r, 406, "Public key is outdated, fetch user/pubkey again");
        }
        if (!hash(user.email, password).equals(user.passwordHash)) {
            if (++user.failures >= MAX_FAILURES) {
                user.failures = 0;
                user.lockedUntil = now + LOCK_MS;
                return Reply.error(r, 407, lockMessage(user));
            }
            return Reply.error(r, 401, "Bad credentials");
        }
        user.failures = 0;
        if (!user.active) {
            return Reply.error(r, 401, "Please activate your account");
        }
        return Reply.ok(r, login(user));
    }

    private Reply refreshToken(Req r) {
        Reply denied = needClient(r);
        if (denied != null) {
            return denied;
        }
        User user = refresh.remove(r.need("refresh_token"));
        if (user == null) {
            return Reply.error(r, 401, "Invalid refresh token");
        }
        return Reply.ok(r, login(user));
    }

    // ---------------------------------------------------------------- accounts and mails

    private void mail(Req r, User user, String subject, String text, String link) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", user.email);
        mail.addProperty("subject", subject);
        mail.addProperty("body", text);
        mail.addProperty("link", link == null ? null : r.base + link);
        mail.addProperty("time", Catalog.time(System.currentTimeMillis()));
        mails.add(mail);
    }

    private String newCode() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private void sendActivation(Req r, User user) {
        user.code = newCode();
        mail(r, user, "Activate your account", "Open the link to activate " + user.email + ".",
            "stub/user/activate?email=" + user.email + "&code=" + user.code);
    }

    /**
     * SignupRequest: email, password (encrypted), birthday, username (display name), usernameForLog.
     * New accounts wait for the activation link unless stubserver.autoActivate is set.
     */
    private Reply register(Req r) throws IOException {
        Reply denied = needClient(r);
        if (denied != null) {
            return denied;
        }
        JsonObject body = r.json();
        String email = Req.str(body, "email", "mail");
        String encrypted = Req.str(body, "password", "encPassword", "encryptedPassword");
        if (email == null) {
            return Reply.error(r, 400, "Username can not be null");
        }
        if (encrypted == null) {
            return Reply.error(r, 400, "Password can not be null");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.error(r, 400, "Email format error");
        }
        String password = decrypt(encrypted);
        if (password == null) {
            return Reply.error(r, 406, "Public key is outdated, fetch user/pubkey again");
        }
        if (password.length() < 6) {
            return Reply.error(r, 400, "Password format error: at least 6 characters");
        }
        if (users.containsKey(key(email))) {
            return Reply.error(r, 409, "Email already exist");
        }
        User user = new User();
        user.email = email.trim();
        user.passwordHash = hash(user.email, password);
        user.displayName = Req.str(body, "username", "defaultUsername", "displayName");
        user.birthday = Req.str(body, "birthday", "birthDate");
        // A device signs itself up with POST user: it has no mailbox, so that account is active at once.
        user.active = autoActivate || r.path.equals("user");
        users.put(key(email), user);
        if (!user.active) {
            sendActivation(r, user);
        }
        JsonObject out = new JsonObject();
        out.addProperty("email", user.email);
        out.addProperty("userId", user.userId());
        out.addProperty("active", user.active);
        return Reply.ok(r, out);
    }

    private Reply resendActivation(Req r) {
        Reply denied = needClient(r);
        if (denied != null) {
            return denied;
        }
        User user = users.get(key(r.need("username")));
        if (user == null) {
            return Reply.error(r, 404, "User not found");
        }
        if (user.active) {
            return Reply.error(r, 400, "Resend failed, this user has activated");
        }
        sendActivation(r, user);
        JsonObject out = new JsonObject();
        out.addProperty("message", "Activation mail sent to " + user.email);
        return Reply.ok(r, out);
    }

    /** RecoverPasswordRequest: email, timestamp. One mail a minute per account; sooner gets 407. */
    private Reply resetPasswordMail(Req r) throws IOException {
        Reply denied = needClient(r);
        if (denied != null) {
            return denied;
        }
        String email = Req.str(r.json(), "email", "username");
        if (email == null) {
            return Reply.error(r, 400, "Reset failed. Email can not be null");
        }
        User user = users.get(key(email));
        if (user == null) {
            return Reply.error(r, 404, "User not found");
        }
        long wait = user.lastResetMail + RESET_MAIL_GAP_MS - System.currentTimeMillis();
        if (wait > 0) {
            return Reply.error(r, 407, "Reset failed. Please try again in " + ((wait + 999) / 1000) + " seconds");
        }
        user.lastResetMail = System.currentTimeMillis();
        user.code = newCode();
        mail(r, user, "Reset your password", "Open the link to choose a new password.",
            "stub/user/password?email=" + user.email + "&code=" + user.code);
        JsonObject out = new JsonObject();
        out.addProperty("message", "Reset mail sent to " + user.email);
        return Reply.ok(r, out);
    }

    /** SendTempPinRequest: the account's email and the temporary parental PIN ("content") to mail to it. */
    private Reply resetPin(Req r) throws IOException {
        Session[] s = new Session[1];
        Reply denied = needUser(r, s);
        if (denied != null) {
            return denied;
        }
        JsonObject body = r.json();
        String email = Req.str(body, "email", "username", "to");
        User user = email == null ? s[0].user : users.get(key(email));
        if (user == null) {
            return Reply.error(r, 404, "User not found");
        }
        String pin = Req.str(body, "content");
        if (pin == null) {
            throw new Req.BadRequest("content is missing");
        }
        mail(r, user, "Your temporary PIN", "Your temporary parental control PIN is " + pin + ".", null);
        JsonObject out = new JsonObject();
        out.addProperty("message", "Temporary PIN sent to " + user.email);
        return Reply.ok(r, out);
    }

    private JsonObject userInfoJson(User user) {
        JsonObject out = new JsonObject();
        out.addProperty("userId", user.userId());
        out.addProperty("displayName", user.displayName);
        out.addProperty("username", user.email);
        if (user.dnt != null) {
            out.addProperty("available", user.dnt);
        }
        out.addProperty("lastWatchedChannel", user.lastWatchedChannel);
        return out;
    }

    /** "available" is the do-not-track flag; it is left out until the user has set it. */
    private Reply userInfo(Req r, String name) {
        Session[] s = new Session[1];
        Reply denied = needSelf(r, name, s);
        if (denied != null) {
            return denied;
        }
        return Reply.ok(r, userInfoJson(s[0].user));
    }

    private Reply setUserInfo(Req r) throws IOException {
        Session[] s = new Session[1];
        Reply denied = needUser(r, s);
        if (denied != null) {
            return denied;
        }
        JsonObject body = r.json();
        if (body.has("available") && body.get("available").isJsonPrimitive()) {
            s[0].user.dnt = body.get("available").getAsBoolean();
        }
        if (Req.str(body, "displayName") != null) {
            s[0].user.displayName = Req.str(body, "displayName");
        }
        return Reply.ok(r, userInfoJson(s[0].user));
    }

    private Reply enableDnt(Req r, String name) {
        Session[] s = new Session[1];
        Reply denied = needSelf(r, name, s);
        if (denied != null) {
            return denied;
        }
        s[0].user.dnt = true;
        JsonObject out = new JsonObject();
        out.addProperty("message", "Limited ad tracking enabled for " + s[0].user.email);
        return Reply.ok(r, out);
    }

    private Reply lastWatched(Req r) throws IOException {
        Session[] s = new Session[1];
        Reply denied = needUser(r, s);
        if (denied != null) {
            return denied;
        }
        String channel = Req.str(r.json(), "lastWatchedChannel");
        if (channel == null) {
            throw new Req.BadRequest("lastWatchedChannel is missing");
        }
        s[0].user.lastWatchedChannel = channel;
        JsonObject out = new JsonObject();
        out.addProperty("lastWatchedChannel", channel);
        out.addProperty("username", s[0].user.email);
        return Reply.ok(r, out);
    }

    private Reply cognito(Req r, String name) {
        Session[] s = new Session[1];
        Reply denied = needSelf(r, name, s);
        if (denied != null) {
            return denied;
        }
        JsonObject out = new JsonObject();
        out.addProperty("PoolId", "us-east-1:stub-identity-pool");
        out.addProperty("IdentityId", s[0].user.identityId());
        out.addProperty("Token", token("cognito"));
        return Reply.ok(r, out);
    }

    /** The region named by stubserver.country and stubserver.region (default US, CA). */
    private Reply ipInfo(Req r) {
        String country = System.getProperty("stubserver.country", "US");
        String region = System.getProperty("stubserver.region", "CA");
        for (JsonElement e : regions) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("country_code").getAsString().equalsIgnoreCase(country)
                    && o.get("region_code").getAsString().equalsIgnoreCase(region)) {
                return Reply.ok(r, o);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("zip", "");
        out.addProperty("country_code", country.toUpperCase(Locale.ROOT));
        out.addProperty("city", "");
        out.addProperty("country_name", country.toUpperCase(Locale.ROOT));
        out.addProperty("region_name", region.toUpperCase(Locale.ROOT));
        out.addProperty("region_code", region.toUpperCase(Locale.ROOT));
        return Reply.ok(r, out);
    }

    /** PolicyWindowRequest: logString, platform. Kept in order; GET /stub/firehose lists them. */
    private Reply logToFirehose(Req r) throws IOException {
        JsonObject body = r.json();
        if (Req.str(body, "logString") == null) {
            throw new Req.BadRequest("logString is missing");
        }
        JsonObject record = body.deepCopy();
        record.addProperty("device_id", r.q("device_id"));
        record.addProperty("time", Catalog.time(System.currentTimeMillis()));
        firehose.add(record);
        JsonObject out = new JsonObject();
        out.addProperty("recordId", "rec-" + firehose.size());
        return Reply.ok(r, out);
    }

    // ---------------------------------------------------------------- QR login

    private Reply qrServerInfo(Req r) {
        String clientId = token("qr").substring(3);
        qrClients.put(clientId, new QrClient());
        JsonObject out = new JsonObject();
        out.addProperty("clientId", clientId);
        out.addProperty("qrCode", r.base + "stub/qr/confirm?code=" + clientId);
        return Reply.ok(r, out);
    }

    /**
     * The event stream for one QR code. It sends "201 CREATED", then any event waiting for it, then
     * "heartbeat" every stubserver.heartbeat ms until the code is closed. An unknown code gets 400,
     * which ends the app's retries. A second stream for the same code replaces the first.
     */
    private Reply qrStream(Req r, String clientId) {
        QrClient client = qrClients.get(clientId);
        if (client == null) {
            return Reply.error(r, 400, "Unknown or closed QR client " + clientId);
        }
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        if (client.stream != null) {
            client.stream.offer(CLOSE);
        }
        client.stream = queue;
        if (client.pending != null) {
            queue.offer(client.pending);
        }
        HttpExchange exchange = r.exchange;
        return Reply.stream(() -> {
            try {
                exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
                exchange.getResponseHeaders().set("Cache-Control", "no-cache");
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                event(out, "201 CREATED");
                while (true) {
                    String event = queue.poll(heartbeatMs, TimeUnit.MILLISECONDS);
                    if (CLOSE.equals(event)) {
                        break;
                    }
                    event(out, event == null ? "heartbeat" : event);
                    synchronized (this) {
                        if (event != null && event.equals(client.pending)) {
                            client.pending = null;
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the app went away, or the server is stopping
            } finally {
                synchronized (this) {
                    if (client.stream == queue) {
                        client.stream = null;
                    }
                }
                exchange.close();
            }
        });
    }

    private static void event(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The app is done with the code (logged in, gave up or left the screen). */
    private Reply qrClose(Req r, String clientId) {
        QrClient client = qrClients.remove(clientId);
        if (client == null) {
            return Reply.error(r, 404, "Unknown QR client " + clientId);
        }
        if (client.stream != null) {
            client.stream.offer(CLOSE);
        }
        return Reply.ok(r, new JsonObject());
    }

    /**
     * What the phone does after scanning: confirm (code 200 with the user and a fresh login; the
     * account is username=..., default the first seeded one) or reject (code 210). The event reaches
     * the open stream, or waits for the next one.
     */
    private Reply qrPush(Req r, boolean confirm) {
        String code = r.need("code");
        QrClient client = qrClients.get(code);
        if (client == null) {
            return Reply.error(r, 404, "Unknown QR code " + code);
        }
        JsonObject event = new JsonObject();
        if (confirm) {
            String name = r.q("username");
            User user = name == null || name.isEmpty() ? users.values().iterator().next() : users.get(key(name));
            if (user == null || !user.active) {
                return Reply.error(r, 404, "No active user " + name);
            }
            JsonObject qrUser = new JsonObject();
            qrUser.addProperty("name", user.email);
            JsonObject content = new JsonObject();
            content.add("user", qrUser);
            content.add("login", login(user));
            event.addProperty("code", 200);
            event.addProperty("content", Reply.GSON.toJson(content));
        } else {
            event.addProperty("code", 210);
            event.addProperty("content", "");
        }
        client.pending = Reply.GSON.toJson(event);
        boolean open = client.stream != null;
        if (open) {
            client.stream.offer(client.pending);
        }
        JsonObject out = new JsonObject();
        out.addProperty("clientId", code);
        out.addProperty("streamOpen", open);
        return Reply.ok(r, out);
    }

    /** Ends every open event stream; used when the server stops. */
    synchronized void closeStreams() {
        for (QrClient client : qrClients.values()) {
            if (client.stream != null) {
                client.stream.offer(CLOSE);
            }
        }
    }

    // ---------------------------------------------------------------- control endpoints

    private User byCode(Req r) {
        User user = users.get(key(r.need("email")));
        String code = r.q("code");
        return user != null && (code == null || code.equals(user.code)) ? user : null;
    }

    /** The link of the activation mail (the code may be left out). */
    private Reply activate(Req r) {
        User user = byCode(r);
        if (user == null) {
            return Reply.error(r, 404, "No such account or code");
        }
        user.active = true;
        return Reply.ok(r, userInfoJson(user));
    }

    /** The page behind the reset mail: email, code and the new password, in plain text. */
    private Reply setPassword(Req r) {
        User user = byCode(r);
        if (user == null || r.q("code") == null) {
            return Reply.error(r, 404, "No such account or code");
        }
        String password = r.need("password");
        if (password.length() < 6) {
            return Reply.error(r, 400, "Password format error: at least 6 characters");
        }
        user.passwordHash = hash(user.email, password);
        user.code = null;
        user.lockedUntil = 0;
        return Reply.ok(r, userInfoJson(user));
    }

    /** Mails sent so far, oldest first; to=... keeps one address. */
    private Reply mailbox(Req r) {
        String to = r.q("to");
        JsonArray out = new JsonArray();
        for (JsonObject mail : mails) {
            if (to == null || key(to).equals(key(mail.get("to").getAsString()))) {
                out.add(mail);
            }
        }
        return Reply.ok(r, out);
    }

    /** A new key pair: passwords encrypted with the old key now get 406. */
    private Reply rotateKey(Req r) {
        keys = newKeys();
        JsonObject out = new JsonObject();
        out.addProperty("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        return Reply.ok(r, out);
    }

    /** Expires the access tokens issued so far (username=... limits it to one account). */
    private Reply expireTokens(Req r) {
        String name = r.q("username");
        int count = 0;
        for (Session s : access.values()) {
            if (name == null || isSelf(s.user, name)) {
                s.expires = 0;
                count++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("expired", count);
        return Reply.ok(r, out);
    }

    private Reply firehoseLog(Req r) {
        JsonArray out = new JsonArray();
        firehose.forEach(out::add);
        return Reply.ok(r, out);
    }

    /**
     * A key-value dataset per Cognito identity, for the app's Cognito Sync stand-in (favourites,
     * history and settings are kept there). GET gives the records; POST {syncCount, records:
     * [{key, value}]} writes them (a null value deletes) unless syncCount is behind the server's,
     * which gets 409 with the server's records. Only the identity's own user may use it.
     */
    private Reply dataset(Req r, String rest) throws IOException {
        String[] parts = rest.split("/");
        if (parts.length != 2) {
            return Reply.error(r, 404, "Expected /stub/sync/{identityId}/{dataset}");
        }
        Session[] s = new Session[1];
        Reply denied = needUser(r, s);
        if (denied != null) {
            return denied;
        }
        if (!s[0].user.identityId().equals(parts[0])) {
            return Reply.error(r, 403, "Not your identity: " + parts[0]);
        }
        JsonObject state = datasets.computeIfAbsent(rest, k -> {
            JsonObject o = new JsonObject();
            o.addProperty("identityId", parts[0]);
            o.addProperty("dataset", parts[1]);
            o.addProperty("syncCount", 0);
            o.add("records", new JsonObject());
            return o;
        });
        if (r.method.equals("POST")) {
            JsonObject body = r.json();
            long theirs = body.has("syncCount") ? body.get("syncCount").getAsLong() : 0;
            long ours = state.get("syncCount").getAsLong();
            if (theirs < ours) {
                return Reply.json(r, 409, datasetJson(state));
            }
            JsonObject records = state.getAsJsonObject("records");
            JsonArray changes = body.has("records") ? body.getAsJsonArray("records") : new JsonArray();
            for (JsonElement e : changes) {
                JsonObject change = e.getAsJsonObject();
                String key = change.get("key").getAsString();
                JsonElement value = change.get("value");
                if (value == null || value.isJsonNull()) {
                    records.remove(key);
                } else {
                    JsonObject record = new JsonObject();
                    record.addProperty("value", value.getAsString());
                    record.addProperty("syncCount", ours + 1);
                    record.addProperty("lastModified", Catalog.time(System.currentTimeMillis()));
                    records.add(key, record);
                }
            }
            state.addProperty("syncCount", ours + 1);
        } else if (!r.method.equals("GET")) {
            return Reply.error(r, 405, "GET or POST");
        }
        return Reply.ok(r, datasetJson(state));
    }

    private static JsonObject datasetJson(JsonObject state) {
        JsonObject out = new JsonObject();
        out.add("identityId", state.get("identityId"));
        out.add("dataset", state.get("dataset"));
        out.add("syncCount", state.get("syncCount"));
        JsonArray records = new JsonArray();
        for (Map.Entry<String, JsonElement> m : state.getAsJsonObject("records").entrySet()) {
            JsonObject record = m.getValue().getAsJsonObject().deepCopy();
            record.addProperty("key", m.getKey());
            records.add(record);
        }
        out.add("records", records);
        return out;
    }
}
