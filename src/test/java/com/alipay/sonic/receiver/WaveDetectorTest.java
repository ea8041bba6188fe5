/*
 * Checks WaveDetector.goertzelAmplitude against pure tones. For every frequency of both the high
 * and the low series, a sine of amplitude 8000 at six phases from 0 to 5π/3 must measure 4000,
 * within 120.
 */
package com.alipay.sonic.receiver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WaveDetectorTest {
    /** A tone of amplitude 8000 measures 4000 at its own frequency, whatever its phase. */
    @Test
    public void goertzelAmplitudeIsHalfTheToneWhateverItsPhase() {
        WaveDetector detector = new WaveDetector();
        for (int f = 0; f < WaveDetector.FREQ_SERIES_LEN; f++) {
            // Each row holds a frequency and the two coefficients the detector pairs with it.
            float[][] bands = {{WaveDetector.FREQ_SERIES_WD_HF[f], WaveDetector.REALW_ARR_HF[f], WaveDetector.IMAGW_ARR_HF[f]},
                    {WaveDetector.FREQ_SERIES_WD_LF[f], WaveDetector.REALW_ARR_LF[f], WaveDetector.IMAGW_ARR_LF[f]}};
            for (float[] band : bands) {
                for (double phase = 0; phase < 2 * Math.PI; phase += Math.PI / 3) {
                    // Ten extra samples let the measurement start at offset 10, so the offset
                    // argument is exercised.
                    short[] frame = new short[WaveDetector.FRAMESIZE + 10];
                    for (int i = 0; i < frame.length; i++) {
                        frame[i] = (short) (8000 * Math.sin(2 * Math.PI * band[0] * i / WaveDetector.RATE + phase));
                    }
                    float amp = detector.goertzelAmplitude(frame, 10, band[1], band[2]);
                    assertEquals(band[0] + " Hz, phase " + phase, 4000, amp, 120);
                }
            }
        }
    }
}
