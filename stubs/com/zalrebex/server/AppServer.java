package com.zalrebex.server;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's server, which can't be had here: its HTTP API (location, one-tap
 * registration, sign-in by PIN, number and e-mail status, profile, settings, password, DID, blocked
 * numbers, operator pages, crypt keys, file store, account deletion, invitation link, crash reports) and its messaging server
 * (messages, delivery/seen receipts and call signals relayed between users and queued per user until
 * fetched, presence; group chats, whose messages and receipts go to each member), and the GIF search service (GifStore). A small working server on 127.0.0.1, on the JDK's HTTP server; it keeps everything in
 * memory. No SMS can go out: it prints each PIN it "sends", and GET /pin?number= (or ?email=) gives
 * it back to a caller on this machine; an SMS a user sends (sendsms) is printed, paid from the
 * credit bought on the credit page.
 *
 * Requests are forms posted to .../v3/&lt;name&gt;/li (name: the app's UrlConfigType in lower case
 * without underscores); the answer is JSON {"ok", "body", "message"}. A signed-in request carries
 * username and token. The messaging connection is POST /signal (username, token, wait): it waits up
 * to wait ms (20 s at most) for the user's events and answers them as a list, its message the
 * account's settings ({"settings":{"ban":...}}). GET /ban?number=&days= bans a user (days 0 lifts it).
 */
public final class AppServer {
    /** Where this server says its users are: it can't locate an address on this machine. */
    private static final String COUNTRY = "US";
    private static final Pattern V3 = Pattern.compile(".*/v3/([A-Za-z0-9]+)/li");
    private static final long POLL_MS = 20_000;

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong numbers = new AtomicLong(100_000_000L + random.nextInt(800_000_000));
    /** Users by number; presence is kept per user (online while the messaging connection waits). */
    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** The PIN last issued for a number or e-mail address, until it is used. */
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    /** The crash reports received, as sent. */
    private final List<Map<String, String>> crashReports = Collections.synchronizedList(new ArrayList<>());
    /** The group chats (rooms) by id: name, each member's role by number, and whether all are admins. */
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    /** The users reported (scammerreport): who reported whom. */
    private final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    /** How long after its messaging connection's last wait a user still counts as online. */
    private static final long ONLINE_GAP_MS = 2_000;
    /** The group calls: who is in each, by call id. */
    private final Map<String, List<String>> groupCalls = new ConcurrentHashMap<>();
    /** The file store: contents by path under /files/. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static final class User {
        final String number;
        String email;
        String token = UUID.randomUUID().toString();
        String deviceToken;
        String password;
        String region;
        String firstName;
        String lastName;
        String img;
        String cryptKey;
        String did = "";
        /** SMS the user may send; bought on the credit page. */
        int smsCredit;
        volatile boolean online;
        volatile long lastSeen;
        /** When the user's ban ends (ms), 0 when not banned; set at GET /ban, told with the account's settings. */
        volatile long ban;
        final Map<String, String> settings = new ConcurrentHashMap<>();
        final List<String> blocked = Collections.synchronizedList(new ArrayList<>());
        final BlockingQueue<Map<String, Object>> inbox = new LinkedBlockingQueue<>();

        User(String number) {
            this.number = number;
        }

        Map<String, Object> profile() {
            Map<String, Object> profile = new LinkedHashMap<>();
            profile.put("firstName", firstName);
            profile.put("lastName", lastName);
            profile.put("img", img);
            profile.put("number", number);
            return profile;
        }
    }

    private final GifStore gifStore = new GifStore();
    static final class Room {
        String name;
        final Map<String, String> roles = new LinkedHashMap<>();
        boolean allAdmin;
    }

    private AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
    }

    /** Starts a server on port (0: a free one). */
    public static AppServer start(int port) throws IOException {
        AppServer server = new AppServer(port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The crash reports received so far. */
    public List<Map<String, String>> getCrashReports() {
        synchronized (crashReports) {
            return new ArrayList<>(crashReports);
        }
    }

    /** The reports received so far. */
    public List<Map<String, String>> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** Runs the server alone: java ... com.zalrebex.server.AppServer [port, default 8080]. */
    public static void main(String[] args) throws IOException {
        AppServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("App server on http://127.0.0.1:" + server.getPort() + " (base URL http://127.0.0.1:"
                + server.getPort() + "/appServices)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = form(exchange);
            String path = exchange.getRequestURI().getPath();
            Matcher v3 = V3.matcher(path);
            if (v3.matches()) {
                answer(exchange, request(v3.group(1).toLowerCase(), form, exchange));
            } else if (path.endsWith("/v4/crash/report/")) {
                // A crash or error report of the app: kept with what it says; it needs its checksum.
                boolean taken = form.get("cs") != null && form.get("type") != null;
                if (taken) crashReports.add(form);
                send(exchange, taken ? 200 : 400, "text/plain", taken ? "OK" : "");
            } else if (path.equals("/signal")) {
                answer(exchange, poll(form));
            } else if (path.equals("/pin")) {
                String pin = pins.get(id(form.containsKey("email") ? form.get("email") : form.get("number")));
                send(exchange, pin == null ? 404 : 200, "text/plain", pin == null ? "" : pin);
            } else if (path.equals("/ban")) {
                // Bans the user of number for days (0 lifts the ban); the user's waiting messaging
                // connection is answered at once, with the new settings.
                User banned = users.get(String.valueOf(id(form.get("number"))));
                if (banned != null) {
                    long days = Long.parseLong(form.getOrDefault("days", "0"));
                    banned.ban = days > 0 ? System.currentTimeMillis() + days * 86_400_000L : 0;
                    banned.inbox.add(event("settings", banned, null));
                }
                send(exchange, banned == null ? 404 : 200, "text/plain", banned == null ? "" : String.valueOf(banned.ban));
            } else if (path.equals("/invite")) {
                // The invitation link's page, for a user of this server.
                User inviting = users.get(String.valueOf(id(form.get("number"))));
                send(exchange, inviting == null ? 404 : 200, "text/html",
                        inviting == null ? "" : "<html><body><h1>Join +" + inviting.number + "</h1></body></html>");
            } else if (path.startsWith("/files/")) {
                file(exchange, path);
            } else if (path.endsWith("/gifs/search")) {
                // The GIF search service: the GIFs found by the name q, each its id and address.
                String gifs = "http://" + exchange.getLocalAddress().getHostString() + ":" + getPort() + path.replace("/search", "/");
                List<Map<String, String>> found = new ArrayList<>();
                for (String id : gifStore.find(form.getOrDefault("q", ""))) found.add(Map.of("id", id, "url", gifs + id + ".gif"));
                send(exchange, 200, "application/json", gson.toJson(found));
            } else if (path.contains("/gifs/") && path.endsWith(".gif")) {
                // A GIF file of the search service.
                byte[] gif = gifStore.read(path.substring(path.lastIndexOf('/') + 1).replace(".gif", ""));
                exchange.getResponseHeaders().set("Content-Type", "image/gif");
                exchange.sendResponseHeaders(gif == null ? 404 : 200, gif == null ? -1 : gif.length);
                if (gif != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(gif);
                    }
                }
            } else if (path.startsWith("/page/")) {
                // The operator's pages; the DID page sells the user a DID number of the server's range.
                User user = user(form);
                if (user != null && path.equals("/page/did") && exchange.getRequestMethod().equals("POST") && user.did.isEmpty()) {
                    user.did = String.format("1555%07d", numbers.incrementAndGet() % 10_000_000);
                }
                if (user != null && path.equals("/page/credit") && exchange.getRequestMethod().equals("POST")) {
                    user.smsCredit += 10;
                }
                send(exchange, user == null ? 401 : 200, "text/html", "<html><body><h1>" + path.substring(6) + "</h1><p>"
                        + (user == null ? "Not signed in" : "+" + user.number + (user.did.isEmpty() ? "" : ", DID +" + user.did))
                        + "</p>" + (path.equals("/page/did") || path.equals("/page/credit") ? "<form method=\"post\"><button>Buy</button></form>" : "")
                        + "</body></html>");
            } else {
                send(exchange, 404, "text/plain", "");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** A v3 request: the answer's ok, body and message. */
    private Answer request(String name, Map<String, String> form, HttpExchange exchange) {
        switch (name) {
            case "location": {
                Map<String, String> location = new LinkedHashMap<>();
                location.put("countryCode", COUNTRY);
                location.put("time", String.valueOf(System.currentTimeMillis()));
                return Answer.ok(location);
            }
            case "registerdummy": {
                // One-tap registration: the device gets an account under a number of the server's
                // own (dummy numbers start with 87); the same device gets the same account back.
                String device = form.get("deviceToken");
                User user = null;
                for (User u : users.values()) {
                    if (device != null && device.equals(u.deviceToken) && u.number.startsWith("87")) user = u;
                }
                if (user == null) user = newUser("87" + numbers.incrementAndGet(), form.get("regionCode"));
                user.deviceToken = device;
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("accessToken", user.token);
                body.put("profile", user.profile());
                body.put("number", user.number);
                body.put("networkList", Collections.emptyList());
                return Answer.ok(body);
            }
            case "checkuserregistrationstatus": {
                String email = form.get("email");
                User user = email != null ? byEmail(email) : users.get(id(form.get("number")));
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("regionCode", user != null && user.region != null ? user.region : email != null ? COUNTRY : region(form.get("number")));
                status.put("userExist", user != null);
                status.put("passwordExist", user != null && user.password != null);
                return Answer.ok(status);
            }
            case "getverify": {
                String number = id(form.get("number"));
                if (region(number) == null) return Answer.ok("INVALID");
                issuePin(number, Boolean.parseBoolean(form.get("isAudio")) ? "call" : "SMS");
                return Answer.ok("SENT");
            }
            case "validatebyemail": {
                String email = form.get("email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Answer.fail("Email is not valid");
                issuePin(email, "e-mail");
                return Answer.ok("SENT");
            }
            case "signinvn": {
                // Sign-in by PIN: the number's account, made on its first sign-in, with a new token.
                String number = id(form.get("number"));
                if (!usePin(number, form.get("pin"))) return Answer.fail("Pin code is not valid");
                User user = users.get(number);
                if (user == null) user = newUser(number, form.get("regionCode"));
                user.token = UUID.randomUUID().toString();
                user.deviceToken = form.get("deviceToken");
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("accessToken", user.token);
                body.put("virtualNetworkList", Collections.emptyList());
                return new Answer(true, body, "OK");
            }
            case "signinbyemail": {
                String email = form.get("email");
                // A wrong PIN's answer has a body, as the app reads it.
                if (!usePin(email, form.get("pin"))) return new Answer(false, new LinkedHashMap<>(), "Pin code is not valid");
                User user = byEmail(email);
                if (user == null) {
                    user = newUser("10" + numbers.incrementAndGet(), form.get("regionCode"));
                    user.email = email;
                }
                user.token = UUID.randomUUID().toString();
                user.deviceToken = form.get("deviceToken");
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("username", user.number);
                body.put("deviceToken", user.token);
                return Answer.ok(body);
            }
            case "signinbypassword":
            case "signinbyemailpassword": {
                User user = form.containsKey("email") ? byEmail(form.get("email")) : users.get(id(form.get("number")));
                if (user == null || user.password == null || !user.password.equals(form.get("password"))) {
                    return Answer.fail("Password is not valid");
                }
                user.token = UUID.randomUUID().toString();
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("accessToken", user.token);
                body.put("profile", user.profile());
                body.put("number", user.number);
                body.put("email", user.email);
                return Answer.ok(body);
            }
            case "googlesigninidtoken":
                // Google's ID tokens can't be checked without Google.
                return Answer.fail("TOKEN_VALIDATION_ERROR");
            default:
                return signedIn(name, form, exchange);
        }
    }

    /** The requests of a signed-in user. */
    private Answer signedIn(String name, Map<String, String> form, HttpExchange exchange) {
        User user = user(form);
        if (user == null) return new Answer(false, null, "401 Unauthorized");
        String base = "http://" + exchange.getLocalAddress().getHostString() + ":" + getPort();
        String userQuery = "?username=" + user.number + "&token=" + user.token;
        switch (name) {
            case "getaddcrediturl":
                return Answer.ok(base + "/page/credit" + userQuery + "&action=" + form.getOrDefault("action", ""));
            case "getdocumentstatus":
                return Answer.ok(document(base + "/page/documents" + userQuery, "Not uploaded"));
            case "getdidpurchase":
                return Answer.ok(document(base + "/page/did" + userQuery, null));
            case "getdidnumber":
                return Answer.ok(user.did);
            case "getdeeplink":
                // The invitation link: this server's page that names the inviting user.
                return Answer.ok(base + "/invite?number=" + user.number);
            case "setusersettings":
                user.settings.put(form.get("key"), form.getOrDefault("value", ""));
                return Answer.ok("");
            case "setpassword":
                user.password = form.get("password");
                return Answer.ok("");
            case "profileedit":
                user.firstName = form.get("firstName");
                user.lastName = form.get("lastName");
                user.img = form.get("img");
                return Answer.ok("");
            case "profileget": {
                User other = users.get(id(form.get("number")));
                return other == null ? Answer.fail("User not found") : Answer.ok(other.profile());
            }
            case "blockcontacts":
                // The numbers the user blocked; "block" adds one, "unblock" takes one off first.
                synchronized (user.blocked) {
                    String block = id(form.getOrDefault("block", "")), unblock = id(form.getOrDefault("unblock", ""));
                    if (!block.isEmpty() && !user.blocked.contains(block)) user.blocked.add(block);
                    if (!unblock.isEmpty()) user.blocked.remove(unblock);
                    return Answer.ok(new ArrayList<>(user.blocked));
                }
            case "usercheck": {
                // Presence of the users named in numbers: online while their messaging connection
                // waits or was just renewed, unless they hide it (SHOW_ONLINE_STATUS false), else
                // offline; unavalabile when no such user.
                List<Map<String, String>> states = new ArrayList<>();
                for (String number : form.getOrDefault("numbers", "").split(",")) {
                    if (number.isEmpty()) continue;
                    User other = users.get(id(number));
                    Map<String, String> state = new LinkedHashMap<>();
                    state.put("id", id(number));
                    state.put("status", other == null ? "unavalabile"
                            : !"false".equals(other.settings.get("SHOW_ONLINE_STATUS"))
                            && (other.online || System.currentTimeMillis() - other.lastSeen < ONLINE_GAP_MS) ? "online" : "offline");
                    states.add(state);
                }
                return Answer.ok(states);
            }
            case "checknumbers": {
                // Which of numbers are the app's users, each with its profile when it is.
                List<Map<String, Object>> checked = new ArrayList<>();
                for (String number : form.getOrDefault("numbers", "").split(",")) {
                    if (number.isEmpty()) continue;
                    User other = users.get(id(number));
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("registered", other != null);
                    item.put("fullNumber", id(number));
                    item.put("email", other == null ? null : other.email);
                    item.put("profileInfo", other == null ? null : other.profile());
                    checked.add(item);
                }
                return Answer.ok(checked);
            }
            case "roomcreate": {
                // A group made by the user ("name", "members": the app users' numbers, comma-separated):
                // its owner is the user, the others plain members. The answer: the group's new id.
                Room room = new Room();
                room.name = form.get("name");
                room.roles.put(user.number, "OWNER");
                for (String member : form.getOrDefault("members", "").split(",")) {
                    if (users.containsKey(id(member))) room.roles.putIfAbsent(id(member), "MEMBER");
                }
                String uid = "g" + UUID.randomUUID();
                rooms.put(uid, room);
                return Answer.ok(uid);
            }
            case "roomaddmember":
                // A member added by the group's owner or an admin: "add", an app user's number, joins as
                // a plain member. The rest (the group taken from "members", the answer) is as below.
            case "roomchangerole": {
                // A group's admins, changed by its owner or an admin: a member's role ("number", "role"
                // ADMIN or MEMBER) or whether all are admins ("adminState" ALL_ADMIN or NONE). Groups are
                // made on the app's side: one the server doesn't know yet is taken as its owner names it
                // ("members": number:ROLE,...). The answer: the group's admin state and roles.
                String uid = form.getOrDefault("room", "");
                Room room = rooms.get(uid);
                if (room == null) {
                    room = new Room();
                    for (String member : form.getOrDefault("members", "").split(",")) {
                        String[] parts = member.split(":");
                        if (parts.length == 2) room.roles.put(id(parts[0]), parts[1]);
                    }
                    if (!"OWNER".equals(room.roles.get(user.number))) return Answer.fail("Not the group's owner");
                    rooms.putIfAbsent(uid, room);
                    room = rooms.get(uid);
                }
                synchronized (room) {
                    String role = room.roles.get(user.number);
                    if (!"OWNER".equals(role) && !"ADMIN".equals(role) && !(room.allAdmin && role != null)) return Answer.fail("Not an admin");
                    String number = id(form.getOrDefault("number", ""));
                    if (form.containsKey("add")) {
                        if (users.get(id(form.get("add"))) == null) return Answer.fail("Not a user");
                        room.roles.putIfAbsent(id(form.get("add")), "MEMBER");
                    } else if (form.containsKey("adminState")) {
                        room.allAdmin = "ALL_ADMIN".equals(form.get("adminState"));
                    } else if (room.roles.containsKey(number) && !"OWNER".equals(room.roles.get(number))) {
                        room.roles.put(number, "ADMIN".equals(form.get("role")) ? "ADMIN" : "MEMBER");
                    } else {
                        return Answer.fail("Not a member");
                    }
                    Map<String, Object> state = new LinkedHashMap<>();
                    state.put("adminState", room.allAdmin ? "ALL_ADMIN" : "NONE");
                    state.put("members", new LinkedHashMap<>(room.roles));
                    return Answer.ok(state);
                }
            }
            case "scammerreport": {
                // A user reported as a scammer: the report is kept with who sent it.
                if (form.getOrDefault("number", "").isEmpty()) return Answer.fail("No number");
                Map<String, String> report = new LinkedHashMap<>();
                report.put("from", user.number);
                report.put("number", id(form.get("number")));
                report.put("type", form.get("type"));
                reports.add(report);
                return Answer.ok("");
            }
            case "getroaminglist":
            case "getjoinedservices":
            case "getjoinednetwork":
            case "getpaymenthistory":
            case "getcallhistory":
            case "getpackage":
                // This server sells nothing: no roaming numbers, services, networks, payments,
                // paid calls or sticker packs.
                return Answer.ok(Collections.emptyList());
            case "addcryptkey":
                user.cryptKey = form.get("key");
                return Answer.ok("");
            case "removecryptkey":
                user.cryptKey = null;
                return Answer.ok("");
            case "getsignedurllist": {
                // One upload-and-download address in the file store per name asked for.
                List<String> urls = new ArrayList<>();
                for (String key : form.getOrDefault("keys", "").split(",")) {
                    if (!key.isEmpty()) urls.add(base + "/files/" + user.number + "/" + UUID.randomUUID() + "/" + key);
                }
                return Answer.ok(urls);
            }
            case "sendmsgclient": {
                Room room = rooms.get(form.getOrDefault("to", ""));
                if (room != null) {
                    Map<String, Object> event = event("message", user, form.get("msgId"));
                    event.put("message", form.get("message"));
                    return toRoom(form.get("to"), room, user, event);
                }
                User to = users.get(id(form.get("to")));
                if (to == null) return Answer.fail("User not found");
                if (!to.blocked.contains(user.number)) {
                    Map<String, Object> event = event("message", user, form.get("msgId"));
                    event.put("message", form.get("message"));
                    to.inbox.add(event);
                }
                return Answer.ok(form.get("msgId"));
            }
            case "senddelivery": {
                // A delivery or seen receipt, back to the message's sender (or to a group's members).
                Room room = rooms.get(form.getOrDefault("to", ""));
                if (room != null) return toRoom(form.get("to"), room, user, event(form.getOrDefault("status", "delivery"), user, form.get("msgId")));
                User to = users.get(id(form.get("to")));
                if (to == null) return Answer.fail("User not found");
                to.inbox.add(event(form.getOrDefault("status", "delivery"), user, form.get("msgId")));
                return Answer.ok(form.get("msgId"));
            }
            case "sendtyping": {
                // The user types, records or sends a file (kind) in the chat with to: told to to.
                User to = users.get(id(form.get("to")));
                if (to == null) return Answer.fail("User not found");
                Map<String, Object> event = event("typing", user, null);
                event.put("kind", form.get("kind"));
                to.inbox.add(event);
                return Answer.ok("");
            }
            case "callsignal": {
                // A call's signal (invite, ringing, accept, decline, hangup), relayed to the call's
                // other party; an invite also carries the caller's name and when it was placed.
                User to = users.get(id(form.get("to")));
                if (to == null) return Answer.fail("User not found");
                Map<String, Object> event = event("call_" + form.get("signal"), user, null);
                event.put("callId", form.get("callId"));
                if ("invite".equals(form.get("signal"))) {
                    event.put("video", form.get("video"));
                    event.put("firstName", user.firstName);
                    event.put("lastName", user.lastName);
                    event.put("time", System.currentTimeMillis());
                }
                to.inbox.add(event);
                return Answer.ok(form.get("callId"));
            }
            case "groupcallsignal": {
                // A group call's signal: "conference" calls the members (and its starter back) into
                // the group roomId's call, "join" adds the user to it; any other signal goes to
                // everyone else in the call, and a hang-up leaves it.
                String callId = form.get("callId");
                String signal = form.get("signal");
                List<String> call = groupCalls.computeIfAbsent(callId, k -> Collections.synchronizedList(new ArrayList<>()));
                if (signal.equals("conference")) {
                    // A new call calls its starter back too; a running one calls only the new members.
                    List<String> called = new ArrayList<>();
                    if (call.isEmpty()) called.add(user.number);
                    for (String member : form.getOrDefault("members", "").split(",")) {
                        if (users.containsKey(id(member)) && !call.contains(id(member)) && !called.contains(id(member))) called.add(id(member));
                    }
                    call.addAll(called);
                    for (String member : called) {
                        Map<String, Object> event = event("call_invite", user, null);
                        event.put("callId", callId);
                        event.put("roomId", form.get("roomId"));
                        event.put("initiator", user.number);
                        event.put("time", System.currentTimeMillis());
                        users.get(member).inbox.add(event);
                    }
                    return Answer.ok(callId);
                }
                if (signal.equals("join") && !call.contains(user.number)) call.add(user.number);
                for (String member : new ArrayList<>(call)) {
                    if (member.equals(user.number)) continue;
                    Map<String, Object> event = event(signal.equals("join") ? "call_accept" : "call_" + signal, user, null);
                    event.put("callId", callId);
                    users.get(member).inbox.add(event);
                }
                if (signal.equals("hangup") || signal.equals("decline")) call.remove(user.number);
                if (call.isEmpty()) groupCalls.remove(callId);
                return Answer.ok(callId);
            }
            case "sendsms": {
                // An SMS to a number outside the app, paid from the user's credit; it is printed, not sent.
                if (user.smsCredit <= 0) return Answer.fail("Not enough credit");
                user.smsCredit--;
                System.out.println("SMS to " + form.get("to") + ": " + form.get("message"));
                return Answer.ok("OK");
            }
            case "deleteuser":
                users.remove(user.number);
                return Answer.ok("");
            default:
                return Answer.fail("Unknown request " + name);
        }
    }

    /** The messaging connection: the user's events, waiting up to wait ms (at most POLL_MS) for the first, and the account's settings. */
    private Answer poll(Map<String, String> form) {
        User user = user(form);
        if (user == null) return new Answer(false, null, "401 Unauthorized");
        user.online = true;
        List<Map<String, Object>> events = new ArrayList<>();
        try {
            long wait = Math.min(POLL_MS, Long.parseLong(form.getOrDefault("wait", String.valueOf(POLL_MS))));
            Map<String, Object> first = user.inbox.poll(wait, TimeUnit.MILLISECONDS);
            if (first != null) {
                events.add(first);
                user.inbox.drainTo(events);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            user.online = false;
            user.lastSeen = System.currentTimeMillis();
        }
        // The message is the account's settings, which the engine hands on with the registration.
        return new Answer(true, events, "{\"settings\":{\"ban\":" + user.ban + "}}");
    }

    /**
     * A message or receipt to the group uid: to each member but the sender, with the group's id, name
     * and members' roles ("room"); only a member sends to the group.
     */
    private Answer toRoom(String uid, Room room, User from, Map<String, Object> event) {
        synchronized (room) {
            if (!room.roles.containsKey(from.number)) return Answer.fail("Not a member");
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("id", uid);
            group.put("name", room.name);
            group.put("members", new LinkedHashMap<>(room.roles));
            event.put("room", group);
            for (String member : room.roles.keySet()) {
                User to = users.get(member);
                if (to != null && !member.equals(from.number)) to.inbox.add(event);
            }
        }
        return Answer.ok(event.get("msgId"));
    }

    private static Map<String, Object> event(String type, User from, String msgId) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("from", from.number);
        event.put("msgId", msgId);
        return event;
    }

    private static Map<String, String> document(String url, String status) {
        Map<String, String> document = new LinkedHashMap<>();
        document.put("url", url);
        document.put("documentStatus", status);
        return document;
    }

    private User newUser(String number, String region) {
        User user = new User(number);
        user.region = region != null && !region.isEmpty() ? region : region(number);
        users.put(number, user);
        return user;
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (email != null && email.equalsIgnoreCase(user.email)) return user;
        }
        return null;
    }

    /** The user the form's username and token (the access token, or the password the user set) sign in, or null. */
    private User user(Map<String, String> form) {
        User user = users.get(id(form.get("username")));
        String token = form.get("token");
        return user != null && (user.token.equals(token) || token != null && token.equals(user.password)) ? user : null;
    }

    private void issuePin(String id, String how) {
        String pin = String.format("%04d", random.nextInt(10_000));
        pins.put(id, pin);
        System.out.println("PIN " + pin + " sent by " + how + " to " + id);
    }

    private boolean usePin(String id, String pin) {
        return id != null && pin != null && pins.remove(id, pin);
    }

    /** The region of a number with its calling code, or null for a number that is not valid. */
    private static String region(String number) {
        if (number == null) return null;
        if (number.startsWith("87") || number.startsWith("10")) return COUNTRY;
        try {
            Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse("+" + number, null);
            return PhoneNumberUtil.getInstance().isValidNumber(parsed)
                    ? PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsed) : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    /** A number as users are kept: digits without "+". */
    private static String id(String number) {
        return number == null ? null : number.startsWith("+") ? number.substring(1) : number;
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        if (exchange.getRequestMethod().equals("PUT")) {
            files.put(path, exchange.getRequestBody().readAllBytes());
            send(exchange, 200, "text/plain", "");
        } else {
            byte[] content = files.get(path);
            exchange.sendResponseHeaders(content == null ? 404 : 200, content == null ? -1 : content.length);
            if (content != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            }
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = exchange.getRequestMethod().equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private void answer(HttpExchange exchange, Answer answer) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("ok", answer.ok);
        json.put("body", answer.body);
        json.put("message", answer.message);
        send(exchange, answer.ok || answer.message == null || !answer.message.startsWith("401") ? 200 : 401,
                "application/json", gson.toJson(json));
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static final class Answer {
        final boolean ok;
        final Object body;
        final String message;

        Answer(boolean ok, Object body, String message) {
            this.ok = ok;
            this.body = body;
            this.message = message;
        }

        static Answer ok(Object body) {
            return new Answer(true, body, null);
        }

        static Answer fail(String message) {
            return new Answer(false, null, message);
        }
    }
}
