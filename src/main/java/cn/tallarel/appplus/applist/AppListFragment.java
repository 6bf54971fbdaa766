/*
 * Shows one tab of the installed-app list: the fragment keeps currentEntries, the part of the
 * shared APPS list that passes its IAppFilter, and shows it through an AppListAdapter in a
 * RecyclerView. reloadAllApps starts LoadInstalledApps only when APPS is empty. That task's
 * callbacks onStartLoad, onProgress and onLoaded swap the progress panel for the list, refill APPS
 * and call refresh to rebuild currentEntries. onChanged patches a single app in both lists after
 * its state changes, and the search callbacks pass text to the adapter's Filter. Batch uninstall,
 * freeze and extract show the adapter's selected apps in a confirm dialog, then run them through
 * BatchChangeApps.
 */
package cn.tallarel.appplus.applist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import cn.tallarel.appplus.AppEntry;
import cn.tallarel.appplus.MainActivity;
import cn.tallarel.appplus.R;
import cn.tallarel.appplus.appdetail.AppDetailActivity;
import cn.tallarel.appplus.applist.appfilter.AllAppFilter;
import cn.tallarel.appplus.applist.appfilter.IAppFilter;
import cn.tallarel.appplus.listener.OnAppListLoaded;
import cn.tallarel.appplus.listener.OnAppStatChangeListener;
import cn.tallarel.appplus.listener.OnQueryTextChangeListener;
import cn.tallarel.appplus.listener.OnRecyclerViewItemClickListener;
import cn.tallarel.appplus.util.Logger;
import cn.tallarel.appplus.util.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static cn.tallarel.appplus.AppPlus.APPS;
import static cn.tallarel.appplus.AppPlus.APP_SORTER;
import static cn.tallarel.appplus.AppPlus.extractApp;
import static cn.tallarel.appplus.AppPlus.freezeApp;
import static cn.tallarel.appplus.AppPlus.uninstallApp;

public class AppListFragment extends Fragment implements OnRecyclerViewItemClickListener, OnAppListLoaded, OnAppStatChangeListener, OnQueryTextChangeListener {

    /**
     * Base title: refresh appends the entry count to it for the tab text, and onCreateView
     * compares it with the frozen-tab string to set isFrozenAppList.
     */
    private String mPageTitle;
    private AppListAdapter mAdapter;
    private Context mContext;
    private IAppFilter mAppFilter;
    /**
     * The adapter's Filter, which stays null until the first refresh, so search callbacks before
     * then are ignored.
     */
    private Filter filter;

    /**
     * The adapter is built with this exact list object, so it is cleared and refilled in place and
     * never replaced.
     */
    private List<AppEntry> currentEntries = new ArrayList<>();

    /**
     * True only for the frozen tab; it lets onChanged add or drop entries as their frozen state
     * flips.
     */
    private boolean isFrozenAppList;
    private RecyclerView mRecyclerView;
    private LinearLayout progressBarSet;
    private ProgressBar progressBar;
    private AppCompatTextView progressMessage;
    /**
     * Cached root view: onCreateView builds it once and returns the same view later, so setup and
     * the first load run once per instance.
     */
    private View view;
    private int mFragmentPosition;
    private MainActivity mMainActivity;
    private boolean searchStat;
    private SwipeRefreshLayout refreshLayout;

    public AppListFragment() {
    }

    /**
     * mMainActivity is still null on the new instance, so the setTabText call here does nothing;
     * the tab text is first shown by refresh once setMainActivity and setFragmentPosition have
     * been called.
     */
    public static AppListFragment newInstance(String pageTitle, IAppFilter appFilter) {
        AppListFragment tempFragment = new AppListFragment();
        tempFragment.setPageTitle(pageTitle);
        tempFragment.setAppFilter(appFilter);
        tempFragment.setTabText(pageTitle);

        return tempFragment;
    }

    /**
     * Skipped silently until setMainActivity has supplied an activity.
     */
    private void setTabText(String text) {
        if (mMainActivity != null) {
            mMainActivity.updateTabText(mFragmentPosition, text);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.d("Fragment : ", getPageTitle(), "   onCreateView");

        if (view == null) {
            // Which kind of tab this is depends only on the title, so a fragment titled with
            // R.string.text_tab_frozen acts as the frozen list.
            isFrozenAppList = getString(R.string.text_tab_frozen).equals(getPageTitle());
            mContext = inflater.getContext();
            view = inflater.inflate(R.layout.layout_app_list, container, false);
            refreshLayout = view.findViewById(R.id.refreshLayout);
            progressBarSet = view.findViewById(R.id.progressBarSet);
            progressBar = view.findViewById(R.id.progressBar);
            progressMessage = view.findViewById(R.id.progressMessage);
            mRecyclerView = view.findViewById(R.id.recyclerView);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            // The adapter reads currentEntries, the same list that refresh and onChanged edit
            // before they notify it.
            mAdapter = new AppListAdapter(this, currentEntries);
            mRecyclerView.setAdapter(mAdapter);
            refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimaryDark);
            refreshLayout.setDistanceToTriggerSync(500);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Clearing APPS makes reloadAllApps rescan the installed apps instead of just
                    // refiltering the cache. The spinner is stopped at once because loading shows
                    // on the progress panel instead.
                    APPS.clear();
                    reloadAllApps();
                    refreshLayout.setRefreshing(false);
                }
            });
            reloadAllApps();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds currentEntries from APPS using this tab's filter. For example, if 12 apps pass, the
     * tab reads mPageTitle followed by "(12)".
     */
    public void refresh() {
        //需要过滤，只添加符合当前过滤器的应用
        currentEntries.clear();
        for (AppEntry appEntry : APPS) {
            if (getAppFilter().onFilter(appEntry))
                currentEntries.add(appEntry);
        }
        setTabText(mPageTitle + "(" + currentEntries.size() + ")");
        Logger.d("refresh : ", getPageTitle(), "   app_quality : " + currentEntries.size());
        // Taken here because the adapter must exist first, so search works only after the first
        // refresh.
        if (filter == null) {
            filter = mAdapter.getFilter();
        }
        mAdapter.notifyDataSetChanged();
    }

    public String getPageTitle() {
        return mPageTitle;
    }

    public void setPageTitle(String pageTitle) {
        mPageTitle = pageTitle;
    }

    /**
     * Falls back to AllAppFilter when no filter was set, so every app is shown.
     */
    private IAppFilter getAppFilter() {
        if (mAppFilter == null) {
            mAppFilter = new AllAppFilter();
        }
        return mAppFilter;
    }

    public void setAppFilter(IAppFilter appFilter) {
        mAppFilter = appFilter;
    }

    @Override
    public boolean onClick(View view, int position) {
        Intent intent = new Intent(mContext, AppDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The position indexes the adapter's current entries, which may be narrowed by a search,
        // not currentEntries.
        intent.putExtra(AppDetailActivity.KEY_EXTRA, mAdapter.getCurrentEntries().get(position));
        startActivity(intent);
        return false;
    }

    @Override
    public boolean onLongClick(View view, int position) {
        return false;
    }

    @Override
    public void onStartLoad() {
        // Hides the list behind the progress panel while LoadInstalledApps runs.
        refreshLayout.setVisibility(View.GONE);
        progressBarSet.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaded(List<AppEntry> entityList) {
        refreshLayout.setVisibility(View.VISIBLE);
        progressBarSet.setVisibility(View.GONE);
        // The selection is cleared before APPS is replaced with the loaded list, and refresh then
        // refilters it for this tab.
        removeAllSelectedApps();
        APPS.clear();
        APPS.addAll(entityList);
        refresh();
    }

    @Override
    public void onProgress(LoadProgress progress) {
        // For example, current 30 and max 120 give the loading text followed by "(30/120)".
        progressBar.setMax(progress.getMax());
        progressBar.setProgress(progress.getCurrent());
        String msg = getString(R.string.loading_app_list) + "(" + progress.getCurrent() + "/" + progress.getMax() + ")";
        progressMessage.setText(msg);
    }

    /**
     * Matches the changed app by package name. It remembers the app's entry and position in
     * currentEntries, then replaces it in APPS at the same index. The frozen tab drops an app that
     * is no longer frozen and appends a newly frozen app it did not show. Otherwise an entry
     * already shown is swapped in place. Apps a tab does not show are left out.
     */
    @Override
    public void onChanged(AppEntry appEntry) {
        AppEntry old = null;
        // Stays -1 when this tab does not show the app.
        int index = -1;
        for (AppEntry app : currentEntries) {
            if (app.getPackageName().equals(appEntry.getPackageName())) {
                old = app;
                index = currentEntries.indexOf(app);
                break;
            }
        }
        for (AppEntry app : APPS) {
            if (app.getPackageName().equals(appEntry.getPackageName())) {
                int i = APPS.indexOf(app);
                APPS.remove(app);
                // Putting the new entry back at index i keeps the order of APPS.
                APPS.add(i, appEntry);
                break;
            }
        }
        // The entry in the list may be the changed app itself, already unfrozen, so only the new
        // state is read.
        if (old != null && isFrozenAppList && !appEntry.isFrozen()) {
            currentEntries.remove(old);
            Logger.d("Remove ", appEntry.getPackageName(), " from frozen list");
            mAdapter.notifyDataSetChanged();
        } else if (old == null && isFrozenAppList && appEntry.isFrozen()) {
            Logger.d("Add ", appEntry.getPackageName(), " to frozen list");
            // The existing entries are sorted with APP_SORTER before the add, so the new app goes
            // at the end.
            Collections.sort(currentEntries, APP_SORTER);
            currentEntries.add(appEntry);
            mAdapter.notifyDataSetChanged();
        } else if (index > -1) {
            Logger.d(getPageTitle(), "  onChanged  ", index + "/" + currentEntries.size());
            currentEntries.remove(old);
            currentEntries.add(index, appEntry);
            mAdapter.notifyDataSetChanged();
        }
        // The tab count is recomputed on every path, including when nothing changed.
        setTabText(mPageTitle + "(" + currentEntries.size() + ")");
    }

    @Override
    public void reloadAllApps() {
        // An empty APPS starts an asynchronous LoadInstalledApps with this fragment as its
        // callback; otherwise the cache is only refiltered.
        if (APPS.size() == 0) {
            new LoadInstalledApps(mContext, this).execute();
        } else {
            refresh();
        }
    }

    public void scrollToTop() {
        // Does nothing before onCreateView has created the RecyclerView.
        if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onQueryTextChanged(String newText) {
        // Filter.filter runs asynchronously and narrows the adapter's entries; null text is never
        // forwarded here.
        if (filter != null && newText != null) {
            filter.filter(newText);
        }
    }

    @Override
    public void onQueryTextStart() {

    }

    @Override
    public void onQueryTextClosed() {
        // Passes null to the adapter's Filter when search closes.
        if (filter != null) {
            filter.filter(null);
        }
    }

    /**
     * Lists each selected app's name and package in a ListView inside a confirm dialog. Yes runs
     * postRunnable, and No only closes the dialog.
     */
    private void showBatchOperationConfirmDialog(int batchTitleResId, final Runnable postRunnable) {
        final ListView listView = new ListView(mContext);
        final List<AppEntry> selectedApps = mAdapter.getSelectedApps();
        ArrayList<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < selectedApps.size(); i++) {
            Map<String, String> hashMap = new HashMap<>();
            AppEntry appEntry = selectedApps.get(i);
            hashMap.put("appName", " " + appEntry.getAppName());
            hashMap.put("packageName", " - " + appEntry.getPackageName());
            list.add(hashMap);
        }
        // The key array and view-id array pair up by position and must match the keys put into
        // each map.
        SimpleAdapter adapter = new SimpleAdapter(mContext, list, R.layout.layout_selected_app_list_item, new String[]{"appName", "packageName"}, new int[]{R.id.appName, R.id.packageName});
        listView.setDivider(null);
        listView.setAdapter(adapter);
        new AlertDialog.Builder(mContext)
                .setTitle(batchTitleResId)
                .setView(listView)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posting defers the batch start to the main looper, after this click
                        // handler has returned.
                        new Handler(Looper.getMainLooper()).post(postRunnable);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public void doUninstall() {
        // The list taken here, before the dialog opens, is the one the batch later acts on.
        final List<AppEntry> selectedApps = mAdapter.getSelectedApps();
        if (selectedApps.size() < 1) {
            // With nothing selected, a snackbar tells the user how to enter multi-select mode.
            Snackbar.make(mRecyclerView, getString(R.string.long_touch_on_item_for_multi_select_mode), Snackbar.LENGTH_SHORT).show();
        } else if (selectedApps.size() < 1) {
            Snackbar.make(mRecyclerView, getString(R.string.long_touch_on_item_for_multi_select_mode), Snackbar.LENGTH_SHORT).show();
        } else showBatchOperationConfirmDialog(R.string.batch_uninstall, new Runnable() {
                @Override
                public void run() {
                    new BatchChangeApps(mContext, selectedApps, R.string.batch_uninstalling_apps)
                            .execute(new BatchRunnable() {
                                @Override
                                public boolean run(AppEntry appEntry) {
                                    // Each selected app is handed to uninstallApp, and a true
                                    // result counts as a success.
                                    return uninstallApp(appEntry);
                                }
                            });
                }
            }
        );
    }

    public void doFreeze() {
        // The same flow as doUninstall, with freezeApp applied to each selected app.
        final List<AppEntry> selectedApps = mAdapter.getSelectedApps();
        if (selectedApps.size() < 1) {
            Snackbar.make(mRecyclerView, getString(R.string.long_touch_on_item_for_multi_select_mode), Snackbar.LENGTH_SHORT).show();
        } else if (selectedApps.size() < 1) {
            Snackbar.make(mRecyclerView, getString(R.string.long_touch_on_item_for_multi_select_mode), Snackbar.LENGTH_SHORT).show();
        } else showBatchOperationConfirmDialog(R.string.batch_freeze, new Runnable() {
            @Override
            public void run() {
                new BatchChangeApps(mContext, selectedApps, R.string.batch_freezing_apps)
                        .execute(new BatchRunnable() {
                            @Override
                            public boolean run(AppEntry appEntry) {
                                return freezeApp(appEntry);
                            }
                        });
            }
        });
    }

    public void doExtract() {
        // The same flow as doUninstall, with each selected app extracted.
        final List<AppEntry> selectedApps = mAdapter.getSelectedApps();
        if (selectedApps.size() < 1) {
            Snackbar.make(mRecyclerView, getString(R.string.long_touch_on_item_for_multi_select_mode), Snackbar.LENGTH_SHORT).show();
        } else showBatchOperationConfirmDialog(R.string.batch_extract, new Runnable() {
            @Override
            public void run() {
                new BatchChangeApps(mContext, selectedApps, R.string.batch_extracting_apps)
                        .execute(new BatchRunnable() {
                            @Override
                            public boolean run(AppEntry appEntry) {
                                // The destination folder is read from Prefs again for every app,
                                // on the batch's background thread.
                                return extractApp(appEntry, Prefs.getExtractDestFolder());
                            }
                        });
            }
        });
    }

    public void setFragmentPosition(int fragmentPosition) {
        this.mFragmentPosition = fragmentPosition;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mMainActivity = mainActivity;
    }

    public boolean hasSelectedApps() {
        // Delegates to the adapter, which owns the selection state.
        return mAdapter.hasSelectedApps();
    }

    public void removeAllSelectedApps() {
        mAdapter.removeSelectedApps();
    }

    public void setSearchStat(boolean searchStat) {
        this.searchStat = searchStat;
    }

    public boolean getSearchStat() {
        return searchStat;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setActionBarTitle(String title) {
        // Needs setMainActivity to have been called first.
        mMainActivity.setTitle(title);
    }
}
