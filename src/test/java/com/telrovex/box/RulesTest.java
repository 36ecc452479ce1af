/*
 * Plain rule checks: how a damaged cached timetable is read, which date and time strings Alarms.at
 * rejects, two known Hijri dates, and where the 30-day trial ends.
 */
package com.telrovex.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.junit.Test;

public class RulesTest extends BoxTest {

    @Test public void damagedCacheKeepsTheDaysBeforeTheDamage() throws Exception {
        store.saveSchedule(new JSONArray("[{\"date\":\"2026-03-01\",\"fajr\":\"05:10\"},{\"fajr\":\"05:11\"},"
                + "\"broken\",{\"date\":\"2026-03-03\"}]"));
        // Reading stops at the second entry, which has no date, so the later entries are dropped
        // even where they look valid.
        assertEquals(1, store.days().size());
        Store.Day d = store.days().get(0);
        assertEquals("05:10", d.times[0]);
        // A prayer key absent from a day reads as an empty string, not null.
        assertEquals("", d.times[4]);
    }

    @Test public void badTimesAreNoAlarms() {
        // A null date, an unpadded time, hour 24, a day past the month's end and the placeholder
        // all give -1.
        assertEquals(-1, Alarms.at(null, "05:10"));
        assertEquals(-1, Alarms.at("2026-03-01", "5:1"));
        assertEquals(-1, Alarms.at("2026-03-01", "24:30"));
        assertEquals(-1, Alarms.at("2026-02-30", "05:10"));
        assertEquals(-1, Alarms.at("2026-03-01", "--:--"));
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 1, 5, 10).getTimeInMillis(), Alarms.at("2026-03-01", "05:10"));
    }

    @Test public void hijriOfKnownDays() {
        assertEquals("伊历 1445年9月1日", Hijri.format(new GregorianCalendar(2024, Calendar.MARCH, 11)));
        assertEquals("伊历 1445年1月1日", Hijri.format(new GregorianCalendar(2023, Calendar.JULY, 19)));
    }

    @Test public void trialEndsAfterThirtyWholeDays() {
        long now = System.currentTimeMillis();
        // One minute short of 30 whole days still counts as one day left.
        store.setTrialStart(now - 30 * DAY + MIN);
        assertEquals(1, store.trialDaysLeft());
        assertFalse(store.trialExpired());
        store.setTrialStart(now - 30 * DAY);
        assertEquals(0, store.trialDaysLeft());
        assertTrue(store.trialExpired());
        store.setLicensed(true);
        assertFalse(store.trialExpired());
    }
}
