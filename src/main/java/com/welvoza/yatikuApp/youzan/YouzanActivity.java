/*
 * Shows a web store page in a YouzanBrowser and watches its navigations for a URL that carries
 * both order_no= and &kdt_id=. When such a URL appears, the two values start a Timer that calls
 * HttpUtil.getTransactionState on the timer's thread every few seconds. A positive response goes
 * back through a main-thread Handler, which stops the timer, posts a YouzanEvent on the default
 * EventBus and finishes the activity. The timer field is the state these steps share:
 * getTransactionState replaces it, and handleMessage and onDestroy cancel it and clear it.
 */
package com.welvoza.yatikuApp.youzan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.talmenix.util.HttpUtil;
import com.welvoza.yatikuApp.R;
import com.youzan.androidsdk.basic.YouzanBrowser;
import com.youzan.androidsdk.basic.web.plugin.YouzanWebViewClient;
import com.youzan.androidsdk.event.AbsAuthEvent;
import com.youzan.androidsdk.event.AbsChooserEvent;
import com.youzan.androidsdk.event.AbsShareEvent;
import com.youzan.androidsdk.event.AbsStateEvent;
import com.youzan.androidsdk.model.goods.GoodsShareModel;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own Handler.Callback so poll results return to the main thread, and as the
 * pull-to-refresh listener.
 */
public class YouzanActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,Handler.Callback{
    /**
     * Intent extra key whose string value is loaded as the first page in onCreate.
     */
    public static final String KEY_URL="url";
    /**
     * Message.what value sent only when a poll returns a positive result.
     */
    private static final int STOPLOADING = 101;
    private YouzanBrowser mView;
    private Toolbar toolbar;
    private SwipeRefreshLayout refreshLayout;
    private Handler handler;
    /**
     * Null whenever no poll is running; handleMessage treats a null timer as a poll that has
     * already ended.
     */
    private Timer timer;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case STOPLOADING:
                try {
                    // The null check makes this branch run once: if several polls succeed before
                    // cancel takes effect, only the first message posts the event and finishes,
                    // and messages that arrive after onDestroy are ignored as well.
                    if(timer!=null){
                        timer.cancel();
                        timer=null;
                        Bundle bundle=msg.getData();
                        // Reads back the keys written in getTransactionState; key holds the kdt_id
                        // value taken from the URL.
                        String order_no=bundle.getString("order_no");
                        String key=bundle.getString("key");
                        EventBus.getDefault().post(new YouzanEvent(order_no,key));
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Returning false lets the Handler go on to its own handleMessage.
        return false;
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_youzan);
            // Created on the main thread, so messages sent from the timer thread are handled on
            // the main thread.
            handler=new Handler(this);
            setupViews();
            setupYouzan();
            // The URL is loaded only after the web client and subscriptions are in place, so the
            // first navigation is already watched.
            String url=getIntent().getStringExtra(KEY_URL);
            mView.loadUrl(url);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    private void setupViews() {
        mView=findViewById(R.id.view);
        toolbar=findViewById(R.id.toolbar);
        refreshLayout=findViewById(R.id.swipe);

        mView.setWebViewClient(new YouzanWebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                try {
                    Uri uri=request.getUrl();
                    String url=uri.toString().trim();
                    final String order_no_tag="order_no=";
                    final String kdt_id_tag="&kdt_id=";
                    // If &kdt_id= comes before order_no= in the URL, the substring call throws,
                    // the catch logs it and no poll starts.
                    if(url.contains(order_no_tag) && url.contains(kdt_id_tag)){
                        int index_order_no=url.indexOf(order_no_tag);
                        int index_kdt_id=url.indexOf(kdt_id_tag);
                        // Only the first occurrence of each tag is used. For
                        // "...?order_no=E1&kdt_id=42", order_no is "E1" and kdt_id is "42". kdt_id
                        // ends at the next '&', so later parameters stay out of it.
                        final String order_no=url.substring(index_order_no+order_no_tag.length(),index_kdt_id);
                        final String kdt_id=url.substring(index_kdt_id+kdt_id_tag.length()).split("&")[0];
                        // 在这里拦截有赞的返回，轮询订单的交易状态
                        getTransactionState(order_no,kdt_id);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Always defers to the parent client, so the matched URL still loads normally and
                // interception only adds the poll.
                return super.shouldOverrideUrlLoading(view, request);
            }

        });


        toolbar.setTitle(R.string.loading_page);
        toolbar.inflateMenu(R.menu.menu_youzan_share);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.action_share:
                        //调用有赞SDK开始分享
                        mView.sharePage();
                        return true;
                }
                return false;
            }
        });

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.BLUE,Color.RED);
        // Stays disabled until an AbsStateEvent arrives and turns it on.
        refreshLayout.setEnabled(false);
    }

    //在webview中监听事件
    private void setupYouzan() {
        mView.subscribe(new AbsAuthEvent() {
            @Override
            public void call(Context context, boolean needLogin) {
                Log.i("1","11");
            }
        });


        mView.subscribe(new AbsChooserEvent() { //如果页面中有上传文件等表单元素
            @Override
            public void call(Context context, Intent intent, int requestCode)
                    throws ActivityNotFoundException {
                // 调用 startActivityForResult(intent,requestCode);
                startActivityForResult(intent,requestCode);
            }
        });

         mView.subscribe(new AbsStateEvent() { //页面状态的事件处理
            @Override
            public void call(Context context) {
                toolbar.setTitle(mView.getTitle()); //自己定义事件获取页面title
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(true);
             }
         });
         mView.subscribe(new AbsShareEvent() {
             @Override
             public void call(Context context, GoodsShareModel data) {
                 //回调，使用系统分享自定义分享
                 String shareContent = data.getDesc() + data.getLink();

                 Intent sendIntent = new Intent();
                 sendIntent.setAction(Intent.ACTION_SEND);
                 sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                 sendIntent.putExtra(Intent.EXTRA_SUBJECT, data.getTitle());
                 // The shared text is the description followed directly by the link, with no
                 // separator.
                 sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 sendIntent.setType("text/plain");
                 startActivity(sendIntent);
             }
         });
    }




    @Override
    public void onBackPressed() {
        // Only when the web view has no page to go back to does back fall through and leave the
        // activity.
        if(!mView.pageGoBack()){
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        //下拉到底刷新页面
        mView.reload();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser is not forwarded, so the page gets no file result in that case.
        if(resultCode == Activity.RESULT_OK){
            mView.receiveFile(requestCode,data); //调用，发送回调到js
        }
    }


    @Override
    protected void onDestroy() {
        // The poll ends with the screen.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        super.onDestroy();
    }

    /**
     * Starts one poll per matched URL; a second match replaces the running timer instead of adding
     * another one.
     */
    private void getTransactionState(final String order_no,final String key){
        // 停止上一次的轮询，避免旧计时器一直运行
        if(timer!=null){
            timer.cancel();
        }
        timer=new Timer();
        final TimerTask timerTask=new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread on each tick, using the order_no and key captured
                // from the call.
                HttpUtil.getTransactionState(order_no, key, new HttpUtil.HttpCallbackListener() {
                    @Override
                    public void Finish(String response) {
                        // The response text is read as an integer; only a value above zero ends
                        // polling, while zero or a negative value leaves the timer running.
                        int res=Integer.parseInt(response);
                        if(res>0&&handler!=null){
                            // The two identifiers travel in the message's data Bundle so
                            // handleMessage can rebuild the event on the main thread.
                            Message msg=new Message();
                            msg.what=STOPLOADING;
                            Bundle bundle=msg.getData();
                            bundle.putString("order_no",order_no);
                            bundle.putString("key",key);
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void Error(Exception e) {
                        Log.i("11",e.toString());
                    }
                });
            }
        };
        // Polls immediately, then every 3000 ms, until handleMessage or onDestroy cancels the
        // timer.
        timer.schedule(timerTask, 0, 3000);
    }
}
