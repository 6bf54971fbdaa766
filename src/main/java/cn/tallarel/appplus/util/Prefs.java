package cn.tallarel.appplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The app's settings: the folder extracted APKs are copied to.
 */
public class Prefs {
    private static final String KEY_EXTRACT_DEST_FOLDER = "extract_dest_folder";
    private static final Prefs INSTANCE = new Prefs();
    public static String DEFAULT_EXTRACT_DEST_FOLDER;
    private static SharedPreferences sPreferences;

    public static Prefs getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getExtractDestFolder() {
        return sPreferences.getString(KEY_EXTRACT_DEST_FOLDER, DEFAULT_EXTRACT_DEST_FOLDER);
    }

    /**
     * Makes the folder when it is missing and saves it. Returns false when it can't be made.
     */
    public static boolean setExtractDestFolder(String path) {
        File folder = new File(path);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        sPreferences.edit().putString(KEY_EXTRACT_DEST_FOLDER, path).apply();
        return true;
    }
}
