// Stand-in for the MiroRo API server (/jellyfish-server/) and chat server (/jellyfish-chatroom/), on loopback.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static stubserver.StubHttp.obj;

public class MiroRoServer {
    private static final String API = "/jellyfish-server/";
    private static final String CHAT = "/jellyfish-chatroom/";
    public static final int PUBLISHED = 0;
    public static final int NOT_PASSED = -1;
    public static final int VERIFYING = -3;

    public static class User {
        public String openUid;
        public String accessToken;
        public long uid;
        public String nickname;
        public String avatar = "";
        public String gender = "0";
        public int rankPoint;
        public String token;
        public int forcePhoneNumVerified;
        public int forceUpdateProfile;
        public String phone;
        public int timelineCommentCount;
        public int messageBoardCount;
        public int systemMessageCount;
        public Room room;
    }

    public static class Room {
        public long id;
        public String name;
        public String announcement = "";
        public String logo = "";
        public User creator;
        public int subscriberCount;
        public String shareUrl;
        public boolean online;
        public String gameName;
        public String liveTitle;
        public int style;
        public int liveSourceId;
        public String pushUrl;
        public int heartbeats;
        public String lastHeartbeat;
        public int onlineCount;
    }

    public static class Video {
        public long videoId;
        public User owner;
        public String uri = "";
        public String name = "";
        public String gameName = "";
        public String desc = "";
        public String screenshot = "";
        public String watermarkState;
        public int state = VERIFYING;
        public int playCount;
        public int commentCount;
        public int giftCount;
        public int duration;
        public long size;
        public long createdTime = System.currentTimeMillis();
    }

    public static class ChatMessage {
        public long id;
        public long roomId;
        public String content;
        public int type;
        public int recOnly;
        public long createdTime = System.currentTimeMillis();
        public User user;
        public int giftId;
        public String giftName;
        public String giftIcon;
        public int giftPoint;
    }

    public static class Package {
        public int versionCode;
        public byte[] bytes;
        /** Sent chunked, with no Content-Length, as many servers send a file. */
        public boolean chunked;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }
    }

    /** Users by openUid, rooms and videos by id, chat of every room in arrival order. */
    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<Long, Room> rooms = new ConcurrentHashMap<>();
    public final Map<Long, Video> videos = new ConcurrentHashMap<>();
    public final List<ChatMessage> messages = Collections.synchronizedList(new ArrayList<ChatMessage>());
    public final Map<String, Package> packages = new ConcurrentHashMap<>();
    public final List<Map<String, String>> qosReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> upTokens = Collections.synchronizedList(new ArrayList<String>());
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /** Where the files named by upload.htm must be; its keys sign the upload tokens. Null: none checked. */
    public QiniuServer qiniu;
    public String videoBucket = "video";
    public String logBucket = "log";

    private final Map<String, Object[]> refusals = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);
    private HttpServer server;

    public MiroRoServer start() throws IOException {
        server = StubHttp.serve(0, this::handle);
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** A user with a room of his own, as open-login creates one. */
    public synchronized User addUser(String openUid, String nickname) {
        User user = new User();
        user.openUid = openUid;
        user.uid = ids.incrementAndGet();
        user.nickname = nickname;
        Room room = new Room();
        room.id = ids.incrementAndGet();
        room.name = nickname;
        room.creator = user;
        user.room = room;
        users.put(openUid, user);
        rooms.put(room.id, room);
        return user;
    }

    public synchronized Video addVideo(User owner, String name, int state) {
        Video video = new Video();
        video.videoId = ids.incrementAndGet();
        video.owner = owner;
        video.name = name;
        video.state = state;
        videos.put(video.videoId, video);
        return video;
    }

    public synchronized ChatMessage addMessage(long roomId, int type, String content, User from) {
        return addMessage(roomId, type, content, from, 0, null, null, 0);
    }

    public synchronized ChatMessage addGift(long roomId, User from, int giftId, String giftName, String giftIcon, int point) {
        return addMessage(roomId, 3, giftName, from, giftId, giftName, giftIcon, point);
    }

    public void putPackage(String pkg, int versionCode, byte[] bytes) {
        Package p = new Package();
        p.versionCode = versionCode;
        p.bytes = bytes;
        packages.put(pkg, p);
    }

    public List<ChatMessage> messages(long roomId) {
        List<ChatMessage> list = new ArrayList<>();
        synchronized (messages) {
            for (ChatMessage m : messages) {
                if (m.roomId == roomId) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    public List<Request> requests(String path) {
        List<Request> list = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    /** Makes the step at path (e.g. "api/live-room/online.htm") answer code and message, until allow(path). */
    public void refuse(String path, int code, String message) {
        refusals.put(path, new Object[]{code, message});
    }

    public void allow(String path) {
        refusals.remove(path);
    }

    /** A token the upload server takes: scope is the video (type 1) or log (type 2) bucket, valid for an hour. */
    public String upToken(int type) {
        String bucket = type == 1 ? videoBucket : logBucket;
        long deadline = System.currentTimeMillis() / 1000 + 3600;
        String token = qiniu != null ? qiniu.makeToken(bucket, deadline)
                : QiniuServer.makeToken(QiniuServer.DEFAULT_ACCESS_KEY, QiniuServer.DEFAULT_SECRET_KEY, bucket, deadline);
        upTokens.add(token);
        return token;
    }

    private ChatMessage addMessage(long roomId, int type, String content, User from, int giftId, String giftName, String giftIcon, int point) {
        ChatMessage m = new ChatMessage();
        m.id = ids.incrementAndGet();
        m.roomId = roomId;
        m.type = type;
        m.content = content;
        m.user = from;
        m.giftId = giftId;
        m.giftName = giftName;
        m.giftIcon = giftIcon;
        m.giftPoint = point;
        messages.add(m);
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = StubHttp.readAll(ex.getRequestBody());
        Map<String, String> params = StubHttp.params(ex, body);
        String full = ex.getRequestURI().getPath();
        String path = full.startsWith(API) ? full.substring(API.length())
                : full.startsWith(CHAT) ? full.substring(CHAT.length()) : null;
        if (path == null) {
            StubHttp.send(ex, 404, "text/plain", "not found");
            return;
        }
        requests.add(new Request(ex.getRequestMethod(), path, params));
        boolean plain = path.equals("api/timestamp/get.htm") || path.startsWith("api/update/file/")
                || path.equals("xapp/rec/profile/phone/verify.htm");
        Object[] refusal = refusals.get(path);
        if (refusal != null) {
            if (plain) {
                StubHttp.send(ex, 503, "text/plain", (String) refusal[1]);
            } else {
                StubHttp.sendJson(ex, 200, obj("code", refusal[0], "message", refusal[1], "data", refusal[1]));
            }
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + port();
        }
        if (path.equals("api/timestamp/get.htm")) {
            StubHttp.send(ex, 200, "text/plain", String.valueOf(System.currentTimeMillis()));
        } else if (path.equals("xapp/rec/profile/phone/verify.htm")) {
            String page;
            synchronized (this) {
                page = verifyPage(params, host);
            }
            StubHttp.send(ex, page == null ? 401 : 200, "text/html; charset=utf-8", page == null ? "not logged in" : page);
        } else if (path.startsWith("api/update/file/")) {
            Package p = packages.get(path.substring("api/update/file/".length()));
            if (p == null) {
                StubHttp.send(ex, 404, "text/plain", "no such package");
            } else if (p.chunked) {
                ex.sendResponseHeaders(200, 0);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(p.bytes);
                }
            } else {
                StubHttp.send(ex, 200, "application/octet-stream", p.bytes);
            }
        } else {
            Map<String, Object> reply;
            synchronized (this) {
                reply = api(path, params, host);
            }
            StubHttp.sendJson(ex, 200, reply);
        }
    }

    private Map<String, Object> api(String path, Map<String, String> p, String host) {
        if (path.equals("xapi/open-login.htm")) {
            String openUid = p.get("openUid");
            if (openUid == null || openUid.isEmpty()) {
                return fail(400, "openUid is required");
            }
            User user = users.get(openUid);
            if (user == null) {
                user = addUser(openUid, openUid);
            }
            user.accessToken = p.get("accessToken");
            if (user.token == null) {
                user.token = UUID.randomUUID().toString().replace("-", "");
            }
            return ok(loginData(user, host));
        } else if (path.equals("api/update/query.htm")) {
            Package pkg = packages.get(String.valueOf(p.get("pkg")));
            int version = parseInt(p.get("version"));
            boolean newer = pkg != null && pkg.versionCode > version;
            return ok(obj("url", newer ? "http://" + host + API + "api/update/file/" + p.get("pkg") : "",
                    "versionCode", pkg != null ? pkg.versionCode : version));
        } else if (path.equals("api/room/get-online-count.htm")) {
            Room room = rooms.get(parseLong(p.get("roomId")));
            return room == null ? fail(404, "room not found") : ok(room.onlineCount);
        } else if (path.equals("api/qos/rec.htm")) {
            qosReports.add(p);
            return ok(obj());
        } else if (path.equals("api/upload/up-token.htm")) {
            int type = parseInt(p.get("type"));
            return type == 1 || type == 2 ? ok(upToken(type)) : fail(400, "unknown upload type");
        } else if (path.equals("api/share/info.htm")) {
            Room room = rooms.get(parseLong(p.get("targetKey")));
            if (!"1".equals(p.get("type")) || room == null) {
                return fail(404, "nothing to share");
            }
            return ok(obj("shareInfo", obj("thumbnail", room.logo, "title", room.name,
                    "url", shareUrl(room, host), "content", room.announcement)));
        } else if (path.equals("chat/get.htm")) {
            return ok(chat(parseLong(p.get("roomId")), p.get("breakpoint")));
        } else if (path.equals("api/rec-duration/heartbeat.htm")) {
            Room room = rooms.get(parseLong(p.get("roomId")));
            if (room == null) {
                return fail(404, "room not found");
            }
            room.heartbeats++;
            room.lastHeartbeat = p.get("_t");
            return ok(obj());
        }
        User user = user(p);
        if (user == null) {
            return fail(401, "not logged in");
        }
        if (path.equals("api/live-room/get-rookie-push-url.htm")) {
            Room room = rooms.get(parseLong(p.get("roomId")));
            room = room == null ? user.room : room;
            if (room.creator != user) {
                return fail(403, "not your room");
            }
            room.liveSourceId++;
            room.pushUrl = "rtmp://" + host.split(":")[0] + "/live/" + room.id + "_" + room.liveSourceId;
            return ok(obj("pushUrl", room.pushUrl, "liveSourceId", room.liveSourceId, "roomId", room.id));
        } else if (path.equals("api/live-room/online.htm") || path.equals("api/live-room/offline.htm")) {
            Room room = rooms.get(parseLong(p.get("roomId")));
            if (room == null || room.creator != user) {
                return fail(404, "room not found");
            }
            room.online = path.equals("api/live-room/online.htm");
            if (room.online) {
                room.gameName = p.get("gameName");
                room.liveTitle = p.get("roomName");
                room.style = parseInt(p.get("style"));
            }
            return ok(obj());
        } else if (path.equals("api/gamezone/upload/upload.htm")) {
            String uri = p.get("uri");
            if (uri == null || uri.isEmpty() || (qiniu != null && !qiniu.files.containsKey(uri))) {
                return fail(404, "uploaded file not found");
            }
            Video video = addVideo(user, String.valueOf(p.get("name")), VERIFYING);
            video.uri = uri;
            video.gameName = String.valueOf(p.get("gameName"));
            video.desc = p.containsKey("desc") ? p.get("desc") : "";
            video.screenshot = p.containsKey("screenshot") ? p.get("screenshot") : "";
            video.watermarkState = p.get("watermarkState");
            video.size = qiniu != null ? qiniu.files.get(uri).length : 0;
            return ok(obj("videoId", video.videoId));
        } else if (path.equals("api/gamezone/upload/get-list.htm")) {
            return ok(videoList(user, parseInt(p.get("type")), parseInt(p.get("pageSize")), p.get("breakpoint")));
        } else if (path.equals("api/gamezone/upload/delete.htm")) {
            Video video = videos.get(parseLong(p.get("videoId")));
            if (video == null || video.owner != user) {
                return fail(404, "video not found");
            }
            videos.remove(video.videoId);
            return ok(obj());
        } else if (path.equals("api/system-message/rec/get-unread-count-v2.htm")) {
            return ok(obj("timelineCommentCount", user.timelineCommentCount, "messageBoardCount", user.messageBoardCount,
                    "count", user.systemMessageCount));
        } else if (path.equals("chat/send.htm")) {
            Room room = rooms.get(parseLong(p.get("roomId")));
            String content = p.get("content");
            if (room == null) {
                return fail(404, "room not found");
            }
            if (content == null || content.trim().isEmpty()) {
                return fail(400, "empty message");
            }
            return ok(obj("id", addMessage(room.id, 1, content, user).id));
        }
        return fail(404, "no such api: " + path);
    }

    private User user(Map<String, String> p) {
        String token = p.get("token");
        if (token != null) {
            for (User u : users.values()) {
                if (token.equals(u.token)) {
                    return u;
                }
            }
        }
        String openUid = p.get("_openUid");
        return openUid == null ? null : users.get(openUid);
    }

    private Map<String, Object> videoList(User user, int type, int pageSize, String breakpoint) {
        List<Video> list = new ArrayList<>();
        for (Video v : videos.values()) {
            if (v.owner == user && (type == PUBLISHED ? v.state == PUBLISHED : v.state != PUBLISHED)) {
                list.add(v);
            }
        }
        list.sort(Comparator.comparingLong((Video v) -> v.createdTime).thenComparingLong(v -> v.videoId).reversed());
        int from = 0;
        if (breakpoint != null && !breakpoint.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                if (String.valueOf(list.get(i).videoId).equals(breakpoint)) {
                    from = i + 1;
                }
            }
        }
        int to = Math.min(list.size(), from + (pageSize > 0 ? pageSize : 20));
        List<Object> items = new ArrayList<>();
        for (Video v : list.subList(Math.min(from, to), to)) {
            items.add(obj("name", v.name, "gameName", v.gameName, "desc", v.desc, "playCount", v.playCount,
                    "commentCount", v.commentCount, "giftCount", v.giftCount, "screenshot", v.screenshot,
                    "videoId", v.videoId, "duration", v.duration, "size", v.size, "state", v.state,
                    "createdTime", v.createdTime));
        }
        String next = to > from ? String.valueOf(list.get(to - 1).videoId) : (breakpoint == null ? "" : breakpoint);
        return obj("count", list.size(), "breakpoint", next, "items", items);
    }

    /** The latest 20 messages without a breakpoint, else those after it; the breakpoint is the last id sent. */
    private Map<String, Object> chat(long roomId, String breakpoint) {
        List<ChatMessage> all = messages(roomId);
        List<ChatMessage> list = new ArrayList<>();
        if (breakpoint == null || breakpoint.isEmpty()) {
            list.addAll(all.subList(Math.max(0, all.size() - 20), all.size()));
        } else {
            long after = parseLong(breakpoint);
            for (ChatMessage m : all) {
                if (m.id > after) {
                    list.add(m);
                }
            }
        }
        List<Object> items = new ArrayList<>();
        for (ChatMessage m : list) {
            User u = m.user != null ? m.user : new User();
            Map<String, Object> item = obj("id", m.id, "roomId", m.roomId, "content", m.content, "type", m.type,
                    "recOnly", m.recOnly, "createdTime", m.createdTime,
                    "user", obj("uid", u.uid, "nickname", u.nickname == null ? "" : u.nickname, "avatar", u.avatar,
                            "gender", u.gender));
            if (m.giftName != null) {
                item.put("metaInfo", obj("gift", obj("id", m.giftId, "name", m.giftName,
                        "icon", m.giftIcon == null ? "" : m.giftIcon, "point", m.giftPoint)));
            }
            items.add(item);
        }
        String next = list.isEmpty() ? (breakpoint == null || breakpoint.isEmpty() ? "0" : breakpoint)
                : String.valueOf(list.get(list.size() - 1).id);
        return obj("breakpoint", next, "items", items);
    }

    /** open-login's data; the verify page hands the same with phoneNum and nickname to MiroRoJS. */
    private Map<String, Object> loginData(User user, String host) {
        Map<String, Object> userJson = obj("uid", user.uid, "nickname", user.nickname, "avatar", user.avatar,
                "gender", user.gender, "rank", obj("point", user.rankPoint));
        List<Object> roomList = new ArrayList<>();
        Room room = user.room;
        if (room != null) {
            User c = room.creator;
            roomList.add(obj("id", room.id, "name", room.name, "announcement", room.announcement, "logo", room.logo,
                    "creator", obj("uid", c.uid, "nickname", c.nickname, "avatar", c.avatar, "gender", c.gender,
                            "rank", obj("point", c.rankPoint)),
                    "subscriberCount", room.subscriberCount, "shareUrl", shareUrl(room, host)));
        }
        return obj("user", userJson, "roomList", roomList, "token", user.token,
                "forcePhoneNumVerified", user.forcePhoneNumVerified, "forceUpdateProfile", user.forceUpdateProfile);
    }

    /** A form for the phone number; once sent, a script handing the bound login to MiroRoJS.updateUserInfo. */
    private String verifyPage(Map<String, String> p, String host) {
        User user = user(p);
        if (user == null && p.get("openUid") != null) {
            user = users.get(p.get("openUid"));
        }
        if (user == null) {
            return null;
        }
        String phone = p.get("phoneNum");
        if (phone == null || phone.trim().isEmpty()) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Phone</title></head><body>"
                    + "<form method=\"get\" action=\"verify.htm\">"
                    + "<input type=\"hidden\" name=\"token\" value=\"" + esc(user.token) + "\">"
                    + "<input type=\"hidden\" name=\"openUid\" value=\"" + esc(user.openUid) + "\">"
                    + "<p>Phone <input type=\"tel\" name=\"phoneNum\"></p>"
                    + "<p>Nickname <input name=\"nickname\" value=\"" + esc(user.nickname) + "\"></p>"
                    + "<button type=\"submit\">Bind</button></form></body></html>";
        }
        user.phone = phone.trim();
        user.forcePhoneNumVerified = 0;
        String nickname = p.get("nickname");
        if (nickname != null && !nickname.trim().isEmpty()) {
            user.nickname = nickname.trim();
        }
        Map<String, Object> info = loginData(user, host);
        info.put("phoneNum", user.phone);
        info.put("nickname", user.nickname);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><script>\nvar info = "
                + new JSONObject(info).toString().replace("</", "<\\/")
                + ";\nMiroRoJS.updateUserInfo(JSON.stringify(info));\n</script></body></html>";
    }

    private String shareUrl(Room room, String host) {
        return room.shareUrl != null ? room.shareUrl : "http://" + host + API + "room/" + room.id;
    }

    private static Map<String, Object> ok(Object data) {
        return obj("code", 0, "message", "", "data", data);
    }

    private static Map<String, Object> fail(int code, String message) {
        return obj("code", code, "message", message, "data", null);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int parseInt(String s) {
        return (int) parseLong(s);
    }
}
