package cn.tallarel.appplus.applist.appfilter;

import cn.tallarel.appplus.AppEntry;

/**
 * Decides which apps a list page shows.
 */
public interface IAppFilter {
    boolean onFilter(AppEntry appEntry);
}
