/*
 * Checks that Logger.w writes each line of a message under the app's tag with a "[TID:" prefix
 * holding the calling thread's id, and that Logger.t shows its text as a toast.
 */
package com.lorvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void everyLineOfAMessageGetsThePrefixAndTShowsAToast() {
        Logger.w("first\nsecond");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Logger.APP_NAME);
        // The newest entry under the tag is the one just written, and splitting it on newlines
        // must give exactly two lines.
        String[] lines = logs.get(logs.size() - 1).msg.split("\n");
        assertEquals(2, lines.length);
        // The prefix is "[TID:" plus the thread id and a dash; only the part before the dash and
        // the "]: " ending are checked.
        String prefix = "[TID:" + Thread.currentThread().getId() + "-";
        assertTrue(lines[0], lines[0].startsWith(prefix) && lines[0].endsWith("]: first"));
        assertTrue(lines[1], lines[1].startsWith(prefix) && lines[1].endsWith("]: second"));

        Logger.t("shown");
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }
}
