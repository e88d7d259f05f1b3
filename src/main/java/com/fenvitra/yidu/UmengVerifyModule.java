/*
 * Sets up the verify helper as a one-instance module: the constructor stores itself as the static
 * instance and gives the helper a single token listener. Token success and failure results are
 * posted through main.runOnUiThread to the handlers set with setTokenHandler. The handler fields
 * are read when a result arrives, so handlers set after construction still receive it. Other code
 * reaches the helper through getInstance().getUMVerifyHelper().
 */
package com.fenvitra.yidu;

import android.content.Context;

import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.listener.UMAuthUIControlClickListener;
import com.umeng.umverify.listener.UMTokenResultListener;

import junit.framework.Assert;

public class UmengVerifyModule {
    private EducationActivity main = null;
    public UmengVerifyModule(EducationActivity activity){
        super();
        // A second construction fails this assertion and throws before sInstance is overwritten.
        Assert.assertTrue(sInstance == null);
        sInstance = this;
        main = activity;
        umengVerifyInit();
    }

    private void umengVerifyInit(){
        mTokenListener = new UMTokenResultListener(){
            @Override
            public void onTokenSuccess(final String result)
            {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read at delivery time on the UI thread, so a handler
                        // replaced with setTokenHandler takes effect for the next result.
                        if(mTokenSuccessHandler != null){
                            mTokenSuccessHandler.onMessage(result);
                        }
                    }
                });
            }
            @Override
            public void onTokenFailed(final String result)
            {
                main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mTokenFailedHandler != null){
                            mTokenFailedHandler.onMessage(result);
                        }
                    }
                });
            }
        };

        umVerifyHelper = UMVerifyHelper.getInstance(main, mTokenListener);
        umVerifyHelper.setLoggerEnable(true);
        umVerifyHelper.setAuthSDKInfo("YOUR_UMENG_AUTH_SDK_INFO");
        umVerifyHelper.setAuthListener(mTokenListener);
        umVerifyHelper.setUIClickListener(new UMAuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {

                main.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        });
    }

    public static UmengVerifyModule getInstance(){
        return sInstance;
    }
    private static UmengVerifyModule sInstance;
    private UMVerifyHelper umVerifyHelper = null;
    public UMVerifyHelper getUMVerifyHelper(){
        return umVerifyHelper;
    }

    private MessageHandler mTokenSuccessHandler = null;
    private MessageHandler mTokenFailedHandler = null;
    /**
     * Either handler may be null; the listener checks each one before calling it.
     */
    public void setTokenHandler(MessageHandler success, MessageHandler failed){
        mTokenSuccessHandler = success;
        mTokenFailedHandler = failed;
    }

    private UMTokenResultListener mTokenListener = null;
}
