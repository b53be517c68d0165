/*
 * Stand-in: a small replacement of the app's REST backend, which cannot be had (stubs/server).
 * It listens on 127.0.0.1 only, answers the endpoints the app calls (see inventory/api.md) over
 * the catalogue in data.json and its own in-memory state (State), and serves the files under
 * files/. It sends no SMS (it prints the code) and takes no money: the online gateway and the
 * balance top-up page answer unpaid; only a balance that covers an order pays it.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    /** The secret APIManager.generateHash appends to the path. */
    public static final String SECRET = "YOUR_HASH_SECRET";
    private static final int PAGE = 10;
    private static final Pattern MEMBER = Pattern.compile("members/(\\d+)/(orders|activate/send|logout|profile)");
    private static final Pattern PROFILE_IMAGE = Pattern.compile("members/profile_image/([^/]+)");
    private static final Pattern ITEM = Pattern.compile("(obronix/course|product)/(\\d+)/(view|reviews|review|like)");
    private static final Pattern STORY = Pattern.compile("obronix/story/(\\d+)/action");
    private static final Pattern FORUM = Pattern.compile("obronix/forum/(\\d+)/(view|action|answers|answer)");
    private static final Pattern ANSWER_ACTION = Pattern.compile("obronix/forum/(\\d+)/answer/(\\d+)/action");
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path dir;
    private final String base;
    private final State state;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private BackendServer(int port, Path dir) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.dir = dir;
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        state = new State(Files.readString(dir.resolve("data.json"), UTF_8).replace("{base}", base), now());
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-replacement");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 = a free port). The data file and files/ are read
     * from the directory named by the system property backend.dir, default stubs/server.
     */
    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port, Path.of(System.getProperty("backend.dir", "stubs/server")));
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>", the value of the app's apadana_home_url. */
    public String baseUrl() {
        return base;
    }

    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend replacement listening at " + server.baseUrl() + " (API " + server.baseUrl() + "/api/v1)");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- transport ----

    private static final class Reply {
        int status;
        String message;
        final JsonObject data = new JsonObject(), error = new JsonObject();
        byte[] bytes;
        String type;
    }

    private static final class Refusal extends RuntimeException {
        final Reply reply;

        Refusal(Reply reply) {
            super(reply.message, null, false, false);
            this.reply = reply;
        }
    }

    private static Reply ok(int status, String message) {
        Reply r = new Reply();
        r.status = status;
        r.message = message;
        return r;
    }

    /** A refusal: a non-2xx status whose message the app shows; error.message holds it too. */
    private static Refusal refuse(int status, String message) {
        Reply r = ok(status, message);
        r.error.addProperty("message", message);
        return new Refusal(r);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/v1/")) {
                api(ex, path.substring("/api/v1/".length()));
            } else if (path.startsWith("/files/")) {
                file(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/payment/")) {
                State.Order order = state.orders.get(parseLong(path.substring("/payment/".length()), -1));
                html(ex, order == null ? 404 : 200, "Payment", order == null ? "This order does not exist."
                        : "Online payment is not possible on this server. Order #" + order.id + " is not paid and stays waiting for payment.");
            } else if (path.equals("/checkout")) {
                html(ex, 200, "Balance top-up", "Charging the balance is not available on this server. Your balance has not changed.");
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Reply r = ok(500, "Server error");
            r.error.addProperty("message", "Server error");
            envelope(ex, r);
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String rel) throws IOException {
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = contentType != null && contentType.toLowerCase().startsWith("multipart/");
        Map<String, String> params = multipart ? new HashMap<>() : parseForm(new String(body, UTF_8));
        Reply reply;
        try {
            if (!md5(rel + SECRET).equals(query.get("hash")))
                throw refuse(403, "Invalid request signature");
            boolean wantGet = rel.equals("options") || rel.endsWith("/activate/send") || rel.startsWith("members/profile_image/");
            if (ex.getRequestMethod().equals("GET") != wantGet)
                throw refuse(405, "Method not allowed");
            synchronized (state) {
                reply = route(rel, query, params, body, contentType);
            }
        } catch (Refusal refusal) {
            reply = refusal.reply;
        }
        if (reply.bytes != null) send(ex, 200, reply.type, reply.bytes);
        else envelope(ex, reply);
    }

    private void envelope(HttpExchange ex, Reply r) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("status", r.status);
        o.addProperty("message", r.message);
        o.add("data", r.data);
        o.add("error", r.error);
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(o).getBytes(UTF_8));
    }

    private void html(HttpExchange ex, int code, String title, String text) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        send(ex, code, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private void file(HttpExchange ex, String name) throws IOException {
        Path f = dir.resolve("files").resolve(name);
        if (!FILE_NAME.matcher(name).matches() || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = switch (ext) {
            case "mp4" -> "video/mp4";
            case "pdf" -> "application/pdf";
            case "png" -> "image/png";
            case "jpg" -> "image/jpeg";
            case "zip" -> "application/zip";
            default -> "application/octet-stream";
        };
        send(ex, 200, type, Files.readAllBytes(f));
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- routing ----

    private Reply route(String rel, Map<String, String> q, Map<String, String> p, byte[] body, String contentType) {
        switch (rel) {
            case "options": return options();
            case "obronix/options": return obronixOptions();
            case "obronix/login": return login(p);
            case "obronix/login/confirm": return confirm(p);
            case "obronix/login/check": return check(p);
            case "obronix/data": return data(member(p));
            case "products/data": return productsData(member(p));
            case "upload": return upload(q, body, contentType);
            case "orders/calculate": return calculate(member(p), p);
            case "discount/check": return discountCheck(member(p), p);
            case "obronix/pay/start": return pay(member(p), p);
            case "obronix/forum": return postForum(member(p), p);
            default: break;
        }
        Matcher m;
        if ((m = MEMBER.matcher(rel)).matches()) {
            long id = Long.parseLong(m.group(1));
            if (m.group(2).equals("activate/send")) return sendActivation(id, q);
            State.Member member = member(p);
            if (member.id != id) throw refuse(403, "Access denied");
            return switch (m.group(2)) {
                case "orders" -> orders(member);
                case "logout" -> logout(member, p);
                default -> profile(member, p);
            };
        }
        if ((m = PROFILE_IMAGE.matcher(rel)).matches()) {
            byte[] image = state.profileImages.get(m.group(1));
            if (image == null) throw refuse(404, "Image not found");
            Reply r = ok(200, "");
            r.bytes = image;
            r.type = "image/jpeg";
            return r;
        }
        if ((m = ITEM.matcher(rel)).matches())
            return item(m.group(1).equals("product"), Long.parseLong(m.group(2)), m.group(3), member(p), p);
        if ((m = STORY.matcher(rel)).matches())
            return storyAction(Long.parseLong(m.group(1)), member(p), p);
        if ((m = FORUM.matcher(rel)).matches())
            return forum(Long.parseLong(m.group(1)), m.group(2), member(p), p);
        if ((m = ANSWER_ACTION.matcher(rel)).matches())
            return answerAction(Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), member(p), p);
        throw refuse(404, "Unknown address");
    }

    /** The member of the request's session_id, or the "Invalid Session" refusal. */
    private State.Member member(Map<String, String> p) {
        State.Member member = state.memberBySession(p.get("session_id"));
        if (member == null) throw refuse(401, "Invalid Session");
        return member;
    }

    // ---- options, sign-in, session ----

    private Reply options() {
        State.Settings s = state.settings;
        Reply r = ok(200, "");
        JsonObject d = r.data;
        d.addProperty("timezone", s.timezone);
        d.addProperty("language", s.language);
        d.addProperty("recovery_type", s.recoveryType);
        d.addProperty("profile_image_max_file_size", s.profileImageMaxFileSize);
        d.addProperty("version_check", s.versionCheck);
        d.addProperty("last_version", s.lastVersion);
        d.addProperty("minimum_version", s.minimumVersion);
        d.addProperty("download_link", s.downloadLink);
        d.addProperty("update_details", s.updateDetails);
        d.addProperty("maintenance_mode", s.maintenanceMode);
        d.addProperty("maintenance_time", s.maintenanceTime);
        d.addProperty("packages", s.packages);
        d.addProperty("payment_countries", s.paymentCountries);
        return r;
    }

    private Reply obronixOptions() {
        Reply r = ok(200, "");
        r.data.addProperty("time", now());
        r.data.add("slides", state.slides.deepCopy());
        return r;
    }

    private Reply login(Map<String, String> p) {
        String mobile = p.getOrDefault("mobile_number", "").trim();
        if (mobile.isEmpty()) throw refuse(400, "Enter your mobile number");
        if (!mobile.matches("\\+?[0-9]{6,15}")) throw refuse(400, "This mobile number is not valid");
        String code = String.valueOf(10000 + random.nextInt(90000));
        state.lastCodes.put(mobile, code);
        state.codeExpiry.put(mobile, now() + state.settings.codeLifetime);
        System.out.println("SMS to " + mobile + ": code " + code);
        System.out.flush();
        Reply r = ok(200, "A code was sent to " + mobile);
        r.data.addProperty("new", state.memberByMobile(mobile) == null);
        return r;
    }

    private Reply confirm(Map<String, String> p) {
        String mobile = p.getOrDefault("mobile_number", "").trim();
        String code = p.getOrDefault("code", "").trim();
        String expected = state.lastCodes.get(mobile);
        if (expected == null || !expected.equals(code)) throw refuse(400, "The code is not correct");
        state.lastCodes.remove(mobile);
        if (now() > state.codeExpiry.getOrDefault(mobile, 0L)) throw refuse(400, "The code has expired, ask for a new one");
        State.Member member = state.memberByMobile(mobile);
        if (member == null) {
            member = new State.Member();
            member.id = state.ids.incrementAndGet();
            member.mobileNumber = mobile;
            member.username = "user" + member.id;
            member.presenter = p.getOrDefault("presenter", "").trim();
            member.updatedAt = now();
            state.members.put(member.id, member);
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        state.sessions.put(session, member.id);
        Reply r = ok(200, "Welcome");
        r.data.add("member", memberJson(member, session));
        return r;
    }

    private Reply check(Map<String, String> p) {
        State.Member member = member(p);
        String token = p.getOrDefault("fcm_token", "");
        if (!token.isEmpty()) member.fcmToken = token;
        Reply r = ok(200, "");
        r.data.add("member", memberJson(member, p.get("session_id")));
        return r;
    }

    private JsonObject memberJson(State.Member m, String session) {
        JsonObject o = new JsonObject();
        o.addProperty("session_id", session);
        o.addProperty("id", m.id);
        o.addProperty("username", m.username);
        o.addProperty("role", m.role);
        o.addProperty("email", m.email);
        o.addProperty("email_status", m.emailStatus);
        o.addProperty("profile_image", m.profileImage);
        o.addProperty("first_name", m.firstName);
        o.addProperty("last_name", m.lastName);
        o.addProperty("mobile_number", m.mobileNumber);
        o.addProperty("mobile_number_status", m.mobileNumberStatus);
        o.addProperty("balance", m.balance);
        o.addProperty("updated_at", m.updatedAt);
        o.addProperty("addresses", m.addresses);
        return o;
    }

    /** The URL the app itself builds for a profile image (hashed), or "" without one. */
    private String profileImageUrl(State.Member m) {
        if (m.profileImage.isEmpty()) return "";
        String path = "members/profile_image/" + m.profileImage;
        return base + "/api/v1/" + path + "?hash=" + md5(path + SECRET);
    }

    // ---- sync ----

    /** A copy whose array and object values are sent as JSON text, as the app stores them. */
    private JsonObject flat(JsonObject o) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonArray() || v.isJsonObject()) copy.addProperty(e.getKey(), gson.toJson(v));
            else copy.add(e.getKey(), v.deepCopy());
        }
        return copy;
    }

    /** Comma-wrapped id list, e.g. ",1,2,3," ("," when empty). */
    private static String ids(Collection<Long> ids) {
        StringBuilder b = new StringBuilder(",");
        for (Long id : ids) b.append(id).append(',');
        return b.toString();
    }

    private static JsonArray array(Collection<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    private Reply data(State.Member m) {
        Reply r = ok(200, "");
        JsonObject d = r.data;
        JsonArray courses = new JsonArray(), stories = new JsonArray(), examples = new JsonArray(), forums = new JsonArray();
        for (JsonObject c : state.courses.values()) {
            JsonObject o = flat(c);
            long id = c.get("id").getAsLong();
            o.addProperty("liked", m.likedCourses.contains(id));
            o.addProperty("subscribed", m.subscribedCourses.contains(id));
            courses.add(o);
        }
        boolean admin = m.role.equals("admin");
        for (JsonObject s : state.stories.values()) {
            JsonObject o = flat(s);
            long id = s.get("id").getAsLong();
            o.addProperty("is_seen", m.seenStories.contains(id));
            if (!admin && s.get("author").getAsLong() != m.id) {
                o.addProperty("views", 0);
                o.addProperty("clicks", 0);
            }
            stories.add(o);
        }
        for (JsonObject e : state.examples.values()) {
            JsonObject o = flat(e);
            o.addProperty("subscribed", m.subscribedExamples.contains(e.get("id").getAsLong()));
            examples.add(o);
        }
        for (State.Forum f : state.forums.values()) forums.add(forumJson(f));
        d.add("instructors", array(state.instructors.values().stream().map(this::flat).toList()));
        d.add("courses", courses);
        d.add("courses_categories", array(state.coursesCategories.values().stream().map(this::flat).toList()));
        d.add("stories", stories);
        d.add("examples", examples);
        d.add("forums", forums);
        d.addProperty("instructors_ids", ids(state.instructors.keySet()));
        d.addProperty("courses_ids", ids(state.courses.keySet()));
        d.addProperty("courses_categories_ids", ids(state.coursesCategories.keySet()));
        d.addProperty("stories_ids", ids(state.stories.keySet()));
        d.addProperty("examples_ids", ids(state.examples.keySet()));
        d.addProperty("forums_ids", ids(state.forums.keySet()));
        return r;
    }

    private Reply productsData(State.Member m) {
        Reply r = ok(200, "");
        JsonArray products = new JsonArray();
        for (JsonObject p : state.products.values()) {
            JsonObject o = flat(p);
            o.addProperty("liked", m.likedProducts.contains(p.get("id").getAsLong()));
            products.add(o);
        }
        r.data.add("products", products);
        r.data.add("products_categories", array(state.productsCategories.values().stream().map(this::flat).toList()));
        r.data.addProperty("products_ids", ids(state.products.keySet()));
        r.data.addProperty("products_categories_ids", ids(state.productsCategories.keySet()));
        return r;
    }

    private Reply orders(State.Member m) {
        Reply r = ok(200, "");
        JsonArray orders = new JsonArray();
        List<Long> ids = state.orders.values().stream().filter(o -> o.member == m.id).map(o -> o.id).toList();
        for (Long id : ids) orders.add(orderJson(state.orders.get(id)));
        r.data.add("orders", orders);
        r.data.addProperty("orders_ids", ids(ids));
        return r;
    }

    private JsonObject orderJson(State.Order order) {
        JsonObject details = new JsonObject();
        details.add("cart", order.cart.deepCopy());
        JsonObject o = new JsonObject();
        o.addProperty("id", order.id);
        o.addProperty("details", gson.toJson(details));
        o.addProperty("description", order.description);
        o.addProperty("send_method", order.sendMethod);
        o.addProperty("address", order.address);
        o.addProperty("status", order.status);
        o.addProperty("price", order.price);
        o.addProperty("discount", order.discount);
        o.addProperty("send_price", order.sendPrice);
        o.addProperty("tax", order.tax);
        o.addProperty("created_at", order.createdAt);
        return o;
    }

    // ---- profile ----

    private Reply sendActivation(long id, Map<String, String> q) {
        State.Member m = state.members.get(id);
        if (m == null) throw refuse(404, "Member not found");
        if (!"email".equals(q.get("type"))) throw refuse(400, "Unknown activation type");
        if (m.email.isEmpty()) throw refuse(400, "Add an email address first");
        if (m.emailStatus.equals("verified")) throw refuse(400, "Your email address is already verified");
        System.out.println("EMAIL to " + m.email + ": activation link for member " + m.id);
        System.out.flush();
        return ok(200, "An activation link was sent to " + m.email);
    }

    private Reply logout(State.Member m, Map<String, String> p) {
        state.sessions.remove(p.get("session_id"));
        m.fcmToken = "";
        return ok(200, "You have signed out");
    }

    private Reply profile(State.Member m, Map<String, String> p) {
        String username = p.containsKey("username") ? p.get("username").trim() : null;
        String email = p.containsKey("email") ? p.get("email").trim() : null;
        String mobile = p.containsKey("mobile_number") ? p.get("mobile_number").trim() : "";
        for (State.Member other : state.members.values()) {
            if (other.id == m.id) continue;
            if (username != null && !username.isEmpty() && other.username.equalsIgnoreCase(username))
                throw refuse(400, "This username is already taken");
            if (!mobile.isEmpty() && other.mobileNumber.equals(mobile))
                throw refuse(400, "This mobile number belongs to another member");
        }
        if (email != null && !email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+"))
            throw refuse(400, "The email address is not valid");
        if (p.containsKey("addresses")) {
            try {
                JsonParser.parseString(p.get("addresses")).getAsJsonArray();
            } catch (RuntimeException e) {
                throw refuse(400, "The addresses are not valid");
            }
            m.addresses = p.get("addresses");
        }
        if (username != null) m.username = username;
        if (email != null && !email.equals(m.email)) {
            m.email = email;
            m.emailStatus = "not-verified";
        }
        if (!mobile.isEmpty()) m.mobileNumber = mobile;
        if (p.containsKey("first_name")) m.firstName = p.get("first_name").trim();
        if (p.containsKey("last_name")) m.lastName = p.get("last_name").trim();
        if (p.containsKey("profile_image")) {
            m.profileImage = p.get("profile_image").trim();
            if (m.profileImage.isEmpty()) state.profileImages.remove(m.id + ".jpg");
        }
        m.updatedAt = now();
        Reply r = ok(200, "Your profile was saved");
        r.data.add("member", memberJson(m, p.get("session_id")));
        return r;
    }

    private Reply upload(Map<String, String> q, byte[] body, String contentType) {
        State.Member m = state.members.get(parseLong(q.getOrDefault("member", ""), -1));
        if (m == null) throw refuse(404, "Member not found");
        if (!"profile_images".equals(q.get("directory"))) throw refuse(400, "Unknown directory");
        byte[] file = uploadedFile(body, contentType);
        if (file.length == 0) throw refuse(400, "No file was received");
        if (file.length > state.settings.profileImageMaxFileSize * 1024L)
            throw refuse(400, "The file is larger than " + state.settings.profileImageMaxFileSize + " KB");
        String name = m.id + ".jpg";
        if (state.profileImages.containsKey(name) && !"true".equals(q.get("replace")))
            throw refuse(400, "The file already exists");
        state.profileImages.put(name, file);
        Reply r = ok(200, "The file was uploaded");
        r.data.addProperty("file", name);
        return r;
    }

    /** The first part with a file name of a multipart body (else its first part, or the raw body). */
    private static byte[] uploadedFile(byte[] body, String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) return body;
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return new byte[0];
        byte[] delimiter = ("--" + bm.group(1)).getBytes(ISO_8859_1);
        byte[] next = ("\r\n--" + bm.group(1)).getBytes(ISO_8859_1);
        byte[] first = null;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (headerEnd < 0) break;
            int end = indexOf(body, next, headerEnd + 4);
            if (end < 0) break;
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
            if (new String(body, start, headerEnd - start, ISO_8859_1).contains("filename=")) return content;
            if (first == null) first = content;
            pos = end + 2;
        }
        return first == null ? new byte[0] : first;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- checkout ----

    private static final class Cart {
        final JsonArray items = new JsonArray();
        long sum, sendPrice, tax;
    }

    /** The sent cart priced from the catalogue; courses and examples count once. */
    private Cart cart(String text) {
        JsonArray sent;
        try {
            sent = JsonParser.parseString(text == null ? "" : text).getAsJsonArray();
        } catch (RuntimeException e) {
            throw refuse(400, "The cart is not valid");
        }
        if (sent.size() == 0) throw refuse(400, "Your cart is empty");
        Cart cart = new Cart();
        boolean product = false;
        for (JsonElement e : sent) {
            JsonObject item;
            String type;
            JsonObject source;
            try {
                item = e.getAsJsonObject().deepCopy();
                type = item.get("type").getAsString();
                long id = item.get("id").getAsLong();
                source = switch (type) {
                    case "course" -> state.courses.get(id);
                    case "example" -> state.examples.get(id);
                    case "product" -> state.products.get(id);
                    default -> null;
                };
            } catch (RuntimeException ex) {
                throw refuse(400, "The cart is not valid");
            }
            if (source == null) throw refuse(404, "An item of your cart is no longer available");
            int number = 1;
            if (type.equals("product")) {
                product = true;
                number = item.has("number") ? item.get("number").getAsInt() : 1;
                if (number < 1) throw refuse(400, "The cart is not valid");
            }
            long price = source.get("featured_price").getAsLong() > 0 ? source.get("featured_price").getAsLong() : source.get("price").getAsLong();
            item.addProperty("price", price);
            item.addProperty("number", number);
            item.addProperty("name", source.get("name").getAsString());
            item.addProperty("image", source.get("image").getAsString());
            cart.items.add(item);
            cart.sum += price * number;
        }
        cart.sendPrice = product ? state.settings.sendPrice : 0;
        cart.tax = cart.sum * state.settings.taxPercent / 100;
        return cart;
    }

    private Reply calculate(State.Member m, Map<String, String> p) {
        Cart cart = cart(p.get("cart"));
        Reply r = ok(200, "");
        r.data.addProperty("send_price", cart.sendPrice);
        r.data.addProperty("tax", cart.tax);
        r.data.addProperty("send_method_name", state.settings.sendMethodName);
        return r;
    }

    private long discount(String code, long sum) {
        if (code.isEmpty()) throw refuse(400, "Enter a discount code");
        State.Discount d = state.discounts.get(code.toUpperCase());
        if (d == null) throw refuse(404, "This discount code is not valid");
        if (d.remaining <= 0) throw refuse(400, "This discount code has already been used");
        return Math.min(d.amount, sum);
    }

    private Reply discountCheck(State.Member m, Map<String, String> p) {
        Cart cart = cart(p.get("cart"));
        Reply r = ok(200, "The discount code was applied");
        r.data.addProperty("discount", discount(p.getOrDefault("code", "").trim(), cart.sum));
        return r;
    }

    private Reply pay(State.Member m, Map<String, String> p) {
        Cart cart = cart(p.get("cart"));
        String code = p.getOrDefault("discount_code", "").trim();
        long discount = code.isEmpty() ? 0 : discount(code, cart.sum);
        long total = Math.max(0, cart.sum + cart.sendPrice + cart.tax - discount);
        boolean balance = "balance".equals(p.get("gateway"));
        if (balance && m.balance < total) throw refuse(400, "Insufficient balance");
        State.Order order = new State.Order();
        order.id = state.ids.incrementAndGet();
        order.member = m.id;
        order.cart = cart.items;
        order.description = p.getOrDefault("notes", "");
        order.sendMethod = p.getOrDefault("send_method", "post");
        order.address = p.getOrDefault("address", "");
        order.gateway = p.getOrDefault("gateway", "");
        order.discountCode = code;
        order.price = total;
        order.discount = discount;
        order.sendPrice = cart.sendPrice;
        order.tax = cart.tax;
        order.createdAt = now();
        state.orders.put(order.id, order);
        Reply r;
        if (balance) {
            m.balance -= total;
            state.completePayment(order);
            r = ok(200, "The order was paid from your balance");
        } else {
            r = ok(200, "Continue the payment in the browser");
            r.data.addProperty("redirect", base + "/payment/" + order.id);
        }
        r.data.add("order", orderJson(order));
        return r;
    }

    // ---- courses and products ----

    private static List<?> page(List<?> all, Map<String, String> p, JsonObject data) {
        int offset = (int) Math.max(0, parseLong(p.getOrDefault("offset", "0"), 0));
        int end = Math.min(all.size(), offset + PAGE);
        data.addProperty("is_more", end < all.size());
        return offset >= all.size() ? List.of() : all.subList(offset, end);
    }

    private static JsonObject reviewJson(State.Review review, boolean withReplies) {
        JsonObject o = new JsonObject();
        o.addProperty("author_image", review.authorImage);
        o.addProperty("author_name", review.authorName);
        o.addProperty("created_at", review.createdAt);
        o.addProperty("rating", review.rating);
        o.addProperty("comment", review.comment);
        if (withReplies) {
            JsonArray replies = new JsonArray();
            for (State.Review reply : review.replies) replies.add(reviewJson(reply, false));
            o.add("replies", replies);
        }
        return o;
    }

    private Reply item(boolean product, long id, String action, State.Member m, Map<String, String> p) {
        JsonObject item = (product ? state.products : state.courses).get(id);
        if (item == null) throw refuse(404, product ? "Product not found" : "Course not found");
        Map<Long, List<State.Review>> reviews = product ? state.productReviews : state.courseReviews;
        switch (action) {
            case "view": {
                item.addProperty("views", item.get("views").getAsInt() + 1);
                return ok(200, "");
            }
            case "reviews": {
                Reply r = ok(200, "");
                JsonArray list = new JsonArray();
                for (Object review : page(reviews.getOrDefault(id, List.of()), p, r.data))
                    list.add(reviewJson((State.Review) review, true));
                r.data.add("reviews", list);
                return r;
            }
            case "review": {
                if (!product && !m.subscribedCourses.contains(id))
                    throw refuse(403, "Only members who bought this course can review it");
                String comment = p.getOrDefault("comment", "").trim();
                if (comment.isEmpty()) throw refuse(400, "Write your comment");
                double rating;
                try {
                    rating = Double.parseDouble(p.getOrDefault("rating", "0"));
                } catch (NumberFormatException e) {
                    rating = 0;
                }
                State.Review review = new State.Review();
                review.author = m.id;
                review.authorName = m.name();
                review.authorImage = profileImageUrl(m);
                review.comment = comment;
                review.rating = (int) Math.max(0, Math.min(5, Math.round(rating)));
                review.createdAt = now();
                reviews.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(0, review);
                item.addProperty("reviewers", item.get("reviewers").getAsInt() + 1);
                if (!product && review.rating > 0) {
                    JsonArray ratings = item.getAsJsonArray("ratings");
                    ratings.set(review.rating - 1, new JsonPrimitive(ratings.get(review.rating - 1).getAsInt() + 1));
                    long count = 0, total = 0;
                    for (int i = 0; i < 5; i++) {
                        count += ratings.get(i).getAsInt();
                        total += (i + 1L) * ratings.get(i).getAsInt();
                    }
                    item.addProperty("rating", Math.round(total * 100.0 / count) / 100.0);
                }
                return ok(200, "Your review was saved");
            }
            default: {
                Set<Long> liked = product ? m.likedProducts : m.likedCourses;
                boolean nowLiked = liked.add(id);
                if (!nowLiked) liked.remove(id);
                item.addProperty("likes", Math.max(0, item.get("likes").getAsInt() + (nowLiked ? 1 : -1)));
                return nowLiked ? ok(200, "Added to your favorites") : ok(201, "Removed from your favorites");
            }
        }
    }

    private Reply storyAction(long id, State.Member m, Map<String, String> p) {
        JsonObject story = state.stories.get(id);
        if (story == null) throw refuse(404, "Story not found");
        String action = p.getOrDefault("action", "");
        if (action.equals("view")) {
            if (m.seenStories.add(id)) story.addProperty("views", story.get("views").getAsInt() + 1);
        } else if (action.equals("click")) {
            if (m.clickedStories.add(id)) story.addProperty("clicks", story.get("clicks").getAsInt() + 1);
        } else {
            throw refuse(400, "Unknown action");
        }
        return ok(200, "");
    }

    // ---- forums ----

    private JsonObject forumJson(State.Forum f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("author", f.author);
        o.addProperty("author_name", f.authorName);
        o.addProperty("author_image", f.authorImage);
        o.addProperty("subject", f.subject);
        o.addProperty("question", f.question);
        o.addProperty("answers", f.answerCount());
        o.addProperty("views", f.views);
        o.addProperty("votes_up", f.votesUp);
        o.addProperty("votes_down", f.votesDown);
        o.addProperty("created_at", f.createdAt);
        return o;
    }

    private static JsonObject answerJson(State.Answer a, boolean withReplies) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("author_image", a.authorImage);
        o.addProperty("author_name", a.authorName);
        o.addProperty("created_at", a.createdAt);
        o.addProperty("answer", a.text);
        o.addProperty("votes_up", a.votesUp);
        o.addProperty("votes_down", a.votesDown);
        if (withReplies) {
            JsonArray replies = new JsonArray();
            for (State.Answer reply : a.replies) replies.add(answerJson(reply, false));
            o.add("replies", replies);
        }
        return o;
    }

    private Reply postForum(State.Member m, Map<String, String> p) {
        String subject = p.getOrDefault("subject", "").trim(), question = p.getOrDefault("question", "").trim();
        if (subject.isEmpty() || question.isEmpty()) throw refuse(400, "Enter the subject and the question");
        State.Forum f = new State.Forum();
        f.id = state.ids.incrementAndGet();
        f.author = m.id;
        f.authorName = m.name();
        f.authorImage = profileImageUrl(m);
        f.subject = subject;
        f.question = question;
        f.createdAt = now();
        state.forums.put(f.id, f);
        return ok(200, "Your question was posted");
    }

    private State.Forum forum(long id) {
        State.Forum f = state.forums.get(id);
        if (f == null) throw refuse(404, "Question not found");
        return f;
    }

    /** True for an up vote; refuses a second vote by the same member. */
    private static boolean vote(Map<Long, String> votes, long member, String action) {
        if (!action.equals("vote_up") && !action.equals("vote_down")) throw refuse(400, "Unknown action");
        if (votes.putIfAbsent(member, action) != null) throw refuse(400, "You have already voted");
        return action.equals("vote_up");
    }

    private Reply forum(long id, String action, State.Member m, Map<String, String> p) {
        State.Forum f = forum(id);
        switch (action) {
            case "view": {
                f.views++;
                return ok(200, "");
            }
            case "action": {
                if (vote(f.votes, m.id, p.getOrDefault("action", ""))) f.votesUp++;
                else f.votesDown++;
                return ok(200, "Your vote was counted");
            }
            case "answers": {
                Reply r = ok(200, "");
                JsonArray list = new JsonArray();
                for (Object a : page(f.answers, p, r.data)) list.add(answerJson((State.Answer) a, true));
                r.data.add("answers", list);
                return r;
            }
            default: {
                String text = p.getOrDefault("answer", "").trim();
                if (text.isEmpty()) throw refuse(400, "Write your answer");
                State.Answer parent = null;
                long replyTo = parseLong(p.getOrDefault("reply_to", "0"), 0);
                if (replyTo != 0) {
                    parent = findAnswer(f, replyTo);
                    if (parent == null) throw refuse(404, "The answer you reply to was not found");
                    if (parent.parent != 0) parent = findAnswer(f, parent.parent);
                }
                State.Answer a = new State.Answer();
                a.id = state.ids.incrementAndGet();
                a.parent = parent == null ? 0 : parent.id;
                a.author = m.id;
                a.authorName = m.name();
                a.authorImage = profileImageUrl(m);
                a.text = text;
                a.createdAt = now();
                (parent == null ? f.answers : parent.replies).add(a);
                return ok(200, "Your answer was posted");
            }
        }
    }

    private static State.Answer findAnswer(State.Forum f, long id) {
        for (State.Answer a : f.answers) {
            if (a.id == id) return a;
            for (State.Answer r : a.replies)
                if (r.id == id) return r;
        }
        return null;
    }

    private Reply answerAction(long forumId, long answerId, State.Member m, Map<String, String> p) {
        State.Answer a = findAnswer(forum(forumId), answerId);
        if (a == null) throw refuse(404, "Answer not found");
        if (vote(a.votes, m.id, p.getOrDefault("action", ""))) a.votesUp++;
        else a.votesDown++;
        return ok(200, "Your vote was counted");
    }
}
