/*
 * Builds comparators for AppEntry by name, APK size, install time or last update time. Each
 * returns 0 for equal keys and otherwise 1 or -1, with the sign flipped while
 * AppPlus.doReverseSort is true. The flag is read on every comparison, so an existing comparator
 * follows later changes to it.
 */
package cn.tallarel.appplus.applist;

import cn.tallarel.appplus.AppEntry;
import cn.tallarel.appplus.AppPlus;

import java.util.Comparator;

public class AppSorterFactory {

    private static int BIGGER = 1;

    private static int LITTLE = -1;
    /**
     * The reverse values swap the signs: sizes 10 and 20 compare as -1 normally and as 1 when
     * reversed.
     */
    private static int REVERSE_BIGGER = LITTLE;
    private static int REVERSE_LITTLE = BIGGER;
    private static int getBigger() {
        return AppPlus.doReverseSort ? REVERSE_BIGGER : BIGGER;
    }

    private static int getLittle() {
        return AppPlus.doReverseSort ? REVERSE_LITTLE : LITTLE;
    }

    /**
     * Each SortType maps to a new comparator; a null sortType makes the switch throw
     * NullPointerException.
     */
    public static Comparator<AppEntry> sortBy(SortType sortType) {
        Comparator<AppEntry> appSorter = null;
        switch (sortType) {
            case NAME:
                appSorter = new NameSorter();
                break;
            case APK_SIZE:
                appSorter = new ApkSizeSorter();
                break;
            case INSTALLED_DATE:
                appSorter = new InstalledDateSorter();
                break;
            case LAST_UPDATE_DATE:
                appSorter = new LastUpdatedDateSorter();
                break;
        }
        return appSorter;
    }

    public enum SortType {
        NAME,
        APK_SIZE,
        INSTALLED_DATE,
        LAST_UPDATE_DATE;
    }

    /**
     * Compares the longs directly instead of subtracting them, so large time differences cannot
     * overflow the int result.
     */
    private static int compareTime(long t1, long t2) {
        return t1 == t2 ? 0 : t1 > t2 ? getBigger() : getLittle();
    }

    public static class NameSorter implements Comparator<AppEntry> {

        @Override
        public int compare(AppEntry app1, AppEntry app2) {
            // The comparison ignores case, so names that differ only in case compare as equal.
            int result = app1.getAppName().compareToIgnoreCase(app2.getAppName());
            return result == 0 ? 0 : result > 0 ? getBigger() : getLittle();
        }
    }

    public static class ApkSizeSorter implements Comparator<AppEntry> {
        @Override
        public int compare(AppEntry app1, AppEntry app2) {
            return app1.getApkSize() == app2.getApkSize() ? 0 : app1.getApkSize() > app2.getApkSize() ? getBigger() : getLittle();
        }
    }

    public static class InstalledDateSorter implements Comparator<AppEntry> {
        @Override
        public int compare(AppEntry app1, AppEntry app2) {
            return compareTime(app1.getFirstInstallTime(), app2.getFirstInstallTime());
        }
    }

    public static class LastUpdatedDateSorter implements Comparator<AppEntry> {
        @Override
        public int compare(AppEntry app1, AppEntry app2) {
            return compareTime(app1.getLastUpdateTime(), app2.getLastUpdateTime());
        }
    }
}
