/*
 * Callback interface that receives one JSON-formatted string from a module.
 */
package com.fenvitra.yidu;

public interface MessageHandler{
	public void onMessage(String jsonMessage);
}
