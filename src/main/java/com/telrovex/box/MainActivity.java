/*
 * Runs the main screen. A one-second tick on the main looper rebuilds the clock, dates, mosque
 * name, five prayer slots, next-prayer countdown, fasting times and announcements from a fresh
 * Store each time. onResume first checks trial expiry, then does one-time start work: the setup
 * screen when no mosque is set, alarms, a first sync and maintenance marking. It then reloads
 * downloaded media and restarts the tick. onPause stops the tick and the banner rotation.
 * Alarms.next decides which slot is highlighted and what the countdown counts to.
 */
package com.telrovex.box;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** 主界面：时钟、日期、伊历、寺名、今日五番、下次礼拜倒计时、封斋/开斋、公告，以及下发的背景/二维码/banner。 */
public class MainActivity extends Activity {
    private TextView clock, date, hijri, mosqueName, nextName, nextTime, countdown, ramadan, annMosque, ticker;
    private View annMosqueBox;
    private ImageView qrImage;
    private ViewFlipper bannerFlip;
    /**
     * One view per entry of Store.PRAYER_KEYS, built in onCreate; index i lines up with
     * PRAYER_NAMES[i] and Day.times[i].
     */
    private final TextView[] prayers = new TextView[Store.PRAYER_KEYS.length];
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * An instance field, so the start work below runs once per activity instance, not on every
     * return to the foreground.
     */
    private boolean started = false;

    /** 每秒刷新一次界面。 */
    private final Runnable tick = new Runnable() {
        // Reposts itself, so only one chain may run; callers remove pending copies before calling
        // run() or the screen would refresh faster than once a second.
        @Override public void run() { show(); ui.postDelayed(this, 1000); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        clock = findViewById(R.id.clock); date = findViewById(R.id.date); hijri = findViewById(R.id.hijri);
        mosqueName = findViewById(R.id.mosqueName);
        nextName = findViewById(R.id.nextName); nextTime = findViewById(R.id.nextTime);
        countdown = findViewById(R.id.countdown); ramadan = findViewById(R.id.ramadan);
        annMosque = findViewById(R.id.annMosque); annMosqueBox = findViewById(R.id.annMosqueBox);
        ticker = findViewById(R.id.ticker);
        qrImage = findViewById(R.id.qrImage); bannerFlip = findViewById(R.id.bannerFlip);
        LinearLayout bar = findViewById(R.id.prayerBar);
        for (int i = 0; i < prayers.length; i++) {
            prayers[i] = new TextView(this);
            prayers[i].setGravity(Gravity.CENTER); prayers[i].setTextSize(24);
            // Width 0 with weight 1 splits the bar into equal columns.
            bar.addView(prayers[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        Store st = new Store(this);
        // 试用到期且未开通：先进到期页（返回键无效），激活成功回到这里才继续
        if (st.trialExpired()) {
            startActivity(new Intent(this, RebindActivity.class).putExtra("expired", true));
            return;
        }
        if (!started) {
            started = true;
            if (st.mosqueId() <= 0) startActivity(new Intent(this, SetupActivity.class));   // 还没选寺：省→城→区→寺
            Alarms.reschedule(this);
            // The first sync is set 15 seconds after the first resume.
            Alarms.scheduleSync(this, 15 * 1000L);
            Maintain.markStableIfLongRun(this);
        }
        showMedia();
        // Drops any pending tick before running one now, so resuming twice never leaves two
        // chains.
        ui.removeCallbacks(tick);
        tick.run();
    }

    @Override protected void onPause() {
        super.onPause();
        ui.removeCallbacks(tick);
        bannerFlip.stopFlipping();
    }

    private void show() {
        Store st = new Store(this);
        Calendar now = Calendar.getInstance();
        clock.setText(fmt("HH:mm:ss", now));
        date.setText(fmt("yyyy年M月d日 EEEE", now));
        hijri.setText(Hijri.format(now));
        mosqueName.setText(st.mosqueName());

        String today = fmt("yyyy-MM-dd", now);
        Store.Day day = null;
        // There is no break, so if several cached days share today's date the last one wins; with
        // no match, day stays null and every slot shows --:--.
        for (Store.Day d : st.days()) if (today.equals(d.date)) day = d;
        Alarms.Next n = Alarms.next(this);
        for (int i = 0; i < prayers.length; i++) {
            String t = day != null && !day.times[i].isEmpty() ? day.times[i] : "--:--";
            prayers[i].setText(Store.PRAYER_NAMES[i] + "\n" + t);
            // A slot is highlighted only when the next prayer falls today; when it is tomorrow's,
            // no slot turns gold.
            boolean next = n != null && today.equals(n.date) && n.prayerIndex == i;
            prayers[i].setTextColor(getResources().getColor(next ? R.color.gold : R.color.text));
        }
        if (n == null) {
            nextName.setText("暂无时间表"); nextTime.setText(""); countdown.setText("");
        } else {
            nextName.setText("下次礼拜 · " + Store.PRAYER_NAMES[n.prayerIndex]);
            nextTime.setText(n.time);
            // Clamped at zero once the time has passed. Example: 3 h 5 min 7 s left gives s =
            // 11107, shown as 03:05:07.
            long s = Math.max(0, (n.at - System.currentTimeMillis()) / 1000);
            countdown.setText(String.format(Locale.US, "还有 %02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
        }
        // 斋月：当天有封斋/开斋时间才显示
        boolean fast = day != null && !(day.imsak.isEmpty() && day.iftar.isEmpty());
        ramadan.setVisibility(fast ? View.VISIBLE : View.GONE);
        if (fast) ramadan.setText("封斋 " + day.imsak + "　·　开斋 " + day.iftar);

        String mosque = st.mosqueAnnText();
        annMosque.setText(mosque);
        annMosqueBox.setVisibility(mosque.isEmpty() ? View.GONE : View.VISIBLE);
        // 跑马灯：文字变了才重设，免得每秒从头滚
        String sys = st.systemAnnText();
        if (!sys.equals(ticker.getText().toString())) { ticker.setText(sys); ticker.setSelected(true); }
    }

    /** 下发素材：背景 bg.jpg、二维码 qr.png、banner1..12 轮播；没有文件就不显示。 */
    private void showMedia() {
        File bg = Media.find(this, "bg.jpg");
        if (bg != null) getWindow().setBackgroundDrawable(Drawable.createFromPath(bg.getAbsolutePath()));
        File qr = Media.find(this, "qr.png");
        qrImage.setImageBitmap(qr != null ? BitmapFactory.decodeFile(qr.getAbsolutePath()) : null);
        qrImage.setVisibility(qr != null ? View.VISIBLE : View.GONE);
        // Cleared first because onResume calls this on every return.
        bannerFlip.removeAllViews();
        // Slots 1 to 12, with png preferred over jpg; missing numbers are skipped, so the flipper
        // holds only the files present, in number order.
        for (int i = 1; i <= 12; i++) {
            File f = Media.find(this, "banner" + i + ".png");
            if (f == null) f = Media.find(this, "banner" + i + ".jpg");
            if (f == null) continue;
            ImageView iv = new ImageView(this);
            iv.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
            bannerFlip.addView(iv);
        }
        bannerFlip.setVisibility(bannerFlip.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        bannerFlip.setFlipInterval(8000);
        // A single banner stays still; rotation every 8 seconds needs at least two.
        if (bannerFlip.getChildCount() > 1) bannerFlip.startFlipping();
    }

    @Override public boolean onKeyDown(int k, KeyEvent e) {
        // 菜单/确定：进设置（已绑寺时是设置菜单）
        if (k == KeyEvent.KEYCODE_MENU || k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
            // Consumed here, so these keys never reach the default handling.
            startActivity(new Intent(this, SetupActivity.class));
            return true;
        }
        return super.onKeyDown(k, e);
    }

    private static String fmt(String pattern, Calendar c) {
        // A new formatter is made on each call; Locale.CHINA gives the Chinese weekday name for
        // EEEE.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(c.getTime());
    }
}
