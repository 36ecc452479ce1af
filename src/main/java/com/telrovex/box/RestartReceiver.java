/*
 * A broadcast receiver that re-arms the daily alarm through Maintain and then restarts the app,
 * taking its reason from the "reason" extra or a default text.
 */
package com.telrovex.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 每日 02:30 自动重启定时广播：重新安排明天的重启 + 执行 Maintain.restartApp()。 */
public class RestartReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        Context app = ctx.getApplicationContext();
        // 先预约明天的重启，保证闹钟不丢
        Maintain.scheduleDaily(app);
        String why = "每日 02:30 定时重启";
        if (intent != null && intent.getStringExtra("reason") != null) why = intent.getStringExtra("reason");
        Maintain.restartApp(app, why);
    }
}
