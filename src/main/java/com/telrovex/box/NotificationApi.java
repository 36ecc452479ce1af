package com.telrovex.box;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/** Wraps the API 26+ notification constructors; call only on API 26 and above. */
final class NotificationApi {
    private NotificationApi() {}

    /**
     * These API 26 constructors are called only from code guarded by SDK_INT checks, keeping them
     * off older paths.
     */
    static Notification.Builder newBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
