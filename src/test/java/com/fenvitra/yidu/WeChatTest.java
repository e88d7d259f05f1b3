/*
 * Checks WeChat login and share end to end. SDKService asks WeChat by starting an activity, which
 * is read back from the application's shadow. answer plays WeChat's reply by building
 * WXEntryActivity with the extras that handleIntent reads. installWeChat puts a com.tencent.mm
 * package into Robolectric's package manager, so the SDK's installed check finds it.
 */
package com.fenvitra.yidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.fenvitra.yidu.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private static final String WECHAT = "com.tencent.mm";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = WECHAT;
        shadowOf(app.getPackageManager()).installPackage(weChat);
    }

    /** Plays WeChat: it answers by opening the app's WXEntryActivity with the response. */
    private void answer(BaseResp resp) throws Exception {
        String content = "weixin://sendresp?appid=" + Constant.WX_APP_ID;
        Bundle extras = new Bundle();
        // toBundle writes the response's fields into the extras, from which handleIntent rebuilds
        // a response of the same type.
        resp.toBundle(extras);
        Intent intent = new Intent().setClassName(app, WXEntryActivity.class.getName())
                .putExtras(extras)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", WECHAT)
                .putExtra("_mmessage_checksum", b.a(content, Build.SDK_INT, WECHAT))
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // WeChat can open it only when the manifest exports it.
        assertTrue(app.getPackageManager().getActivityInfo(intent.getComponent(), 0).exported);
        // setup runs onCreate, so onResp has run before this returns and replies can be checked at
        // once.
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
    }

    @Test
    public void wxLoginAsksWeChatAndItsCodeReachesTheListener() throws Exception {
        installWeChat();
        App.launch();
        SDKService sdk = new SDKService();
        assertTrue(sdk.isInstallWeiXin());
        sdk.wxLogin(replies::add);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(WECHAT, request.getComponent().getPackageName());
        // The request goes to WeChat's package and asks for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));

        SendAuth.Resp resp = new SendAuth.Resp();
        // errCode is left at its default of 0, which is ERR_OK, so onResp passes the code on.
        resp.code = "c1";
        answer(resp);
        assertEquals(List.of("c1"), replies);
    }

    @Test
    public void wxLoginWithoutWeChatShowsAToastAndSendsNothing() {
        App.launch();
        SDKService sdk = new SDKService();
        assertFalse(sdk.isInstallWeiXin());
        sdk.wxLogin(replies::add);
        // Without WeChat there is exactly one toast, and no activity is started.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void weChatsShareAnswerReachesTheShareHandler() throws Exception {
        installWeChat();
        App.launch();
        new BirdgeScript().sendMessage("set_wx_share_handler", replies::add);
        answer(new SendMessageToWX.Resp());
        // WeChat's share answer reaches the handler set by set_wx_share_handler as an empty reply.
        assertEquals(List.of(""), replies);
    }
}
