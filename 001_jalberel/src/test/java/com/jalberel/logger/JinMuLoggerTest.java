/*
 * Checks that JinMuLogger writes every level through android.util.Log as "[LEVEL] content",
 * captured here by ShadowLog. It also checks that setTag changes the tag for later messages only.
 */
package com.jalberel.logger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JinMuLoggerTest {

    @Test
    public void everyLevelIsFormattedUnderTheTagSet() {
        JinMuLogger logger = new JinMuLogger();
        logger.info("before");
        logger.setTag("Pulse");
        logger.info("a");
        logger.debug("b");
        logger.verbose("c");
        logger.warn("d");
        logger.error("e");

        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Pulse")) {
            messages.add(item.msg);
        }
        assertEquals(List.of("[INFO] a", "[DEBUG] b", "[VERBOSE] c", "[WARN] d", "[ERROR] e"), messages);
        // The message logged before setTag went out under the tag JinMu.
        assertEquals("[INFO] before", ShadowLog.getLogsForTag("JinMu").get(0).msg);
    }
}
