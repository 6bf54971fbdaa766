/*
 * Holds the facts about one installed app and carries them across a Parcel. The main constructor
 * takes everything but the system and frozen flags, which callers set afterwards through their
 * setters. The Parcel constructor rebuilds an entry by reading back, in the same order, what
 * writeToParcel wrote. Of the constructor's values, only the APK path can be changed later.
 */
package cn.tallarel.appplus;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One installed app. It is Parcelable so the list can hand it to AppDetailActivity in an Intent.
 */
public class AppEntry implements Parcelable {
    private String appName;
    private String packageName;
    /**
     * Path of the APK file. LoadInstalledApps passes the application's sourceDir here, and
     * setApkPlacement can replace it later.
     */
    private String apkPlacement;
    private String versionName;
    private int versionCode;
    /**
     * May be null, as AppRulesTest builds entries without an icon; it is parcelled along with the
     * other fields.
     */
    private Bitmap icon;
    /**
     * Size in bytes of the APK file, as File.length reports it.
     */
    private long apkSize;
    private long firstInstallTime;
    private long lastUpdateTime;
    private int minSdkVersion;
    private int targetSdkVersion;
    /**
     * Not set by either constructor argument list: false until setSystem is called, which
     * LoadInstalledApps does from the FLAG_SYSTEM bit.
     */
    private boolean system;
    private boolean frozen;

    public AppEntry(String appName, String packageName, String apkPlacement, String versionName, int versionCode,
                    Bitmap icon, long apkSize, long firstInstallTime, long lastUpdateTime, int minSdkVersion,
                    int targetSdkVersion) {
        this.appName = appName;
        this.packageName = packageName;
        this.apkPlacement = apkPlacement;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.icon = icon;
        this.apkSize = apkSize;
        this.firstInstallTime = firstInstallTime;
        this.lastUpdateTime = lastUpdateTime;
        this.minSdkVersion = minSdkVersion;
        this.targetSdkVersion = targetSdkVersion;
    }

    protected AppEntry(Parcel in) {
        // Java evaluates these arguments left to right, so the reads follow writeToParcel's order
        // field by field. Reordering either side shifts every later value into the wrong field,
        // for example a long read where an int was written.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
                (Bitmap) in.readParcelable(Bitmap.class.getClassLoader()), in.readLong(), in.readLong(),
                in.readLong(), in.readInt(), in.readInt());
        // The two flags come last, one byte each: true is written as 1 and false as 0, and any
        // non-zero byte reads back as true.
        system = in.readByte() != 0;
        frozen = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appName);
        dest.writeString(packageName);
        dest.writeString(apkPlacement);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeParcelable(icon, flags);
        dest.writeLong(apkSize);
        dest.writeLong(firstInstallTime);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(minSdkVersion);
        dest.writeInt(targetSdkVersion);
        dest.writeByte((byte) (system ? 1 : 0));
        dest.writeByte((byte) (frozen ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by its name, CREATOR, when it rebuilds an AppEntry from a Parcel,
     * for example one taken out of an Intent extra.
     */
    public static final Creator<AppEntry> CREATOR = new Creator<AppEntry>() {
        @Override
        public AppEntry createFromParcel(Parcel in) {
            return new AppEntry(in);
        }

        @Override
        public AppEntry[] newArray(int size) {
            return new AppEntry[size];
        }
    };

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApkPlacement() {
        return apkPlacement;
    }

    public void setApkPlacement(String apkPlacement) {
        this.apkPlacement = apkPlacement;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public long getApkSize() {
        return apkSize;
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }
}
