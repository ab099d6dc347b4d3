// Backend stand-in: the ride-hailing backend for the provider app, kept in memory (HTTP API, rider side, socket.io chat).
package backend;

import backend.Trip.State;
import backend.Web.Fail;
import backend.Web.Req;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    static final int PAGE = 10;
    /** Service types: id, name, description, base fare, price per km. */
    static final String[][] SERVICES = {
            {"1", "Sedan", "Comfortable car for up to 4 riders", "5.00", "1.50"},
            {"2", "SUV", "Roomy car for up to 6 riders", "8.00", "2.25"},
            {"3", "Mini", "Budget hatchback for up to 3 riders", "3.00", "1.00"}};

    private final Map<String, Map<String, String>> providers = new LinkedHashMap<>();
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final Map<String, String> riders = new LinkedHashMap<>(); // first name -> user id
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, Integer> calls = new LinkedHashMap<>(); // provider API endpoint -> calls
    private int nextProvider = 1, nextTrip = 1, nextUpload = 1;
    private HttpServer http;
    private SocketIOServer io;
    private ExecutorService pool;
    private int socketPort;

    private Backend() {}

    public static Backend start(int httpPort, int socketPort) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        Backend b = new Backend();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        b.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        b.pool = Executors.newFixedThreadPool(8);
        b.http.setExecutor(b.pool);
        b.http.createContext("/", b::handle);
        b.http.start();
        if (socketPort == 0) try (ServerSocket s = new ServerSocket(0, 1, lo)) { socketPort = s.getLocalPort(); }
        b.socketPort = socketPort;
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(socketPort);
        cfg.getSocketConfig().setReuseAddress(true);
        b.io = new SocketIOServer(cfg);
        b.io.addEventListener("join", Object.class, (client, data, ack) -> client.joinRoom(roomOf(data)));
        b.io.addEventListener("message", Object.class, (client, data, ack) -> b.onSocketMessage(client, data));
        try {
            b.io.start();
        } catch (RuntimeException e) {
            b.http.stop(0);
            b.pool.shutdownNow();
            throw e;
        }
        return b;
    }

    public int httpPort() { return http.getAddress().getPort(); }
    public int socketPort() { return socketPort; }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 3000);
        System.out.println("Backend stand-in HTTP:   http://127.0.0.1:" + b.httpPort() + "/  (providerApi/, riderApi/, project/configurations)");
        System.out.println("Backend stand-in socket: http://127.0.0.1:" + b.socketPort() + "  (socket.io: join, message)");
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.replaceAll("^/+", "").split("/", 2);
            String rest = seg.length > 1 ? seg[1] : "";
            if (seg[0].equals("uploads") || seg[0].equals("icons") || seg[0].equals("maps")) {
                byte[] img = image(seg[0], rest);
                if (img == null) Web.sendJson(ex, 404, Web.failure("Not found: " + path, 404));
                else Web.send(ex, 200, rest.endsWith(".jpg") || rest.endsWith(".jpeg") ? "image/jpeg" : "image/png", img);
                return;
            }
            Req r = Web.parse(ex, httpPort());
            JSONObject reply;
            try {
                if (seg[0].equals("providerApi")) reply = providerApi(rest, r);
                else if (seg[0].equals("riderApi")) reply = riderApi(rest, r);
                else if (path.equals("/project/configurations")) reply = Web.ok("Configurations", "data", configurations(r));
                else if (path.equals("/")) reply = status();
                else { Web.sendJson(ex, 404, Web.failure("Unknown endpoint " + path, 404)); return; }
            } catch (Fail f) {
                reply = Web.failure(f.getMessage(), f.code);
            }
            Web.sendJson(ex, 200, reply);
        } catch (Exception e) {
            Web.sendJson(ex, 500, Web.failure("Server error: " + e, 500));
        } finally {
            ex.close();
        }
    }

    private synchronized byte[] image(String kind, String name) {
        if (kind.equals("uploads")) return uploads.get(name);
        if (kind.equals("icons")) return name.matches("[\\w-]+\\.png") ? Web.icon(name) : null;
        Trip t = trips.get(name.replace(".png", ""));
        return t == null ? null : Web.map(t.sLat, t.sLng, t.dLat, t.dLng);
    }

    private synchronized JSONObject status() {
        return Web.ok("Backend stand-in running", "providers", providers.size(), "trips", trips.size(), "socket_port", socketPort);
    }

    private JSONObject configurations(Req r) {
        return Web.obj("currency", Trip.CURRENCY, "tax_percent", (int) (Trip.TAX_RATE * 100), "provider_share_percent",
                (int) (Trip.PROVIDER_SHARE * 100), "request_timeout", Trip.OFFER_SECONDS, "page_size", PAGE,
                "service_types", SERVICES.length, "socket_url", "http://127.0.0.1:" + socketPort, "icons", icons(r.base));
    }

    private static JSONObject icons(String base) {
        return Web.obj("icon_for_user", base + "/icons/user.png", "icon_for_provider", base + "/icons/provider.png",
                "icon_for_destination", base + "/icons/destination.png");
    }

    // ---- provider API ----

    private synchronized JSONObject providerApi(String name, Req r) {
        calls.merge(name, 1, Integer::sum);
        lapseOffers();
        if (name.equals("register")) return register(r);
        if (name.equals("login")) return login(r);
        Map<String, String> p = auth(r);
        String id = p.get("id");
        switch (name) {
            case "profile": return Web.ok("Profile", "data", profile(p));
            case "update_profile": return updateProfile(p, r);
            case "change_password": return changePassword(p, r);
            case "logout": p.put("token", ""); return Web.ok("Logged out successfully");
            case "delete_account": return deleteAccount(p, r);
            case "registeration_process": return registration(p, r);
            case "availablity/update": {
                p.put("is_available", "1".equals(p.get("is_available")) ? "0" : "1");
                String on = p.get("is_available");
                return Web.ok(on.equals("1") ? "You are online now" : "You are offline now", "is_available", on,
                        "data", Web.obj("is_available", on));
            }
            case "location/update": {
                double lat = number(r, "latitude"), lng = number(r, "longitude");
                p.put("latitude", String.valueOf(lat)); p.put("longitude", String.valueOf(lng)); p.put("address", r.get("address"));
                return Web.ok("Location updated", "data", Web.obj("latitude", p.get("latitude"), "longitude", p.get("longitude"), "address", p.get("address")));
            }
            case "services": {
                JSONArray a = new JSONArray();
                for (String[] s : SERVICES)
                    a.put(Web.obj("id", s[0], "name", s[1], "description", s[2], "picture", r.base + "/icons/service-" + s[0] + ".png",
                            "base_fare", s[3], "price_per_km", s[4], "is_selected_service", s[0].equals(p.get("service_type_id")) ? "1" : "0"));
                return Web.ok("Services", "data", a);
            }
            case "services/update": {
                String[] s = service(r.get("service_type_id"));
                if (s == null) throw new Fail("Unknown service type " + r.get("service_type_id"), 103);
                p.put("service_type_id", s[0]);
                return Web.ok("Service changed to " + s[1], "data", Web.obj("service_type_id", s[0], "name", s[1]));
            }
            case "incoming_request": {
                JSONArray a = new JSONArray();
                if ("1".equals(p.get("is_available")))
                    for (Trip t : trips.values()) if (t.state == State.OFFERED && t.providerId.equals(id)) a.put(offer(t, r.base));
                return Web.ok(a.length() == 0 ? "No incoming request" : "Incoming request", "data", a);
            }
            case "requests_accept": {
                Trip t = own(p, r);
                if (t.state != State.OFFERED) throw new Fail("This request is no longer available", 104);
                if (active(id) != null) throw new Fail("Finish your current trip first", 104);
                t.state = State.ACTIVE; t.assigned = true; t.acceptedAt = System.currentTimeMillis();
                t.providerStatus = "1"; t.requestStatus = "2";
                return Web.ok("Request accepted", "request_id", t.id);
            }
            case "requests_reject": {
                Trip t = own(p, r);
                if (t.state != State.OFFERED) throw new Fail("This request is no longer available", 104);
                t.state = State.REJECTED;
                return Web.ok("Request rejected", "request_id", t.id);
            }
            case "requests_status_check": {
                Trip t = active(id);
                JSONArray data = new JSONArray();
                if (t != null) data.put(statusEntry(t, r.base));
                return Web.ok(t == null ? "No active trip" : "Active trip", "data", data,
                        "invoice", t == null ? new JSONArray() : t.invoice(), "is_available", p.get("is_available"));
            }
            case "requests_provider_started": return step(p, r, "1", "2", "You are on the way to the pickup");
            case "requests_provider_arrived": return step(p, r, "2", "3", "Arrived at the pickup");
            case "requests_service_started": return step(p, r, "3", "4", "Trip started");
            case "requests_service_completed": return step(p, r, "4", "5", "Trip completed");
            case "requests_cod_confirmation": {
                Trip t = activeOwn(p, r);
                if ("3".equals(t.requestStatus)) throw new Fail("The rider has not paid yet", 104);
                if (!"4".equals(t.requestStatus)) throw new Fail("Payment can't be confirmed now", 104);
                t.requestStatus = "5";
                return Web.ok("Payment received", "request_status", t.requestStatus);
            }
            case "requests_rate_user": {
                Trip t = activeOwn(p, r);
                if (!"5".equals(t.requestStatus)) throw new Fail("The rider can be rated only after the payment", 104);
                double rating = number(r, "rating");
                if (rating < 0 || rating > 5) throw new Fail("rating must be between 0 and 5", 102);
                t.rating = rating; t.comments = r.get("comments");
                t.state = State.COMPLETED; t.requestStatus = "6"; t.providerStatus = "6";
                return Web.ok("Thanks for rating " + t.userFirstName);
            }
            case "requests_cancel": {
                Trip t = r.get("request_id").isEmpty() ? active(id) : own(p, r);
                if (t == null) throw new Fail("No trip to cancel", 103);
                cancel(t, "provider");
                return Web.ok(t.acceptedAt > 0 ? "Trip cancelled" : "Scheduled ride cancelled", "request_id", t.id);
            }
            case "requests_history":
                return page(r, mine(id, t -> t.state == State.COMPLETED || (t.state == State.CANCELLED && t.assigned),
                        Comparator.comparingLong((Trip t) -> t.endedAt).thenComparing(t -> Integer.parseInt(t.id)).reversed()), "History");
            case "requests_upcoming":
                return page(r, mine(id, t -> t.state == State.SCHEDULED,
                        Comparator.comparingLong((Trip t) -> later(t.laterTime)).thenComparing(t -> Integer.parseInt(t.id))), "Upcoming rides");
            case "requests_view": return Web.ok("Request details", "data", view(own(p, r), r.base));
            case "dashboard": return dashboard(id);
            case "requests_chat_history": {
                Trip t = own(p, r);
                JSONArray a = new JSONArray();
                for (String[] m : t.messages)
                    a.put(Web.obj("request_id", t.id, "message", m[1], "sender", m[0], "created_at", m[2]));
                return Web.ok("Chat history", "data", a);
            }
            default: throw new Fail("Unknown endpoint providerApi/" + name, 404);
        }
    }

    private Map<String, String> auth(Req r) {
        String id = r.get("id"), token = r.get("token");
        if (id.isEmpty() || token.isEmpty()) throw new Fail("Please sign in: id and token are required", 1001);
        Map<String, String> p = providers.get(id);
        if (p == null) throw new Fail("Unknown provider", 1003);
        if (!token.equals(p.get("token"))) throw new Fail("Invalid token, please sign in again", 1002);
        return p;
    }

    private JSONObject register(Req r) {
        String by = r.get("login_by").isEmpty() ? "manual" : r.get("login_by").toLowerCase(Locale.ROOT);
        String email = r.get("email").trim().toLowerCase(Locale.ROOT);
        Map<String, String> p;
        String message = "Registered successfully";
        if (by.equals("manual")) {
            if (!email.contains("@") || r.get("password").isEmpty() || r.get("first_name").trim().isEmpty())
                throw new Fail("A valid email, a password and a first name are required", 102);
            if (byEmail(email) != null) throw new Fail("The email " + email + " is already registered", 105);
            p = newProvider(r, email, by);
            p.put("password", r.get("password"));
        } else {
            String sid = r.get("social_unique_id");
            if (sid.isEmpty()) throw new Fail("social_unique_id is required", 102);
            p = null;
            for (Map<String, String> q : providers.values()) if (sid.equals(q.get("social_unique_id"))) p = q;
            if (p != null) message = "Signed in successfully";
            else {
                if (!email.isEmpty() && byEmail(email) != null) throw new Fail("The email " + email + " is already registered", 105);
                p = newProvider(r, email, by);
                p.put("social_unique_id", sid);
                p.put("picture", r.get("picture"));
            }
        }
        return signIn(p, r, message);
    }

    private JSONObject login(Req r) {
        Map<String, String> p = byEmail(r.get("email").trim().toLowerCase(Locale.ROOT));
        if (p == null || p.get("password").isEmpty() || !p.get("password").equals(r.get("password")))
            throw new Fail("Invalid email or password", 101);
        return signIn(p, r, "Logged in successfully");
    }

    private Map<String, String> newProvider(Req r, String email, String by) {
        Map<String, String> p = new LinkedHashMap<>();
        String id = String.valueOf(nextProvider++);
        p.put("id", id);
        p.put("email", email);
        p.put("password", "");
        p.put("first_name", r.get("first_name").trim());
        p.put("last_name", r.get("last_name").trim());
        p.put("mobile", r.get("mobile").trim());
        p.put("picture", "");
        p.put("social_unique_id", "");
        p.put("login_by", by);
        p.put("token", "");
        for (String k : new String[]{"is_available", "is_new_provider", "vehicle_number", "latitude", "longitude", "address", "service_type_id"})
            p.put(k, k.startsWith("is_") ? "0" : "");
        p.put("provider_status", "1");
        p.put("push_notification_status", "1");
        p.put("email_notification_status", "1");
        p.put("is_verified", "1");
        providers.put(id, p);
        return p;
    }

    private JSONObject signIn(Map<String, String> p, Req r, String message) {
        p.put("token", UUID.randomUUID().toString().replace("-", ""));
        p.put("device_token", r.get("device_token"));
        p.put("device_type", r.get("device_type"));
        JSONObject d = Web.obj("provider_id", p.get("id"));
        for (String k : new String[]{"first_name", "last_name", "email", "picture", "mobile", "token", "social_unique_id", "login_by",
                "is_available", "provider_status", "push_notification_status", "email_notification_status", "is_verified",
                "is_new_provider", "vehicle_number"})
            Web.put(d, k, p.get(k));
        return Web.ok(message, "data", d, "configurations", icons(r.base));
    }

    private static JSONObject profile(Map<String, String> p) {
        JSONObject d = Web.obj("provider_id", p.get("id"));
        for (String k : new String[]{"first_name", "last_name", "email", "picture", "mobile", "vehicle_number", "login_by", "is_available", "service_type_id"})
            Web.put(d, k, p.get(k));
        return d;
    }

    private JSONObject updateProfile(Map<String, String> p, Req r) {
        String email = r.get("email").trim().toLowerCase(Locale.ROOT);
        if (!email.isEmpty()) {
            if (!email.contains("@")) throw new Fail("Invalid email", 102);
            Map<String, String> other = byEmail(email);
            if (other != null && other != p) throw new Fail("The email " + email + " is already registered", 105);
            p.put("email", email);
        }
        for (String k : new String[]{"first_name", "last_name", "mobile", "vehicle_number", "device_token"})
            if (!r.get(k).trim().isEmpty()) p.put(k, r.get(k).trim());
        byte[] pic = r.files.get("picture");
        if (pic != null && pic.length > 0) {
            String fn = r.fileNames.get("picture").toLowerCase(Locale.ROOT);
            String ext = fn.matches(".*\\.(jpe?g|png|gif|webp)") ? fn.substring(fn.lastIndexOf('.')) : ".png";
            String name = "provider-" + p.get("id") + "-" + (nextUpload++) + ext;
            uploads.put(name, pic);
            p.put("picture", r.base + "/uploads/" + name);
        }
        return Web.ok("Profile updated", "data", profile(p));
    }

    private JSONObject changePassword(Map<String, String> p, Req r) {
        if (!p.get("password").equals(r.get("old_password"))) throw new Fail("The old password is wrong", 101);
        if (r.get("password").isEmpty()) throw new Fail("The new password is empty", 102);
        if (!r.get("password").equals(r.get("password_confirmation"))) throw new Fail("The passwords don't match", 102);
        p.put("password", r.get("password"));
        p.put("token", "");
        return Web.ok("Password changed, please log in again");
    }

    private JSONObject deleteAccount(Map<String, String> p, Req r) {
        if (!p.get("password").isEmpty() && !p.get("password").equals(r.get("password"))) throw new Fail("Wrong password", 101);
        for (Trip t : trips.values())
            if (t.providerId.equals(p.get("id")) && (t.state == State.SCHEDULED || t.state == State.ACTIVE || t.state == State.OFFERED)) {
                t.state = State.CANCELLED; t.cancelledBy = "provider"; t.endedAt = System.currentTimeMillis();
            }
        providers.remove(p.get("id"));
        p.put("token", "");
        return Web.ok("Your account has been deleted");
    }

    private JSONObject registration(Map<String, String> p, Req r) {
        String step = r.get("step");
        if (step.equals("1")) {
            if ("0".equals(p.get("is_new_provider"))) p.put("is_new_provider", "1");
        } else if (step.equals("2")) {
            if ("0".equals(p.get("is_new_provider"))) throw new Fail("Accept the terms first", 104);
            if (r.get("vehicle_number").trim().isEmpty()) throw new Fail("vehicle_number is required", 102);
            p.put("vehicle_number", r.get("vehicle_number").trim());
            p.put("is_new_provider", "2");
        } else throw new Fail("step must be 1 or 2", 102);
        return Web.ok(step.equals("1") ? "Terms accepted" : "Registration completed", "data", Web.obj("is_new_provider", p.get("is_new_provider")));
    }

    private JSONObject step(Map<String, String> p, Req r, String from, String to, String message) {
        Trip t = activeOwn(p, r);
        if (!from.equals(t.providerStatus)) throw new Fail("Step out of order: the trip is at provider_status " + t.providerStatus, 104);
        t.providerStatus = to;
        if (to.equals("4")) t.serviceStartedAt = System.currentTimeMillis();
        if (to.equals("5")) { t.endedAt = System.currentTimeMillis(); t.requestStatus = "3"; }
        return Web.ok(message, "provider_status", t.providerStatus, "request_status", t.requestStatus, "invoice", t.invoice());
    }

    private JSONObject dashboard(String id) {
        List<Trip> done = mine(id, t -> t.state == State.COMPLETED, Comparator.comparingLong((Trip t) -> t.endedAt).reversed());
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        double today = 0, all = 0;
        JSONArray todays = new JSONArray();
        for (Trip t : done) {
            all += t.commission();
            if (t.endedAt < c.getTimeInMillis()) continue;
            today += t.commission();
            todays.put(Web.obj("date", Trip.time(t.endedAt), "service_type", t.serviceName, "total", Trip.money(t.total()),
                    "provider_commission", Trip.money(t.commission()), "request_id", t.id));
        }
        return Web.ok("Dashboard", "data", Web.obj("currency", Trip.CURRENCY, "today_earnings", Trip.round(today), "today_trips_count", todays.length(),
                "total_trips_count", done.size(), "total_earnings", Trip.round(all), "today_trips", todays));
    }

    private JSONObject page(Req r, List<Trip> list, String message) {
        int skip;
        try { skip = Math.max(0, Integer.parseInt(r.get("skip").trim())); } catch (NumberFormatException e) { skip = 0; }
        JSONArray a = new JSONArray();
        for (int i = skip; i < Math.min(list.size(), skip + PAGE); i++) a.put(listEntry(list.get(i), r.base));
        return Web.ok(message, "data", a, "total", list.size());
    }

    // ---- trip views ----

    private JSONObject offer(Trip t, String base) {
        return Web.obj("request_id", t.id, "request_type", t.laterTime.isEmpty() ? "1" : "2", "user_id", t.userId,
                "user_first_name", t.userFirstName, "user_picture", userPicture(t, base), "user_rating", userRating(t.userId),
                "s_address", t.sAddress, "d_address", t.dAddress, "latitude", String.valueOf(t.sLat), "longitude", String.valueOf(t.sLng),
                "d_latitude", String.valueOf(t.dLat), "d_longitude", String.valueOf(t.dLng), "request_started_time", Trip.time(t.createdAt),
                "request_later_time", t.laterTime, "time_left_to_respond", Math.max(0, t.timeLeft()), "status", t.requestStatus,
                "provider_status", t.providerStatus, "service_type_name", t.serviceName, "amount", Trip.money(t.total()));
    }

    private JSONObject statusEntry(Trip t, String base) {
        return Web.obj("request_id", t.id, "user_id", t.userId, "user_first_name", t.userFirstName, "user_picture", userPicture(t, base),
                "user_mobile", userMobile(t.userId), "request_type", t.laterTime.isEmpty() ? "1" : "2", "request_status", t.requestStatus,
                "provider_status", t.providerStatus, "s_latitude", String.valueOf(t.sLat), "s_longitude", String.valueOf(t.sLng),
                "d_latitude", String.valueOf(t.dLat), "d_longitude", String.valueOf(t.dLng), "s_address", t.sAddress, "d_address", t.dAddress,
                "user_rating", userRating(t.userId), "service_type_name", t.serviceName, "total", Trip.money(t.total()),
                "currency", Trip.CURRENCY, "request_started_time", Trip.time(t.acceptedAt), "request_ended_time", Trip.time(t.endedAt),
                "request_later_time", t.laterTime, "invoice", t.invoice());
    }

    private JSONObject listEntry(Trip t, String base) {
        Map<String, String> p = providers.get(t.providerId);
        String pf = p == null ? "" : p.get("first_name"), pl = p == null ? "" : p.get("last_name");
        return Web.obj("request_id", t.id, "request_type", t.laterTime.isEmpty() ? "1" : "2", "s_address", t.sAddress, "d_address", t.dAddress,
                "request_map_image", base + "/maps/" + t.id + ".png", "request_later_time", t.laterTime,
                "request_created_time", Trip.time(t.createdAt), "user_id", t.userId, "username", t.userFirstName,
                "user_first_name", t.userFirstName, "user_last_name", "", "provider_id", t.providerId,
                "provider_username", (pf + " " + pl).trim(), "provider_first_name", pf, "provider_last_name", pl,
                "provider_picture", p == null ? "" : p.get("picture"), "currency", Trip.CURRENCY, "total", t.totalText(),
                "user_rating", t.rating >= 0 ? String.valueOf(t.rating) : userRating(t.userId), "total_time", t.timeText(),
                "total_distance", t.distanceText(), "payment_mode", "Cash", "status_display_text", t.statusText());
    }

    private JSONObject view(Trip t, String base) {
        JSONObject inv = t.invoiceEntry();
        return Web.obj("request_id", t.id, "user_first_name", t.userFirstName, "user_picture", userPicture(t, base),
                "s_address", t.sAddress, "d_address", t.dAddress, "request_started_time", Trip.time(t.acceptedAt > 0 ? t.acceptedAt : t.createdAt),
                "request_ended_time", Trip.time(t.endedAt), "request_later_time", t.laterTime,
                "user_rating", t.rating >= 0 ? String.valueOf(t.rating) : userRating(t.userId), "total_distance", t.distanceText(),
                "total_time", t.timeText(), "total", t.totalText(), "request_map_image", base + "/maps/" + t.id + ".png",
                "status_display_text", t.statusText(), "payment_mode", "Cash", "comments", t.comments, "provider_invoice",
                Web.obj("currency", Trip.CURRENCY, "provider_commission", inv.optString("provider_commission"), "total", inv.optString("total"),
                        "service_fare", inv.optString("service_fare"), "tax_price", inv.optString("tax_price")));
    }

    private static String userPicture(Trip t, String base) { return base + "/icons/rider-" + t.userId + ".png"; }
    private static String userMobile(String userId) { return String.format("+1555%07d", Integer.parseInt(userId)); }

    private String userRating(String userId) {
        double sum = 0;
        int n = 0;
        for (Trip t : trips.values()) if (t.userId.equals(userId) && t.rating >= 0) { sum += t.rating; n++; }
        return String.format(Locale.US, "%.1f", n == 0 ? 5.0 : sum / n);
    }

    // ---- state helpers ----

    private void lapseOffers() {
        for (Trip t : trips.values()) if (t.state == State.OFFERED && t.timeLeft() <= 0) t.state = State.LAPSED;
    }

    private Map<String, String> byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (Map<String, String> p : providers.values()) if (email.equalsIgnoreCase(p.get("email"))) return p;
        return null;
    }

    private static String[] service(String id) {
        for (String[] s : SERVICES) if (s[0].equals(id)) return s;
        return null;
    }

    private Trip active(String providerId) {
        for (Trip t : trips.values()) if (t.state == State.ACTIVE && t.providerId.equals(providerId)) return t;
        return null;
    }

    private Trip own(Map<String, String> p, Req r) {
        Trip t = trips.get(r.get("request_id"));
        if (t == null || !t.providerId.equals(p.get("id"))) throw new Fail("Unknown request " + r.get("request_id"), 103);
        return t;
    }

    private Trip activeOwn(Map<String, String> p, Req r) {
        Trip t = r.get("request_id").isEmpty() ? active(p.get("id")) : own(p, r);
        if (t == null || t.state != State.ACTIVE) throw new Fail("No active trip", 104);
        return t;
    }

    private List<Trip> mine(String providerId, java.util.function.Predicate<Trip> keep, Comparator<Trip> order) {
        List<Trip> out = new ArrayList<>();
        for (Trip t : trips.values()) if (t.providerId.equals(providerId) && keep.test(t)) out.add(t);
        out.sort(order);
        return out;
    }

    private void cancel(Trip t, String by) {
        boolean rider = by.equals("user");
        if (!(t.state == State.SCHEDULED || t.beforeArrival() || (rider && t.state == State.OFFERED)))
            throw new Fail(t.state == State.ACTIVE ? "A trip can't be cancelled after arrival" : "This request can't be cancelled", 104);
        t.state = State.CANCELLED;
        t.cancelledBy = by;
        t.endedAt = System.currentTimeMillis();
    }

    private static double number(Req r, String key) {
        try { return Double.parseDouble(r.get(key).trim()); } catch (NumberFormatException e) { throw new Fail(key + " must be a number", 102); }
    }

    private static long later(String s) {
        try { return format().parse(s).getTime(); } catch (ParseException e) { return Long.MAX_VALUE; }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat(Trip.DATE, Locale.US);
        f.setLenient(false);
        return f;
    }

    private Trip newTrip(String providerId, String userFirstName, double sLat, double sLng, String sAddress,
                         double dLat, double dLng, String dAddress, String laterTime, boolean mustBeOnline) {
        lapseOffers();
        if (userFirstName == null || userFirstName.trim().isEmpty()) throw new Fail("The rider's first name is required", 102);
        Map<String, String> p = providerId == null || providerId.isEmpty() ? nearest(sLat, sLng, mustBeOnline) : providers.get(providerId);
        if (p == null) throw new Fail(providerId == null || providerId.isEmpty() ? "No provider available" : "Unknown provider " + providerId, 103);
        if (mustBeOnline && !"1".equals(p.get("is_available"))) throw new Fail("The provider is offline", 104);
        if (mustBeOnline && active(p.get("id")) != null) throw new Fail("The provider is on a trip", 104);
        String name = userFirstName.trim(), userId = riders.get(name.toLowerCase(Locale.ROOT));
        if (userId == null) riders.put(name.toLowerCase(Locale.ROOT), userId = String.valueOf(riders.size() + 1));
        String[] s = service(p.get("service_type_id"));
        Trip t = new Trip(String.valueOf(nextTrip++), p.get("id"), userId, name, sLat, sLng, sAddress == null ? "" : sAddress,
                dLat, dLng, dAddress == null ? "" : dAddress, laterTime, s == null ? SERVICES[0] : s);
        trips.put(t.id, t);
        return t;
    }

    private Map<String, String> nearest(double lat, double lng, boolean online) {
        Map<String, String> best = null;
        double bestD = Double.MAX_VALUE;
        for (Map<String, String> p : providers.values()) {
            if (online && (!"1".equals(p.get("is_available")) || active(p.get("id")) != null)) continue;
            double d = p.get("latitude").isEmpty() ? 1e9 : Math.hypot(Double.parseDouble(p.get("latitude")) - lat, Double.parseDouble(p.get("longitude")) - lng);
            if (best == null || d < bestD) { best = p; bestD = d; }
        }
        return best;
    }

    private Trip trip(String requestId) {
        Trip t = trips.get(requestId);
        if (t == null) throw new Fail("Unknown request " + requestId, 103);
        return t;
    }

    // ---- rider side (Java) ----

    /** Asks for a ride now; offered to that provider (or the nearest free online one when providerId is null or empty) for 60 s. */
    public synchronized String requestRide(String providerId, String userFirstName, double sLat, double sLng, String sAddress,
                                           double dLat, double dLng, String dAddress) {
        Trip t = newTrip(providerId, userFirstName, sLat, sLng, sAddress, dLat, dLng, dAddress, null, true);
        t.state = State.OFFERED;
        return t.id;
    }

    /** Books a ride for later ("dd-MM-yyyy HH:mm:ss"), assigned to the provider and listed in requests_upcoming. */
    public synchronized String scheduleRide(String providerId, String userFirstName, double sLat, double sLng, String sAddress,
                                            double dLat, double dLng, String dAddress, String laterTime) {
        try { format().parse(laterTime == null ? "" : laterTime); } catch (ParseException e) { throw new Fail("later_time must be dd-MM-yyyy HH:mm:ss", 102); }
        Trip t = newTrip(providerId, userFirstName, sLat, sLng, sAddress, dLat, dLng, dAddress, laterTime, false);
        t.state = State.SCHEDULED;
        t.assigned = true;
        return t.id;
    }

    public synchronized void riderPays(String requestId) {
        Trip t = trip(requestId);
        if (t.state != State.ACTIVE || !"3".equals(t.requestStatus)) throw new Fail("Nothing to pay: the trip is not waiting for payment", 104);
        t.requestStatus = "4";
    }

    public synchronized void riderCancels(String requestId) {
        lapseOffers();
        cancel(trip(requestId), "user");
    }

    public void riderSays(String requestId, String text) {
        String json = chat(requestId, "user", text);
        io.getRoomOperations(requestId).sendEvent("message", json);
    }

    /** A copy of the provider's stored fields (id, token, latitude, longitude, address, is_available, vehicle_number, picture...), or null. */
    public synchronized Map<String, String> provider(String email) {
        Map<String, String> p = byEmail(email);
        return p == null ? null : new LinkedHashMap<>(p);
    }

    /** How often the provider API's endpoint (such as incoming_request) has been called, by anyone. */
    public synchronized int calls(String name) { return calls.getOrDefault(name, 0); }

    /** The trip's messages as "sender: text", oldest first. */
    public synchronized List<String> chatMessages(String requestId) {
        List<String> out = new ArrayList<>();
        for (String[] m : trip(requestId).messages) out.add(m[0] + ": " + m[1]);
        return out;
    }

    /** provider_status: 0 not accepted, 1 accepted, 2 started, 3 arrived, 4 trip started, 5 completed, 6 rated. */
    public synchronized String providerStatus(String requestId) { return trip(requestId).providerStatus; }

    /** offered, lapsed, rejected, scheduled, active, completed or cancelled. */
    public synchronized String tripState(String requestId) {
        lapseOffers();
        return trip(requestId).state.name().toLowerCase(Locale.ROOT);
    }

    // ---- rider side (HTTP) ----

    private JSONObject riderApi(String name, Req r) {
        String pid = r.get("provider_id");
        if (pid.isEmpty() && !r.get("provider_email").isEmpty()) {
            Map<String, String> p = provider(r.get("provider_email"));
            if (p == null) throw new Fail("Unknown provider " + r.get("provider_email"), 103);
            pid = p.get("id");
        }
        String rid = r.get("request_id");
        switch (name) {
            case "request_ride":
            case "schedule_ride": {
                double sLat = number(r, "s_latitude"), sLng = number(r, "s_longitude"), dLat = number(r, "d_latitude"), dLng = number(r, "d_longitude");
                String id = name.equals("request_ride")
                        ? requestRide(pid, r.get("user_first_name"), sLat, sLng, r.get("s_address"), dLat, dLng, r.get("d_address"))
                        : scheduleRide(pid, r.get("user_first_name"), sLat, sLng, r.get("s_address"), dLat, dLng, r.get("d_address"), r.get("later_time"));
                return Web.ok(name.equals("request_ride") ? "Ride requested" : "Ride scheduled", "request_id", id);
            }
            case "pay": riderPays(rid); return Web.ok("Payment done", "request_id", rid);
            case "cancel": riderCancels(rid); return Web.ok("Ride cancelled", "request_id", rid);
            case "message":
                if (r.get("message").trim().isEmpty()) throw new Fail("message is required", 102);
                riderSays(rid, r.get("message"));
                return Web.ok("Message sent", "request_id", rid);
            case "status": return riderStatus(rid);
            default: throw new Fail("Unknown endpoint riderApi/" + name, 404);
        }
    }

    private synchronized JSONObject riderStatus(String requestId) {
        lapseOffers();
        Trip t = trip(requestId);
        JSONArray chat = new JSONArray();
        for (String m : chatMessages(requestId)) chat.put(m);
        return Web.ok("Ride status", "data", Web.obj("request_id", t.id, "state", t.state.name().toLowerCase(Locale.ROOT),
                "provider_id", t.providerId, "request_status", t.requestStatus, "provider_status", t.providerStatus,
                "time_left_to_respond", t.state == State.OFFERED ? t.timeLeft() : 0, "estimated_total", Trip.money(t.total()),
                "invoice", t.invoice(), "messages", chat));
    }

    // ---- chat ----

    /** Stores a message and returns the JSON text sent to the trip's room. */
    private synchronized String chat(String requestId, String sender, String text) {
        Trip t = trip(requestId);
        if (text == null || text.trim().isEmpty()) throw new Fail("Empty message", 102);
        String who = "user".equalsIgnoreCase(sender) ? "user" : "provider";
        t.messages.add(new String[]{who, text, Trip.time(System.currentTimeMillis())});
        return Web.obj("request_id", t.id, "message", text, "sender", who).toString();
    }

    private void onSocketMessage(SocketIOClient client, Object data) {
        try {
            JSONObject m = data instanceof Map ? new JSONObject((Map<?, ?>) data) : Web.parseObject(String.valueOf(data));
            String rid = m.optString("request_id");
            String json = chat(rid, m.optString("sender", "provider"), m.optString("message"));
            io.getRoomOperations(rid).sendEvent("message", client, json);
        } catch (Fail ignored) {
            // malformed, unknown trip or empty text: nothing stored, nothing sent
        }
    }

    private static String roomOf(Object data) {
        if (data instanceof Map) return String.valueOf(((Map<?, ?>) data).get("request_id"));
        String s = String.valueOf(data).trim();
        if (s.startsWith("{")) return Web.parseObject(s).optString("request_id");
        return s;
    }
}
