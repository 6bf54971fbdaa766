/*
 * Holds one detail row's root view and its two text views, looked up once when the row is created
 * so AppDetailAdapter can bind name, value and a tap listener.
 */
package cn.tallarel.appplus.appdetail;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.tallarel.appplus.R;

public class AppDetailViewHolder extends RecyclerView.ViewHolder {
    public View itemVew;
    public AppCompatTextView itemName;
    public AppCompatTextView itemValue;
    public AppDetailViewHolder(View itemView) {
        super(itemView);
        itemVew = itemView;
        itemName = itemView.findViewById(R.id.itemName);
        itemValue = itemView.findViewById(R.id.itemValue);
    }
}
