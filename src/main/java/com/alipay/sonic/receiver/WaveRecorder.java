/*
 * Captures mono audio at 44100 Hz on a single background thread and hands the samples to
 * WaveDetector. A lazily created singleton owns one WaveRecordThread: startRecord creates and
 * starts it on first use, notifies the receive handler and sets the running flag, while stopRecord
 * only clears that flag. The thread checks the flag every 100 ms. While the flag is set, it opens
 * an AudioRecord, turns off the device's audio effects, discards a lead-in and then reads until
 * the flag clears or a read fails. Source and channel settings are read when each AudioRecord is
 * built, so changes take effect at the next session.
 */
package com.alipay.sonic.receiver;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.alipay.sonicwavenfc.SonicWaveNFC;

public class WaveRecorder {
	protected static final int RATE = 44100;

	protected int m_iAudioSource = MediaRecorder.AudioSource.MIC;

	protected int m_iChannelConfig = AudioFormat.CHANNEL_IN_MONO;

	protected WaveRecordThread m_WaveRecordThread = null;

	protected static WaveRecorder instance;

	public static WaveRecorder getInstance() {
		if (instance == null) {
			instance = new WaveRecorder();
		}

		return instance;
	}

	/**
	 * Changes only the source and leaves the current channel config in place.
	 */
	public void setAudioSourceAndChannelConfig(int src) {
		m_iAudioSource = src;
	}

	public void resetAudioSourceAndChannelConfig() {
		m_iAudioSource = MediaRecorder.AudioSource.MIC;
		m_iChannelConfig = AudioFormat.CHANNEL_IN_MONO;
	}

	public void setAudioSourceAndChannelConfig(int src, int chl) {
		m_iAudioSource = src;
		m_iChannelConfig = chl;
	}

	@SuppressLint("NewApi")
	public static void disableAllEffects(AudioRecord ar) {
		// The echo canceler, gain control and noise suppressor classes need API 16, so older
		// devices keep their defaults.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return;
		}

		AudioEffect effect = null;
		// Each effect has its own try block, so a failure on one does not skip the others.
		try {
			int asid = ar.getAudioSessionId();
			if (AcousticEchoCanceler.isAvailable()) {
				effect = AcousticEchoCanceler.create(asid);
				if (effect.getEnabled()) {
					effect.setEnabled(false);
				}
				effect.release();
				effect = null;
			}
		} catch (Exception e) {
		}

		try {
			int asid = ar.getAudioSessionId();
			if (AutomaticGainControl.isAvailable()) {
				effect = AutomaticGainControl.create(asid);
				if (effect.getEnabled()) {
					effect.setEnabled(false);
				}
				effect.release();
				effect = null;
			}
		} catch (Exception e) {
		}

		try {
			int asid = ar.getAudioSessionId();
			if (NoiseSuppressor.isAvailable()) {
				effect = NoiseSuppressor.create(asid);
				if (effect.getEnabled()) {
					effect.setEnabled(false);
				}
				effect.release();
				effect = null;
			}
		} catch (Exception e) {
		}
	}

	protected WaveRecorder() {
	}

	public void startRecord() {
		// A second call reuses the existing thread and only sets the flag again; the thread is
		// never ended or joined.
		if (m_WaveRecordThread == null) {
			m_WaveRecordThread = new WaveRecordThread();
			m_WaveRecordThread.start();
		}
		if (SonicWaveNFC.getInstance().getReceiveDataHandler() != null) {
			SonicWaveNFC.getInstance().getReceiveDataHandler().onReceiveDataStarted();
		}
		// The thread notices this within about 100 ms, at its next poll.
		m_WaveRecordThread.setShouldRunning(true);
	}

	public void stopRecord() {
		if (m_WaveRecordThread != null) {
			// Recording stops after the current read returns, and the thread then goes back to
			// idle polling.
			m_WaveRecordThread.setShouldRunning(false);
		}
	}

	protected class WaveRecordThread extends Thread {

		protected static final int TMP_BUF_SIZE = 16384;

		protected short[] tmpShorts = new short[TMP_BUF_SIZE];

		protected boolean shouldRunning = true;

		public synchronized boolean isShouldRunning() {
			return this.shouldRunning;
		}

		public synchronized void setShouldRunning(boolean shouldRunning) {
			this.shouldRunning = shouldRunning;
		}

		@Override
		public void run() {

			int encoding = 0;
			int minsize = 0;

			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				encoding = AudioFormat.ENCODING_PCM_16BIT;
				minsize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, encoding);

				// A negative value is an error code, so 8-bit encoding is tried next.
				if (minsize < 0) {
					encoding = AudioFormat.ENCODING_PCM_8BIT;
					minsize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, encoding);
				}

				// If both sizes fail, encoding returns to 16-bit and the clamp below lifts minsize
				// to 4096. For example, -2 % 2 is 0, so there is no increment, and -2 becomes
				// 4096.
				if (minsize < 0) {
					encoding = AudioFormat.ENCODING_PCM_16BIT;
				}

				int frameSizeInBytes = (encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);

				// Rounds the size up to a whole frame, so 3585 bytes at 16-bit becomes 3586.
				if (minsize % frameSizeInBytes != 0) {
					++minsize;
				}

				if (minsize < 4096) {
					minsize = 4096;
				}
			} catch (Exception e) {
			}

			final int SLEEP_ELP_MS = 100;

			while (true) {
				try {
					Thread.sleep(SLEEP_ELP_MS);
				} catch (Exception e) {
				}

				if (!isShouldRunning()) {
					continue;
				}

				Log.d("SonicWaveNFC", ".AudioRecord encoding:" + encoding + " minsize:" + minsize);
				AudioRecord ar = null;
				try {
					ar = new AudioRecord(m_iAudioSource, RATE, m_iChannelConfig, encoding, minsize);
					disableAllEffects(ar);
					ar.startRecording();
					// Discard the first samples read after recording starts
					int left = 7350;
					while (isShouldRunning() && left > 0) {
						int len = ar.read(tmpShorts, 0, TMP_BUF_SIZE);
						if (len < 0) {
							break;
						}
						left -= len;
					}
					while (isShouldRunning()) {
						int len = ar.read(tmpShorts, 0, TMP_BUF_SIZE);
						if (len <= 0) {
							break;
						}
						// When the detector returns false, the thread waits 100 ms before its next
						// read.
						boolean bBufAvai = WaveDetector.getInstance().onWaveRecorded(tmpShorts, len);
						if (!bBufAvai) {
							try {
								Thread.sleep(SLEEP_ELP_MS);
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("SonicWaveNFC", e.toString());
				}

				// Stop and release are in separate try blocks, so release still runs if stop
				// throws.
				try {
					if (ar != null) {
						ar.stop();
					}
				} catch (Exception e) {
				}
				try {
					if (ar != null) {
						ar.release();
					}
				} catch (Exception e) {
				}
				ar = null;
				try {
					Thread.sleep(SLEEP_ELP_MS);
				} catch (Exception e) {
				}
			}

		}
	}
}
