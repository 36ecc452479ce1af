package com.telrovex.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Each test: the stand-in up and the app started against it, driven through Host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public abstract class BoxTest {
    static final long MIN = 60_000L, DAY = 86_400_000L;
    final Host host = new Host();
    final TimeZone zone = TimeZone.getDefault();
    Application app;
    Store store;

    @Before public void up() throws Exception {
        host.boot();
        app = host.app;
        store = new Store(app);
    }

    @After public void down() {
        host.stub.stop();
        TimeZone.setDefault(zone);
    }

    /** A mosque bound, its week synced from the stand-in, no update check due. */
    void bind() throws Exception {
        store.setMosque(1, "南关清真寺");
        store.setUpdateCheckAt(System.currentTimeMillis());
        SyncReceiver.syncNow(app);
        host.settle();
    }

    /** Local time becomes about noon, so that a day has prayers both behind and ahead. */
    static void noon() {
        long off = (12 * 3_600_000L - System.currentTimeMillis() % DAY + DAY) % DAY / MIN;
        if (off > 720) off -= 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
    }

    /** A cached timetable of one day, d days from today. */
    void cache(int d, String... times) throws Exception {
        JSONObject o = new JSONObject().put("date", date(d));
        for (int k = 0; k < times.length; k++) o.put(k < 5 ? Store.PRAYER_KEYS[k] : k == 5 ? "imsak" : "iftar", times[k]);
        store.saveSchedule(new JSONArray().put(o));
    }

    static String date(int d) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + d * DAY));
    }

    /** Picks a row of the list in front with the remote: DOWN or UP to it, then CENTER. */
    void choose(String name) throws Exception {
        ListView list = host.top().findViewById(R.id.list);
        int i = 0;
        while (!((Api.Item) list.getItemAtPosition(i)).name.equals(name)) i++;
        while (list.getSelectedItemPosition() != i)
            host.key(list.getSelectedItemPosition() < i ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The names, then the extras, of the list in front. */
    List<String> rows() {
        ListView list = host.top().findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) out.add(((Api.Item) list.getItemAtPosition(i)).name);
        for (int i = 0; i < list.getCount(); i++) out.add(((Api.Item) list.getItemAtPosition(i)).extra);
        return out;
    }

    String text(int id) { return ((TextView) host.top().findViewById(id)).getText().toString(); }

    /** The alarms set for one of the app's components. */
    List<ScheduledAlarm> alarms(Class<?> target) {
        List<ScheduledAlarm> out = new ArrayList<>();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) out.add(a);
        }
        return out;
    }
}
