package com.alipay.sonicwavenfc;

/**
 * The static natives bind to sonicwavejni, which is loaded once at class initialization.
 */
public class SonicWaveJni {
    public native static double mult(double para);
    public native static short wv(double len,int offset);
    public native static double ga(short[] buf, int offset, double d2, double d3);
    static {
        System.loadLibrary("sonicwavejni");
    }
}
