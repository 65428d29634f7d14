// Stand-in for the app's backend (app.backend.example and the banner file host; neither can be had): a small
// HTTP server keeping accounts, codes, sessions, families, measurements, feedback, usage logs and ads in memory,
// serving the backstage requests of com.vellenia.backstage and the net library's (README: "The backend setting", "stubs/").
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Keeps all state in memory. serve reads the raw target, merges query and form parameters, and
 * takes the session id from the Cookie header. route then answers the open operations under the
 * object's lock and hands the rest, once a live session is found, to account and measurement. JSON
 * answers always go out as HTTP 200 with the real outcome in the envelope's status.
 */
public class BackendServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final long CODE_MS = 10 * 60 * 1000L;
    private static final long IDLE_MS = 30 * 60 * 1000L;
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    // NormalBean and login treat 201 as success, so backstage failures answer 400; the net library fails on any non-200.
    private static final int FAIL = 400;
    private static final int NET_FAIL = 201;
    private static final String[] PAGE_TITLES = {null, "User Agreement", "Privacy Policy", "Operation Guide",
            "Health Tips", null, "About"};
    private static final String[] PAGE_TEXTS = {null,
            "By using this app you agree to keep your account details private and to use measurements for reference only.",
            "Your phone number or e-mail, family members and measurements are kept only to show them back to you.",
            "Switch the device on, choose it in the app, wait for the connection, then start the measurement.",
            "Rest five minutes before measuring, sit upright and keep the cuff at heart level.",
            null, "A client for a blood-pressure meter and a thermometer."};

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Random random = new Random();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> records = new HashMap<>();
    private final List<JsonObject> useLogs = new ArrayList<>();
    private final JsonArray ads;
    private boolean noAds;
    private final long started = System.currentTimeMillis();
    private long seq = 1000;
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    private static class Session {
        /**
         * A session made by sendCode has only code fields; loggedIn treats it as logged out until
         * useCode sets contactKey.
         */
        String contactKey, codeFor, code;
        long codeTime, lastUsed;
    }

    private static class Member {
        String id, uid, name, phone;
        int age, sex;
    }

    private static class Account {
        String contactKey, password, familyId;
        final List<Member> members = new ArrayList<>();
        final List<Map<String, Object>> feedback = new ArrayList<>();
    }

    private static class Reply {
        int code;
        String type, cookie;
        byte[] body;
    }

    public BackendServer() {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/ads.json");
        if (in == null) {
            throw new IllegalStateException("backend/ads.json is not on the class path");
        }
        ads = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
    }

    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-standin");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized String getBaseUrl() {
        return baseUrl;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer();
        System.out.println(backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    // ---- for tests ----

    /** The last code sent to this phone or e-mail, or null. */
    public synchronized String lastCode(String contactKey) {
        return lastCodes.get(contactKey);
    }

    /** Creates an account (password as the app encodes it) and returns a logged-in session id. */
    public synchronized String addAccount(String contactKey, String password) {
        createAccount(contactKey, password);
        return newSession(contactKey);
    }

    public synchronized boolean hasAccount(String contactKey) {
        return accounts.containsKey(contactKey);
    }

    /** Ends a session as an expiry would; takes the bare id or "JSESSIONID=id". */
    public synchronized void expireSession(String sessionId) {
        sessions.remove(sessionId.replace("JSESSIONID=", "").trim());
    }

    /** The family list as myFamilyUsers answers it (lastType 0), or null without the account. */
    public synchronized List<Map<String, Object>> members(String contactKey) {
        Account account = accounts.get(contactKey);
        return account == null ? null : familyList(account, "bloodPressure");
    }

    /** Adds a family member to the account as addWithFimily does; returns its UID. */
    public synchronized String addMember(String contactKey, String name, int age, int sex) {
        JsonObject info = new JsonObject();
        info.addProperty("name", name);
        info.addProperty("age", age);
        info.addProperty("sex", sex);
        JsonObject user = new JsonObject();
        user.add("clientUserInfo", info);
        JsonObject body = new JsonObject();
        body.add("clientUser", user);
        Account account = accounts.get(contactKey);
        addMember(account, body);
        return account.members.get(account.members.size() - 1).uid;
    }

    /** Copies of the records of a member UID; kind is bloodPressure, heartRate or temperature. */
    public synchronized List<Map<String, Object>> records(String uid, String kind) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : list(kind, uid)) {
            out.add(new LinkedHashMap<>(r));
        }
        return out;
    }

    public synchronized void addBloodPressure(String uid, int high, int low, int level, int rate, String createTime) {
        store("bloodPressure", uid, createTime, "highValue", high, "lowValue", low, "level", level);
        store("heartRate", uid, createTime, "rate", rate);
    }

    public synchronized void addTemperature(String uid, double tempValue, int level, String createTime) {
        store("temperature", uid, createTime, "tempValue", tempValue, "level", level);
    }

    public synchronized int feedbackCount(String contactKey) {
        Account account = accounts.get(contactKey);
        return account == null ? 0 : account.feedback.size();
    }

    /** Answers the oldest unanswered feedback of the account. */
    public synchronized void answerFeedback(String contactKey, String answer) {
        List<Map<String, Object>> list = accounts.get(contactKey).feedback;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).get("processing") == null) {
                list.get(i).put("processing", answer);
                list.get(i).put("updateTime", now());
                return;
            }
        }
    }

    /** With true the ad service has no ads to give (as on a day without campaigns); false restores its data. */
    public synchronized void noAds(boolean none) {
        noAds = none;
    }

    public synchronized int useLogCount() {
        return useLogs.size();
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            // The raw request target: "//sjtyApi/..." would otherwise be read as an authority.
            String raw = exchange.getRequestURI().toString();
            int q = raw.indexOf('?');
            // Collapses repeated slashes, so "//sjtyApi//app/login" becomes "/sjtyApi/app/login".
            String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/+", "/");
            Map<String, List<String>> params = new HashMap<>();
            parse(q < 0 ? "" : raw.substring(q + 1), params);
            String body = read(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // Form fields are added after the query ones, and one() reads the first value, so the
            // query wins when a key is in both.
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body, params);
            }
            reply = route(path, params, body, sessionId(exchange.getRequestHeaders().get("Cookie")));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = envelope(FAIL, "bad request: " + e.getMessage(), null);
        }
        if (reply.cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + reply.cookie + "; Path=/; HttpOnly");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        // A length of -1 tells HttpExchange that there is no body, as for the empty 404 replies.
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private synchronized Reply route(String path, Map<String, List<String>> p, String body, String sid) {
        if (path.startsWith("/webFile/file/")) {
            // substring(14) drops "/webFile/file/", leaving e.g. "ad7.png". A colour that is not
            // "#" plus hex digits throws here, and serve turns that into a 400 envelope.
            JsonObject ad = adFor(path.substring(14), ".png");
            return ad == null ? raw(404, "text/plain", new byte[0])
                    : raw(200, "image/png", png(Integer.parseInt(ad.get("color").getAsString().substring(1), 16)));
        }
        if (path.startsWith("/webHtml/html/")) {
            JsonObject ad = adFor(path.substring(14), ".html");
            return ad == null ? page(404, "Not found", "No such page.")
                    : page(200, ad.get("title").getAsString(), ad.get("title").getAsString() + ".");
        }
        if (!path.startsWith("/sjtyApi/app/")) {
            return raw(404, "text/plain", new byte[0]);
        }
        String op = path.substring(13);
        switch (op) {
            case "sendCode_1":
                return sendCode(one(p, "contactKey"));
            case "register":
                return register(sid, one(p, "contactKey"), one(p, "password"), one(p, "code"));
            case "login": {
                Account account = accounts.get(one(p, "contactKey"));
                if (account == null || !account.password.equals(one(p, "password"))) {
                    return envelope(FAIL, "wrong account or password", null);
                }
                return envelope(200, "success", newSession(account.contactKey));
            }
            case "updatePwdByCode":
                return updatePassword(sid, one(p, "contactKey"), one(p, "newPwd"), one(p, "code"));
            case "logout":
                if (sid != null) {
                    sessions.remove(sid);
                }
                return envelope(200, "success", null);
            case "product/checkState":
                return envelope(403, "product state service not available", null);
            case "ad/lastWeek":
                return lastWeekAds(one(p, "type"), one(p, "lastId"));
            case "useLog/add": {
                JsonObject log = JsonParser.parseString(body).getAsJsonObject();
                if (!log.has("content")) {
                    return envelope(NET_FAIL, "content is required", null);
                }
                useLogs.add(log);
                return envelope(200, "success", null);
            }
            case "page": {
                // Only a single digit is read; "10" or an empty type becomes 0, which has no page
                // and gets 404.
                int type = one(p, "type").matches("\\d") ? Integer.parseInt(one(p, "type")) : 0;
                if (type >= PAGE_TITLES.length || PAGE_TITLES[type] == null) {
                    return page(404, "Not found", "No such page.");
                }
                return page(200, PAGE_TITLES[type], PAGE_TEXTS[type]);
            }
            default:
                break;
        }
        Account account = loggedIn(sid);
        if (account == null) {
            return envelope(401, "please log in again", null);
        }
        return account(account, sid, op, p, body);
    }

    private Reply account(Account a, String sid, String op, Map<String, List<String>> p, String body) {
        switch (op) {
            case "inspectToken":
                return envelope(200, "success", true);
            case "clientUser/getSelfInfo": {
                Map<String, Object> self = new LinkedHashMap<>();
                // Index 0 is always the holder: createAccount adds it first, and deleteMembers
                // never searches it.
                self.put("id", a.members.get(0).id);
                return envelope(200, "success", self);
            }
            case "clientUser/deleteAccount": {
                for (Member m : a.members) {
                    removeRecords(m.uid);
                }
                accounts.remove(a.contactKey);
                Iterator<Session> it = sessions.values().iterator();
                while (it.hasNext()) {
                    if (a.contactKey.equals(it.next().contactKey)) {
                        it.remove();
                    }
                }
                return envelope(200, "success", null);
            }
            case "feedback/add": {
                String content = one(p, "content").trim();
                if (content.isEmpty()) {
                    return envelope(NET_FAIL, "content is required", null);
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("context", content);
                item.put("processing", null);
                item.put("updateTime", now());
                // New feedback goes to the front, so the list is newest first and answerFeedback,
                // walking from the end, reaches the oldest unanswered item.
                a.feedback.add(0, item);
                return envelope(200, "success", null);
            }
            case "feedback/list":
                return envelope(200, "success", a.feedback);
            case "familyUser/addWithFimily":
                return addMember(a, JsonParser.parseString(body).getAsJsonObject());
            case "familyUser/myFamilyUsers": {
                String lastType = one(p, "lastType");
                if (!lastType.equals("0") && !lastType.equals("1")) {
                    return envelope(FAIL, "lastType must be 0 or 1", null);
                }
                return envelope(200, "success", familyList(a, lastType.equals("0") ? "bloodPressure" : "temperature"));
            }
            case "familyUser/deleteByIds":
                return deleteMembers(a, p.get("ids"), one(p, "familyId"));
            default:
                return measurement(a, op, p, body);
        }
    }

    private Reply measurement(Account a, String op, Map<String, List<String>> p, String body) {
        boolean add = op.endsWith("/add");
        JsonObject o = add ? JsonParser.parseString(body).getAsJsonObject() : null;
        // Add operations read userId from the JSON body and the others from parameters; an unknown
        // uid leaves m null.
        String uid = add ? (o.has("userId") ? o.get("userId").getAsString() : "") : one(p, "userId");
        Member m = member(a, uid);
        Map<String, Object> data = new LinkedHashMap<>();
        switch (op) {
            case "bloodPressure/add":
            case "heartRate/add":
            case "temperature/add":
                if (m == null) {
                    return envelope(404, "no such member", null);
                }
                if (op.startsWith("blood")) {
                    store("bloodPressure", uid, now(), "highValue", o.get("highValue").getAsInt(),
                            "lowValue", o.get("lowValue").getAsInt(), "level", o.get("level").getAsInt());
                } else if (op.startsWith("heart")) {
                    store("heartRate", uid, now(), "rate", o.get("rate").getAsInt());
                } else {
                    store("temperature", uid, now(), "tempValue", o.get("tempValue").getAsDouble(),
                            "level", o.get("level").getAsInt());
                }
                return envelope(200, "success", null);
            case "bloodPressure/userLastBloodPandHR":
            case "temperature/userLastTemperature":
                if (m == null) {
                    return envelope(204, "no such member", null);
                }
                for (String kind : op.startsWith("blood") ? new String[]{"bloodPressure", "heartRate"} : new String[]{"temperature"}) {
                    data.put(kind, last(kind, uid));
                }
                return envelope(200, "success", data);
            case "bloodPressure/userBloodPandHRList":
            case "temperature/userTemperatureList": {
                if (m == null) {
                    return envelope(404, "no such member", null);
                }
                String start = time(one(p, "startTime"));
                String end = time(one(p, "endTime"));
                if (start == null || end == null) {
                    return envelope(FAIL, "startTime and endTime must be " + TIME, null);
                }
                for (String kind : op.startsWith("blood") ? new String[]{"bloodPressure", "heartRate"} : new String[]{"temperature"}) {
                    List<Map<String, Object>> in = new ArrayList<>();
                    for (Map<String, Object> r : list(kind, uid)) {
                        String t = (String) r.get("createTime");
                        // Plain string comparison works because time() and now() give the
                        // fixed-width form, whose lexical order is time order.
                        if (t.compareTo(start) >= 0 && t.compareTo(end) <= 0) {
                            in.add(r);
                        }
                    }
                    // The keys become "bloodPressures", "heartRates" and "temperatures".
                    data.put(kind + "s", in);
                }
                return envelope(200, "success", data);
            }
            default:
                return raw(404, "text/plain", new byte[0]);
        }
    }

    // ---- accounts, codes, sessions ----

    private Reply sendCode(String contactKey) {
        if (contactKey.trim().isEmpty()) {
            return envelope(NET_FAIL, "contactKey is required", null);
        }
        Session s = new Session();
        s.codeFor = contactKey;
        // Always six digits: 42 becomes "000042".
        s.code = String.format("%06d", random.nextInt(1000000));
        s.codeTime = System.currentTimeMillis();
        s.lastUsed = s.codeTime;
        String id = newId();
        sessions.put(id, s);
        lastCodes.put(contactKey, s.code);
        System.out.println("code for " + contactKey + ": " + s.code);
        Reply reply = envelope(200, "success", null);
        // The code belongs to a new session whose id goes back as the cookie, so register and
        // updatePwdByCode must send that cookie back.
        reply.cookie = id;
        return reply;
    }

    /** Checks and uses up the code of the session; returns the failure text or null. */
    private String useCode(String sid, String contactKey, String code) {
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null || s.code == null) {
            return "please get a verification code first";
        }
        if (!contactKey.equals(s.codeFor)) {
            return "the code was sent to another account";
        }
        if (System.currentTimeMillis() - s.codeTime > CODE_MS) {
            return "the verification code has expired";
        }
        if (!s.code.equals(code.trim())) {
            return "wrong verification code";
        }
        // Clearing the code makes it single-use, and setting contactKey logs this session in,
        // which is why register returns sid.
        s.code = null;
        s.contactKey = contactKey;
        s.lastUsed = System.currentTimeMillis();
        return null;
    }

    private Reply register(String sid, String contactKey, String password, String code) {
        if (contactKey.trim().isEmpty() || password.isEmpty()) {
            return envelope(NET_FAIL, "contactKey and password are required", null);
        }
        if (accounts.containsKey(contactKey)) {
            return envelope(NET_FAIL, "this account already exists", null);
        }
        String error = useCode(sid, contactKey, code);
        if (error != null) {
            return envelope(NET_FAIL, error, null);
        }
        createAccount(contactKey, password);
        return envelope(200, "success", sid);
    }

    private Reply updatePassword(String sid, String contactKey, String password, String code) {
        Account account = accounts.get(contactKey);
        if (account == null) {
            return envelope(FAIL, "no such account", null);
        }
        if (password.isEmpty()) {
            return envelope(FAIL, "newPwd is required", null);
        }
        String error = useCode(sid, contactKey, code);
        if (error != null) {
            return envelope(FAIL, error, null);
        }
        account.password = password;
        return envelope(200, "success", sid);
    }

    private void createAccount(String contactKey, String password) {
        Account account = new Account();
        account.contactKey = contactKey;
        account.password = password;
        // seq is shared by every id. The first account after start gets familyId 1001, holder id
        // 1002 and uid 1003.
        account.familyId = String.valueOf(++seq);
        Member holder = new Member();
        holder.name = "";
        holder.phone = contactKey;
        holder.id = String.valueOf(++seq);
        holder.uid = String.valueOf(++seq);
        account.members.add(holder);
        accounts.put(contactKey, account);
    }

    private String newSession(String contactKey) {
        Session s = new Session();
        s.contactKey = contactKey;
        s.lastUsed = System.currentTimeMillis();
        String id = newId();
        sessions.put(id, s);
        return id;
    }

    private String newId() {
        return String.format("%016X%016X", random.nextLong(), random.nextLong());
    }

    private Account loggedIn(String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        if (s == null || s.contactKey == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // A session unused for more than 30 minutes is dropped; each successful use restarts the
        // count.
        if (now - s.lastUsed > IDLE_MS) {
            sessions.remove(sid);
            return null;
        }
        s.lastUsed = now;
        return accounts.get(s.contactKey);
    }

    private static String sessionId(List<String> cookieHeaders) {
        if (cookieHeaders == null) {
            return null;
        }
        for (String header : cookieHeaders) {
            for (String part : header.split(";")) {
                part = part.trim();
                if (part.startsWith("JSESSIONID=")) {
                    return part.substring(11);
                } else if (!part.isEmpty() && part.indexOf('=') < 0) {
                    return part;
                }
            }
        }
        return null;
    }

    // ---- families and records ----

    private Reply addMember(Account a, JsonObject o) {
        JsonObject user = o.has("clientUser") && o.get("clientUser").isJsonObject() ? o.getAsJsonObject("clientUser") : new JsonObject();
        JsonObject info = user.has("clientUserInfo") && user.get("clientUserInfo").isJsonObject()
                ? user.getAsJsonObject("clientUserInfo") : new JsonObject();
        // A top-level name wins over clientUserInfo.name.
        String name = text(o, "name").isEmpty() ? text(info, "name") : text(o, "name");
        if (name.trim().isEmpty()) {
            return envelope(FAIL, "the member needs a name", null);
        }
        Member m = new Member();
        m.name = name;
        m.phone = text(user, "phone");
        // An age that is not all digits becomes 0; only a sex of "1" gives 1.
        m.age = text(info, "age").matches("\\d+") ? Integer.parseInt(text(info, "age")) : 0;
        m.sex = text(info, "sex").equals("1") ? 1 : 0;
        m.id = String.valueOf(++seq);
        m.uid = String.valueOf(++seq);
        a.members.add(m);
        return envelope(200, "success", m.id);
    }

    private Reply deleteMembers(Account a, List<String> ids, String familyId) {
        if (!a.familyId.equals(familyId)) {
            return envelope(FAIL, "no such family", null);
        }
        if (ids == null || ids.isEmpty()) {
            return envelope(FAIL, "no member chosen", null);
        }
        List<Member> gone = new ArrayList<>();
        for (String id : ids) {
            Member found = null;
            // Starting at 1 skips the holder, so the holder's id gives "no such member".
            for (Member m : a.members.subList(1, a.members.size())) {
                if (m.id.equals(id)) {
                    found = m;
                }
            }
            if (found == null) {
                return envelope(FAIL, "no such member: " + id, null);
            }
            gone.add(found);
        }
        // Removal starts only after every id has been found, so one bad id leaves the family
        // unchanged.
        for (Member m : gone) {
            a.members.remove(m);
            removeRecords(m.uid);
        }
        return envelope(200, "success", null);
    }

    private List<Map<String, Object>> familyList(Account a, String kind) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Member m : a.members) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", m.id);
            item.put("age", m.age);
            item.put("name", m.name);
            item.put("sex", m.sex);
            item.put("UID", m.uid);
            Map<String, Object> last = last(kind, m.uid);
            item.put("createTime", last == null ? null : last.get("createTime"));
            item.put("familyId", a.familyId);
            out.add(item);
        }
        return out;
    }

    private static Member member(Account a, String uid) {
        for (Member m : a.members) {
            if (m.uid.equals(uid)) {
                return m;
            }
        }
        return null;
    }

    private List<Map<String, Object>> list(String kind, String uid) {
        List<Map<String, Object>> l = records.get(kind + ":" + uid);
        // Even a read stores an empty list, so lookups of unknown uids leave empty entries behind.
        if (l == null) {
            l = new ArrayList<>();
            records.put(kind + ":" + uid, l);
        }
        return l;
    }

    private Map<String, Object> last(String kind, String uid) {
        List<Map<String, Object>> l = list(kind, uid);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Keeps each list in time order; later records of the same second go after. */
    private void store(String kind, String uid, String createTime, Object... fields) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            r.put((String) fields[i], fields[i + 1]);
        }
        r.put("createTime", createTime);
        List<Map<String, Object>> l = list(kind, uid);
        int at = l.size();
        // A record with a time of 10:00:03 goes before one of 10:00:05; one with an equal time
        // goes after it.
        while (at > 0 && ((String) l.get(at - 1).get("createTime")).compareTo(createTime) > 0) {
            at--;
        }
        l.add(at, r);
    }

    private void removeRecords(String uid) {
        for (String kind : new String[]{"bloodPressure", "heartRate", "temperature"}) {
            records.remove(kind + ":" + uid);
        }
    }

    // ---- ads and pages ----

    private Reply lastWeekAds(String type, String lastId) {
        // A lastId that is not all digits becomes -1, which lets every id through.
        long after = lastId.matches("\\d+") ? Long.parseLong(lastId) : -1;
        JsonArray out = new JsonArray();
        for (JsonElement e : ads) {
            JsonObject ad = e.getAsJsonObject();
            int daysAgo = ad.get("daysAgo").getAsInt();
            if (!noAds && ad.get("type").getAsString().equals(type) && daysAgo <= 7 && ad.get("id").getAsLong() > after) {
                JsonObject html = new JsonObject();
                html.addProperty("coverUrl", baseUrl + "/webFile/file/ad" + ad.get("id").getAsString() + ".png");
                if (!ad.has("noPage")) {
                    html.addProperty("contentUrl", baseUrl + "/webHtml/html/ad" + ad.get("id").getAsString() + ".html");
                }
                html.add("type1", ad.get("type1"));
                JsonObject item = new JsonObject();
                item.add("id", ad.get("id"));
                item.add("html", html);
                // Derived from the start time, so an ad's createTime is the same on every call.
                item.addProperty("createTime", new SimpleDateFormat(TIME).format(started - daysAgo * DAY_MS));
                out.add(item);
            }
        }
        return envelope(200, "success", out);
    }

    private JsonObject adFor(String file, String suffix) {
        for (JsonElement e : ads) {
            if (file.equals("ad" + e.getAsJsonObject().get("id").getAsString() + suffix)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Reply page(int code, String title, String text) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>";
        return raw(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A solid-colour 320x160 PNG. */
    private static byte[] png(int rgb) {
        try {
            int w = 320, h = 160;
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(pixels);
            for (int y = 0; y < h; y++) {
                // Each row starts with filter byte 0, followed by 8-bit red, green and blue.
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16 & 255);
                    z.write(rgb >> 8 & 255);
                    z.write(rgb & 255);
                }
            }
            z.close();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            // The width 320 is written as bytes 0, 0, 1, 64; then come bit depth 8 and colour type
            // 2 (truecolour), with compression, filter and interlace all 0.
            new DataOutputStream(header).write(new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        // As PNG requires, the CRC covers the type and the data but not the length.
        out.writeInt((int) crc.getValue());
    }

    // ---- helpers ----

    private Reply envelope(int status, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("message", message);
        m.put("data", data);
        return raw(200, JSON, gson.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply raw(int code, String type, byte[] body) {
        Reply r = new Reply();
        r.code = code;
        r.type = type;
        r.body = body;
        return r;
    }

    private static String now() {
        return new SimpleDateFormat(TIME).format(System.currentTimeMillis());
    }

    /** The time in the canonical form, or null when it is not a time. */
    private static String time(String s) {
        SimpleDateFormat f = new SimpleDateFormat(TIME);
        // Non-lenient, so a month of 13 fails instead of rolling over; formatting the parsed value
        // gives the fixed-width form.
        f.setLenient(false);
        try {
            return f.format(f.parse(s.trim()));
        } catch (ParseException e) {
            return null;
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static String one(Map<String, List<String>> p, String key) {
        List<String> l = p.get(key);
        // A missing parameter gives "", so callers can trim or compare without a null check.
        return l == null || l.isEmpty() ? "" : l.get(0);
    }

    private static void parse(String s, Map<String, List<String>> into) {
        for (String part : s.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int i = part.indexOf('=');
            String key = decode(i < 0 ? part : part.substring(0, i));
            if (!into.containsKey(key)) {
                into.put(key, new ArrayList<String>());
            }
            // A key without "=" gets an empty value.
            into.get(key).add(i < 0 ? "" : decode(part.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
