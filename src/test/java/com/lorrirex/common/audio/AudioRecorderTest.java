/*
 * Exercises the AMR and MP3 recorders under Robolectric. A main-looper Handler stores each
 * message's what in mMessages. A ShadowAudioRecord source feeds a sine tone paced at RATE, so the
 * MP3 encoder sees live-like input. The AMR test reads the recorder's private MediaRecorder by
 * reflection, checks its settings, and fires the max-duration callback by hand. The MP3 tests
 * parse the written file frame by frame, wait for a max-duration message, and check that an
 * unwritable path is refused. The source is set through a static call, so clearMicrophone removes
 * it after each test.
 */
package com.lorrirex.common.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.audio.amr.AmrRecorder;
import com.lorrirex.common.audio.mp3.Mp3Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class AudioRecorderTest extends AppTestCase {

    /**
     * Sample rate in Hz shared by both recorders and the tone's pacing, and checked against every
     * MP3 frame header by frameLength.
     */
    private static final int RATE = 8000;

    /**
     * The what codes the recorders post to mHandler, in arrival order.
     */
    private final List<Integer> mMessages = new ArrayList<>();
    private Handler mHandler;

    @Before
    public void setUpHandlerAndMicrophone() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mMessages.add(msg.what);
            }
        };
        // The microphone hears a 440 Hz sine at half scale, in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Running sample index kept across reads, so the sine stays continuous from one buffer
            // to the next.
            private long mSample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, mSample++) {
                    // At 8000 Hz one 440 Hz cycle spans about 18.2 samples, and 16000 is roughly
                    // half of Short.MAX_VALUE.
                    data[offset + i] = (short) (16000 * Math.sin(2 * Math.PI * 440 * mSample / RATE));
                }
                try {
                    // Sleeps as long as the samples would take to hear: 800 samples at 8000 Hz is
                    // 100 ms, so reads pace like a live microphone.
                    Thread.sleep(size * 1000L / RATE);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Reaches the private mMediaRecorder field to read the shadow's recorded settings, so renaming
     * that field breaks this helper.
     */
    private static ShadowMediaRecorder deviceOf(AmrRecorder recorder) throws Exception {
        Field field = AmrRecorder.class.getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        return shadowOf((MediaRecorder) field.get(recorder));
    }

    @Test
    public void amrRecorderConfiguresTheDeviceAndClampsTheElapsedTime() throws Exception {
        String path = new File(app.getFilesDir(), "voice.amr").getPath();
        // The 50 reaches the device as its max duration, as the assertion below checks.
        AmrRecorder recorder = new AmrRecorder(RATE, 50, mHandler);
        recorder.setFilePath(path);

        assertTrue(recorder.start());
        ShadowMediaRecorder device = deviceOf(recorder);
        assertEquals(MediaRecorder.AudioSource.MIC, device.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, device.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, device.getAudioEncoder());
        assertEquals(path, device.getOutputPath());
        assertEquals(RATE, device.getAudioSamplingRate());
        assertEquals(50, device.getMaxDuration());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());
        // A second start while recording must throw IllegalStateException.
        try {
            recorder.start();
            fail();
        } catch (IllegalStateException expected) {
        }

        // Simulates the device hitting its limit; the recorder's message reaches mMessages only
        // after the main looper is idled.
        device.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(AudioRecorder.AUDIO_RECORDER_MAX_DURATION_REACHED), mMessages);

        // After 100 ms stop still reports 50, so the elapsed time returned is capped at the max
        // duration.
        Thread.sleep(100);
        assertEquals(50, recorder.stop());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());
    }

    @Test
    public void mp3RecorderWritesMpegLayer3Frames() throws Exception {
        File file = new File(app.getFilesDir(), "voice.mp3");
        // Max duration 0, and the test stops the recorder itself.
        Mp3Recorder recorder = new Mp3Recorder(RATE, 0, mHandler);
        recorder.setFilePath(file.getPath());

        assertTrue(recorder.start());
        // A volume level above 3 shows samples are flowing from the source into the recorder.
        assertTrue(waitFor(5000, () -> recorder.getVolumeLevel() > 3));
        Thread.sleep(500);
        recorder.stop();

        byte[] mp3 = Files.readAllBytes(file.toPath());
        int frames = 0;
        int position = 0;
        // Steps from header to header by each frame's computed length, and stops once fewer than 4
        // header bytes remain.
        while (position + 4 <= mp3.length) {
            position += frameLength(mp3, position);
            frames++;
        }
        // Stopping flushes the encoder, so the file ends with a whole frame.
        assertEquals(mp3.length, position);
        assertTrue("frames: " + frames, frames > 3);
    }

    /** Checks the MPEG Layer III header at the position, at RATE Hz, and gives the frame's length. */
    private static int frameLength(byte[] mp3, int position) {
        int b1 = mp3[position + 1] & 0xFF;
        int b2 = mp3[position + 2] & 0xFF;
        assertEquals("frame sync", 0xFF, mp3[position] & 0xFF);
        assertEquals("frame sync", 0xE0, b1 & 0xE0);
        assertEquals("layer III", 1, (b1 >> 1) & 3);
        int version = (b1 >> 3) & 3; // 0: MPEG 2.5, 2: MPEG 2, 3: MPEG 1
        int[][] rates = {{11025, 12000, 8000}, {}, {22050, 24000, 16000}, {44100, 48000, 32000}};
        // The sampling-rate index is bits 3–2 of the third header byte; row 1 is empty because
        // version value 1 is reserved.
        int rate = rates[version][(b2 >> 2) & 3];
        assertEquals(RATE, rate);
        int[] kbps = version == 3
                ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        // Length is coefficient × kbps / rate plus the padding bit. For MPEG 2.5 at 8000 Hz and 16
        // kbps this is 72000×16/8000 = 144 bytes, or 145 if padded.
        return (version == 3 ? 144000 : 72000) * kbps[b2 >> 4] / rate + ((b2 >> 1) & 1);
    }

    @Test
    public void mp3RecorderReportsMaxDurationAndRefusesAnUnwritablePath() throws Exception {
        // No device callback is faked here, so with a max duration of 200 the recorder must post
        // the message itself.
        Mp3Recorder recorder = new Mp3Recorder(RATE, 200, mHandler);
        recorder.setFilePath(new File(app.getFilesDir(), "voice.mp3").getPath());
        assertTrue(recorder.start());
        assertTrue(waitFor(5000, () -> mMessages.contains(AudioRecorder.AUDIO_RECORDER_MAX_DURATION_REACHED)));
        recorder.stop();

        // The parent directories don't exist, so start must return false and leave no file behind.
        File unwritable = new File(app.getFilesDir(), "no/such/dir/voice.mp3");
        Mp3Recorder refused = new Mp3Recorder(RATE, 0, mHandler);
        refused.setFilePath(unwritable.getPath());
        assertFalse(refused.start());
        assertFalse(unwritable.exists());
    }
}
