/*
 * Turns a Gregorian Calendar date into a Hijri date string using pure integer arithmetic. It goes
 * through the Julian Day Number, so the tabular result can differ by a day from an observed
 * calendar.
 */
package com.telrovex.box;

import java.util.Calendar;

/** 公历转伊斯兰历（算术法） */
public class Hijri {
    public static String format(Calendar c) {
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        // Uses the calendar's local year, month and day, with the month shifted from 0-based to
        // 1-based.
        long jd = gregorianToJD(y, m, d);
        long l = jd - 1948440 + 10632;
        long n = (l - 1) / 10631;
        l = l - 10631 * n + 354;
        long j = ((10985 - l) / 5316) * ((50 * l) / 17719)
                + (l / 5670) * ((43 * l) / 15238);
        l = l - ((30 - j) / 15) * ((17719 * j) / 50)
                - (j / 16) * ((15238 * j) / 43) + 29;
        long mo = (24 * l) / 709;
        long da = l - (709 * mo) / 24;
        long ho = 30 * n + j - 30;
        return "伊历 " + ho + "年" + mo + "月" + da + "日";
    }

    private static long gregorianToJD(int y, int m, int d) {
        // For January and February a is 1, so they count as months 10 and 11 of the previous year;
        // for example, m=1 gives yy=y+4799 and mm=10.
        int a = (14 - m) / 12;
        int yy = y + 4800 - a;
        int mm = m + 12 * a - 3;
        return d + (153 * mm + 2) / 5 + 365L * yy + yy / 4 - yy / 100 + yy / 400 - 32045;
    }
}
