/*
 * Callback interface that gets the code returned after a login completes.
 */
package com.fenvitra.yidu;

public interface WxCallbackListener{
	public void onLogin(String code);
}
