/*
 * Filter that accepts only entries whose system flag came from FLAG_SYSTEM.
 */
package cn.tallarel.appplus.applist.appfilter;

import cn.tallarel.appplus.AppEntry;

public class SystemFilter implements IAppFilter {
    @Override
    public boolean onFilter(AppEntry appEntry) {
        return appEntry.isSystem();
    }
}
