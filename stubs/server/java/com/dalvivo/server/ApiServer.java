// Stand-in for the app's API server: answers the calls of the app's DalvivoApi from State, on 127.0.0.1.
package com.dalvivo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Paths under /v3/ are the API; /images/ and /uploads/ serve the pictures that its JSON names.
 * Who "me" is comes from the session cookie that login and signup set.
 */
public class ApiServer {
    /**
     * Serves an imitation of the app's API on the loopback address; requests run on a cached
     * thread pool, but every State lookup and change happens inside synchronized(state), so calls
     * take turns. A /v3/ request is read into a Call (query, form or multipart body, session
     * cookie, a POST's _method override), routed on method, first path segment and segment count,
     * and answered as JSON; a Failure becomes its status with an error and message body, and any
     * other runtime exception becomes a 500. /uploads/ paths return the bytes stored by a profile
     * PUT, and /images/ paths a generated solid-colour PNG at most 64 pixels a side. Login and
     * signup store a random 48-hex-character session id that later calls read from the cookie.
     */
    private static final String SESSION_COOKIE = "_dalvivo_session";
    private static final String SITE = "http://studyboard.example";
    private static final Pattern IMAGE_PATH = Pattern.compile("/(images|uploads)/([a-z0-9-]+?)(?:-w(\\d+)h(\\d+)\\w*)?\\.(png|jpg)");
    private static final int MAX_IMAGE_SIDE = 64;

    public final State state;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger inFlight = new AtomicInteger();

    /** An answer other than 200: status, error name and the message the app shows. */
    private static class Failure extends RuntimeException {
        final int status;
        final String error;

        Failure(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    private static class Call {
        String method;
        String[] path;
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        Map<String, String> fileNames = new LinkedHashMap<String, String>();
        String session;
        String setCookie;
    }

    private ApiServer(State state, HttpServer server, ExecutorService executor) {
        this.state = state;
        this.server = server;
        this.executor = executor;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Port 0 takes any free port. Listens on 127.0.0.1 only. */
    public static ApiServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        final ApiServer api = new ApiServer(State.load(), server, executor);
        server.createContext("/", exchange -> {
            api.inFlight.incrementAndGet();
            try {
                api.handle(exchange);
            } finally {
                api.inFlight.decrementAndGet();
            }
        });
        server.setExecutor(executor);
        server.start();
        return api;
    }

    public String baseUri() {
        return base + "/v3/";
    }

    /** True while a request is being answered. */
    public boolean busy() {
        return inFlight.get() > 0;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Call call = new Call();
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher image = IMAGE_PATH.matcher(path);
            if (path.startsWith("/v3/")) {
                read(exchange, call);
            }
            synchronized (state) {
                if (path.startsWith("/v3/")) {
                    call.path = path.substring(4).split("/");
                    body = gson.toJson(api(call)).getBytes(StandardCharsets.UTF_8);
                } else if ("GET".equals(exchange.getRequestMethod()) && image.matches()) {
                    body = image(image);
                    type = body[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
                } else {
                    throw new Failure(404, "not_found", "Nothing at " + path);
                }
            }
        } catch (Failure f) {
            status = f.status;
            body = error(f.error, f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = error("server_error", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (call.setCookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", call.setCookie);
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private byte[] error(String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("message", message);
        return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    /** Query, form body or multipart parts, the session cookie and the method (a POST's _method stands for it). */
    private void read(HttpExchange exchange, Call call) throws IOException {
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        InputStream in = exchange.getRequestBody();
        byte[] bytes = in.readAllBytes();
        in.close();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(bytes, contentType.substring(contentType.indexOf("boundary=") + 9), call);
        } else {
            parseForm(new String(bytes, StandardCharsets.UTF_8), call.params);
        }
        call.method = exchange.getRequestMethod();
        if ("POST".equals(call.method) && call.params.containsKey("_method")) {
            call.method = call.params.remove("_method").toUpperCase();
        }
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                        call.session = pair[1];
                    }
                }
            }
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Call call) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int end = next - 2;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                call.parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, end));
                call.fileNames.put(name.group(1), fileName.find() ? fileName.group(1) : null);
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private JsonElement api(Call c) {
        String[] s = c.path;
        switch (c.method + " " + s[0] + " " + s.length) {
            case "POST login 1":
                return signIn(c, false);
            case "POST signup 1":
                return signIn(c, true);
            case "POST logout 1":
                state.sessions.remove(c.session);
                c.setCookie = SESSION_COOKIE + "=; Path=/; Max-Age=0";
                return new JsonObject();
            case "GET users 2":
                return userJson("me".equals(s[1]) ? me(c) : user(s[1]));
            case "PUT users 2":
                return updateUser(c, s[1]);
            case "GET users 3":
                return page(c, userAssociation(user(s[1]), s[2]));
            case "GET boards 2":
                return boardJson(board(s[1]), state.sessionUser(c.session));
            case "GET boards 3":
                return page(c, boardAssociation(c, board(s[1]), s[2]));
            case "GET categories 1":
                return page(c, categoriesJson(state.categories.values()));
            case "GET categories 2":
                return categoryJson(category(s[1]));
            case "GET categories 3":
                return page(c, categoryAssociation(c, s[1], s[2]));
            case "GET search 2":
                if (s[1].equals("boards")) {
                    return page(c, search(c));
                }
                break;
            case "POST reading_list_boards 1":
                return readingList(me(c), board(required(c, "id", "Board id")), true);
            case "DELETE reading_list_boards 2":
                return readingList(me(c), board(s[1]), false);
            case "POST followed_users 1":
                return follow(me(c), user(required(c, "id", "User id")), true);
            case "DELETE followed_users 2":
                return follow(me(c), user(s[1]), false);
            case "POST purchased_boards 1":
                return purchase(c);
            case "POST mobile_devices 2":
                if (s[1].equals("register")) {
                    return register(c);
                }
                break;
            case "DELETE mobile_devices 2":
                if (s[1].equals("unregister")) {
                    String token = required(c, "device_token", "Device token");
                    device(token);
                    state.devices.remove(token);
                    return new JsonObject();
                }
                break;
            case "POST mobile_devices 1":
                return gson.toJsonTree(device(required(c, "device_token", "Device token")).notificationSettings);
            case "PUT mobile_devices 1":
                return updateSettings(c, "notification_settings",
                        device(required(c, "device_token", "Device token")).notificationSettings);
            case "GET email_preference_data 1":
                return gson.toJsonTree(state.emailPreferenceData);
            case "GET email_preferences 1":
                return gson.toJsonTree(me(c).emailPreferences);
            case "POST email_preferences 1":
                return updateSettings(c, "email_preferences", me(c).emailPreferences);
            case "POST log 1":
                return log(c);
            default:
                break;
        }
        throw new Failure(404, "not_found", "No " + c.method + " /v3/" + String.join("/", s));
    }

    /** Login finds the account for the provider's credentials, signup makes one; both start a session. */
    private JsonElement signIn(Call c, boolean signup) {
        String provider = c.params.getOrDefault("provider", "");
        State.Account a;
        if (provider.equals("ios_device")) {
            String guid = required(c, "guid", "Guid");
            a = state.findGuest(guid);
            if (!signup && a == null) {
                throw new Failure(401, "unauthorized", "No guest account for this device");
            } else if (signup && a != null) {
                throw new Failure(422, "unprocessable", "This device already has a guest account");
            } else if (signup) {
                a = newAccount(c, "Guest", null, "guest");
            }
        } else if (provider.equals("dalvivo")) {
            if (signup) {
                String name = required(c, "name", "Name");
                String email = newEmail(c);
                String password = required(c, "password", "Password");
                if (password.length() < 6) {
                    throw new Failure(422, "unprocessable", "Password is too short (minimum is 6 characters)");
                }
                a = newAccount(c, name, email, "member");
                a.password = password;
            } else {
                a = state.findByEmail(required(c, "email", "Email"));
                String password = required(c, "password", "Password");
                if (a == null || !password.equals(a.password)) {
                    throw new Failure(401, "unauthorized", "Invalid email or password");
                }
            }
        } else if (provider.equals("facebook")) {
            String fbuid = required(c, "fbuid", "Facebook id");
            required(c, "access_token", "Access token");
            a = state.findByFacebook(fbuid);
            if (!signup && a == null) {
                throw new Failure(401, "unauthorized", "No account for this Facebook user, please sign up");
            } else if (signup && a != null) {
                throw new Failure(422, "unprocessable", "This Facebook account is already registered, please log in");
            } else if (signup) {
                a = newAccount(c, "Facebook user " + fbuid, null, "member");
                a.fbuid = fbuid;
            }
        } else if (provider.equals("twitter")) {
            String twitterId = required(c, "user_id", "Twitter id");
            a = state.findByTwitter(twitterId);
            if (!signup && a == null) {
                throw new Failure(401, "unauthorized", "No account for this Twitter user, please sign up");
            } else if (signup && a != null) {
                throw new Failure(422, "unprocessable", "This Twitter account is already registered, please log in");
            } else if (signup) {
                String name = required(c, "name", "Name");
                a = newAccount(c, name, newEmail(c), "member");
                a.twitterId = twitterId;
                a.screenName = c.params.get("screen_name");
            }
        } else {
            throw new Failure(422, "unprocessable", "Unknown provider " + provider);
        }
        byte[] token = new byte[24];
        random.nextBytes(token);
        StringBuilder session = new StringBuilder();
        for (byte b : token) {
            session.append(String.format("%02x", b));
        }
        state.sessions.put(session.toString(), a.id);
        c.setCookie = SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly";
        return userJson(a);
    }

    private String newEmail(Call c) {
        String email = required(c, "email", "Email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(422, "unprocessable", "Email is invalid");
        }
        if (state.findByEmail(email) != null) {
            throw new Failure(422, "unprocessable", "Email has already been taken");
        }
        return email;
    }

    private State.Account newAccount(Call c, String name, String email, String membershipStatus) {
        State.Account a = new State.Account();
        a.name = name;
        a.email = email;
        a.guid = c.params.get("guid");
        a.membershipStatus = membershipStatus;
        return state.add(a);
    }

    /** A multipart PUT stores user[avatar] or user[cover]; a form PUT may set user[onboarding_complete]. */
    private JsonElement updateUser(Call c, String id) {
        State.Account a = me(c);
        if (!a.id.equals(user(id).id)) {
            throw new Failure(403, "forbidden", "You can only change your own profile");
        }
        boolean changed = false;
        for (Map.Entry<String, byte[]> part : c.parts.entrySet()) {
            String kind = part.getKey().equals("user[avatar]") ? "avatar"
                    : part.getKey().equals("user[cover]") ? "cover" : null;
            if (kind == null || part.getValue().length == 0) {
                throw new Failure(422, "unprocessable", "Expected an image in user[avatar] or user[cover]");
            }
            State.Upload upload = new State.Upload();
            upload.userId = a.id;
            upload.part = part.getKey();
            upload.fileName = c.fileNames.get(part.getKey());
            upload.bytes = part.getValue();
            String key = "user-" + a.id + "-" + kind + "-" + (state.uploads.size() + 1);
            state.uploads.put(key, upload);
            if (kind.equals("avatar")) {
                a.avatarTemplate = "/uploads/" + key + "-{size}.jpg";
            } else {
                a.coverUrl = "/uploads/" + key + ".jpg";
            }
            changed = true;
        }
        if ("1".equals(c.params.get("user[onboarding_complete]"))) {
            a.onboardingCompletedAt = Instant.now().toString();
            changed = true;
        }
        if (!changed) {
            throw new Failure(422, "unprocessable", "Nothing to update");
        }
        return userJson(a);
    }

    private JsonElement readingList(State.Account me, State.Board b, boolean add) {
        if (add) {
            me.readingListBoardIds.add(b.id);
        } else {
            me.readingListBoardIds.remove(b.id);
        }
        return boardJson(b, me);
    }

    private JsonElement follow(State.Account me, State.Account other, boolean add) {
        if (add && me.id.equals(other.id)) {
            throw new Failure(422, "unprocessable", "You can't follow yourself");
        } else if (add) {
            me.followingIds.add(other.id);
        } else {
            me.followingIds.remove(other.id);
        }
        return userJson(other);
    }

    private JsonElement purchase(Call c) {
        State.Account a = me(c);
        State.Board b = board(required(c, "board_id", "Board id"));
        if (b.sku == null) {
            throw new Failure(422, "unprocessable", "This board is free");
        }
        State.Purchase p = new State.Purchase();
        p.userId = a.id;
        p.boardId = b.id;
        p.receipt = required(c, "receipt", "Receipt");
        p.provider = required(c, "provider", "Provider");
        state.purchases.add(p);
        a.purchasedBoardIds.add(b.id);
        return boardJson(b, a);
    }

    /** A new token takes over the device of previous_device_token, if known, with its settings. */
    private JsonElement register(Call c) {
        String token = required(c, "device_token", "Device token");
        String previous = c.params.get("previous_device_token");
        State.Device d = previous == null || previous.isEmpty() ? null : state.devices.remove(previous);
        if (d == null) {
            d = state.devices.remove(token);
        }
        if (d == null) {
            d = new State.Device();
            d.notificationSettings.putAll(state.defaultNotificationSettings);
        }
        State.Account a = state.sessionUser(c.session);
        d.token = token;
        d.type = c.params.get("device_type");
        d.userId = a == null ? d.userId : a.id;
        state.devices.put(token, d);
        JsonObject o = new JsonObject();
        o.addProperty("device_token", d.token);
        o.addProperty("device_type", d.type);
        o.add("notification_settings", gson.toJsonTree(d.notificationSettings));
        return o;
    }

    /** Applies name[key]=1/0 pairs to keys the settings already have. */
    private JsonElement updateSettings(Call c, String name, Map<String, Boolean> settings) {
        for (Map.Entry<String, String> p : c.params.entrySet()) {
            String key = p.getKey();
            if (key.startsWith(name + "[") && key.endsWith("]")) {
                key = key.substring(name.length() + 1, key.length() - 1);
                if (settings.containsKey(key)) {
                    settings.put(key, p.getValue().equals("1") || p.getValue().equals("true"));
                }
            }
        }
        return gson.toJsonTree(settings);
    }

    private JsonElement log(Call c) {
        List<Map<String, String>> events;
        try {
            events = gson.fromJson(required(c, "data", "Data"), new TypeToken<List<Map<String, String>>>() { }.getType());
        } catch (JsonParseException e) {
            events = null;
        }
        if (events == null) {
            throw new Failure(422, "unprocessable", "data must be a JSON list of events");
        }
        state.log.addAll(events);
        JsonObject o = new JsonObject();
        o.addProperty("count", events.size());
        return o;
    }

    private List<JsonElement> userAssociation(State.Account a, String association) {
        List<State.Account> users = new ArrayList<State.Account>();
        switch (association) {
            case "reading_list_boards":
                return boardsJson(a.readingListBoardIds, null);
            case "purchased_boards":
                return boardsJson(a.purchasedBoardIds, null);
            case "boards":
                List<String> ids = new ArrayList<String>();
                for (State.Board b : state.boards.values()) {
                    if (a.id.equals(b.userId) || b.collaboratorIds.contains(a.id)) {
                        ids.add(b.id);
                    }
                }
                return boardsJson(ids, null);
            case "following_users":
                users = state.followersOf(a.id);
                break;
            case "followed_users":
                for (String id : a.followingIds) {
                    users.add(user(id));
                }
                break;
            default:
                throw new Failure(404, "not_found", "No such list: " + association);
        }
        List<JsonElement> list = new ArrayList<JsonElement>();
        for (State.Account u : users) {
            list.add(userJson(u));
        }
        return list;
    }

    private List<JsonElement> boardAssociation(Call c, State.Board b, String association) {
        List<JsonElement> list = new ArrayList<JsonElement>();
        switch (association) {
            case "learnings":
                for (State.Learning l : state.learningsOf(b.id)) {
                    list.add(learningJson(l));
                }
                return list;
            case "recommendations":
                Set<String> roots = new HashSet<String>();
                for (String id : b.categoryIds) {
                    roots.add(root(id));
                }
                List<String> ids = new ArrayList<String>();
                for (State.Board other : state.boards.values()) {
                    for (String id : other.categoryIds) {
                        if (!other.id.equals(b.id) && roots.contains(root(id)) && !ids.contains(other.id)) {
                            ids.add(other.id);
                        }
                    }
                }
                return boardsJson(ids, state.sessionUser(c.session));
            case "curators":
                list.add(userJson(user(b.userId)));
                // fall through: the owner, then the collaborators
            case "collaborators":
                for (String id : b.collaboratorIds) {
                    list.add(userJson(user(id)));
                }
                return list;
            default:
                throw new Failure(404, "not_found", "No such list: " + association);
        }
    }

    /** "0" is the explore root: its categories are the top-level ones, its boards all boards. */
    private List<JsonElement> categoryAssociation(Call c, String id, String association) {
        if (!id.equals("0")) {
            category(id);
        }
        if (association.equals("categories")) {
            List<State.Category> children = new ArrayList<State.Category>();
            for (State.Category child : state.categories.values()) {
                if (id.equals(child.parentId == null ? "0" : child.parentId)) {
                    children.add(child);
                }
            }
            return categoriesJson(children);
        }
        if (!Arrays.asList("boards", "promoted_boards", "essential_boards", "whitelisted_boards",
                "recommended_boards").contains(association)) {
            throw new Failure(404, "not_found", "No such list: " + association);
        }
        Set<String> subtree = state.subtree(id);
        List<String> ids = new ArrayList<String>();
        for (State.Board b : state.boards.values()) {
            boolean inList = association.equals("boards") || b.lists.contains(association);
            for (String categoryId : b.categoryIds) {
                if (inList && subtree.contains(categoryId) && !ids.contains(b.id)) {
                    ids.add(b.id);
                }
            }
        }
        return boardsJson(ids, state.sessionUser(c.session));
    }

    private List<JsonElement> search(Call c) {
        String query = c.params.getOrDefault("query", "").trim().toLowerCase();
        List<String> ids = new ArrayList<String>();
        for (State.Board b : state.boards.values()) {
            if (!query.isEmpty() && b.title.toLowerCase().contains(query)) {
                ids.add(b.id);
            }
        }
        return boardsJson(ids, state.sessionUser(c.session));
    }

    /** offset and limit as the app sends them; no limit means the rest. */
    private JsonArray page(Call c, List<JsonElement> all) {
        int offset = number(c, "offset");
        int limit = number(c, "limit");
        JsonArray array = new JsonArray();
        for (int i = offset; i < all.size() && (limit <= 0 || i < offset + limit); i++) {
            array.add(all.get(i));
        }
        return array;
    }

    private static int number(Call c, String name) {
        try {
            return Math.max(0, Integer.parseInt(c.params.getOrDefault(name, "0")));
        } catch (NumberFormatException e) {
            throw new Failure(422, "unprocessable", name + " must be a number");
        }
    }

    private static String required(Call c, String name, String label) {
        String value = c.params.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new Failure(422, "unprocessable", label + " can't be blank");
        }
        return value.trim();
    }

    private State.Account me(Call c) {
        State.Account a = state.sessionUser(c.session);
        if (a == null) {
            throw new Failure(401, "unauthorized", "Please log in");
        }
        return a;
    }

    private State.Account user(String id) {
        State.Account a = state.users.get(id);
        if (a == null) {
            throw new Failure(404, "not_found", "No user " + id);
        }
        return a;
    }

    private State.Board board(String id) {
        State.Board b = state.boards.get(id);
        if (b == null) {
            throw new Failure(404, "not_found", "No board " + id);
        }
        return b;
    }

    private State.Category category(String id) {
        State.Category c = state.categories.get(id);
        if (c == null) {
            throw new Failure(404, "not_found", "No category " + id);
        }
        return c;
    }

    private State.Device device(String token) {
        State.Device d = state.devices.get(token);
        if (d == null) {
            throw new Failure(404, "not_found", "Unknown device");
        }
        return d;
    }

    private String root(String categoryId) {
        State.Category c = state.categories.get(categoryId);
        while (c != null && c.parentId != null && state.categories.containsKey(c.parentId)) {
            c = state.categories.get(c.parentId);
        }
        return c == null ? categoryId : c.id;
    }

    private static String slug(String title) {
        return title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private JsonObject userJson(State.Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("coverPhotoUrl", base + (a.coverUrl != null ? a.coverUrl : "/images/user-" + a.id + "-cover.png"));
        o.addProperty("jobDescription", a.jobDescription);
        o.addProperty("followersCount", state.followersOf(a.id).size());
        o.addProperty("followingsCount", a.followingIds.size());
        o.addProperty("canonicalUrl", SITE + "/users/" + a.id);
        o.addProperty("imageUrlTemplate", base + (a.avatarTemplate != null ? a.avatarTemplate : "/images/user-" + a.id + "-{size}.png"));
        o.add("followingIds", gson.toJsonTree(a.followingIds));
        o.add("readingListBoardIds", gson.toJsonTree(a.readingListBoardIds));
        o.add("purchasedBoardIds", gson.toJsonTree(a.purchasedBoardIds));
        o.addProperty("guid", a.guid);
        o.addProperty("onboardingCompletedAt", a.onboardingCompletedAt);
        o.add("config", gson.toJsonTree(a.config));
        o.addProperty("membershipStatus", a.membershipStatus);
        return o;
    }

    /** viewer: the signed-in user, for isFollowing (the board is in their reading list). */
    private JsonObject boardJson(State.Board b, State.Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("title", b.title);
        o.addProperty("learningCount", state.learningsOf(b.id).size());
        o.addProperty("description", b.description);
        o.addProperty("shareUrl", SITE + "/boards/" + b.id + "-" + slug(b.title));
        o.addProperty("isFollowing", viewer != null && viewer.readingListBoardIds.contains(b.id));
        o.addProperty("isLiked", false);
        o.addProperty("likesCount", b.likesCount);
        o.addProperty("viewsCount", b.viewsCount);
        o.addProperty("imageUrlTemplate", base + "/images/board-" + b.id + "-{size}.png");
        o.add("user", userJson(user(b.userId)));
        JsonArray collaborators = new JsonArray();
        for (String id : b.collaboratorIds) {
            collaborators.add(userJson(user(id)));
        }
        o.add("collaborators", collaborators);
        o.addProperty("averageColor", b.averageColor);
        o.addProperty("bestSaturatedColor", b.bestSaturatedColor);
        o.addProperty("sku", b.sku);
        o.addProperty("price", b.price);
        return o;
    }

    private List<JsonElement> boardsJson(Collection<String> ids, State.Account viewer) {
        List<JsonElement> list = new ArrayList<JsonElement>();
        for (String id : ids) {
            list.add(boardJson(board(id), viewer));
        }
        return list;
    }

    private JsonObject learningJson(State.Learning l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("title", l.title);
        o.addProperty("boardId", l.boardId);
        o.addProperty("description", l.description);
        o.addProperty("shareUrl", SITE + "/boards/" + l.boardId + "/learnings/" + l.id + "-" + slug(l.title));
        o.addProperty("url", l.url);
        o.addProperty("contentType", l.contentType);
        o.addProperty("imageUrlTemplate", base + "/images/learning-" + l.id + "-{size}.png");
        o.add("user", userJson(user(board(l.boardId).userId)));
        if (l.contentMetadata != null) {
            o.add("contentMetadata", gson.toJsonTree(l.contentMetadata));
        }
        return o;
    }

    private JsonObject categoryJson(State.Category c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("imageUrl", base + "/images/category-" + c.id + "-w100h100.png");
        o.addProperty("hasChildren", state.hasChildren(c.id));
        o.addProperty("parentId", c.parentId);
        o.addProperty("meta", c.meta);
        return o;
    }

    private List<JsonElement> categoriesJson(Collection<State.Category> categories) {
        List<JsonElement> list = new ArrayList<JsonElement>();
        for (State.Category c : categories) {
            list.add(categoryJson(c));
        }
        return list;
    }

    /** An upload as stored, or a solid PNG in the colour of what the name stands for. */
    private byte[] image(Matcher m) {
        String name = m.group(2);
        if (m.group(1).equals("uploads")) {
            State.Upload upload = state.uploads.get(name);
            if (upload == null) {
                throw new Failure(404, "not_found", "No upload " + name);
            }
            return upload.bytes;
        }
        String[] parts = name.split("-");
        String rgb = null;
        if (parts.length > 1 && parts[0].equals("board") && state.boards.containsKey(parts[1])) {
            rgb = state.boards.get(parts[1]).averageColor;
        } else if (parts.length > 1 && parts[0].equals("user") && state.users.containsKey(parts[1])) {
            rgb = state.users.get(parts[1]).color;
        }
        int[] color = new int[3];
        int hash = name.hashCode();
        for (int i = 0; i < 3; i++) {
            color[i] = rgb != null ? Integer.parseInt(rgb.split(",")[i].trim()) : 40 + ((hash >> (8 * i)) & 0xff) % 180;
            if (name.endsWith("-cover")) {
                color[i] = color[i] * 3 / 5;
            }
        }
        int width = m.group(3) == null ? MAX_IMAGE_SIDE : Math.min(MAX_IMAGE_SIDE, Math.max(1, Integer.parseInt(m.group(3))));
        int height = m.group(4) == null ? MAX_IMAGE_SIDE : Math.min(MAX_IMAGE_SIDE, Math.max(1, Integer.parseInt(m.group(4))));
        return png(width, height, color);
    }

    private static byte[] png(int width, int height, int[] rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    deflater.write(rgb[0]);
                    deflater.write(rgb[1]);
                    deflater.write(rgb[2]);
                }
            }
            deflater.close();
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(width);
            ihdr.writeInt(height);
            ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        stream.writeInt(data.length);
        stream.write(typeBytes);
        stream.write(data);
        stream.writeInt((int) crc.getValue());
    }
}
