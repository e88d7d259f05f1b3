// Stand-in for QQ's SDK (a sign-in and share service, not served by any registry). login and the
// shares start QQ's activity for a result; onActivityResultData turns that result into onComplete
// (a JSONObject of the result's extras), onCancel or onError. The session is the access token of
// the last completed login.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.common.Constants;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** The listener of each request under way, by request code. */
    private static final Map<Integer, IUiListener> listeners = new HashMap<>();
    private static Tencent loggingIn;

    private final String appId;
    private String accessToken;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        loggingIn = this;
        Bundle params = new Bundle();
        params.putString("scope", scope);
        startQQ(activity, "login", Constants.REQUEST_LOGIN, params, listener);
    }

    public void logout(Context context) {
        accessToken = null;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, "share_qq", Constants.REQUEST_QQ_SHARE, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, "share_qzone", Constants.REQUEST_QZONE_SHARE, params, listener);
    }

    private void startQQ(Activity activity, String action, int requestCode, Bundle params, IUiListener listener) {
        listeners.put(requestCode, listener);
        Intent intent = new Intent(QQ_PACKAGE + ".action." + action).setPackage(QQ_PACKAGE)
                .putExtras(params).putExtra("appid", appId);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Answers the given listener, or when that is null the one kept for requestCode. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener kept = listeners.remove(requestCode);
        if (listener == null) {
            listener = kept;
        }
        if (listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onError(new UiError(resultCode, data == null ? null : data.getStringExtra("error_detail")));
        } else {
            Map<String, Object> extras = new HashMap<>();
            Bundle bundle = data.getExtras() == null ? new Bundle() : data.getExtras();
            for (String key : bundle.keySet()) {
                extras.put(key, bundle.get(key));
            }
            JSONObject response = new JSONObject(extras);
            if (requestCode == Constants.REQUEST_LOGIN && loggingIn != null) {
                loggingIn.accessToken = response.optString("access_token", null);
            }
            listener.onComplete(response);
        }
        return true;
    }
}
