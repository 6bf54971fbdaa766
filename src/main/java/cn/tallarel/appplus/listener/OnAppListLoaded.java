/*
 * Callbacks for one load of the app list, called in order: start, progress for each app, then the
 * finished list.
 */
package cn.tallarel.appplus.listener;

import cn.tallarel.appplus.AppEntry;
import cn.tallarel.appplus.applist.LoadProgress;

import java.util.List;

public interface OnAppListLoaded {
    void onStartLoad();

    void onProgress(LoadProgress progress);

    void onLoaded(List<AppEntry> entityList);
}
