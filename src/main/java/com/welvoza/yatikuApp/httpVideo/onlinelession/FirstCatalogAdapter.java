/*
 * Drives a two-level lesson catalogue in one RecyclerView. The list holds parent rows, and
 * expanding one inserts a single child row right after it, whose content is fetched over HTTP. A
 * parent click flips isExpand, adds or removes the child bean, and calls getChildData. The HTTP
 * callback posts a Message to handler, and handleMessage either stores the parsed JSONArray in the
 * child bean at position + 1 or, on error, collapses the parent again. The static flags
 * CALLINGDATA and CALLCOMPLETE gate clicks while a request is pending, and clicks inside the child
 * list go to the ItemOnClickLisitener set by the caller.
 */
package com.welvoza.yatikuApp.httpVideo.onlinelession;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.talmenix.util.HttpUtil;
import com.welvoza.yatikuApp.R;

import java.util.List;

/**
 * At most one parent is expanded at a time, and its child row sits at its position + 1;
 * handleMessage and the collapse code both rely on that layout.
 */
public class FirstCatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Handler.Callback, ChildListAdapter.ItemOnClickListener {
    /**
     * Message code for a failed request; a successful response uses the literal code 1 in
     * getChildData and handleMessage.
     */
    private static final int TIMEOUT = 0;
    /**
     * The caller's list is stored as given and changed in place, since child rows are inserted
     * into and removed from it here.
     */
    private List<LessonBean> beans;
    private Context context;
    /**
     * Same values as LessonBean.PARENTVIEW and LessonBean.CHILDVIEW, so getItemViewType can
     * compare a bean's viewType directly.
     */
    private static final int PARENTVIEW = 1;
    private static final int CHILDVIEW = 2;
    /**
     * Created in the constructor with this adapter as its callback, so network results are applied
     * on the thread that constructed the adapter, which needs a Looper.
     */
    private Handler handler;
    /**
     * Static, so both flags are shared by every adapter instance in the process. CALLINGDATA stays
     * true from the start of a request until handleMessage gets its result or error; CALLCOMPLETE
     * is then set true and is what allows the open parent to collapse.
     */
    private static boolean CALLINGDATA = false;  //标记逻辑过程：正在请求数据
    private static boolean CALLCOMPLETE = false; //标记逻辑过程：完成请求数据
    private ItemOnClickLisitener lisitener;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case TIMEOUT: {
                Bundle bundle = msg.getData();
                int position = bundle.getInt("position");
                int Id = bundle.getInt("Id");
                // The request failed, so the parent at position is collapsed and its child row at
                // position + 1 is removed, leaving the list as it was before the click.
                LessonBean bean = beans.get(position);
                bean.setExpand(false);
                beans.remove(position + 1);
                if(lisitener != null){
                    lisitener.scrollTo(position);
                }
                notifyDataSetChanged();
                CALLINGDATA = false;
                CALLCOMPLETE = true;
                Toast.makeText(context,"请求超时，请重试",Toast.LENGTH_LONG).show();
                break;
            }
            case 1: {
                Bundle bundle = msg.getData();
                int pos = bundle.getInt("position");
                String result = bundle.getString("result");
                final JSONArray array = JSONArray.parseArray(result);
                // position is the parent's index, so its child row is the next bean: for parent 3
                // the array goes into beans.get(4), and the rebind below swaps the loading view
                // for the list.
                LessonBean childBean = beans.get(pos + 1);
                childBean.setChildData(array);
                CALLINGDATA = false;
                CALLCOMPLETE = true;
                notifyDataSetChanged();
                break;
            }
        }
        return false;
    }

    //点击回调接口
    public interface ItemOnClickLisitener{
        /**
         * Receives the arguments from ChildListAdapter unchanged, passed through by ItemOnClick
         * below.
         */
        void ItemOnClick(int childPosition, int parentPosition, int videoId, String url, int startTimer);
        /**
         * Called with the row to reveal after an expand or collapse.
         */
        void scrollTo(int position); //滚动到指定位置
    }

    public FirstCatalogAdapter(Context context, List<LessonBean> beans) {
        this.context = context;
        this.beans = beans;
        handler = new Handler(this);
    }

    /**
     * Any exception while looking up or casting the row's views is printed, and the fields not yet
     * assigned stay null.
     */
    public class ParentHolder extends RecyclerView.ViewHolder {
        private RelativeLayout parent_layout;  //父布局
        private ImageView parent_head;         //父布局头像
        private TextView parent_tv;            //父布局标题
        private ImageView parent_more;         //父布局更多按钮图片
        private View splitline;//分割线
        public ParentHolder(View itemView) {
            super(itemView);
            try {
                parent_layout = (RelativeLayout) itemView.findViewById(R.id.firstLayout);
                parent_head = (ImageView) itemView.findViewById(R.id.onlinelesson_parent_head);
                parent_tv = (TextView) itemView.findViewById(R.id.firsttitle);
                parent_more = (ImageView) itemView.findViewById(R.id.onlinelesson_parent_more);
                splitline = itemView.findViewById(R.id.splitline);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The nested RecyclerView gets its own vertical LinearLayoutManager here; its adapter is set
     * in onBindViewHolder.
     */
    public class ChildViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout child_item_loading; //加载布局
        private RecyclerView childList;          //子View列表
        public ChildViewHolder(View itemView) {
            super(itemView);
            child_item_loading = (LinearLayout) itemView.findViewById(R.id.child_item_loading);
            childList = (RecyclerView) itemView.findViewById(R.id.child_item_list);
            //设置LinearLayoutManager
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);
            childList.setLayoutManager(layoutManager);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try{
            if(viewType == PARENTVIEW){
                View v = LayoutInflater.from(context).inflate(R.layout.activity_onlinelesson_list_parentitem,null);
                return new ParentHolder(v);
            } else if(viewType == CHILDVIEW){
                View v = LayoutInflater.from(context).inflate(R.layout.activity_onlinelesson_list_childview,null);
                ChildViewHolder childViewHolder = new ChildViewHolder(v);
                return childViewHolder;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Parent rows are painted from isExpand, so any rebind restores the highlighted or plain
        // style; the click handler below also repaints the clicked holder directly.
        if (holder instanceof ParentHolder) {
            //填充数据
            ((ParentHolder) holder).parent_tv.setText(beans.get(position).getName());
            ((ParentHolder) holder).parent_layout.setTag(beans.get(position).getId());

            //是否展开
            if (beans.get(position).isExpand()) {
                ((ParentHolder) holder).parent_layout.setBackgroundColor(Color.parseColor("#1053bc"));
                ((ParentHolder) holder).parent_head.setVisibility(View.VISIBLE);
                ((ParentHolder) holder).parent_tv.setTextColor(Color.parseColor("#ffffff"));
                ((ParentHolder) holder).parent_more.setBackgroundResource(R.drawable.editor);
                ((ParentHolder) holder).splitline.setVisibility(View.VISIBLE);
            } else {
                ((ParentHolder) holder).parent_layout.setBackgroundColor(Color.parseColor("#ffffff"));
                ((ParentHolder) holder).parent_head.setVisibility(View.VISIBLE);
                ((ParentHolder) holder).parent_tv.setTextColor(Color.parseColor("#464646"));
                ((ParentHolder) holder).parent_more.setBackgroundResource(R.drawable.onlinelesson_parent_more);
                ((ParentHolder) holder).splitline.setVisibility(View.GONE);
            }

            ((ParentHolder) holder).parent_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The tag is the parent's Id, not its position, because rows shift as
                        // child rows come and go; getCurrentPosition maps it back to the current
                        // index.
                        int Id = (int) v.getTag();
                        int pos = getCurrentPosition(Id); //当前点击的ParentView的元素位置
                        // If the Id is no longer in the list, pos is -1 and beans.get throws
                        // before anything changes; the catch at the end prints the exception.
                        LessonBean bean = beans.get(pos);
                        if (!bean.isExpand()) { //当前元素未展开
                            // Looks for the parent that is open now; the first match is enough,
                            // since at most one parent is expanded.
                            int index = -1;
                            for (int i = 0;i < beans.size(); ++i) {
                                if(beans.get(i).isExpand()) {
                                    index = i;
                                    break;
                                }
                            }

                            if(index == -1){ //没有一个元素是展开的
                                bean.setExpand(true);
                                //获取Child数据
                                if(!CALLINGDATA){ //数据未正在请求中
                                    CALLINGDATA = true;
                                    CALLCOMPLETE = false;
                                    getChildData(pos,Id);
                                }

                                // The child row goes in at once with null childData, so it shows
                                // the loading view until handleMessage fills it.
                                LessonBean childBean = new LessonBean();
                                childBean.setViewType(CHILDVIEW);
                                childBean.setParentPos(pos);
                                beans.add(pos + 1,childBean);
                                notifyItemInserted(pos + 1);
                                //滚动到指定位置
                                if(pos == beans.size() - 2 && lisitener != null){
                                    lisitener.scrollTo(pos + 1);
                                }

                                ((ParentHolder) holder).parent_layout.setBackgroundColor(Color.parseColor("#1053bc"));
                                ((ParentHolder) holder).parent_head.setVisibility(View.VISIBLE);
                                ((ParentHolder) holder).parent_tv.setTextColor(Color.parseColor("#ffffff"));
                                ((ParentHolder) holder).parent_more.setBackgroundResource(R.drawable.editor);
                                ((ParentHolder) holder).splitline.setVisibility(View.VISIBLE);
                                return;
                            } else { //有已展开的元素，闭合当前已展开的元素
                                // Only one parent may be open, so the currently open one is
                                // collapsed first, together with its child row. Not while its
                                // child data is still loading: the response fills the row at its
                                // parent's position + 1, so the rows must stay in place until then.
                                if(CALLINGDATA){
                                    return;
                                }
                                // Removing the open parent's child at index + 1 moves every later
                                // row up by one, which the insert below must allow for.
                                beans.get(index).setExpand(false);
                                beans.remove(index + 1);
                                notifyItemRemoved(index + 1);
                                //滚动到指定位置
                                if(lisitener != null){
                                    lisitener.scrollTo(index);
                                }

                                // Rebinds every row so the collapsed parent is repainted in its
                                // plain style from its isExpand flag.
                                notifyDataSetChanged();
                                bean.setExpand(true);

                                //获取Child数据
                                if(!CALLINGDATA){ //数据未正在请求中
                                    CALLINGDATA = true;
                                    CALLCOMPLETE = false;
                                    // pos was read before the removal above, so a parent below the
                                    // collapsed one has moved up by one. Example: index 1 open
                                    // with its child at 2, click the parent at 4; it now sits at
                                    // 3, the child goes in at 4, and the request uses 3 so
                                    // handleMessage fills beans.get(4).
                                    if(pos > index){
                                        LessonBean childBean = new LessonBean();
                                        childBean.setViewType(CHILDVIEW);
                                        childBean.setParentPos(pos);
                                        beans.add(pos,childBean);
                                        getChildData(pos - 1, Id);
                                        notifyItemInserted(pos);
                                    } else {
                                        LessonBean childBean = new LessonBean();
                                        childBean.setViewType(CHILDVIEW);
                                        childBean.setParentPos(pos);
                                        beans.add(pos + 1,childBean);
                                        getChildData(pos, Id);
                                        notifyItemInserted(pos + 1);
                                    }
                                    //滚动到指定位置
                                    if(pos == beans.size() - 2 && lisitener != null){
                                        lisitener.scrollTo(pos + 1);
                                    }
                                }

                                ((ParentHolder) holder).parent_layout.setBackgroundColor(Color.parseColor("#1053bc"));
                                ((ParentHolder) holder).parent_head.setVisibility(View.VISIBLE);
                                ((ParentHolder) holder).parent_tv.setTextColor(Color.parseColor("#ffffff"));
                                ((ParentHolder) holder).parent_more.setBackgroundResource(R.drawable.editor);
                                ((ParentHolder) holder).splitline.setVisibility(View.VISIBLE);
                                return;
                            }
                        } else { //当前元素已展开
                            // The open parent collapses only after its request has ended with a
                            // response or error; clicks made while the request is pending are
                            // ignored.
                            if(CALLCOMPLETE){ //数据已经获取到CHILDVIEW中，可执行闭合操作
                                bean.setExpand(false);
                                beans.remove(pos + 1);
                                notifyItemRemoved(pos + 1);
                                //滚动到指定位置
                                if(lisitener != null){
                                    lisitener.scrollTo(pos);
                                }

                                ((ParentHolder) holder).parent_layout.setBackgroundColor(Color.parseColor("#ffffff"));
                                ((ParentHolder) holder).parent_head.setVisibility(View.VISIBLE);
                                ((ParentHolder) holder).parent_tv.setTextColor(Color.parseColor("#464646"));
                                ((ParentHolder) holder).parent_more.setBackgroundResource(R.drawable.onlinelesson_parent_more);
                                ((ParentHolder) holder).splitline.setVisibility(View.GONE);
                                CALLCOMPLETE = false;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if(holder instanceof ChildViewHolder){
            // With null childData the loading layout shows and the list stays hidden; once
            // handleMessage stores the array, the next bind shows the list. Each bind builds a new
            // ChildListAdapter whose clicks come back to this adapter.
            JSONArray array = beans.get(position).getChildData();
            if(array != null){
                ((ChildViewHolder) holder).child_item_loading.setVisibility(View.GONE);
                final ChildListAdapter childListAdapter = new ChildListAdapter(context,array);
                childListAdapter.setItemOnClickListener(this);
                ((ChildViewHolder) holder).childList.setAdapter(childListAdapter);
                ((ChildViewHolder) holder).childList.setVisibility(View.VISIBLE);
            } else { //设置加载
                ((ChildViewHolder) holder).child_item_loading.setVisibility(View.VISIBLE);
                final ChildListAdapter childListAdapter = new ChildListAdapter(context,array);
                childListAdapter.setItemOnClickListener(this);
                ((ChildViewHolder) holder).childList.setAdapter(childListAdapter);
                ((ChildViewHolder) holder).childList.setVisibility(View.GONE);
            }
        }
    }

    //根据当前的Tag来获取position
    private int getCurrentPosition(int Id){
        // Linear scan by Id: with duplicate Ids the first match wins, and -1 means the Id is not
        // in the list.
        for(int i = 0;i < beans.size(); ++i){
            if(Id == beans.get(i).getId()){
                return i;
            }
        }
        return -1;
    }

    //刷新数据，保持目前展开/闭合状态
    public void refresh(){
        // Re-requests the child data of the open parent; the response replaces the array in its
        // existing child row at index + 1 without changing which parent is expanded.
        int index = -1;
        for (int i = 0;i < beans.size(); ++i) {
            if(beans.get(i).isExpand()) {
                index = i;
                break;
            }
        }
        if(index == -1){ //没有展开的元素，无需刷新
            return;
        }
        int rid = beans.get(index).getId();
        // Marks a request as pending, which blocks collapsing or switching parents until the
        // result arrives.
        CALLINGDATA = true;
        CALLCOMPLETE = false;
        getChildData(index,rid);
    }

    //获取请求数据
    private void getChildData(final int position, final int Id){
        int userid = 1;
        HttpUtil.getLessioniVideoList(userid, Id,new HttpUtil.HttpCallbackListener() {
            @Override
            public void Finish(String response) {
                if(handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putString("result", response);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
            @Override
            public void Error(Exception e) {
                if(handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = TIMEOUT;
                    Bundle bundle = new Bundle();
                    bundle.putInt("position", position);
                    bundle.putInt("Id", Id);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return beans != null ? beans.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps a bean's viewType to PARENTVIEW or CHILDVIEW; any other value falls back to
        // RecyclerView's default type, 0.
        return beans.get(position).getViewType() == PARENTVIEW ? PARENTVIEW : beans.get(position).getViewType() == CHILDVIEW ? CHILDVIEW : super.getItemViewType(position);
    }

    //设置点击子项回调接口实现
    @Override
    public void ItemOnClick(int childPosition,int parentPosition, int videoId, String url, int startTimer) {
        if(lisitener != null){
            lisitener.ItemOnClick(childPosition,parentPosition,videoId,url,startTimer);
        }
    }

    //设置点击子项监听
    public void setItemOnClickLisitener(ItemOnClickLisitener lisitener){
        this.lisitener = lisitener;
    }
}
