/*
 * Callbacks for a change to one app entry, or for reloading every app.
 */
package cn.tallarel.appplus.listener;

import cn.tallarel.appplus.AppEntry;

public interface OnAppStatChangeListener {
    void onChanged(AppEntry appEntry);

    void reloadAllApps();
}
