/*
 * Compares epoch-millisecond times by calendar day in the default time zone, and classifies a
 * message time as today, yesterday or earlier.
 */
package org.tordanex.local;

import java.util.Calendar;

final class MessageDates {
    private MessageDates() {}

    static boolean sameDay(long firstMillis, long secondMillis) {
        Calendar first = Calendar.getInstance();
        Calendar second = Calendar.getInstance();
        first.setTimeInMillis(firstMillis);
        second.setTimeInMillis(secondMillis);
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
            && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
            && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Returns 0 for today, -1 for the day before, and -2 otherwise, including times after today.
     * Stepping back DAY_OF_MONTH rolls over month and year ends.
     */
    static int relativeDay(long messageMillis, long nowMillis) {
        if (sameDay(messageMillis, nowMillis)) return 0;
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(nowMillis);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        return sameDay(messageMillis, yesterday.getTimeInMillis()) ? -1 : -2;
    }
}
