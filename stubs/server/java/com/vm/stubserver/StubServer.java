/*
 * Serves the HTTP and websocket contract from one in-memory state. start() loads the seed JSON,
 * which also starts the loopback socks5 server and one relay per encryption method. It then sends
 * every HTTP request through the synchronized handle(), which picks a handler by method and path.
 * Tokens, held IPs, location settings, orders and certifications live only in the maps below, and
 * reset() brings them back to the seed. The websocket beat() reads the same holdings that getIp()
 * and releaseIp() change. Handlers answer through reply(), and a RuntimeException thrown by a
 * handler becomes a 400 whose msg carries the exception's message.
 */
package com.vm.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the proxy provider's server (the app's Constant.API_BASE_URL and getWsUrl()): a small
 * working HTTP + websocket server on MockWebServer, seeded from stubs/server/data.json, with the real
 * rules of the contract below. It also starts one ProxyRelayServer (the encrypted-proxy relay) per
 * method of the IP pool and one Socks5Server (root mode's upstream); the pool's IPs are loopback
 * entries pointing at them (ssPort/encryption/ssPassword, port/username/password).
 *
 * Start: {@code main(port)} prints the base URL; tests use {@link #start(int)}.
 * Tokens: sent in header "x-auth-token". Proxy-account tokens come from POST /v1.0/client/user, shop-user tokens from
 * POST /v1.0/user/login. Every JSON reply is {"code":N,"msg":..,"data":..}; refusals carry the code as
 * HTTP status. Times are milliseconds since the epoch.
 *
 * Proxy account (account token):
 *   GET  /v1.0/client/version?channelCode    data {versionCode, version, force, downloadUrl, tips}
 *   GET  /v1.0/client/isCert                 data {isCert}
 *   POST /v1.0/client/user {username,password} 200 data {username, version, usageCount, usingCount,
 *        dateOfflineForClient, locationList, gameInfo{id}, token} (+ x-auth-token) / 401
 *   GET  /v1.0/client/ip ?location=ids,|hostId&lineId, gameId, key, ipId   200 data {id, ipName, addr,
 *        port, username, password, ssPort, encryption, ssPassword, hostId, lineId, location, usingCount,
 *        usageCount} / 403 bad token / 412 expired / 405 same key changed within 15 s / 416 other keys
 *        use up usageCount / 417 none free; with neither location nor host, from the game's locations,
 *        else (sync on) the bound ones
 *   PUT  /v1.0/client/ip ?ipId&key (query or form)   200 released / 404 not held by that key
 *   GET|PUT /v1.0/client/locationSync {isSync};  GET|PUT /v1.0/client/locationBind {locationBind:[ids]}
 *   PUT  /v1.0/user/package/gameBind {username, gameId, locationIdList}  200 / 400 none or > usageCount
 *   GET  /v1.0/location   data [province {id, name, isEnable, pid 0, cities [{id, name, isEnable, pid}]}];
 *        GET /v1.0/location/game?gameId= the game's cities only
 *   ws   /messageSocket  beat "username:deviceNoIpIsipId" -> {"code":"200"} / "400" key doesn't hold that
 *        IP / "408" account expired
 * Shop user (user token):
 *   POST /v1.0/user/login {phoneNumber,password}  200 + x-auth-token, body as GET /v1.0/user / 401
 *   GET  /v1.0/user   200 + a new x-auth-token, data {phoneNumber, username, userBalance, userReward,
 *        dividendRatio, invitationCode}; empty body when the token is unknown (lost session)
 *   GET  /v1.0/user/package   data [{username, password, version, usageCount, dateOfflineForClient}]
 *   GET  /v1.0/stProduct?channelCode   data [{version, productList [{id, name, duration, price, status}]}]
 *   POST /v1.0/package/order {productId, usageCount, paySource}  new package: 200 data package when
 *        coupons (userReward) + balance cover it, else 402 + pay params (order stays unpaid)
 *   POST /v1.0/package/order/renew {username, usageCount, productId, paySource}  same, with the end
 *        time and price rules of RenewDialog; 404 not the user's package
 *   POST /v1.0/user/recharge {amount, paySource}  402 + pay params (record unpaid) / 400 amount <= 0
 *   GET  /v1.0/user/recharge  data [{amount, paySource, status (0 unpaid, 1 paid), createTime}]
 *   GET  /v1.0/certVerify/init?certUsername&certNumber&bizCode  text certifyId; /url?certifyId text url;
 *   PUT  /v1.0/certVerify/confirm?certifyId  400 (the verify service never reports it passed here);
 *   GET  /v1.0/certVerify  200 {certName} when certified, else 200 empty
 * Pay params: paySource 1 (Alipay) an order string; 2 (WeChat) {appid, partnerid, prepayid, noncestr,
 * timestamp, packageValue, sign}.
 */
public class StubServer {

    static final long DAY = 24L * 3600 * 1000;
    static final long CHANGE_INTERVAL = 15 * 1000;
    static final long TOKEN_LIFE = 2 * 3600 * 1000L;

    final Gson gson = new Gson();
    final MockWebServer server = new MockWebServer();
    Socks5Server socks5;
    final Random random = new Random();

    String seed;
    JsonObject appVersion;
    final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    final Map<String, JsonObject> shopUsers = new LinkedHashMap<>();
    JsonArray provinces, games, products;
    final List<JsonObject> pool = new ArrayList<>();
    final Map<String, String> relayPasswords = new HashMap<>();
    final Map<String, Integer> relayPorts = new HashMap<>();
    /** token -> username (proxy accounts) and token -> phone (shop users), with their expiry. */
    final Map<String, String> accountTokens = new HashMap<>();
    final Map<String, String> userTokens = new HashMap<>();
    final Map<String, Long> tokenExpiry = new HashMap<>();
    /** device key ("username:deviceNo") -> the IP it holds and since when. */
    final Map<String, Holding> holdings = new HashMap<>();
    final Map<String, Boolean> locationSync = new HashMap<>();
    final Map<String, List<Integer>> locationBind = new HashMap<>();
    final Set<String> certifications = new HashSet<>();
    final List<JsonObject> orders = new ArrayList<>();

    static class Holding {
        final JsonObject ip;
        final long since;

        Holding(JsonObject ip, long since) {
            this.ip = ip;
            this.since = since;
        }
    }

    /** Starts the server on the port (0 = a free one) with stubs/server/data.json. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.load(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        s.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return s.handle(request);
                } catch (RuntimeException e) {
                    return s.reply(400, "bad request: " + e.getMessage(), null);
                }
            }
        });
        s.server.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        StubServer s = start(port);
        System.out.println("stub server: " + s.baseUrl() + "  (websocket " + s.baseUrl().replaceFirst("^http", "ws") + "/messageSocket)");
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:8088. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Back to the seed data: accounts, users, tokens, held IPs and orders as the data file says. */
    public synchronized void reset() throws IOException {
        accounts.clear();
        shopUsers.clear();
        pool.clear();
        accountTokens.clear();
        userTokens.clear();
        tokenExpiry.clear();
        holdings.clear();
        locationSync.clear();
        locationBind.clear();
        certifications.clear();
        orders.clear();
        load(seed);
    }

    /** Lets an account expire now (tests: 412 and the 408 beat). */
    public synchronized void expire(String username) {
        accounts.get(username).addProperty("dateOfflineForClient", System.currentTimeMillis() - 1000);
    }

    /** Sets the published app version (tests: badge and forced upgrade). */
    public synchronized void setAppVersion(String versionCode, boolean force) {
        appVersion.addProperty("versionCode", versionCode);
        appVersion.addProperty("force", force ? "1" : "0");
    }

    // ---------------------------------------------------------------- seed

    void load(String json) throws IOException {
        seed = json;
        JsonObject d = JsonParser.parseString(json).getAsJsonObject();
        long now = System.currentTimeMillis();
        appVersion = d.getAsJsonObject("appVersion");
        for (JsonElement e : d.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("dateOfflineForClient", now + (long) (a.get("expireDays").getAsDouble() * DAY));
            a.remove("expireDays");
            accounts.put(a.get("username").getAsString(), a);
        }
        for (JsonElement e : d.getAsJsonArray("shopUsers")) {
            JsonObject u = e.getAsJsonObject();
            shopUsers.put(u.get("phoneNumber").getAsString(), u);
        }
        provinces = d.getAsJsonArray("provinces");
        games = d.getAsJsonArray("games");
        products = d.getAsJsonArray("products");
        for (Map.Entry<String, JsonElement> r : d.getAsJsonObject("relays").entrySet()) {
            relayPasswords.put(r.getKey(), r.getValue().getAsString());
        }
        JsonObject s5 = d.getAsJsonObject("socks5");
        if (socks5 == null) {
            socks5 = new Socks5Server(s5.get("username").getAsString(), s5.get("password").getAsString()).start(0);
        }
        for (JsonElement e : d.getAsJsonArray("ipPool")) {
            JsonObject ip = e.getAsJsonObject();
            String method = ip.get("encryption").getAsString();
            if (!relayPorts.containsKey(method)) {
                relayPorts.put(method, new ProxyRelayServer(0, method, relayPasswords.get(method)).getPort());
            }
            ip.addProperty("addr", "127.0.0.1");
            ip.addProperty("ssPort", relayPorts.get(method));
            ip.addProperty("ssPassword", relayPasswords.get(method));
            ip.addProperty("port", socks5.getPort());
            ip.add("username", s5.get("username"));
            ip.add("password", s5.get("password"));
            pool.add(ip);
        }
    }

    // ---------------------------------------------------------------- dispatch

    synchronized MockResponse handle(RecordedRequest req) {
        HttpUrl url = req.getRequestUrl();
        String path = url.encodedPath();
        String m = req.getMethod();
        if (path.equals("/messageSocket")) {
            return new MockResponse().withWebSocketUpgrade(new Beats());
        }
        switch (m + " " + path) {
            case "GET /v1.0/client/version": return ok(versionInfo());
            case "GET /v1.0/client/isCert": return isCert(req);
            case "POST /v1.0/client/user": return clientLogin(body(req));
            case "GET /v1.0/client/ip": return getIp(req, url);
            case "PUT /v1.0/client/ip": return releaseIp(req, params(req));
            case "GET /v1.0/client/locationSync": return getSync(req);
            case "PUT /v1.0/client/locationSync": return putSync(req, body(req));
            case "GET /v1.0/client/locationBind": return getBind(req);
            case "PUT /v1.0/client/locationBind": return putBind(req, body(req));
            case "PUT /v1.0/user/package/gameBind": return gameBind(req, body(req));
            case "GET /v1.0/location": return ok(locations(null));
            case "GET /v1.0/location/game": return gameLocations(url.queryParameter("gameId"));
            case "POST /v1.0/user/login": return userLogin(body(req));
            case "GET /v1.0/user": return userInfo(req);
            case "GET /v1.0/user/package": return packages(req);
            case "GET /v1.0/stProduct": return ok(products);
            case "POST /v1.0/package/order": return order(req, body(req), false);
            case "POST /v1.0/package/order/renew": return order(req, body(req), true);
            case "POST /v1.0/user/recharge": return recharge(req, body(req));
            case "GET /v1.0/user/recharge": return rechargeList(req);
            case "GET /v1.0/certVerify/init": return certInit(req, url);
            case "GET /v1.0/certVerify/url": return certUrl(req, url);
            case "PUT /v1.0/certVerify/confirm": return certConfirm(req, url);
            case "GET /v1.0/certVerify": return certInfo(req);
            default: return reply(404, "no such path", null);
        }
    }

    // ---------------------------------------------------------------- proxy account

    JsonObject versionInfo() {
        JsonObject v = appVersion.deepCopy();
        String dl = v.get("downloadUrl").getAsString();
        if (dl.startsWith("/")) {
            v.addProperty("downloadUrl", baseUrl() + dl);
        }
        return v;
    }

    MockResponse clientLogin(JsonObject b) {
        JsonObject a = accounts.get(str(b, "username"));
        if (a == null || !a.get("password").getAsString().equals(str(b, "password"))) {
            return reply(401, "用户名或密码错误", null);
        }
        String token = issue(accountTokens, a.get("username").getAsString());
        JsonObject data = accountView(a);
        data.addProperty("token", token);
        return ok(data).addHeader("x-auth-token", token);
    }

    JsonObject accountView(JsonObject a) {
        String name = a.get("username").getAsString();
        JsonObject d = new JsonObject();
        d.addProperty("username", name);
        d.addProperty("version", a.get("version").getAsString());
        d.addProperty("usageCount", a.get("usageCount").getAsInt());
        d.addProperty("usingCount", usingCount(name));
        d.addProperty("dateOfflineForClient", a.get("dateOfflineForClient").getAsLong());
        d.add("locationList", a.get("locationList"));
        JsonObject game = game(a.get("gameId").getAsInt());
        if (game != null) {
            JsonObject g = new JsonObject();
            g.add("id", game.get("id"));
            d.add("gameInfo", g);
        }
        return d;
    }

    MockResponse isCert(RecordedRequest req) {
        JsonObject a = account(req);
        if (a == null) return reply(403, "token invalid", null);
        JsonObject owner = ownerOf(a.get("username").getAsString());
        JsonObject d = new JsonObject();
        d.addProperty("isCert", owner != null && owner.has("certified") && owner.get("certified").getAsBoolean());
        return ok(d);
    }

    MockResponse getIp(RecordedRequest req, HttpUrl url) {
        JsonObject a = account(req);
        if (a == null) return reply(403, "token invalid", null);
        long now = System.currentTimeMillis();
        if (expired(a)) return reply(412, "account expired", null);
        String name = a.get("username").getAsString();
        String key = url.queryParameter("key");
        if (key == null || !key.startsWith(name + ":")) return reply(400, "bad key", null);
        Holding held = holdings.get(key);
        if (held != null && now - held.since < CHANGE_INTERVAL) return reply(405, "change too frequent", null);
        int others = 0;
        for (Map.Entry<String, Holding> h : holdings.entrySet()) {
            if (h.getKey().startsWith(name + ":") && !h.getKey().equals(key)) others++;
        }
        if (others >= a.get("usageCount").getAsInt()) return reply(416, "connections used up", null);

        List<Integer> wanted = ids(url.queryParameter("location"));
        int hostId = num(url.queryParameter("hostId")), lineId = num(url.queryParameter("lineId"));
        if (hostId <= 0 && wanted.isEmpty() && num(url.queryParameter("gameId")) > 0) {
            JsonObject g = game(num(url.queryParameter("gameId")));
            if (g != null) wanted = toInts(g.getAsJsonArray("locations"));
        }
        if (hostId <= 0 && wanted.isEmpty() && Boolean.TRUE.equals(locationSync.get(name)) && locationBind.containsKey(name)) {
            wanted = locationBind.get(name);
        }
        List<JsonObject> free = new ArrayList<>();
        for (JsonObject ip : pool) {
            boolean fits = hostId > 0
                    ? ip.get("hostId").getAsInt() == hostId && (lineId <= 0 || ip.get("lineId").getAsInt() == lineId)
                    : wanted.isEmpty() || wanted.contains(ip.get("location").getAsInt());
            if (fits && holderOf(ip) == null && (held == null || ip != held.ip)) free.add(ip);
        }
        JsonObject chosen = !free.isEmpty() ? free.get(random.nextInt(free.size()))
                : held != null && hostId > 0 && held.ip.get("hostId").getAsInt() == hostId ? held.ip : null;
        if (chosen == null) return reply(417, "no free IP", null);
        holdings.put(key, new Holding(chosen, now));

        JsonObject d = chosen.deepCopy();
        d.addProperty("usingCount", usingCount(name));
        d.addProperty("usageCount", a.get("usageCount").getAsInt());
        return ok(d);
    }

    MockResponse releaseIp(RecordedRequest req, Map<String, String> p) {
        JsonObject a = account(req);
        if (a == null) return reply(403, "token invalid", null);
        String key = p.get("key");
        Holding h = key == null ? null : holdings.get(key);
        if (h == null || !key.startsWith(a.get("username").getAsString() + ":")
                || h.ip.get("id").getAsInt() != num(p.get("ipId"))) {
            return reply(404, "IP not held by this key", null);
        }
        holdings.remove(key);
        return ok(null);
    }

    MockResponse getSync(RecordedRequest req) {
        JsonObject a = account(req);
        if (a == null) return reply(403, "token invalid", null);
        JsonObject d = new JsonObject();
        d.addProperty("isSync", Boolean.TRUE.equals(locationSync.get(a.get("username").getAsString())));
        return ok(d);
    }

    MockResponse putSync(RecordedRequest req, JsonObject b) {
        JsonObject a = account(req);
        if (a == null) return reply(403, "token invalid", null);
        locationSync.put(a.get("username").getAsString(), b.has("isSync") && b.get("isSync").getAsBoolean());
        return ok(null);
    }

    MockResponse getBind(RecordedRequest req) {
        JsonObject a = account(req);
        if (a == null) return reply(403, "token invalid", null);
        List<Integer> bound = locationBind.get(a.get("username").getAsString());
        JsonObject d = new JsonObject();
        d.add("locationBind", gson.toJsonTree(bound != null ? bound : new ArrayList<Integer>()));
        return ok(d);
    }

    MockResponse putBind(RecordedRequest req, JsonObject b) {
        JsonObject a = account(req);
        if (a == null) return reply(403, "token invalid", null);
        List<Integer> list = b.has("locationBind") ? toInts(b.getAsJsonArray("locationBind")) : new ArrayList<Integer>();
        for (Integer id : list) {
            if (city(id) == null) return reply(400, "unknown location " + id, null);
        }
        locationBind.put(a.get("username").getAsString(), list);
        return ok(null);
    }

    /** Binds a version "2" account's game locations: at least one, at most its usage count. */
    MockResponse gameBind(RecordedRequest req, JsonObject b) {
        JsonObject a = accounts.get(str(b, "username"));
        if (a == null) return reply(404, "no such account", null);
        if (account(req) != a) return reply(403, "token invalid", null);
        JsonObject g = game(b.has("gameId") ? b.get("gameId").getAsInt() : 0);
        if (g == null || !"2".equals(a.get("version").getAsString())) return reply(400, "no such game for this account", null);
        List<Integer> list = b.has("locationIdList") ? toInts(b.getAsJsonArray("locationIdList")) : new ArrayList<Integer>();
        if (list.isEmpty() || list.size() > a.get("usageCount").getAsInt()) return reply(400, "bind 1.." + a.get("usageCount") + " locations", null);
        List<Integer> allowedIds = toInts(g.getAsJsonArray("locations"));
        for (Integer id : list) {
            if (!allowedIds.contains(id)) return reply(400, "location " + id + " not in the game", null);
        }
        a.addProperty("gameId", g.get("id").getAsInt());
        a.add("locationList", gson.toJsonTree(list));
        return ok(null);
    }

    MockResponse gameLocations(String gameId) {
        JsonObject g = game(num(gameId));
        if (g == null) return reply(404, "no such game", null);
        return ok(locations(toInts(g.getAsJsonArray("locations"))));
    }

    /** Provinces with their cities (only the given city ids when a list is given). */
    JsonArray locations(List<Integer> only) {
        JsonArray out = new JsonArray();
        for (JsonElement pe : provinces) {
            JsonObject p = pe.getAsJsonObject().deepCopy();
            JsonArray cities = new JsonArray();
            for (JsonElement ce : p.getAsJsonArray("cities")) {
                JsonObject c = ce.getAsJsonObject();
                if (only != null && !only.contains(c.get("id").getAsInt())) continue;
                c.addProperty("pid", p.get("id").getAsInt());
                cities.add(c);
            }
            if (only != null && cities.size() == 0) continue;
            p.add("cities", cities);
            p.addProperty("pid", 0);
            out.add(p);
        }
        return out;
    }

    // ---------------------------------------------------------------- shop user

    MockResponse userLogin(JsonObject b) {
        String phone = str(b, "phoneNumber");
        JsonObject u = shopUsers.get(phone);
        if (u == null || !u.get("password").getAsString().equals(str(b, "password"))) {
            return reply(401, "手机号或密码错误", null);
        }
        return ok(userView(u)).addHeader("x-auth-token", issue(userTokens, phone));
    }

    /** A known token gets the user and a fresh token; an unknown one an empty reply (lost session). */
    MockResponse userInfo(RecordedRequest req) {
        JsonObject u = shopUser(req);
        if (u == null) return new MockResponse().setResponseCode(200).setBody("");
        return ok(userView(u)).addHeader("x-auth-token", issue(userTokens, u.get("phoneNumber").getAsString()));
    }

    JsonObject userView(JsonObject u) {
        JsonObject d = new JsonObject();
        for (String f : new String[]{"phoneNumber", "username", "userBalance", "userReward", "dividendRatio", "invitationCode"}) {
            d.add(f, u.get(f));
        }
        return d;
    }

    MockResponse packages(RecordedRequest req) {
        JsonObject u = shopUser(req);
        if (u == null) return reply(403, "token invalid", null);
        JsonArray out = new JsonArray();
        for (JsonElement e : u.getAsJsonArray("packages")) {
            out.add(packageView(accounts.get(e.getAsString())));
        }
        return ok(out);
    }

    JsonObject packageView(JsonObject a) {
        JsonObject d = new JsonObject();
        for (String f : new String[]{"username", "password", "version", "usageCount", "dateOfflineForClient"}) {
            d.add(f, a.get(f));
        }
        return d;
    }

    /**
     * A new package or a renewal. The amount follows RenewDialog: an expired (or new) package pays
     * every connection for the new duration from now; with time left, more connections pool the old
     * time with the new and pay only the added ones, fewer connections (at least 30 days) pool and pay
     * all, the same count appends the duration. Coupons pay first, then balance; if they don't cover
     * it, 402 with the pay parameters (the order stays unpaid).
     */
    MockResponse order(RecordedRequest req, JsonObject b, boolean renew) {
        JsonObject u = shopUser(req);
        if (u == null) return reply(403, "token invalid", null);
        JsonObject a = null;
        if (renew) {
            if (!owns(u, str(b, "username"))) return reply(404, "no such package", null);
            a = accounts.get(str(b, "username"));
        }
        int num = b.has("usageCount") ? b.get("usageCount").getAsInt() : 0;
        int version = renew ? Integer.parseInt(a.get("version").getAsString()) : 0;
        JsonObject product = product(b.has("productId") ? b.get("productId").getAsInt() : 0, version);
        if (product == null || num < 1) return reply(400, "bad product or count", null);
        if (!renew) version = product.get("version").getAsInt();

        float ratio = 1 - u.get("dividendRatio").getAsFloat();
        if (ratio <= 0) ratio = 1;
        float unit = product.get("price").getAsFloat() * ratio;
        int day = product.get("duration").getAsInt();
        long now = System.currentTimeMillis();
        int originNum = renew ? a.get("usageCount").getAsInt() : 0;
        long originEnd = renew ? a.get("dateOfflineForClient").getAsLong() : 0;
        long newEnd;
        float amount;
        if (originEnd > now && num > originNum) {
            newEnd = now + ((originEnd - now) * originNum + day * DAY * (num - originNum)) / num;
            amount = unit * (num - originNum);
        } else if (originEnd > now && num < originNum) {
            newEnd = now + ((originEnd - now) * originNum + Math.max(day, 30) * DAY * num) / num;
            amount = unit * num;
        } else if (originEnd > now) {
            newEnd = originEnd + day * DAY;
            amount = unit * num;
        } else {
            newEnd = now + day * DAY;
            amount = unit * num;
        }
        amount = Math.round(amount * 100) / 100f;

        float coupons = u.get("userReward").getAsFloat(), balance = u.get("userBalance").getAsFloat();
        int paySource = b.has("paySource") ? b.get("paySource").getAsInt() : 1;
        if (coupons + balance + 0.001f < amount) {
            return payParams(newOrder(u, renew ? "renew" : "order", amount - coupons - balance, paySource));
        }
        float fromCoupons = Math.min(coupons, amount);
        u.addProperty("userReward", round2(coupons - fromCoupons));
        u.addProperty("userBalance", round2(balance - (amount - fromCoupons)));
        if (!renew) {
            a = new JsonObject();
            String name;
            do {
                name = "st" + (100000 + random.nextInt(900000));
            } while (accounts.containsKey(name));
            a.addProperty("username", name);
            a.addProperty("password", String.valueOf(100000 + random.nextInt(900000)));
            a.addProperty("version", String.valueOf(version));
            a.addProperty("gameId", 0);
            a.add("locationList", new JsonArray());
            accounts.put(name, a);
            u.getAsJsonArray("packages").add(name);
        }
        a.addProperty("usageCount", num);
        a.addProperty("dateOfflineForClient", newEnd);
        return ok(packageView(a));
    }

    MockResponse recharge(RecordedRequest req, JsonObject b) {
        JsonObject u = shopUser(req);
        if (u == null) return reply(403, "token invalid", null);
        float amount = b.has("amount") ? b.get("amount").getAsFloat() : 0;
        if (amount <= 0) return reply(400, "amount must be positive", null);
        return payParams(newOrder(u, "recharge", amount, b.has("paySource") ? b.get("paySource").getAsInt() : 1));
    }

    MockResponse rechargeList(RecordedRequest req) {
        JsonObject u = shopUser(req);
        if (u == null) return reply(403, "token invalid", null);
        JsonArray out = new JsonArray();
        for (JsonObject o : orders) {
            if (o.get("phoneNumber").getAsString().equals(u.get("phoneNumber").getAsString())
                    && "recharge".equals(o.get("kind").getAsString())) {
                JsonObject r = new JsonObject();
                for (String f : new String[]{"amount", "paySource", "status", "createTime"}) {
                    r.add(f, o.get(f));
                }
                out.add(r);
            }
        }
        return ok(out);
    }

    JsonObject newOrder(JsonObject u, String kind, float amount, int paySource) {
        JsonObject o = new JsonObject();
        o.addProperty("orderNo", "ST" + System.currentTimeMillis() + (orders.size() + 1));
        o.addProperty("phoneNumber", u.get("phoneNumber").getAsString());
        o.addProperty("kind", kind);
        o.addProperty("amount", round2(amount));
        o.addProperty("paySource", paySource);
        o.addProperty("status", 0);
        o.addProperty("createTime", System.currentTimeMillis());
        orders.add(o);
        return o;
    }

    /** 402 with what the client's pay SDK needs for an unpaid order. */
    MockResponse payParams(JsonObject o) {
        String no = o.get("orderNo").getAsString();
        String amount = String.format(Locale.US, "%.2f", o.get("amount").getAsFloat());
        if (o.get("paySource").getAsInt() == 2) {
            JsonObject wx = new JsonObject();
            wx.addProperty("appid", "wxstub000000000000");
            wx.addProperty("partnerid", "1900000000");
            wx.addProperty("prepayid", "wx" + no);
            wx.addProperty("noncestr", UUID.randomUUID().toString().replace("-", ""));
            wx.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            wx.addProperty("packageValue", "Sign=WXPay");
            // The sign is the hex of Java's String.hashCode of the order number plus the amount.
            // It is not a signature made with a merchant key, as WeChat Pay requires, so these
            // parameters cannot complete a real payment.
            wx.addProperty("sign", Integer.toHexString((no + amount).hashCode()));
            return new MockResponse().setResponseCode(402).setBody(wx.toString());
        }
        // The order string has only these fields and no sign or sign_type, which an Alipay
        // app-payment order string carries, so the Alipay SDK cannot complete a payment with it.
        String orderString = "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + no
                + "&total_amount=" + amount + "&subject=" + o.get("kind").getAsString();
        return new MockResponse().setResponseCode(402).setBody(orderString);
    }

    // ---------------------------------------------------------------- certification

    MockResponse certInit(RecordedRequest req, HttpUrl url) {
        if (shopUser(req) == null) return reply(403, "token invalid", null);
        String name = url.queryParameter("certUsername"), number = url.queryParameter("certNumber");
        if (name == null || name.isEmpty() || number == null || number.isEmpty()) return reply(400, "name and number needed", null);
        String id = UUID.randomUUID().toString().replace("-", "");
        certifications.add(id);
        return new MockResponse().setBody(id);
    }

    MockResponse certUrl(RecordedRequest req, HttpUrl url) {
        if (shopUser(req) == null) return reply(403, "token invalid", null);
        String id = url.queryParameter("certifyId");
        if (!certifications.contains(id)) return reply(404, "no such certification", null);
        return new MockResponse().setBody(baseUrl() + "/certify?certifyId=" + id);
    }

    /** Confirms only what the verify service reported as passed; nothing reports that here. */
    MockResponse certConfirm(RecordedRequest req, HttpUrl url) {
        if (shopUser(req) == null) return reply(403, "token invalid", null);
        if (!certifications.contains(url.queryParameter("certifyId"))) return reply(404, "no such certification", null);
        return reply(400, "not verified", null);
    }

    MockResponse certInfo(RecordedRequest req) {
        JsonObject u = shopUser(req);
        if (u == null) return reply(403, "token invalid", null);
        if (!u.has("certified") || !u.get("certified").getAsBoolean()) return new MockResponse().setBody("");
        JsonObject d = new JsonObject();
        d.add("certName", u.get("certName"));
        return ok(d);
    }

    // ---------------------------------------------------------------- websocket

    /** Answers each beat "username:deviceNoIpIsipId". */
    class Beats extends WebSocketListener {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            webSocket.send("{\"code\":\"" + beat(text) + "\"}");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }
    }

    synchronized String beat(String text) {
        int at = text.lastIndexOf("IpIs");
        if (at <= 0) return "400";
        String key = text.substring(0, at);
        JsonObject a = accounts.get(key.split(":")[0]);
        if (a == null) return "400";
        if (expired(a)) return "408";
        Holding h = holdings.get(key);
        return h != null && String.valueOf(h.ip.get("id").getAsInt()).equals(text.substring(at + 4)) ? "200" : "400";
    }

    // ---------------------------------------------------------------- helpers

    String issue(Map<String, String> tokens, String who) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, who);
        tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFE);
        return token;
    }

    /** The holder of the request's x-auth-token when it is a live token of the map. */
    String tokenHolder(RecordedRequest req, Map<String, String> tokens) {
        String t = req.getHeader("x-auth-token");
        Long until = t == null ? null : tokenExpiry.get(t);
        return tokens.containsKey(t) && until != null && until > System.currentTimeMillis() ? tokens.get(t) : null;
    }

    JsonObject account(RecordedRequest req) {
        String name = tokenHolder(req, accountTokens);
        return name == null ? null : accounts.get(name);
    }

    JsonObject shopUser(RecordedRequest req) {
        String phone = tokenHolder(req, userTokens);
        return phone == null ? null : shopUsers.get(phone);
    }

    boolean expired(JsonObject a) {
        return a.get("dateOfflineForClient").getAsLong() <= System.currentTimeMillis();
    }

    boolean owns(JsonObject u, String username) {
        for (JsonElement e : u.getAsJsonArray("packages")) {
            if (e.getAsString().equals(username)) return true;
        }
        return false;
    }

    JsonObject ownerOf(String username) {
        for (JsonObject u : shopUsers.values()) {
            if (owns(u, username)) return u;
        }
        return null;
    }

    int usingCount(String username) {
        int n = 0;
        for (String key : holdings.keySet()) {
            if (key.startsWith(username + ":")) n++;
        }
        return n;
    }

    String holderOf(JsonObject ip) {
        for (Map.Entry<String, Holding> h : holdings.entrySet()) {
            if (h.getValue().ip == ip) return h.getKey();
        }
        return null;
    }

    JsonObject game(int id) {
        for (JsonElement e : games) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    JsonObject city(int id) {
        for (JsonElement pe : provinces) {
            for (JsonElement ce : pe.getAsJsonObject().getAsJsonArray("cities")) {
                if (ce.getAsJsonObject().get("id").getAsInt() == id) return ce.getAsJsonObject();
            }
        }
        return null;
    }

    /** A listed product (status 1) of the version (0 = any), with its version added. */
    JsonObject product(int id, int version) {
        for (JsonElement ve : products) {
            int v = ve.getAsJsonObject().get("version").getAsInt();
            if (version != 0 && v != version) continue;
            for (JsonElement pe : ve.getAsJsonObject().getAsJsonArray("productList")) {
                JsonObject p = pe.getAsJsonObject();
                if (p.get("id").getAsInt() == id && p.get("status").getAsInt() == 1) {
                    JsonObject c = p.deepCopy();
                    c.addProperty("version", v);
                    return c;
                }
            }
        }
        return null;
    }

    static float round2(float f) {
        return Math.round(f * 100) / 100f;
    }

    static int num(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static List<Integer> ids(String csv) {
        List<Integer> out = new ArrayList<>();
        if (csv == null) return out;
        for (String s : csv.split(",")) {
            if (num(s) > 0) out.add(num(s));
        }
        return out;
    }

    static List<Integer> toInts(JsonArray arr) {
        List<Integer> out = new ArrayList<>();
        for (Iterator<JsonElement> it = arr.iterator(); it.hasNext(); ) {
            out.add(it.next().getAsInt());
        }
        return out;
    }

    static String str(JsonObject o, String f) {
        return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : "";
    }

    static JsonObject body(RecordedRequest req) {
        String s = req.getBody().readUtf8();
        return s.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    /** Query parameters, then form fields of the body. */
    static Map<String, String> params(RecordedRequest req) {
        Map<String, String> p = new HashMap<>();
        HttpUrl url = req.getRequestUrl();
        for (String n : url.queryParameterNames()) {
            p.put(n, url.queryParameter(n));
        }
        String body = req.getBody().readUtf8();
        if (!body.isEmpty() && !body.trim().startsWith("{")) {
            HttpUrl form = HttpUrl.get("http://x/?" + body);
            for (String n : form.queryParameterNames()) {
                p.put(n, form.queryParameter(n));
            }
        }
        return p;
    }

    MockResponse ok(JsonElement data) {
        return reply(200, "ok", data);
    }

    MockResponse reply(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) o.add("data", data);
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString());
    }
}
