/*
 * Registers exact alarms for every prayer time in Store's day list and finds the next upcoming
 * one. reschedule first cancels any alarm on request codes REQ_BASE through REQ_BASE+699, then
 * walks days and prayers and, for each enabled stage more than five seconds ahead, calls fire,
 * which claims the next consecutive slot. Each alarm delivers prayer index, time string and stage
 * to AdhanReceiver. A separate sync alarm on its own request code targets SyncReceiver, and at
 * parses the date and time strings both loops rely on.
 */
package com.telrovex.box;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 把时间表的每个礼拜时间注册为精确闹钟，最多 MAX_SLOTS 条。
 * 每条闹钟携带 stage（0=正点/30=提前30分/5=提前5分）+ prayerIndex + 时间。
 */
public class Alarms {
    public static final int STAGE_NOW = 0;
    public static final int STAGE_30 = 30;
    public static final int STAGE_5 = 5;
    /**
     * Cap on alarm slots; with five prayers and all three stages enabled, 700 slots cover about 46
     * days.
     */
    private static final int MAX_SLOTS = 700;
    private static final int REQ_BASE = 2000;
    /**
     * Sync uses request code 100, below the REQ_BASE range, so it never collides with a prayer
     * slot.
     */
    private static final int REQ_SYNC = 100;

    private static int flags(int base) {
        // A reused request code replaces the stored extras rather than keeping the old ones.
        int f = base | PendingIntent.FLAG_UPDATE_CURRENT;
        // The immutable flag exists from API 23 and is required on recent releases.
        if (Build.VERSION.SDK_INT >= 23) f |= PendingIntent.FLAG_IMMUTABLE;
        return f;
    }

    private static int noCreateFlags() {
        // NO_CREATE yields null rather than a new PendingIntent, so only alarms actually
        // registered get cancelled.
        int f = PendingIntent.FLAG_NO_CREATE;
        if (Build.VERSION.SDK_INT >= 23) f |= PendingIntent.FLAG_IMMUTABLE;
        return f;
    }

    public static void reschedule(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // 先把可能残留的旧闹钟清掉
        for (int i = 0; i < MAX_SLOTS; i++) {
            // Matching ignores extras, so this bare intent with the slot's request code finds the
            // alarm fire registered.
            Intent in = new Intent(ctx, AdhanReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(
                    ctx, REQ_BASE + i, in, noCreateFlags());
            if (pi != null) {
                // Cancelling the PendingIntent too lets a later NO_CREATE lookup return null for
                // this slot.
                am.cancel(pi);
                pi.cancel();
            }
        }
        Store s = new Store(ctx);
        List<Store.Day> days = s.days();
        long now = System.currentTimeMillis();
        // One counter across all days; slots follow list and prayer order, not time order.
        int slot = 0;
        for (Store.Day day : days) {
            for (int k = 0; k < Store.PRAYER_KEYS.length; k++) {
                long hit = at(day.date, day.times[k]);
                // A missing or unparseable time gives -1 and is skipped.
                if (hit <= 0) continue;
                // 三种提醒逐个排入：提前30分钟、提前5分钟、正点，各走独立槽位
                if (s.enable30()) {
                    long t = hit - 30 * 60 * 1000L;
                    // The five-second margin skips alerts already due; e.g. at 12:00 with a 12:20
                    // prayer, the 11:50 alert is skipped while 12:15 and 12:20 are set.
                    if (t > now + 5000) {
                        slot = fire(ctx, am, slot, t, k, day.times[k], STAGE_30);
                    }
                }
                if (s.enable5()) {
                    long t = hit - 5 * 60 * 1000L;
                    if (t > now + 5000) {
                        slot = fire(ctx, am, slot, t, k, day.times[k], STAGE_5);
                    }
                }
                if (s.enableNow() && hit > now + 5000) {
                    slot = fire(ctx, am, slot, hit, k, day.times[k], STAGE_NOW);
                }
            }
        }
    }

    private static int fire(Context ctx, AlarmManager am, int slot, long t,
                            int prayerIdx, String time, int stage) {
        // Past the cap the slot comes back unchanged, so each later call does nothing.
        if (slot >= MAX_SLOTS) return slot;
        Intent in = new Intent(ctx, AdhanReceiver.class);
        in.putExtra("prayer", prayerIdx);
        in.putExtra("time", time);
        in.putExtra("stage", stage);
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx, REQ_BASE + slot, in, flags(0));
        // Activity opened from the system's alarm indicator; every slot shares request code 101.
        PendingIntent show = PendingIntent.getActivity(
                ctx, 101,
                new Intent(ctx, MainActivity.class),
                flags(0));
        try {
            // setAlarmClock fires exactly even in Doze; if it throws, setExact is tried.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, show), pi);
        } catch (Exception e) {
            am.setExact(AlarmManager.RTC_WAKEUP, t, pi);
        }
        return slot + 1;
    }

    /** 同步闹钟：到点触发 SyncReceiver */
    public static void scheduleSync(Context ctx, long afterMs) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent in = new Intent(ctx, SyncReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx, REQ_SYNC, in, flags(0));
        // Delay is floored at one minute; afterMs 0 fires 60 seconds from now.
        long t = System.currentTimeMillis() + Math.max(afterMs, 60_000L);
        if (Build.VERSION.SDK_INT >= 23) {
            // This variant may fire during Doze, but at an inexact time.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, t, pi);
        }
    }

    public static long at(String date, String hhmm) {
        // Any non-positive result means no usable time; callers skip it.
        if (date == null || hhmm == null || date.isEmpty() || hhmm.length() < 4) return -1;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            // Strict parsing rejects values such as 25:00 instead of rolling over; the result is
            // epoch milliseconds in the default time zone.
            f.setLenient(false);
            return f.parse(date + " " + hhmm).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Result of next: epoch millis, prayer index, and that day's time and date strings.
     */
    public static class Next {
        public long at;
        public int prayerIndex;
        public String time = "";
        public String date = "";
    }

    /**
     * Returns the earliest future time across all days and prayers, or null when none is ahead.
     */
    public static Next next(Context ctx) {
        List<Store.Day> days = new Store(ctx).days();
        long now = System.currentTimeMillis();
        Next best = null;
        for (Store.Day d : days) {
            for (int i = 0; i < Store.PRAYER_KEYS.length; i++) {
                long t = at(d.date, d.times[i]);
                if (t <= now) continue;
                // Strict less-than keeps the first entry found when two times are equal.
                if (best == null || t < best.at) {
                    best = new Next();
                    best.at = t;
                    best.prayerIndex = i;
                    best.time = d.times[i];
                    best.date = d.date;
                }
            }
        }
        return best;
    }
}
