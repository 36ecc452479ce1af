/*
 * Starts AdhanService when an alarm fires, copying the prayer index, time text and stage extras
 * across; from API 26 the service has to be started as a foreground service.
 */
package com.telrovex.box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** AlarmManager 触发，拉起前台 AdhanService 播放对应阶段音频。 */
public class AdhanReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int stage = intent.getIntExtra("stage", Alarms.STAGE_NOW);
        Intent svc = new Intent(context, AdhanService.class);
        svc.putExtra("prayer", intent.getIntExtra("prayer", 0));
        svc.putExtra("time", intent.getStringExtra("time"));
        svc.putExtra("stage", stage);
        // Any failure to start the service is swallowed so the receiver itself never crashes.
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(svc);
            else context.startService(svc);
        } catch (Exception ignored) { }
    }
}
