/*
 * sonicwavejni: the natives of com.alipay.sonicwavenfc.SonicWaveJni. Each computes what the Java
 * beside it does: mult and wv as WaveGenerator.InitSampleArr_HF, ga as
 * WaveDetector.goertzelAmplitude.
 */
#include <jni.h>
#include <math.h>

#define RATE 44100
#define FRAMESIZE 220

/* Phase step per sample of a tone of freq Hz. */
JNIEXPORT jdouble JNICALL Java_com_alipay_sonicwavenfc_SonicWaveJni_mult(JNIEnv *env, jclass cls, jdouble freq)
{
    return 2 * M_PI * freq / RATE;
}

/* Sample index of a tone with the given phase step, shaped by the frame's parabola. */
JNIEXPORT jshort JNICALL Java_com_alipay_sonicwavenfc_SonicWaveJni_wv(JNIEnv *env, jclass cls, jdouble step, jint index)
{
    double amp = 297.8818 * index - 0.67700416 * index * index;
    return (jshort)(jint)(amp * sin(step * index));
}

/* Goertzel amplitude of the frame buf[offset..offset+220); realW is 2cos, imagW is 2sin of the step. */
JNIEXPORT jdouble JNICALL Java_com_alipay_sonicwavenfc_SonicWaveJni_ga(JNIEnv *env, jclass cls, jshortArray buf, jint offset, jdouble realW, jdouble imagW)
{
    jshort frame[FRAMESIZE];
    double s1 = 0, s2 = 0, y, rR, rI;
    int i;

    (*env)->GetShortArrayRegion(env, buf, offset, FRAMESIZE, frame);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    for (i = 0; i < FRAMESIZE; i++) {
        y = frame[i] + realW * s1 - s2;
        s2 = s1;
        s1 = y;
    }
    rR = 0.5 * realW * s1 - s2;
    rI = 0.5 * imagW * s1;
    return sqrt(rR * rR + rI * rI) / FRAMESIZE;
}
