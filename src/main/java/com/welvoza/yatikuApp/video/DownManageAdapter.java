/*
 * Binds a list of DownLoadBean to rows showing the title, the download state text and a selection
 * icon. A tap on the icon or on the title calls the listener with the row position stored in the
 * icon's tag. The list is held by reference, so changes the activity makes appear after
 * notifyDataSetChanged.
 */
package com.welvoza.yatikuApp.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.welvoza.yatikuApp.R;
import com.welvoza.yatikuApp.video.download.DownLoadBean;

import java.util.List;

/**
 * 多选适配器
 */
public class DownManageAdapter extends RecyclerView.Adapter<DownManageAdapter.MyViewHolder> {

    /**
     * The caller's list object, used as given and not copied.
     */
    private List<DownLoadBean> list;
    private Context context;
    /**
     * Until this is set, taps on rows do nothing.
     */
    private OnItemClickListener listener;

    public DownManageAdapter(Context context, List<DownLoadBean> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public DownManageAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // Inflated without a parent view.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_downmanage_item, null);
        DownManageAdapter.MyViewHolder holder = new DownManageAdapter.MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DownManageAdapter.MyViewHolder holder, final int position) {
        // An exception while binding is printed, and the row keeps whatever it showed before.
        try {
            // The two branches differ only in the icon resource, noselect or isselect.
            if (!list.get(position).isSelect()) {
                String title = list.get(position).getTitle();
                holder.tv_title.setText(title);
                holder.tv_download_state.setText(list.get(position).getDownTypeMsg());
                // The position is stored at bind time and read back on click, so after a rebind a
                // tap reports the row's current position.
                holder.img_select.setTag(position);
                holder.img_select.setBackgroundResource(R.mipmap.noselect);
                holder.img_select.setOnClickListener(v -> {
                    if (listener != null)
                        listener.onItemClick(v, (int) v.getTag());
                });
                // A title tap forwards the icon view and its tag, so both tap targets take the
                // same path into onItemClick.
                holder.tv_title.setOnClickListener(v -> {
                    if (listener != null)
                        listener.onItemClick(holder.img_select, (int) holder.img_select.getTag());
                });
            } else {
                String title = list.get(position).getTitle();
                holder.tv_title.setText(title);
                holder.tv_download_state.setText(list.get(position).getDownTypeMsg());
                holder.img_select.setTag(position);
                holder.img_select.setBackgroundResource(R.mipmap.isselect);
                holder.img_select.setOnClickListener(v -> {
                    if (listener != null)
                        listener.onItemClick(v, (int) v.getTag());
                });
                holder.tv_title.setOnClickListener(v -> {
                    if (listener != null)
                        listener.onItemClick(holder.img_select, (int) holder.img_select.getTag());
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return list != null ? list.size() : 0;
    }

    /**
     * Looks up the three child views once for each inflated row.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_title;
        private ImageView img_select;
        private TextView tv_download_state;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.title_id);
            img_select = itemView.findViewById(R.id.isselect_id);
            tv_download_state = itemView.findViewById(R.id.download_state);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public interface OnItemClickListener{
        /**
         * Receives the adapter position read from the icon's tag.
         */
        public void onItemClick(View view, int posiotn);
    }
}
