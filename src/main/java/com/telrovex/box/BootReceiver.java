/*
 * On the boot broadcast, re-arms reminders, schedules a first sync 15 seconds later, and sets up
 * daily maintenance again.
 */
package com.telrovex.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机自启：重排提醒、排同步、排每日维护 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        // The receiver's context is valid only during onReceive, so the long-lived application
        // context is passed on.
        Context ctx = c.getApplicationContext();
        Alarms.reschedule(ctx);
        Alarms.scheduleSync(ctx, 15 * 1000L);        // 15 秒后首跑
        Maintain.scheduleDaily(ctx);
    }
}
