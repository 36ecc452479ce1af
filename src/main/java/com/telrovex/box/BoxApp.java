/*
 * Sets up process-wide state at startup: the shared context, the device id sent with requests,
 * TLS, and the remembered API address, then starts daily maintenance and the watchdog.
 */
package com.telrovex.box;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class BoxApp extends Application {
    public static String deviceId = "";
    public static Context ctx;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because Store and Api calls use BoxApp.ctx.
        ctx = this;
        try {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}
        // A missing ANDROID_ID becomes "unknown", never empty.
        if (deviceId == null || deviceId.isEmpty()) deviceId = "unknown";
        Net.initTls(this);

        // 用上次记住的可用地址（没有就用默认地址）
        String host = new Store(this).host();
        if (host != null && !host.isEmpty()) Api.BASE = host;

        Log.i("LBT", "设备 ID: " + deviceId + " 接口地址: " + Api.BASE);

        Maintain.scheduleDaily(this);
        Maintain.startWatchdog(this);
    }
}
