// BackendServer: a stand-in for the smart-lock app's backend, which can't be had. It is written
// from the app's callers in src/main/java (the paths they build, the fields they post, the JSON
// keys and types they read) and keeps all state in memory: nothing is persisted, and each start()
// begins empty.
//
//   Run:   java stubs/server/BackendServer.java 8080
//   Tests: HttpServer s = BackendServer.start(0); int port = s.getAddress().getPort(); ... s.stop(0);
//
// Routing uses the path from "/v1/" on; whatever prefix stands before it is ignored. Parameters come
// from the query string and from a form-encoded UTF-8 body (both are read, the body wins). Every
// answer is HTTP 200 with {"ret":..,"errcode":..,"data":..}: ret 0 is success, a failure is ret 3
// (request), 4 (server), 5 (family) or 6 (device) with its errcode and "data":null.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

public class BackendServer {
    static final int OK = 0, REQ = 3, SRV = 4, FAM = 5, DEV = 6;
    static final int NAME_TAKEN = 30000001, NO_USER = 30000002, BAD_PWD = 30000003,
            BAD_OLD_PWD = 30000004, BAD_TOKEN = 30000005, BAD_FIELD = 30000012, UNKNOWN_PATH = 30000099;
    static final int INTERNAL = 40000001;
    static final int NO_HOME = 50000001, ALREADY_MEMBER = 50000002, NOT_MEMBER = 50000003, NO_REQUEST = 50000004;
    static final int NO_DEVICE = 60000001, DEVICE_ADDED = 60000002, NOT_A_LOCK = 60000003;
    static final int PAGE_SIZE = 10;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] MODELS = {"", "SL-100 smart lock", "PH-200 peephole", "GW-300 gateway"};

    /** A failure answer: thrown from a handler, turned into {"ret":ret,"errcode":code,"data":null}. */
    static final class Fail extends RuntimeException {
        final int ret, code;
        Fail(int ret, int code) { super(ret + "/" + code, null, false, false); this.ret = ret; this.code = code; }
    }

    static final class User { int id; String name, pwd, identityCode, email, telephone, defaultHome, token; }

    static final class Home {
        String id, name, address = "", houseNum = "", prptname = "";
        int defense;
        final Map<Integer, Integer> members = new LinkedHashMap<>(); // userid -> authority (1 admin, 2 member)
        final List<Map<String, Object>> authlogs = new ArrayList<>(), alarms = new ArrayList<>(), openlocks = new ArrayList<>();
    }

    static final class Device {
        String id, homeId, name, firmwareVersion = "1.0.0", manufacturer = "Defender Devices", productmodel, serialCode;
        int type, lockstatus, interstatus, peepstatus, electricity = 100;
    }

    private final Map<String, User> usersByName = new LinkedHashMap<>();
    private final Map<Integer, User> usersById = new HashMap<>();
    private final Map<String, Home> homes = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Map<String, Object>> suggestions = new ArrayList<>();
    private int nextUserId = 1, nextHomeId = 1001;
    private final boolean verbose;

    private BackendServer(boolean verbose) { this.verbose = verbose; }

    /** Starts a server with fresh, empty state on the port (0 = a free one); getAddress().getPort() tells which. */
    public static HttpServer start(int port) throws IOException { return start(port, false); }

    private static HttpServer start(int port, boolean verbose) throws IOException {
        BackendServer backend = new BackendServer(verbose);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", backend::handle);
        // Daemon worker threads, so a test JVM can exit after stop(); the server's own dispatcher
        // thread is not a daemon and keeps main() alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-worker"); t.setDaemon(true); return t; }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port, true);
        System.out.println("BackendServer listening on http://localhost:" + server.getAddress().getPort()
                + "/<any prefix>/v1/... (state in memory, Ctrl-C to stop)");
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        String body, path = ex.getRequestURI().getRawPath();
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            int v1 = path.indexOf("/v1/");
            String route = v1 < 0 ? "" : path.substring(v1 + 4);
            while (route.endsWith("/")) route = route.substring(0, route.length() - 1);
            synchronized (this) { body = answer(OK, 0, route(route, p)); }
        } catch (Fail f) {
            body = answer(f.ret, f.code, null);
        } catch (Exception e) {
            e.printStackTrace();
            body = answer(SRV, INTERNAL, null);
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Adds k=v pairs; empty pieces and stray leading '?' (a URL ending in "?" plus "?k=v") are tolerated. */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            while (k.startsWith("?")) k = k.substring(1);
            into.put(k, v);
        }
    }

    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    // ---- routing ----

    private Object route(String route, Map<String, String> p) {
        switch (route) {
            case "sysusers/register": return register(p);
            case "sysusers/login": return login(p);
            case "sysusers/forgetpwdauth": return forgetPwdAuth(p);
            case "sysusers/setnewpwd": return setNewPwd(p);
            case "sysusers/chgpwd": return changePwd(p);
            case "sysusers/suggestion": return suggestion(p);
            case "sysusers/setdefaulthome": return setDefaultHome(p);
            case "homes/create": return createHome(p);
            case "homes/join": return joinHome(p);
            case "homes/info": return homeInfo(p);
            case "homes/update": return updateHome(p);
            case "homes/bindProperty": home(p.get("homeid")).prptname = opt(p, "prptname"); return null;
            case "homes/user/delete": return deleteMember(p);
            case "homes/authresult": return authResult(p);
            case "devices/add": return addDevice(p);
            case "devices/delete": return deleteDevice(p);
            case "devices/update": device(p.get("deviceid")).name = req(p, "devicename"); return null;
            case "devices/info": return deviceInfo(p);
            case "devices/ctrl/openlock": return openLock(p);
            case "alarms/page": return page(home(p.get("homeid")).alarms, p.get("page"));
            case "openlocks/page": return page(home(p.get("homeid")).openlocks, p.get("page"));
            case "alarms/add": return addAlarm(p);
        }
        String[] s = route.split("/");
        if (s.length == 3 && s[0].equals("homes") && s[2].equals("users")) return members(home(decode(s[1])));
        if (s.length == 3 && s[0].equals("homes") && s[2].equals("authlogs")) return newestFirst(home(decode(s[1])).authlogs);
        if (s.length == 3 && s[0].equals("devices") && s[1].equals("home")) return homeDevices(home(decode(s[2])));
        throw new Fail(REQ, UNKNOWN_PATH);
    }

    // ---- users ----

    private Object register(Map<String, String> p) {
        String name = opt(p, "name"), pwd = opt(p, "pwd"), idc = opt(p, "identityCode");
        String email = opt(p, "email"), tel = opt(p, "telephone");
        if (name.isEmpty() || pwd.isEmpty() || idc.isEmpty() || (email.isEmpty() && tel.isEmpty())
                || (idc.length() != 15 && idc.length() != 18)) throw new Fail(REQ, BAD_FIELD);
        if (usersByName.containsKey(name)) throw new Fail(REQ, NAME_TAKEN);
        User u = new User();
        u.id = nextUserId++; u.name = name; u.pwd = pwd; u.identityCode = idc; u.email = email; u.telephone = tel;
        usersByName.put(name, u);
        usersById.put(u.id, u);
        return null;
    }

    private Object login(Map<String, String> p) {
        User u = userNamed(p.get("name"));
        if (!u.pwd.equals(p.get("pwd"))) throw new Fail(REQ, BAD_PWD);
        List<Object> list = new ArrayList<>();
        for (Home h : homesOf(u)) list.add(homeJson(h, u));
        return obj("userid", u.id, "username", u.name, "identityCode", u.identityCode, "email", u.email,
                "telephone", u.telephone, "defaulthome", u.defaultHome == null ? null : homeJson(homes.get(u.defaultHome), u),
                "homes", list);
    }

    private Object forgetPwdAuth(Map<String, String> p) {
        User u = userNamed(p.get("name"));
        if ("1".equals(p.get("isemail"))) return null; // pretend a mail went out
        u.token = UUID.randomUUID().toString().replace("-", "");
        return u.token;
    }

    private Object setNewPwd(Map<String, String> p) {
        User u = userNamed(p.get("name"));
        if (u.token == null || !u.token.equals(p.get("token"))) throw new Fail(REQ, BAD_TOKEN);
        u.pwd = req(p, "pwd");
        u.token = null;
        return null;
    }

    private Object changePwd(Map<String, String> p) {
        User u = userNamed(p.get("name"));
        if (!u.pwd.equals(p.get("oldpwd"))) throw new Fail(REQ, BAD_OLD_PWD);
        u.pwd = req(p, "newpwd");
        return null;
    }

    private Object suggestion(Map<String, String> p) {
        suggestions.add(obj("userid", opt(p, "userid"), "suggestion", opt(p, "suggestion"),
                "deviceinfo", opt(p, "deviceinfo"), "email", opt(p, "email"), "time", now()));
        return null;
    }

    private Object setDefaultHome(Map<String, String> p) {
        Home h = home(p.get("homeid"));
        User u = userById(p.get("userid"));
        if (u == null || !h.members.containsKey(u.id)) throw new Fail(FAM, NOT_MEMBER);
        u.defaultHome = h.id;
        return null;
    }

    // ---- homes ----

    private Object createHome(Map<String, String> p) {
        User u = userById(p.get("userid"));
        if (u == null) throw new Fail(REQ, NO_USER);
        Home h = new Home();
        h.name = req(p, "homename");
        h.id = String.valueOf(nextHomeId++);
        h.address = opt(p, "address");
        h.houseNum = opt(p, "houseNum");
        h.members.put(u.id, 1);
        homes.put(h.id, h);
        u.defaultHome = h.id;
        return obj("homeid", h.id, "homename", h.name, "deviceNum", 0, "defense", h.defense, "adminuserNum", 1, "commonuserNum", 0);
    }

    private Object joinHome(Map<String, String> p) {
        Home h = home(p.get("homeid"));
        User u = userNamed(p.get("username"));
        if (h.members.containsKey(u.id)) throw new Fail(FAM, ALREADY_MEMBER);
        h.authlogs.removeIf(e -> e.get("userid").equals(u.id) && e.get("result").equals(0));
        h.authlogs.add(obj("userid", u.id, "username", u.name, "authinfo", opt(p, "authinfo"), "result", 0, "userapplytime", now()));
        return null;
    }

    private Object homeInfo(Map<String, String> p) {
        Home h = home(p.get("homeid"));
        return obj("homename", h.name, "address", h.address, "houseNum", h.houseNum, "prptname", h.prptname, "defense", h.defense);
    }

    private Object updateHome(Map<String, String> p) {
        Home h = home(p.get("homeid"));
        if (p.containsKey("homename")) h.name = p.get("homename");
        if (p.containsKey("address")) h.address = p.get("address");
        if (p.containsKey("housecode")) h.houseNum = p.get("housecode");
        return null;
    }

    private Object members(Home h) {
        List<Object> list = new ArrayList<>();
        h.members.forEach((id, auth) -> list.add(obj("userid", id, "username", usersById.get(id).name, "authority", auth)));
        return list;
    }

    private Object deleteMember(Map<String, String> p) {
        Home h = home(p.get("homeid"));
        User u = userById(p.get("userid"));
        if (u == null || h.members.remove(u.id) == null) throw new Fail(FAM, NOT_MEMBER);
        if (h.id.equals(u.defaultHome)) {
            List<Home> left = homesOf(u);
            u.defaultHome = left.isEmpty() ? null : left.get(0).id;
        }
        return null;
    }

    private Object authResult(Map<String, String> p) {
        Home h = home(p.get("homeid"));
        int auths = intParam(p, "auths", -1);
        if (auths != 0 && auths != 1) throw new Fail(REQ, BAD_FIELD);
        Map<String, Object> pending = null;
        for (Map<String, Object> e : h.authlogs)
            if (e.get("username").equals(p.get("username")) && e.get("result").equals(0)) pending = e;
        if (pending == null) throw new Fail(FAM, NO_REQUEST);
        pending.put("result", auths == 1 ? 1 : 2);
        User u = usersById.get((Integer) pending.get("userid"));
        if (auths == 1 && u != null) {
            h.members.putIfAbsent(u.id, 2);
            if (u.defaultHome == null) u.defaultHome = h.id;
        }
        return null;
    }

    // ---- devices ----

    private Object homeDevices(Home h) {
        List<Object> list = new ArrayList<>();
        for (Device d : devices.values())
            if (d.homeId.equals(h.id)) list.add(obj("deviceid", d.id, "devicename", d.name, "devicetype", d.type));
        return list.isEmpty() ? null : list; // MainActivity tells "no device" by a JSON null
    }

    private Object addDevice(Map<String, String> p) {
        Home h = home(p.get("homeid"));
        String id = req(p, "deviceid");
        if (devices.containsKey(id)) throw new Fail(DEV, DEVICE_ADDED);
        int type = intParam(p, "devicetype", 0); // "01" -> 1, "02" -> 2, "03" -> 3
        if (type < 1 || type > 3) throw new Fail(REQ, BAD_FIELD);
        Device d = new Device();
        d.id = id; d.homeId = h.id; d.type = type; d.name = opt(p, "devicename");
        d.productmodel = MODELS[type]; d.serialCode = id;
        devices.put(id, d);
        return null;
    }

    private Object deleteDevice(Map<String, String> p) {
        Device d = device(p.get("deviceid"));
        if (p.containsKey("homeid") && !d.homeId.equals(p.get("homeid"))) throw new Fail(DEV, NO_DEVICE);
        devices.remove(d.id);
        return null;
    }

    private Object deviceInfo(Map<String, String> p) {
        Device d = device(p.get("deviceid"));
        Map<String, Object> data = obj("commondevice", obj("devicename", d.name, "devicetype", d.type,
                "firmwareVersion", d.firmwareVersion, "manufacturer", d.manufacturer, "productmodel", d.productmodel,
                "serialCode", d.serialCode));
        if (d.type == 1) {
            data.put("lockstatus", d.lockstatus); data.put("interstatus", d.interstatus); data.put("electricity", d.electricity);
        } else if (d.type == 2) {
            data.put("peepstatus", d.peepstatus); data.put("electricity", d.electricity);
        }
        return data;
    }

    private Object openLock(Map<String, String> p) {
        Device d = device(p.get("deviceid"));
        if (d.type != 1 || !d.homeId.equals(p.get("homeid"))) throw new Fail(DEV, NOT_A_LOCK);
        User u = userById(p.get("userid"));
        d.lockstatus = 1;
        homes.get(d.homeId).openlocks.add(obj("deviceid", d.id, "devicename", d.name, "homeid", d.homeId,
                "openlockmode", 5, "time", now(), "lockopenertype", 1, "lockopener", u == null ? "" : u.name));
        return null;
    }

    private Object addAlarm(Map<String, String> p) {
        Device d = device(p.get("deviceid"));
        homes.get(d.homeId).alarms.add(obj("alarmtype", intParam(p, "alarmtype", 0), "imgflag", intParam(p, "imgflag", 0),
                "devicename", d.name, "devicetype", d.type, "imguri1", opt(p, "imguri1"), "time", now()));
        return null;
    }

    // ---- helpers ----

    private User userNamed(String name) {
        User u = name == null ? null : usersByName.get(name);
        if (u == null) throw new Fail(REQ, NO_USER);
        return u;
    }

    private User userById(String id) {
        try { return id == null ? null : usersById.get(Integer.parseInt(id.trim())); }
        catch (NumberFormatException e) { return null; }
    }

    private List<Home> homesOf(User u) {
        List<Home> list = new ArrayList<>();
        for (Home h : homes.values()) if (h.members.containsKey(u.id)) list.add(h);
        return list;
    }

    private Home home(String id) {
        Home h = id == null ? null : homes.get(id);
        if (h == null) throw new Fail(FAM, NO_HOME);
        return h;
    }

    private Device device(String id) {
        Device d = id == null ? null : devices.get(id);
        if (d == null) throw new Fail(DEV, NO_DEVICE);
        return d;
    }

    private Map<String, Object> homeJson(Home h, User u) {
        int count = 0;
        for (Device d : devices.values()) if (d.homeId.equals(h.id)) count++;
        return obj("homeid", h.id, "authority", h.members.get(u.id), "homename", h.name, "address", h.address,
                "houseNum", h.houseNum, "deviceNum", count, "isdefault", h.id.equals(u.defaultHome) ? 1 : 0);
    }

    private static List<Object> newestFirst(List<Map<String, Object>> entries) {
        List<Object> list = new ArrayList<>(entries);
        Collections.reverse(list);
        return list;
    }

    /** Newest first, PAGE_SIZE a page, page 1 first; past the end an empty array. */
    private static List<Object> page(List<Map<String, Object>> entries, String pageParam) {
        int page = 1;
        try { if (pageParam != null) page = Math.max(1, Integer.parseInt(pageParam.trim())); }
        catch (NumberFormatException e) { throw new Fail(REQ, BAD_FIELD); }
        List<Object> all = newestFirst(entries);
        long from = (long) (page - 1) * PAGE_SIZE;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + PAGE_SIZE)));
    }

    static String opt(Map<String, String> p, String key) { String v = p.get(key); return v == null ? "" : v; }

    static String req(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new Fail(REQ, BAD_FIELD);
        return v;
    }

    static int intParam(Map<String, String> p, String key, int dflt) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) return dflt;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw new Fail(REQ, BAD_FIELD); }
    }

    static String now() { return LocalDateTime.now().format(TIME); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- a tiny JSON writer: Map -> object, Collection -> array, String, Number, Boolean, null ----

    static String answer(int ret, int errcode, Object data) {
        StringBuilder sb = new StringBuilder();
        json(obj("ret", ret, "errcode", errcode, "data", data), sb);
        return sb.toString();
    }

    static void json(Object v, StringBuilder sb) {
        if (v == null) sb.append("null");
        else if (v instanceof String s) quote(s, sb);
        else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(String.valueOf(e.getKey()), sb);
                sb.append(':');
                json(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            boolean first = true;
            for (Object o : c) { if (!first) sb.append(','); first = false; json(o, sb); }
            sb.append(']');
        } else throw new IllegalArgumentException("not JSON: " + v.getClass());
    }

    static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }
}
