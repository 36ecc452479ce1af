/*
 * Keeps the box running over long periods in two ways: scheduleDaily arms a wake-up alarm for
 * 02:30 that fires RestartReceiver, and startWatchdog runs a main-thread heartbeat. A background
 * thread checks that heartbeat and calls restartApp when the app is in the foreground and the
 * heartbeat has stalled. restartApp is the shared gate for automatic restarts: it uses the
 * last-restart time and strike count kept in Store to enforce spacing and a limit, and it defers
 * when Alarms.next is close. While Store's autoMaintain flag is off, scheduleDaily cancels its
 * alarm and the watchdog skips restarting, and reaching the strike limit turns that flag off.
 */
package com.telrovex.box;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 维护 = 保持长期稳定。分两层：
 *  层1【每日定点重启】：凌晨 02:30 由闹钟触发 RestartReceiver。
 *  层2【看门狗自救】：前台时主线程卡死 >25s → 结束进程，2 秒后由闹钟重新拉起应用。
 *  自动重启经 restartApp()，内含安全闸：两次至少间隔 10 分钟、连续 4 次后停手、
 *  20 分钟内有礼拜则顺延 10 分钟。 */
public class Maintain {
    public static final int HOUR = 2, MINUTE = 30;   // 凌晨 02:30
    /**
     * Distinct request codes keep the daily, deferred and relaunch PendingIntents from replacing
     * one another.
     */
    private static final int REQ_DAILY = 300;
    private static final int REQ_RETRY = 301;
    private static final int REQ_RELAUNCH = 302;
    // 自动重启安全闸
    private static final long RESTART_GAP = 600_000;   // 两次自动重启至少间隔 10 分钟
    /**
     * Counted within a rolling hour, so the fifth consecutive restart is refused instead of
     * performed.
     */
    private static final int MAX_STRIKES = 4;          // 连续自动重启上限
    private static final long PRAYER_GUARD = 1_200_000; // 20 分钟内有礼拜 → 不重启
    // 看门狗
    private static final long STUCK_MS = 25_000;
    /**
     * Heartbeat interval; with the 5-second check loop, a stall is detected between 25 and about
     * 30 seconds after the last beat.
     */
    private static final long BEAT_GAP = 1_000;
    /**
     * Written by the main-thread heartbeat and by the watchdog thread, so it is volatile for
     * cross-thread visibility.
     */
    private static volatile long lastBeat;
    private static volatile boolean started;
    private static Handler beatHandler;

    // ================= 层1：每日定点 =================
    public static void scheduleDaily(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // 总开关：没勾「定期自动维护重启」就取消已排的定点闹钟
        if (!new Store(ctx).autoMaintain()) {
            Intent i = new Intent(ctx, RestartReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_DAILY, i, noCreate());
            if (pi != null) { am.cancel(pi); pi.cancel(); }
            Log.i("LBT", "自动重启：已关闭");
            return;
        }
        // The same request code and flags(0) mean rescheduling replaces the previous daily alarm
        // rather than adding a second one.
        long at = nextDailyAt();
        PendingIntent pi = restartPi(ctx);
        try {
            // Exact-while-idle on API 23+ lets the alarm still fire in Doze; if either exact call
            // throws, for instance when exact alarms are not permitted, the inexact set is used
            // instead.
            if (Build.VERSION.SDK_INT >= 23)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Exception e) { am.set(AlarmManager.RTC_WAKEUP, at, pi); }
        Log.i("LBT", "自动重启已排定：下次 " + new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(at)));
    }

    private static long nextDailyAt() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, HOUR);
        c.set(Calendar.MINUTE, MINUTE);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Rolls to tomorrow when today's 02:30 has passed or is less than a minute away: at
        // 02:29:30 the slot is only 30 seconds ahead, so the result is 02:30 the next day, while
        // at 01:00 it stays today.
        if (c.getTimeInMillis() <= System.currentTimeMillis() + 60_000) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    private static PendingIntent restartPi(Context ctx) {
        Intent i = new Intent(ctx, RestartReceiver.class);
        return PendingIntent.getBroadcast(ctx, REQ_DAILY, i, flags(0));
    }

    // ================= 层2：心跳看门狗 =================
    public static synchronized void startWatchdog(Context ctx) {
        // synchronized plus the started flag keep one heartbeat and one watchdog thread per
        // process; later calls only refresh the beat time.
        if (started) { lastBeat = SystemClock.uptimeMillis(); return; }
        started = true;
        lastBeat = SystemClock.uptimeMillis();
        beatHandler = new Handler(Looper.getMainLooper());
        final Runnable beat = new Runnable() {
            @Override public void run() {
                lastBeat = SystemClock.uptimeMillis();
                beatHandler.postDelayed(this, BEAT_GAP);
            }
        };
        beatHandler.post(beat);
        Thread w = new Thread(new Runnable() {
            @Override public void run() {
                while (true) {
                    try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
                    // uptimeMillis does not advance in deep sleep, so a sleeping device is not
                    // read as a frozen main thread.
                    long idle = SystemClock.uptimeMillis() - lastBeat;
                    if (idle <= STUCK_MS) continue;
                    // Resetting here means another full 25 seconds of silence is needed before the
                    // next attempt, whichever branch follows.
                    lastBeat = SystemClock.uptimeMillis();   // 复位，避免连续触发
                    // 只有应用在前台时才判卡死；启动初期主线程可能被初始化阻塞，
                    // 后台无心跳视为正常待机，不动。
                    if (!isForeground(ctx)) {
                        Log.i("LBT", "检测到 " + idle / 1000 + " 秒无心跳，但不在前台，忽略");
                        continue;
                    }
                    if (!new Store(ctx).autoMaintain()) continue;   // 「定期自动维护重启」关着，不自救
                    Log.w("LBT", "主线程卡死 " + idle / 1000 + " 秒，尝试自救");
                    restartApp(ctx, "主线程卡死 " + idle / 1000 + " 秒");
                }
            }
        });
        w.setDaemon(true);
        w.setPriority(Thread.MIN_PRIORITY);
        w.start();
        Log.i("LBT", "看门狗已启动，阈值 " + STUCK_MS / 1000 + " 秒");
    }

    // ================= 统一安全重启 =================
    public static void restartApp(final Context ctx, String reason) {
        Store s = new Store(ctx);
        long now = System.currentTimeMillis();

        // Example: a restart recorded 7 minutes ago gives a difference below 600000 ms, so this
        // attempt is dropped and nothing is scheduled.
        if (now - s.lastAutoRestart() < RESTART_GAP) {
            Log.w("LBT", "跳过重启（刚重启过）：" + reason); return;
        }
        // More than an hour since the last recorded restart starts a fresh count at 1; otherwise
        // the stored count grows, so a fifth restart, each within an hour of the previous one,
        // exceeds the limit.
        int strikes = (now - s.lastAutoRestart() > 3600_000) ? 1 : s.restartStrikes() + 1;
        if (strikes > MAX_STRIKES) {
            Log.e("LBT", "连续自动重启 " + strikes + " 次，停止自救，请人工检查");
            // Clearing the flag also stops the watchdog from restarting and makes the next
            // scheduleDaily cancel the daily alarm.
            s.setAutoMaintain(false);   // 关掉自动维护，别再反复自己重启
            return;
        }
        // 20 分钟内有礼拜：顺延 10 分钟，不可错过礼拜
        Alarms.Next n = Alarms.next(ctx);
        // If the next alarm is under 20 minutes away, a RestartReceiver broadcast is scheduled 10
        // minutes out instead, and neither the time nor the strike count is recorded. Because
        // REQ_RETRY and the intent stay the same, a later deferral replaces this one.
        if (n != null && n.at - now < PRAYER_GUARD) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                Intent i = new Intent(ctx, RestartReceiver.class).putExtra("reason", "顺延重启");
                PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_RETRY, i, flags(0));
                long at = now + RESTART_GAP;
                if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                else am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
            }
            Log.i("LBT", "20 分钟内有礼拜，重启顺延 10 分钟");
            return;
        }
        // Recorded before the process dies so that the next process sees this restart in its gap
        // and strike checks.
        s.setLastAutoRestart(now);
        s.setRestartStrikes(strikes);
        Log.i("LBT", "自动重启：" + reason);
        // 先调度一个「2 秒后自动拉起」的闹钟，再结束自己
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            Intent i = new Intent(ctx, MainActivity.class);
            // NEW_TASK is required when starting from a non-activity context; CLEAR_TASK drops the
            // old task's activities so the app comes back fresh.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pi = PendingIntent.getActivity(ctx, REQ_RELAUNCH, i, relaunchFlags());
            // Plain RTC, not wake-up; the system keeps the alarm after this process is killed and
            // fires it at the next wake if the device is asleep.
            am.set(AlarmManager.RTC, System.currentTimeMillis() + 2_000, pi);
        }
        // 稍等 400ms 再结束自己，让闹钟排得稳
        new Thread(new Runnable() {
            @Override public void run() {
                try { Thread.sleep(400); } catch (InterruptedException ignored) {}
                // Killing its own pid ends the process at once, so the relaunch depends entirely
                // on the alarm set above.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).start();
    }

    // 一小时纯净运行，清零连发计数
    public static void markStableIfLongRun(Context ctx) {
        Store s = new Store(ctx);
        long now = System.currentTimeMillis();
        // Requires at least one recorded restart and more than an hour since it; for example, a
        // restart three hours ago with a count of 2 clears the count back to 0.
        if (s.lastAutoRestart() > 0 && now - s.lastAutoRestart() > 3600_000 && s.restartStrikes() > 0)
            s.setRestartStrikes(0);
    }

    // 应用是否在前台（看得到界面）。取不到信息时按前台处理。
    private static boolean isForeground(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Every failure path returns true, so the watchdog errs toward treating a stall as
            // visible.
            if (am == null) return true;
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list == null) return true;
            String me = ctx.getPackageName();
            for (ActivityManager.RunningAppProcessInfo p : list) {
                // Matches the main process by package name; lower importance values mean more
                // visible, so only FOREGROUND or stronger counts.
                if (me.equals(p.processName))
                    return p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
            // A process missing from the list is also treated as foreground.
            return true;
        } catch (Exception e) { return true; }
    }

    private static int flags(int extra) {
        // UPDATE_CURRENT lets an existing PendingIntent take the new extras, such as the reason on
        // the deferred restart; IMMUTABLE is added from API 23, where the flag exists.
        int f = PendingIntent.FLAG_UPDATE_CURRENT | extra;
        if (Build.VERSION.SDK_INT >= 23) f |= PendingIntent.FLAG_IMMUTABLE;
        return f;
    }
    private static int relaunchFlags() {
        // CANCEL_CURRENT discards any earlier relaunch PendingIntent and makes a new one.
        return (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_CANCEL_CURRENT;
    }
    private static int noCreate() {
        return (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_NO_CREATE;
    }
}
