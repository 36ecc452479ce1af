/*
 * Runs the periodic cloud sync for the bound mosque. A cheap probe (calcSig) joins today's
 * schedule entry with hashes of the mosque and system announcements. checkNow compares that probe
 * with the signature stored by the last successful syncNow. When it matches and the 30-minute full
 * period has not passed, only media is synced. Otherwise syncNow refreshes the schedule, alarms,
 * announcements, media, host list and update prompt. Every path ends by scheduling the next check
 * one minute later.
 */
package com.telrovex.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定时检查：先比对签名探针，有变化或到兜底周期才全量刷新。
 */
public class SyncReceiver extends BroadcastReceiver {
    /**
     * Measured against Store.lastSync(), which only a saved schedule updates.
     */
    private static final long FULL_MS = 30 * 60 * 1000L;   // 兜底全量刷新周期

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        // goAsync keeps the broadcast alive while the network work runs on its own thread.
        // finish() sits in finally, so it is released even if checkNow throws.
        final PendingResult pr = goAsync();
        new Thread(new Runnable() { public void run() {
            try { checkNow(app); } finally { pr.finish(); }
        } }).start();
    }

    /** 公告拉取结果：寺级 mosque、系统 sys、签名 sig（mHash|sHash）。 */
    public static class Anns { public String mosque = "", sys = "", sig = ""; }

    /** 拉公告并分为寺级/系统两部分。抛异常=失败。 */
    static Anns fetchAnns(int mosqueId) throws IOException {
        List<Api.Ann> all = Api.announcements(mosqueId);
        StringBuilder mo = new StringBuilder(), sy = new StringBuilder();
        for (Api.Ann a : all) {
            // Announcements tied to a mosque (id > 0) go to the mosque text; all others go to the
            // system text.
            StringBuilder b = a.mosqueId > 0 ? mo : sy;
            // The separator is inserted only between entries, never before the first one.
            if (b.length() > 0) b.append("      ·      ");
            if (!a.title.isEmpty()) b.append("【").append(a.title).append("】");
            b.append(a.content);
        }
        Anns r = new Anns();
        r.mosque = mo.toString(); r.sys = sy.toString();
        // Example: mosque text hashing to 12 and system text to 34 gives "12|34". Any change in
        // either text changes the signature.
        r.sig = r.mosque.hashCode() + "|" + r.sys.hashCode();
        return r;
    }

    /**
     * 同步总入口。未绑寺时跳过；签名与缓存一致且未到兜底刷新周期 → 只同步媒体；
     * 任一变化或到兜底周期 → 全量刷新。
     */
    public static boolean checkNow(Context context) {
        Store st = new Store(context);
        int mosqueId = st.mosqueId();
        // An unbound box still reschedules, so polling resumes by itself once a mosque is set.
        if (mosqueId <= 0) { Alarms.scheduleSync(context, SYNC_MS); return false; }

        // lastSync() is 0 before any schedule is saved, so the first check on a box is always
        // full-refresh due.
        boolean fullDue = System.currentTimeMillis() - st.lastSync() > FULL_MS;
        String sig = null;
        try { sig = calcSig(mosqueId); } catch (Exception ignored) {}
        // A failed probe neither refreshes nor overwrites anything; the cached data stays as it is
        // until the next minute.
        if (sig == null) { Alarms.scheduleSync(context, SYNC_MS); return false; }   // 探针失败 → 下次再试

        if (!fullDue && sig.equals(st.sig())) {                  // 无变化 → 免刷，只同步媒体
            try { Media.sync(context, mosqueId); } catch (Exception ignored) {}
            Alarms.scheduleSync(context, SYNC_MS);
            return false;
        }
        return syncNow(context);    // 有变化 / 到兜底周期 → 全量刷新
    }

    /** 今日时刻首日序列化 + 公告签名。抛异常 = 探针失败。 */
    private static String calcSig(int mosqueId) throws Exception {
        StringBuilder sb = new StringBuilder();
        Api.Schedule s = Api.schedule(mosqueId, 1);
        // Only the first day of a one-day fetch goes into the probe, so changes to later days are
        // caught by the 30-minute full refresh.
        if (s.days.length() > 0 && s.days.optJSONObject(0) != null) sb.append(s.days.optJSONObject(0).toString());
        sb.append('|').append(fetchAnns(mosqueId).sig);
        return sb.toString();
    }

    /** 立即同步一次。返回 true 时已写签名缓存。 */
    public static boolean syncNow(Context context) {
        Store st = new Store(context);
        int mosqueId = st.mosqueId();
        boolean ok = false;
        if (mosqueId > 0) {
            // ok starts true. It drops to false only when announcements fail and the schedule also
            // failed or came back empty.
            StringBuilder sig = new StringBuilder(); ok = true;
            boolean schedOk = false;
            try {
                Api.Schedule d7 = Api.schedule(mosqueId, 7);
                // An empty schedule is not saved and does not reschedule alarms, so the previous
                // cache and alarms remain.
                if (d7.days.length() > 0) { st.saveSchedule(d7.days); Alarms.reschedule(context); schedOk = true; }
                // 今日时刻内容入签名
                try { if (d7.days.length() > 0 && d7.days.optJSONObject(0) != null) sig.append(d7.days.optJSONObject(0).toString()); } catch (Exception ignored) {}
            } catch (Exception ignored) {}
            // 公告失败时，结果取决于时间表是否成功
            try { Anns a = fetchAnns(mosqueId); st.saveMosqueAnnText(a.mosque); st.saveSystemAnnText(a.sys); sig.append('|').append(a.mosque.hashCode()).append('|').append(a.sys.hashCode()); }
            catch (Exception ignored) { ok = schedOk; }
            // Media and host-list failures are ignored and do not affect ok.
            try { Media.sync(context, mosqueId); } catch (Exception ignored) {}
            // 拉服务端候选主机列表并缓存
            try {
                String hj = Api.fetch(Api.BASE + "/api/device/hosts");
                JSONArray arr = new JSONObject(hj).optJSONArray("hosts");
                if (arr != null && arr.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    // Only HTTPS entries are kept. An empty result leaves the
                    // stored list unchanged.
                    for (int i = 0; i < arr.length(); i++) { String h = arr.optString(i, "").trim(); if (h.startsWith("https://")) { if (sb.length() > 0) sb.append(','); sb.append(h); } }
                    if (sb.length() > 0) st.setHostList(sb.toString());
                }
            } catch (Exception ignored) {}
            // The stored form (day0 | mosqueHash | sysHash) matches calcSig's output, so an
            // unchanged cloud state compares equal on the next probe.
            if (ok) st.saveSig(sig.toString());   // 成功时写签名缓存 → 探针可比对
            try { // 检查新版本，未被跳过则弹出提示
                Api.Ver v = Update.poll(context, false);
                // The prompt is suppressed only when the offered version code equals the one the
                // user chose to skip.
                if (v != null && st.updateSkipCode() != v.code) Update.prompt(context, v);
            } catch (Exception ignored) {}
        }
        // syncNow reschedules even when no mosque is bound, so checkNow's paths never need to
        // reschedule again after calling it.
        Alarms.scheduleSync(context, SYNC_MS);
        return ok;
    }

    /**
     * 60 000 ms between checks. Every return path of checkNow hands this delay to
     * Alarms.scheduleSync.
     */
    private static final long SYNC_MS = 60 * 1000L;    // 每 1 分钟检查一次
}
