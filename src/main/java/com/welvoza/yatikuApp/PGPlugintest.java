/*
 * Exposes native functions to the uni-app JS layer as a StandardFeature plugin, where the bridged
 * methods take the calling webview and the JS argument array, usually with a callback ID or first
 * value at index 0 and a JSON object of named parameters at index 1. Most of them read those
 * parameters and either start an Activity (video, live, lesson, Youzan, QQ share) or call the WX
 * SDK, while the synchronous ones return a string built by JSUtil.wrapJsVar. RegPushCallback and
 * buySuccess store the webview and argument array in MainApplication and register this plugin on
 * EventBus. The pushCallBack and youzanCallBack subscribers later answer the stored callback IDs,
 * so they rely on the matching registration method having run first.
 */
package com.welvoza.yatikuApp;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.talmenix.common_lesson.activity.LessonActity;
import com.talmenix.util.HttpUtil;
import com.talmenix.util.SPUtil;
import com.talmenix.util.Util;
import com.welvoza.yatikuApp.alipush.PushDB;
import com.welvoza.yatikuApp.alipush.PushEvent;
import com.welvoza.yatikuApp.enums.AppEnum;
import com.welvoza.yatikuApp.videoActivity.LiveActivity;
import com.welvoza.yatikuApp.videoActivity.MainActivity;
import com.welvoza.yatikuApp.wxapi.WXEntryActivity;
import com.welvoza.yatikuApp.youzan.YouzanActivity;
import com.welvoza.yatikuApp.youzan.YouzanEvent;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标准 Native 插件模块
 *
 */
public class PGPlugintest extends StandardFeature {
    /**
     * Log tag used by jumpToMini.
     */
    private static final String TAG = "PGPlugintest";

    /**
     * 验证UNIApp 标准 Native 插件 无返回值扩展API 调用方式
     *
     * @param pWebview JS运行的环境对象, 该环境所属的 Activity 对象可以通过 pWebview.getActivity() 获取
     * @param pArgs    JS执行插件API传递的参数信息, 示例参数FileName在JS层的 'plus.PGPlugintest.PluginTestFunction' API 调用需要传递
     */
    public void PluginTestFunction(IWebview pWebview, JSONArray pArgs) {
        //实现 UNIApp 标准 Native 插件调用逻辑
        try {
            //获取JS传递的第二个参数
            JSONObject jsonobject = pArgs.getJSONObject(1);
            // A missing FileName key makes getString throw a JSONException, which the catch below
            // turns into a long toast showing the message.
            Intent intent = new Intent(pWebview.getActivity(), MainActivity.class);
            //在intent中添加JS传递的参数FileName
            intent.putExtra("FileName", jsonobject.getString("FileName"));
            //跳转MainActivity
            pWebview.getActivity().startActivity(intent);
        } catch (Exception e) {
            //捕获并处理异常
            Toast.makeText(pWebview.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 播放网络视频
     *
     * @param pWebview
     * @param pArgs
     */
    public void PluginPlayHttpVideoFunction(IWebview pWebview, JSONArray pArgs) {
        try {
            //获取JS传递的第二个参数
            JSONObject jsonobject = pArgs.getJSONObject(1);
            // Playback parameters go into static fields of the httpVideo MainActivity instead of
            // intent extras, so they must be set before startActivity and keep their values until
            // the next call overwrites them.
            com.welvoza.yatikuApp.httpVideo.MainActivity.vid = jsonobject.getInt("vid");
            // Lastplaytime is filled from DBservice.GetVoideChedule for the same vid read on the
            // line above.
            com.welvoza.yatikuApp.httpVideo.MainActivity.Lastplaytime = new DBservice(pWebview.getContext()).GetVoideChedule(jsonobject.getInt("vid"));
            com.welvoza.yatikuApp.httpVideo.MainActivity.VIDEO_URL = jsonobject.getString("FileName");
            Intent intent = new Intent();
            intent.setClass(pWebview.getActivity(), com.welvoza.yatikuApp.httpVideo.MainActivity.class);
            pWebview.getActivity().startActivity(intent);
        } catch (Exception e) {
            // Any failure, including a missing vid or FileName, is shown to the user as a long
            // toast instead of starting playback.
            Toast.makeText(pWebview.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void PluginDownVodeFunction(IWebview pWebview, JSONArray pArgs) {
    }

    /**
     * 验证UNIApp 标准 Native 插件  无返回值扩展API 数组参数调用方式，一个数组内的参数不同类型
     *
     * @param pWebview JS运行的环境对象, 该环境所属的 Activity 对象可以通过 pWebview.getActivity() 获取
     * @param pArgs    JS执行插件API传递的参数信息, 示例参数time在JS层的 'uni.requireNativePlugin('PGPlugintest').PluginTestFunctionArrayArgu' API 调用需要传递
     */
    public void PluginTestFunctionArrayArgu(IWebview pWebview, JSONArray pArgs) {
        // Index 0 is the JS callback ID; optString gives a default instead of throwing when it is
        // absent.
        String CallBackID = pArgs.optString(0);
        String ReturnString = null;

        // Index 1 holds the four values as JSON array text that is parsed again here, so fewer
        // than four entries makes getString throw; for example, ["a","b","c","d"] yields
        // "a-b-c-d".
        try {
            //获取JS传递的参数
            JSONArray trueArgs = new JSONArray(pArgs.optString(1));
            //获取JS传递的第一个参数RetArgu1
            String RetArgu1 = trueArgs.getString(0);
            //获取JS传递的第二个参数RetArgu2
            String RetArgu2 = trueArgs.getString(1);
            //获取JS传递的第三个参数RetArgu3
            String RetArgu3 = trueArgs.getString(2);
            //获取JS传递的第四个参数RetArgu4
            String RetArgu4 = trueArgs.getString(3);

            //拼接返回字符串
            ReturnString = RetArgu1 + "-" + RetArgu2 + "-" + RetArgu3 + "-" + RetArgu4;
        } catch (JSONException e) {
            //捕获并处理异常
            e.printStackTrace();
            // A parse failure reaches the callback as an error with its message.
            JSUtil.execCallback(pWebview, CallBackID, e.getMessage(), JSUtil.ERROR, false);
            // Returning here stops the success callback below from firing after the error
            // callback.
            return;
        }

        // Reached only when parsing succeeded, because the catch returns after sending the error.
        JSUtil.execCallback(pWebview, CallBackID, ReturnString, JSUtil.OK, false);
    }

    /**
     * 验证UNIApp 标准 Native 插件  有返回值同步扩展API 数组参数调用方式，一个数组内的参数不同类型
     *
     * @param pWebview JS运行的环境对象, 该环境所属的 Activity 对象可以通过 pWebview.getActivity() 获取
     * @param pArgs    JS执行插件API传递的参数信息, 示例参数time在JS层的 'uni.requireNativePlugin('PGPlugintest').PluginTestFunctionSyncArrayArgu' API 调用需要传递
     * @return 返回JS调用者的JSON格式数据, 在js层直接使用 'plus.PGPlugintest.PluginTestFunctionSyncArrayArgu' API 返回值
     */
    public String PluginTestFunctionSyncArrayArgu(IWebview pWebview, JSONArray pArgs) {
        // Left null when a JSONException is caught, and that null is what gets wrapped and
        // returned.
        JSONObject jsonRet = null;

        // Unlike the callback variant, the four values are taken directly from index 0 as an
        // array, with no callback ID in front of them.
        try {
            //获取JS传递的参数
            JSONArray trueArgs = pArgs.optJSONArray(0);
            //获取JS传递的第一个参数RetArgu1
            String RetArgu1 = trueArgs.getString(0);
            //获取JS传递的第二个参数RetArgu2
            String RetArgu2 = trueArgs.getString(1);
            //获取JS传递的第三个参数RetArgu3
            String RetArgu3 = trueArgs.getString(2);
            //获取JS传递的第四个参数RetArgu4
            String RetArgu4 = trueArgs.getString(3);

            //构造返回数据JSON格式字符串
            jsonRet = new JSONObject();
            //添加第一个返回结果值
            jsonRet.putOpt("RetArgu1", RetArgu1);
            //添加第二个返回结果值
            jsonRet.putOpt("RetArgu2", RetArgu2);
            //添加第三个返回结果值
            jsonRet.putOpt("RetArgu3", RetArgu3);
            //添加第四个返回结果值
            jsonRet.putOpt("RetArgu4", RetArgu4);
        } catch (JSONException e) {
            //捕获并处理异常
            e.printStackTrace();
        }

        //返回结果Json对象
        return JSUtil.wrapJsVar(jsonRet);
    }

    /**
     * 验证UNIApp 标准 Native 插件  有返回值同步扩展API 调用方式
     *
     * @param pWebview JS运行的环境对象, 该环境所属的 Activity 对象可以通过 pWebview.getActivity() 获取
     * @param pArgs    JS执行插件API传递的参数信息, 参数time在JS层的 'uni.requireNativePlugin('PGPlugintest').PluginTestFunctionSync' API 调用需要传递
     * @return 返回JS调用者的JSON格式数据, 在js层直接使用 'plus.PGPlugintest.PluginTestFunctionSync' API 返回值
     */
    public String PluginTestFunctionSync(IWebview pWebview, JSONArray pArgs) {
        //获取JS传递的第一个参数
        String time = pArgs.optString(0);
        //获取JS传递的第二个参数
        String time1 = pArgs.optString(1);
        //获取JS传递的第三个参数
        String time2 = pArgs.optString(2);
        //获取JS传递的第四个参数
        String time3 = pArgs.optString(3);

        //返回单独字符串结果信息
        String strRet = time + "-" + time1 + "-" + time2 + "-" + time3;


        //返回结果String字符串
        return JSUtil.wrapJsVar(strRet, true);
    }

    /**
     * 获取本地保存的设备ID及系统信息
     *
     * @param pWebview JS运行的环境对象
     * @param pArgs    JS执行插件API传递的参数信息
     * @return 返回JS调用者的JSON格式数据
     */
    public String GetClientId(IWebview pWebview, JSONArray pArgs) {
        // Read from the saveDeviceId preferences file, defaulting to an empty string when nothing
        // has been saved yet.
        String DeviceId;
        //读取本地保存的设备ID
        DeviceId = new SPUtil(pWebview.getContext(), "saveDeviceId").getString("deviceId", "");


        //构造返回数据JSON格式字符串
        JSONObject jsonRet = new JSONObject();
        try {
            //添加返回结果值
            jsonRet.putOpt("ClientId", DeviceId);
            // The same device ID is reported under both ClientId and token.
            jsonRet.putOpt("token", DeviceId);
            // PhoneStyle carries the value of Util.getSystem().
            jsonRet.putOpt("PhoneStyle", Util.getSystem());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        //返回结果Json对象
        return JSUtil.wrapJsVar(jsonRet);
    }

    public void PluginPlayLiveFunction(IWebview pWebview, JSONArray pArgs) {
        // All six keys are required: a missing one throws before the intent is built, and the
        // exception is only printed, so JS gets no signal.
        try {
            //获取JS传递的第二个参数
            JSONObject jsonobject = pArgs.getJSONObject(1);
            String uId = jsonobject.getString("uId");
            String uName = jsonobject.getString("uName");
            String rtmp = jsonobject.getString("rtmp");
            String ChatId = jsonobject.getString("ChatId");
            String liveId = jsonobject.getString("liveId");
            String accessToken = jsonobject.getString("accessToken");
            // Keys are renamed on the way: uId becomes userId and uName becomes userName for
            // LiveActivity.
            Intent intent = new Intent(pWebview.getActivity(), LiveActivity.class);
            intent.putExtra("userId", uId);
            intent.putExtra("userName", uName);
            intent.putExtra("rtmp", rtmp);
            intent.putExtra("ChatId", ChatId);
            intent.putExtra("liveId", liveId);
            intent.putExtra("accessToken", accessToken);
            pWebview.getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取本地推送列表
     *
     * @param pWebview
     * @param pArgs
     */
    public String GetPushList(IWebview pWebview, JSONArray pArgs) {
        // Without an object at index 1 or its isDone, the list comes back empty.
        JSONArray pushArr = new JSONArray();
        try {
            PushDB pushDB = new PushDB(pWebview.getContext());
            JSONObject obj = pArgs.getJSONObject(1);
            String isDone = obj.getString("isDone");
            // The array read from PushDB for the given isDone value replaces the empty one only if
            // every step above succeeded.
            pushArr = pushDB.getNotDonePush(isDone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The array is passed to wrapJsVar as its toString text.
        return JSUtil.wrapJsVar(pushArr.toString());
    }

    /**
     * Synchronized so only one call at a time waits on the static QQShareActivity.result; clearing
     * it first keeps a value left by an earlier share from being returned.
     */
    public synchronized String ShareToQQ(IWebview pWebview, JSONArray args) throws JSONException {
        QQShareActivity.result = null;
        Intent intent1 = new Intent(pWebview.getActivity(), QQShareActivity.class);
        // Here the first object, at index 0, is handed to QQShareActivity whole, as JSON text in
        // the msg extra.
        JSONObject object = args.getJSONObject(0);
        String msg = object.toString();
        intent1.putExtra("msg", msg);
        pWebview.getActivity().startActivity(intent1);
        // The loop below polls once a second on the calling thread for up to 20 seconds, blocking
        // the JS call until QQShareActivity sets result or the time runs out.
        long stime = System.currentTimeMillis();
        // 最多等待20秒分享结果
        while (QQShareActivity.result == null && System.currentTimeMillis() - stime < 1000 * 20) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // On timeout a fixed failure JSON with code -1 is returned instead.
        return JSUtil.wrapJsVar((QQShareActivity.result != null ? QQShareActivity.result : "{\"msg\":\"fail\" , \"code\":-1}"));
    }

    /**
     * 改变本地推送状态
     *
     * @param pWebview
     * @param pArgs
     * @return
     */
    public String SetPushState(IWebview pWebview, JSONArray pArgs) {
        JSONObject resobj = new JSONObject();
        try {
            JSONObject obj = pArgs.getJSONObject(1);
            int id = obj.getInt("id");
            boolean fulfill = obj.getBoolean("fulfill");

            // 本地推送数据库
            PushDB pushDB = new PushDB(pWebview.getContext());
            ContentValues cv = new ContentValues();
            // isexec is stored as the string 1 when fulfill is true and 0 otherwise.
            if (fulfill)
                cv.put("isexec", "1");// 是否执行
            else
                cv.put("isexec", "0");
            // The count returned by updateById for this id is reported back to JS as upcount.
            int count = pushDB.updateById(cv, String.valueOf(id));

            resobj.put("upcount", count);
            resobj.put("state", "succeed");
            return JSUtil.wrapJsVar(resobj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException in the block above, and reports upcount 0 with state
        // failure.
        try {
            resobj.put("upcount", 0);
            resobj.put("state", "failure");
            return JSUtil.wrapJsVar(resobj);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void RegPushCallback(IWebview pWebview, JSONArray pArgs) throws JSONException {
        // Saved so that pushCallBack can later answer the callback ID at index 0 of this same
        // array.
        MainApplication.setiWebview(pWebview);
        MainApplication.setJsonArray(pArgs);

        String deviceId = new SPUtil(pWebview.getContext(), "saveDeviceId").getString("deviceId", "");
        // Index 1 is the user ID as a plain string, sent with the saved device ID to
        // HttpUtil.youzanLoginGetToCookie.
        String userId = pArgs.getString(1);
        //登录
        HttpUtil.youzanLoginGetToCookie(userId, deviceId, new HttpUtil.HttpCallbackListener() {
            @Override
            public void Finish(String response) {
                com.alibaba.fastjson.JSONObject obj1 = JSON.parseObject(response);
                com.alibaba.fastjson.JSONObject data = obj1.getJSONObject("data");
            }

            @Override
            public void Error(Exception e) {

            }
        });
        // The guard is needed because EventBus throws when the same subscriber is registered
        // twice, and both this method and buySuccess register it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void presentAVController(IWebview pWebview, JSONArray pArgs) {
        try {
            // uid and vid must be integers, and vid is passed to LessonActity under the key gid.
            JSONObject obj = pArgs.getJSONObject(1);
            int uid = obj.getInt("uid");
            int vid = obj.getInt("vid");
            String accessToken = obj.getString("accessToken");
            Intent intent = new Intent(pWebview.getActivity(), LessonActity.class);
            intent.putExtra("gid", vid);
            intent.putExtra("uid", uid);
            intent.putExtra("accessToken", accessToken);
            pWebview.getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void jumpToMini(IWebview pWebview, JSONArray pArgs) {
        try {
            // The app ID and the mini program user name both come from AppEnum.
            IWXAPI api = WXAPIFactory.createWXAPI(pWebview.getActivity(), AppEnum.WX_AUTH_APP_ID.getMsg(), true);
            JSONObject obj = pArgs.getJSONObject(1);
            String url = obj.getString("url");
            Log.e(TAG, " ============= 直播跳转小程序URL: " + url);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = AppEnum.WX_MINI_USERNAME.getMsg();
            // An empty url leaves req.path unset, while a missing url key throws earlier and is
            // caught below.
            if (!TextUtils.isEmpty(url)) {
                req.path = url;
            }
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String toWxLogin(IWebview pWebview, JSONArray pArgs) {
        try {
            // The first argument object must contain access_token, or the catch returns null to
            // JS.
            String state = pArgs.getJSONObject(0).getString("access_token");
            IWXAPI api = WXAPIFactory.createWXAPI(pWebview.getActivity(), AppEnum.WX_AUTH_APP_ID.getMsg(), true);
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "yatiku_wx_login";
            api.sendReq(req);
            // The callback is handed to WXEntryActivity, and getSyncBaseResp(60) blocks this call
            // until a response reaches it or the wait ends.
            WXEntryActivity.WXCallback wxCallback = new WXEntryActivity.WXCallback();
            WXEntryActivity.setWxCallback(wxCallback);
            BaseResp baseResp = wxCallback.getSyncBaseResp(60);
            if (baseResp != null && baseResp instanceof SendAuth.Resp) {
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                // A successful auth response is turned into JSON text by fastjson and parsed again
                // into an org.json object for wrapJsVar.
                JSONObject result = new JSONObject(com.alibaba.fastjson.JSONObject.toJSONString(resp));
                return JSUtil.wrapJsVar(result);
            } else {
                // A null or non-auth response produces errCode -1 with a failure message.
                JSONObject result = new JSONObject();
                result.put("errCode", -1);
                result.put("errStr", "授权失败");
                return JSUtil.wrapJsVar(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true or false to JS.
     */
    public String isWXAppInstalled(IWebview pWebview, JSONArray pArgs) {
        // A new IWXAPI is created on each call with the same app ID used by the login and mini
        // program calls.
        IWXAPI api = WXAPIFactory.createWXAPI(pWebview.getActivity(), AppEnum.WX_AUTH_APP_ID.getMsg(), true);
        return JSUtil.wrapJsVar(String.valueOf(api.isWXAppInstalled()), false);
    }

    public void allowScreenShot(IWebview pWebview, JSONArray pArgs) {
        Activity mainActivity = pWebview.getActivity();
        Window window = mainActivity.getWindow();
        // Window flags are changed on the UI thread, so the change is posted with runOnUiThread;
        // clearing FLAG_SECURE lets screenshots be taken again.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    public void banScreenShot(IWebview pWebview, JSONArray pArgs) {
        Activity mainActivity = pWebview.getActivity();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = mainActivity.getWindow();
                // Passing FLAG_SECURE as both value and mask turns on only that flag and leaves
                // the other window flags as they are.
                window.setFlags(WindowManager.LayoutParams
                        .FLAG_SECURE, WindowManager.LayoutParams
                        .FLAG_SECURE);
            }
        });
    }

    public void buySuccess(IWebview pWebview, JSONArray pArgs) {
        try {
            // These are kept in Youzan slots separate from the push ones, so youzanCallBack
            // answers this call's callback ID without replacing the one saved by RegPushCallback.
            MainApplication.setYouzanWebview(pWebview);
            MainApplication.setYouzanJsonArray(pArgs);
            JSONObject obj = pArgs.getJSONObject(1);
            String url = obj.getString("url");
            Intent intent = new Intent(pWebview.getActivity(), YouzanActivity.class);
            intent.putExtra(YouzanActivity.KEY_URL, url);
            pWebview.getActivity().startActivity(intent);
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (JSONException e) {
            // Only JSON errors are caught here; a missing url key ends the call before the
            // activity starts.
            e.printStackTrace();
        }
    }

//订阅方法，当接收到事件的时候，会调用该方法

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pushCallBack(PushEvent event) {
        try {
            // Runs on the main thread and sends the event string as an OK result to the callback
            // ID saved by RegPushCallback.
            JSUtil.execCallback(MainApplication.getiWebview(), MainApplication.getJsonArray().getString(0), event.getStr(), JSUtil.OK, false, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //订阅方法，当接收到事件的时候，会调用该方法

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void youzanCallBack(YouzanEvent youzanEvent) {
        // The whole YouzanEvent is serialized with fastjson and sent to the callback ID saved by
        // buySuccess.
        String s = JSON.toJSONString(youzanEvent);
        try {
            JSUtil.execCallback(MainApplication.getYouzanWebview(), MainApplication.getYouzanJsonArray().getString(0), s, JSUtil.OK, false, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
