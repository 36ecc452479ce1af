/*
 * Robolectric tests of the alarm side. They check which reminder alarms a cached timetable
 * produces, and that firing one starts the sound service with the right notification and audio.
 * They also check what a boot broadcast schedules and the conditions RestartReceiver checks before
 * relaunching the app. Each test reads the AlarmManager shadow through BoxTest.alarms and lets
 * Host.settle run the receivers and services.
 */
package com.telrovex.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

public class AlarmTest extends BoxTest {

    @Test public void remindersPlayTheirSound() throws Exception {
        // Tomorrow's five prayers, so every time is in the future whenever the test runs.
        cache(1, "05:10", "13:10", "16:50", "19:35", "21:00");
        store.setEnable(5, false);
        Alarms.reschedule(app);
        List<ScheduledAlarm> set = alarms(AdhanReceiver.class);
        // Three alarms per prayer minus the switched-off kind gives 5 × 2 = 10. After sorting, the
        // 30-minute reminder and the prayer itself come first, so the 5-minute one is the kind
        // turned off.
        assertEquals(10, set.size());
        // Natural order of ScheduledAlarm, which the two asserts below read as ascending trigger
        // time.
        set.sort(null);
        assertEquals(Alarms.at(date(1), "05:10") - 30 * MIN, set.get(0).triggerAtTime);
        assertEquals(Alarms.at(date(1), "05:10"), set.get(1).triggerAtTime);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(set.get(0));
        host.settle();
        Notification n = shadowOf(host.service(AdhanService.class)).getLastForegroundNotification();
        assertEquals("晨礼 还有 30 分钟（05:10）", n.extras.getString(Notification.EXTRA_TEXT));
        // With nothing downloaded yet, the reminder uses the built-in sound named by its key.
        assertTrue(played("开始播放 key=voice30"));

        Media.sync(app, 1);   // a downloaded voice30.mp3 goes before the built-in one
        // Fires the same pending intent a second time, now that a downloaded file exists.
        set.get(0).operation.send();
        host.settle();
        assertTrue(played("播放本地音频 " + Media.audio(app, "voice30").getAbsolutePath()));
    }

    @Test public void bootSetsAlarmsSyncAndRestart() throws Exception {
        cache(1, "05:10", "13:10", "16:50", "19:35", "21:00");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Clears everything the app set at start, so the counts below come only from the boot
        // broadcast.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        // Five prayers times three kinds, with all of them enabled.
        assertEquals(15, alarms(AdhanReceiver.class).size());
        assertEquals(1, alarms(SyncReceiver.class).size());
        Calendar restart = Calendar.getInstance();
        restart.setTimeInMillis(alarms(RestartReceiver.class).get(0).triggerAtTime);
        assertEquals(2, restart.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, restart.get(Calendar.MINUTE));
    }

    @Test public void restartGates() throws Exception {
        long now = System.currentTimeMillis();
        store.setLastAutoRestart(now - 5 * MIN);
        restart();
        assertEquals(now - 5 * MIN, store.lastAutoRestart());   // restarted 5 minutes ago: skipped

        store.setLastAutoRestart(now - 30 * MIN);
        store.setRestartStrikes(4);
        restart();
        assertFalse(store.autoMaintain());                      // a fifth within the hour: off

        store.setAutoMaintain(true);
        store.setLastAutoRestart(0);
        // A prayer 15 minutes away is inside the 20-minute window, so the restart is put off and a
        // retry about 10 minutes out is expected.
        Date soon = new Date(now + 15 * MIN);
        store.saveSchedule(new JSONArray().put(new JSONObject()
                .put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(soon))
                .put("fajr", new SimpleDateFormat("HH:mm", Locale.US).format(soon))));
        restart();
        assertEquals(0, store.lastAutoRestart());               // a prayer within 20 minutes: postponed
        ScheduledAlarm retry = null;
        for (ScheduledAlarm a : alarms(RestartReceiver.class))
            if ("顺延重启".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("reason"))) retry = a;
        assertTrue(Math.abs(retry.triggerAtTime - now - 10 * MIN) < MIN);
        assertTrue(alarms(MainActivity.class).isEmpty());

        // With no prayer near and no recent restart, the restart goes ahead. The time is stamped,
        // the strike count starts again at one and the main screen is scheduled.
        store.clearSchedule();
        restart();
        assertTrue(store.lastAutoRestart() >= now);
        assertEquals(1, store.restartStrikes());
        assertEquals(1, alarms(MainActivity.class).size());     // relaunched after the restart
    }

    private void restart() throws Exception {
        app.sendBroadcast(new Intent(app, RestartReceiver.class));
        host.settle();
    }

    private static boolean played(String message) {
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Box")) if (l.msg.startsWith(message)) return true;
        return false;
    }
}
