/*
 * One batch action on an app, returning true on success.
 */
package cn.tallarel.appplus.applist;

import cn.tallarel.appplus.AppEntry;

public interface BatchRunnable {
    boolean run(AppEntry appEntry);
}
