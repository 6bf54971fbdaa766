/*
 * Robolectric tests drive MainActivity through its tabs, search, sort menu, swipe refresh,
 * multi-select, batch actions, and the settings and donate dialogs. Each test starts from three
 * installed packages plus the app itself and launches the activity through the base class's
 * helpers. Results are read back as row strings, tab titles, the window title, snackbars and
 * dialogs. Work the activity hands to other threads or posts to the main looper is waited on with
 * await or idle before asserting.
 */
package cn.tallarel.appplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.tallarel.appplus.applist.AppListAdapter;
import cn.tallarel.appplus.applist.AppListViewHolder;
import cn.tallarel.appplus.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTestBase {
    /**
     * Every app in the All tab, sorted by name, each written as name|package, plus |FROZEN for a
     * frozen app, and a semicolon. The name sort ignores case: alpha comes before AppPlus because
     * l sorts before p, while a case-sensitive order would put the capitalised names first.
     */
    private static final String ALL = "alpha|com.example.alpha|FROZEN;AppPlus|cn.tallarel.appplus;"
            + "Beta|com.example.beta;Sys|com.example.sys;";
    /**
     * Kept so batch tests can compare a copy's length and check which files survive.
     */
    private File betaApk;
    private File sysApk;

    @Before
    public void installApps() throws Exception {
        // Installed out of name order, so the alphabetical rows asserted below come from the app's
        // sorting, not from install order. Only Sys lands in the System tab, and only alpha in the
        // Frozen tab.
        betaApk = install("Beta", "com.example.beta", false, true, -1, 1000);
        install("alpha", "com.example.alpha", false, false, 10, 2000);
        sysApk = install("Sys", "com.example.sys", true, true, 20, 3000);
    }

    /**
     * Reads the message of the first shown ProgressDialog through its private mMessageView field.
     * get throws NoSuchElementException when no progress dialog was shown, which fails the test.
     */
    private static String progressMessage() {
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog).findFirst().get();
        return ReflectionHelpers.<TextView>getField(progress, "mMessageView").getText().toString();
    }

    @Test
    public void browseListsEachTabThroughItsFilterWithItsCount() throws Exception {
        MainActivity main = startMain();
        // The User tab counts alpha, AppPlus and Beta, and Sys appears only in System. All
        // therefore counts 3 + 1 = 4.
        String[] titles = {"User(3)", "All(4)", "System(1)", "Frozen(1)"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs(main).getTabAt(i).getText().toString());
        }
        assertEquals("alpha|com.example.alpha|FROZEN;AppPlus|cn.tallarel.appplus;Beta|com.example.beta;", rows(main, 0));
        assertEquals(ALL, rows(main, 1));
        assertEquals("Sys|com.example.sys;", rows(main, 2));
        assertEquals("alpha|com.example.alpha|FROZEN;", rows(main, 3));
        AppListViewHolder beta = row(main, 0, 2);
        assertNotNull(beta.appIcon.getDrawable());
        assertEquals(betaApk.getPath(), beta.apkPlacement.getText().toString());
        assertEquals("Version: 1.0 (3)", beta.version.getText().toString());
        // 4/4 means the loader went through every installed package, the app itself included.
        TextView progress = page(main, 0).getView().findViewById(R.id.progressMessage);
        assertEquals("Loading app list(4/4)", progress.getText().toString());
    }

    @Test
    public void searchFiltersEveryTabByNameOrPackageAndColoursTheMatch() throws Exception {
        MainActivity main = startMain();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // On a device the filter's worker thread runs performFiltering (here the shadow runs it in
        // place): the rows shown stay until the result is handed over on the main thread.
        AppListAdapter all = (AppListAdapter) page(main, 1).getRecyclerView().getAdapter();
        ReflectionHelpers.callInstanceMethod(all.getFilter(), "performFiltering",
                ClassParameter.from(CharSequence.class, "BET"));
        // Computing the filter alone leaves all four rows in place; only publishing the result
        // changes the adapter.
        assertEquals(4, all.getItemCount());
        search.setQuery("BET", false);
        // The uppercase query still matches Beta, and the System tab empties too, since the query
        // applies to every page.
        await(() -> rows(main, 1).equals("Beta|com.example.beta;") && rows(main, 2).isEmpty());
        Spanned name = (Spanned) row(main, 1, 0).appName.getText();
        // The accent span covers characters 0 to 3, the matched Bet, taken from the name as
        // displayed rather than from the query's case.
        ForegroundColorSpan span = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(main.getResources().getColor(R.color.colorAccent), span.getForegroundColor());
        assertEquals(0, name.getSpanStart(span));
        assertEquals(3, name.getSpanEnd(span));
        // A package fragment matches as well, and the User tab is then left with no rows.
        search.setQuery("example.sys", false);
        await(() -> rows(main, 1).equals("Sys|com.example.sys;") && rows(main, 0).isEmpty());
        search.setQuery("", false);
        await(() -> rows(main, 1).equals(ALL));
    }

    @Test
    public void sortByLastUpdateThenReverseReloadsTheListsInThatOrder() throws Exception {
        MainActivity main = startMain();
        menu(main, R.id.action_sort_by_last_update_date);
        // The last-update order is Sys, alpha, Beta, then AppPlus; reverse must give exactly the
        // opposite order.
        await(() -> rows(main, 1).equals("Sys|com.example.sys;alpha|com.example.alpha|FROZEN;"
                + "Beta|com.example.beta;AppPlus|cn.tallarel.appplus;"));
        menu(main, R.id.action_reverse_sort);
        await(() -> rows(main, 1).equals("AppPlus|cn.tallarel.appplus;Beta|com.example.beta;"
                + "alpha|com.example.alpha|FROZEN;Sys|com.example.sys;"));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The two sort keys act as one choice, while reverse is a separate toggle that stays
        // checked alongside it.
        assertTrue(toolbar.getMenu().findItem(R.id.action_sort_by_last_update_date).isChecked());
        assertFalse(toolbar.getMenu().findItem(R.id.action_sort_by_name).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.action_reverse_sort).isChecked());
    }

    @Test
    public void pullingDownReloadsTheAppsFromThePackageManager() throws Exception {
        MainActivity main = startMain();
        // Gamma is installed after launch, so the list only shows it once a refresh reloads from
        // the package manager.
        install("Gamma", "com.example.gamma", false, true, 30, 4000);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page(main, 0).getRecyclerView().getParent();
        // No swipe gesture is simulated; the test calls the layout's private mListener directly,
        // the listener a pull would fire.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        await(() -> rows(main, 0).endsWith("Beta|com.example.beta;Gamma|com.example.gamma;"));
        assertEquals("User(4)", tabs(main).getTabAt(0).getText().toString());
    }

    /**
     * A 250dp screen is too short to show all rows, so the list can scroll away from its top.
     */
    @Test
    @Config(qualifiers = "h250dp")
    public void doubleTapOnTheSelectedTabScrollsItsListToTheTop() throws Exception {
        MainActivity main = startMain();
        RecyclerView list = page(main, 0).getRecyclerView();
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(2);
        await(() -> layout.findFirstVisibleItemPosition() > 0);
        // Tab 0 is already selected, so both calls are reselections of the current tab.
        tabs(main).getTabAt(0).select();
        tabs(main).getTabAt(0).select();
        await(() -> layout.findFirstVisibleItemPosition() == 0);
    }

    @Test
    public void longPressSelectsTapsToggleBackClearsThenTwoBacksWithinASecondExit() throws Exception {
        MainActivity main = startMain();
        // A long press on alpha starts selection; from then on plain taps add or remove rows
        // instead of opening anything.
        row(main, 0, 0).itemView.performLongClick();
        row(main, 0, 2).itemView.performClick();
        assertEquals("2 selected", main.getTitle().toString());
        row(main, 0, 0).itemView.performClick();
        assertEquals("1 selected", main.getTitle().toString());
        // Checkbox visibility follows the selection only after the rows rebind, hence the wait.
        await(() -> row(main, 0, 0).checkBox.getVisibility() == View.GONE
                && row(main, 0, 2).checkBox.getVisibility() == View.VISIBLE);
        // Unchecking the last selected app ends selection, and the title reverts to the app name.
        row(main, 0, 2).checkBox.performClick();
        assertEquals("AppPlus", main.getTitle().toString());
        row(main, 0, 2).itemView.performLongClick();
        // The long press selects Beta again without starting any activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The first back only clears the selection; it neither prompts nor exits.
        main.onBackPressed();
        assertEquals("AppPlus", main.getTitle().toString());
        main.onBackPressed();
        idle();
        assertEquals("Press back again to exit", snackbar(main));
        // Letting a full second pass makes the prompt expire. The next back therefore only prompts
        // again, and the back right after it exits.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.onBackPressed();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        main.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void batchExtractCopiesTheSelectedApkIntoTheExtractFolder() throws Exception {
        MainActivity main = startMain();
        row(main, 0, 2).itemView.performLongClick();
        menu(main, R.id.action_extract);
        confirm();
        await(() -> "1 of 1 apps succeeded".equals(message(ShadowDialog.getLatestDialog())));
        // The copy is named package_versionName_versionCode.apk, here built from Beta's version
        // 1.0 (3). The test compares file lengths only.
        File copy = new File(Prefs.getExtractDestFolder(), "com.example.beta_1.0_3.apk");
        assertEquals(betaApk.length(), copy.length());
    }

    @Test
    public void batchFreezeCountsOnlyTheAppsThatFroze() throws Exception {
        // Installed before launch, Bad sorts between AppPlus and Beta, so rows 2 and 3 of the User
        // tab are Bad and Beta. Only one of the two freezes.
        install("Bad", "bad name", false, true, 0, 0);
        MainActivity main = startMain();
        row(main, 0, 2).itemView.performLongClick();
        row(main, 0, 3).itemView.performClick();
        menu(main, R.id.action_freeze);
        confirm();
        await(() -> "1 of 2 apps succeeded".equals(message(ShadowDialog.getLatestDialog())));
        // The progress reached 2/2, so the one failure did not stop the batch before its second
        // app.
        assertEquals("Freezing 2/2", progressMessage());
    }

    @Test
    public void batchUninstallDeletesASystemAppsFolderAndUninstallsAUserApp() throws Exception {
        MainActivity main = startMain();
        // In the All tab, rows 2 and 3 are Beta and Sys.
        tabs(main).getTabAt(1).select();
        row(main, 1, 2).itemView.performLongClick();
        row(main, 1, 3).itemView.performClick();
        menu(main, R.id.action_uninstall);
        confirm();
        await(() -> "2 of 2 apps succeeded".equals(message(ShadowDialog.getLatestDialog())));
        // The system app goes by deleting its APK's folder, while Beta's APK file still exists
        // after its user-app uninstall.
        assertFalse(sysApk.getParentFile().exists());
        assertTrue(betaApk.exists());
        assertEquals("Uninstalling 2/2", progressMessage());
    }

    @Test
    public void settingsSetsASiblingExtractFolderOrSaysTheChangeFailed() throws Exception {
        MainActivity main = startMain();
        // Launching the activity requests storage write permission.
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        File current = new File(Prefs.getExtractDestFolder());
        // A plain file named taken sits next to the current folder, so the first case, which asks
        // for that name, fails.
        assertTrue(new File(current.getParent(), "taken").createNewFile());
        String[][] cases = {{"taken", "Change failed"}, {"Apks", "Extract folder changed"}};
        for (String[] name : cases) {
            menu(main, R.id.action_settings);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The prefix is the parent path plus a slash, so the input only names a sibling
            // folder.
            assertEquals(current.getParent() + "/",
                    ((TextView) dialog.findViewById(R.id.newExtractDestFolderPrefix)).getText().toString());
            ((EditText) dialog.findViewById(R.id.inputNewExtractDestFolder)).setText(name[0]);
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(name[1], snackbar(main));
            // Five seconds of main-looper time run before the next case opens the dialog again.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        // The failed attempt left the setting alone. The successful one both saved the sibling
        // path and created the directory.
        assertEquals(new File(current.getParent(), "Apks").getPath(), Prefs.getExtractDestFolder());
        assertTrue(new File(Prefs.getExtractDestFolder()).isDirectory());
    }

    @Test
    public void donateOpensTheDonateDialog() throws Exception {
        MainActivity main = startMain();
        menu(main, R.id.action_donate);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void batchActionsWithNothingSelectedHintAtTheLongPress() throws Exception {
        MainActivity main = startMain();
        menu(main, R.id.action_extract);
        idle();
        // With no selection the action only shows a snackbar hint and opens no confirmation
        // dialog.
        assertEquals("Long press an app to select it", snackbar(main));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
