/*
 * Loads the installed apps as an AsyncTask. The listener's onStartLoad runs on the main thread
 * before the work starts. doInBackground then turns each PackageInfo into an AppEntry off that
 * thread, and each publishProgress reaches the listener's onProgress back on the main thread.
 * Finally, onPostExecute hands the sorted list to onLoaded. The PackageManager is taken from the
 * Context once, in the constructor.
 */
package cn.tallarel.appplus.applist;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import cn.tallarel.appplus.AppEntry;
import cn.tallarel.appplus.AppPlus;
import cn.tallarel.appplus.listener.OnAppListLoaded;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads every installed package off the main thread, reporting progress after each one, and hands
 * the list, sorted by AppPlus.APP_SORTER, to the listener.
 */
public class LoadInstalledApps extends AsyncTask<Void, LoadProgress, List<AppEntry>> {
    private PackageManager mPackageManager;
    private OnAppListLoaded mListener;

    public LoadInstalledApps(Context context, OnAppListLoaded listener) {
        mPackageManager = context.getPackageManager();
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mListener.onStartLoad();
    }

    @Override
    protected List<AppEntry> doInBackground(Void... voids) {
        // Frozen apps are disabled ones, so those are asked for too.
        List<PackageInfo> packages = mPackageManager.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);
        List<AppEntry> apps = new ArrayList<>();
        for (PackageInfo packageInfo : packages) {
            ApplicationInfo info = packageInfo.applicationInfo;
            // The APK file gives both the byte size and the file that AppPlus reads the min and
            // target SDK versions from.
            File apk = new File(info.sourceDir);
            AppEntry app = new AppEntry(info.loadLabel(mPackageManager).toString(), packageInfo.packageName,
                    info.sourceDir, packageInfo.versionName, packageInfo.versionCode,
                    AppPlus.drawableToBitmap(info.loadIcon(mPackageManager)), apk.length(),
                    packageInfo.firstInstallTime, packageInfo.lastUpdateTime,
                    AppPlus.getMinSdkVersion(apk), AppPlus.getTargetSdkVersion(apk));
            // System is a bit test on the application flags; frozen is simply the inverse of
            // enabled.
            app.setSystem((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            app.setFrozen(!info.enabled);
            apps.add(app);
            // Counts the entries made so far against the package total, so the fourth of ten
            // packages reports 4 of 10 and the last one reports 10 of 10.
            publishProgress(new LoadProgress(apps.size(), packages.size()));
        }
        // The static AppPlus.APP_SORTER is read only here, after all entries exist, so whichever
        // sorter is set at that moment decides the order.
        Collections.sort(apps, AppPlus.APP_SORTER);
        return apps;
    }

    @Override
    protected void onProgressUpdate(LoadProgress... values) {
        // Each publishProgress call above passes exactly one LoadProgress, so the first value is
        // the only one.
        mListener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(List<AppEntry> apps) {
        mListener.onLoaded(apps);
    }
}
