/*
 * Sends every server request through a list of candidate base addresses and turns the JSON answers
 * into small value classes. Request methods build URLs from BASE and call getJson or fetch.
 * attempt then swaps BASE for each candidate from hosts() in turn, and remember makes the first
 * host that answers the new BASE. tryBootstrap refreshes the saved mirror list when every
 * candidate fails. BASE, the saved host list and bootstrapAt are shared static state, and Store
 * access depends on BoxApp.ctx, which BoxApp.onCreate sets. Region lookups narrow step by step
 * from provinces to cities, districts and mosques, each using the names picked before.
 */
package com.telrovex.box;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 所有接口调用。无 JSON 库，用 Android 自带的 JSONObject/JSONArray。 */
public class Api {

    /**
     * 默认主地址。之后终端记住哪个地址通，就一直用它；
     * 失败再按「随包备用地址 → 远端引导清单」逐个顺延。
     */
    public static String BASE = "https://api.service.example";
    public static final String DOMAIN = "api.service.example";

    /** 随包内置的兜底地址，按顺序尝试。 */
    private static final String[] BUILTIN = {
            "https://api.service.example",        // 站点主地址
            "https://203.0.113.10:8090",          // IP 备用，证书按域名核对
            "https://203.0.113.11:8081",          // IP 备用，证书按域名核对
            "https://203.0.113.12:8082",          // IP 备用，证书按域名核对
            "https://mirror-a.example",
            "https://mirror-b.example"
    };

    /** 远端引导清单：告诉我们「现在该用哪些备用入口」。顺序即优先级。 */
    private static final String[] BOOTSTRAP = {
            "https://mirror-a.example/static/hosts.json",
            "https://mirror-b.example/static/hosts.json"
    };

    /**
     * Millisecond timestamp of the last bootstrap attempt; 0 lets the first refresh through at
     * once.
     */
    private static long bootstrapAt = 0;   // 上次刷新引导清单的时间（避免老拉）

    /** 候选地址顺序：当前地址 → 远端引导下发 → 随包内置。去重，远端下发的优先。 */
    public static List<String> hosts() {
        // LinkedHashSet keeps first-insertion order and drops repeats, so a host that is both
        // saved and built in stays at its earlier position.
        LinkedHashSet<String> list = new LinkedHashSet<>();
        list.add(BASE);
        try {
            String saved = new Store(BoxApp.ctx).hostList();
            // The saved list is comma-separated, the format tryBootstrap writes; entries are
            // trimmed and blanks skipped, so "a, ,b" yields a and b.
            if (!saved.isEmpty()) for (String s : saved.split(",")) if (!s.trim().isEmpty()) list.add(s.trim());
        } catch (Exception e) { }
        for (String h : BUILTIN) list.add(h);
        return new ArrayList<>(list);
    }

    /** 把请求 URL 里的当前地址替换成候选地址；不以当前地址开头的保持不动 */
    private static String swap(String url, String host) {
        if (url.startsWith(BASE)) return host + url.substring(BASE.length());
        return url;
    }

    /** 通的地址记下，之后优先用 */
    private static void remember(String host) {
        // Returns early when the host is already current, so repeated successes neither log nor
        // persist.
        if (host.equals(BASE)) return;
        Log.i("LBT", "接口地址切换到 " + host);
        BASE = host;
        // The persisted value is what BoxApp.onCreate restores into BASE on the next start.
        try { new Store(BoxApp.ctx).setHost(host); } catch (Exception ignored) { }
    }

    /** 拉 url 的文本；候选地址逐个顺延，全败再刷新引导清单后重试。4xx 是真实结果，不顺延 */
    public static String fetch(String url) throws IOException {
        // Single-element array used as an out-parameter, so attempt can report its last roll-over
        // failure while still returning null.
        IOException[] last = new IOException[1];
        String r = attempt(url, last);
        if (r != null) return r;
        // A second pass runs only when a fresh, non-empty list was saved; hosts() rereads Store,
        // so the new mirrors join the candidates.
        if (tryBootstrap()) {
            r = attempt(url, last);
            if (r != null) return r;
        }
        throw last[0] != null ? last[0] : new IOException("无可用服务器地址");
    }

    /** 按候选顺序试一遍；返回内容，或 null 表示全败 */
    private static String attempt(String url, IOException[] last) throws IOException {
        for (String host : hosts()) {
            try {
                // Request URLs are built from BASE, so swap redirects them to the candidate being
                // tried.
                String r = Net.get(swap(url, host));
                // Recording the host on success sends later requests straight to it.
                remember(host);
                return r;
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so the prefix checks below
                // cannot throw.
                String m = String.valueOf(e.getMessage());
                // 4xx（真实业务返回）不顺延，直接抛给上层
                if (m.startsWith("HTTP 4") && !m.startsWith("HTTP 408") && !m.startsWith("HTTP 429")) {
                    // A 4xx still proves the host is reachable, so it becomes BASE as well.
                    remember(host);
                    throw e instanceof IOException ? (IOException) e : new IOException(m);
                }
                // Non-IO exceptions are wrapped so fetch can always throw an IOException.
                last[0] = e instanceof IOException ? (IOException) e : new IOException(m);
                Log.w("LBT", "地址不可用 " + host + ": " + m);
            }
        }
        return null;
    }

    /** 拉远端引导清单刷新备用地址（最多 5 分钟拉一次）。成功返回 true */
    private static boolean tryBootstrap() {
        // 5 * 60_000L = 300000 ms. The stamp is set before fetching, so a failed refresh also
        // blocks another try for five minutes.
        if (System.currentTimeMillis() - bootstrapAt < 5 * 60_000L) return false;
        bootstrapAt = System.currentTimeMillis();
        for (String url : BOOTSTRAP) {
            try {
                String r = Net.get(url).trim();
                // Accepts either a bare array or an object with a "hosts" array; any other shape
                // throws or gives null, and the next mirror is tried.
                JSONArray arr = r.startsWith("[") ? new JSONArray(r) : new JSONObject(r).optJSONArray("hosts");
                if (arr == null || arr.length() == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < arr.length(); i++) {
                    String h = arr.optString(i, "").trim();
                    if (h.startsWith("https://")) { if (sb.length() > 0) sb.append(','); sb.append(h); }
                }
                if (sb.length() == 0) continue;
                new Store(BoxApp.ctx).setHostList(sb.toString());
                Log.i("LBT", "引导清单已更新: " + sb);
                // The first mirror that gives a usable list wins, and later mirrors are not
                // contacted.
                return true;
            } catch (Exception e) {
                // Covers network and parse errors alike.
                Log.w("LBT", "引导清单不可用 " + url + ": " + e.getMessage());
            }
        }
        return false;
    }

    /** 查最新版本。有新版返回 Ver，没有/失败返回 null（不打扰用户） */
    public static Ver latestVersion() {
        try {
            // Encoded so that an id containing reserved characters cannot break the query string.
            String d = enc(BoxApp.deviceId);
            String r = fetch(BASE + "/api/device/version?device=" + d
                    + "&mode=" + BuildConfig.FLAVOR + "&code=" + BuildConfig.VERSION_CODE);
            JSONObject o = new JSONObject(r);
            JSONObject v = o.optJSONObject("version");   // 两种返回格式都兼容
            // Handles both {"version":{...}} and a flat object.
            if (v == null) v = o;
            int code = v.optInt("versionCode", 0);
            String url = v.optString("apkUrl", "");
            // Example: with VERSION_CODE 11, versionCode 12 plus a non-empty apkUrl yields a Ver;
            // 11, or a missing apkUrl, yields null.
            if (code > BuildConfig.VERSION_CODE && !url.isEmpty()) {
                Ver x = new Ver();
                x.code = code;
                x.name = v.optString("versionName", "");
                x.url = url;
                x.note = v.optString("note", "");
                x.size = v.optLong("size", 0);
                x.md5 = v.optString("md5", "");
                Log.i("LBT", "发现新版本 " + x.name + "(" + x.code + ") " + x.url);
                return x;
            }
        } catch (Exception e) { }
        return null;
    }

    public static String enc(String v) {
        // null becomes the empty string and spaces become "+"; Java requires UTF-8 support, so the
        // catch is not expected to run.
        try { return URLEncoder.encode(v == null ? "" : v, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return ""; }
    }

    // ---------- JSON ----------

    private static JSONObject getJson(String url) throws IOException {
        String r = fetch(url);
        // A body that is not JSON becomes an IOException, so callers handle a single exception
        // type.
        try { return new JSONObject(r); }
        catch (Exception e) { throw new IOException("返回内容不是 JSON"); }
    }

    /** 按给定 key 依次取数组，返回第一个存在的 */
    private static JSONArray arr(JSONObject o, String... keys) {
        // Keys are tried in order, and a key holding a non-array is skipped, so ("cities",
        // "items") falls back to "items".
        for (String k : keys) {
            JSONArray a = o.optJSONArray(k);
            if (a != null) return a;
        }
        return null;
    }

    /* ---------------- 地区树查找 / 名字列表归一化 ----------------
     * /api/regions 可能返回整树：
     *   { provinces:[ {name,cities:[{name,districts:[...]},...]}, ... ] }
     * 而不是平铺的 cities[] / districts[]。这里把"树"走出来，
     * 让 cities()/districts() 在拿不到目标字段时自动降级解析树，
     * 同时把数组元素无论是字符串还是 {name,count} 都归一。 */

    private static JSONArray tree(JSONObject o, String province, String cityForCities) {
        // 返回 cities 数组(cityForCities==null) 或 districts 数组(cityForCities!=null)
        JSONArray provinces = o.optJSONArray("provinces");
        // Returns null when the response has no "provinces" array.
        if (provinces == null) return null;
        for (int i = 0; i < provinces.length(); i++) {
            JSONObject p = provinces.optJSONObject(i);
            // Names must match exactly. The first province with that name decides the result: if
            // the city is not under it, null is returned without checking any later province.
            if (p == null || !province.equals(p.optString("name", ""))) continue;
            // A null city selects that province's cities array instead of a districts array.
            if (cityForCities == null) return p.optJSONArray("cities");
            JSONArray cities = p.optJSONArray("cities");
            if (cities == null) return null;
            for (int j = 0; j < cities.length(); j++) {
                JSONObject c = cities.optJSONObject(j);
                if (c == null || !cityForCities.equals(c.optString("name", ""))) continue;
                return c.optJSONArray("districts");
            }
            return null;
        }
        return null;
    }

    /** 把"数组元素"统一成带 name/count 的对象。元素可能是 String 或 JSONObject。 */
    private static List<Item> nameList(JSONArray a) {
        List<Item> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            // opt returns the element as it is; numbers or JSON null leave the name empty, and the
            // check at the end drops them.
            Object o = a.opt(i);
            Item it = new Item();
            if (o instanceof JSONObject) {
                JSONObject e = (JSONObject) o;
                it.name = e.optString("name", "");
                it.count = e.optInt("count", 0);
                // The suffix appears only for a positive count; for example, count 3 gives "3 座".
                it.extra = it.count > 0 ? (it.count + " 座") : "";
            } else if (o instanceof String) {
                it.name = (String) o;
            }
            if (!it.name.isEmpty()) out.add(it);
        }
        return out;
    }

    // ---------- 地区（渐进筛选） ----------

    public static class Item {
        public String name = "";
        /**
         * Holds a region's count, or in mosques() a 1/0 flag for whether times are available.
         */
        public int count = 0;
        /**
         * Filled only by mosques().
         */
        public int id = 0;
        public String extra = "";   // 次要说明（如"可提醒"）
        public boolean placeholder = false;   // 空态提示行
    }

    public static List<Item> provinces() throws IOException {
        JSONObject o = getJson(BASE + "/api/regions?level=provinces");
        JSONArray a = arr(o, "provinces", "items");
        List<Item> out = new ArrayList<>();
        // Unlike nameList, string elements are skipped here because only objects are read.
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e == null) continue;
            Item it = new Item();
            it.name = e.optString("name", "");
            it.count = e.optInt("count", 0);
            it.extra = it.count > 0 ? (it.count + " 座") : "";
            if (!it.name.isEmpty()) out.add(it);
        }
        return out;
    }

    public static List<Item> cities(String province) throws IOException {
        // 优先用平铺字段；拿不到时落到下面的整树降级
        JSONObject o = getJson(BASE + "/api/regions?province=" + enc(province));
        JSONArray a = arr(o, "cities", "items");
        // Falls back to the whole-tree shape only when neither flat key is present.
        if (a == null) a = tree(o, province, null);   // 整树 → 取该省 cities 数组
        return nameList(a);
    }

    public static List<Item> districts(String province, String city) throws IOException {
        JSONObject o = getJson(BASE + "/api/regions?province=" + enc(province) + "&city=" + enc(city));
        JSONArray a = arr(o, "districts", "items");
        if (a == null) a = tree(o, province, city);   // 整树 → 取该市 districts 数组
        return nameList(a);
    }

    public static List<Item> mosques(String province, String city, String district) throws IOException {
        // Asks for at most 50 results; an empty district is still sent as an empty parameter.
        JSONObject o = getJson(BASE + "/api/mosques/nearby?limit=50"
                + "&province=" + enc(province) + "&city=" + enc(city) + "&district=" + enc(district));
        List<Item> out = new ArrayList<>();
        JSONArray a = o.optJSONArray("items");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e == null) continue;
            Item it = new Item();
            // optInt without a default gives 0 when "id" is missing.
            it.id = e.optInt("id");
            it.name = e.optString("name", "");
            boolean hasTimes = e.optBoolean("hasTimes", false);
            it.extra = hasTimes ? "可提醒" : "时间未录入";
            it.count = hasTimes ? 1 : 0;   // 复用作"可用"标记
            // Mosques with empty names are kept, unlike the region lists.
            out.add(it);
        }
        return out;
    }

    // ---------- 时间 ----------

    /** 取一座清真寺的排程（days 天） */
    public static Schedule schedule(int mosqueId, int days) throws IOException {
        JSONObject o = getJson(BASE + "/api/device/schedule?mosqueId=" + mosqueId
                + "&days=" + days + "&device=" + enc(BoxApp.deviceId));
        Schedule s = new Schedule();
        JSONObject mosque = o.optJSONObject("mosque");
        if (mosque != null) s.mosqueName = mosque.optString("name", "");
        JSONArray daysArr = o.optJSONArray("days");
        // days stays a raw JSONArray; when it is missing, the empty default remains, so callers
        // never get null.
        if (daysArr != null) s.days = daysArr;
        return s;
    }

    public static class Schedule {
        public String mosqueName = "";
        public JSONArray days = new JSONArray();
    }

    // ---------- 授权 ----------

    /** 校验管理码口令，失败抛出 HTTP 403 */
    public static void unlock(int mosqueId, String code) throws IOException {
        JSONObject o = getJson(BASE + "/api/device/unlock?mosqueId=" + mosqueId
                + "&code=" + enc(code) + "&device=" + enc(BoxApp.deviceId));
        // Anything other than a true "ok" (missing, false or non-boolean) counts as a refusal,
        // reported with the same "HTTP 403" prefix a server refusal carries in attempt.
        if (!o.optBoolean("ok", false)) throw new IOException("HTTP 403: 授权失败");
    }

    /** 用绑定口令激活本机，失败抛出 HTTP 403 */
    public static void activate(int mosqueId, String code) throws IOException {
        JSONObject o = getJson(BASE + "/api/device/activate?mosqueId=" + mosqueId
                + "&code=" + enc(code) + "&device=" + enc(BoxApp.deviceId));
        if (!o.optBoolean("ok", false)) throw new IOException("HTTP 403: 激活失败");
    }

    /** 查授权状态：1=已授权 -1=未授权 0=未知（请求失败或无 active 字段） */
    public static int license(int mosqueId) {
        try {
            JSONObject o = getJson(BASE + "/api/device/license?mosqueId=" + mosqueId
                    + "&device=" + enc(BoxApp.deviceId));
            JSONObject l = o.optJSONObject("license");
            // Reads a nested "license" object when present, otherwise the top level.
            JSONObject r = l != null ? l : o;
            if (!r.has("active")) return 0;
            // Example: {"license":{"active":false}} gives -1, {"active":true} gives 1, and {}
            // gives 0.
            return r.optBoolean("active", false) ? 1 : -1;
        } catch (Exception e) {
            // Errors map to 0 rather than -1, so an unreachable server never reads as unlicensed.
            return 0;
        }
    }

    /** 拉公告：无内容返回空列表，请求失败抛出异常 */
    public static List<Ann> announcements(int mosqueId) throws IOException {
        JSONObject o = getJson(BASE + "/api/device/announcements?mosqueId=" + mosqueId
                + "&limit=8&device=" + enc(BoxApp.deviceId));
        List<Ann> out = new ArrayList<>();
        JSONArray a = o.optJSONArray("items");
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            if (e == null) continue;
            Ann ann = new Ann();
            ann.id = e.optInt("id");
            // A JSON null or a missing mosqueId both become 0.
            ann.mosqueId = e.isNull("mosqueId") ? 0 : e.optInt("mosqueId", 0);
            ann.title = e.optString("title", "");
            ann.content = e.optString("content", "");
            ann.createdAt = e.optString("createdAt", "");
            // Entries whose title and content are both empty are dropped.
            if (!ann.title.isEmpty() || !ann.content.isEmpty()) out.add(ann);
        }
        return out;
    }

    public static class Ann {
        public int id;
        public int mosqueId;     // 未指定时为 0
        public String title = "";
        public String content = "";
        public String createdAt = "";
    }

    /** 新版本信息（/api/device/version 返回，两层键都兼容） */
    public static class Ver {
        public int code=0; public String name=""; public String url=""; public String note="";
        public long size=0; public String md5="";
    }
}
