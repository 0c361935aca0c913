/*
 * Static helpers that parse date and month strings with SimpleDateFormat. They answer calendar
 * questions: weekday, month index, last day of month, sorting "MMMM-yyyy" labels, and whether a
 * month is the latest in a list. Parse failures are printed and turned into fallback values rather
 * than thrown.
 */
package com.jalratix.shopnow.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtils {
    /**
     * Expects "MM/dd/yyyy" and returns Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday.
     * It returns 0 when parsing fails. The formatted weekday names are only printed.
     */
    public static int getDayOfWeek(String dateStr) {
        DebugLogger.log("TimeUtils", "dateStr : " + dateStr);
        DateFormat dfs = new SimpleDateFormat("MM/dd/yyyy");
        int day = 0;
        try {
            Date date = dfs.parse(dateStr);
            DateFormat dateFormat = new SimpleDateFormat("E");
            System.out.println(dateFormat.format(date));

            dateFormat = new SimpleDateFormat("EEEE");
            System.out.println(dateFormat.format(date));

            Calendar c = Calendar.getInstance();             // this takes current date
            c.setTime(date);
            day = c.get(Calendar.DAY_OF_WEEK);
            System.out.println("calendar : " + c.getTime());
            System.out.println("day : " + day);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return day;
    }

    /**
     * Returns the zero-based Calendar month, with January as 0. Because 0 is also returned on
     * parse failure, an unreadable name is indistinguishable from January.
     */
    public static int getMonthIndex(String month) {
        try {
            Date date = new SimpleDateFormat("MMMM", Locale.ENGLISH).parse(month);
            Calendar c = Calendar.getInstance();             // this takes current date
            c.setTime(date);
            return c.get(Calendar.MONTH);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Moves one month ahead, snaps to day 1, then steps back one day to land on the last day of
     * the input's month. The answer is a string comparison with that day formatted as
     * "MM/dd/yyyy", so input without zero-padded month and day never matches.
     */
    public static boolean isLastDayOfMonth(String date) {
        DateFormat dfs = new SimpleDateFormat("MM/dd/yyyy");
        Date date2 = null;
        try {
            date2 = dfs.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date2);
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.DATE, -1);

        Date lastDayOfMonth = calendar.getTime();
        if (date.equals(dfs.format(lastDayOfMonth))) {
            return true;
        }
        return false;
    }

    /**
     * Sorts the passed list in place and returns the same list. Labels that fail to parse compare
     * as equal to anything.
     */
    public static List<String> sortMonthsChronologically(List<String> months) {
        // Sort the list using the custom comparator
        Collections.sort(months, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                try {
                    return new SimpleDateFormat("MMMM-yyyy", Locale.ENGLISH).parse(s1)
                            .compareTo(new SimpleDateFormat("MMMM-yyyy", Locale.ENGLISH).parse(s2));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        });
        return months;
    }

    /**
     * Compares month indexes only, ignoring the year, and returns true for an empty list or when
     * no entry has a later month than the item.
     */
    public static boolean isLatestMonth(List<String> months, String item) {
        int index = DateUtils.getMonthIndex(item);
        for (int i = 0; i < months.size(); i++) {
            String month = months.get(i);
            if (DateUtils.getMonthIndex(month) > index) {
                return false;
            }
        }

        return true;
    }
}
