/*
 * RecyclerView adapter that draws each AppDetail in the list it is given as a name and value row
 * and forwards row taps to an optional OnRecyclerViewItemClickListener. It keeps a reference to
 * the caller's list, so item count and contents follow that list.
 */
package cn.tallarel.appplus.appdetail;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.tallarel.appplus.R;
import cn.tallarel.appplus.listener.OnRecyclerViewItemClickListener;

import java.util.List;

public class AppDetailAdapter extends RecyclerView.Adapter<AppDetailViewHolder> {
    private List<AppDetail> infos;
    private OnRecyclerViewItemClickListener onClickListener;
    public AppDetailAdapter(List<AppDetail> infos){
        this.infos = infos;
    }

    @Override
    public AppDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_app_detail_item, parent, false);
        return new AppDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AppDetailViewHolder holder, final int position) {
        if (holder != null){
            AppDetail entry = infos.get(position);
            if (entry != null){
                holder.itemName.setText(entry.getItemName());
                holder.itemValue.setText(entry.getItemValue());

                if (onClickListener != null){
                    // The listener is attached at bind time, so it must be set before rows are
                    // bound; one set later reaches only rows bound after that.
                    holder.itemVew.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // getLayoutPosition is read at tap time, so the reported position is
                            // the row's current one, not the one it was bound with.
                            onClickListener.onClick(v, holder.getLayoutPosition());
                        }
                    });
                }

            }
        }
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewItemClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }
}
