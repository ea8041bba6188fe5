/*
 * Each native is compared with a Java formula. mult is compared with the per-sample phase step of
 * 17740 Hz at 44100 Hz, and wv with a sine under a quadratic envelope. ga is compared with a
 * Goertzel recurrence over the 220 samples from offset 100, whose magnitude is divided by 220.
 */
package com.alipay.sonicwavenfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The natives against the Java computations they stand for, in WaveGenerator and WaveDetector. */
public class SonicWaveJniTest {
    @Test
    public void nativesMatchTheJavaComputations() {
        double step = 2 * Math.PI * 17740 / 44100;
        assertEquals(step, SonicWaveJni.mult(17740), 1e-12);

        short[] frame = new short[500];
        // The 440 shaped samples sit at indices 30 to 469, so the 220-sample window from 100 lies
        // entirely inside them.
        for (int j = 0; j < 440; j++) {
            short wv = (short) ((297.8818 * j - 0.67700416 * j * j) * Math.sin(step * j));
            assertEquals(wv, SonicWaveJni.wv(step, j), 1);
            frame[j + 30] = wv;
        }

        double realW = 2 * Math.cos(step), imagW = 2 * Math.sin(step);
        double s1 = 0, s2 = 0;
        for (int i = 100; i < 320; i++) {
            double y = frame[i] + realW * s1 - s2;
            s2 = s1;
            s1 = y;
        }
        double rR = 0.5 * realW * s1 - s2, rI = 0.5 * imagW * s1;
        double expected = Math.sqrt(rR * rR + rI * rI) / 220;
        // Ensures the window carries real signal, so that ga is not matched merely on near-zero
        // values.
        assertTrue(expected > 1000);
        assertEquals(expected, SonicWaveJni.ga(frame, 100, realW, imagW), 1e-6 * expected);
    }
}
