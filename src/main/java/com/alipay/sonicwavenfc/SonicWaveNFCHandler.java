package com.alipay.sonicwavenfc;

/**
 * WavePlayer raises onSendDataStarted and onSendDataTimeout from its timer thread, not the
 * caller's thread. The timeout comes only after playback is stopped.
 */
public interface SonicWaveNFCHandler {
    /*** 接口的顺序为 发送端: onSendDataStarted->onSendDataInfo->onSendDataFailed / onSendDataTimeout
    接收端: onReceiveDataStarted->onDataReceived->onReceiveDataInfo->onReceiveDataFailed / onReceiveDataTimeout**/

    /** 发送状态 **/
    public void onSendDataStarted();//声音开始播放
    public void onSendDataFailed(int step);//失败
    public void onSendDataTimeout();//发送超时,发送结束的标志
    public void onSendDataInfo(String info);//发送状态信息
    /*** 接收状态 ****/
    public void onReceiveDataStarted();//声音开始录制
    public void onReceiveDataFailed(int step);//失败
    public void onReceiveDataTimeout();//接收超时
    public void onDataReceived(String data);//收到有效数据
    public void onReceiveDataInfo(String info);//接收状态信息
}
