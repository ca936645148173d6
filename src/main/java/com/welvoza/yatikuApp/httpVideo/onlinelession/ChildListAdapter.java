/*
 * Shows groups from a fastjson array, each as a title taken from Name above a nested three-column
 * grid of its quesItem entries. The outer adapter creates a new ChildListItemAdapter on every
 * bind. On a click, an inner item finds its owning group by matching the item's videoId to a
 * group's Id. It then passes the item index, group index, videoId, the group's FileName and the
 * item's startTimer to the one listener set through setItemOnClickListener.
 * GirlSpacingItemDecoration spaces the grid cells, and both adapters read the arrays they were
 * given directly.
 */
package com.welvoza.yatikuApp.httpVideo.onlinelession;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.talmenix.util.Util;
import com.talmenix.widget.RoundProgressBar;
import com.welvoza.yatikuApp.R;

public class ChildListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private JSONArray array;
    /**
     * Shared by every inner adapter; while it is null, item clicks do nothing.
     */
    private ItemOnClickListener listener;

    public ChildListAdapter(Context context, JSONArray array) {
        this.context = context;
        this.array = array;
    }

    /**
     * Receives, in this order, the item's index in its group, the group's index, the item's
     * videoId, the group's FileName and the item's startTimer.
     */
    public interface ItemOnClickListener{
        void ItemOnClick(int child,int parent,int pos,String vfile,int tar);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChildListHolder holder = null;
        try {
            View v = LayoutInflater.from(context).inflate(R.layout.child_item_list_item, null);
            holder = new ChildListHolder(v);
        }catch (Exception e){
            e.printStackTrace();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if(holder instanceof ChildListHolder){
                ((ChildListHolder) holder).title.setText(array.getJSONObject(position).getString("Name"));
                // A fresh inner adapter per bind makes a recycled row always show the group now at
                // this position.
                ChildListItemAdapter itemAdapter = new ChildListItemAdapter(context, array.getJSONObject(position).getJSONArray("quesItem"));
                ((ChildListHolder) holder).recyclerView.setAdapter(itemAdapter);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return array != null ? array.size() : 0;
    }

    /**
     * Linear search for the first group whose Id equals videoId, returning -1 when none matches.
     */
    private int getParentPosition(int videoId){
        for(int i=0;i<array.size();i++){
            if(array.getJSONObject(i).getIntValue("Id") == videoId){
                return i;
            }
        }
        return -1;
    }

    public class ChildListHolder extends RecyclerView.ViewHolder{
        public TextView title;
        public RecyclerView recyclerView;
        /**
         * The layout manager and decoration are attached once per holder rather than per bind, so
         * recycling a row never stacks a second decoration.
         */
        public ChildListHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.child_item_list_title);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.child_item_list_content);
            GridLayoutManager layoutManager = new GridLayoutManager(context,3);
            recyclerView.setLayoutManager(layoutManager);
            GirlSpacingItemDecoration decoration = new GirlSpacingItemDecoration(3, Util.dip2px(context, 20), true);
            recyclerView.addItemDecoration(decoration);
        }
    }

    public void setItemOnClickListener(ItemOnClickListener listener){
        this.listener = listener;
    }

    public class ChildListItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private Context context;
        private JSONArray itemArray;

        public ChildListItemAdapter(Context context, JSONArray itemArray) {
            this.context = context;
            this.itemArray = itemArray;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ChildListItemHolder holder = null;
            try {
                View v = LayoutInflater.from(context).inflate(R.layout.activity_onlinelesson_secondlist_item, null);
                holder = new ChildListItemHolder(v);
            }catch (Exception e){
                e.printStackTrace();
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                if(holder instanceof ChildListItemHolder){
                    String name = itemArray.getJSONObject(position).getString("quesName");
                    // Names longer than five characters are cut to their first five plus an
                    // ellipsis, so "abcdefg" shows as "abcde...".
                    if(name.length()>5){
                        String temp = name.substring(0,5);
                        String newName = temp+"...";
                        ((ChildListItemHolder) holder).itemText.setText(newName);
                    }else
                        ((ChildListItemHolder) holder).itemText.setText(name);
                    // A TotalCount of 0 hides the bar. Otherwise the bar shows, its max is
                    // TotalCount and its progress is userOkQuestionCount.
                    if(itemArray.getJSONObject(position).getIntValue("TotalCount")==0){
                        ((ChildListItemHolder) holder).planBar.setVisibility(View.GONE);
                    }else{
                        ((ChildListItemHolder) holder).planBar.setVisibility(View.VISIBLE);
                        ((ChildListItemHolder) holder).planBar.setMax(itemArray.getJSONObject(position).getIntValue("TotalCount"));
                        ((ChildListItemHolder) holder).planBar.setProgress(itemArray.getJSONObject(position).getIntValue("userOkQuestionCount"));
                    }
                    ((ChildListItemHolder) holder).itemLayout.setTag(position);
                    ((ChildListItemHolder) holder).itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(listener!=null){
                                // The tag holds the position stored at bind time, so the click
                                // acts on the item this view last showed.
                                int childPos = (int) v.getTag();
                                // The owning group is looked up by videoId, not by which adapter
                                // was clicked, and its FileName is what gets passed on.
                                int parentPos = getParentPosition(itemArray.getJSONObject(childPos).getIntValue("videoId"));
                                int videoId = itemArray.getJSONObject(childPos).getIntValue("videoId");
                                String FileName = array.getJSONObject(parentPos).getString("FileName");
                                int startTimer = itemArray.getJSONObject(childPos).getIntValue("startTimer");
                                listener.ItemOnClick(childPos,parentPos,videoId,FileName,startTimer);
                            }
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return itemArray != null ? itemArray.size() : 0;
        }

        public class ChildListItemHolder extends RecyclerView.ViewHolder{

            private RelativeLayout itemLayout;
            private TextView itemText;
            private RoundProgressBar planBar;

            public ChildListItemHolder(View itemView) {
                super(itemView);
                itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
                itemText = (TextView) itemView.findViewById(R.id.itemText);
                planBar = (RoundProgressBar) itemView.findViewById(R.id.planBar);
            }
        }

    }

    public class GirlSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount; //一行多少项
        private int spacing; //间隔
        private boolean includeEdge; //是否包括左右边缘

        public GirlSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view); // item position
            // The cell's index within its row; with three spans, position 4 falls in column 1.
            int column = position % spanCount; // item column
            if (includeEdge) {
                // With edges, each cell gets spacing*(spanCount+1)/spanCount in total and every
                // gap equals spacing: for spanCount 3 and spacing 60, the columns get left/right
                // 60/20, 40/40 and 20/60.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
                // Only the first row gets top spacing while every row gets bottom spacing, so rows
                // sit one spacing apart with spacing above and below the grid.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges the outer sides get nothing: for spanCount 3 and spacing 60, the
                // columns get 0/40, 20/20 and 40/0, still leaving 60 between neighbours.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                // Every row after the first gets top spacing, leaving none above the first row or
                // below the last.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

}
