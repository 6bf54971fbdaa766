/*
 * Drives the app detail screen through MainActivity under Robolectric. Each test installs apps on
 * the simulated device, taps a row in a tab, and builds the detail activity from the Intent that
 * tap started. It then clicks buttons and menu items and checks labels, snackbars, the clipboard,
 * started intents and the tab counts of that same MainActivity. Freeze and convert report back
 * later, so those tests wait with await before asserting.
 */
package cn.tallarel.appplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.tallarel.appplus.appdetail.AppDetailActivity;
import cn.tallarel.appplus.appdetail.AppDetailViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppDetailActivityTest extends AppTestBase {
    private MainActivity main;
    private File betaApk;
    private File sysApk;

    @Before
    public void installApps() throws Exception {
        // Beta is an enabled user app with the aapt APK (size -1) and install time 1000. Sys is an
        // enabled system app with a 20-byte APK and install time 3000.
        betaApk = install("Beta", "com.example.beta", false, true, -1, 1000);
        sysApk = install("Sys", "com.example.sys", true, true, 20, 3000);
    }

    /** Taps a row of a tab, as a user opens the detail screen, and starts what the tap asked for. */
    private AppDetailActivity open(int page, int position) throws Exception {
        // MainActivity is started once per test and reused, so a second open taps rows of the same
        // activity, and its tabs show what earlier steps changed.
        if (main == null) {
            main = startMain();
        }
        row(main, page, position).itemView.performClick();
        // The tap only starts the detail screen through an Intent, so the test builds the activity
        // itself from that Intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
    }

    private static String text(AppDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheHeaderAndEveryValue() throws Exception {
        // Page 0, row 1 is Beta's row, as the assertions show.
        AppDetailActivity detail = open(0, 1);
        assertEquals("Beta", detail.getTitle().toString());
        assertEquals("com.example.beta", text(detail, R.id.packageName));
        // Built from versionCode 3 and versionName 1.0, which install sets for every app.
        assertEquals("Version: 3  1.0", text(detail, R.id.version));
        assertEquals(View.GONE, detail.findViewById(R.id.appExtraFlag).getVisibility());
        RecyclerView rows = detail.findViewById(R.id.infoRecyclerView);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            values.add(((AppDetailViewHolder) rows.findViewHolderForAdapterPosition(i)).itemValue.getText().toString());
        }
        // Expected order of values: name, package, APK path, version name, version code, size,
        // first install time, last update time, min SDK, target SDK. Last update is -1000 because
        // install stores minus the install time. SDK 14 and 28 come from the aapt APK's uses-sdk.
        assertEquals(Arrays.asList("Beta", "com.example.beta", betaApk.getPath(), "1.0", "3",
                AppPlus.formatFileSize(betaApk.length()), AppPlus.formatTime(1000), AppPlus.formatTime(-1000),
                "SDK 14", "SDK 28"), values);
        // The size row carries two decimals and a KB unit, for example 1536 bytes shows as 1.50
        // KB.
        assertTrue(values.get(5).matches("\\d+\\.\\d\\d KB"));
    }

    @Test
    public void tappingARowOffersToCopyItsValue() throws Exception {
        AppDetailActivity detail = open(0, 1);
        RecyclerView rows = detail.findViewById(R.id.infoRecyclerView);
        // Row 1 holds the package name, so that is the value expected on the clipboard after the
        // snackbar action.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("Copy this value?", snackbar(detail));
        detail.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ClipboardManager clipboard = detail.getSystemService(ClipboardManager.class);
        assertEquals("com.example.beta", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openInSettingsAndUninstallStartTheSystemScreensForThePackage() throws Exception {
        AppDetailActivity detail = open(0, 1);
        detail.findViewById(R.id.openInSettings).performClick();
        Intent settings = shadowOf(detail).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.beta", settings.getDataString());
        detail.findViewById(R.id.uninstall).performClick();
        Intent delete = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.beta", delete.getDataString());
    }

    @Test
    public void freezeThenUnfreezeFlipsTheFlagTheLabelAndTheFrozenTab() throws Exception {
        AppDetailActivity detail = open(0, 1);
        Button freeze = detail.findViewById(R.id.freeze);
        assertEquals("Freeze", freeze.getText().toString());
        // Each round gives the expected button label, the frozen tab label and the snackbar text:
        // the first round freezes and the second unfreezes.
        String[][] states = {{"Unfreeze", "Frozen(1)", "Beta has been frozen"},
                {"Freeze", "Frozen(0)", "Beta has been unfrozen"}};
        for (String[] state : states) {
            freeze.performClick();
            confirm();
            // The new label and snackbar appear only after the freeze result comes back, so the
            // check is polled instead of asserted at once.
            await(() -> state[0].equals(freeze.getText().toString()) && state[2].equals(snackbar(detail)));
            assertEquals(state[1], tabs(main).getTabAt(3).getText().toString());
            assertEquals(state[0].equals("Unfreeze"), detail.findViewById(R.id.appExtraFlag).isShown());
            // Runs the main looper five seconds ahead before the next round.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        // After freezing and unfreezing, the user tab still counts two apps.
        assertEquals("User(2)", tabs(main).getTabAt(0).getText().toString());
    }

    @Test
    public void aFreezeThatFailsSaysSoAndLeavesTheAppAsItWas() throws Exception {
        // Bad sorts before Beta by name, so row 1 of page 0 is now Bad rather than Beta; its
        // package name contains a space.
        install("Bad", "bad name", false, true, 0, 0);
        AppDetailActivity detail = open(0, 1);
        detail.findViewById(R.id.freeze).performClick();
        confirm();
        await(() -> "Bad can't be frozen".equals(snackbar(detail)));
        idle();
        assertEquals("Freeze", text(detail, R.id.freeze));
        assertFalse(detail.findViewById(R.id.appExtraFlag).isShown());
        assertEquals("Frozen(0)", tabs(main).getTabAt(3).getText().toString());
    }

    @Test
    public void convertMovesASystemAppToTheDataFolderAndFailsWithoutASystemFolder() throws Exception {
        // The data app folder points into the test's temporary folder, so the converted APK lands
        // at <package>-1/base.apk inside it.
        AppPlus.DATA_APP_FOLDER = tmp.newFolder("data").getPath();
        AppDetailActivity sys = open(2, 0);
        assertEquals("Convert to user app", text(sys, R.id.convertApp));
        sys.findViewById(R.id.convertApp).performClick();
        confirm();
        await(() -> "Convert to system app".equals(text(sys, R.id.convertApp)));
        assertTrue(new File(AppPlus.DATA_APP_FOLDER, "com.example.sys-1/base.apk").isFile());
        // The move deletes the system app's own folder, which install created just for it.
        assertFalse(sysApk.getParentFile().exists());

        // Beta is a user app, and with no system folder set its conversion fails, leaving its APK
        // in place.
        AppDetailActivity beta = open(0, 1);
        beta.findViewById(R.id.convertApp).performClick();
        confirm();
        await(() -> "Convert failed".equals(snackbar(beta)));
        assertEquals("Convert to system app", text(beta, R.id.convertApp));
        assertTrue(betaApk.isFile());
    }

    @Test
    public void openInAppMarketStartsAMarketIntentOrSaysNoMarketIsInstalled() throws Exception {
        AppDetailActivity detail = open(0, 1);
        shadowOf(detail).clickMenuItem(R.id.action_open_in_app_market);
        assertEquals("market://details?id=com.example.beta", shadowOf(detail).getNextStartedActivity().getDataString());
        // From here on, Robolectric rejects started Intents that no activity resolves, so the
        // market Intent fails and the app shows its snackbar instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(detail).clickMenuItem(R.id.action_open_in_app_market);
        idle();
        assertEquals("No app market installed", snackbar(detail));
    }

    @Test
    public void runAppStartsItsLaunchIntentOrGivesTheReasonItCant() throws Exception {
        ComponentName launcher = new ComponentName("com.example.beta", "com.example.beta.Main");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Gives Beta a MAIN/LAUNCHER activity so it has a launch Intent. Sys gets none, so running
        // it fails with a reason.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        AppDetailActivity beta = open(0, 1);
        shadowOf(beta).clickMenuItem(R.id.action_run_app);
        assertEquals(launcher, shadowOf(beta).getNextStartedActivity().getComponent());

        AppDetailActivity sys = open(2, 0);
        shadowOf(sys).clickMenuItem(R.id.action_run_app);
        idle();
        assertTrue(snackbar(sys).startsWith("Can't run the app:"));
    }
}
