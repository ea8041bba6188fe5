/*
 * Drives SonicWaveNFC end to end under Robolectric. A test starts a send, takes the bytes the
 * player wrote, turns them into samples and installs a Loop as the recording source. It then
 * starts a receive and waits on the Events queue for the callback it expects. setUp and tearDown
 * reset the settings held in the singletons and stop both directions, so nothing leaks into the
 * next test. Events are matched by prefix, so unrelated callbacks in between are skipped rather
 * than failing the wait.
 */
package com.alipay.sonicwavenfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.alipay.sonic.receiver.WaveDetector;
import com.alipay.sonic.receiver.WaveRecorder;
import com.alipay.sonic.sender.WaveGenerator;
import com.alipay.sonic.sender.WavePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends and receives through SonicWaveNFC as an app does. What WavePlayer writes to its AudioTrack
 * is taken from Robolectric's shadow and fed back, looping, to the AudioRecord that WaveRecorder
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SonicWaveNFCTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Events events = new Events();
    /**
     * Set from the audio thread, hence volatile. The tests rely on a send being written in a
     * single call, as the pcmLen check shows.
     */
    private volatile byte[] written;
    /**
     * The track of the last write, kept so a test can check that it is released by a later send.
     */
    private volatile AudioTrack writtenTrack;
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        written = data;
        writtenTrack = track;
    };

    @Before
    public void setUp() {
        SonicWaveNFC.getInstance().setSonicWaveNFCHandler(events);
        // Every test starts in the high band, without mixing and with the default source, because
        // other tests change these shared settings.
        WaveGenerator.getInstance().setExtraMode(false);
        WaveGenerator.getInstance().setMixMode(false);
        WaveRecorder.getInstance().resetAudioSourceAndChannelConfig();
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        SonicWaveNFC.getInstance().stopSendData();
        SonicWaveNFC.getInstance().stopReceiveData();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void sendPlaysUntilTimeoutAndStops() throws Exception {
        assertTrue(SonicWaveNFC.getInstance().startSendData("hello", 5));
        // Captured before the second send, which writes to a new track.
        AudioTrack first = writtenTrack;
        // A send over one still playing releases the first track.
        assertTrue(SonicWaveNFC.getInstance().startSendData("hello", 5));
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        assertNotNull(events.await("sendStarted", 1000));
        SonicWaveNFC.getInstance().stopSendData();
        assertFalse(WavePlayer.getInstance().isPlaying());

        // The stopped timer is still asleep: the new send keeps its whole time.
        written = null;
        // Timed from before the send: the 1900 ms check below leaves 100 ms of slack under the 2 s
        // timeout.
        long start = System.currentTimeMillis();
        assertTrue(SonicWaveNFC.getInstance().startSendData("hello", 2));
        String info = events.await("sendInfo:", 1000);
        assertNotNull(info);
        assertTrue(info, info.contains("band:high"));
        // pcmLen equals the byte length of the single buffer the player wrote for this send.
        assertTrue(info, info.endsWith("pcmLen:" + written.length));
        assertTrue(WavePlayer.getInstance().isPlaying());
        // Waits up to twice the send time; the elapsed check then rules out a timeout that came
        // early.
        assertNotNull(events.await("sendTimeout", 4000));
        long elapsed = System.currentTimeMillis() - start;
        assertTrue("timeout after " + elapsed + " ms", elapsed >= 1900);
        assertFalse(WavePlayer.getInstance().isPlaying());
    }

    @Test
    public void sendFailsOnBadTextAndOnPlayError() throws Exception {
        // Empty text and 65 bytes, one over the limit, both fail at step 1 without starting
        // playback.
        assertFalse(SonicWaveNFC.getInstance().startSendData("", 5));
        assertEquals("sendFailed:1", events.await("sendFailed", 100));
        assertFalse(SonicWaveNFC.getInstance().startSendData(repeat('x', 65), 5));
        assertEquals("sendFailed:1", events.await("sendFailed", 100));
        assertFalse(WavePlayer.getInstance().isPlaying());

        // Makes the shadow's play throw, so the send must return false and report step 2. It is
        // reset in finally so that later tests can play.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        try {
            assertFalse(SonicWaveNFC.getInstance().startSendData("hello", 5));
            assertEquals("sendFailed:2", events.await("sendFailed", 100));
        } finally {
            ShadowAudioTrack.enableIllegalStateOnPlay(false);
        }
    }

    @Test
    public void loopbackGivesBackEachEncoding() throws Exception {
        String[] texts = {
                "hello",                                // raw bytes, 8
                "0123456789abcdef",                     // lower-case hex, 8 bytes
                "0123456789ABCDEF0123456789ABCDEF",     // upper-case hex, 16 bytes
                "sonic~wave@2026.x",                    // 64-char text, 20 characters
                "abcdefghijklmnopqrstuvwxyz012345",     // 64-char text, 32 characters
                repeat('Q', 30) + ", " + repeat('z', 32) // raw bytes, 64
        };
        // Each text gets a fresh send and receive. A failed decode yields the event log, so the
        // assertion message shows what did arrive.
        for (String text : texts) {
            assertEquals(text, loopback(text, 0));
        }
    }

    @Test
    public void lateSenderAfterSilenceIsReceived() throws Exception {
        // Three seconds of zeros (3 × 44100 samples) come before the signal, so decoding must
        // still work when the sender starts after the receiver.
        assertEquals("hello", loopback("hello", 3 * 44100));
    }

    @Test
    public void receiveTimesOutOnSilenceAndRefusesNoTime() throws Exception {
        // A one-sample buffer with no silence yields zeros forever.
        ShadowAudioRecord.setSource(new Loop(new short[1], 0, 0));
        assertTrue(SonicWaveNFC.getInstance().startReceiveData(2));
        assertNotNull(events.await("receiveStarted", 1000));
        assertNotNull(events.await("receiveTimeout", 4000));
        // Zeros must never decode into data before the timeout.
        assertFalse(events.toString(), events.toString().contains("received:"));

        assertFalse(SonicWaveNFC.getInstance().startReceiveData(0));
        assertEquals("receiveFailed:1", events.await("receiveFailed", 100));
        // Half a second with no receiveStarted shows that the refused call started nothing.
        assertNull(events.await("receiveStarted", 500));
    }

    @Test
    public void extraModeSendsAndDecodesTheLowBand() throws Exception {
        WaveGenerator.getInstance().setExtraMode(true);
        assertEquals("hello", loopback("hello", 0));
        // The full log is checked because the earlier await skipped the send's info event.
        assertTrue(events.toString(), events.toString().contains("sendInfo:band:low"));
        // Receive info is sent right after the data, so it is still queued after loopback consumed
        // "received:".
        String info = events.await("receiveInfo:", 1000);
        assertTrue(info, info.startsWith("receiveInfo:band:low contrast:"));
    }

    @Test
    public void backgroundMixChangesThePcmAndStillDecodes() throws Exception {
        // A plain send first, to have the unmixed PCM to compare against.
        SonicWaveNFC.getInstance().startSendData("hello", 6);
        // Copied so the comparison below is against a snapshot of this send's bytes.
        byte[] plain = written.clone();
        SonicWaveNFC.getInstance().stopSendData();

        File wav = tmp.newFile("bk.wav");
        writeWav(wav, true);
        assertTrue(WaveGenerator.getInstance().setBkSoundWave4MixFromFile(wav.getPath()));
        WaveGenerator.getInstance().setMixMode(true);
        assertEquals("hello", loopback("hello", 0));
        // Mixing keeps the PCM length but changes the samples, and the mixed signal still decodes.
        assertEquals(plain.length, written.length);
        assertFalse(java.util.Arrays.equals(plain, written));

        // A missing file is refused, and so is a WAV whose sample chunk is tagged "junk" rather
        // than "data".
        assertFalse(WaveGenerator.getInstance().setBkSoundWave4MixFromFile(new File(tmp.getRoot(), "none.wav").getPath()));
        File noData = tmp.newFile("nodata.wav");
        writeWav(noData, false);
        assertFalse(WaveGenerator.getInstance().setBkSoundWave4MixFromFile(noData.getPath()));
    }

    @Test
    public void recorderOpensTheChosenSourceUntilReset() throws Exception {
        BlockingQueue<Integer> sources = new LinkedBlockingQueue<>();
        Loop silence = new Loop(new short[1], 0, 0);
        // Records the source of every AudioRecord the recorder opens and feeds each one silence.
        ShadowAudioRecord.setSourceProvider(ar -> {
            sources.add(ar.getAudioSource());
            return silence;
        });
        // The choice takes effect on the next receive, which firstSourceRead starts.
        WaveRecorder.getInstance().setAudioSourceAndChannelConfig(MediaRecorder.AudioSource.VOICE_RECOGNITION, AudioFormat.CHANNEL_IN_MONO);
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, firstSourceRead(sources));

        WaveRecorder.getInstance().resetAudioSourceAndChannelConfig();
        assertEquals(MediaRecorder.AudioSource.MIC, firstSourceRead(sources));
    }

    /** The source of the AudioRecord that a new receive opens. */
    private static int firstSourceRead(BlockingQueue<Integer> sources) throws Exception {
        SonicWaveNFC.getInstance().stopReceiveData();
        // The recorder thread closes the AudioRecord it had open within about 200 ms.
        Thread.sleep(500);
        // Cleared after the sleep so that a source queued by the old recorder is not taken for the
        // new one.
        sources.clear();
        SonicWaveNFC.getInstance().startReceiveData(5);
        Integer source = sources.poll(2, TimeUnit.SECONDS);
        assertNotNull(source);
        return source;
    }

    @Test
    public void thresholdAboveTheContrastStopsDecoding() throws Exception {
        // The default is restored in finally because the detector is shared with later tests.
        float def = WaveDetector.getInstance().getMinSubAmplitude();
        SonicWaveNFC.getInstance().startSendData("hello", 6);
        short[] pcm = shorts(written);
        SonicWaveNFC.getInstance().stopSendData();
        try {
            // Far above the contrast of the looped signal, so nothing may decode during the 2 s
            // receive.
            WaveDetector.getInstance().setMinSubAmplitude(1e9f);
            // Starts 1234 samples into the PCM, with no leading silence.
            ShadowAudioRecord.setSource(new Loop(pcm, 1234, 0));
            SonicWaveNFC.getInstance().startReceiveData(2);
            assertNotNull(events.await("receiveTimeout", 4000));
            assertFalse(events.toString(), events.toString().contains("received:"));
        } finally {
            WaveDetector.getInstance().setMinSubAmplitude(def);
        }
        // With the default restored, the same looped source must decode within a 5 s receive.
        SonicWaveNFC.getInstance().startReceiveData(5);
        assertEquals("received:hello", events.await("received:", 4000));
    }

    /** Sends text, then feeds what was written, after silence and from part-way in, to the receiver. */
    private String loopback(String text, int iSilenceSamples) throws Exception {
        written = null;
        assertTrue(SonicWaveNFC.getInstance().startSendData(text, 6));
        short[] pcm = shorts(written);
        SonicWaveNFC.getInstance().stopSendData();
        // Starts a third of the way in plus 77 samples, so the receiver begins mid-signal rather
        // than at its first sample.
        ShadowAudioRecord.setSource(new Loop(pcm, pcm.length / 3 + 77, iSilenceSamples));
        assertTrue(SonicWaveNFC.getInstance().startReceiveData(10));
        // Waits 8 s of the 10 s receive; on failure the event log is returned, so the caller's
        // assertEquals message lists what arrived.
        String got = events.await("received:", 8000);
        SonicWaveNFC.getInstance().stopReceiveData();
        return got == null ? events.toString() : got.substring("received:".length());
    }

    private static short[] shorts(byte[] pcm) {
        short[] s = new short[pcm.length / 2];
        for (int i = 0; i < s.length; i++) {
            // Little-endian 16-bit: low byte masked to unsigned, high byte shifted with its sign.
            // E.g. 0x34, 0x12 gives 0x1234, and 0x00, 0xFF gives -256.
            s[i] = (short) ((pcm[i * 2] & 0xFF) | (pcm[i * 2 + 1] << 8));
        }
        return s;
    }

    private static String repeat(char c, int n) {
        // n NUL characters, then each replaced by c. repeat('x', 65) is one byte over the send
        // limit.
        return new String(new char[n]).replace('\0', c);
    }

    /** A mono 16-bit WAV of one second of 440 Hz; without the "data" tag when hasData is false. */
    private static void writeWav(File file, boolean hasData) throws Exception {
        int n = 44100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes());
        // RIFF size: the 36 header bytes after this field plus 88200 sample bytes.
        le(out, 36 + n * 2);
        out.write("WAVEfmt ".getBytes());
        le(out, 16);
        // Two little-endian 16-bit fields in one int: format 1 (PCM) and 1 channel.
        le(out, 1 | (1 << 16));
        le(out, 44100);
        // Byte rate: 44100 samples × 2 bytes.
        le(out, 44100 * 2);
        // Block align 2 and 16 bits per sample.
        le(out, 2 | (16 << 16));
        // With hasData false, the chunk keeps its size and samples but carries a "junk" tag.
        out.write((hasData ? "data" : "junk").getBytes());
        le(out, n * 2);
        for (int i = 0; i < n; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
            out.write(v & 0xFF);
            out.write((v >> 8) & 0xFF);
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(out.toByteArray());
        }
    }

    private static void le(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) {
            out.write((v >>> (8 * i)) & 0xFF);
        }
    }

    /** Endless audio: silence first, then the PCM looped from a start sample. */
    private static class Loop implements ShadowAudioRecord.AudioRecordSource {
        private final short[] pcm;
        private final int start;
        private final int silence;
        /**
         * Samples delivered so far across all reads, which selects silence or a looped sample.
         */
        private long pos = 0;

        Loop(short[] pcm, int start, int silence) {
            this.pcm = pcm;
            this.start = start;
            this.silence = silence;
        }

        @Override
        public synchronized int readInShortArray(short[] buf, int off, int size, boolean blocking) {
            for (int i = 0; i < size; i++, pos++) {
                // Zeros until silence samples have gone, then pcm from start, wrapping. E.g.
                // silence 0 and start 1234 give pcm[1234], pcm[1235], and so on.
                buf[off + i] = pos < silence ? 0 : pcm[(int) ((start + pos - silence) % pcm.length)];
            }
            // Always fills the whole request, so the recorder never sees a short read or an end of
            // stream.
            return size;
        }
    }

    /** The app's handler: each callback becomes one event. */
    private static class Events implements SonicWaveNFCHandler {
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * Keeps every event even after await removes it from the queue, for failure messages and
         * contains checks; callbacks arrive on other threads.
         */
        private final StringBuffer seen = new StringBuffer();

        private void add(String e) {
            seen.append(e).append('\n');
            queue.add(e);
        }

        /** The next event that starts with prefix, skipping others, or null after ms. */
        String await(String prefix, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            // Re-polls with only the time left, so skipped events never stretch the total wait
            // past ms.
            for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
                String e = queue.poll(left, TimeUnit.MILLISECONDS);
                // Non-matching events are removed for good, so a later await cannot see them.
                if (e != null && e.startsWith(prefix)) {
                    return e;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return seen.toString();
        }

        public void onSendDataStarted() { add("sendStarted"); }
        public void onSendDataFailed(int step) { add("sendFailed:" + step); }
        public void onSendDataTimeout() { add("sendTimeout"); }
        public void onSendDataInfo(String info) { add("sendInfo:" + info); }
        public void onReceiveDataStarted() { add("receiveStarted"); }
        public void onReceiveDataFailed(int step) { add("receiveFailed:" + step); }
        public void onReceiveDataTimeout() { add("receiveTimeout"); }
        public void onDataReceived(String data) { add("received:" + data); }
        public void onReceiveDataInfo(String info) { add("receiveInfo:" + info); }
    }
}
