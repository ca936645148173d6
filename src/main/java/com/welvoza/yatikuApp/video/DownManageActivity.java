/*
 * Lists download records in a multi-select screen where the user can select rows one by one or all
 * at once, then delete the selected ones after a confirmation dialog. onCreate wires the views,
 * shows free storage, calls fileService.clearValidVideo, registers clicks, builds the list, starts
 * DownloadService and schedules a refresh every 5 seconds. The rows shown (list, also the
 * adapter's backing list) and the selected beans (selectlist) are shared by the click handlers,
 * the refresh and the delete dialog. The select-all button flips isSelectAll, and the handler then
 * relabels that button on the main thread.
 */
package com.welvoza.yatikuApp.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.welvoza.yatikuApp.R;
import com.welvoza.yatikuApp.util.Util;
import com.welvoza.yatikuApp.video.download.DownLoadBean;
import com.welvoza.yatikuApp.video.download.DownloadService;
import com.welvoza.yatikuApp.video.download.FileDownloadService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

//下载列表的
public class DownManageActivity extends Activity implements DownManageAdapter.OnItemClickListener, Handler.Callback, View.OnClickListener {
    /**
     * Intent extra key; initListView loads rows only when this extra is present, and its value is
     * not used beyond that null check.
     */
    public static final String LESSON_ID = "lessonId";
    private static final String TAG = "DownManageActivity";
    private RecyclerView listView;
    /**
     * The same object is given to the adapter, so setSelect or remove on it changes the drawn rows
     * once notifyDataSetChanged runs.
     */
    private List<DownLoadBean> list = null;
    private ImageView backBtn;
    private TextView title;
    private FileDownloadService fileService = null;

    private DownManageAdapter adapter = null;

    private TextView btnDelall, btnDel, tvAvail;
    private AlertDialog.Builder alertDialog;
    private DownManageAdapter.OnItemClickListener listener;

    private Handler handler;
    private static final int ISSELECTALL = 1;
    private static final int ISNOTSELECTALL = 0;
    /**
     * Selected beans; onItemClick and the delete lookup match entries by getId, while initListView
     * carries them across a refresh by getTid.
     */
    private List<DownLoadBean> selectlist = null;
    /**
     * Flipped on every select-all tap and changed nowhere else.
     */
    private boolean isSelectAll = false;
    /**
     * Kept from show() so that both dialog buttons can dismiss it.
     */
    private AlertDialog _dialog = null;
    /**
     * Single-thread scheduler that reloads the list every 5 seconds. A new one is created for each
     * instance of this screen, and shut down when it is destroyed.
     */
    private ScheduledExecutorService updateScheduled = Executors.newScheduledThreadPool(1);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is printed and swallowed, so the screen stays open with
        // whatever was set up before the failure.
        try {
            setContentView(R.layout.activity_downmanage);
            listView = findViewById(R.id.list_manage);
            backBtn = findViewById(R.id.back_btn);
            title = findViewById(R.id.title);
            btnDelall = findViewById(R.id.btn_delall);
            btnDel = findViewById(R.id.btn_del);
            tvAvail = findViewById(R.id.tv_avail);

            // The handler has this activity as its Callback, so the messages from onClick are
            // delivered to handleMessage.
            handler = new Handler(this);
            fileService = new FileDownloadService(this);
            selectlist = new ArrayList<>();
            listView.setLayoutManager(new LinearLayoutManager(DownManageActivity.this));
            //设置增加或删除条目的动画
            listView.setItemAnimator(new DefaultItemAnimator());
            //添加Android自带的分割线
            listView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

            // 查看可用空间
            String avail = Util.getFreeDataStorage(this);
            tvAvail.setText("可用空间：" + avail);

            // Runs before regEvent and the first initListView, so the first load comes after it.
            fileService.clearValidVideo();
            regEvent(true);
            initListView();

            // 启动下载服务
            Intent i = new Intent(this, DownloadService.class);
            // Sent each time the screen opens; DownloadService builds its executor only when none
            // is running, so repeated starts add no extra schedule.
            startService(i);

            // The first refresh runs 5 s after creation and then every 5 s.
            initScheduled();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces list and adapter with new objects from getAllDownload(). Without
     * LESSON_ID both stay as they were (null on the first call), so no rows are shown. Rows that
     * are selected stay selected, and selectlist then holds the new objects of exactly those rows.
     */
    private void initListView() {
        String lessonId = getIntent().getStringExtra(LESSON_ID);
        if (lessonId != null) {
            // Example: selectlist holds a bean with tid 7, and the new list has tids 7 and 9. Only
            // the new tid 7 bean is marked and kept, so a selected row that disappeared also
            // leaves the selection.
            list = fileService.getAllDownload();
            List<DownLoadBean> reselected = new ArrayList<>();
            for (DownLoadBean bean : list) {
                for (DownLoadBean selected : selectlist) {
                    // tid is an int, so == compares values.
                    if (selected.getTid() == bean.getTid()) {
                        bean.setSelect(true);
                        reselected.add(bean);
                    }
                }
            }
            selectlist = reselected;
            adapter = new DownManageAdapter(this, list);
            listView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
        }
        // When the extra is absent this sets the current adapter again, which is null until one is
        // built.
        listView.setAdapter(adapter);
    }

    private void initScheduled() {
        // The rebuild must run on the UI thread because it touches the RecyclerView; the executor
        // thread only posts it.
        this.updateScheduled.scheduleAtFixedRate(() -> runOnUiThread(() -> {
            initListView();
        }), 5, 5, TimeUnit.SECONDS);
    }

    /**
     * 注册事件监听
     *
     * @param reg 是否注册
     */
    private void regEvent(boolean reg) {
        // Passing false clears the three listeners.
        backBtn.setOnClickListener(reg ? this : null);
        btnDelall.setOnClickListener(reg ? this : null);
        btnDel.setOnClickListener(reg ? this : null);
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            finish();
        } else if (v == btnDelall && list != null) {
            // First tap selects every row and sets the label to "取消"; the next tap deselects them
            // all and restores "全选".
            isSelectAll = !isSelectAll;
            if (isSelectAll) {
                // Cleared first so rows that were already selected are not added twice.
                selectlist.clear();
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setSelect(true);
                    selectlist.add(list.get(i));
                }
                adapter.notifyDataSetChanged();
                handler.sendEmptyMessage(ISSELECTALL);
            } else {
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setSelect(false);
                    // DownLoadBean doesn't override equals, so remove matches the same instances,
                    // which is what both list and selectlist hold after initListView.
                    selectlist.remove(list.get(i));
                }
                adapter.notifyDataSetChanged();
                handler.sendEmptyMessage(ISNOTSELECTALL);
            }
        } else if (v == btnDel) {
            Log.e(TAG, "btn_del");
            // The confirmation dialog opens only with at least one selected row; otherwise a toast
            // asks for a selection.
            if (selectlist.size() > 0) {
                showAlertDialog(DownManageActivity.this);
            } else {
                Toast.makeText(this, "请选择要删除的视频", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // ISSELECTALL is 1 and ISNOTSELECTALL is 0; any other what value changes nothing but is
        // still reported as handled.
        switch (message.what) {
            case ISNOTSELECTALL:
                btnDelall.setText("全选");
                break;
            case ISSELECTALL:
                btnDelall.setText("取消");
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Toggles the tapped row by getId: if it is already in selectlist it is unmarked and
        // removed, otherwise it is marked and added.
        if (selectlist.size() > 0) {
            boolean isContain = false;
            for (int i = 0; i < selectlist.size(); i++) {
                if (selectlist.get(i).getId().equals(list.get(position).getId())) {
                    //切换状态
                    list.get(position).setSelect(false);
                    selectlist.remove(i);
                    adapter.notifyDataSetChanged();
                    isContain = true;
                }
            }
            if (!isContain) {
                list.get(position).setSelect(true);
                selectlist.add(list.get(position));
                adapter.notifyDataSetChanged();
            }
        } else {
            list.get(position).setSelect(true);
            selectlist.add(list.get(position));
            adapter.notifyDataSetChanged();
        }
    }

    private void showAlertDialog(Context context) {
        // A new builder and view are made each time delete is pressed.
        this.alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.activity_downmanage_alertdialog, null);
        Button cancleBtn = view.findViewById(R.id.btn_cancle);
        Button sureBtn = view.findViewById(R.id.btn_sure);
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dialog.dismiss();
            }
        });
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each selected bean is deleted through fileService by its tid. On success the
                // matching row is removed from list; on failure only a log line is written and the
                // row stays.
                for (int i = 0; i < selectlist.size(); i++) {
                    // Tid是唯一标识
                    String id = selectlist.get(i).getId();
                    boolean deteled = fileService.deleteById(selectlist.get(i).getTid());
                    if (deteled) {
                        int index = -1;
                        // The scan does not stop early, so index ends as the last row whose id
                        // matches.
                        for (int j = 0; j < list.size(); j++) {
                            if (list.get(j).getId().equals(id)) {
                                index = j;
                            }
                        }
                        list.remove(index);
                    } else {
                        Log.e(TAG, "删除" + id + "失败");
                    }
                }
                // Cleared after the loop whether or not each deletion succeeded.
                selectlist.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                _dialog.dismiss();
            }
        });
        alertDialog.setView(view);
        this._dialog = alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Cancels the 5 s refresh task together with its thread.
        updateScheduled.shutdownNow();
        super.onDestroy();
    }
}
