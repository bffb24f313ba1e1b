package com.mivovik.handmachine.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Stored and compared times use "yyyy-MM-dd HH:mm:ss".
 */
public class DateHelper {
    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static Date parse(String str, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).parse(str);
    }

    // Unchecked variant for the PATTERN strings; a bad string throws IllegalArgumentException.
    private static Date parse(String str) {
        try {
            return parse(str, PATTERN);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String getNowDateTime() {
        return format(new Date(), PATTERN);
    }

    public static String getNowDateTimeAfterHours(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return format(c.getTime(), PATTERN);
    }

    /** True once the given time has passed. */
    public static boolean compareDateWithNow(String date) {
        return !parse(date).after(new Date());
    }

    /** True if start is after end. */
    public static boolean compareDate(Date start, Date end) {
        return start.after(end);
    }

    /** Seconds from a to b (b − a). */
    public static int getTimeDifferenceSec(String a, String b) {
        return (int) ((parse(b).getTime() - parse(a).getTime()) / 1000);
    }

    /** 6 bytes: yy MM dd HH mm ss. */
    public static byte[] getDateBytes(String date) {
        Calendar c = Calendar.getInstance();
        c.setTime(parse(date));
        return new byte[]{(byte) (c.get(Calendar.YEAR) % 100), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** 1-12. */
    public static int getMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
}
