/*
 * Callback interface that gets the token and openid after a login completes.
 */
package com.fenvitra.yidu;

public interface QQCallbackListener{
	public void onLogin(String token, String openid);
}
