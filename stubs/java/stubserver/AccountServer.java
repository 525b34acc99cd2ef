// Stand-in for the channel SDK's account server (sign-in, orders, roles, app updates, platform pages), on loopback.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request carries its JSON in the "data" parameter, of the query (init, update check, web
 * site) or of a posted form (the rest); each answer is JSON with "code" (1 success, 0 refused)
 * and "msg". A device (its phoneInfo) is one user, who gets a fresh token at each login.
 */
public class AccountServer {
    /** ljconfig.properties points the app at this port. */
    public static final int PORT = 18088;

    public static class User {
        public final String uid;
        public final String phoneInfo;
        public volatile String token;
        public volatile String mobile = "";
        public volatile String passwordMd5 = "";
        public volatile String idCardNum = "";
        public volatile String idCardName = "";
        /** By Role_Id: Role_Id, Role_Name, Role_Level, Server_Id, Server_Name. */
        public final Map<String, Map<String, String>> roles = new ConcurrentHashMap<String, Map<String, String>>();

        User(String uid, String phoneInfo) {
            this.uid = uid;
            this.phoneInfo = phoneInfo;
        }
    }

    public static class Order {
        public final String id;
        public final String uid;
        /** The request's fields (Product_Id, Product_Price, Role_Id, ...). */
        public final Map<String, String> fields;

        Order(String id, String uid, Map<String, String> fields) {
            this.id = id;
            this.uid = uid;
            this.fields = fields;
        }
    }

    private static final String[] ROLE_KEYS = {"Role_Id", "Role_Name", "Role_Level", "Server_Id", "Server_Name"};

    /** Users by their device info. */
    public final Map<String, User> users = new ConcurrentHashMap<String, User>();
    /** Orders by id. */
    public final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
    /** Each request as "method path data-json", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The newest version of each app package: versionCode and download URL, set by putAppVersion. */
    public final Map<String, Integer> appVersions = new ConcurrentHashMap<String, Integer>();
    public final Map<String, String> appUrls = new ConcurrentHashMap<String, String>();

    public volatile boolean refuseInit = false;
    public volatile boolean refuseLogin = false;
    public volatile boolean refuseLogout = false;
    public volatile String loginVerifyLevel = "0";
    public volatile String regVerifyLevel = "0";
    public volatile String quickLoginVerifyLevel = "0";

    private final AtomicInteger nextUid = new AtomicInteger(100001);
    private final AtomicInteger nextOrder = new AtomicInteger(1);
    private HttpServer server;

    public AccountServer start() throws IOException {
        server = StubHttp.serve(PORT, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if (path.startsWith("/page/")) {
                        StubHttp.send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>Platform page " + path.substring(6)
                                + "</h1></body></html>");
                    } else {
                        StubHttp.send(exchange, 200, "application/json", answer(exchange.getRequestMethod(), path,
                                StubHttp.params(exchange, StubHttp.readAll(exchange.getRequestBody()))).toString());
                    }
                } catch (JSONException e) {
                    exchange.sendResponseHeaders(500, -1);
                } finally {
                    exchange.close();
                }
            }
        });
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void putAppVersion(String pkg, int versionCode, String url) {
        appVersions.put(pkg, versionCode);
        appUrls.put(pkg, url);
    }

    public User userByToken(String token) {
        for (User user : users.values()) {
            if (token != null && token.length() > 0 && token.equals(user.token)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject answer(String method, String path, Map<String, String> params) throws JSONException {
        String data = params.getOrDefault("data", "");
        requests.add(method + " " + path + " " + data);
        JSONObject req;
        try {
            req = new JSONObject(data);
        } catch (JSONException e) {
            return result(0, "malformed request");
        }
        User user;
        switch (path) {
        case "/sdk/init":
            if (refuseInit || req.optString("phoneInfo").isEmpty()) {
                return result(0, "init refused");
            }
            return result(1, "ok").put("loginverifylevel", loginVerifyLevel).put("regverifylevel", regVerifyLevel)
                    .put("quickloginverifylevel", quickLoginVerifyLevel);
        case "/sdk/noregisterlogin":
            String phoneInfo = req.optString("phoneInfo");
            if (refuseLogin || phoneInfo.isEmpty()) {
                return result(0, "login refused");
            }
            user = users.get(phoneInfo);
            if (user == null) {
                user = new User(String.valueOf(nextUid.getAndIncrement()), phoneInfo);
                users.put(phoneInfo, user);
            }
            user.token = UUID.randomUUID().toString().replace("-", "");
            return result(1, "ok").put("uid", user.uid).put("token", user.token);
        case "/sdk/appwebsite":
            String type = req.optString("type");
            if (!type.matches("\\d+")) {
                return result(0, "no such page");
            }
            return result(1, "ok").put("url", "http://127.0.0.1:" + port() + "/page/" + type);
        case "/sdk/update":
            String pkg = req.optString("package");
            Integer newest = appVersions.get(pkg);
            boolean newer = newest != null && newest > req.optInt("appversion");
            return result(1, "ok").put("url", newer ? appUrls.get(pkg) : "").put("versionCode", newer ? newest : 0);
        default:
            break;
        }
        user = userByToken(req.optString("token"));
        if (user == null) {
            return result(0, "unknown token");
        }
        switch (path) {
        case "/sdk/logout":
            if (refuseLogout) {
                return result(0, "logout refused");
            }
            user.token = null;
            return result(1, "ok");
        case "/sdk/order":
            if (req.optString("Product_Id").isEmpty() || !req.optString("Product_Price").matches("\\d+")
                    || !req.optString("Product_Count").matches("\\d+")) {
                return result(0, "malformed product");
            }
            Map<String, String> fields = new ConcurrentHashMap<String, String>();
            for (Iterator<String> keys = req.keys(); keys.hasNext();) {
                String key = keys.next();
                if (!key.equals("token") && !key.equals("method") && !key.equals("version")) {
                    fields.put(key, req.optString(key));
                }
            }
            String id = System.currentTimeMillis() + String.format("%04d", nextOrder.getAndIncrement());
            orders.put(id, new Order(id, user.uid, fields));
            return result(1, "ok").put("order", id);
        case "/sdk/userinfo":
            if (req.optString("Role_Id").isEmpty()) {
                return result(0, "no role id");
            }
            Map<String, String> role = new ConcurrentHashMap<String, String>();
            for (String key : ROLE_KEYS) {
                role.put(key, req.optString(key));
            }
            user.roles.put(req.optString("Role_Id"), role);
            return result(1, "ok");
        case "/sdk/bindmobile":
            if (!req.optString("bind").matches("\\d{11}")) {
                return result(0, "malformed mobile number");
            }
            if (req.optString("randomnum").isEmpty()) {
                return result(0, "no verify code");
            }
            if (!req.optString("password").matches("[0-9a-f]{32}")) {
                return result(0, "malformed password");
            }
            user.mobile = req.optString("bind");
            user.passwordMd5 = req.optString("password");
            return result(1, "mobile bound");
        case "/sdk/verifyidcard":
            if (!req.optString("idcardnum").matches("\\d{17}[\\dXx]")) {
                return result(0, "malformed id card number");
            }
            if (req.optString("idcardname").isEmpty()) {
                return result(0, "no name");
            }
            user.idCardNum = req.optString("idcardnum");
            user.idCardName = req.optString("idcardname");
            return result(1, "id card verified");
        default:
            return result(0, "no such path");
        }
    }

    private static JSONObject result(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }
}
