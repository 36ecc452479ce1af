/*
 * Plays a reminder or the main call sound from a foreground service started by AdhanReceiver.
 * onStartCommand uses the stage extra to choose the notification text, raw resource and cache key,
 * posts the foreground notification, then calls play. play replaces any current player, raises the
 * alarm stream to maximum, takes a partial wake lock, and prepares audio from a file returned by
 * Media.audio or from the raw resource copied into the cache directory. Completion, a player error
 * or a setup exception stops the service, and onDestroy then releases the player and the wake
 * lock.
 */
package com.telrovex.box;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** 前台服务播放：stage=30/5 播对应预提示，stage=0 播宣礼音。 */
public class AdhanService extends Service {
    /**
     * Channel id registered once in onCreate and posted to by startForegroundCompat.
     */
    private static final String CHANNEL = "adhan";
    private MediaPlayer player;
    private PowerManager.WakeLock wakeLock;

    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Created only when absent; its sound is nulled so the notification stays silent and
            // only MediaPlayer is heard.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = NotificationApi.newChannel(
                        CHANNEL, "宣礼", NotificationManager.IMPORTANCE_LOW);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls back to prayer 0, stage 0 and empty time, so the on-time branch is
        // taken.
        int prayer = intent != null ? intent.getIntExtra("prayer", 0) : 0;
        int stage = intent != null ? intent.getIntExtra("stage", Alarms.STAGE_NOW) : 0;
        String time = intent != null ? intent.getStringExtra("time") : "";
        // An index outside PRAYER_NAMES, such as -1, uses the fallback name instead of throwing.
        String name = (prayer >= 0 && prayer < Store.PRAYER_NAMES.length)
                ? Store.PRAYER_NAMES[prayer] : "礼拜";
        String hint;
        int resId;
        String cacheKey;
        // Any stage other than 30 or 5, including unknown values, plays the main resource under
        // cache key adhan.
        if (stage == Alarms.STAGE_30) {
            hint = name + " 还有 30 分钟（" + time + "）";
            resId = R.raw.voice_30; cacheKey = "voice30";
        } else if (stage == Alarms.STAGE_5) {
            hint = name + " 还有 5 分钟（" + time + "）";
            resId = R.raw.voice_5; cacheKey = "voice5";
        } else {
            hint = name + " 时间到了（" + time + "）";
            resId = R.raw.adhan; cacheKey = "adhan";
        }
        // Posted before the slower audio setup because a service started with
        // startForegroundService must call startForeground promptly.
        startForegroundCompat(hint);
        Log.d("Box", "play stage=" + stage + " key=" + cacheKey);
        play(resId, cacheKey);
        return START_NOT_STICKY;
    }

    private void startForegroundCompat(String text) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? NotificationApi.newBuilder(this, CHANNEL)
                : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setContentTitle("礼拜通")
         .setContentText(text)
         .setOngoing(true);
        // Fixed id 1 makes each new start replace the same notification.
        startForeground(1, b.build());
    }

    private void play(int rawResId, String cacheKey) {
        // Releasing the earlier player first lets a new alarm interrupt one still playing.
        stopPlayer();
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                // A refused volume change is ignored so playback still goes ahead.
                try { am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0); } catch (Exception ignored) { }
            }
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "box:adhan");
                // The ten-minute timeout frees the lock by itself if onDestroy never runs.
                wakeLock.acquire(10 * 60 * 1000L);
            }
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // A non-null file from Media.audio wins; otherwise the bundled resource is copied to a
            // per-key cache file, overwriting the previous copy.
            File out = Media.audio(this, cacheKey);
            if (out == null) {
                // 内置：raw → cache
                File f = new File(getCacheDir(), "play_" + cacheKey + ".mp3");
                InputStream in = getResources().openRawResource(rawResId);
                OutputStream os = new FileOutputStream(f);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                in.close();
                os.close();
                player.setDataSource(f.getAbsolutePath());
            } else {
                player.setDataSource(out.getAbsolutePath());
                Log.i("Box", "播放本地音频 " + out.getAbsolutePath());
            }
            // Returning true marks the error handled, so the completion listener is not called as
            // well.
            player.setOnCompletionListener(mp -> stopSelf());
            player.setOnErrorListener((mp, what, extra) -> { stopSelf(); return true; });
            // Synchronous prepare must finish before getDuration and start are valid.
            player.prepare();
            Log.i("Box", "开始播放 key=" + cacheKey + " 时长=" + player.getDuration() + "ms");
            player.start();
        } catch (Exception e) {
            Log.e("Box", "播放失败 key=" + cacheKey + ": " + e, e);
            // Stopping the service leads to onDestroy, which releases whatever was set up before
            // the failure.
            stopSelf();
        }
    }

    private void stopPlayer() {
        if (player != null) {
            // Each call is guarded separately so a failing stop still lets release run.
            try { player.stop(); } catch (Exception ignored) { }
            try { player.release(); } catch (Exception ignored) { }
            player = null;
        }
    }

    @Override public void onDestroy() {
        stopPlayer();
        // The timeout may already have freed the lock, and releasing an unheld lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) { }
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
