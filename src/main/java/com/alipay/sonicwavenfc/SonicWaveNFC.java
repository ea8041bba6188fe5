/*
 * Fronts the sender and the receiver as one process-wide object. startSendData turns text into PCM
 * with WaveGenerator and hands it to WavePlayer, while startReceiveData starts WaveDetector and
 * then WaveRecorder. The same object is the SendDataHandler and ReceiveDataHandler those parts
 * report to, and it forwards each callback to the single SonicWaveNFCHandler, or drops it when
 * none is set. Failures carry a step code: 1 when the request itself is refused and 2 when
 * playback does not start.
 */
package com.alipay.sonicwavenfc;

import com.alipay.sonic.receiver.ReceiveDataHandler;
import com.alipay.sonic.receiver.WaveDetector;
import com.alipay.sonic.receiver.WaveRecorder;
import com.alipay.sonic.sender.SendDataHandler;
import com.alipay.sonic.sender.WaveGenerator;
import com.alipay.sonic.sender.WavePlayer;

/**
 * The library's entry. It starts and stops sending and receiving, and passes the sender's and
 * receiver's callbacks on to the SonicWaveNFCHandler that the caller hands in.
 */
public class SonicWaveNFC implements SendDataHandler, ReceiveDataHandler {
    protected static SonicWaveNFC instance = null;
    protected SonicWaveNFCHandler m_Handler = null;

    /**
     * Returns the same object on every call once it exists, so the handler and the sender and
     * receiver state are shared by all callers.
     */
    public static SonicWaveNFC getInstance() {
        if (instance == null)
            instance = new SonicWaveNFC();
        return instance;
    }

    public void setSonicWaveNFCHandler(SonicWaveNFCHandler handler) {
        // Replaces any earlier handler. Passing null silences every callback, because each
        // forwarder checks for null.
        m_Handler = handler;
    }

    // Null while no handler is set, so that the sender and receiver report nothing.
    public SendDataHandler getSendDataHandler() {
        return m_Handler == null ? null : this;
    }

    public ReceiveDataHandler getReceiveDataHandler() {
        return m_Handler == null ? null : this;
    }

    /** 发送 **/
    public boolean startSendData(String data, int iTimeoutSeconds) {
        // Uses the platform default charset, so the byte count that the length limit applies to
        // depends on the characters.
        byte[] bytes = data.getBytes();
        // One-element out parameter: getPCMBuffer fills in the PCM length, which is then passed to
        // startPlay.
        int[] pPCMLen = new int[1];
        // null for empty text, over 64 bytes, or a time too short for one whole message
        byte[] pcm = WaveGenerator.getInstance().getPCMBuffer(bytes, pPCMLen, iTimeoutSeconds);
        if (pcm == null) {
            // Step 1: no PCM could be built, so the player is never touched.
            if (m_Handler != null)
                m_Handler.onSendDataFailed(1);
            return false;
        }
        if (!WavePlayer.getInstance().startPlay(pcm, pPCMLen[0], iTimeoutSeconds)) {
            // Step 2: PCM exists but playback did not start. The test reaches this by making
            // AudioTrack.play throw.
            if (m_Handler != null)
                m_Handler.onSendDataFailed(2);
            return false;
        }
        // Goes through the same forwarder as the player's callbacks, e.g. "band:high pcmLen:…"
        // with extra mode off.
        OnSendDataInfo("band:" + bandName(WaveGenerator.getInstance().isExtraMode()) + " pcmLen:" + pPCMLen[0]);
        return true;
    }

    public void stopSendData() {
        WavePlayer.getInstance().stopPlay();
    }

    /** 接收 **/
    public boolean startReceiveData(int iTimeoutSeconds) {
        // A time of zero or less is refused before anything starts, so no receiveStarted follows.
        if (iTimeoutSeconds <= 0) {
            if (m_Handler != null)
                m_Handler.onReceiveDataFailed(1);
            return false;
        }
        // Detector first, then recorder; stopReceiveData stops them in the same order.
        WaveDetector.getInstance().startDetect(iTimeoutSeconds);
        WaveRecorder.getInstance().startRecord();
        return true;
    }

    public void stopReceiveData() {
        WaveDetector.getInstance().stopDetect();
        WaveRecorder.getInstance().stopRecord();
    }

    protected static String bandName(boolean bExtraMode) {
        // Extra mode selects the low band, and both send and receive info report it this way.
        return bExtraMode ? "low" : "high";
    }

    /** SendDataHandler **/
    @Override
    public void OnSendDataInfo(String info) {
        if (m_Handler != null)
            m_Handler.onSendDataInfo(info);
    }

    @Override
    public void onSendDataStarted() {
        if (m_Handler != null)
            m_Handler.onSendDataStarted();
    }

    @Override
    public void onSendDataTimeout() {
        if (m_Handler != null)
            m_Handler.onSendDataTimeout();
    }

    /** ReceiveDataHandler **/
    // subAmplitude is the mean contrast of the window.
    @Override
    public void onDataReceived(byte[] data, int dataSize, boolean extraMode, double subAmplitude) {
        // Without a handler, both the data and the info that would follow it are dropped.
        if (m_Handler == null)
            return;
        // Decodes only the first dataSize bytes with the default charset, so any spare room in the
        // buffer adds nothing.
        m_Handler.onDataReceived(new String(data, 0, dataSize));
        OnReceiveDataInfo("band:" + bandName(extraMode) + " contrast:" + subAmplitude);
    }

    @Override
    public void OnReceiveDataInfo(String infoMessage) {
        if (m_Handler != null)
            m_Handler.onReceiveDataInfo(infoMessage);
    }

    @Override
    public void onReceiveDataStarted() {
        if (m_Handler != null)
            m_Handler.onReceiveDataStarted();
    }

    @Override
    public void onReceiveDataTimeout() {
        if (m_Handler != null)
            m_Handler.onReceiveDataTimeout();
    }
}
