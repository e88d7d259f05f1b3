/*
 * Hosts the app's main screen and exposes native features to BirdgeScript: WeChat and QQ login, QQ
 * and Qzone sharing, Alipay account authorization, Umeng event logging and the local video list.
 * onCreate sets up the WeChat, QQ and Umeng SDKs, publishes the instance through a static
 * reference, then builds the video and verification modules, so the other methods rely on it
 * having run. Login and share results come back through listeners and handlers kept in fields,
 * each replaced by the next request of its kind, and QQ login results are routed through
 * onActivityResult.
 */
package com.fenvitra.yidu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.OpenAuthTask;
import com.smarx.notchlib.NotchScreenManager;
import com.tencent.connect.common.Constants;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import io.dcloud.PandoraEntryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EducationActivity extends PandoraEntryActivity {
    /**
     * Static handle returned by getMainActivity; null until onCreate assigns it, and overwritten
     * by each later onCreate.
     */
    private static EducationActivity main=null;
    private WxCallbackListener wxCallbackListener = null;
    private QQCallbackListener qqCallbackListener = null;
    private IWXAPI api;
    public static Tencent mTencent;
    private MessageHandler loginAliAuth = null;
    private MessageHandler wxShareSuccessHandler = null;

    /**
     * False while a result for a QQ login started by qqLogin is still awaited; onActivityResult
     * sets it true after the first result it handles.
     */
    private boolean isGetQQLoginAccessToken = false;
    private BackPressListener backPressListener = null;

    // 本地视频列表模块
    private LocalVideoListModule videoListModule = null;

    public static EducationActivity getMainActivity(){
        return main;
    }

    /**
     * The SDKs are initialized before main is published, and main is set before the video and
     * verification modules are created, so a BirdgeScript built after this point gets a non-null
     * activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 微信模块初始化
        wxInit();
        // QQ模块初始化
        qqInit();

        umengInit();

        NotchScreenManager.getInstance().setDisplayInNotch(this);

        main = this;
        videoListModule = new LocalVideoListModule(this);

        // 视频上传业务初始化
        new VideoUpload(this);

        new UmengVerifyModule(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the call in onResume so Umeng can record the sessions of this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    /** 微信初始化*/
    private void wxInit() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this,Constant.WX_APP_ID,false);
        // 将应用的appid注册到微信
        api.registerApp(Constant.WX_APP_ID);
    }

    /** 检测微信是否安装*/
    public boolean isInstallWeiXin(){
        // Depends on api, which wxInit sets during onCreate.
        if(api.isWXAppInstalled()){//支持微信SDK
            return true;
        }else{
            return false;
        }
    }

    /** 微信登录*/
    public void wxLogin(WxCallbackListener wxCallbackListener){
        // Without WeChat installed, no request is sent and the listener below is not stored, so
        // any earlier listener stays in place.
        if (!isInstallWeiXin()){
            Toast.makeText(getMainActivity().getApplicationContext(), "\u60a8\u8fd8\u672a\u5b89\u88c5\u5fae\u4fe1\u5ba2\u6237\u7aef\uff01",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 构造授权请求
        final SendAuth.Req req = new SendAuth.Req();
        req.transaction = "Login";
        // 授权范围
        req.scope = "snsapi_userinfo";
        // 发送请求，跳转到微信
        api.sendReq(req);
        // Stored after the request is sent; onRecvWxCode forwards a code to whichever listener was
        // stored last and drops it when none was.
        this.wxCallbackListener = wxCallbackListener;
    }

    public void onRecvWxCode(String code){
        if (wxCallbackListener != null){
            wxCallbackListener.onLogin(code);
        }
    }

    /** QQ初始化*/
    private void qqInit(){
        // Tencent类是SDK的主要实现类，开发者可通过Tencent类访问腾讯开放的OpenAPI。
        // 其中APP_ID是分配给第三方应用的appid，类型为String。
        mTencent= Tencent.createInstance(Constant.QQ_APP_ID,getApplicationContext());
    }

    /**
     * The app key and channel come from string resources; the device type is phone and the final
     * argument is empty.
     */
    private void umengInit() {
        UMConfigure.init(this, getContext().getResources().getString(R.string.umeng_appkey_android),
                getContext().getResources().getString(R.string.umeng_djchannel), UMConfigure.DEVICE_TYPE_PHONE, "");
        // 选用MobclickAgent.PageMode.AUTO，页面数据可以自动统计
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    /** QQ 登录时回调*/
    IUiListener qqLoginListener =new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // A null response and an empty JSON object are both logged as failures and never reach
            // qqCallbackListener; a response that is not a JSONObject, or lacks access_token or
            // openid, throws inside the try and only prints the stack trace.
            if (response==null){
                Log.println(Log.WARN,main.getPackageName(),"\u8fd4\u56de\u4e3a\u7a7a, \u767b\u5f55\u5931\u8d25");
                return;
            }
            try {
                JSONObject jsonResponse=(JSONObject) response;
                if (jsonResponse!=null&&jsonResponse.length()==0){
                    Log.println(Log.WARN,main.getPackageName(),"\u8fd4\u56de\u4e3a\u7a7a, \u767b\u5f55\u5931\u8d25");
                    return;
                }
                // 回调token和openId
                qqCallbackListener.onLogin(jsonResponse.getString("access_token"), jsonResponse.getString("openid"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onError(UiError e) {
            Log.println(Log.WARN,main.getPackageName(),"onError: " + e.errorDetail);
        }

        @Override
        public void onCancel() {
            Log.println(Log.WARN,main.getPackageName(),"onCancel:");
        }
    };

    /**
     * Resets the flag so the next activity result is routed to qqLoginListener. If a session is
     * already valid it logs out instead, and no login is started by this call.
     */
    public void qqLogin(QQCallbackListener qqCallbackListener){
        isGetQQLoginAccessToken = false;
        this.qqCallbackListener = qqCallbackListener;
        if (!mTencent.isSessionValid()){
            // all表示获取所有权限
            mTencent.login(this,"all",qqLoginListener);
        }else {
            mTencent.logout(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the first result after qqLogin, or after launch since the flag starts false, is
        // checked for the login and app-bar codes and given qqLoginListener; the flag is set even
        // when the code was something else. Example: an unrelated code handled first sets the
        // flag, and a later REQUEST_LOGIN result is then passed with a null listener until qqLogin
        // resets it.
        if (!isGetQQLoginAccessToken){
            if (requestCode== Constants.REQUEST_LOGIN|| requestCode== Constants.REQUEST_APPBAR){
                Tencent.onActivityResultData(requestCode,resultCode,data,qqLoginListener);
            }else {
                Tencent.onActivityResultData(requestCode,resultCode,data,null);
            }

            isGetQQLoginAccessToken = true;
        }else {
            Tencent.onActivityResultData(requestCode,resultCode,data,null);
        }

        // Every result is still passed on to the superclass after the QQ SDK has seen it.
        super.onActivityResult(requestCode,resultCode,data);
    }

    public void setBackPressListener(BackPressListener backPressListener){
        this.backPressListener = backPressListener;
    }

    public void clearBackPressListener(){
        backPressListener = null;
    }

    @Override
    public void onBackPressed() {
        // A registered listener fully replaces the default back behavior; clearBackPressListener
        // restores it.
        if (backPressListener != null){
            backPressListener.onBackPress();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Expects params like {"event_id":"play","event_data":{"k":"v"}}, which logs event play with
     * the map {k=v}. A missing event_id leaves the event name empty, a missing or empty event_data
     * logs the event without a map, and params that fail to parse log nothing.
     */
    public void onUmengEvent(String params) {
        Map<String, String> event_data = new HashMap<>();
        String caption = "";
        try {

            JSONObject paramsJson = new JSONObject(params);
            if (paramsJson.has("event_id")) {
                caption = paramsJson.getString("event_id");
            }

            if (paramsJson.has("event_data")) {
                JSONObject data = paramsJson.getJSONObject("event_data");

                for (Iterator<String> iter = data.keys(); iter.hasNext();) {
                    String key = iter.next();

                    event_data.put(key, data.getString(key));
                }
            }
        } catch (JSONException e) {
            return;
        }

        if (event_data.isEmpty()) {
            MobclickAgent.onEvent(this, caption);
        } else {
            MobclickAgent.onEvent(this, caption, event_data);
        }
    }



    /**
     * These three video methods delegate to the module created in onCreate and depend on it having
     * run.
     */
    public void getVideoList(MessageHandler handler, String params) {
        videoListModule.getVideoList(handler, params);
    }

    public void getVideoCovers(String params, MessageHandler handler) {
        videoListModule.getVideoCovers(params, handler);
    }

    public void setVideoListCoverListener(MessageHandler handler) {
        videoListModule.setVideoListCoverListener(handler);
    }

    public void setWxShareHandler(MessageHandler handler) {
        wxShareSuccessHandler = handler;
    }

        /**
         * Notifies the handler stored by setWxShareHandler with an empty string; nothing happens
         * when none is set.
         */
        public void onWxShareSuccess() {
            if (wxShareSuccessHandler != null) {
                wxShareSuccessHandler.onMessage("");
            }
    }

    /**
     * Reads title, url, desc and imgurl from the JSON string; title and url default to empty,
     * while desc and imgurl go into the bundle only when present. A JSON error is swallowed, so
     * the share still runs with whatever fields were read before it. The handler receives "" on
     * completion, "error" or "cancel", and also receives "" at once when no Tencent instance
     * exists.
     */
    public  void qqShare(String defaultShareInfo, final MessageHandler handler) {
        if (mTencent == null) {
            handler.onMessage("");
            return;
        };

        String title = "";
        String url = "";
        String summary = null;
        String imgurl = null;

        try {
            JSONObject share_info_json = new JSONObject(defaultShareInfo);

            if (share_info_json.has("title")) {
                title = share_info_json.getString("title");
            }

            if (share_info_json.has("url")) {
                url = share_info_json.getString("url");
            }

            if (share_info_json.has("desc")) {
                summary = share_info_json.getString("desc");
            }

            if (share_info_json.has("imgurl")) {
                imgurl= share_info_json.getString("imgurl");
            }

        } catch (JSONException e) {

        }
        IUiListener iUiListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                Log.println(Log.WARN,main.getPackageName(),"onComplete:");
                handler.onMessage("");
            }

            @Override
            public void onError(UiError uiError) {
                Log.println(Log.WARN,main.getPackageName(),"onError:");
                handler.onMessage("error");
            }

            @Override
            public void onCancel() {
                Log.println(Log.WARN,main.getPackageName(),"onCancel:");
                handler.onMessage("cancel");
            }
        };

        //分享到QQ
        final Bundle params = new Bundle();

        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE,QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare. SHARE_TO_QQ_TITLE,title);  //分享的标题
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL,url);//点击图标时转向的页面
        if (summary != null) {
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);  //描述
        }
        if (imgurl != null) {
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgurl);            //网络图片地址
        }

        mTencent.shareToQQ(main,params,iUiListener);
    }

    /**
     * Parses the same fields and reports to handler the same way as qqShare, but shares to Qzone
     * as image and text, where images are passed as a list.
     */
    public  void qqZoneShare(String defaultShareInfo, final MessageHandler handler) {
        if (mTencent == null) {
            handler.onMessage("");
            return;
        };

        String title = "";
        String url = "";
        String summary = null;
        String imgurl = null;

        try {
            JSONObject share_info_json = new JSONObject(defaultShareInfo);

            if (share_info_json.has("title")) {
                title = share_info_json.getString("title");
            }

            if (share_info_json.has("url")) {
                url = share_info_json.getString("url");
            }

            if (share_info_json.has("desc")) {
                summary = share_info_json.getString("desc");
            }

            if (share_info_json.has("imgurl")) {
                imgurl= share_info_json.getString("imgurl");
            }

        } catch (JSONException e) {

        }

        IUiListener iUiListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                Log.println(Log.WARN,main.getPackageName(),"onComplete:");
                handler.onMessage("");
            }

            @Override
            public void onError(UiError uiError) {
                Log.println(Log.WARN,main.getPackageName(),"onError:");
                handler.onMessage("error");
            }

            @Override
            public void onCancel() {
                Log.println(Log.WARN,main.getPackageName(),"onCancel:");
                handler.onMessage("cancel");
            }
        };

        //分享到qq空间
        final Bundle params = new Bundle();
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE,QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);

        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);  //分享的标题
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, url);//点击图标时转向的页面
        if (summary != null) {
            params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, summary);  //描述
        }

        ArrayList<String> imgUrlList= new ArrayList<String>();
        if (imgurl != null) {
            imgUrlList.add(imgurl);//网络图片地址
        }

        // The list is always put, holding one URL when imgurl was given and none otherwise.
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL,imgUrlList);
        mTencent.shareToQzone(main,params,iUiListener);
    }

    /**
     * Stores handler for openAuthCallback, which reports to it when the Alipay task finishes; a
     * later call replaces the handler, so only the most recent caller is notified.
     */
    public void openAuthScheme(MessageHandler handler) {
        loginAliAuth = handler;

        // 需要replace此处url为商家所申请的APPID
        String url = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=YOUR_ALIPAY_APP_ID&scope=auth_user&state=init";
        Map<String, String> authInfoMap = new HashMap<String, String>();
        authInfoMap.put("url",url);
        OpenAuthTask authTask = new OpenAuthTask(this);
        authTask.execute("YOUR_ALIPAY_APP_ID", OpenAuthTask.BizType.AccountAuth,
                authInfoMap, openAuthCallback,true);
    }

    final OpenAuthTask.Callback  openAuthCallback  = new OpenAuthTask.Callback(){
        @Override
        public void onResult(int resultCode, String memo, Bundle bundle) {
            // The text starts with a prefix chosen by whether resultCode equals OpenAuthTask.OK,
            // followed by the code, memo and flattened bundle; for a non-OK code c, memo m and
            // bundle {a=x} it gives "error:cmsg:ma=>x".
            if(OpenAuthTask.OK == resultCode) {
                loginAliAuth.onMessage("suceess:" + resultCode +  "msg:" + memo + bundleToString(bundle));
            }else{
                loginAliAuth.onMessage("error:" + resultCode +  "msg:" + memo + bundleToString(bundle));
            }
        }
    };

    /**
     * Joins each key=>value pair with no separator, in keySet order: {a=1,b=2} becomes a=>1b=>2,
     * with the order possibly varying. A null bundle becomes the text null.
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) return "null";
        StringBuilder sb = new StringBuilder();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            sb.append(key);
            sb.append("=>");
            sb.append(bundle.get(key));
        }
        return sb.toString();
    }
}
