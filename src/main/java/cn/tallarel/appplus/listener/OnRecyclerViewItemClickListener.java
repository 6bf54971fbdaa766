/*
 * Click and long-click callbacks for a list row at an adapter position, each returning a boolean.
 */
package cn.tallarel.appplus.listener;

import android.view.View;

public interface OnRecyclerViewItemClickListener {
    boolean onClick(View view, int position);

    boolean onLongClick(View view, int position);
}
