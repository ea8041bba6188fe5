/*
 * Declares static native methods implemented in the sonicwavejni library, which is loaded when
 * this class first initializes.
 */
package com.alipay.sonicwavenfc;

public class SonicWaveJni {
    public native static double mult(double freq);
    public native static short wv(double step,int index);
    public native static double ga(short[] buf, int offset, double realW, double imagW);
    static {
        // A missing library makes class initialization throw UnsatisfiedLinkError.
        System.loadLibrary("sonicwavejni");
    }
}
