/*
 * onCreate gives the launching intent to a WeChat API made for Constant.WX_APP_ID, which reads it
 * and calls back onResp, and then finishes so nothing stays on screen. An answer with any errCode
 * other than ERR_OK is dropped, and requests from WeChat are ignored.
 */
package com.fenvitra.yidu.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.fenvitra.yidu.Constant;
import com.fenvitra.yidu.EducationActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers the app by opening this activity: a login's code and a finished share are handed
 * to the main activity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            return;
        }
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast holds because COMMAND_SENDAUTH answers are SendAuth.Resp objects, and the
            // main activity must already be up to take the code.
            EducationActivity.getMainActivity().onRecvWxCode(((SendAuth.Resp) resp).code);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            EducationActivity.getMainActivity().onWxShareSuccess();
        }
    }
}
