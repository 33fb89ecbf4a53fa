// Backend replacement for the app's server, for tests and local runs; not the real service.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The backend's state, seeded from data.json and kept in memory, and the rules each endpoint
 * answers by. Every method builds its answer from the state and the request; callers hold the
 * Store's lock (Backend synchronizes on it), so nothing here locks by itself.
 */
final class Store {

    /** An answer other than 200: the HTTP status and its JSON body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient JSONObject body;

        ApiError(int status, JSONObject body) {
            super(body.optString("message"));
            this.status = status;
            this.body = body;
        }

        ApiError(int status, String message) {
            this(status, o("message", message, "status", status));
        }

        /** A field error in both forms the app reads: top-level message/field and errors[]. */
        static ApiError field(int status, String message, String field) {
            return new ApiError(status, o("message", message, "field", field,
                    "errors", arr(o("message", message, "field", field))));
        }
    }

    // ---- seed-only model --------------------------------------------------------------------

    static final class Period {
        int id, displayOrder, beginHour, beginMinute, endHour, endMinute;
        String name;  // as data says, e.g. "Evening Snacks"
        String key;   // the app's form, e.g. "Evening_Snacks"
        double minimumOrderAmount, freeDeliveryAbove, deliveryCharge;
        final List<Slot> slots = new ArrayList<>();
    }

    static final class Slot {
        String id, periodKey;
        int beginHour, beginMinute, endHour, endMinute;
    }

    static final class Hub {
        String id, name, contactNumber, email;
        final List<String> localities = new ArrayList<>();
        boolean closed;
        JSONObject notice;
        JSONArray banners = new JSONArray();
        final Map<String, List<MenuItem>> menus = new LinkedHashMap<>();  // period key -> items
    }

    static final class MenuItem {
        String dishId, superTag, superTagBackground;
        int stock, maximumAddToCart;
        Double overridePrice;
        boolean pinned;
        Set<Integer> days;  // null: every menu day
    }

    static final class Chef {
        String id, name, title, image, description;
        boolean isChef;
        int mealsServedBefore;
    }

    static final class Dish {
        String id, identifier, name, description, portion, cuisine, image, type, subtype, chefId;
        double price;
        boolean veg;
        int spiceLevel, priority;
        final List<String> tags = new ArrayList<>();
    }

    // ---- live model -------------------------------------------------------------------------

    static final class Address {
        String fullAddress, landmark, locality;
    }

    static final class User {
        String id, firstName, lastName, email, phoneNumber, password, referralCode, hubId, channel;
        double totalCredits, transactionalCredits;
        boolean ratedAppOnStore;
        final List<Address> addresses = new ArrayList<>();
        final Set<String> favourites = new LinkedHashSet<>();
    }

    static final class Line {
        String dishId, name, chefId;
        double unitPrice;
        int quantity;
    }

    static final class Order {
        String id, identifier, customerId, hubId, periodKey, slotId, paymentMethod, txnId, status, promoCode;
        LocalDate date;
        ZonedDateTime placedAt;
        Address address;
        final List<Line> lines = new ArrayList<>();
        double subTotal, deliveryCharge, credits, total;
    }

    static final class Rating {
        String id, dishId, chefId, orderId, customerId, customerName, review;
        double rating;
        LocalDate date;
    }

    static final class Payment {
        String txnId, gateway, email, amount;
        boolean paid;
    }

    static final class Notice {
        String hubId, userId, text;
        LocalDate date;
    }

    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final String[] DENSITIES = {"mdpi", "hdpi", "xhdpi", "xxhdpi"};

    final ZoneId zone;
    final int menuDays, cutOffMinTime;
    final boolean showReview;
    final String stealMealLink, city, largeOrderEmail;
    final JSONObject wallet, menuFlags;
    final Map<String, Hub> hubs = new LinkedHashMap<>();
    final List<Period> periods = new ArrayList<>();
    final Map<String, Chef> chefs = new LinkedHashMap<>();
    final Map<String, Dish> dishes = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Rating> ratings = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final Map<String, Integer> sold = new HashMap<>();          // hub|date|period|dish -> quantity
    final Map<String, Integer> demand = new LinkedHashMap<>();  // dish|period|hub -> requests
    final Map<String, List<String>> otps = new HashMap<>();     // phone -> codes sent
    final Map<String, List<String>> recoveryCodes = new HashMap<>();  // user id -> recovery codes sent
    final Map<String, JSONObject> devices = new LinkedHashMap<>();  // identifier -> device
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final Map<String, Map<String, JSONObject>> savedCards = new HashMap<>();  // email -> token -> card
    final List<JSONObject> largeOrders = new ArrayList<>();
    final List<Backend.Message> outbox = new ArrayList<>();
    final List<String> requestLog = new ArrayList<>();
    boolean gatewayPaid = false;
    String baseUrl = "http://127.0.0.1:8080/";

    private int nextUser = 1001, nextOrder = 1001, nextIdentifier = 100001, nextRating = 1001, nextMisc = 1;
    private final SecureRandom random = new SecureRandom();

    Store(JSONObject data) {
        zone = ZoneId.of(data.optString("timeZone", "Asia/Kolkata"));
        menuDays = data.optInt("menuDays", 3);
        cutOffMinTime = data.optInt("cutOffMinTime", 0);
        showReview = data.optBoolean("showReview", false);
        stealMealLink = data.optString("stealMealLink", "");
        city = data.optString("city", "");
        largeOrderEmail = data.optString("largeOrderEmail", "catering@example.com");
        wallet = data.optJSONObject("wallet") != null ? data.optJSONObject("wallet") : new JSONObject();
        menuFlags = data.optJSONObject("menuFlags") != null ? data.optJSONObject("menuFlags") : new JSONObject();

        JSONArray ps = data.optJSONArray("periods");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject p = ps.optJSONObject(i);
            Period period = new Period();
            period.id = p.optInt("id", i + 1);
            period.name = p.optString("category");
            period.key = key(period.name);
            period.displayOrder = p.optInt("displayOrder", i + 1);
            period.beginHour = p.optInt("beginHour");
            period.beginMinute = p.optInt("beginMinute");
            period.endHour = p.optInt("endHour");
            period.endMinute = p.optInt("endMinute");
            period.minimumOrderAmount = p.optDouble("minimumOrderAmount", 0);
            period.freeDeliveryAbove = p.optDouble("minimumOrderAmountToAvoidDeliveryCharge", 0);
            period.deliveryCharge = p.optDouble("deliveryCharge", 0);
            JSONArray ss = p.optJSONArray("slots");
            for (int j = 0; ss != null && j < ss.length(); j++) {
                JSONObject s = ss.optJSONObject(j);
                Slot slot = new Slot();
                slot.id = s.optString("id");
                slot.periodKey = period.key;
                String[] b = s.optString("begin").split(":"), e = s.optString("end").split(":");
                slot.beginHour = Integer.parseInt(b[0]);
                slot.beginMinute = Integer.parseInt(b[1]);
                slot.endHour = Integer.parseInt(e[0]);
                slot.endMinute = Integer.parseInt(e[1]);
                period.slots.add(slot);
            }
            periods.add(period);
        }
        Collections.sort(periods, (a, b) -> Integer.compare(a.displayOrder, b.displayOrder));

        JSONArray cs = data.optJSONArray("chefs");
        for (int i = 0; cs != null && i < cs.length(); i++) {
            JSONObject c = cs.optJSONObject(i);
            Chef chef = new Chef();
            chef.id = c.optString("id");
            chef.name = c.optString("name");
            chef.title = str(c, "title");
            chef.image = c.optString("image");
            chef.description = str(c, "description");
            chef.isChef = c.optBoolean("isChef", true);
            chef.mealsServedBefore = c.optInt("mealsServedBefore");
            chefs.put(chef.id, chef);
        }

        JSONArray ds = data.optJSONArray("dishes");
        for (int i = 0; ds != null && i < ds.length(); i++) {
            JSONObject d = ds.optJSONObject(i);
            Dish dish = new Dish();
            dish.id = d.optString("id");
            dish.identifier = d.optString("identifier", "DSH-" + dish.id.replaceAll("\\D", ""));
            dish.name = d.optString("name");
            dish.description = str(d, "description");
            dish.portion = str(d, "portion");
            dish.cuisine = d.optString("cuisine");
            dish.image = d.optString("image", "images/dish/" + dish.id);
            dish.type = d.optString("type", "Main");
            dish.subtype = d.optString("subtype", "Indian");
            dish.chefId = d.optString("chef");
            dish.price = d.optDouble("price", 0);
            dish.veg = d.optBoolean("isVeg", true);
            dish.spiceLevel = d.optInt("spiceLevel");
            dish.priority = d.optInt("priority");
            JSONArray tags = d.optJSONArray("tags");
            for (int j = 0; tags != null && j < tags.length(); j++) {
                dish.tags.add(tags.optString(j));
            }
            dishes.put(dish.id, dish);
        }

        JSONObject menus = data.optJSONObject("menus");
        JSONArray hs = data.optJSONArray("hubs");
        for (int i = 0; hs != null && i < hs.length(); i++) {
            JSONObject h = hs.optJSONObject(i);
            Hub hub = new Hub();
            hub.id = h.optString("id");
            hub.name = h.optString("name");
            hub.contactNumber = h.optString("contactNumber");
            hub.email = h.optString("email", "");
            JSONArray ls = h.optJSONArray("localities");
            for (int j = 0; ls != null && j < ls.length(); j++) {
                hub.localities.add(ls.optString(j));
            }
            hub.closed = h.optBoolean("closed", false);
            hub.notice = h.optJSONObject("interstitialNotification");
            if (h.optJSONArray("banners") != null) {
                hub.banners = h.optJSONArray("banners");
            }
            JSONObject hubMenus = menus == null ? null : menus.optJSONObject(hub.id);
            for (Period period : periods) {
                List<MenuItem> items = new ArrayList<>();
                JSONArray ms = hubMenus == null ? null : hubMenus.optJSONArray(period.name);
                if (ms == null && hubMenus != null) {
                    ms = hubMenus.optJSONArray(period.key);
                }
                for (int j = 0; ms != null && j < ms.length(); j++) {
                    JSONObject m = ms.optJSONObject(j);
                    MenuItem item = new MenuItem();
                    item.dishId = m.optString("dish");
                    if (!dishes.containsKey(item.dishId)) {
                        throw new IllegalArgumentException("menu of " + hub.id + " names unknown dish " + item.dishId);
                    }
                    item.stock = m.optInt("stock");
                    item.overridePrice = m.has("overridePrice") ? m.optDouble("overridePrice") : null;
                    item.pinned = m.optBoolean("isPinned", false);
                    item.maximumAddToCart = m.optInt("maximumAddToCart", 0);
                    item.superTag = str(m, "superTag");
                    item.superTagBackground = str(m, "superTagBackground");
                    JSONArray days = m.optJSONArray("days");
                    if (days != null) {
                        item.days = new HashSet<>();
                        for (int k = 0; k < days.length(); k++) {
                            item.days.add(days.optInt(k));
                        }
                    }
                    items.add(item);
                }
                hub.menus.put(period.key, items);
            }
            hubs.put(hub.id, hub);
        }

        JSONArray us = data.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject u = us.optJSONObject(i);
            User user = new User();
            user.id = u.optString("id");
            user.firstName = u.optString("firstName");
            user.lastName = str(u, "lastName");
            user.email = u.optString("email").toLowerCase(Locale.ROOT);
            user.phoneNumber = u.optString("phoneNumber");
            user.password = u.optString("password");
            user.referralCode = u.optString("referralCode");
            user.hubId = str(u, "hub");
            user.channel = "Android";
            user.totalCredits = u.optDouble("totalCredits", 0);
            user.transactionalCredits = u.optDouble("transactionalCredits", 0);
            user.ratedAppOnStore = u.optBoolean("ratedAppOnStore", false);
            JSONArray fav = u.optJSONArray("favourites");
            for (int j = 0; fav != null && j < fav.length(); j++) {
                user.favourites.add(fav.optString(j));
            }
            JSONArray addrs = u.optJSONArray("addresses");
            for (int j = 0; addrs != null && j < addrs.length(); j++) {
                JSONObject a = addrs.optJSONObject(j);
                Address address = new Address();
                address.fullAddress = a.optString("fullAddress");
                address.landmark = str(a, "landmark");
                address.locality = a.optString("locality");
                user.addresses.add(address);
            }
            users.put(user.id, user);
        }

        LocalDate today = today();
        JSONArray rs = data.optJSONArray("ratings");
        for (int i = 0; rs != null && i < rs.length(); i++) {
            JSONObject r = rs.optJSONObject(i);
            Rating rating = new Rating();
            rating.id = "r" + (nextRating++);
            rating.dishId = r.optString("dish");
            rating.chefId = dishes.get(rating.dishId).chefId;
            rating.customerName = r.optString("customerName");
            rating.rating = r.optDouble("rating");
            rating.review = str(r, "review");
            rating.date = today.minusDays(r.optInt("daysAgo"));
            ratings.add(rating);
        }

        JSONArray ns = data.optJSONArray("notifications");
        for (int i = 0; ns != null && i < ns.length(); i++) {
            JSONObject n = ns.optJSONObject(i);
            Notice notice = new Notice();
            notice.hubId = str(n, "hub");
            notice.userId = str(n, "user");
            notice.text = n.optString("pushText");
            notice.date = today.minusDays(n.optInt("daysAgo"));
            notices.add(notice);
        }

        // Past orders go through the same pricing as new ones, dated in the past, without the
        // stock, time and payment checks that only make sense for an order placed now.
        JSONArray os = data.optJSONArray("orders");
        for (int i = 0; os != null && i < os.length(); i++) {
            JSONObject s = os.optJSONObject(i);
            User customer = users.get(s.optString("customer"));
            JSONArray items = new JSONArray();
            JSONArray si = s.optJSONArray("items");
            for (int j = 0; si != null && j < si.length(); j++) {
                JSONObject it = si.optJSONObject(j);
                items.put(o("dish", o("id", it.optString("dish")), "quantity", it.optInt("quantity")));
            }
            Address a = customer.addresses.isEmpty() ? null : customer.addresses.get(0);
            JSONObject body = o("customer", o("id", customer.id), "hub", o("id", s.optString("hub")),
                    "deliveryAddress", a == null ? null : addressJson(a),
                    "deliveryTimeSlot", o("id", s.optString("slot")),
                    "orderDate", today.minusDays(s.optInt("daysAgo")).format(YMD),
                    "periodOfDay", s.optString("periodOfDay"),
                    "paymentMethod", s.optString("paymentMethod", "COD"),
                    "numberOfCredits", s.optDouble("numberOfCredits", 0),
                    "orderItems", items);
            Order order = placeOrder(body, true);
            order.status = s.optString("status", "DELIVERED");
            // placed two hours before its delivery slot began
            order.placedAt = order.date.atTime(Math.max(0, slot(order.slotId).beginHour - 2), 15).atZone(zone);
        }
    }

    // ---- small helpers ----------------------------------------------------------------------

    /** A JSONObject from name/value pairs; a null value becomes JSON null. */
    static JSONObject o(Object... kv) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                json.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    static JSONArray arr(Object... values) {
        JSONArray array = new JSONArray();
        for (Object v : values) {
            array.put(v == null ? JSONObject.NULL : v);
        }
        return array;
    }

    /** The string at name, or null when it is missing, JSON null or the text "null". */
    static String str(JSONObject json, String name) {
        if (json == null || json.isNull(name)) {
            return null;
        }
        String s = json.optString(name, null);
        return s == null || s.equals("null") ? null : s;
    }

    /** An id given either as a reference object {"id": ...} or as a plain string. */
    static String ref(JSONObject json, String name) {
        if (json == null || json.isNull(name)) {
            return null;
        }
        JSONObject asObject = json.optJSONObject(name);
        if (asObject != null) {
            return str(asObject, "id");
        }
        return str(json, name);
    }

    static String key(String period) {
        return period == null ? null : period.trim().replaceAll(" ", "_");
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    ZonedDateTime now() {
        return ZonedDateTime.now(zone);
    }

    LocalDate today() {
        return now().toLocalDate();
    }

    static LocalDate parseYmd(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.trim(), YMD);
        } catch (RuntimeException e) {
            return null;
        }
    }

    String link(String path) {
        return path == null || path.startsWith("http") ? path : baseUrl + path;
    }

    JSONObject densityImages(String path) {
        JSONObject images = new JSONObject();
        for (String density : DENSITIES) {
            try {
                images.put(density, link(path) + "-" + density + ".jpg");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return images;
    }

    String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    void send(String kind, String to, String text, String code) {
        outbox.add(new Backend.Message(kind, to, text, code));
    }

    // ---- menu ---------------------------------------------------------------------------------

    Period period(String name) {
        String k = key(name);
        for (Period p : periods) {
            if (p.key.equalsIgnoreCase(k == null ? "" : k)) {
                return p;
            }
        }
        return null;
    }

    /** Day index of date among the menu days (0 = today), or -1. */
    int menuDay(LocalDate date) {
        if (date == null) {
            return -1;
        }
        long days = ChronoUnit.DAYS.between(today(), date);
        return days >= 0 && days < menuDays ? (int) days : -1;
    }

    List<MenuItem> menuItems(Hub hub, Period period, int day) {
        List<MenuItem> items = new ArrayList<>();
        if (hub == null || period == null || hub.closed || day < 0) {
            return items;
        }
        for (MenuItem item : hub.menus.get(period.key)) {
            if (item.days == null || item.days.contains(day)) {
                items.add(item);
            }
        }
        return items;
    }

    List<Period> periodsServed(Hub hub, int day) {
        List<Period> served = new ArrayList<>();
        for (Period p : periods) {
            if (!menuItems(hub, p, day).isEmpty()) {
                served.add(p);
            }
        }
        return served;
    }

    static String stockKey(String hubId, LocalDate date, String periodKey, String dishId) {
        return hubId + "|" + date.format(YMD) + "|" + periodKey + "|" + dishId;
    }

    int available(Hub hub, LocalDate date, Period period, MenuItem item) {
        int taken = sold.getOrDefault(stockKey(hub.id, date, period.key, item.dishId), 0);
        return Math.max(0, item.stock - taken);
    }

    double price(MenuItem item) {
        return item.overridePrice != null ? item.overridePrice : dishes.get(item.dishId).price;
    }

    /** True while the period can still be ordered for today, by the app's own rule. */
    boolean orderableNow(Period p) {
        ZonedDateTime now = now();
        int minute = now.getHour() * 60 + now.getMinute();
        return p.endHour * 60 + p.endMinute - cutOffMinTime > minute
                && p.beginHour * 60 + p.beginMinute - cutOffMinTime < minute;
    }

    double[] dishRating(String dishId) {
        double sum = 0;
        int count = 0;
        for (Rating r : ratings) {
            if (dishId.equals(r.dishId)) {
                sum += r.rating;
                count++;
            }
        }
        return new double[]{count == 0 ? 0 : Math.round(sum / count * 10) / 10.0, count};
    }

    double[] chefRating(String chefId) {
        double sum = 0;
        int count = 0;
        for (Rating r : ratings) {
            if (chefId.equals(r.chefId)) {
                sum += r.rating;
                count++;
            }
        }
        return new double[]{count == 0 ? 0 : Math.round(sum / count * 10) / 10.0, count};
    }

    int mealsServed(Chef chef) {
        int meals = chef.mealsServedBefore;
        for (Order order : orders.values()) {
            if (order.status.equals("CANCELLED") || order.status.equals("FAILED")) {
                continue;
            }
            for (Line line : order.lines) {
                if (chef.id.equals(line.chefId)) {
                    meals += line.quantity;
                }
            }
        }
        return meals;
    }

    // ---- hub ----------------------------------------------------------------------------------

    JSONArray hubList() {
        JSONArray list = new JSONArray();
        for (Hub hub : hubs.values()) {
            list.put(o("id", hub.id, "name", hub.name, "contactNumber", hub.contactNumber,
                    "localities", new JSONArray(hub.localities), "isOpen", !hub.closed));
        }
        return list;
    }

    Hub hub(String id) {
        Hub hub = id == null ? null : hubs.get(id);
        if (hub == null) {
            throw new ApiError(404, "Unknown hub " + id);
        }
        return hub;
    }

    JSONObject hubConfiguration(String hubId) {
        Hub hub = hub(hubId);
        LocalDate today = today();
        JSONArray menuDates = new JSONArray();
        for (int day = 0; day < menuDays; day++) {
            StringBuilder categories = new StringBuilder();
            for (Period p : periodsServed(hub, day)) {
                categories.append(categories.length() == 0 ? "" : ",").append(p.key);
            }
            if (categories.length() > 0) {
                menuDates.put(o("id", day + 1, "date", today.plusDays(day).format(YMD),
                        "categories", categories.toString()));
            }
        }
        JSONArray settings = new JSONArray();
        JSONArray slots = new JSONArray();
        for (Period p : periods) {
            settings.put(o("id", p.id, "category", p.key,
                    "beginHour", p.beginHour, "beginMinute", p.beginMinute,
                    "endHour", p.endHour, "endMinute", p.endMinute,
                    "priority", 1, "displayOrder", p.displayOrder, "date", today.format(YMD),
                    "isOpen", !hub.closed, "minimumOrderAmount", p.minimumOrderAmount,
                    "minimumOrderAmountToAvoidDeliveryCharge", p.freeDeliveryAbove,
                    "deliveryCharge", p.deliveryCharge));
            for (Slot s : p.slots) {
                slots.put(slotJson(s));
            }
        }
        JSONArray banners = new JSONArray();
        for (int i = 0; i < hub.banners.length(); i++) {
            JSONObject b = hub.banners.optJSONObject(i);
            banners.put(o("id", b.optInt("id", i + 1), "link", link(b.optString("link"))));
        }
        JSONObject notice = null;
        if (hub.notice != null) {
            notice = o("title", str(hub.notice, "title"), "text", str(hub.notice, "text"),
                    "imageLink", link(str(hub.notice, "imageLink")), "buttonText", str(hub.notice, "buttonText"),
                    "gotoLink", str(hub.notice, "gotoLink"));
        }
        return o("hubId", hub.id, "name", hub.name, "contactNumber", hub.contactNumber,
                "todaysDate", today.format(YMD), "cutOffMinTime", cutOffMinTime,
                "showReview", showReview, "stealMealLink", stealMealLink.isEmpty() ? "" : link(stealMealLink),
                "interstitialNotification", notice, "menuDates", menuDates, "settings", settings,
                "deliverySlots", slots, "banners", banners);
    }

    static JSONObject slotJson(Slot s) {
        return o("id", s.id, "beginHour", s.beginHour, "beginMinute", s.beginMinute,
                "endHour", s.endHour, "endMinute", s.endMinute, "periodOfDay", s.periodKey);
    }

    // ---- dishes and menus -----------------------------------------------------------------

    JSONObject dishJson(Dish d) {
        Chef chef = chefs.get(d.chefId);
        double[] dr = dishRating(d.id);
        double[] cr = chefRating(chef.id);
        return o("id", d.id, "identifier", d.identifier, "name", d.name, "description", d.description,
                "portion", d.portion, "cuisine", d.cuisine, "dishImageLink", link(d.image),
                "price", d.price, "isVeg", d.veg, "type", d.type, "subtype", d.subtype,
                "spiceLevel", d.spiceLevel, "tags", new JSONArray(d.tags),
                "averageRating", dr[0], "numberOfRatings", (int) dr[1], "priority", d.priority,
                "chef", o("id", chef.id, "name", chef.name, "title", chef.title,
                        "chefImageLink", link(chef.image), "isChef", chef.isChef,
                        "averageRating", cr[0], "numberOfRatings", (int) cr[1]));
    }

    /** GET dish: the dishes of one hub's menu for a date and period; [] when there is none. */
    JSONArray dishList(String hubId, String date, String periodOfDay) {
        JSONArray list = new JSONArray();
        Hub hub = hubs.get(hubId);
        Period period = period(periodOfDay);
        for (MenuItem item : menuItems(hub, period, menuDay(parseYmd(date)))) {
            list.put(dishJson(dishes.get(item.dishId)));
        }
        return list;
    }

    /** GET dish?isFav=true: ids of the user's favourites on that menu. */
    JSONArray favouriteIds(String userId, String hubId, String date, String periodOfDay) {
        JSONArray list = new JSONArray();
        User user = userId == null ? null : users.get(userId);
        Hub hub = hubs.get(hubId);
        if (user == null) {
            return list;
        }
        for (MenuItem item : menuItems(hub, period(periodOfDay), menuDay(parseYmd(date)))) {
            if (user.favourites.contains(item.dishId)) {
                list.put(item.dishId);
            }
        }
        return list;
    }

    /** GET menu: the one menu of that hub, date and period, with live stock; [] when none. */
    JSONArray menuList(String hubId, String date, String periodOfDay) {
        JSONArray list = new JSONArray();
        Hub hub = hubs.get(hubId);
        Period period = period(periodOfDay);
        LocalDate day = parseYmd(date);
        List<MenuItem> items = menuItems(hub, period, menuDay(day));
        if (items.isEmpty()) {
            return list;
        }
        JSONArray menuItems = new JSONArray();
        for (MenuItem item : items) {
            menuItems.put(o("dish", item.dishId, "availableStock", available(hub, day, period, item),
                    "overridePrice", price(item), "isPinned", item.pinned,
                    "maximumAddToCart", item.maximumAddToCart,
                    "superTag", item.superTag, "superTagBackground", item.superTagBackground));
        }
        list.put(o("id", "m-" + hub.id + "-" + day.format(YMD) + "-" + period.key,
                "validOn", day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")),
                "periodOfDay", period.key, "hub", hub.id, "cutOffTime", cutOffMinTime,
                "buttonText", menuFlags.optString("buttonText", "Add"),
                "hideChefDetails", menuFlags.optBoolean("hideChefDetails", false),
                "hideVegNonveg", menuFlags.optBoolean("hideVegNonveg", false),
                "hidePrice", menuFlags.optBoolean("hidePrice", false),
                "hideMinusButton", menuFlags.optBoolean("hideMinusButton", false),
                "allowMultipleItemsInCart", menuFlags.optBoolean("allowMultipleItemsInCart", true),
                "menuItems", menuItems));
        return list;
    }

    Dish dish(String id) {
        Dish dish = id == null ? null : dishes.get(id);
        if (dish == null) {
            throw new ApiError(404, "Unknown dish " + id);
        }
        return dish;
    }

    JSONObject dishProfile(String dishId) {
        Dish dish = dish(dishId);
        List<Rating> reviewed = new ArrayList<>();
        for (Rating r : ratings) {
            if (dish.id.equals(r.dishId) && r.review != null && !r.review.trim().isEmpty()) {
                reviewed.add(r);
            }
        }
        Collections.sort(reviewed, (a, b) -> b.date.compareTo(a.date));
        JSONArray list = new JSONArray();
        for (Rating r : reviewed) {
            list.put(o("rating", r.rating, "customer", r.customerName, "review", r.review,
                    "date", r.date.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))));
        }
        double[] dr = dishRating(dish.id);
        return o("id", dish.id, "name", dish.name,
                "description", dish.description == null ? "" : dish.description,
                "portion", dish.portion == null ? "" : dish.portion,
                "averageRating", dr[0], "numberOfRatings", (int) dr[1], "ratings", list);
    }

    JSONObject chefDetails(String chefId) {
        Chef chef = chefId == null ? null : chefs.get(chefId);
        if (chef == null) {
            throw new ApiError(404, "Unknown chef " + chefId);
        }
        double[] cr = chefRating(chef.id);
        return o("id", chef.id, "name", chef.name, "title", chef.title, "isChef", chef.isChef,
                "averageRating", cr[0], "numberOfRatings", (int) cr[1],
                "totalMealsServed", mealsServed(chef), "description", chef.description,
                "featuredChefImage", densityImages(chef.image.replace("images/chef/", "images/chef/featured-")));
    }

    JSONObject favourite(JSONObject body, boolean mark) {
        User user = user(str(body, "userId"));
        Dish dish = dish(str(body, "dishId"));
        if (mark) {
            user.favourites.add(dish.id);
        } else {
            user.favourites.remove(dish.id);
        }
        return o("status", true, "dishId", dish.id, "userId", user.id, "isFav", mark,
                "favourites", new JSONArray(user.favourites));
    }

    JSONObject demand(String dishId, String periodOfDay, String hubId) {
        Dish dish = dish(dishId);
        Hub hub = hub(hubId);
        Period period = period(periodOfDay);
        String k = dish.id + "|" + (period == null ? key(periodOfDay) : period.key) + "|" + hub.id;
        int count = demand.getOrDefault(k, 0) + 1;
        demand.put(k, count);
        return o("status", true, "dishId", dish.id, "hubId", hub.id, "demand", count);
    }

    int demandCount(String dishId) {
        int total = 0;
        for (Map.Entry<String, Integer> e : demand.entrySet()) {
            if (e.getKey().startsWith(dishId + "|")) {
                total += e.getValue();
            }
        }
        return total;
    }

    // ---- users --------------------------------------------------------------------------------

    User user(String id) {
        User user = id == null ? null : users.get(id);
        if (user == null) {
            throw new ApiError(404, "Unknown user " + id);
        }
        return user;
    }

    User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    User userByPhone(String phone) {
        if (phone == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.phoneNumber.equals(phone.trim())) {
                return u;
            }
        }
        return null;
    }

    User userByReferralCode(String code) {
        if (code == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.referralCode.equalsIgnoreCase(code.trim())) {
                return u;
            }
        }
        return null;
    }

    JSONObject addressJson(Address a) {
        return o("fullAddress", a.fullAddress, "landmark", a.landmark,
                "deliveryArea", o("name", a.locality, "city", city));
    }

    JSONObject userJson(User u) {
        JSONArray addresses = new JSONArray();
        for (Address a : u.addresses) {
            addresses.put(addressJson(a));
        }
        return o("id", u.id, "firstName", u.firstName, "lastName", u.lastName, "email", u.email,
                "username", u.email, "phoneNumber", u.phoneNumber, "totalCredits", u.totalCredits,
                "transactionalCredits", u.transactionalCredits, "referralCode", u.referralCode,
                "ratedAppOnStore", u.ratedAppOnStore, "channel", u.channel,
                "hub", u.hubId == null ? null : o("id", u.hubId, "class", "in.melvarel.Hub"),
                "addresses", addresses);
    }

    /** POST verificationCode: a new code for the phone, kept and "sent"; POST user checks it, the app never gets it. */
    JSONObject verificationCode(JSONObject body) {
        String phone = str(body, "phoneNumber");
        String email = str(body, "email");
        if (phone == null || phone.trim().isEmpty()) {
            throw ApiError.field(400, "phoneNumber is required", "phoneNumber");
        }
        phone = phone.trim();
        if (userByPhone(phone) != null) {
            return o("message", "phoneNumber must be unique", "field", "phoneNumber");
        }
        if (email != null && userByEmail(email) != null) {
            return o("message", "email must be unique", "field", "email");
        }
        String code = digits(4);
        otps.computeIfAbsent(phone, p -> new ArrayList<>()).add(code);
        send("otp", phone, "Your verification code is " + code, code);
        return o("status", "sent", "phoneNumber", phone);
    }

    String newReferralCode(String firstName) {
        String letters = firstName == null ? "" : firstName.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
        letters = (letters + "USER").substring(0, 4);
        String code;
        do {
            code = letters + digits(2);
        } while (userByReferralCode(code) != null);
        return code;
    }

    /** POST user: creates a user (no id) or updates one (id + changed fields; "addresses" replaces the list). */
    JSONObject postUser(JSONObject body) {
        String id = str(body, "id");
        if (id != null && !id.isEmpty()) {
            return updateUser(user(id), body);
        }
        JSONArray errors = new JSONArray();
        String firstName = str(body, "firstName");
        String email = str(body, "email");
        if (email == null) {
            email = str(body, "username");
        }
        String phone = str(body, "phoneNumber");
        String password = str(body, "password");
        String otp = str(body, "signUpOTP");
        String signUpCode = str(body, "signUpCode");
        if (firstName == null || firstName.trim().isEmpty()) {
            errors.put(o("message", "firstName is required", "field", "firstName"));
        }
        if (email == null || !email.contains("@")) {
            errors.put(o("message", "email is not a valid e-mail address", "field", "email"));
        } else if (userByEmail(email) != null) {
            errors.put(o("message", "email must be unique", "field", "email"));
        }
        if (phone == null || phone.trim().isEmpty()) {
            errors.put(o("message", "phoneNumber is required", "field", "phoneNumber"));
        } else if (userByPhone(phone) != null) {
            errors.put(o("message", "phoneNumber must be unique", "field", "phoneNumber"));
        }
        if (password == null || password.isEmpty()) {
            errors.put(o("message", "password is required", "field", "password"));
        }
        if (errors.length() == 0) {
            List<String> sent = otps.get(phone.trim());
            if (otp == null || sent == null || !sent.contains(otp.trim())) {
                errors.put(o("message", "signUpOTP does not match the code sent to " + phone.trim(), "field", "signUpOTP"));
            }
        }
        User referrer = null;
        if (signUpCode != null && !signUpCode.trim().isEmpty()) {
            referrer = userByReferralCode(signUpCode);
            if (referrer == null) {
                errors.put(o("message", "signUpCode is not a valid referral code", "field", "signUpCode"));
            }
        }
        if (errors.length() > 0) {
            JSONObject first = errors.optJSONObject(0);
            throw new ApiError(422, o("message", first.optString("message"), "field", first.optString("field"),
                    "errors", errors));
        }
        User user = new User();
        user.id = "u" + (nextUser++);
        user.firstName = firstName.trim();
        String lastName = str(body, "lastName");
        user.lastName = lastName == null || lastName.trim().isEmpty() ? null : lastName.trim();
        user.email = email.trim().toLowerCase(Locale.ROOT);
        user.phoneNumber = phone.trim();
        user.password = password;
        user.referralCode = newReferralCode(user.firstName);
        user.hubId = ref(body, "hub");
        user.channel = str(body, "channel");
        otps.remove(user.phoneNumber);
        users.put(user.id, user);
        if (referrer != null) {
            double forReferred = wallet.optDouble("rewardAmountForReferredUser", 0);
            double forReferrer = wallet.optDouble("rewardAmountForReferringUser", 0);
            user.totalCredits += forReferred;
            referrer.totalCredits += forReferrer;
        }
        return userJson(user);
    }

    JSONObject updateUser(User user, JSONObject body) {
        String email = str(body, "email");
        if (email == null && body.has("username")) {
            email = str(body, "username");
        }
        if (email != null) {
            User other = userByEmail(email);
            if (!email.contains("@")) {
                throw ApiError.field(422, "email is not a valid e-mail address", "email");
            }
            if (other != null && other != user) {
                throw ApiError.field(422, "email must be unique", "email");
            }
        }
        String phone = str(body, "phoneNumber");
        if (phone != null) {
            User other = userByPhone(phone);
            if (other != null && other != user) {
                throw ApiError.field(422, "phoneNumber must be unique", "phoneNumber");
            }
        }
        if (body.has("password") && (str(body, "password") == null || str(body, "password").isEmpty())) {
            throw ApiError.field(422, "password must not be empty", "password");
        }
        if (body.has("firstName") && (str(body, "firstName") == null || str(body, "firstName").trim().isEmpty())) {
            throw ApiError.field(422, "firstName must not be empty", "firstName");
        }
        if (body.has("recoveryCode") || body.has("password")) {
            // a reset: the code typed (SMS) or carried by the e-mailed link must be one sent to this user
            List<String> sent = recoveryCodes.get(user.id);
            String typed = str(body, "recoveryCode");
            if (sent == null || typed == null || !sent.contains(typed.trim().toUpperCase(Locale.ROOT))) {
                throw ApiError.field(422, "recoveryCode does not match the code sent", "recoveryCode");
            }
            recoveryCodes.remove(user.id);
        }
        if (email != null) {
            user.email = email.trim().toLowerCase(Locale.ROOT);
        }
        if (phone != null) {
            user.phoneNumber = phone.trim();
        }
        if (body.has("password")) {
            user.password = str(body, "password");
        }
        if (body.has("firstName")) {
            user.firstName = str(body, "firstName").trim();
        }
        if (body.has("lastName")) {
            String lastName = str(body, "lastName");
            user.lastName = lastName == null || lastName.trim().isEmpty() ? null : lastName.trim();
        }
        if (body.has("ratedAppOnStore")) {
            user.ratedAppOnStore = body.optBoolean("ratedAppOnStore", user.ratedAppOnStore);
        }
        if (body.has("addresses")) {
            // The whole list, as the app keeps it (AddressActivity): [{fullAddress, landmark, deliveryArea{name}}].
            JSONArray list = body.optJSONArray("addresses");
            List<Address> addresses = new ArrayList<>();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject a = list.optJSONObject(i);
                Address address = new Address();
                address.fullAddress = str(a, "fullAddress");
                address.landmark = str(a, "landmark");
                address.locality = a == null ? null : str(a.optJSONObject("deliveryArea"), "name");
                if (address.fullAddress == null || address.fullAddress.trim().isEmpty()) {
                    throw ApiError.field(422, "addresses[" + i + "].fullAddress is required", "addresses");
                }
                boolean served = false;
                for (Hub hub : hubs.values()) {
                    served |= hub.localities.contains(address.locality);
                }
                if (!served) {
                    throw ApiError.field(422, "addresses[" + i + "].deliveryArea " + address.locality
                            + " is not served", "addresses");
                }
                address.fullAddress = address.fullAddress.trim();
                addresses.add(address);
            }
            user.addresses.clear();
            user.addresses.addAll(addresses);
        }
        return userJson(user);
    }

    JSONObject checkUser(String email) {
        User user = userByEmail(email);
        return user == null ? new JSONObject() : o("id", user.id);
    }

    JSONObject login(JSONObject body) {
        User user = userByEmail(str(body, "username"));
        String password = str(body, "password");
        if (user == null || password == null || !password.equals(user.password)) {
            throw new ApiError(401, "Invalid username or password");
        }
        if (str(body, "channel") != null) {
            user.channel = str(body, "channel");
        }
        return userJson(user);
    }

    JSONObject checkUserDetails(String email) {
        User user = userByEmail(email);
        return user == null ? o("status", false) : o("status", true, "user", userJson(user));
    }

    /** POST resetPassword: e-mails a 4-character code and link, or texts a 6-digit code; the code stays here (POST user checks it). */
    JSONObject resetPassword(JSONObject body) {
        User user = user(ref(body, "user"));
        String type = str(body, "requestType");
        String code;
        if ("Email".equalsIgnoreCase(type)) {
            String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                s.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            code = s.toString();
            String resetLink = baseUrl + "resetPassword?userId=" + enc(user.id) + "&recoveryCode=" + enc(code);
            send("recovery-email", user.email,
                    "Hi " + user.firstName + ", open " + resetLink + " on your phone to choose a new password.", code);
        } else if ("SMS".equalsIgnoreCase(type)) {
            code = digits(6);
            send("recovery-sms", user.phoneNumber, "Your password recovery code is " + code, code);
        } else {
            throw ApiError.field(400, "requestType must be Email or SMS", "requestType");
        }
        recoveryCodes.computeIfAbsent(user.id, u -> new ArrayList<>()).add(code);
        return o("status", true, "requestType", type);
    }

    JSONObject device(JSONObject body) {
        String identifier = str(body, "identifier");
        if (identifier == null || identifier.isEmpty()) {
            throw ApiError.field(400, "identifier is required", "identifier");
        }
        String userId = ref(body, "user");
        if (userId != null) {
            user(userId);
        }
        JSONObject existing = devices.get(identifier);
        String id = existing != null ? existing.optString("id") : "dev" + (nextMisc++);
        JSONObject device = o("id", id, "identifier", identifier, "deviceType", str(body, "deviceType"),
                "user", userId, "hub", ref(body, "hub"), "manufacturer", str(body, "manufacturer"),
                "model", str(body, "model"), "osVersion", str(body, "osVersion"), "imei", str(body, "imei"),
                "appVersion", str(body, "appVersion"), "sendNotification", body.optBoolean("sendNotification", true));
        devices.put(identifier, device);
        return device;
    }

    // ---- wallet -------------------------------------------------------------------------------

    JSONObject wallet(String userId) {
        User user = user(userId);
        return o("userId", user.id, "referralCode", user.referralCode, "totalCredits", user.totalCredits,
                "transactionalCredits", user.transactionalCredits,
                "creditApplyLimit", wallet.optInt("creditApplyLimit", 0),
                "creditApplyLimitType", wallet.optString("creditApplyLimitType", "ABSOLUTE"),
                "rewardAmountForReferringUser", wallet.optInt("rewardAmountForReferringUser", 0),
                "rewardAmountForReferredUser", wallet.optInt("rewardAmountForReferredUser", 0));
    }

    JSONObject referral(String code) {
        User owner = userByReferralCode(code);
        return o("valid", owner != null ? "true" : "false", "referralCode", code);
    }

    JSONObject appRating(String userId) {
        return o("rated", user(userId).ratedAppOnStore);
    }

    // ---- orders -------------------------------------------------------------------------------

    static boolean isCash(String paymentMethod) {
        String m = paymentMethod.toLowerCase(Locale.ROOT);
        return m.equals("cod") || m.contains("cash");
    }

    /**
     * POST order. The body (CheckoutActivity writes it):
     * <pre>
     * {"customer": {"id": "u1", "class": "in.melvarel.User"},
     *  "hub": {"id": "hub1", "class": "in.melvarel.Hub"},
     *  "deliveryAddress": {"fullAddress": "12, 5th Cross", "landmark": "Near Forum Mall" or null,
     *                      "deliveryArea": {"name": "Koramangala"}},
     *  "deliveryTimeSlot": {"id": "s22"}            (or "s22"; a slot of that period)
     *  "orderDate": "yyyyMMdd", "periodOfDay": "Lunch" (spaces or underscores),
     *  "paymentMethod": "COD" (cash: COD or anything containing "cash"; any other value is online),
     *  "numberOfCredits": 0,
     *  "orderItems": [{"dish": {"id": "d201"}, "quantity": 2}],
     *  "txnId": "..."                                 (online only: the gateway txnid)}
     * </pre>
     * Prices come from the hub's menu (override price), never from the body. Refusals: 404
     * unknown customer/hub; 400 bad field; 409 menu/stock/time (e.g. "Only 2 left of Chicken
     * Biryani"); 402 online payment not received. Every refusal is {"message", "field",
     * "errors": [{"message", "field"}]}; a refused online order whose payment was received gets
     * the amount back as transactional credits and "refunded": true (see refundRefused).
     */
    Order placeOrder(JSONObject body, boolean seeding) {
        User user = users.get(ref(body, "customer"));
        if (user == null) {
            throw new ApiError(404, o("message", "Unknown customer " + ref(body, "customer"), "field", "customer",
                    "errors", arr(o("message", "Unknown customer", "field", "customer"))));
        }
        Hub hub = hubs.get(ref(body, "hub"));
        if (hub == null) {
            throw ApiError.field(404, "Unknown hub " + ref(body, "hub"), "hub");
        }
        if (hub.closed) {
            throw ApiError.field(409, hub.name + " is closed", "hub");
        }
        LocalDate date = parseYmd(str(body, "orderDate"));
        if (date == null) {
            throw ApiError.field(400, "orderDate must be yyyyMMdd", "orderDate");
        }
        Period period = period(str(body, "periodOfDay"));
        if (period == null) {
            throw ApiError.field(400, "Unknown periodOfDay " + str(body, "periodOfDay"), "periodOfDay");
        }
        int day = seeding ? Math.max(0, menuDay(date)) : menuDay(date);
        if (day < 0) {
            throw ApiError.field(409, "There is no menu on " + date.format(YMD), "orderDate");
        }
        List<MenuItem> menu = menuItems(hub, period, day);
        if (menu.isEmpty()) {
            throw ApiError.field(409, period.name + " is not served on " + date.format(YMD), "periodOfDay");
        }
        if (!seeding && date.equals(today()) && !orderableNow(period)) {
            throw ApiError.field(409, period.name + " can no longer be ordered for today", "periodOfDay");
        }
        String slotId = ref(body, "deliveryTimeSlot");
        Slot slot = null;
        for (Slot s : period.slots) {
            if (s.id.equals(slotId)) {
                slot = s;
            }
        }
        if (slot == null) {
            throw ApiError.field(400, "deliveryTimeSlot " + slotId + " is not a " + period.name + " slot",
                    "deliveryTimeSlot");
        }
        JSONObject a = body.optJSONObject("deliveryAddress");
        Address address = new Address();
        address.fullAddress = str(a, "fullAddress");
        address.landmark = str(a, "landmark");
        address.locality = a == null ? null : str(a.optJSONObject("deliveryArea"), "name");
        if (address.fullAddress == null || address.fullAddress.trim().isEmpty()) {
            throw ApiError.field(400, "deliveryAddress.fullAddress is required", "deliveryAddress");
        }
        if (address.locality == null || !hub.localities.contains(address.locality)) {
            throw ApiError.field(400, "deliveryAddress.deliveryArea " + address.locality + " is not served by "
                    + hub.name, "deliveryAddress");
        }
        String paymentMethod = str(body, "paymentMethod");
        if (paymentMethod == null || paymentMethod.trim().isEmpty()) {
            throw ApiError.field(400, "paymentMethod is required", "paymentMethod");
        }

        // Lines: the same dish twice adds up; prices and limits from the menu.
        JSONArray items = body.optJSONArray("orderItems");
        if (items == null || items.length() == 0) {
            throw ApiError.field(400, "orderItems must not be empty", "orderItems");
        }
        Map<String, Integer> quantities = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String dishId = ref(item, "dish");
            int quantity = item == null ? 0 : item.optInt("quantity", 0);
            if (dishId == null || quantity <= 0) {
                throw ApiError.field(400, "Each order item needs dish.id and a quantity above 0", "orderItems");
            }
            quantities.merge(dishId, quantity, Integer::sum);
        }
        Order order = new Order();
        double subTotal = 0;
        for (Map.Entry<String, Integer> e : quantities.entrySet()) {
            MenuItem found = null;
            for (MenuItem m : menu) {
                if (m.dishId.equals(e.getKey())) {
                    found = m;
                }
            }
            Dish dish = dishes.get(e.getKey());
            String name = dish == null ? e.getKey() : dish.name;
            if (found == null) {
                throw ApiError.field(409, name + " is not on the " + period.name + " menu of " + date.format(YMD),
                        "orderItems");
            }
            int quantity = e.getValue();
            if (!seeding) {
                if (found.maximumAddToCart > 0 && quantity > found.maximumAddToCart) {
                    throw ApiError.field(409, "At most " + found.maximumAddToCart + " of " + name
                            + " can be ordered at once", "orderItems");
                }
                int left = available(hub, date, period, found);
                if (left == 0) {
                    throw ApiError.field(409, name + " is sold out", "orderItems");
                }
                if (quantity > left) {
                    throw ApiError.field(409, "Only " + left + " left of " + name, "orderItems");
                }
            }
            Line line = new Line();
            line.dishId = dish.id;
            line.name = dish.name;
            line.chefId = dish.chefId;
            line.unitPrice = price(found);
            line.quantity = quantity;
            order.lines.add(line);
            subTotal += line.unitPrice * quantity;
        }
        subTotal = round2(subTotal);
        if (!seeding && subTotal < period.minimumOrderAmount) {
            throw ApiError.field(400, "Your order amount should be at least Rs. " + (int) period.minimumOrderAmount,
                    "orderItems");
        }
        double deliveryCharge = subTotal < period.freeDeliveryAbove ? period.deliveryCharge : 0;
        double credits = body.optDouble("numberOfCredits", 0);
        if (Double.isNaN(credits)) {
            credits = 0;
        }
        if (credits < 0) {
            throw ApiError.field(400, "numberOfCredits must not be negative", "numberOfCredits");
        }
        if (!seeding && credits > 0) {
            double have = user.totalCredits + user.transactionalCredits;
            double limit = wallet.optDouble("creditApplyLimit", 0);
            if ("PERCENTAGE".equalsIgnoreCase(wallet.optString("creditApplyLimitType"))) {
                limit = round2(subTotal * limit / 100);
            }
            if (credits > have + 0.001) {
                throw ApiError.field(400, "Only " + (int) have + " credits are available", "numberOfCredits");
            }
            if (credits > limit + 0.001) {
                throw ApiError.field(400, "At most " + limit + " credits can be used on this order", "numberOfCredits");
            }
            if (credits > subTotal) {
                throw ApiError.field(400, "Credits cannot exceed the order subtotal", "numberOfCredits");
            }
        }
        double total = round2(subTotal - credits + deliveryCharge);
        boolean online = !isCash(paymentMethod);
        String txnId = str(body, "txnId");
        if (online && !seeding) {
            if (txnId == null || txnId.trim().isEmpty()) {
                throw ApiError.field(400, "txnId is required for an online payment", "txnId");
            }
            Payment payment = payments.get(txnId);
            if (payment == null || !payment.paid) {
                throw new ApiError(402, o("message", "Payment not received for transaction " + txnId,
                        "field", "txnId", "errors", arr(o("message", "Payment not received", "field", "txnId"))));
            }
        }

        // Accepted: take the stock and the credits, remember the address.
        for (Line line : order.lines) {
            sold.merge(stockKey(hub.id, date, period.key, line.dishId), line.quantity, Integer::sum);
        }
        if (!seeding) {
            // promotional credits go first, then transactional (refund) credits
            double fromPromotional = Math.min(credits, user.totalCredits);
            user.totalCredits = round2(user.totalCredits - fromPromotional);
            user.transactionalCredits = round2(Math.max(0, user.transactionalCredits - (credits - fromPromotional)));
        }
        boolean known = false;
        for (Address existing : user.addresses) {
            if (existing.fullAddress.equalsIgnoreCase(address.fullAddress.trim())
                    && existing.locality.equals(address.locality)) {
                known = true;
            }
        }
        if (!known) {
            address.fullAddress = address.fullAddress.trim();
            user.addresses.add(address);
        }
        order.id = "ord" + (nextOrder++);
        order.identifier = String.valueOf(nextIdentifier++);
        order.customerId = user.id;
        order.hubId = hub.id;
        order.date = date;
        order.periodKey = period.key;
        order.slotId = slot.id;
        order.address = address;
        order.paymentMethod = paymentMethod.trim();
        order.txnId = txnId;
        order.subTotal = subTotal;
        order.deliveryCharge = deliveryCharge;
        order.credits = credits;
        order.total = total;
        order.status = "PENDING";
        order.placedAt = now();
        orders.put(order.id, order);
        return order;
    }

    /**
     * A refused POST order that was paid online: the paid amount goes back to the customer's
     * wallet (transactional credits), and the refusal says "refunded": true.
     */
    ApiError refundRefused(JSONObject body, ApiError refusal) {
        String txnId = str(body, "txnId");
        Payment payment = txnId == null ? null : payments.get(txnId);
        User user = users.get(ref(body, "customer"));
        if (payment == null || !payment.paid || user == null) {
            return refusal;
        }
        double amount;
        try {
            amount = Double.parseDouble(payment.amount == null ? "" : payment.amount.trim());
        } catch (NumberFormatException e) {
            return refusal;
        }
        user.transactionalCredits = round2(user.transactionalCredits + amount);
        try {
            refusal.body.put("refunded", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return refusal;
    }

    Slot slot(String id) {
        for (Period p : periods) {
            for (Slot s : p.slots) {
                if (s.id.equals(id)) {
                    return s;
                }
            }
        }
        return null;
    }

    /** The app's DeliverySlot.getFormattedTimeSlotText, e.g. 13:00-14:00 gives "1-2PM". */
    static String slotText(Slot s) {
        return hourText(s.beginHour) + minuteText(s.beginMinute)
                + ((s.beginHour < 12) == (s.endHour < 12) ? "" : (s.beginHour < 12 ? "AM" : "PM"))
                + "-" + hourText(s.endHour) + minuteText(s.endMinute) + (s.endHour < 12 ? "AM" : "PM");
    }

    private static String hourText(int h) {
        return String.valueOf(h > 12 ? h - 12 : h == 0 ? 12 : h);
    }

    private static String minuteText(int m) {
        return m == 0 ? "" : m < 10 ? ":0" + m : ":" + m;
    }

    boolean rated(Order order) {
        for (Rating r : ratings) {
            if (order.id.equals(r.orderId)) {
                return true;
            }
        }
        return false;
    }

    JSONObject orderJson(Order order) {
        JSONArray lines = new JSONArray();
        for (Line line : order.lines) {
            lines.put(o("dish", line.name, "dishId", line.dishId, "finalPrice", line.unitPrice,
                    "quantity", line.quantity));
        }
        Slot slot = slot(order.slotId);
        return o("id", order.id, "identifier", order.identifier,
                "placedAt", order.placedAt.format(DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.ENGLISH)),
                "orderDate", order.date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                "periodOfDay", order.periodKey, "status", order.status, "rated", rated(order),
                "customer", o("id", order.customerId, "class", "in.melvarel.User"),
                "hub", o("id", order.hubId, "class", "in.melvarel.Hub"),
                "deliveryAddress", addressJson(order.address),
                "deliveryTimeSlot", slotJson(slot), "deliveryTimeSlotFormatted", slotText(slot),
                "paymentMethod", order.paymentMethod, "txnId", order.txnId,
                "deliveryCharge", order.deliveryCharge, "promoCode", order.promoCode, "promoDiscount", 0,
                "numberOfCredits", order.credits, "subTotal", order.subTotal, "totalAmount", order.total,
                "orderItems", lines);
    }

    JSONArray ordersOf(String userId) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.customerId.equals(userId)) {
                list.add(order);
            }
        }
        Collections.sort(list, (a, b) -> b.placedAt.compareTo(a.placedAt));
        JSONArray array = new JSONArray();
        for (Order order : list) {
            array.put(orderJson(order));
        }
        return array;
    }

    Order order(String id) {
        Order order = id == null ? null : orders.get(id);
        if (order == null) {
            throw new ApiError(404, "Unknown order " + id);
        }
        return order;
    }

    JSONObject orderStatus(String id) {
        Order order = order(id);
        return o("id", order.id, "identifier", order.identifier, "status", order.status, "rated", rated(order));
    }

    JSONObject sendInvoice(String email, String identifier) {
        if (email == null || !email.contains("@")) {
            throw ApiError.field(400, "email is required", "email");
        }
        Order order = null;
        for (Order o : orders.values()) {
            if (o.identifier.equals(identifier)) {
                order = o;
            }
        }
        if (order == null) {
            throw new ApiError(404, "Unknown order " + identifier);
        }
        StringBuilder text = new StringBuilder("Order #" + order.identifier + " for "
                + order.date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " (" + order.periodKey.replace('_', ' ') + ")\n");
        for (Line line : order.lines) {
            text.append(line.quantity).append(" x ").append(line.name).append(" @ Rs. ").append(line.unitPrice).append('\n');
        }
        text.append("Subtotal: Rs. ").append(order.subTotal).append('\n')
                .append("Credits: -Rs. ").append(order.credits).append('\n')
                .append("Delivery: Rs. ").append(order.deliveryCharge).append('\n')
                .append("Total: Rs. ").append(order.total).append(" (").append(order.paymentMethod).append(")\n");
        send("invoice", email.trim(), text.toString(), order.identifier);
        return o("status", true, "message", "Invoice sent to " + email.trim());
    }

    // ---- ratings ------------------------------------------------------------------------------

    JSONArray ratingsFor(String orderId) {
        Order order = order(orderId);
        JSONArray list = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (Line line : order.lines) {
            if (!seen.add(line.dishId)) {
                continue;
            }
            Dish dish = dishes.get(line.dishId);
            Chef chef = chefs.get(dish.chefId);
            Rating existing = ratingOf(order.id, dish.id);
            list.put(o("id", existing == null ? null : existing.id,
                    "dish", o("id", dish.id, "name", dish.name, "price", line.unitPrice, "image", densityImages(dish.image)),
                    "chef", o("id", chef.id, "name", chef.name, "image", densityImages(chef.image), "isChef", chef.isChef),
                    "order", o("id", order.id), "rating", existing == null ? 0 : existing.rating,
                    "review", existing == null ? null : existing.review));
        }
        return list;
    }

    Rating ratingOf(String orderId, String dishId) {
        for (Rating r : ratings) {
            if (orderId.equals(r.orderId) && dishId.equals(r.dishId)) {
                return r;
            }
        }
        return null;
    }

    JSONObject postRating(JSONObject body) {
        double value = body.optDouble("rating", Double.NaN);
        if (Double.isNaN(value) || value <= 0 || value > 5) {
            throw ApiError.field(400, "rating must be above 0 and at most 5", "rating");
        }
        Rating rating;
        String id = str(body, "id");
        if (id != null) {
            rating = null;
            for (Rating r : ratings) {
                if (r.id.equals(id)) {
                    rating = r;
                }
            }
            if (rating == null) {
                throw new ApiError(404, "Unknown rating " + id);
            }
        } else {
            Order order = order(ref(body, "order"));
            Dish dish = dish(ref(body, "dish"));
            String customerId = ref(body, "customer");
            if (customerId != null && !customerId.equals(order.customerId)) {
                throw ApiError.field(403, "Order " + order.identifier + " is not this customer's", "customer");
            }
            boolean inOrder = false;
            for (Line line : order.lines) {
                inOrder |= line.dishId.equals(dish.id);
            }
            if (!inOrder) {
                throw ApiError.field(400, dish.name + " is not part of order " + order.identifier, "dish");
            }
            if (!order.status.equals("DELIVERED")) {
                throw ApiError.field(409, "Only delivered orders can be rated", "order");
            }
            rating = ratingOf(order.id, dish.id);
            if (rating == null) {
                User user = users.get(order.customerId);
                rating = new Rating();
                rating.id = "r" + (nextRating++);
                rating.dishId = dish.id;
                rating.chefId = dish.chefId;
                rating.orderId = order.id;
                rating.customerId = user.id;
                rating.customerName = user.firstName + (user.lastName == null ? "" : " " + user.lastName.charAt(0) + ".");
                ratings.add(rating);
            }
        }
        rating.rating = value;
        if (body.has("review")) {
            String review = str(body, "review");
            rating.review = review == null || review.trim().isEmpty() ? null : review.trim();
        }
        rating.date = today();
        return o("id", rating.id, "rating", rating.rating, "review", rating.review,
                "dish", o("id", rating.dishId), "order", o("id", rating.orderId));
    }

    // ---- notices, large orders ------------------------------------------------------------

    JSONArray notifications(String date, String hubId, String userId) {
        LocalDate until = parseYmd(date);
        if (until == null) {
            until = today();
        }
        List<Notice> list = new ArrayList<>();
        for (Notice n : notices) {
            boolean mine = n.hubId != null ? n.hubId.equals(hubId) : n.userId != null && n.userId.equals(userId);
            if (mine && !n.date.isAfter(until)) {
                list.add(n);
            }
        }
        Collections.sort(list, (a, b) -> b.date.compareTo(a.date));
        JSONArray array = new JSONArray();
        for (Notice n : list) {
            array.put(o("pushText", n.text, "pushDate", n.date.format(YMD)));
        }
        return array;
    }

    JSONObject largeOrder(JSONObject body) {
        for (String f : new String[]{"customerName", "customerEmail", "customerPhoneNumber", "requirements"}) {
            if (str(body, f) == null || str(body, f).trim().isEmpty()) {
                throw ApiError.field(400, f + " is required", f);
            }
        }
        String id = "lo" + (nextMisc++);
        JSONObject enquiry = o("id", id, "customerName", str(body, "customerName"),
                "customerEmail", str(body, "customerEmail"), "customerPhoneNumber", str(body, "customerPhoneNumber"),
                "requirements", str(body, "requirements"), "status", "received");
        largeOrders.add(enquiry);
        send("large-order", largeOrderEmail, str(body, "requirements") + "\nContact: " + str(body, "customerPhoneNumber") + ", "
                + str(body, "customerEmail"), id);
        return enquiry;
    }

    // ---- gateway ------------------------------------------------------------------------------

    /** A payment form posted to a gateway page: recorded, and the URL it ends on. */
    String pay(String gateway, Map<String, String> form) {
        String txnId = form.get("txnid");
        if (txnId == null) {
            txnId = form.get("orderid");
        }
        if (txnId == null) {
            txnId = form.get("txnId");
        }
        Payment payment = new Payment();
        payment.txnId = txnId;
        payment.gateway = gateway;
        payment.email = form.get("email");
        payment.amount = form.get("amount");
        // Whether a payment counts as paid comes only from the gatewayPaid flag and a non-empty
        // txnid: no card is charged and the amount is not checked, unlike a real PayU payment,
        // which succeeds or fails on the payment itself.
        payment.paid = gatewayPaid && txnId != null && !txnId.isEmpty();
        if (txnId != null) {
            payments.put(txnId, payment);
        }
        return baseUrl + "gateway/" + (payment.paid ? "paymentSuccess" : "paymentFailure")
                + "?gateway=" + enc(gateway) + "&txnid=" + enc(txnId);
    }

    /** PayU's merchant postservice: get_user_cards and delete_user_card, keyed by e-mail. */
    JSONObject cardService(Map<String, String> form) {
        String command = form.get("command");
        String var1 = form.get("var1");
        String email = var1 == null ? "" : var1.substring(var1.indexOf(':') + 1).trim().toLowerCase(Locale.ROOT);
        Map<String, JSONObject> cards = savedCards.computeIfAbsent(email, e -> new LinkedHashMap<>());
        if ("get_user_cards".equals(command)) {
            JSONObject userCards = new JSONObject();
            for (Map.Entry<String, JSONObject> e : cards.entrySet()) {
                try {
                    userCards.put(e.getKey(), e.getValue());
                } catch (JSONException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            return cards.isEmpty()
                    ? o("status", 0, "msg", "Card not found.", "user_cards", userCards)
                    : o("status", 1, "msg", cards.size() + " cards found", "user_cards", userCards);
        }
        if ("delete_user_card".equals(command)) {
            String token = form.get("var2");
            if (token != null && cards.remove(token) != null) {
                return o("status", 1, "msg", "Card deleted successfully.");
            }
            return o("status", 0, "msg", "Card not found.");
        }
        return o("status", 0, "msg", "Unknown command " + command);
    }

    void addSavedCard(String email, String token, String cardNo, String brand, String mode) {
        savedCards.computeIfAbsent(email.trim().toLowerCase(Locale.ROOT), e -> new LinkedHashMap<>())
                .put(token, o("card_token", token, "card_no", cardNo, "card_brand", brand, "card_mode", mode,
                        "card_name", brand + " " + mode));
    }

    void setInterstitial(String hubId, JSONObject notice) {
        hub(hubId).notice = notice;
    }
}
