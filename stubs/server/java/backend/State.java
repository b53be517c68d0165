/*
 * Stand-in: the in-memory state of the backend replacement (stubs/server), not the app's real
 * server. The catalogue comes from data.json; members, sessions, sign-in codes, likes, views,
 * reviews, forum posts, votes, addresses and orders live here. Tests may read and change it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Parses the data text into one shared, mutable state object. Before reading anything, the
 * constructor turns each key ending in "_offset" into an absolute time relative to now. It then
 * fills the settings, indexes each catalogue array by its "id" into sorted maps, and builds
 * reviews, forums and answers with their nested replies, giving each reply its answer's id as
 * parent. Discounts are keyed by upper-cased code, so completePayment finds one whatever case the
 * order stored. completePayment adds the cart's courses and examples to the member's
 * subscriptions. It raises a course's "students" count only when that course was not already
 * subscribed, and it lowers a discount's remaining uses but not below zero. Concurrent maps and
 * copy-on-write lists hold everything, so request handlers and tests can read and change it from
 * several threads.
 */
public class State {

    /** Values that GET /options and the checkout answer from; tests may change them. */
    public static class Settings {
        public String timezone = "Asia/Tehran", language = "en", recoveryType = "mobile";
        public int profileImageMaxFileSize = 200;
        public boolean versionCheck = true;
        public int lastVersion, minimumVersion;
        public String downloadLink = "", updateDetails = "";
        public boolean maintenanceMode;
        public long maintenanceTime;
        public String packages = "[]", paymentCountries = "[]";
        public long sendPrice = 20000;
        public String sendMethodName = "Post";
        public int taxPercent = 9;
        public long codeLifetime = 300;
    }

    public static class Member {
        public long id;
        public String mobileNumber = "", username = "", role = "user", email = "", emailStatus = "not-verified";
        public String profileImage = "", firstName = "", lastName = "", mobileNumberStatus = "verified";
        public volatile long balance;
        public long updatedAt;
        public String addresses = "[]", fcmToken = "", presenter = "";
        public final Set<Long> subscribedCourses = ConcurrentHashMap.newKeySet();
        public final Set<Long> subscribedExamples = ConcurrentHashMap.newKeySet();
        public final Set<Long> likedCourses = ConcurrentHashMap.newKeySet();
        public final Set<Long> likedProducts = ConcurrentHashMap.newKeySet();
        public final Set<Long> seenStories = ConcurrentHashMap.newKeySet();
        public final Set<Long> clickedStories = ConcurrentHashMap.newKeySet();

        public String name() {
            String name = (firstName + " " + lastName).trim();
            return name.isEmpty() ? username : name;
        }
    }

    public static class Review {
        public long author;
        public String authorName = "", authorImage = "", comment = "";
        public int rating;
        public long createdAt;
        public final List<Review> replies = new CopyOnWriteArrayList<>();
    }

    /** A forum answer or, when parent is not 0, a reply to one. */
    public static class Answer {
        public long id, parent, author;
        public String authorName = "", authorImage = "", text = "";
        public int votesUp, votesDown;
        public long createdAt;
        public final Map<Long, String> votes = new ConcurrentHashMap<>();
        public final List<Answer> replies = new CopyOnWriteArrayList<>();
    }

    public static class Forum {
        public long id, author;
        public String authorName = "", authorImage = "", subject = "", question = "";
        public int views, votesUp, votesDown;
        public long createdAt;
        public final Map<Long, String> votes = new ConcurrentHashMap<>();
        public final List<Answer> answers = new CopyOnWriteArrayList<>();

        public int answerCount() {
            int n = 0;
            for (Answer a : answers) n += 1 + a.replies.size();
            return n;
        }
    }

    public static class Discount {
        public String code;
        public long amount;
        public int remaining;
    }

    public static class Order {
        public long id, member;
        /** Cart items as sent, with the server's own prices. */
        public JsonArray cart = new JsonArray();
        public String description = "", sendMethod = "post", address = "", gateway = "", discountCode = "";
        /** "waiting" until paid, then "payed". */
        public String status = "waiting";
        public long price, discount, sendPrice, tax, createdAt;
    }

    public final Settings settings;
    public final Map<Long, Member> members = new ConcurrentSkipListMap<>();
    /** Session id to member id. */
    public final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** Mobile number (trimmed) to the last sign-in code sent to it; removed once used. */
    public final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    /** Mobile number to the epoch second its code stops working. */
    public final Map<String, Long> codeExpiry = new ConcurrentHashMap<>();

    public final Map<Long, JsonObject> instructors = new ConcurrentSkipListMap<>();
    public final Map<Long, JsonObject> courses = new ConcurrentSkipListMap<>();
    public final Map<Long, JsonObject> coursesCategories = new ConcurrentSkipListMap<>();
    public final Map<Long, JsonObject> stories = new ConcurrentSkipListMap<>();
    public final Map<Long, JsonObject> examples = new ConcurrentSkipListMap<>();
    public final Map<Long, JsonObject> products = new ConcurrentSkipListMap<>();
    public final Map<Long, JsonObject> productsCategories = new ConcurrentSkipListMap<>();
    public final JsonArray slides;
    public final Map<Long, Forum> forums = new ConcurrentSkipListMap<>();
    /** Course id (or product id) to its reviews, newest first. */
    public final Map<Long, List<Review>> courseReviews = new ConcurrentHashMap<>();
    public final Map<Long, List<Review>> productReviews = new ConcurrentHashMap<>();
    /** Upper-case code to discount. */
    public final Map<String, Discount> discounts = new ConcurrentHashMap<>();
    public final Map<Long, Order> orders = new ConcurrentSkipListMap<>();
    /** Uploaded profile images by file name ("<member id>.jpg"). */
    public final Map<String, byte[]> profileImages = new ConcurrentHashMap<>();

    /** Next id for members, orders, forums and answers. */
    public final AtomicLong ids = new AtomicLong(1000);

    /** Reads the data file's text, in which {base} is already replaced. */
    State(String dataText, long now) {
        JsonObject data = JsonParser.parseString(dataText).getAsJsonObject();
        resolveOffsets(data, now);
        JsonObject s = data.getAsJsonObject("settings");
        settings = new Settings();
        settings.timezone = s.get("timezone").getAsString();
        settings.language = s.get("language").getAsString();
        settings.recoveryType = s.get("recovery_type").getAsString();
        settings.profileImageMaxFileSize = s.get("profile_image_max_file_size").getAsInt();
        settings.versionCheck = s.get("version_check").getAsBoolean();
        settings.lastVersion = s.get("last_version").getAsInt();
        settings.minimumVersion = s.get("minimum_version").getAsInt();
        settings.downloadLink = s.get("download_link").getAsString();
        settings.updateDetails = s.get("update_details").getAsString();
        settings.maintenanceMode = s.get("maintenance_mode").getAsBoolean();
        settings.maintenanceTime = s.get("maintenance_time").getAsLong();
        settings.packages = s.get("packages").getAsString();
        settings.paymentCountries = s.get("payment_countries").getAsString();
        settings.sendPrice = s.get("send_price").getAsLong();
        settings.sendMethodName = s.get("send_method_name").getAsString();
        settings.taxPercent = s.get("tax_percent").getAsInt();
        settings.codeLifetime = s.get("code_lifetime").getAsLong();

        byId(data, "instructors", instructors);
        byId(data, "courses", courses);
        byId(data, "courses_categories", coursesCategories);
        byId(data, "stories", stories);
        byId(data, "examples", examples);
        byId(data, "products", products);
        byId(data, "products_categories", productsCategories);
        slides = data.getAsJsonArray("slides");
        reviews(data.getAsJsonObject("course_reviews"), courseReviews);
        reviews(data.getAsJsonObject("product_reviews"), productReviews);

        for (JsonElement e : data.getAsJsonArray("forums")) {
            JsonObject o = e.getAsJsonObject();
            Forum f = new Forum();
            f.id = o.get("id").getAsLong();
            f.author = o.get("author").getAsLong();
            f.authorName = o.get("author_name").getAsString();
            f.authorImage = o.get("author_image").getAsString();
            f.subject = o.get("subject").getAsString();
            f.question = o.get("question").getAsString();
            f.views = o.get("views").getAsInt();
            f.votesUp = o.get("votes_up").getAsInt();
            f.votesDown = o.get("votes_down").getAsInt();
            f.createdAt = o.get("created_at").getAsLong();
            for (JsonElement a : o.getAsJsonArray("answers")) {
                Answer answer = answer(a.getAsJsonObject(), 0);
                for (JsonElement r : a.getAsJsonObject().getAsJsonArray("replies"))
                    answer.replies.add(answer(r.getAsJsonObject(), answer.id));
                f.answers.add(answer);
            }
            forums.put(f.id, f);
        }

        for (JsonElement e : data.getAsJsonArray("discounts")) {
            JsonObject o = e.getAsJsonObject();
            Discount d = new Discount();
            d.code = o.get("code").getAsString();
            d.amount = o.get("amount").getAsLong();
            d.remaining = o.get("remaining").getAsInt();
            discounts.put(d.code.toUpperCase(), d);
        }
    }

    public Member memberBySession(String sessionId) {
        Long id = sessionId == null ? null : sessions.get(sessionId);
        return id == null ? null : members.get(id);
    }

    public Member memberByMobile(String mobileNumber) {
        for (Member m : members.values())
            if (m.mobileNumber.equals(mobileNumber.trim())) return m;
        return null;
    }

    /**
     * Marks an order paid: its courses and examples become subscribed and its discount code is
     * used once. The balance is not touched here (the balance payment lowers it before calling
     * this); tests may call it to mark an order paid.
     */
    public void completePayment(Order order) {
        order.status = "payed";
        Member member = members.get(order.member);
        for (JsonElement e : order.cart) {
            JsonObject item = e.getAsJsonObject();
            long id = item.get("id").getAsLong();
            String type = item.get("type").getAsString();
            if (type.equals("course") && member != null && member.subscribedCourses.add(id)) {
                JsonObject course = courses.get(id);
                if (course != null) course.addProperty("students", course.get("students").getAsInt() + 1);
            } else if (type.equals("example") && member != null) {
                member.subscribedExamples.add(id);
            }
        }
        Discount d = order.discountCode.isEmpty() ? null : discounts.get(order.discountCode.toUpperCase());
        if (d != null && d.remaining > 0) d.remaining--;
    }

    private static void byId(JsonObject data, String key, Map<Long, JsonObject> into) {
        for (JsonElement e : data.getAsJsonArray(key))
            into.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
    }

    private static void reviews(JsonObject byId, Map<Long, List<Review>> into) {
        for (String id : byId.keySet()) {
            List<Review> list = new CopyOnWriteArrayList<>();
            for (JsonElement e : byId.getAsJsonArray(id)) {
                Review review = review(e.getAsJsonObject());
                for (JsonElement r : e.getAsJsonObject().getAsJsonArray("replies"))
                    review.replies.add(review(r.getAsJsonObject()));
                list.add(review);
            }
            into.put(Long.parseLong(id), list);
        }
    }

    private static Review review(JsonObject o) {
        Review r = new Review();
        r.author = o.has("author") ? o.get("author").getAsLong() : 0;
        r.authorName = o.get("author_name").getAsString();
        r.authorImage = o.get("author_image").getAsString();
        r.rating = o.has("rating") ? o.get("rating").getAsInt() : 0;
        r.comment = o.get("comment").getAsString();
        r.createdAt = o.get("created_at").getAsLong();
        return r;
    }

    private static Answer answer(JsonObject o, long parent) {
        Answer a = new Answer();
        a.id = o.get("id").getAsLong();
        a.parent = parent;
        a.author = o.get("author").getAsLong();
        a.authorName = o.get("author_name").getAsString();
        a.authorImage = o.get("author_image").getAsString();
        a.text = o.get("answer").getAsString();
        a.votesUp = o.get("votes_up").getAsInt();
        a.votesDown = o.get("votes_down").getAsInt();
        a.createdAt = o.get("created_at").getAsLong();
        return a;
    }

    /** Turns every "x_offset": s into "x": now + s, so dated items stay current. */
    private static void resolveOffsets(JsonElement e, long now) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) resolveOffsets(c, now);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String key : List.copyOf(o.keySet())) {
                if (key.endsWith("_offset")) {
                    o.addProperty(key.substring(0, key.length() - 7), now + o.remove(key).getAsLong());
                } else {
                    resolveOffsets(o.get(key), now);
                }
            }
        }
    }
}
