package com.alipay.sonic.sender;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.Build;

import com.alipay.sonicwavenfc.SonicWaveNFC;

public class WavePlayer {
	protected static final int RATE = 44100;  // 采样率要匹对 否则播放速度不对
    protected static WavePlayer instance = null;
    protected AudioTrack mAudioTrack = null; // Audio driver pointer
    protected int mPlayTimeMs = 0; // How long play
    protected PlayTimerThread playTimerThread = null; // easy call stop or start play

    public static WavePlayer getInstance(){
        if (instance == null)
            instance = new WavePlayer();
        return instance;
    }

    public static void disableAllEffects(AudioTrack audioTrack)
    {
        // Equalizer needs API level 9.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return;
        }
        try
        {
            final int audioSessionId = audioTrack.getAudioSessionId();
            // Priority 0 on the track's session. Any failure is swallowed and the effects are left
            // as they were.
            Equalizer eq = new Equalizer(0, audioSessionId);
            if (eq.getEnabled()) {
                eq.setEnabled(false);
            }
            eq.release();
        } catch (Exception e) {
        }
    }

    // Play wave and start timer thread
    public synchronized boolean startPlay(byte[] PCMBuffer, int iPCMLen, int iTimeoutSeconds) {
        // The timeout sets how long the looping tone plays before the timer stops it, for example
        // 5 seconds gives 5000 ms.
        mPlayTimeMs = iTimeoutSeconds * 1000;
        // A tone still playing is stopped and released before the new track replaces it.
        stopPlay();

        try {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, iPCMLen,
                    AudioTrack.MODE_STATIC);

            disableAllEffects(mAudioTrack); // 禁用音效
            // Because the loop never ends on its own, only the timer or stopPlay ends playback.
            int iLoopCount = -1;//-1:无限循环
            // Mono 16-bit PCM uses 2 bytes per frame, so 88200 bytes give 44100 frames, one second
            // at RATE. An odd trailing byte is dropped.
            int iEndInFrames = iPCMLen / 2;//The loop end position in units of frames
            mAudioTrack.write(PCMBuffer, 0, iEndInFrames * 2);

            mAudioTrack.setLoopPoints(0, iEndInFrames, iLoopCount);
            mAudioTrack.play();
        } catch (Exception e) {
            // A track that failed to write or play is released, so isPlaying reports false.
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
            return false;
        }
        playTimerThread = new PlayTimerThread();
        playTimerThread.start();
        return true;
    }

    // Is playing ?
    public boolean isPlaying() {
        // This is true from track creation until stopPlay or a failed start, whatever the track's
        // actual play state.
        return mAudioTrack != null;
    }

    public synchronized void stopPlay() {
        if (playTimerThread != null) {
            playTimerThread.setShouldRunning(false);
            playTimerThread = null;
        }
        if (mAudioTrack != null) {
            try {
                mAudioTrack.stop();
                mAudioTrack.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAudioTrack = null;
        }
    }

    protected class PlayTimerThread extends Thread {
        protected boolean shouldRunning = true;
        public synchronized boolean isShouldRunning() {
            return shouldRunning;
        }
        public synchronized void setShouldRunning(boolean shouldRunning) {
            this.shouldRunning = shouldRunning;
        }

        @Override
        public void run() {
            if (SonicWaveNFC.getInstance().getSendDataHandler()!=null)
                SonicWaveNFC.getInstance().getSendDataHandler().onSendDataStarted();
            int SLEEP_ELP_MS = 100;
            try {
                // The first second is taken in one step, then the rest in 100 ms ticks. 5000 ms
                // becomes 4000 ms, then 40 ticks.
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            // mPlayTimeMs is shared with newer timers, so a cancelled timer takes no time off it.
            // Checked and taken under the player's lock, so startPlay cannot cancel in between.
            synchronized (WavePlayer.this) {
                if (isShouldRunning())
                    mPlayTimeMs -= 1000;
            }

            while (isShouldRunning() && mAudioTrack != null) {
                try {
                    Thread.sleep(SLEEP_ELP_MS);
                } catch (Exception e) {
                }

                synchronized (WavePlayer.this) {
                    if (isShouldRunning())
                        mPlayTimeMs -= SLEEP_ELP_MS;
                }
                if (mPlayTimeMs <= 0) {
                    // A timer cancelled during its sleep neither stops newer playback nor reports
                    // a timeout. The lock keeps a startPlay from coming between check and stop.
                    synchronized (WavePlayer.this) {
                        if (isShouldRunning()) {
                            stopPlay();

                            try {
                                if (SonicWaveNFC.getInstance().getSendDataHandler()!=null)
                                    SonicWaveNFC.getInstance().getSendDataHandler().onSendDataTimeout();
                            }
                            catch (Exception e){
                            }
                        }
                    }
                    break;
                }
            }
        }


    }
}
