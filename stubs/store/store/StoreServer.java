/*
 * Stands in for the shop's WordPress/WooCommerce server: the WooCommerce REST API v2
 * (/wp-json/wc/v2/...), the JSON API user plugin (/api/...), the shop's own endpoints
 * (appsettings, slides, contacts) and its uploaded images (/images/...). It works on its own
 * data, a fresh copy of stubs/store/seed.json on every start, kept in the public fields below.
 */
package store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One live server holds a whole shop as Gson trees. handle decodes each request, route dispatches
 * on method and path shape, and the handlers read and change the public fields in place, so tests
 * can edit the data and see the effect in the next response.
 */
public class StoreServer {
    /**
     * Path prefix of the WooCommerce routes. route strips it, and handle uses it to decide which
     * POSTs answer 201.
     */
    private static final String WC = "/wp-json/wc/v2/";
    /**
     * No zone and no fraction of a second. now() and appsettings write this form, and usable()
     * parses coupon expiry dates with it, so an expiry in any other form makes the request fail
     * with 500.
     */
    private static final DateTimeFormatter WP_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * The server start() last created; the next start() stops it first.
     */
    private static StoreServer current;

    /**
     * Base URL ending in a slash; absolute() appends relative paths to it after dropping their
     * leading slash.
     */
    public final String url;
    /**
     * These fields point into the parsed seed object, so a test's edit shows in the next response
     * with no reload.
     */
    public final JsonObject settings, slides;
    public final JsonArray categories, tags, brands, products, coupons, customers, logins, orders;
    /** Order id (as a string) -> that order's notes. */
    public final JsonObject notes = new JsonObject();
    /** Auth cookie -> user id, for every cookie issued by sign-in or register. */
    public final JsonObject cookies = new JsonObject();
    /**
     * contacts collects every POST contacts body. nonces keeps every nonce get_nonce issued;
     * register only checks that a nonce is in this list, and nothing removes one.
     */
    public final JsonArray contacts = new JsonArray(), nonces = new JsonArray();

    private final HttpServer http;
    /**
     * The cached pool runs requests concurrently; route itself is serialized by the lock in
     * handle.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Image ids count across all products in seed order, starting at 1.
     */
    private long nextNoteId = 1, nextImageId = 1;

    /** Stops the server started before, loads a fresh seed and listens on a free local port. */
    public static synchronized StoreServer start() {
        // Stopping the old server closes its port and ends its threads before a fresh one loads
        // the seed again.
        if (current != null)
            current.stop();
        try {
            current = new StoreServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Publishes the base URL for code in the same JVM that reads the store.url property.
        System.setProperty("store.url", current.url);
        return current;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private StoreServer() throws IOException {
        // The seed path is relative to the working directory, and the file is reread on each start
        // so changes made through a previous server never carry over.
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/store/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // Port 0 lets the system pick a free port. The server listens on loopback only, and the
        // real port is read back to build the URL.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        settings = seed.getAsJsonObject("settings");
        slides = seed.getAsJsonObject("slides");
        categories = seed.getAsJsonArray("categories");
        tags = seed.getAsJsonArray("tags");
        brands = seed.getAsJsonArray("brands");
        products = seed.getAsJsonArray("products");
        coupons = seed.getAsJsonArray("coupons");
        customers = seed.getAsJsonArray("customers");
        logins = seed.getAsJsonArray("logins");
        orders = seed.getAsJsonArray("orders");
        // Products are completed before the server starts, so even the first response already has
        // the derived fields.
        for (JsonElement p : products)
            completeProduct(p.getAsJsonObject());
        for (Map.Entry<String, JsonElement> tab : slides.entrySet())
            for (JsonElement s : tab.getValue().getAsJsonArray())
                s.getAsJsonObject().addProperty("image_url", absolute(str(s, "image_url")));
        // One context on "/" receives every path; handle and route do all dispatching.
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Fills what WooCommerce derives itself: permalink, image and term objects, meta ids, empty lists. */
    private void completeProduct(JsonObject p) {
        p.addProperty("permalink", "https://shop.example/product/" + str(p, "slug") + "/");
        p.addProperty("status", "publish");
        for (String key : new String[]{"description", "regular_price", "app_cost_off_title"})
            if (!p.has(key)) p.addProperty(key, "");
        if (!p.has("featured")) p.addProperty("featured", false);
        if (!p.has("app_cost_off")) p.addProperty("app_cost_off", 0);
        for (String key : new String[]{"images", "categories", "tags", "attributes", "variations", "related_ids", "meta_data"})
            if (!p.has(key)) p.add(key, new JsonArray());
        JsonArray images = new JsonArray();
        for (JsonElement src : p.getAsJsonArray("images")) {
            JsonObject image = new JsonObject();
            image.addProperty("id", nextImageId++);
            image.addProperty("src", absolute(src.getAsString()));
            image.addProperty("position", images.size());
            images.add(image);
        }
        p.add("images", images);
        // Every category and tag id in a product must exist in the seed lists. Otherwise find
        // returns null and the constructor fails with a NullPointerException.
        p.add("categories", terms(p.getAsJsonArray("categories"), categories));
        p.add("tags", terms(p.getAsJsonArray("tags"), tags));
        long metaId = p.get("id").getAsLong() * 100;
        for (JsonElement meta : p.getAsJsonArray("meta_data"))
            meta.getAsJsonObject().addProperty("id", ++metaId);
    }

    private static JsonArray terms(JsonArray ids, JsonArray all) {
        JsonArray result = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject term = find(all, id.getAsLong()), ref = new JsonObject();
            ref.add("id", term.get("id"));
            ref.add("name", term.get("name"));
            ref.add("slug", term.get("slug"));
            result.add(ref);
        }
        return result;
    }

    /**
     * Only paths starting with "/" are treated as this server's; full URLs come back unchanged.
     */
    private String absolute(String path) {
        return path.startsWith("/") ? url + path.substring(1) : path;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        try {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            // The user plugin reads form fields and query arguments alike.
            if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                query.putAll(parseQuery(text));
                text = "";
            }
            // An empty body becomes an empty object, so handlers can call getAsJsonObject.
            // Non-form text that is not valid JSON throws here and answers 500.
            JsonElement body = text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text);
            if (path.startsWith("/images/") && method.equals("GET")) {
                // Drops "/images/"; the rest of the path only seeds the color.
                out = placeholderPng(path.substring(8));
                type = "image/png";
            } else {
                // Trailing slashes are dropped, so "products/" and "products" reach the same case.
                path = path.replaceAll("/+$", "");
                // Every read and change of the shop data runs under this lock; images are served
                // outside it because they touch no state.
                synchronized (this) {
                    out = route(method, path, query, body).toString().getBytes(StandardCharsets.UTF_8);
                }
                // WooCommerce creation answers 201. POST contacts keeps 200, and /api routes never
                // match the prefix, so they answer 200 as well.
                if (method.equals("POST") && path.startsWith(WC) && !path.endsWith("/contacts"))
                    status = 201;
            }
        } catch (Fail f) {
            status = f.status;
            out = f.json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = error("internal_error", String.valueOf(e), 500).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JsonElement route(String method, String path, Map<String, String> q, JsonElement body) {
        // The user plugin is matched on path alone; the HTTP method is ignored there.
        if (path.startsWith("/api/"))
            return userApi(path.substring(5), q);
        if (!path.startsWith(WC))
            throw new Fail(404, "rest_no_route", "No route was found matching the URL and request method");
        String rest = path.substring(WC.length());
        // The id is the first all-digit segment. For example, "orders/15/notes" gives 15 and
        // "products/attributes/2/terms" gives 2.
        long id = -1;
        for (String segment : rest.split("/"))
            if (id < 0 && segment.matches("\\d+"))
                id = Long.parseLong(segment);
        // Each all-digit segment becomes "#" while keeping its leading slash through $1, so "POST
        // orders/15/notes" matches "POST orders/#/notes".
        switch (method + " " + rest.replaceAll("(^|/)\\d+(?=/|$)", "$1#")) {
            case "GET products":
                return listProducts(q);
            case "GET products/#":
                return require(products, id, "woocommerce_rest_product_invalid_id");
            case "GET products/attributes/#/terms":
                // Only attribute 2 has terms, and they are the brands. They are filtered by a
                // case-insensitive substring of search, and a missing search matches all of them.
                if (id != 2)
                    throw new Fail(404, "woocommerce_rest_taxonomy_invalid", "Resource does not exist.");
                List<JsonElement> found = new ArrayList<>();
                for (JsonElement brand : brands)
                    if (str(brand, "name").toLowerCase().contains(q.getOrDefault("search", "").toLowerCase()))
                        found.add(brand);
                return page(found, q);
            case "GET customers/#":
                return require(customers, id, "woocommerce_rest_invalid_id");
            case "PUT customers/#":
                JsonObject customer = require(customers, id, "woocommerce_rest_invalid_id");
                // The customer is merged in place and keeps its id.
                merge(customer, body.getAsJsonObject(), "id");
                return customer;
            case "POST orders":
                return createOrder(body.getAsJsonObject());
            case "GET orders":
                List<JsonElement> mine = new ArrayList<>();
                for (JsonElement order : orders)
                    if (!q.containsKey("customer") || str(order, "customer_id").equals(q.get("customer")))
                        mine.add(order);
                mine.sort((a, b) -> Long.compare(b.getAsJsonObject().get("id").getAsLong(), a.getAsJsonObject().get("id").getAsLong()));
                return page(mine, q);
            case "PUT orders/#":
                JsonObject order = require(orders, id, "woocommerce_rest_shop_order_invalid_id");
                // id, total and set_paid are never copied from the body. set_paid takes effect
                // only through markPaid, which does nothing once date_paid is set.
                merge(order, body.getAsJsonObject(), "id", "total", "set_paid");
                markPaid(order, body.getAsJsonObject());
                return order;
            case "POST orders/#/notes":
                require(orders, id, "woocommerce_rest_shop_order_invalid_id");
                JsonObject note = new JsonObject();
                note.addProperty("id", nextNoteId++);
                note.addProperty("note", str(body, "note"));
                // customer_note is true only when the body sends true.
                note.addProperty("customer_note", body.getAsJsonObject().has("customer_note") && body.getAsJsonObject().get("customer_note").getAsBoolean());
                note.addProperty("date_created", now());
                // Notes are kept per order id as a string key, and the list is created on the
                // first note.
                if (!notes.has(String.valueOf(id)))
                    notes.add(String.valueOf(id), new JsonArray());
                notes.getAsJsonArray(String.valueOf(id)).add(note);
                return note;
            case "GET coupons":
                List<JsonElement> matching = new ArrayList<>();
                for (JsonElement coupon : coupons)
                    if (!q.containsKey("code") || str(coupon, "code").equalsIgnoreCase(q.get("code")))
                        matching.add(coupon);
                return page(matching, q);
            case "GET appsettings":
                // The copy keeps onlineTime out of the shared settings. onlineTime is UTC in
                // WP_DATE form with a literal Z appended.
                JsonObject result = settings.deepCopy();
                result.addProperty("onlineTime", LocalDateTime.now(ZoneOffset.UTC).format(WP_DATE) + "Z");
                // The settings may stand in their own lists (null when the store sends none).
                if (!result.has("categories")) result.add("categories", categories);
                if (!result.has("brands")) result.add("brands", brands);
                return result;
            case "GET slides":
                // A missing or unknown name gives an empty array rather than 404.
                return slides.has(q.getOrDefault("name", "")) ? slides.get(q.get("name")) : new JsonArray();
            case "POST contacts":
                contacts.add(body);
                return status("ok");
        }
        // Any method and path shape not matched above ends here.
        throw new Fail(404, "rest_no_route", "No route was found matching the URL and request method");
    }

    // ---- products ----

    private JsonArray listProducts(Map<String, String> q) {
        Set<Long> inCategories = q.containsKey("category") ? withDescendants(q.get("category")) : null;
        List<JsonElement> found = new ArrayList<>();
        for (JsonElement e : products) {
            JsonObject p = e.getAsJsonObject();
            if (inCategories != null && !anyId(p.getAsJsonArray("categories"), inCategories)) continue;
            if (q.containsKey("tag") && !anyId(p.getAsJsonArray("tags"), ids(q.get("tag")))) continue;
            // featured is true only for "true", "1" or "yes"; any other value, "0" included,
            // selects products that are not featured.
            if (q.containsKey("featured") && p.get("featured").getAsBoolean() != q.get("featured").matches("true|1|yes")) continue;
            if (q.containsKey("search") && !str(p, "name").toLowerCase().contains(q.get("search").toLowerCase())) continue;
            if (q.containsKey("slug") && !str(p, "slug").equals(q.get("slug"))) continue;
            if (q.containsKey("attribute") && !hasTerm(p, q.get("attribute"), q.get("attribute_term"))) continue;
            found.add(p);
        }
        // Newest first, WooCommerce's default order; ids grow with creation time here.
        found.sort((a, b) -> Long.compare(b.getAsJsonObject().get("id").getAsLong(), a.getAsJsonObject().get("id").getAsLong()));
        return page(found, q);
    }

    /** The given categories and all categories below them, as WooCommerce's category filter includes children. */
    private Set<Long> withDescendants(String list) {
        Set<Long> set = ids(list);
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JsonElement c : categories)
                if (set.contains(c.getAsJsonObject().get("parent").getAsLong()))
                    grew |= set.add(c.getAsJsonObject().get("id").getAsLong());
        }
        return set;
    }

    /** Only the brand attribute (pa_brand, attribute 2) has global terms: the brands. */
    private boolean hasTerm(JsonObject p, String taxonomy, String termIds) {
        Set<String> names = new HashSet<>();
        if (taxonomy.equals("pa_brand") && termIds != null)
            for (long id : ids(termIds))
                if (find(brands, id) != null)
                    names.add(str(find(brands, id), "name"));
        for (JsonElement a : p.getAsJsonArray("attributes"))
            if (("pa_" + str(a, "name").toLowerCase()).equals(taxonomy))
                for (JsonElement option : a.getAsJsonObject().getAsJsonArray("options"))
                    if (termIds == null || names.contains(option.getAsString()))
                        return true;
        return false;
    }

    // ---- orders ----

    private JsonObject createOrder(JsonObject body) {
        JsonObject order = body.deepCopy();
        // set_paid is not stored on the order; markPaid reads it from the original body at the
        // end.
        order.remove("set_paid");
        long id = 0;
        for (JsonElement o : orders)
            id = Math.max(id, o.getAsJsonObject().get("id").getAsLong());
        order.addProperty("id", id + 1);
        if (!order.has("status")) order.addProperty("status", "pending");
        if (!order.has("customer_id")) order.addProperty("customer_id", 0);
        order.addProperty("date_created", now());
        if (!order.has("line_items")) order.add("line_items", new JsonArray());
        double sum = 0, discount = 0;
        for (JsonElement e : order.getAsJsonArray("line_items")) {
            JsonObject item = e.getAsJsonObject();
            long productId = item.has("product_id") ? item.get("product_id").getAsLong() : 0;
            JsonObject product = find(products, productId);
            // A missing or unknown product throws before orders.add, so a rejected order is never
            // kept.
            if (product == null)
                throw new Fail(400, "woocommerce_rest_invalid_product_id", "Product ID " + productId + " is invalid.");
            int quantity = item.has("quantity") ? item.get("quantity").getAsInt() : 1;
            double price = Double.parseDouble(str(product, "price")) * (100 - product.get("app_cost_off").getAsInt()) / 100;
            item.addProperty("name", str(product, "name"));
            item.addProperty("quantity", quantity);
            // Line amounts are rounded while the sum is not, so the total can differ from the sum
            // of line totals by rounding.
            item.addProperty("price", whole(price));
            item.addProperty("subtotal", whole(price * quantity));
            item.addProperty("total", whole(price * quantity));
            sum += price * quantity;
        }
        if (order.has("coupon_lines"))
            for (JsonElement line : order.getAsJsonArray("coupon_lines")) {
                JsonObject coupon = null;
                for (JsonElement c : coupons)
                    if (str(c, "code").equalsIgnoreCase(str(line, "code")))
                        coupon = c.getAsJsonObject();
                double off = 0;
                // An unknown or unusable coupon still gets its line, with discount "0"; discount
                // types other than percent and fixed_cart also give 0.
                if (coupon != null && usable(coupon)) {
                    double amount = Double.parseDouble(str(coupon, "amount"));
                    if (str(coupon, "discount_type").equals("percent"))
                        off = (sum - discount) * amount / 100;
                    else if (str(coupon, "discount_type").equals("fixed_cart"))
                        off = Math.min(amount, sum - discount);
                }
                line.getAsJsonObject().addProperty("discount", whole(off));
                discount += off;
            }
        order.addProperty("discount_total", whole(discount));
        order.addProperty("total", whole(sum - discount));
        markPaid(order, body);
        orders.add(order);
        return order;
    }

    /**
     * An expiry must be strictly after the current UTC time, and an empty expiry never expires. A
     * missing, null or 0 usage_limit means no limit; otherwise usage_count must be below it.
     */
    private static boolean usable(JsonObject coupon) {
        String expires = str(coupon, "date_expires_gmt");
        if (!expires.isEmpty() && !LocalDateTime.parse(expires, WP_DATE).isAfter(LocalDateTime.now(ZoneOffset.UTC)))
            return false;
        int limit = coupon.has("usage_limit") && !coupon.get("usage_limit").isJsonNull() ? coupon.get("usage_limit").getAsInt() : 0;
        return limit == 0 || coupon.get("usage_count").getAsInt() < limit;
    }

    /** set_paid true completes the payment: the order goes to processing and its coupons count one use. */
    private void markPaid(JsonObject order, JsonObject body) {
        if (!body.has("set_paid") || !body.get("set_paid").getAsBoolean() || order.has("date_paid"))
            return;
        order.addProperty("status", "processing");
        order.addProperty("date_paid", now());
        if (order.has("coupon_lines"))
            for (JsonElement line : order.getAsJsonArray("coupon_lines"))
                for (JsonElement c : coupons)
                    if (str(c, "code").equalsIgnoreCase(str(line, "code"))) {
                        JsonObject coupon = c.getAsJsonObject();
                        coupon.addProperty("usage_count", coupon.get("usage_count").getAsInt() + 1);
                        coupon.getAsJsonArray("used_by").add(str(order, "customer_id"));
                    }
    }

    // ---- JSON API user plugin ----

    private JsonObject userApi(String method, Map<String, String> q) {
        switch (method.replaceAll("/+$", "")) {
            case "get_nonce":
                // A nonce is issued only for controller=user and method=register.
                if (!"user".equals(q.get("controller")) || !"register".equals(q.get("method")))
                    return failure("Include 'controller' and 'method' vars in your request.");
                // The nonce is the first 10 hex characters of a random UUID.
                String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                nonces.add(nonce);
                JsonObject answer = status("ok");
                answer.addProperty("controller", "user");
                answer.addProperty("method", "register");
                answer.addProperty("nonce", nonce);
                return answer;
            case "user/register":
                // JsonPrimitive equality compares the string value, so any nonce issued earlier
                // matches.
                if (!nonces.contains(new JsonPrimitive(q.getOrDefault("nonce", ""))))
                    return failure("Invalid access, unverifiable 'nonce' value. Use the 'get_nonce' Core API method.");
                // Both checks run for each login in turn, so the first conflicting login decides
                // which message is sent.
                for (JsonElement login : logins) {
                    if (str(login, "username").equalsIgnoreCase(q.getOrDefault("username", "")))
                        return failure("Username already exists.");
                    if (str(login, "email").equalsIgnoreCase(q.getOrDefault("email", "")))
                        return failure("E-mail address is already in use.");
                }
                // The new id is the largest customer id plus 1. The login row below uses the same
                // id as user_id, which ties sign-in to the customer.
                long id = 0;
                for (JsonElement c : customers)
                    id = Math.max(id, c.getAsJsonObject().get("id").getAsLong());
                id++;
                JsonObject customer = new JsonObject();
                customer.addProperty("id", id);
                customer.addProperty("username", q.get("username"));
                customer.addProperty("email", q.get("email"));
                customer.addProperty("first_name", q.getOrDefault("display_name", ""));
                customer.addProperty("last_name", "");
                // WooCommerce gives a new customer every address field, empty.
                JsonObject billing = new JsonObject(), shipping = new JsonObject();
                for (String key : new String[]{"first_name", "last_name", "company", "address_1", "address_2", "city", "state", "postcode", "country"}) {
                    billing.addProperty(key, "");
                    shipping.addProperty(key, "");
                }
                billing.addProperty("email", "");
                billing.addProperty("phone", "");
                customer.add("billing", billing);
                customer.add("shipping", shipping);
                customer.add("meta_data", new JsonArray());
                customers.add(customer);
                JsonObject login = new JsonObject();
                login.addProperty("user_id", id);
                login.addProperty("username", q.get("username"));
                login.addProperty("email", q.get("email"));
                login.addProperty("password", q.get("user_pass"));
                logins.add(login);
                JsonObject registered = status("ok");
                registered.addProperty("cookie", issueCookie(login));
                registered.addProperty("user_id", id);
                return registered;
            // The username must match exactly, while the email matches without regard to case; the
            // password must be equal. A missing password is null and never equals a stored one.
            case "user/generate_auth_cookie":
                for (JsonElement e : logins) {
                    JsonObject l = e.getAsJsonObject();
                    String user = q.getOrDefault("username", "");
                    if ((str(l, "username").equals(user) || str(l, "email").equalsIgnoreCase(user)) && str(l, "password").equals(q.get("password"))) {
                        JsonObject signedIn = status("ok");
                        signedIn.addProperty("cookie", issueCookie(l));
                        JsonObject u = new JsonObject();
                        u.add("id", l.get("user_id"));
                        u.add("username", l.get("username"));
                        u.add("email", l.get("email"));
                        signedIn.add("user", u);
                        return signedIn;
                    }
                }
                return failure("Invalid username and/or password.");
            case "user/validate_auth_cookie":
                JsonObject validation = status("ok");
                // True only for cookies issued by this server instance; the expiry inside the
                // cookie is not checked.
                validation.addProperty("valid", cookies.has(q.getOrDefault("cookie", "")));
                return validation;
        }
        throw new Fail(404, failure("Unknown method '" + method + "'."));
    }

    private String issueCookie(JsonObject login) {
        // The form is username|expiry|random hex, where expiry is the current time in seconds plus
        // 1209600 (14 days). For example, 1000 becomes 1210600.
        String cookie = str(login, "username") + "|" + (System.currentTimeMillis() / 1000 + 1209600) + "|" + UUID.randomUUID().toString().replace("-", "");
        cookies.add(cookie, login.get("user_id"));
        return cookie;
    }

    // ---- helpers ----

    private static byte[] placeholderPng(String name) throws IOException {
        // A 60×90 PNG filled with one color.
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        // OR with 0x808080 keeps each channel between 128 and 255. The low seven bits of each byte
        // of the name's hash vary the color, so the same name always gets the same color.
        g.setColor(new Color(0x808080 | (name.hashCode() & 0x7f7f7f)));
        g.fillRect(0, 0, 60, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Merges the body's fields into the target (objects field by field), except the read-only keys. */
    private static void merge(JsonObject target, JsonObject body, String... readOnly) {
        outer:
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            for (String key : readOnly)
                if (key.equals(e.getKey())) continue outer;
            JsonElement old = target.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject())
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            else
                target.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    private static JsonArray page(List<JsonElement> list, Map<String, String> q) {
        // per_page defaults to 10 and is capped at 100; page defaults to 1. page=3 with
        // per_page=10 gives indexes 20 to 29. page=0 gives nothing, and a value that is not a
        // number throws, which answers 500.
        int perPage = Math.min(100, Integer.parseInt(q.getOrDefault("per_page", "10")));
        int first = (Integer.parseInt(q.getOrDefault("page", "1")) - 1) * perPage;
        JsonArray result = new JsonArray();
        for (int i = Math.max(0, first); i < Math.min(list.size(), first + perPage); i++)
            result.add(list.get(i));
        return result;
    }

    private static JsonObject require(JsonArray list, long id, String code) {
        JsonObject found = find(list, id);
        if (found == null)
            throw new Fail(404, code, "Invalid ID.");
        return found;
    }

    /**
     * A linear search that returns the first match; every element must carry a numeric id.
     */
    private static JsonObject find(JsonArray list, long id) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get("id").getAsLong() == id)
                return e.getAsJsonObject();
        return null;
    }

    private static boolean anyId(JsonArray refs, Set<Long> ids) {
        for (JsonElement ref : refs)
            if (ids.contains(ref.getAsJsonObject().get("id").getAsLong()))
                return true;
        return false;
    }

    /**
     * Parts that are not all digits are skipped, so "12, x,13" gives {12, 13}.
     */
    private static Set<Long> ids(String list) {
        Set<Long> set = new HashSet<>();
        for (String id : list.split(","))
            if (id.trim().matches("\\d+"))
                set.add(Long.parseLong(id.trim()));
        return set;
    }

    private static String str(JsonElement object, String key) {
        JsonElement value = object.getAsJsonObject().get(key);
        // A missing or null value reads as "", which the callers treat as absent.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String whole(double value) {
        // Math.round rounds halves up, so 2.5 becomes "3" and −2.5 becomes "-2".
        return String.valueOf(Math.round(value));
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(WP_DATE);
    }

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject failure(String message) {
        JsonObject o = status("error");
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject error(String code, String message, int status) {
        JsonObject o = new JsonObject(), data = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        data.addProperty("status", status);
        o.add("data", data);
        return o;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without "=", or with an empty name, are skipped. A repeated name keeps its
                // last value, and URLDecoder turns "+" into a space.
                if (eq > 0)
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Unchecked, so it can leave route and any handler to reach handle, which sends its status and
     * JSON unchanged.
     */
    private static class Fail extends RuntimeException {
        final int status;
        final JsonObject json;

        Fail(int status, JsonObject json) {
            this.status = status;
            this.json = json;
        }

        Fail(int status, String code, String message) {
            this(status, error(code, message, status));
        }
    }
}
