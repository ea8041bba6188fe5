package com.alipay.sonic.sender;

/**
 * Callbacks for reporting send information, the start of a send, and timeouts.
 */
public interface SendDataHandler {

	// Information of sending data. 
	public void OnSendDataInfo(String info);
	
	// Send Data started.
	public void onSendDataStarted();
	
	// Send data timeout, may be error will occur.
	public void onSendDataTimeout();
}
