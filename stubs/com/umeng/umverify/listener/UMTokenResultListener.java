// Stand-in for Umeng's one-tap verify SDK (not served by any registry): a token request's answer.
package com.umeng.umverify.listener;

public interface UMTokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
