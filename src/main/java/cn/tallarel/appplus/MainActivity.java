/*
 * Main screen: four AppListFragment pages (user, all, system, frozen apps, each with its own
 * filter) shown in a ViewPager with tabs. Each fragment is registered as an AppPlus listener, so
 * changes to the shared sorter or reverse flag reach every page via AppPlus.reloadAllApps after
 * AppPlus.APPS is cleared. Search text, search open/close, back presses and toolbar actions are
 * forwarded to the fragments, and toolbar actions target the fragment at DoubleTab.selectedPage.
 * DoubleTab also tracks timing so a quick second tap on the current tab scrolls that page to the
 * top.
 */
package cn.tallarel.appplus;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.tallarel.appplus.applist.AppListFragment;
import cn.tallarel.appplus.applist.AppSorterFactory;
import cn.tallarel.appplus.applist.appfilter.AllAppFilter;
import cn.tallarel.appplus.applist.appfilter.FrozenFilter;
import cn.tallarel.appplus.applist.appfilter.SystemFilter;
import cn.tallarel.appplus.applist.appfilter.UserFilter;
import cn.tallarel.appplus.util.PermissionsHelper;
import cn.tallarel.appplus.util.Prefs;
import cn.tallarel.appplus.util.ShellUtils;
import cn.tallarel.donatedialog.DonateToMe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private List<AppListFragment> fragments = new ArrayList<>();

    private ViewPager viewPager;
    private TabLayout mTabLayout;

    private Menu mMenu;

    /**
     * Positions are those assigned in onCreate: 0 user, 1 all, 2 system, 3 frozen.
     */
    public void updateTabText(int mFragmentPosition, String text) {
        mTabLayout.getTabAt(mFragmentPosition).setText(text);
    }

    /**
     * Static state, so it outlives a single activity instance. selectedPage is also the index used
     * by the toolbar actions to pick the target fragment.
     */
    private static class DoubleTab {
        static int selectedPage = 0;
        static long lastPressTime;
        static boolean isClickOnce;
        /**
         * Maximum gap in milliseconds between two reselects of the same tab that counts as a
         * double tap.
         */
        static long DOUBLE_PRESS_INTERVAL = 500;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Prefs is initialised before anything below reads or writes its values.
        Prefs.getInstance().init(this);

        File extractFolder = new File(Environment.getExternalStorageDirectory(), "AppPlus");
        // The mkdir result is ignored; the default extract path is set whether or not the folder
        // was created.
        extractFolder.mkdir();
        Prefs.DEFAULT_EXTRACT_DEST_FOLDER = extractFolder.getPath();

        ShellUtils.setDebug(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTabLayout = findViewById(R.id.tabLayout);

        String TEXT_TAB_ALL = getString(R.string.text_tab_all);
        String TEXT_TAB_USER = getString(R.string.text_tab_user);
        String TEXT_TAB_FROZEN = getString(R.string.text_tab_frozen);
        String TEXT_TAB_SYSTEM = getString(R.string.text_tab_system);

        // Insertion order fixes each fragment's position, used as its tab index and as its index
        // in fragments.
        fragments.add(AppListFragment.newInstance(TEXT_TAB_USER, new UserFilter()));
        fragments.add(AppListFragment.newInstance(TEXT_TAB_ALL, new AllAppFilter()));
        fragments.add(AppListFragment.newInstance(TEXT_TAB_SYSTEM, new SystemFilter()));
        fragments.add(AppListFragment.newInstance(TEXT_TAB_FROZEN, new FrozenFilter()));

        int pos = 0;
        for (AppListFragment fragment : fragments) {
            TabLayout.Tab tab = mTabLayout.newTab().setText(fragment.getPageTitle());

            fragment.setFragmentPosition(pos++);
            fragment.setMainActivity(this);

            mTabLayout.addTab(tab);
            // Registered here so AppPlus.notifyAppStatChanged and reloadAllApps reach every page;
            // onDestroy removes them again.
            AppPlus.onAppStatChangeListeners.add(fragment);
        }

        viewPager = findViewById(R.id.viewPager);
        // A limit equal to the page count keeps every page alive, so all fragments stay attached
        // while another tab is shown.
        viewPager.setOffscreenPageLimit(fragments.size());

        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setupWithViewPager(viewPager);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs cancels a pending first tap, so a tap on a new tab never counts
                // toward a double tap.
                DoubleTab.isClickOnce = false;
                DoubleTab.selectedPage = tab.getPosition();
                viewPager.setCurrentItem(DoubleTab.selectedPage);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int selectedPosition = tab.getPosition();
                if (selectedPosition == DoubleTab.selectedPage) {
                    long currentTime = System.currentTimeMillis();
                    // Example: a reselect at 1000 ms arms the state; another at 1400 ms is 400 ms
                    // later, within 500, and scrolls to top; one at 1600 ms instead re-arms with
                    // lastPressTime 1600.
                    if (DoubleTab.isClickOnce
                            && currentTime - DoubleTab.lastPressTime <= DoubleTab.DOUBLE_PRESS_INTERVAL) {
                        DoubleTab.isClickOnce = false;
                        fragments.get(DoubleTab.selectedPage).scrollToTop();
                    } else {
                        DoubleTab.isClickOnce = true;
                        DoubleTab.lastPressTime = currentTime;
                    }
                }
            }
        });

        PermissionsHelper.requireStoragePermissions(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, fragments of a destroyed activity would keep receiving reload and change
        // callbacks, and onCreate would add a second set.
        AppPlus.onAppStatChangeListeners.clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the sort items' checked state can be read and set in onOptionsItemSelected.
        this.mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchView mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        mSearchView.setQueryHint(getString(R.string.search));
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setSubmitButtonEnabled(false);
        // Opening or closing the search view switches search mode on every page, not only the
        // visible one.
        menu.findItem(R.id.menu_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                for (AppListFragment fragment : fragments) {
                    fragment.setSearchStat(true);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                for (AppListFragment fragment : fragments) {
                    fragment.setSearchStat(false);
                }
                return true;
            }
        });

        SearchManager mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (mSearchManager != null) {
            mSearchView.setSearchableInfo(mSearchManager.getSearchableInfo(getComponentName()));
        }

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (AppListFragment fragment : fragments) {
                    // Opening search drops any multi-selection on every page.
                    if (fragment.hasSelectedApps()) {
                        fragment.removeAllSelectedApps();
                    }
                }
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                for (AppListFragment fragment : fragments) {
                    fragment.onQueryTextChanged(s);
                }
                // Every page filters by the same query; returning true marks the change as
                // handled.
                return true;
            }
        });

        return true;
    }

    private boolean nextExit = false;

    @Override
    public void onBackPressed() {
        // A back press first clears selections, one fragment per press, and only when none has a
        // selection does it count toward exiting.
        for (AppListFragment fragment : fragments) {
            if (fragment.hasSelectedApps()) {
                fragment.removeAllSelectedApps();
                return;
            }
        }
        // A second press within 1000 ms of the first kills the process; the Runnable resets
        // nextExit after the same 1000 ms as the Snackbar's duration.
        if (nextExit) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            Runnable cleaner = new Runnable() {
                @Override
                public void run() {
                    nextExit = false;
                }
            };
            Snackbar.make(viewPager, getString(R.string.press_again_to_exit), 1000)
                    .setAction(R.string.exit, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).show();
            nextExit = true;
            new Handler().postDelayed(cleaner, 1000);
        }
    }

    private void showSettingsDialog() {
        PermissionsHelper.requireStoragePermissions(this);

        View contentView = this.getLayoutInflater().inflate(R.layout.layout_input_new_extract_dest_folder, null, false);
        final AppCompatEditText editText = contentView.findViewById(R.id.inputNewExtractDestFolder);
        final AppCompatTextView currentPath = contentView.findViewById(R.id.currentExtractDestFolder);
        final AppCompatTextView textView = contentView.findViewById(R.id.newExtractDestFolderPrefix);

        currentPath.setText(Prefs.getExtractDestFolder());
        // The user types only a folder name, resolved against the parent of the current folder:
        // current /sdcard/AppPlus gives the prefix /sdcard/, and input Apks gives /sdcard/Apks.
        final String parentPath = new File(Prefs.getExtractDestFolder()).getParent() + "/";
        textView.setText(parentPath);

        new AlertDialog.Builder(this)
                .setTitle(R.string.title_settings)
                .setView(contentView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folder = editText.getText().toString();
                        File newFile = new File(parentPath, folder);
                        // The Snackbar reports whatever Prefs.setExtractDestFolder returns.
                        if (Prefs.setExtractDestFolder(newFile.getPath())) {
                            Snackbar.make(viewPager, R.string.new_extract_dest_folder_changed, Snackbar.LENGTH_SHORT).show();
                        } else {
                            Snackbar.make(viewPager, R.string.change_failed, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            //action items
            case R.id.action_settings:
                showSettingsDialog();
                break;
            case R.id.action_extract:
                // Selection actions run on the fragment of the currently selected tab; extract
                // returns at once, while the others fall through to the superclass call.
                fragments.get(DoubleTab.selectedPage).doExtract();
                return true;
            case R.id.action_freeze:
                fragments.get(DoubleTab.selectedPage).doFreeze();
                break;
            case R.id.action_uninstall:
                fragments.get(DoubleTab.selectedPage).doUninstall();
                break;
            case R.id.action_donate:
                DonateToMe.show(this);
                break;
            case R.id.action_sort_by_name:
                // Each sort item is checked by hand, since the options menu does not toggle
                // checked state on its own.
                mMenu.findItem(R.id.action_sort_by_name).setChecked(true);
                changeSorter(AppSorterFactory.SortType.NAME);
                break;
            case R.id.action_sort_by_apk_size:
                mMenu.findItem(R.id.action_sort_by_apk_size).setChecked(true);
                changeSorter(AppSorterFactory.SortType.APK_SIZE);
                break;
            case R.id.action_sort_by_installed_date:
                mMenu.findItem(R.id.action_sort_by_installed_date).setChecked(true);
                changeSorter(AppSorterFactory.SortType.INSTALLED_DATE);
                break;
            case R.id.action_sort_by_last_update_date:
                mMenu.findItem(R.id.action_sort_by_last_update_date).setChecked(true);
                changeSorter(AppSorterFactory.SortType.LAST_UPDATE_DATE);
                break;
            case R.id.action_reverse_sort:
                // The new reverse flag is the inverse of the item's current checked state, then
                // written back so the checkbox matches it.
                AppPlus.doReverseSort = !mMenu.findItem(R.id.action_reverse_sort).isChecked();
                mMenu.findItem(R.id.action_reverse_sort).setChecked(AppPlus.doReverseSort);
                // Clearing the shared list before reloading makes the listeners rebuild it in the
                // new order.
                AppPlus.APPS.clear();
                AppPlus.reloadAllApps();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeSorter(AppSorterFactory.SortType sortType) {
        // Replaces the shared comparator first so the reload triggered below sorts with it.
        AppPlus.APP_SORTER = AppSorterFactory.sortBy(sortType);
        AppPlus.APPS.clear();
        AppPlus.reloadAllApps();
    }
}
