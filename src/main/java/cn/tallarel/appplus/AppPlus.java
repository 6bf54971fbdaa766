/*
 * Static helpers behind the app manager's actions: freezing, unfreezing, uninstalling, extracting
 * and moving apps by running shell commands through ShellUtils and judging success by exit code 0,
 * plus formatting, clipboard, bitmap and manifest-reading utilities. APPS, APP_SORTER and
 * doReverseSort are shared state that MainActivity resets before asking every registered
 * OnAppStatChangeListener to reload. Operations that change an app (switchAppStat, convertApp)
 * update the AppEntry's flags only after the shell step reports success, then show the outcome in
 * a Snackbar.
 */
package cn.tallarel.appplus;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.view.View;

import cn.tallarel.appplus.applist.AppSorterFactory;
import cn.tallarel.appplus.listener.OnAppStatChangeListener;
import cn.tallarel.appplus.util.Logger;
import cn.tallarel.appplus.util.ShellUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppPlus {
    /**
     * Shared app list; MainActivity clears it before each reloadAllApps call so listeners rebuild
     * it under the current sorter.
     */
    public static final List<AppEntry> APPS = new ArrayList<>();
    public static Comparator<AppEntry> APP_SORTER = AppSorterFactory.sortBy(AppSorterFactory.SortType.NAME);
    public static final String SYSTEM_APP_FOLDER = "/system/priv-app";
    /**
     * MainActivity adds its list fragments here in onCreate and clears the list in onDestroy, so
     * these loops reach only the current activity's fragments.
     */
    public static List<OnAppStatChangeListener> onAppStatChangeListeners = new ArrayList<>();
    public static String DATA_APP_FOLDER = "/data/app";
    public static boolean doReverseSort = false;

    public static void notifyAppStatChanged(AppEntry app) {
        for (OnAppStatChangeListener listener : onAppStatChangeListeners) {
            listener.onChanged(app);
        }
    }

    public static void reloadAllApps() {
        for (OnAppStatChangeListener listener : onAppStatChangeListeners) {
            listener.reloadAllApps();
        }
    }



    /**
     * 复制文本到剪贴板
     */
    public static void putTextIntoClip(Context context, final String text) {
        // 得到剪贴板管理器
        ClipboardManager clipboardManager = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is used as both the clip label and its content; when no clipboard service is
        // returned, nothing is copied.
        ClipData clipData = ClipData.newPlainText(text, text);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clipData);
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // 取 drawable 的长宽
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();

            // Drawables with no intrinsic size report zero or a negative value (for example w =
            // -1, h = 48), which createBitmap would reject, so both fall back to a 1x1 bitmap.
            if (w <= 0 || h <= 0) {
                w = h = 1;
            }
            // 建立对应 bitmap
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // 建立对应 bitmap 的画布
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the canvas, otherwise the drawable draws at its old bounds and may
            // leave the bitmap empty or cropped.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            // 把 drawable 内容画到画布中
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public static void switchAppStat(View parent, final AppEntry app) {
        // The frozen flag is flipped only when the pm command exits with 0; on failure the
        // indefinite Snackbar stays until dismissed and the entry keeps its old state.
        if (app.isFrozen()) {
            if (unFreezeApp(app)) {
                Snackbar.make(parent,
                        app.getAppName() + parent.getContext().getString(R.string.app_has_been_unfrozen), Snackbar.LENGTH_SHORT).show();
                app.setFrozen(false);
            } else {
                Snackbar.make(parent,
                        app.getAppName() + parent.getContext().getString(R.string.app_cannot_be_unfrozen), Snackbar.LENGTH_INDEFINITE).show();
            }
        } else {
            if (AppPlus.freezeApp(app)) {
                Snackbar.make(parent,
                        app.getAppName() + parent.getContext().getString(R.string.app_has_been_frozen), Snackbar.LENGTH_SHORT).show();
                app.setFrozen(true);
            } else {
                Snackbar.make(parent,
                        app.getAppName() + parent.getContext().getString(R.string.app_cannot_be_frozen), Snackbar.LENGTH_INDEFINITE).show();
            }
        }
    }

    public static void convertApp(View view, AppEntry app) {
        // The whole APK directory is moved, not just the file. Example for package com.x: a system
        // app goes to /data/app/com.x-1, a user app goes to /system/priv-app/com.x.
        String oldApkPlacement = new File(app.getApkPlacement()).getParent();
        String targetApkPlacement = DATA_APP_FOLDER + "/" + app.getPackageName() + "-1";

        if (!app.isSystem()) {
            targetApkPlacement = SYSTEM_APP_FOLDER + "/" + app.getPackageName();
        }

        Logger.d("oldApkPlacement=", oldApkPlacement, " targetApkPlacement=", targetApkPlacement);
        boolean convertSuccessful = changePlacement(oldApkPlacement, targetApkPlacement, app.getPackageName());
        if (convertSuccessful) {
            // The system flag and the APK path change only after the move succeeded, so a failed
            // move leaves the entry as it was.
            app.setSystem(!app.isSystem());
            // This reads the old APK path before it is replaced, keeping only its file name: a
            // base.apk moved to /system/priv-app/com.x becomes /system/priv-app/com.x/base.apk.
            app.setApkPlacement(targetApkPlacement + "/" + new File(app.getApkPlacement()).getName());
            Snackbar.make(view, R.string.convert_successful, Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar.make(view, R.string.convert_failed, Snackbar.LENGTH_SHORT).show();
        }
    }

    private static boolean changePlacement(String oldApkPlacement, String targetApkPlacement, String packagename) {
        List<String> command = new ArrayList<>();
        // Both option orders are tried for remounting /system, and they come before set -e so a
        // failing mount does not abort the script; from set -e on, any failing step stops it and
        // yields a non-zero exit code.
        command.add("mount -o remount,rw /system");
        command.add("mount -o rw,remount /system");
        command.add("set -e");
        command.add("am force-stop " + shellQuote(packagename));
        command.add(String.format(Locale.US, "cp -rf %s %s", shellQuote(oldApkPlacement), shellQuote(targetApkPlacement)));
        command.add("rm -r " + shellQuote(oldApkPlacement));
        command.add("chmod 755 " + shellQuote(targetApkPlacement));
        command.add("chmod -R 644 " + shellQuote(targetApkPlacement) + "/*");
        return ShellUtils.exec(command, null, true) == 0;
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen), so a'b becomes 'a'\''b' and reaches the command as one literal word.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long fileLength) {
        // Two decimals are always printed: 1536 bytes gives 1536 / 1024 = 1.5, shown as "1.50 KB".
        DecimalFormat df = new DecimalFormat("####.00");
        String filesize = "";
        if (fileLength < 1024) {
            filesize = fileLength + " bytes";
        } else if (fileLength < 1024 * 1024) {
            float temp = (float) (fileLength) / 1024;
            filesize = df.format(temp) + " KB";
        } else if (fileLength < 1024 * 1024 * 1024) {
            float temp = (float) (fileLength) / 1024 / 1024;
            filesize = df.format(temp) + " MB";
        } else if (fileLength < 1024L * 1024 * 1024 * 1024) {
            float temp = (float) (fileLength) / 1024 / 1024 / 1024;
            filesize = df.format(temp) + " GB";
        }
        return filesize;
    }

    /**
     * 格式化日期
     */
    public static String formatTime(long timestamp) {
        // Formats in the device's default locale and time zone; timestamp is milliseconds since
        // the epoch.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(timestamp);
        return formatter.format(date);
    }

    /**
     * 获取最小可运行的SDK版本
     */
    public static int getMinSdkVersion(File file) {
        try {
            // 获取到AssetManager 类，并创建对象
            Class<?> assetManagerClz = Class.forName("android.content.res.AssetManager");
            // The AssetManager constructor and addAssetPath are not public API, so both are
            // reached by reflection; the returned cookie identifies the added APK for
            // openXmlResourceParser.
            AssetManager assetManager = (AssetManager) assetManagerClz.newInstance();
            // 通过addAssetPath方法加载apk
            Method addAssetPathMethod = assetManager.getClass().getMethod("addAssetPath", String.class);
            int cookie = (Integer) addAssetPathMethod
                    .invoke(assetManager, file.getAbsolutePath());
            XmlResourceParser xmlParser = assetManager
                    .openXmlResourceParser(cookie, "AndroidManifest.xml");
            try {
                while (xmlParser.next() != XmlResourceParser.END_DOCUMENT) {
                    if (xmlParser.getEventType() == XmlResourceParser.START_TAG) {
                        // The compiled manifest is scanned tag by tag; attributes are matched by
                        // resource id rather than by name, and the first uses-sdk attribute with
                        // that id is returned.
                        if (xmlParser.getName().equals("uses-sdk")) {
                            for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                if (xmlParser.getAttributeNameResource(i) == android.R.attr.minSdkVersion) {
                                    return xmlParser.getAttributeIntValue(i, -1);
                                }
                            }
                        }
                    }
                }
            } finally {
                xmlParser.close();
                assetManager.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 means the attribute was not found or any step above threw.
        return -1;
    }

    /**
     * Same manifest scan as getMinSdkVersion, matching targetSdkVersion instead, and returning -1
     * when it is absent or reading fails.
     */
    public static int getTargetSdkVersion(File file) {
        try {
            // 获取到AssetManager 类，并创建对象
            Class<?> assetManagerClz = Class.forName("android.content.res.AssetManager");
            AssetManager assetManager = (AssetManager) assetManagerClz.newInstance();
            // 通过addAssetPath方法加载apk
            Method addAssetPathMethod = assetManager.getClass().getMethod("addAssetPath", String.class);
            int cookie = (Integer) addAssetPathMethod
                    .invoke(assetManager, file.getAbsolutePath());
            XmlResourceParser xmlParser = assetManager
                    .openXmlResourceParser(cookie, "AndroidManifest.xml");
            try {
                while (xmlParser.next() != XmlResourceParser.END_DOCUMENT) {
                    if (xmlParser.getEventType() == XmlResourceParser.START_TAG) {
                        if (xmlParser.getName().equals("uses-sdk")) {
                            for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                if (xmlParser.getAttributeNameResource(i) == android.R.attr.targetSdkVersion) {
                                    return xmlParser.getAttributeIntValue(i, -1);
                                }
                            }
                        }
                    }
                }
            } finally {
                xmlParser.close();
                assetManager.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static boolean freezeApp(final AppEntry app) {
        int exitValue = ShellUtils.execWithRoot("pm disable " + shellQuote(app.getPackageName()));
        return exitValue == 0;
    }

    public static boolean unFreezeApp(final AppEntry app) {
        int exitValue = ShellUtils.execWithRoot("pm enable " + shellQuote(app.getPackageName()));
        return exitValue == 0;
    }

    public static boolean extractApp(final AppEntry app, String destFolder) {
        File src = new File(app.getApkPlacement());
        // Example: package com.x, versionName 1.2, versionCode 12 gives com.x_1.2_12.apk; cp -f
        // overwrites an existing file of that name.
        String newFileName = app.getPackageName() + "_"
                + app.getVersionName() + "_"
                + app.getVersionCode() + ".apk";
        File dest = new File(destFolder, newFileName);
        int exitValue = ShellUtils.exec(String.format("cp -f %s %s", shellQuote(src.getPath()), shellQuote(dest.getPath())), false);
        return exitValue == 0;
    }

    /**
     * Force-stops the app, clears its data, then deletes the APK's parent directory from the
     * remounted system partition; set -e makes the exit code non-zero if any of those steps fails.
     */
    private static boolean uninstallSystemApp(final AppEntry app) {
        List<String> commands = new ArrayList<>();
        commands.add("mount -o remount,rw /system");
        commands.add("mount -o rw,remount /system");
        commands.add("set -e");
        commands.add("am force-stop " + shellQuote(app.getPackageName()));
        commands.add("pm clear " + shellQuote(app.getPackageName()));
        commands.add("rm -r " + shellQuote(new File(app.getApkPlacement()).getParent()));
        return ShellUtils.exec(commands, null, true) == 0;
    }

    /**
     * System apps are removed by deleting their directory; other apps go through pm uninstall.
     * True only when the chosen command exits with 0.
     */
    public static boolean uninstallApp(final AppEntry app) {
        if (app.isSystem()) {
            return uninstallSystemApp(app);
        } else {
            int uninstallResult = ShellUtils.execWithRoot("pm uninstall " + shellQuote(app.getPackageName()));
            return uninstallResult == 0;
        }
    }

}
