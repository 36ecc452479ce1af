/*
 * Robolectric tests of MainActivity's screen. They check what it shows from a cached day and that
 * the countdown falls as the tick runs. They also check that synced media appears while the
 * fasting line hides, and that an expired trial holds the user on RebindActivity.
 */
package com.telrovex.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;

public class MainScreenTest extends BoxTest {

    @Test public void showsTodayAndCountsDown() throws Exception {
        // Around noon local time, 05:40 and 11:00 are past and 15:00 is the next prayer.
        noon();
        store.setMosque(1, "南关清真寺");
        // Five prayer times, then imsak and iftar.
        cache(0, "05:40", "11:00", "15:00", "18:00", "20:00", "05:20", "18:00");
        store.saveMosqueAnnText("本周五聚礼");
        store.saveSystemAnnText("冬令时礼拜时间已更新");
        host.launch();

        assertTrue(host.top() instanceof MainActivity);
        assertEquals("南关清真寺", text(R.id.mosqueName));
        assertEquals(Hijri.format(Calendar.getInstance()), text(R.id.hijri));
        LinearLayout bar = host.top().findViewById(R.id.prayerBar);
        String[] want = {"晨礼\n05:40", "晌礼\n11:00", "晡礼\n15:00", "昏礼\n18:00", "宵礼\n20:00"};
        for (int i = 0; i < 5; i++) assertEquals(want[i], ((TextView) bar.getChildAt(i)).getText().toString());
        assertEquals("下次礼拜 · 晡礼", text(R.id.nextName));
        assertEquals("15:00", text(R.id.nextTime));
        assertEquals("封斋 05:20　·　开斋 18:00", text(R.id.ramadan));
        assertEquals("本周五聚礼", text(R.id.annMosque));
        assertEquals("冬令时礼拜时间已更新", text(R.id.ticker));

        String before = text(R.id.countdown);
        // About three hours remain to 15:00, so the zero-padded hour starts with 0.
        assertTrue(before, before.startsWith("还有 0"));
        Thread.sleep(1100);
        // A real second passes for the clock, then the looper runs the queued ticks. The
        // zero-padded strings compare in time order, so a smaller string means less time left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(R.id.countdown).compareTo(before) < 0);
    }

    @Test public void syncedMediaAndNoFastingDay() throws Exception {
        bind();
        host.launch();
        // The synced data gives today no fasting times, so the line is hidden.
        assertEquals(View.GONE, host.top().findViewById(R.id.ramadan).getVisibility());
        assertTrue(host.top().getWindow().getDecorView().getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.qrImage).getVisibility());
        assertEquals(2, ((ViewFlipper) host.top().findViewById(R.id.bannerFlip)).getChildCount());
    }

    @Test public void expiredTrialCannotBeLeft() throws Exception {
        store.setMosque(1, "南关清真寺");
        // One day past the 30-day trial.
        store.setTrialStart(System.currentTimeMillis() - 31 * DAY);
        host.launch();
        assertTrue(host.top() instanceof RebindActivity);
        assertTrue(host.texts().contains("试 用 已 结 束"));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.top() instanceof RebindActivity);
    }
}
