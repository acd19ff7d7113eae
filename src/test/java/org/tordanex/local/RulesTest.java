/*
 * Calls the app's small policy helpers directly, with no Host and no screens. Each test passes
 * fixed inputs, including explicit clock times in milliseconds, and asserts exact outputs, so the
 * numbers here pin the expected behaviour down case by case.
 */
package org.tordanex.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: pacing, dates, timeouts, camera choices, closing, call ends, channels. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Times are passed in as arguments, so pacing is tested without a real clock.
     */
    @Test public void notificationQueuePacesPostsAndCollapsesAFullQueue() {
        NotificationQueue queue = new NotificationQueue();
        queue.offer(new NotificationQueue.Message("a", "A", "uno", 1), 5000);
        // The first post into an idle queue is handed out at once.
        assertEquals("uno", queue.take(5000).text);
        queue.offer(new NotificationQueue.Message("b", "B", "due", 2), 5300);
        // With the last post at 5000 and the next offered at 5300, the wait is 700, so posts are
        // spaced 1000 ms apart, and take returns null until 6000.
        assertEquals(700, queue.delay(5300));
        assertNull(queue.take(5999));
        assertEquals("due", queue.take(6000).text);
        // With MAX_PENDING + 1 offers at one time, the first take yields one summary counting
        // MAX_PENDING of them, and the newest, "t" + MAX_PENDING, follows a second later on its
        // own.
        for (int i = 0; i < NotificationQueue.MAX_PENDING + 1; i++) queue.offer(new NotificationQueue.Message("c" + i, "", "t" + i, 10 + i), 9000);
        NotificationQueue.Message summary = queue.take(9000);
        assertTrue(summary.summary());
        assertEquals(NotificationQueue.MAX_PENDING, summary.count);
        assertEquals("t" + NotificationQueue.MAX_PENDING, queue.take(10000).text);
        queue.offer(new NotificationQueue.Message("d", "", "", 1), 10500);
        // Cancelling the only pending message leaves the queue empty, which delay reports as -1.
        queue.cancel("d");
        assertEquals(-1, queue.delay(9000));
    }

    @Test public void messageDatesTellTodayYesterdayAndOtherDays() {
        Calendar now = Calendar.getInstance();
        // Now is half past midnight on the first day of a year, so one hour earlier falls on the
        // previous day and also in the previous year.
        now.set(2027, Calendar.JANUARY, 1, 0, 30);
        Calendar lastYear = (Calendar) now.clone();
        lastYear.set(2026, Calendar.JANUARY, 1, 0, 30);
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.HOUR_OF_DAY, -1);
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A minute ahead counts as today (0) and one hour back as yesterday (-1); the same clock
        // time a year back and any later day both give -2, the code for other days.
        assertEquals(0, MessageDates.relativeDay(now.getTimeInMillis() + 60_000, now.getTimeInMillis()));
        assertEquals(-1, MessageDates.relativeDay(yesterday.getTimeInMillis(), now.getTimeInMillis()));
        assertEquals(-2, MessageDates.relativeDay(lastYear.getTimeInMillis(), now.getTimeInMillis()));
        assertEquals(-2, MessageDates.relativeDay(tomorrow.getTimeInMillis(), now.getTimeInMillis()));
        // The same month and day a year apart are not the same day.
        assertFalse(MessageDates.sameDay(lastYear.getTimeInMillis(), now.getTimeInMillis()));
    }

    @Test public void requestTimeoutsFollowTheirOrder() {
        // Timeouts are in milliseconds, and paths may still carry their query string.
        assertEquals(5000, RequestPools.timeout("/status", false));
        assertEquals(10000, RequestPools.timeout("/presence?chat=x", true));
        assertEquals(70000, RequestPools.timeout("/send", true));
        assertEquals(50000, RequestPools.timeout("/groups?chat=x", false));
        assertEquals(15000, RequestPools.timeout("/messages?chat=x", false));
        // Each path maps to one of the pools' own executors; close releases them at the end of the
        // test.
        RequestPools pools = new RequestPools();
        assertSame(pools.activity, pools.executor("/activity", true));
        assertSame(pools.control, pools.executor("/diagnostics", false));
        assertSame(pools.actions, pools.executor("/send", true));
        pools.close();
    }

    @Test public void cameraPolicyPicksAnEvenSizeNearTheTargetAndCapsTheDelay() {
        // Entry 1 (641 by 480) has an odd width and is passed over; once 320 by 240 is added,
        // index 3 wins over 800 by 600.
        assertEquals(2, CameraPolicy.size(new int[][] {{1920, 1080}, {641, 480}, {800, 600}}, 0));
        assertEquals(3, CameraPolicy.size(new int[][] {{1920, 1080}, {641, 480}, {800, 600}, {320, 240}}, 0));
        // When no entry is accepted, size throws IllegalArgumentException instead of returning an
        // index.
        try { CameraPolicy.size(new int[][] {{3840, 2160}, {0, 480}}, 0); fail(); } catch (IllegalArgumentException expected) { }
        // The reopen delay is 500 ms for an input of -1 and 1550 ms for an input of 9.
        assertEquals(500, CameraPolicy.reopenDelay(-1));
        assertEquals(1550, CameraPolicy.reopenDelay(9));
        // opposite picks index 2, the first entry that differs from the 0 passed in; first gives 0
        // when no entry matches 0.
        assertEquals(2, CameraPolicy.opposite(new int[] {0, 0, 1}, 0));
        assertEquals(0, CameraPolicy.first(new int[] {1, 1}, 0));
    }

    /**
     * Both closes must run even when the first one throws, and the second failure must not replace
     * the first.
     */
    @Test public void closingBothClosesTheSecondAndRethrowsTheFirstFailure() {
        IOException first = new IOException("primo");
        boolean[] closed = new boolean[1];
        Closeable failing = () -> { throw first; }, other = () -> { closed[0] = true; throw new IOException("secondo"); };
        // The exact first IOException instance must come out, so identity is checked rather than
        // the message.
        try { ResourcePolicy.closeBoth(failing, other); fail(); } catch (Throwable thrown) { assertSame(first, thrown); }
        assertTrue(closed[0]);
        // closeQuietly must swallow the failure and accept a null entry.
        ResourcePolicy.closeQuietly(failing, null);
    }

    @Test public void callsEndOnAnEndTimeOrAFinalState() throws Exception {
        // An end time makes a call terminal even while its state still says active.
        assertTrue(CallState.terminal(new JSONObject().put("state", "active").put("ended", 5)));
        for (String state : new String[] {"ended", "failed", "declined", "missed", "answered_elsewhere"})
            assertTrue(state, CallState.terminal(new JSONObject().put("state", state)));
        assertFalse(CallState.terminal(new JSONObject().put("state", "ringing")));
    }

    /**
     * Only the domain after the last @ decides, and case is ignored.
     */
    @Test public void newsChannelsAreToldByTheDomainAfterTheLastAt() {
        assertTrue(ChatVisibility.isNewsChannel("123@NewsLetter"));
        // "newsletter" as the local part, or with no @ at all, does not count; null gives false
        // rather than an exception.
        assertFalse(ChatVisibility.isNewsChannel("newsletter@s.whatsapp.net"));
        assertFalse(ChatVisibility.isNewsChannel("newsletter"));
        assertFalse(ChatVisibility.isNewsChannel(null));
    }
}
