/*
 * Thin facade that forwards the install check and both login requests to the main activity, which
 * is fetched once when this object is constructed.
 */
package com.fenvitra.yidu;

public class SDKService{
private EducationActivity main = null;
	public SDKService(){
		main = EducationActivity.getMainActivity();
	}
	
    public boolean isInstallWeiXin(){
    	return main.isInstallWeiXin();
    }
    public void wxLogin(WxCallbackListener wxCallback){
    	main.wxLogin(wxCallback);
    }
    public void qqLogin(QQCallbackListener qqCallback){
    	main.qqLogin(qqCallback);
    }
}
