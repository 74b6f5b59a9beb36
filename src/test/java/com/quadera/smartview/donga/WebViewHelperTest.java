/*
 * Plain JUnit tests of WebViewHelper's version comparison and refresh check, all on one helper
 * instance.
 */
package com.quadera.smartview.donga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.ParseException;

public class WebViewHelperTest {
    private final WebViewHelper helper = new WebViewHelper();

    @Test
    public void compareVersionsNamesTheFirstNewerPart() {
        // The result names the highest part in which the first version is greater, compared as
        // numbers: 1.10.0 against 1.9.9 gives "Miner" because 10 > 9.
        assertEquals("Major", helper.compareVersions("2.0.0", "1.9.9"));
        assertEquals("Miner", helper.compareVersions("1.10.0", "1.9.9"));
        assertEquals("Patch", helper.compareVersions("1.0.10", "1.0.9"));
        // A missing part counts as lower, so 1.0.1 beats 1.0 in its third part.
        assertEquals("Patch", helper.compareVersions("1.0.1", "1.0"));
    }

    @Test
    public void compareVersionsIsEmptyWhenNotNewerOrUnreadable() {
        assertEquals("", helper.compareVersions("1.0.0", "1.0.0"));
        assertEquals("", helper.compareVersions("1.2.0", "2.0.0"));
        assertEquals("", helper.compareVersions("1.0.0", "1.0.1"));
        assertEquals("", helper.compareVersions("", "1.0.0"));
        assertEquals("", helper.compareVersions(null, "1.0.0"));
        assertEquals("", helper.compareVersions("1.x.0", "1.0.0"));
    }

    @Test
    public void needsRefreshOnlyAfterTenMinutes() throws ParseException {
        // Stamps exactly ten minutes apart do not need a refresh; one second more does.
        assertFalse(helper.needsRefresh("2026-12-15 10:10:00", "2026-12-15 10:00:00"));
        assertTrue(helper.needsRefresh("2026-12-15 10:10:01", "2026-12-15 10:00:00"));
    }

    @Test(expected = ParseException.class)
    public void needsRefreshThrowsOnAnUnreadableStamp() throws ParseException {
        helper.needsRefresh(helper.getTimestamp(), "");
    }
}
