package com.alipay.sonic.receiver;

/**
 * Callbacks for receive progress; startRecord fires onReceiveDataStarted on every call.
 */
public interface ReceiveDataHandler {
	// This method will be called once all of the data has been received.
	public void onDataReceived(byte[] data, int dataSize, boolean extraMode, double subAmplitude);

	public void OnReceiveDataInfo(String infoMessage);

	public void onReceiveDataStarted();

	public void onReceiveDataTimeout();
}
