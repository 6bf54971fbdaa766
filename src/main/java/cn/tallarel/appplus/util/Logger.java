package cn.tallarel.appplus.util;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
    private static final String TAG = "AppPlus";

    /**
     * Logs one debug line made of the parts, joined as they are.
     */
    public static void d(String... parts) {
        Log.d(TAG, TextUtils.join("", parts));
    }
}
