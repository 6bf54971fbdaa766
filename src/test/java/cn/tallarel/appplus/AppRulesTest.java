/*
 * Checks the app's pure rules without any UI. Each SortType orders three entries by its own key,
 * and the reverse flag flips that order. File sizes are formatted with a unit and two decimals,
 * and times as date plus clock.
 */
package cn.tallarel.appplus;

import static org.junit.Assert.assertEquals;

import cn.tallarel.appplus.applist.AppSorterFactory;
import cn.tallarel.appplus.applist.AppSorterFactory.SortType;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class AppRulesTest {
    private static AppEntry app(String name, long size, long time) {
        // The last update time is the negative of the install time, so ordering by last update is
        // the reverse of ordering by install date.
        return new AppEntry(name, "com.example." + name, "/data/app/" + name, "1", 1, null, size, time, -time, 1, 1);
    }

    @After
    public void sortForward() {
        // doReverseSort is static and outlives the test, so it is put back to forward order
        // afterwards.
        AppPlus.doReverseSort = false;
    }

    @Test
    public void eachSorterOrdersByItsKeyAndReverseFlipsTheOrder() {
        AppEntry a = app("alpha", 30, 2);
        AppEntry b = app("Beta", 10, 3);
        AppEntry c = app("gamma", 20, 1);
        // Expected orders, traced from the keys. Names alpha, Beta, gamma give a, b, c, so case is
        // ignored, since a plain comparison would put Beta first. Sizes 10, 20, 30 give b, c, a.
        // Install times 1, 2, 3 give c, a, b. Update times -3, -2, -1 give b, a, c.
        Object[][] orders = {{SortType.NAME, a, b, c}, {SortType.APK_SIZE, b, c, a},
                {SortType.INSTALLED_DATE, c, a, b}, {SortType.LAST_UPDATE_DATE, b, a, c}};
        for (Object[] order : orders) {
            // Each sorter starts again from the same unsorted order c, b, a.
            List<AppEntry> apps = new ArrayList<>(Arrays.asList(c, b, a));
            AppPlus.doReverseSort = false;
            apps.sort(AppSorterFactory.sortBy((SortType) order[0]));
            assertEquals(Arrays.asList(order[1], order[2], order[3]), apps);
            AppPlus.doReverseSort = true;
            apps.sort(AppSorterFactory.sortBy((SortType) order[0]));
            assertEquals(Arrays.asList(order[3], order[2], order[1]), apps);
        }
    }

    @Test
    public void fileSizesTakeTheirUnitWithTwoDecimalsUpToGigabytes() {
        // 1023 stays in bytes. 1536 is 1.5 KB, 2<<20 is 2 MB, and 13<<28 is 13 × 256 MB = 3.25 GB.
        // 1<<40 is past GB and formats as an empty string.
        assertEquals("1023 bytes", AppPlus.formatFileSize(1023));
        assertEquals("1.50 KB", AppPlus.formatFileSize(1536));
        assertEquals("2.00 MB", AppPlus.formatFileSize(2L << 20));
        assertEquals("3.25 GB", AppPlus.formatFileSize(13L << 28));
        assertEquals("", AppPlus.formatFileSize(1L << 40));
    }

    @Test
    public void timesShowTheDateAndTheClock() {
        TimeZone zone = TimeZone.getDefault();
        // In UTC, 10^12 ms formats to a fixed text; the finally block restores the default zone
        // for the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("2001-09-09 01:46:40", AppPlus.formatTime(1000000000000L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
