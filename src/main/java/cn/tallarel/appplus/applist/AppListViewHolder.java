/*
 * Holds the views of one app row and routes its input. A tap or long press goes to the adapter
 * first and reaches the separate item listener only when the adapter does not handle it. The check
 * box is used only to deselect its row.
 */
package cn.tallarel.appplus.applist;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import cn.tallarel.appplus.R;
import cn.tallarel.appplus.listener.OnRecyclerViewItemClickListener;

public class AppListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    public AppCompatImageView appIcon;
    public AppCompatTextView appName;
    public AppCompatTextView packageName;
    public AppCompatTextView apkPlacement;
    public AppCompatCheckBox checkBox;
    public AppCompatTextView version;
    public AppCompatTextView appExtraFlag;
    private AppListAdapter mAdapter;
    private OnRecyclerViewItemClickListener onAppItemClickListener;

    /**
     * Without an adapter, clicks go only to the item listener, and unchecking the box does not
     * deselect.
     */
    public AppListViewHolder(View itemView) {
        this(itemView, null);
    }

    public AppListViewHolder(View itemView, AppListAdapter adapter) {
        super(itemView);
        this.mAdapter = adapter;
        appName = itemView.findViewById(R.id.appName);
        appIcon = itemView.findViewById(R.id.appIcon);
        appExtraFlag = itemView.findViewById(R.id.appExtraFlag);
        version = itemView.findViewById(R.id.version);
        apkPlacement = itemView.findViewById(R.id.apkPlacement);
        packageName = itemView.findViewById(R.id.packageName);
        checkBox = itemView.findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener onItemClickListener) {
        this.onAppItemClickListener = onItemClickListener;
    }

    @Override
    public void onClick(View v) {
        // getLayoutPosition is the row's position in the current layout; the fragment's onClick
        // uses it to index the adapter's current entries.
        if (mAdapter != null && mAdapter.onClick(v, getLayoutPosition())) return;
        if (onAppItemClickListener != null) {
            onAppItemClickListener.onClick(v, getLayoutPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mAdapter != null && mAdapter.onLongClick(v, getLayoutPosition())) return true;
        if (onAppItemClickListener != null) {
            onAppItemClickListener.onLongClick(v, getLayoutPosition());
        }
        // Always reports the long press as handled, so Android does not also fire a click
        // afterwards.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the box deselects its row, which hides the box; a shown box is always checked.
        if (!isChecked && mAdapter != null) mAdapter.onClick(buttonView, getLayoutPosition());
        // Re-checking calls this handler again with true, which only repeats this no-op call.
        checkBox.setChecked(true);
    }
}
