/*
 * Adapter for the app list screen that shows AppEntry rows, filters them by a search string and
 * keeps a multi-selection. originalList holds all entries and filteredList the ones shown;
 * CustomFilter swaps filteredList in and bound rows highlight the matched text. Selection is kept
 * as row positions: a long press outside search starts it, taps then toggle rows, and each change
 * redraws the list and puts the count in the fragment's action bar title. Each new row holder is
 * given this adapter and, as item click listener, the fragment.
 */
package cn.tallarel.appplus.applist;

import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import cn.tallarel.appplus.AppEntry;
import cn.tallarel.appplus.R;
import cn.tallarel.appplus.listener.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListViewHolder> implements Filterable, OnRecyclerViewItemClickListener {
    private List<AppEntry> originalList;
    /**
     * Rows actually shown; the same object as originalList until a non-empty search replaces it
     * with a new list.
     */
    private List<AppEntry> filteredList;
    private OnRecyclerViewItemClickListener onAppItemClickListener;
    private LayoutInflater inflater;
    private CustomFilter customFilter;
    /**
     * Last search text published by the filter; null or empty means onBindViewHolder highlights
     * nothing.
     */
    private String currentSearchingString = null;
    private AppListFragment mFragment;
    /**
     * Positions of selected rows in the order they were selected; an empty list means selection
     * mode is off.
     */
    private List<Integer> selectedPositions = new ArrayList<>();
    private RecyclerView mRecyclerView;

    public AppListAdapter(AppListFragment fragment, List<AppEntry> list) {
        originalList = list;
        filteredList = list;
        onAppItemClickListener = fragment;
        mFragment = fragment;
        // Taken from the fragment at construction, so its RecyclerView and layout inflater must be
        // available before the adapter is built.
        mRecyclerView = mFragment.getRecyclerView();
        inflater = mFragment.getLayoutInflater();
    }

    private AppListViewHolder findViewHolder(int position) {
        // getChildAt counts the child views currently attached, so this position is a child index;
        // null is returned when no child sits there.
        View childView = mRecyclerView.getChildAt(position);
        return childView == null ? null : (AppListViewHolder) mRecyclerView.getChildViewHolder(childView);
    }

    public List<AppEntry> getSelectedApps() {
        List<AppEntry> selections = new ArrayList<>();
        for (int pos : selectedPositions)
            selections.add(originalList.get(pos));
        return selections;
    }

    private boolean isSearching() {
        return mFragment.getSearchStat();
    }

    private void fakeUpdateSelectedApp(final int position, final boolean isSelected) {
        if (!isSelected) {
            // indexOf boxes the int and searches by value; remove(int) then deletes by index, so
            // with selections [5, 2] deselecting 2 finds index 1 and removes it.
            int index = selectedPositions.indexOf(position);
            if (index > -1) {
                selectedPositions.remove(index);
            }
        } else {
            selectedPositions.add(position);
        }
        notifyDataSetChanged();
        // With three selections the title becomes the selected_apps string formatted with 3; with
        // none it goes back to the app name.
        if (selectedPositions.size() > 0)
            mFragment.setActionBarTitle(mFragment.getString(R.string.selected_apps, selectedPositions.size()));
        else
            mFragment.setActionBarTitle(mFragment.getString(R.string.app_name));
    }

    private void updateSelectedApp(final int position, boolean isSelected) {
        fakeUpdateSelectedApp(position, isSelected);
    }

    public boolean hasSelectedApps() {
        return selectedPositions.size() != 0;
    }

    public void removeSelectedApps() {
        selectedPositions.clear();
        mFragment.setActionBarTitle(mFragment.getString(R.string.app_name));
        notifyDataSetChanged();
    }


    @Override
    public boolean onClick(View view, int position) {
        // Taps toggle only while at least one app is selected; otherwise false is returned and the
        // selection is left as it is.
        if (selectedPositions.size() > 0) {
            updateSelectedApp(position, !selectedPositions.contains(position));
            return true;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View view, int position) {
        // While searching, a long press is swallowed without selecting; outside search it starts
        // selection only when nothing is selected yet, and returns false once a selection exists.
        if (!isSearching()) {
            if (selectedPositions.size() == 0)
                updateSelectedApp(position, !selectedPositions.contains(position));
            else return false;
            return true;
        }
        return true;
    }

    @Override
    public AppListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_app_list_item, parent, false);
        AppListViewHolder holder = new AppListViewHolder(view, this);
        holder.setOnItemClickListener(onAppItemClickListener);
        return holder;
    }


    @NonNull
    private String getString(int resId) {
        return mFragment.getString(resId);
    }

    @Override
    public void onBindViewHolder(AppListViewHolder holder, int position) {
        AppEntry appEntry = filteredList.get(position);
        holder.appIcon.setImageBitmap(appEntry.getIcon());
        holder.apkPlacement.setText(appEntry.getApkPlacement());
        // For version name "1.2" and code 12 this gives the version string resource followed by
        // "1.2 (12)".
        String version = getString(R.string.version) + appEntry.getVersionName() + " (" + appEntry.getVersionCode()  + ")";
        holder.version.setText(version);
        String appName = appEntry.getAppName();
        String pkgName = appEntry.getPackageName();
        holder.appName.setText(appEntry.getAppName());
        holder.packageName.setText(appEntry.getPackageName());
        // isSelected hides every checkbox while searching, even for stored positions.
        if (isSelected(position)) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Name and package are first set as plain text, then replaced by a highlighted copy when
        // they contain the search text, ignoring case.
        if (!TextUtils.isEmpty(currentSearchingString)) {
            if (compareString(currentSearchingString, appName)) {
                holder.appName.setText(createSpannable(appName));
            }
            if (compareString(currentSearchingString, pkgName)) {
                holder.packageName.setText(createSpannable(pkgName));
            }
        }
        if (appEntry.isFrozen()) {
            String extraFlag = getString(R.string.text_tab_frozen).toUpperCase();
            holder.appExtraFlag.setText(extraFlag);
            holder.appExtraFlag.setVisibility(View.VISIBLE);
        } else {
            holder.appExtraFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Colors the first case-insensitive match of the search text with the accent color: for
     * "MyApp" and search "app", startPos is 2 and endPos 5. It is only called after compareString
     * matched, so startPos is not -1.
     */
    private Spannable createSpannable(String str) {
        int startPos = str.toLowerCase().indexOf(currentSearchingString.toLowerCase());
        int endPos = startPos + currentSearchingString.length();
        Spannable spanString = Spannable.Factory.getInstance().newSpannable(str);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ResourcesCompat.getColor(inflater.getContext().getResources(), R.color.colorAccent, null));
        spanString.setSpan(colorSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        if (customFilter == null) {
            customFilter = new CustomFilter();
        }
        return customFilter;
    }

    private boolean compareString(CharSequence str1, String str2) {
        // Case-insensitive substring test with the query first: "cam" matches "Camera".
        return str2.toLowerCase().contains(str1.toString().toLowerCase());
    }

    public List<AppEntry> getCurrentEntries() {
        return isSearching() ? filteredList : originalList;
    }

    private boolean isSelected(int position) {
        return !isSearching() && selectedPositions.contains(position);
    }

    private class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The fields that the rows are drawn from change only in publishResults, on the UI
            // thread.
            String currentSearchingString = constraint.toString();
            List<AppEntry> filteredList;
            // An empty query returns originalList itself, so clearing the search shows every entry
            // again.
            if (currentSearchingString.isEmpty()) {
                filteredList = originalList;
            } else {
                filteredList = new ArrayList<>();
                for (AppEntry app : originalList) {
                    // An app is kept when either its name or its package name contains the query,
                    // ignoring case.
                    if (compareString(currentSearchingString, app.getAppName())
                            || compareString(currentSearchingString, app.getPackageName())) {
                        filteredList.add(app);
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredList;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Search text and list are swapped together before the redraw, so rows are highlighted
            // against the same query that produced them.
            currentSearchingString = charSequence.toString();
            filteredList = (ArrayList<AppEntry>) filterResults.values;
            notifyDataSetChanged();
        }


    }


}
