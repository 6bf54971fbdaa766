/*
 * Base class that starts the app as a user would, with apps installed on the simulated device,
 * MainActivity launched, and the main looper run until background work has come back. Before each
 * test it resets AppPlus's static state and sends AsyncTasks to a single-thread executor owned by
 * the test. After each test it drains that executor. Helpers install apps, wait for conditions,
 * and read tabs, rows, dialogs and snackbars.
 */
package cn.tallarel.appplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import cn.tallarel.appplus.applist.AppListFragment;
import cn.tallarel.appplus.applist.AppListViewHolder;
import cn.tallarel.appplus.applist.AppSorterFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a user would: apps installed on the simulated device, MainActivity launched,
 * and the main looper run until the work that the app does on other threads has come back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public abstract class AppTestBase {
    /** The app's own resource APK, made by aapt from a manifest with uses-sdk. */
    static final File AAPT_APK = new File("target/resources.ap_");

    /**
     * Holds each app's APK folder and is deleted after every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One thread, so the app's background tasks run one at a time, in the order they were started.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void resetApp() {
        // The app's AsyncTasks run on a thread of this test's, so none outlives it.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // AppPlus keeps its app list, listeners, sort flag and sorter in static fields that
        // survive between tests in the same JVM, so each is reset here.
        AppPlus.APPS.clear();
        AppPlus.onAppStatChangeListeners.clear();
        AppPlus.doReverseSort = false;
        AppPlus.APP_SORTER = AppSorterFactory.sortBy(AppSorterFactory.SortType.NAME);
        // Sets the static selectedPage of the nested DoubleTab class back to 0.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                MainActivity.class.getName() + "$DoubleTab"), "selectedPage", 0);
    }

    @After
    public void finishBackgroundWork() throws Exception {
        // Stops new tasks, waits up to ten seconds for started ones, then runs what they posted to
        // the main looper.
        background.shutdown();
        background.awaitTermination(10, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Installs an app whose APK, in a folder of its own, is the aapt-made APK or, with a size, a
     * file of that many bytes.
     */
    File install(String name, String packageName, boolean system, boolean enabled, int size, long time)
            throws Exception {
        // Each package gets its own folder, so moving an APK can remove the whole folder.
        // TemporaryFolder.newFolder fails if the same package is installed twice in one test.
        File apk = new File(tmp.newFolder(packageName), "base.apk");
        // A negative size copies the aapt APK, which has a real manifest; any other size writes
        // that many zero bytes.
        if (size < 0) {
            Files.copy(AAPT_APK.toPath(), apk.toPath());
        } else {
            Files.write(apk.toPath(), new byte[size]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.versionCode = 3;
        info.firstInstallTime = time;
        // Minus the install time, for example 1000 becomes -1000, so last-update order runs
        // opposite to install order.
        info.lastUpdateTime = -time;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is the plain name, so loading it gives exactly the string passed in.
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.enabled = enabled;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }

    /** Runs the main looper until the condition holds, while other threads finish their work. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of idling and a 10 ms sleep, about ten seconds; the final assertion
        // checks the condition one last time.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    static MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loading is done once all four tab titles show a count in brackets.
        await(() -> {
            for (int i = 0; i < 4; i++) {
                if (!tabs(main).getTabAt(i).getText().toString().contains("(")) {
                    return false;
                }
            }
            return true;
        });
        idle();
        // Leaves out the storage permission request, so the next started activity is the app's.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    static TabLayout tabs(Activity main) {
        return main.findViewById(R.id.tabLayout);
    }

    static AppListFragment page(MainActivity main, int position) {
        // The fragment manager's list is assumed to hold the pages in page order.
        return (AppListFragment) main.getSupportFragmentManager().getFragments().get(position);
    }

    static AppListViewHolder row(MainActivity main, int page, int position) {
        // Idles first so the list has laid out its rows. Rows that are not laid out have no view
        // holder, which the tall h1200dp screen helps avoid.
        idle();
        RecyclerView list = page(main, page).getRecyclerView();
        return (AppListViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** The names, packages and flags of the rows that a page shows. */
    static String rows(MainActivity main, int page) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < page(main, page).getRecyclerView().getAdapter().getItemCount(); i++) {
            AppListViewHolder row = row(main, page, i);
            // Each row reads as name|package, then |flag if the flag is visible, then a semicolon.
            rows.append(row.appName.getText()).append('|').append(row.packageName.getText());
            if (row.appExtraFlag.getVisibility() == android.view.View.VISIBLE) {
                rows.append('|').append(row.appExtraFlag.getText());
            }
            rows.append(';');
        }
        return rows.toString();
    }

    static boolean menu(Activity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Runs the toolbar menu item with this id as if it were chosen, and returns whether it was
        // handled.
        return toolbar.getMenu().performIdentifierAction(id, 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recent dialog, which must be an AlertDialog.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String message(Dialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        // Null when the dialog has no message view.
        return text == null ? null : text.getText().toString();
    }

    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is shown in the activity.
        return text == null ? null : text.getText().toString();
    }
}
