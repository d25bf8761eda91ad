/*
 * Stand-in for the game's servers, used for running and testing the app on this machine: the platform (LCM)
 * server with its bank and customer-service paths, the store/account server (/tw/...), the menubar server
 * (/tw/menubar/info), the word-filter service (/green/...) and the tracking/analytics endpoints (POST /).
 * Every host answers on one TLS listener and requests are routed by path.
 *
 * Run:  java stubs/server/StandInServer.java <keystore.p12> [data.json]
 *   keystore: PKCS12, password "standin", alias "standin". Listens on 127.0.0.1:443, or on the port in env
 *   STANDIN_PORT. data.json defaults to stubs/server/standin-data.json (relative to the working directory).
 *
 * State is kept in memory and computed from the requests: lids made for each credential, session tokens,
 * wallets credited by notifies, orders, links, chats, push tokens, store accounts, passwords and codes.
 * SMS / e-mail / phone-link codes are printed to stdout ("code for <address>: <code>"); every request is logged.
 * A POST arriving again with the same path, token and body within 20 s gets the first (2xx) answer again (but for
 * the code requests /tw/account/verifycode and /tw/account/verifyemail).
 *
 * Admin: POST /standin/data with a JSON object: its top-level keys replace those of the data at run time.
 *        GET /standin/data returns the current data.
 *        GET /standin/track returns the track reports received ({type, lid, body} of each POST /rest/data/track/...).
 *        GET /standin/codes returns the SMS / e-mail codes sent, oldest first ({address, code} each).
 *        GET /standin/reports returns the analytics and tracking reports received ({host, body} of each POST /).
 * Files: GET /standin/file/<md5> serves the force-update APK/patch and the encrypted mask-word file (Range honoured).
 *
 * Data keys (standin-data.json):
 *   apiProvider, linkLoadFront, repayFlag, agreementVersion  - /auth/init fields (defaults GOOGLE, 0, 0, 0)
 *   agreementContent                                         - text of /agreement/fetch
 *   forceUpdate         - null, or {targetAppVersion, canSkip, urlType, description, downloadUrl?, apkFile?, patchFile?};
 *                         apkFile/patchFile are paths on this machine, served with their MD5 as downloadUrl/fileMd5
 *                         and patchUrl/patchMd5
 *   initAnnouncement    - null, or the before-login announcement object of /auth/init
 *   announcement        - null, or the after-login announcement object of /announcement/check
 *   freeze              - 0 none, 1 temporary, 2 permanent (409 on session create/update)
 *   activationCode      - "" none, else session create needs capability.activeCodeM equal to it once (410)
 *   showBalance         - isShow of /bank/balance/info
 *   bundles             - VC bundles offered [{sku, itemName, bundleDesc, pricetier, lnum, price4Show, unit4Show}]
 *   wallets             - {"<lid>": {"paidBalance": n, "freeBalance": n}}: the admin sets these lids' wallets (applied
 *                         when posted and when the lid is made); otherwise only credited notifies change a wallet
 *   advs                - advertisement providers of /auth/init [{advType, advParams}] (default none)
 *   trackDown           - 1: order tracking is down, /bank/order/track answers 503
 *   faq                 - [{faq_type, faq_question, faq_answer}]
 *   csOffline           - 1: customer service is down, /cs/ask and /cs/picUpload answer 503
 *   loginMethods        - loginList of /tw/init [{loginName, priority}]
 *   menubarButtons      - menubar_button_list of /tw/menubar/info
 *   accountItems        - itemList of /tw/user/info [{id, iconUrl, priority, comment, name}]; empty: left out
 *   filterSwitch, filterVersion, filterWords - word filter on/off, mask-word list version and words (also the
 *                         words refused in nicknames)
 *   filterFileWords     - null, or the words of the served mask-word file when it is out of step with the
 *                         version reply (whose md5 is that of filterWords)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every handler runs inside the one global lock taken in handle, so the static maps, lists and
 * counters below change for one request at a time even though requests arrive on a cached thread
 * pool.
 */
public class StandInServer {

    /**
     * Thrown by any handler to end the request with this status; handle turns it into a JSON body
     * {"message": ...}. Each one thrown in this class carries a status of 400 or more, so none is
     * ever put in the replay cache.
     */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One parsed request. p holds the query parameters, then those of a form body or the top-level
     * keys of a JSON object body, a later key overwriting an earlier one; json is set only when
     * the body parsed as an object. type is never null, because handle passes the header through
     * str.
     */
    static class Req {
        String method, path, host, auth, type, range;
        byte[] body;
        Map<String, Object> json;
        Map<String, Object> p = new LinkedHashMap<String, Object>();
    }

    /**
     * time is when the reply was produced; handle drops cached replies older than 20 s by it.
     * contentRange is set only on the 206 answers of file.
     */
    static class Reply {
        int status;
        String type;
        byte[] body;
        String contentRange;
        long time;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * A login identity owning one or more lids. current is the lid a new session lands on.
     * activated records that the activation code was given once, so later session creates for this
     * account skip the check.
     */
    static class Account {
        String storeUserId, storeType = "GOOGLE", region = "", country = "";
        List<Long> lids = new ArrayList<Long>();
        long current;
        boolean activated;
    }

    /**
     * A game user id with its wallet. session is the number of its latest session; each token is
     * stored with the session number it was issued under, which sessionUpdate compares. links and
     * chat are kept oldest first.
     */
    static class Lid {
        long lid, session, paid, free;
        Account account;
        String pushToken;
        List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> chat = new ArrayList<Map<String, Object>>();
    }

    /**
     * state goes from created to credited or closed. credit acts at most once per order, and a
     * closed order can still be credited later by a paid notify or by recovery.
     */
    static class Order {
        long lid, lnum;
        String tx, sku, memo, state = "created";
    }

    /**
     * Empty strings mean unset; findAccount, storeInfo and the bind checks test for emptiness.
     * level is a bit set: 1 is added when a password is set, 16 when Facebook is bound.
     */
    static class StoreUser {
        long userId;
        String openId, mid, nickName = "", phoneNo = "", email = "", pwd = "", facebookId = "", googleId = "", device = "";
        int level;
    }

    /**
     * Guards every collection and counter below; handle holds it around the replay cache and
     * route.
     */
    static final Object lock = new Object();
    static final SecureRandom random = new SecureRandom();
    /**
     * The loaded data file; POST /standin/data merges top-level keys into it at run time.
     */
    static Map<String, Object> data;
    /**
     * Keyed "<loginMethod>:<storeUserId>", or "lid:<id>" for an account made when an unknown token
     * names a lid.
     */
    static final Map<String, Account> accounts = new HashMap<String, Account>();
    static final Map<Long, Lid> lids = new HashMap<Long, Lid>();
    /**
     * Platform access token to {lid, session number at the time of issue}.
     */
    static final Map<String, long[]> tokens = new HashMap<String, long[]>();
    /**
     * "<social_type>:<social_account>" to the one lid it is linked to, so one social account links
     * to at most one lid.
     */
    static final Map<String, Long> socialOwners = new HashMap<String, Long>();
    static final Map<String, Order> orders = new HashMap<String, Order>();
    /**
     * MD5 hex of the bytes to the bytes served under /standin/file/; entries are never removed.
     */
    static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    static final List<StoreUser> storeUsers = new ArrayList<StoreUser>();
    /**
     * Store access tokens and SSO tokens, each mapped to its user; nothing here removes them, so
     * every token handed out stays usable.
     */
    static final Map<String, StoreUser> storeTokens = new HashMap<String, StoreUser>();
    static final Map<String, StoreUser> ssoTokens = new HashMap<String, StoreUser>();
    /**
     * Key "p:<phoneKey>" or "e:<lower-case e-mail>" to {address as sent, six-digit code, time sent
     * in ms}; a new code for the same key replaces the pending one.
     */
    static final Map<String, Object[]> codes = new HashMap<String, Object[]>();
    /**
     * Replay key (MD5 of method, URI, Authorization and body) to the 2xx reply first given for it.
     */
    static final Map<String, Reply> replies = new HashMap<String, Reply>();
    static final List<Object> tracks = new ArrayList<Object>();
    static final List<Object> sentCodes = new ArrayList<Object>();
    static final List<Object> reports = new ArrayList<Object>();
    /**
     * Lids start at 1001, store user ids at 2000001; sessions and orders count from 1.
     */
    static long nextLid = 1001, nextSession = 1, nextOrder = 1, nextStoreUser = 2000001;
    static int nextChat = 1;

    public static void main(String[] args) throws Exception {
        // args[0], the keystore, is required; the data file is read first, so a missing or
        // non-object data file stops startup before the keystore is opened.
        String dataFile = args.length > 1 ? args[1] : "stubs/server/standin-data.json";
        data = obj(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = System.getenv("STANDIN_PORT") != null ? Integer.parseInt(System.getenv("STANDIN_PORT")) : 443;
        // Binds to the loopback address, so only processes on this machine can connect; backlog 0
        // leaves the queue length to the system.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A single context for "/" sends every path to handle, and route does the dispatch.
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server on https://127.0.0.1:" + port + ", data " + dataFile);
    }

    /**
     * Reads the whole request, answers it from the replay cache or by routing it under the lock,
     * then writes the reply outside the lock. An exception while writing is only printed, and the
     * exchange is closed in every case.
     */
    static void handle(HttpExchange ex) {
        try {
            Req q = new Req();
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getPath();
            // Drops one trailing slash so "/auth/init/" routes like "/auth/init"; the root path
            // "/" is kept as it is.
            if (q.path.length() > 1 && q.path.endsWith("/")) {
                q.path = q.path.substring(0, q.path.length() - 1);
            }
            q.host = ex.getRequestHeaders().getFirst("Host");
            q.auth = ex.getRequestHeaders().getFirst("Authorization");
            q.type = str(ex.getRequestHeaders().getFirst("Content-Type"));
            q.range = ex.getRequestHeaders().getFirst("Range");
            q.body = ex.getRequestBody().readAllBytes();
            // The raw URI with its query and the Authorization value are part of the key, so the
            // same body sent with another token is a new request. Reading the body as ISO-8859-1
            // turns each byte into one char, so different bodies never give the same text before
            // hashing.
            String key = "POST".equals(q.method) && !q.path.equals("/standin/data") && !q.path.startsWith("/tw/account/verify") ? md5(q.method + " " + ex.getRequestURI() + " " + q.auth + "\n"
                    + new String(q.body, StandardCharsets.ISO_8859_1)) : null;
            Reply r;
            synchronized (lock) {
                long now = System.currentTimeMillis();
                // Expiry runs on every request before the lookup: a reply exactly 20000 ms old is
                // still reused, one older is dropped.
                for (Iterator<Reply> it = replies.values().iterator(); it.hasNext(); ) {
                    if (now - it.next().time > 20000) {
                        it.remove();
                    }
                }
                r = key == null ? null : replies.get(key);
                if (r == null) {
                    try {
                        // The query is parsed first, so a body field of the same name overwrites a
                        // query parameter.
                        parseForm(ex.getRequestURI().getRawQuery(), q.p);
                        String text = new String(q.body, StandardCharsets.UTF_8).trim();
                        // A form body is parsed even if it looks like JSON. A body starting with
                        // "{" that is not one complete JSON object ends in 400 or 500; arrays and
                        // other text leave only the query parameters.
                        if (q.type.contains("form-urlencoded")) {
                            parseForm(text, q.p);
                        } else if (text.startsWith("{")) {
                            q.json = obj(text);
                            q.p.putAll(q.json);
                        }
                        r = route(q);
                    } catch (Fail f) {
                        r = json(f.status, map("message", f.getMessage()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any other exception, such as a ClassCastException from a body field of
                        // an unexpected type, becomes 500 with the exception text and a printed
                        // stack trace.
                        r = json(500, map("message", String.valueOf(e)));
                    }
                    // Only fresh replies get a time; a replayed reply keeps its first one, so it
                    // expires 20 s after the first answer however often it is repeated.
                    r.time = now;
                    // Only statuses below 300 are cached, so a request that failed is evaluated
                    // again when it is repeated.
                    if (key != null && r.status < 300) {
                        replies.put(key, r);
                    }
                }
            }
            // Printed for every request, replays included, after the lock is released.
            System.out.println(q.method + " " + ex.getRequestURI() + " [" + q.host + "] -> " + r.status);
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            if (r.contentRange != null) {
                ex.getResponseHeaders().set("Content-Range", r.contentRange);
            }
            // An empty body is sent with length -1, which HttpExchange treats as no response body.
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /**
     * Exact paths are matched first; the prefix paths /rest/data/track/, /bank/balance/<lid> and
     * /standin/file/ are tried only when no case matched, and anything else is a 404.
     */
    static Reply route(Req q) throws Exception {
        String p = q.path;
        switch (p) {
            case "/standin/data":
                // Only a JSON object body changes data; a GET or a form POST just returns it.
                // Clearing the replay cache makes repeats of earlier requests see the new data.
                if (q.json != null) {
                    data.putAll(q.json);
                    // When the post names wallets, they are applied again to every existing lid;
                    // setWallet leaves lids not named there as they were.
                    for (Lid l : q.json.containsKey("wallets") ? lids.values() : new ArrayList<Lid>()) {
                        setWallet(l);
                    }
                    replies.clear();
                }
                return ok(data);
            case "/standin/track":
                return ok(map("tracks", tracks));
            case "/standin/codes":
                return ok(map("codes", sentCodes));
            case "/standin/reports":
                return ok(map("reports", reports));
            case "/auth/init":
                return ok(init(q));
            case "/auth/session/create":
                return ok(sessionCreate(q));
            case "/auth/session/update":
                return ok(sessionUpdate(q));
            case "/auth/lid/list":
                return ok(lidList(q));
            case "/auth/lid/switch": {
                Lid l = needLid(q);
                long target = lng(q.p.get("targetLid"));
                // The target must already be one of the caller's account lids, the ones lidList
                // shows.
                if (!l.account.lids.contains(target)) {
                    throw new Fail(404, "lid " + target + " is not one of this account");
                }
                return ok(moveTo(l, lids.get(target)));
            }
            case "/auth/lid/reset": {
                Lid l = needLid(q);
                // Makes a fresh lid in the same account and moves the session to it; the old lid
                // stays in the account's list and keeps its wallet.
                return ok(moveTo(l, newLid(l.account, nextLid++)));
            }
            case "/auth/link/info": {
                Lid l = needLid(q);
                return ok(map("socialList", l.links));
            }
            case "/auth/link":
                return ok(link(q, false));
            case "/auth/link/load":
                return ok(link(q, true));
            case "/auth/unlink": {
                Lid l = needLid(q);
                unlink(l, str(q.p.get("social_type")));
                return ok(map());
            }
            case "/auth/load": {
                Lid l = needLid(q);
                if ("phoneno".equals(str(q.p.get("social_type")))) {
                    Map<String, Object> i = objOrNull(str(q.p.get("social_info")));
                    // For a phone load the code must match and is then consumed; a wrong code
                    // leaves it pending for another try.
                    if (i == null || !takeCode("p:" + phoneKey(str(i.get("userId"))), str(i.get("phone_verify_code")))) {
                        throw new Fail(403, "wrong verification code");
                    }
                }
                Long owner = socialOwners.get(str(q.p.get("social_type")) + ":" + str(q.p.get("social_account")));
                if (owner == null) {
                    throw new Fail(404, "not linked");
                }
                // moveTo also adds the owning lid to the caller's account list.
                return ok(moveTo(l, lids.get(owner)));
            }
            case "/auth/phone/code":
                return ok(phoneCode(q));
            case "/bank/order/track":
                // There is no return after this check: with tracking up, this case falls through
                // into /rest/event, which prints the body and answers {}.
                if (lng(data.get("trackDown")) == 1) {
                    throw new Fail(503, "order tracking is down");
                }
            case "/rest/event":
                System.out.println("  " + new String(q.body, StandardCharsets.UTF_8));
                return ok(map());
            case "/bank/order/create":
                return ok(createOrder(q));
            case "/bank/order/notify":
                // status comes from the client; anything other than 0 closes the order unless it
                // was already credited.
                return ok(notify(order(q), (int) lng(q.p.get("status")), q.p.get("payInfo")));
            case "/bank/order/repay":
                // A repay is handled like a notify with status 0, so it credits only with a valid
                // payInfo.
                return ok(notify(order(q), 0, q.p.get("payInfo")));
            case "/bank/order/recovery":
                // Each entry credits its order only when its payInfo, or purchaseResult without
                // one, proves the purchase; unknown transaction ids are skipped, and the reply
                // reports ok whatever was credited.
                for (Object o : list(q.p.get("recoveryList"))) {
                    Map<?, ?> item = (Map<?, ?>) o;
                    Order order = orders.get(str(item.get("transactionId")));
                    if (order != null && paid(order, item.get("payInfo") != null ? item.get("payInfo") : item.get("purchaseResult"))) {
                        credit(order);
                    }
                }
                return ok(map("status", "200", "message", "ok"));
            case "/bank/balance/info": {
                Map<String, Object> r = wallet(needLid(q));
                // wallet builds a new map on each call, so adding isShow here does not reach other
                // replies.
                r.put("isShow", lng(data.get("showBalance")));
                return ok(r);
            }
            case "/bank/bundle/list":
                return ok(map("bundles", list(data.get("bundles"))));
            case "/announcement/check":
                // Without an announcement object in data, the reply is announcementId -1.
                return ok(data.get("announcement") instanceof Map ? data.get("announcement") : map("announcementId", -1));
            case "/agreement/fetch":
                return ok(map("agreementVersion", lng(data.get("agreementVersion")), "agreementContent", str(data.get("agreementContent"))));
            case "/push/token/upload": {
                Lid l = lidOf(q);
                if (l == null) {
                    // Unlike the other session endpoints, a missing session answers HTTP 200 with
                    // status "403" in the body.
                    return ok(map("status", "403", "message", "no session"));
                }
                l.pushToken = str(q.p.get("deviceToken"));
                System.out.println("  push token of lid " + l.lid + ": " + l.pushToken);
                return ok(map("status", "200", "message", "ok"));
            }
            case "/rest/faq/info":
                return ok(map("faq_info_list", list(data.get("faq"))));
            case "/cs/list":
                return ok(chatList(q));
            case "/cs/ask": {
                Lid l = csLid(q);
                String content = str(q.p.get("content"));
                // The customer's message is stored with chatType 0 and an automatic agent reply
                // with chatType 1; only the customer's message is returned, and the reply appears
                // through /cs/list.
                Map<String, Object> m = chat(l, content, 0, 0);
                chat(l, "We received your message: \"" + content + "\". An agent will answer here.", 0, 1);
                return ok(map("chatList", Arrays.asList(m)));
            }
            case "/cs/picUpload": {
                Lid l = csLid(q);
                // The picture bytes go into the shared file store, and their MD5 is kept as the
                // message content with contentType 1.
                Map<String, Object> m = chat(l, keep(part(q, "file")), 1, 0);
                chat(l, "We received your picture. An agent will answer here.", 0, 1);
                return ok(map("chatList", Arrays.asList(m)));
            }
            case "/cs/picDownload": {
                String k = str(q.p.get("imageKey"));
                // An image is served only when a picture message with that key is in the caller's
                // own chat, although the bytes themselves sit in the shared file store.
                for (Map<String, Object> m : needLid(q).chat) {
                    if (lng(m.get("contentType")) == 1 && k.equals(m.get("content"))) {
                        return file(q, k);
                    }
                }
                throw new Fail(404, "no image " + k + " in this chat");
            }
            case "/tw/init":
                return ok(map("loginList", list(data.get("loginMethods"))));
            case "/tw/account/login":
                return ok(storeLogin(q));
            case "/tw/account/verifycode":
                return ok(verifyCode(q));
            case "/tw/account/verifyemail":
                return ok(verifyEmail(q));
            case "/tw/user/password/reset":
                return ok(resetPassword(q));
            case "/tw/user/info": {
                StoreUser u = storeUser(q);
                if (u == null) {
                    throw new Fail(404, "no such user");
                }
                Map<String, Object> info = storeInfo(u);
                if (!list(data.get("accountItems")).isEmpty()) {
                    info.put("itemList", list(data.get("accountItems")));
                }
                return ok(info);
            }
            case "/tw/user/nickname": {
                StoreUser u = storeUser(q);
                if (u == null) {
                    throw new Fail(404, "no such user");
                }
                String nick = str(q.p.get("nickName"));
                for (Object w : list(data.get("filterWords"))) {
                    // A case-insensitive substring match, so a filter word inside a longer
                    // nickname also refuses it; empty filter words are skipped, since an empty
                    // word would match every nickname.
                    if (!str(w).isEmpty() && nick.toLowerCase().contains(str(w).toLowerCase())) {
                        throw new Fail(406, "sensitive words");
                    }
                }
                u.nickName = nick;
                return ok(map());
            }
            case "/tw/user/password":
                return ok(setPassword(q));
            case "/tw/user/bind/phone":
                return ok(bindPhone(q));
            case "/tw/user/bind/email":
                return ok(bindEmail(q));
            case "/tw/user/bind/facebook":
                return ok(bindFacebook(q));
            case "/tw/menubar/info":
                return ok(map("menubar_button_list", list(data.get("menubarButtons"))));
            case "/green/sdk/switch/v2":
                // Only the scheme of the header is checked here, not the credentials. The data
                // field is a JSON text nested inside the JSON reply.
                if (!str(q.auth).startsWith("Basic ")) {
                    return ok(map("code", "1001", "data", "{}", "msg", "no authorization"));
                }
                return ok(map("code", "1000", "data", json(map("switch", lng(data.get("filterSwitch")))), "msg", null));
            case "/green/text/version":
                return ok(maskWords(q));
            case "/green/log/record":
                System.out.println("  filtered: " + q.p);
                return ok(map("code", "1000", "data", "{}", "msg", null));
            case "/":
                System.out.println("  " + new String(q.body, StandardCharsets.UTF_8));
                // body is null in the report when the POST body was not a JSON object.
                reports.add(map("host", q.host, "body", q.json));
                return ok(map());
            default:
        }
        if (p.startsWith("/rest/data/track/")) {
            System.out.println("  " + new String(q.body, StandardCharsets.UTF_8));
            // The report type is the last path segment; lid is taken from the request parameters.
            tracks.add(map("type", p.substring(p.lastIndexOf('/') + 1), "lid", q.p.get("lid"), "body", q.json));
            return ok(map());
        }
        if (p.startsWith("/bank/balance/")) {
            // Needs no session. A non-numeric id gives 0, and no lid is ever made with an id of 0
            // or less, so it ends in 404.
            Lid l = lids.get(lng(p.substring("/bank/balance/".length())));
            if (l == null) {
                throw new Fail(404, "no such lid");
            }
            return ok(wallet(l));
        }
        if (p.startsWith("/standin/file/")) {
            return file(q, p.substring("/standin/file/".length()));
        }
        throw new Fail(404, "no endpoint " + p);
    }

    // ---- platform: init, sessions, lids, links

    static Map<String, Object> init(Req q) throws Exception {
        // A LinkedHashMap keeps the reply's keys in the order they are put.
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        String productId = str(q.p.get("productId"));
        // productId falls back to bundleId when it is missing, empty or the text "null".
        r.put("productId", productId.isEmpty() || productId.equals("null") ? str(q.p.get("bundleId")) : productId);
        r.put("storeType", str(q.p.get("storeType"), "GOOGLE"));
        r.put("apiProvider", str(data.get("apiProvider"), "GOOGLE"));
        r.put("linkLoadFront", lng(data.get("linkLoadFront")));
        r.put("agreementVersion", lng(data.get("agreementVersion")));
        r.put("isMigration", 0);
        r.put("repayFlag", lng(data.get("repayFlag")));
        r.put("advs", list(data.get("advs")));
        if (data.get("forceUpdate") instanceof Map) {
            // Copied through json and obj so that removing apkFile and patchFile does not change
            // data.forceUpdate itself.
            Map<String, Object> update = new LinkedHashMap<String, Object>(obj(json(data.get("forceUpdate"))));
            Object apk = update.remove("apkFile");
            Object patch = update.remove("patchFile");
            if (apk != null) {
                // The file is read on every init and stored under its MD5, so replacing the file
                // on disk changes both the URL and the MD5 on the next init; a missing file ends
                // the request in 500.
                String k = keep(Files.readAllBytes(Paths.get(str(apk))));
                update.put("downloadUrl", fileUrl(q, k));
                update.put("fileMd5", k);
            }
            if (patch != null) {
                String k = keep(Files.readAllBytes(Paths.get(str(patch))));
                update.put("patchUrl", fileUrl(q, k));
                update.put("patchMd5", k);
            }
            r.put("forceUpdate", update);
        }
        if (data.get("initAnnouncement") instanceof Map) {
            r.put("announcement", data.get("initAnnouncement"));
        }
        return r;
    }

    /**
     * Freeze is checked before anything else, so a frozen server makes no account. The account is
     * found or made for the credential, its store type, region and country are set from
     * capability, the activation code is checked, and a new session starts on the account's
     * current lid.
     */
    static Map<String, Object> sessionCreate(Req q) {
        checkFreeze();
        Map<String, Object> capability = q.p.get("capability") instanceof Map ? obj(json(q.p.get("capability"))) : map();
        Object text = q.p.get("credential");
        // The credential arrives as a JSON object from a JSON body or as text from a form. Text
        // that is not a JSON object is taken whole as the store user id, with an empty login
        // method.
        Map<String, Object> credential = text instanceof Map ? obj(json(text)) : objOrNull(str(text));
        String method = credential == null ? "" : str(credential.get("loginMethod"));
        Object inner = credential == null ? text : credential.get("credential");
        String storeUserId = inner instanceof Map ? str(((Map<?, ?>) inner).get("openId")) : str(inner);
        Account a = accounts.get(method + ":" + storeUserId);
        if (a == null) {
            a = new Account();
            a.storeUserId = storeUserId;
            accounts.put(method + ":" + storeUserId, a);
            // A new account gets its first lid at once, and that lid becomes current.
            newLid(a, nextLid++);
        }
        a.storeType = str(capability.get("storeType"), "GOOGLE");
        a.region = str(capability.get("region"));
        String locale = str(capability.get("locale"));
        // Country is the part after the last '_' or '-' of locale, upper-cased: "zh_TW" gives
        // "TW", "en-us" gives "US"; a locale with neither separator gives the whole locale
        // upper-cased.
        a.country = locale.substring(Math.max(locale.lastIndexOf('_'), locale.lastIndexOf('-')) + 1).toUpperCase();
        String activation = str(data.get("activationCode"));
        // The code is asked for only until one correct entry per account. Store type, region and
        // country are already saved when this 410 is thrown; its message is itself a JSON text
        // with err_msg and layout_json.
        if (!activation.isEmpty() && !a.activated) {
            String given = str(capability.get("activeCodeM"));
            if (!activation.equals(given)) {
                throw new Fail(410, json(map("err_msg", given.isEmpty() ? "An activation code is needed." : "Wrong activation code.",
                        "layout_json", json(map("title", "Activation", "content", "Enter your activation code to play.")))));
            }
            a.activated = true;
        }
        Lid l = lids.get(a.current);
        // Each create moves the lid to a new session number, so tokens from earlier sessions of
        // this lid then fail sessionUpdate with 403.
        l.session = nextSession++;
        return map("accessToken", token(l), "userInfo", userInfo(l));
    }

    static Map<String, Object> sessionUpdate(Req q) {
        // needLid runs before checkFreeze, so a request without a session gets 403 even while
        // frozen.
        Lid l = needLid(q);
        checkFreeze();
        // needLid has passed, so the header starts with "Bearer " and the token is in tokens,
        // lidOf having registered it if it was unknown.
        if (tokens.get(q.auth.substring(7).trim())[1] != l.session) {
            throw new Fail(403, "occupied: a newer session holds lid " + l.lid);
        }
        return map("accessToken", token(l), "userInfo", userInfo(l));
    }

    static void checkFreeze() {
        long freeze = lng(data.get("freeze"));
        if (freeze != 0) {
            // A freeze value of 1 gives the message "0"; any other non-zero value counts as
            // permanent.
            throw new Fail(409, freeze == 1 ? "0" : "permanent");
        }
    }

    static Map<String, Object> lidList(Req q) {
        Lid l = needLid(q);
        List<Object> r = new ArrayList<Object>();
        for (long id : l.account.lids) {
            // status 1 marks the lid of the caller's token, not necessarily the account's current
            // lid.
            r.add(map("lid", id, "status", id == l.lid ? 1 : 0));
        }
        return map("lids", r);
    }

    /**
     * Registers the lid, appends it to the account and makes it current. A wallet named in data
     * applies at once; otherwise both balances start at 0.
     */
    static Lid newLid(Account a, long id) {
        Lid l = new Lid();
        l.lid = id;
        l.account = a;
        lids.put(l.lid, l);
        a.lids.add(l.lid);
        a.current = l.lid;
        setWallet(l);
        return l;
    }

    /**
     * Makes the target the current lid of the caller's account, adding it to the list when it came
     * through another account's social link, starts a new session on it and returns a token for
     * it. The target's own account field is left as it was, so a lid loaded by a link can be in
     * two accounts' lists.
     */
    static Map<String, Object> moveTo(Lid from, Lid to) {
        if (!from.account.lids.contains(to.lid)) {
            from.account.lids.add(to.lid);
        }
        from.account.current = to.lid;
        to.session = nextSession++;
        return map("userInfoBefore", userInfo(from), "userInfoAfter", userInfo(to), "accessToken", token(to));
    }

    /**
     * A JWT-shaped token: a header naming alg none, the payload {"lid":N} and a random third part,
     * unsigned. Spaces go after the payload's '{' until its unpadded Base64 holds only letters and
     * digits: the first retry encodes { "lid":1001}, the next {  "lid":1001}, and so on.
     */
    static String token(Lid l) {
        String payload = "{\"lid\":" + l.lid + "}";
        String p = b64(payload);
        for (int i = 1; !p.matches("[A-Za-z0-9]+"); i++) {
            p = b64("{" + " ".repeat(i) + payload.substring(1));
        }
        String t = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + p + "." + randomText(24);
        // Stored with the lid's current session number, which sessionUpdate compares.
        tokens.put(t, new long[] {l.lid, l.session});
        return t;
    }

    /**
     * A known token maps straight to its lid. Any other Bearer token whose second dot-separated
     * part is Base64 of a JSON object with a positive lid is accepted: an unknown lid is made on
     * the spot under a new "lid:<id>" account, and the token is remembered with the lid's current
     * session, so it passes sessionUpdate until the next create or move.
     */
    static Lid lidOf(Req q) {
        if (q.auth == null || !q.auth.startsWith("Bearer ")) {
            return null;
        }
        String t = q.auth.substring(7).trim();
        long[] known = tokens.get(t);
        if (known != null) {
            return lids.get(known[0]);
        }
        String[] parts = t.split("\\.");
        long id;
        try {
            // A token with fewer than two parts, bad Base64 or a payload that is not a JSON object
            // throws here and gives null; lid may be a number or numeric text.
            id = lng(obj(new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8)).get("lid"));
        } catch (Exception e) {
            return null;
        }
        if (id <= 0) {
            return null;
        }
        Lid l = lids.get(id);
        if (l == null) {
            Account a = new Account();
            a.storeUserId = "";
            accounts.put("lid:" + id, a);
            l = newLid(a, id);
            // Keeps nextLid above any lid adopted this way, so lids made later never reuse its id.
            nextLid = Math.max(nextLid, id + 1);
        }
        tokens.put(t, new long[] {l.lid, l.session});
        return l;
    }

    static Lid needLid(Req q) {
        Lid l = lidOf(q);
        if (l == null) {
            throw new Fail(403, "no session");
        }
        return l;
    }

    static Map<String, Object> userInfo(Lid l) {
        // userId is the lid; city and stateprov are sent empty.
        return map("userId", l.lid, "city", "", "stateprov", "", "country", l.account.country, "region", l.account.region,
                "storeAccount", map("storeUserId", l.account.storeUserId, "storeType", l.account.storeType));
    }

    /**
     * Errors come back as HTTP 200 with a code in the body. When the social account is owned by
     * another lid, /auth/link answers 409, while /auth/link/load moves to that lid and answers
     * code 0. Otherwise any earlier link of the same type on this lid is replaced.
     */
    static Map<String, Object> link(Req q, boolean orLoad) {
        Lid l = needLid(q);
        String type = str(q.p.get("social_type"));
        String account = str(q.p.get("social_account"));
        String info = str(q.p.get("social_info"));
        if ("phoneno".equals(type)) {
            Map<String, Object> i = objOrNull(info);
            if (i == null || !takeCode("p:" + phoneKey(str(i.get("userId"))), str(i.get("phone_verify_code")))) {
                return map("code", 403, "message", "wrong verification code");
            }
        }
        Long owner = socialOwners.get(type + ":" + account);
        // owner is unboxed for this comparison, so the lids are compared by value; relinking an
        // account to the lid that already owns it just replaces the entry.
        if (owner != null && owner != l.lid) {
            if (!orLoad) {
                return map("code", 409, "message", "linked to another lid");
            }
            Map<String, Object> r = moveTo(l, lids.get(owner));
            r.put("code", 0);
            r.put("message", account);
            return r;
        }
        unlink(l, type);
        // Each field is stored under both camelCase and snake_case keys; unlink matches on the
        // snake_case ones.
        l.links.add(map("socialType", type, "socialAccount", account, "socialInfo", info,
                "social_type", type, "social_account", account, "social_info", info));
        socialOwners.put(type + ":" + account, l.lid);
        return map("code", 200, "message", account);
    }

    /**
     * Removes every link of the type and frees their owner entries; it does nothing when the lid
     * has no such link.
     */
    static void unlink(Lid l, String type) {
        for (Iterator<Map<String, Object>> it = l.links.iterator(); it.hasNext(); ) {
            Map<String, Object> m = it.next();
            if (type.equals(m.get("social_type"))) {
                socialOwners.remove(type + ":" + m.get("social_account"));
                it.remove();
            }
        }
    }

    static Map<String, Object> phoneCode(Req q) {
        String phone = str(q.p.get("phoneNo"));
        // The key is built from phoneKey, so different spellings of one number share the 60 s
        // limit and the pending code, and /tw/account/verifycode uses the same key.
        Object[] last = codes.get("p:" + phoneKey(phone));
        if (last != null && System.currentTimeMillis() - (Long) last[2] < 60000) {
            throw new Fail(409, "interval not reached");
        }
        newCode("p:" + phoneKey(phone), phone);
        return map("code", "200", "message", "sent");
    }

    // ---- bank

    static Map<String, Object> createOrder(Req q) {
        Lid l = needLid(q);
        // The sku is read from the item object of a JSON body; a form body gives an empty sku,
        // which matches only a bundle whose sku is empty.
        String sku = q.p.get("item") instanceof Map ? str(((Map<?, ?>) q.p.get("item")).get("sku")) : "";
        for (Object b : list(data.get("bundles"))) {
            if (sku.equals(str(((Map<?, ?>) b).get("sku")))) {
                Order o = new Order();
                o.lid = l.lid;
                o.sku = sku;
                // The coin count is copied into the order now, so later changes to the bundles in
                // data do not change an open order.
                o.lnum = lng(((Map<?, ?>) b).get("lnum"));
                o.memo = str(q.p.get("memo"));
                // The counter makes each transaction id unique even for two orders in the same
                // millisecond.
                String tx = "T" + System.currentTimeMillis() + "-" + nextOrder++;
                o.tx = tx;
                orders.put(tx, o);
                return map("transactionId", tx, "pollTimes", 3, "pollInterval", 2, "lidWhite", 0);
            }
        }
        throw new Fail(404, "unknown sku " + sku);
    }

    static Order order(Req q) {
        Order o = orders.get(str(q.p.get("transactionId")));
        if (o == null) {
            throw new Fail(404, "unknown transaction " + q.p.get("transactionId"));
        }
        return o;
    }

    /**
     * orderStatus: a non-zero client status s gives "<s>202" (3 gives "3202"); status 0 gives
     * "0200" when the order is credited, now or earlier, and "0203" otherwise.
     */
    static Map<String, Object> notify(Order o, int status, Object payInfo) {
        if (status == 0 && paid(o, payInfo)) {
            credit(o);
        } else if (!o.state.equals("credited")) {
            o.state = "closed";
        }
        Map<String, Object> r = wallet(lids.get(o.lid));
        r.put("orderStatus", status != 0 ? status + "202" : o.state.equals("credited") ? "0200" : "0203");
        r.put("memo", o.memo);
        return r;
    }

    /**
     * A client success is credited only for the Google purchase of this order, as the app reports it once the
     * purchase's signature verified (developerPayload = the transactionId, productId = the sku, a purchase token).
     * A success without it (the test-purchase dialog, offered only with lidWhite 1, which this server never
     * answers) is an order failure, 0203, and credits nothing.
     */
    static boolean paid(Order o, Object payInfo) {
        if (!(payInfo instanceof Map)) {
            return false;
        }
        Map<?, ?> p = (Map<?, ?>) payInfo;
        // All three checks must hold; the purchase token only has to be non-empty.
        return o.tx.equals(str(p.get("developerPayload"))) && o.sku.equals(str(p.get("productId")))
                && !str(p.get("purchaseToken")).isEmpty();
    }

    /**
     * Sets both balances from data.wallets["<lid>"] when that entry is an object; a missing
     * balance in it sets that balance to 0, and credited coins are overwritten.
     */
    static void setWallet(Lid l) {
        Object w = data.get("wallets") instanceof Map ? ((Map<?, ?>) data.get("wallets")).get(String.valueOf(l.lid)) : null;
        if (w instanceof Map) {
            l.paid = lng(((Map<?, ?>) w).get("paidBalance"));
            l.free = lng(((Map<?, ?>) w).get("freeBalance"));
        }
    }

    static void credit(Order o) {
        if (!o.state.equals("credited")) {
            // Credits only the paid balance; the free balance changes only through data.
            lids.get(o.lid).paid += o.lnum;
            o.state = "credited";
        }
    }

    static Map<String, Object> wallet(Lid l) {
        // A new map on each call; the currency is fixed.
        return map("paidBalance", l.paid, "freeBalance", l.free, "currency", "TWD");
    }

    // ---- customer service

    static Map<String, Object> chat(Lid l, String content, int contentType, int chatType) {
        // Ids come from one counter shared by every lid, so one lid's ids rise but have gaps;
        // /cs/list pages by them. The timestamp is in seconds.
        Map<String, Object> m = map("id", nextChat++, "content", content, "contentType", contentType, "chatType", chatType,
                "timeStamp", System.currentTimeMillis() / 1000, "status", 0);
        l.chat.add(m);
        return m;
    }

    static Lid csLid(Req q) {
        // The offline check runs before the session check, so while offline every request gets
        // 503.
        if (lng(data.get("csOffline")) == 1) {
            throw new Fail(503, "customer service is offline");
        }
        return needLid(q);
    }

    /**
     * position is a chat-id cursor. With offset 0 or more it returns up to offset messages with
     * ids above position, oldest first; a negative offset returns the last |offset| messages below
     * it. With ids 1, 3, 5, 7: position 6 and offset -2 give 3 and 5, position 2 and offset 2 give
     * 3 and 5, and offset 0 gives none.
     */
    static Map<String, Object> chatList(Req q) {
        Lid l = needLid(q);
        long position = lng(q.p.get("position"));
        long offset = lng(q.p.get("offset"));
        List<Object> r = new ArrayList<Object>();
        for (Map<String, Object> m : l.chat) {
            long id = lng(m.get("id"));
            if (offset < 0 ? id < position : id > position && r.size() < offset) {
                r.add(m);
            }
        }
        return map("chatList", offset < 0 ? r.subList((int) Math.max(0, r.size() + offset), r.size()) : r);
    }

    /**
     * Finds each part's header end and the following CRLF-dash-dash-boundary, and returns the
     * bytes between them for the first part whose headers contain name="<name>". The boundary is
     * read from Content-Type with quotes removed and anything after ';' cut.
     */
    static byte[] part(Req q, String name) {
        int at = q.type.indexOf("boundary=");
        if (at < 0) {
            throw new Fail(400, "not multipart");
        }
        byte[] boundary = ("\r\n--" + q.type.substring(at + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = q.body;
        // The first boundary is searched without the leading CRLF, since the body starts with it
        // directly.
        int start = indexOf(b, Arrays.copyOfRange(boundary, 2, boundary.length), 0);
        while (start >= 0) {
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headEnd < 0 ? -1 : indexOf(b, boundary, headEnd);
            // A part without a closing boundary after its headers ends the search, and the request
            // gets 400.
            if (end < 0) {
                break;
            }
            if (new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1).contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(b, headEnd + 4, end);
            }
            // Skips the CRLF so start lands on the next dash-dash-boundary line.
            start = end + 2;
        }
        throw new Fail(400, "no part named " + name);
    }

    static int indexOf(byte[] b, byte[] sub, int from) {
        // A plain scan from the given index; it gives -1 when sub is longer than what remains.
        for (int i = from; i <= b.length - sub.length; i++) {
            int j = 0;
            while (j < sub.length && b[i + j] == sub[j]) {
                j++;
            }
            if (j == sub.length) {
                return i;
            }
        }
        return -1;
    }

    // ---- served files

    static String keep(byte[] bytes) throws Exception {
        // Equal bytes always get the same key, so storing a file again only replaces it with the
        // same content.
        String k = md5(bytes);
        files.put(k, bytes);
        return k;
    }

    static String fileUrl(Req q, String k) {
        // Built from the request's Host header, port included, so the URL points back at this
        // listener as the client addressed it; localhost is used when the header is missing.
        return "https://" + str(q.host, "localhost") + "/standin/file/" + k;
    }

    static Reply file(Req q, String k) throws Exception {
        byte[] b = files.get(k);
        if (b == null) {
            throw new Fail(404, "no file " + k);
        }
        // The type is guessed from the leading bytes, falling back to application/octet-stream.
        String type = str(URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(b)), "application/octet-stream");
        if (q.range == null || !q.range.startsWith("bytes=")) {
            return new Reply(200, type, b);
        }
        // Only one "bytes=from-to" range is honoured: "bytes=10-" runs to the end and an end past
        // the file is clamped. For a 100-byte file, "bytes=90-200" sends bytes 90 to 99 with
        // Content-Range "bytes 90-99/100", and "bytes=150-" gives 416.
        String[] r = q.range.substring(6).split("-", 2);
        int from = Integer.parseInt(r[0].trim());
        int to = r.length < 2 || r[1].trim().isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(r[1].trim()));
        if (from > to) {
            throw new Fail(416, "range outside the file");
        }
        Reply reply = new Reply(206, type, Arrays.copyOfRange(b, from, to + 1));
        reply.contentRange = "bytes " + from + "-" + to + "/" + b.length;
        return reply;
    }

    // ---- word filter

    static Map<String, Object> maskWords(Req q) throws Exception {
        String auth = str(q.auth);
        // Without Basic credentials the answer is code 1001 in the body, with HTTP 200.
        if (!auth.startsWith("Basic ")) {
            return map("code", "1001", "data", "{}", "msg", "no authorization");
        }
        // Spaces in the header value are turned back into '+' before Base64 decoding. The password
        // part after the first ':' is URL-decoded and used as the DES key; without a ':' the whole
        // decoded text is the key.
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim().replace(' ', '+')), StandardCharsets.UTF_8);
        String secret = URLDecoder.decode(pair.substring(pair.indexOf(':') + 1), "UTF-8");
        StringBuilder words = new StringBuilder();
        for (Object w : list(data.get("filterWords"))) {
            words.append(words.length() > 0 ? "\n" : "").append(str(w));
        }
        // The md5 in the reply is of filterWords joined by newlines, while the encrypted file
        // holds filterFileWords when set, so the two can be made to disagree.
        byte[] plain = words.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder served = new StringBuilder();
        for (Object w : list(data.get("filterFileWords") != null ? data.get("filterFileWords") : data.get("filterWords"))) {
            served.append(served.length() > 0 ? "\n" : "").append(str(w));
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DES uses only the first 8 bytes of the key text; a shorter key makes DESKeySpec throw,
        // and the request gets 500.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(secret.getBytes(StandardCharsets.UTF_8))));
        // The encrypted file is stored under its own MD5, which differs from the md5 of the plain
        // words in the reply.
        String k = keep(cipher.doFinal(served.toString().getBytes(StandardCharsets.UTF_8)));
        return map("code", "1000", "data", json(map("md5", md5(plain), "maskWordUrl", fileUrl(q, k), "version", str(data.get("filterVersion")))),
                "msg", null);
    }

    // ---- store accounts

    static Map<String, Object> storeLogin(Req q) {
        // The credential is {loginMethod, credential}; an inner credential that is text starting
        // with "{" is parsed into fields.
        Object text = q.p.get("credential");
        Map<String, Object> credential = text instanceof Map ? obj(json(text)) : objOrNull(str(text));
        if (credential == null) {
            throw new Fail(404, "credential is not JSON");
        }
        String method = str(credential.get("loginMethod"));
        Object inner = credential.get("credential");
        if (inner instanceof String && ((String) inner).startsWith("{")) {
            inner = objOrNull((String) inner);
        }
        Map<?, ?> fields = inner instanceof Map ? (Map<?, ?>) inner : new HashMap<Object, Object>();
        // The user count before the login; newUserFlag is "true" when this login made a user.
        int known = storeUsers.size();
        StoreUser u = null;
        if (method.equals("sso")) {
            // The inner text is an SSO token from an earlier login; such tokens are never removed,
            // so each can be used again.
            u = ssoTokens.get(str(inner));
        } else if (method.equals("pwd")) {
            u = findAccount(str(fields.get("account")));
            // The account is an e-mail or a phone. The password is percent-decoded before
            // comparing, and a user without a password cannot log in this way.
            if (u != null && (u.pwd.isEmpty() || !u.pwd.equals(percentDecode(str(fields.get("password")))))) {
                u = null;
            }
        } else if (method.equals("mobile")) {
            for (Map.Entry<String, Object[]> e : codes.entrySet()) {
                String phone = (String) e.getValue()[0];
                // The inner text must equal the Base64 MD5 of "<phone>,<code>" for a pending phone
                // code, phone as first requested. A match consumes the code and logs in that
                // phone's owner, or makes a user with the phone.
                if (e.getKey().startsWith("p:") && md5Base64(phone + "," + e.getValue()[1]).equals(str(inner))) {
                    codes.remove(e.getKey());
                    u = findAccount(phone);
                    if (u == null) {
                        u = newStoreUser();
                        u.phoneNo = phone;
                    }
                    break;
                }
            }
        } else if (method.equals("oneClick") && !str(inner).isEmpty()) {
            for (StoreUser s : storeUsers) {
                // A device id is stored only on the user made for it, so one device maps to one
                // user, made on first use.
                if (s.device.equals(str(inner))) {
                    u = s;
                }
            }
            if (u == null) {
                u = newStoreUser();
                u.device = str(inner);
            }
        } else if (method.equals("facebook") && !str(fields.get("f_id")).isEmpty()) {
            for (StoreUser s : storeUsers) {
                if (s.facebookId.equals(str(fields.get("f_id")))) {
                    u = s;
                }
            }
            if (u == null) {
                u = newStoreUser();
                u.facebookId = str(fields.get("f_id"));
                u.nickName = str(fields.get("f_name"));
                // Users made through Facebook get bit 16, as if Facebook were bound.
                u.level |= 16;
            }
        } else if (method.equals("google") && !str(fields.get("google_id")).isEmpty()) {
            for (StoreUser s : storeUsers) {
                if (s.googleId.equals(str(fields.get("google_id")))) {
                    u = s;
                }
            }
            if (u == null) {
                u = newStoreUser();
                u.googleId = str(fields.get("google_id"));
                u.nickName = str(fields.get("google_displayName"));
            }
        }
        // An unknown method, an empty id or a failed check all end here with 403.
        if (u == null) {
            throw new Fail(403, "credential failed");
        }
        // Each login issues new tokens; earlier tokens of the same user stay valid.
        String accessToken = randomText(32);
        String ssoToken = randomText(40);
        storeTokens.put(accessToken, u);
        ssoTokens.put(ssoToken, u);
        return map("accessToken", accessToken, "ssoToken", ssoToken, "newUserFlag", storeUsers.size() > known ? "true" : "false",
                "userInfo", map("openId", u.openId, "mid", u.mid));
    }

    static StoreUser newStoreUser() {
        StoreUser u = new StoreUser();
        u.userId = nextStoreUser++;
        u.openId = randomText(20);
        // mid is the numeric user id as text; openId is 20 random letters and digits.
        u.mid = String.valueOf(u.userId);
        storeUsers.add(u);
        return u;
    }

    static StoreUser storeUser(Req q) {
        // Null without a Bearer header or for an unknown token.
        return q.auth != null && q.auth.startsWith("Bearer ") ? storeTokens.get(q.auth.substring(7).trim()) : null;
    }

    static StoreUser findAccount(String account) {
        for (StoreUser u : storeUsers) {
            // An account containing '@' matches an e-mail ignoring case; otherwise numbers are
            // compared by phoneKey, and users without a phone never match. The first match in
            // creation order is returned.
            if (account.contains("@") ? u.email.equalsIgnoreCase(account) : !u.phoneNo.isEmpty() && phoneKey(u.phoneNo).equals(phoneKey(account))) {
                return u;
            }
        }
        return null;
    }

    static Map<String, Object> storeInfo(StoreUser u) {
        // levelType is 1 plus one for each of password, phone and e-mail: a user with only a phone
        // gets 2, one with all three gets 4.
        int levelType = Math.min(4, 1 + (u.pwd.isEmpty() ? 0 : 1) + (u.phoneNo.isEmpty() ? 0 : 1) + (u.email.isEmpty() ? 0 : 1));
        return map("userId", u.userId, "nickName", u.nickName, "phoneNo", u.phoneNo, "email", u.email, "level", u.level, "levelType", levelType);
    }

    static Map<String, Object> settingsReply(int code, String message, StoreUser u) {
        // The settings endpoints answer HTTP 200 with the outcome in code; userInfo is an empty
        // object when there is no user.
        return map("code", code, "message", message, "userInfo", u == null ? map() : storeInfo(u));
    }

    static Map<String, Object> verifyCode(Req q) {
        String phone = str(q.p.get("phone"));
        // Type 4 needs an existing account with that phone. The 60 s limit and the key are shared
        // with /auth/phone/code; handle never replays this request.
        if (lng(q.p.get("type")) == 4 && findAccount(phone) == null) {
            return map("status", "404", "message", "no such account");
        }
        Object[] last = codes.get("p:" + phoneKey(phone));
        if (last != null && System.currentTimeMillis() - (Long) last[2] < 60000) {
            return map("status", "2", "message", "interval not reached");
        }
        newCode("p:" + phoneKey(phone), phone);
        return map("status", "1", "message", "sent");
    }

    static Map<String, Object> verifyEmail(Req q) {
        String email = str(q.p.get("email")).trim();
        StoreUser me = storeUser(q);
        StoreUser owner = email.contains("@") ? findAccount(email) : null;
        // Needs an address with '@' and either a logged-in store user or an existing owner of the
        // address, the latter being the password-reset case without a login.
        if (!email.contains("@") || me == null && owner == null) {
            return map("status", 404, "message", "invalid e-mail or no account");
        }
        if (me != null && owner != null && owner != me) {
            return map("status", 409, "message", "bound to another account");
        }
        // There is no interval limit here; each call replaces the address's pending code.
        newCode("e:" + email.toLowerCase(), email);
        return map("status", 200, "message", "sent");
    }

    static Map<String, Object> resetPassword(Req q) {
        String account = str(q.p.get("account"));
        StoreUser u = findAccount(account);
        if (u == null) {
            throw new Fail(404, "no such account");
        }
        // The code is looked up by the kind of account given, e-mail or phone, and is consumed
        // only when it matches.
        if (!takeCode(account.contains("@") ? "e:" + account.toLowerCase() : "p:" + phoneKey(account), str(q.p.get("verifyCode")))) {
            throw new Fail(403, "wrong verification code");
        }
        String pwd = percentDecode(str(q.p.get("password")));
        // This check runs after the code was consumed, so a correct code sent with an empty
        // password is used up and answers 406.
        if (pwd.isEmpty()) {
            throw new Fail(406, "invalid password");
        }
        u.pwd = pwd;
        u.level |= 1;
        return map();
    }

    static Map<String, Object> setPassword(Req q) {
        StoreUser u = storeUser(q);
        String pwd = str(q.p.get("pwd"));
        String old = str(q.p.get("old_pwd"));
        // Type 1 changes a password, needing the old one and a different new one; any other type
        // sets a first password, refused once one exists. The order of the checks decides the
        // code: an empty new password gives 402 before the old one is looked at.
        boolean change = lng(q.p.get("type")) == 1;
        if (u == null) {
            return settingsReply(500, "no such user", null);
        }
        if (pwd.isEmpty()) {
            return settingsReply(402, "invalid password", u);
        }
        if (!change && !u.pwd.isEmpty()) {
            return settingsReply(409, "password already set", u);
        }
        if (change && !u.pwd.equals(old)) {
            return settingsReply(403, "wrong old password", u);
        }
        if (change && pwd.equals(old)) {
            return settingsReply(401, "same as the old password", u);
        }
        u.pwd = pwd;
        u.level |= 1;
        return settingsReply(200, "ok", u);
    }

    static Map<String, Object> bindPhone(Req q) {
        StoreUser u = storeUser(q);
        String phone = str(q.p.get("account"));
        if (u == null) {
            return settingsReply(404, "no such user", null);
        }
        StoreUser owner = findAccount(phone);
        if (owner != null && owner != u) {
            return settingsReply(409, "phone bound to another account", u);
        }
        // Type 10 takes the code sent to the user's current phone; any other type takes the code
        // sent to the new number.
        String sentTo = lng(q.p.get("type")) == 10 ? u.phoneNo : phone;
        if (!takeCode("p:" + phoneKey(sentTo), str(q.p.get("verifyCode")))) {
            return settingsReply(403, "wrong verification code", u);
        }
        // Stored as sent; later lookups compare through phoneKey.
        u.phoneNo = phone;
        return settingsReply(200, "ok", u);
    }

    static Map<String, Object> bindEmail(Req q) {
        StoreUser u = storeUser(q);
        String email = str(q.p.get("account")).trim();
        if (u == null) {
            return settingsReply(500, "no such user", null);
        }
        StoreUser owner = findAccount(email);
        if (owner != null && owner != u) {
            return settingsReply(409, "e-mail bound to another account", u);
        }
        String code = str(q.p.get("verifyCode"));
        // A code sent to the new address is tried first and consumed there; otherwise one sent to
        // the current address is accepted. A wrong code answers 404 here.
        if (!takeCode("e:" + email.toLowerCase(), code) && !takeCode("e:" + u.email.toLowerCase(), code)) {
            return settingsReply(404, "wrong verification code", u);
        }
        u.email = email;
        return settingsReply(200, "ok", u);
    }

    static Map<String, Object> bindFacebook(Req q) {
        StoreUser u = storeUser(q);
        String id = str(q.p.get("facebookId"));
        if (u == null) {
            return settingsReply(404, "no such user", null);
        }
        if (id.isEmpty()) {
            return settingsReply(403, "facebookId is empty", u);
        }
        // Nothing is verified for Facebook; the id only has to be unused by other users.
        for (StoreUser s : storeUsers) {
            if (s != u && s.facebookId.equals(id)) {
                return settingsReply(409, "bound to another user", u);
            }
        }
        u.facebookId = id;
        u.level |= 16;
        return settingsReply(200, "ok", u);
    }

    // ---- codes

    static void newCode(String key, String address) {
        // Six digits, zero-padded: 42 gives "000042". The stored time is what the 60 s limits
        // read.
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(key, new Object[] {address, code, System.currentTimeMillis()});
        // Every code sent is kept for /standin/codes, oldest first.
        sentCodes.add(map("address", address, "code", code));
        System.out.println("code for " + address + ": " + code);
    }

    static boolean takeCode(String key, String code) {
        Object[] c = codes.get(key);
        // A matching code is removed, so each works once; a wrong one stays pending for another
        // try, and codes never expire with time.
        if (c == null || !c[1].equals(code)) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    /** Phone number without dial prefix and leading zeros, so "0912345678", "886912345678" and "8860912345678" match. */
    static String phoneKey(String phone) {
        // Non-digits are dropped and a leading "00" removed: "+886 912-345-678" becomes
        // "886912345678".
        String d = phone.replaceAll("\\D", "").replaceFirst("^00", "");
        // A country prefix is cut only when at least 11 digits are left, so a 10-digit local
        // number is kept whole; "886912345678" has 12 digits and becomes "912345678" before
        // leading zeros go.
        if (d.length() >= 11 && (d.startsWith("886") || d.startsWith("852") || d.startsWith("853"))) {
            d = d.substring(3);
        } else if (d.length() >= 11 && d.startsWith("86")) {
            d = d.substring(2);
        }
        return d.replaceFirst("^0+", "");
    }

    // ---- helpers

    static Reply ok(Object body) {
        return json(200, body);
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> map(Object... kv) {
        // Keys keep their order; null values are kept and written as JSON null.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static List<?> list(Object o) {
        // Anything that is not a list, null included, gives a new empty list, so callers can loop
        // over missing data keys.
        return o instanceof List ? (List<?>) o : new ArrayList<Object>();
    }

    static String str(Object o) {
        // Null gives "", so callers can call string methods without null checks.
        return o == null ? "" : String.valueOf(o);
    }

    static String str(Object o, String fallback) {
        // The fallback is used when the value is null or empty.
        return str(o).isEmpty() ? fallback : str(o);
    }

    /**
     * Numbers are truncated (2.9 gives 2); text is parsed after trimming; anything else, such as
     * null, "abc" or "1.5", gives 0.
     */
    static long lng(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return Long.parseLong(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void parseForm(String text, Map<String, Object> into) throws Exception {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' gets an empty value, a repeated name keeps its last value, and
            // URLDecoder turns '+' into a space.
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Decodes only %XX escapes (Uri.encode output), leaving '+' of Base64 alone. */
    static String percentDecode(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // An escape needs two hex digits after '%', so "a%2" stays as it is; each escape
            // becomes the char with that code, "%2B" giving '+'.
            if (s.charAt(i) == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    static String randomText(int n) {
        // 62 letters and digits, drawn with the shared SecureRandom.
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    static String b64(String s) {
        // Standard alphabet without padding; lidOf decodes it with the basic decoder, which does
        // not require padding.
        return Base64.getEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String s) throws Exception {
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] b) throws Exception {
        // 32 lower-case hex digits.
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    static String md5Base64(String s) {
        try {
            // Padded standard Base64 of the raw digest, the form the mobile login compares.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- JSON

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(String text) {
        // The whole text must be one object, with trailing whitespace allowed; anything else,
        // trailing text included, is a Fail 400. Text that ends early throws
        // StringIndexOutOfBoundsException, which handle answers with 500 and objOrNull turns into
        // null.
        int[] at = {0};
        Object v = read(text, at);
        skip(text, at);
        if (!(v instanceof Map) || at[0] != text.length()) {
            throw new Fail(400, "not a JSON object");
        }
        return (Map<String, Object>) v;
    }

    static Map<String, Object> objOrNull(String text) {
        try {
            // Any malformed text, empty text included, gives null.
            return obj(text.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
    }

    static Object read(String s, int[] at) {
        skip(s, at);
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean isMap = c == '{';
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            List<Object> l = new ArrayList<Object>();
            at[0]++;
            skip(s, at);
            // An empty object or array is returned at once.
            if (s.charAt(at[0]) == (isMap ? '}' : ']')) {
                at[0]++;
                return isMap ? m : l;
            }
            while (true) {
                if (isMap) {
                    Object k = read(s, at);
                    skip(s, at);
                    if (!(k instanceof String) || s.charAt(at[0]++) != ':') {
                        throw new Fail(400, "bad JSON at " + at[0]);
                    }
                    // A repeated key keeps its last value.
                    m.put((String) k, read(s, at));
                } else {
                    l.add(read(s, at));
                }
                skip(s, at);
                char e = s.charAt(at[0]++);
                if (e == (isMap ? '}' : ']')) {
                    return isMap ? m : l;
                }
                if (e != ',') {
                    throw new Fail(400, "bad JSON at " + at[0]);
                }
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char x = s.charAt(at[0]);
                if (x == '\\') {
                    char e = s.charAt(++at[0]);
                    if (e == 'u') {
                        b.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16));
                        at[0] += 4;
                    } else {
                        b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    b.append(x);
                }
            }
            at[0]++;
            return b.toString();
        }
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        // Only sign, digit, point and exponent chars are taken, so the text after the number is
        // left for the caller to check.
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        String n = s.substring(start, at[0]);
        if (n.isEmpty()) {
            throw new Fail(400, "bad JSON at " + at[0]);
        }
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    static String json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                sep = ",";
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            // A map with no entries is written as {}.
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (v instanceof Collection) {
            String sep = "[";
            for (Object o : (Collection<?>) v) {
                b.append(sep);
                sep = ",";
                write(b, o);
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }
}
