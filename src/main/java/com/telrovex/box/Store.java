/*
 * Persists the box's settings and cached data in one private SharedPreferences file: the bound
 * mosque, the three reminder toggles, the schedule JSON with its sync time, announcement texts,
 * the change signature, per-asset versions, hosts, licence and trial state, and update and
 * maintenance counters. Each setter writes through an editor with apply(). Each reader returns a
 * fixed default when its key is absent. days() turns the cached schedule back into Day objects,
 * using PRAYER_KEYS to pick each time field.
 */
package com.telrovex.box;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本地存储：绑定的寺、启用开关、时间表缓存。 */
public class Store {
    /**
     * The order here drives days(): index k of PRAYER_KEYS fills Day.times[k], and PRAYER_NAMES
     * gives the display name for that same index.
     */
    public static final String[] PRAYER_KEYS = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
    public static final String[] PRAYER_NAMES = {"晨礼", "晌礼", "晡礼", "昏礼", "宵礼"};

    private static final String PREF = "box";
    private final SharedPreferences sp;

    public Store(Context c) {
        // Taking the application context means a Store built from an Activity does not keep that
        // Activity alive.
        sp = c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * 0 is the default for an unbound box; callers treat any id ≤ 0 as "no mosque".
     */
    public int mosqueId() { return sp.getInt("mosqueId", 0); }
    public String mosqueName() { return sp.getString("mosqueName", ""); }

    public void setMosque(int id, String name) {
        sp.edit().putInt("mosqueId", id).putString("mosqueName", name).apply();
    }

    /**
     * All three reminders count as on until setEnable has stored a value for them.
     */
    public boolean enable30()   { return sp.getBoolean("enable30", true); }
    public boolean enable5()    { return sp.getBoolean("enable5", true); }
    public boolean enableNow()  { return sp.getBoolean("enableNow", true); }

    public void setEnable(int minutes, boolean v) {
        // Only 30 and 5 have their own keys; any other value, such as 0, writes enableNow.
        String k = minutes == 30 ? "enable30" : minutes == 5 ? "enable5" : "enableNow";
        sp.edit().putBoolean(k, v).apply();
    }

    public long lastSync() { return sp.getLong("syncAt", 0); }

    /** 缓存时间表，并记下同步时间。 */
    public void saveSchedule(JSONArray days) {
        // Only this method stamps syncAt. SyncReceiver measures its 30-minute full-refresh period
        // from this time, so that timer restarts only when a schedule is saved.
        sp.edit().putString("schedule", days.toString())
                 .putLong("syncAt", System.currentTimeMillis()).apply();
    }

    /** 读取缓存的时间表；缺失返回空列表。 */
    public List<Day> days() {
        List<Day> out = new ArrayList<>();
        String raw = sp.getString("schedule", "");
        // A missing key reads as "", so an empty string means no schedule is cached.
        if (raw.isEmpty()) return out;
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Day d = new Day();
                d.date = o.optString("date", "");
                // A prayer key missing from a day's object leaves that slot as "", never null.
                for (int k = 0; k < PRAYER_KEYS.length; k++) d.times[k] = o.optString(PRAYER_KEYS[k], "");
                d.imsak = o.optString("imsak", "");
                d.iftar = o.optString("iftar", "");
                // Entries without a date are dropped, so every Day returned has a non-empty date.
                if (!d.date.isEmpty()) out.add(d);
            }
        } catch (Exception ignored) {}
        // If parsing fails partway, the exception is swallowed and the days parsed so far are
        // returned. A corrupt cache gives a shorter or empty list instead of throwing.
        return out;
    }

    public void clearSchedule() {
        // syncAt is removed along with the schedule, so lastSync() falls back to 0 and
        // SyncReceiver's next check counts as full-refresh due.
        sp.edit().remove("schedule").remove("syncAt").apply();
    }

    /** 通知公告文本（可能为空）。 */
    public String announcementsText() { return sp.getString("annText", ""); }
    public void saveAnnouncementsText(String text) {
        sp.edit().putString("annText", text).apply();
    }

    /** 本寺公告（寺级）。 */
    public String mosqueAnnText() { return sp.getString("annMosque", ""); }
    public void saveMosqueAnnText(String text) {
        sp.edit().putString("annMosque", text).apply();
    }
    /** 系统公告。 */
    public String systemAnnText() { return sp.getString("annSys", ""); }
    public void saveSystemAnnText(String text) {
        sp.edit().putString("annSys", text).apply();
    }

    /** 上次已处理的「云端签名」(今日时刻+公告)；与之相同则跳过整套刷新。 */
    public String sig() { return sp.getString("sig", ""); }
    public void saveSig(String sig) {
        sp.edit().putString("sig", sig).apply();
    }

    /** 某素材记录的版本号（各素材独立）。 */
    public String assetVer(String asset) { return sp.getString("ver_" + asset, ""); }
    /**
     * A null version is stored as "", the same value assetVer returns for an asset never recorded.
     */
    public void setAssetVer(String asset, String ver) { sp.edit().putString("ver_" + asset, ver != null ? ver : "").apply(); }

    /** 当前使用的主机。 */
    public String host() { return sp.getString("host", ""); }
    public void setHost(String h) { sp.edit().putString("host", h).apply(); }
    /** 服务端最近一次下发的候选主机列表（逗号分隔）。 */
    public String hostList() { return sp.getString("hostList", ""); }
    public void setHostList(String s) { sp.edit().putString("hostList", s).apply(); }

    /* ── 收费 / 升级 / 维护 ── */
    /** 已购正版（总开关：true=永久可用，不受试用到期限制）。 */
    public boolean licensed() { return sp.getBoolean("licensed", false); }
    public void setLicensed(boolean v) { sp.edit().putBoolean("licensed", v).apply(); }

    /** 试用起始时间戳；首次取用时自动定下。 */
    public long trialStart() {
        long v = sp.getLong("trialStart", 0);
        // The first call with no stored start persists the current time, so the 30-day trial
        // begins the first time anything reads it.
        if (v <= 0) { v = System.currentTimeMillis(); sp.edit().putLong("trialStart", v).apply(); }
        return v;
    }
    public void setTrialStart(long t) { sp.edit().putLong("trialStart", t).apply(); }
    /** 试用剩余整天数（0=已到期）。 */
    public int trialDaysLeft() {
        long elapsed = System.currentTimeMillis() - trialStart();
        // Whole days are floored before subtracting. After 2.5 days: 30 − 2 = 28. After 31 days
        // the raw result is −1, which is clamped to 0.
        return Math.max(0, (int) (30L - elapsed / (86400 * 1000L)));
    }
    /** 试用是否到期（未激活且剩余 ≤ 0）。 */
    public boolean trialExpired() { return !licensed() && trialDaysLeft() <= 0; }

    /** 上次检查更新时间。 */
    public long updateCheckAt() { return sp.getLong("updateCheckAt", 0); }
    public void setUpdateCheckAt(long t) { sp.edit().putLong("updateCheckAt", t).apply(); }

    /** 用户选择跳过的版本号。 */
    public int updateSkipCode() { return sp.getInt("updateSkip", 0); }
    public void setUpdateSkipCode(int code) { sp.edit().putInt("updateSkip", code).apply(); }

    /** 自动维护开关，默认开。 */
    public boolean autoMaintain() { return sp.getBoolean("autoMaintain", true); }
    public void setAutoMaintain(boolean b) { sp.edit().putBoolean("autoMaintain", b).apply(); }
    /** 上次自动重启时间戳。 */
    public long lastAutoRestart() { return sp.getLong("lastAutoRestart", 0); }
    public void setLastAutoRestart(long t) { sp.edit().putLong("lastAutoRestart", t).apply(); }
    /** 连续无响应次数。 */
    public int restartStrikes() { return sp.getInt("restartStrikes", 0); }
    public void setRestartStrikes(int n) { sp.edit().putInt("restartStrikes", n).apply(); }

    public static class Day {
        public String date = "";
        /**
         * Its length of 5 matches PRAYER_KEYS. Slots stay null until days() fills them.
         */
        public String[] times = new String[5];
        public String imsak = "";
        public String iftar = "";
    }
}
