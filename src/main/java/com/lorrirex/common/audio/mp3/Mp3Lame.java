/*
 * Wraps one process-wide jump3r LameEncoder behind static synchronized methods: init builds it for
 * 16-bit signed little-endian PCM, encode interleaves short samples into bytes and feeds them in,
 * flush drains what remains, and close releases it. The expected order is init, any number of
 * encode calls, flush, then close. Before init or after close, encode and flush return -1; when
 * the encoder throws they return -2. Since all four methods lock the class, close cannot run in
 * the middle of an encode.
 */
package com.lorrirex.common.audio.mp3;

import com.lorrirex.common.log.Logger;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

/**
 * Mp3编码器，由jump3r(LAME的Java实现)完成编码
 */
public class Mp3Lame {
    private static final String TAG = "Mp3Lame";

    /**
     * The one shared encoder; null means init has not run or close has run since.
     */
    private static LameEncoder mEncoder;

    /**
     * 初始化编码器
     *
     * @param inSampleRate   输入采样率
     * @param outChannels    输出声道数
     * @param outSampleRate  输出采样率
     * @param outBitrateKbps 输出比特率
     */
    public static synchronized void init(int inSampleRate, int outChannels, int outSampleRate, int outBitrateKbps) {
        // Releasing first means a repeated init frees the previous encoder before replacing it.
        close();
        // The source channel count is outChannels, so callers must already supply PCM with the
        // output channel count.
        AudioFormat source = new AudioFormat(inSampleRate, 16, outChannels, true, false);
        mEncoder = new LameEncoder(source, outBitrateKbps,
                outChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
        // The target format differs from the source only in its sample rate.
        mEncoder.setFormat(source, new AudioFormat(outSampleRate, 16, outChannels, true, false));
    }

    /**
     * 编码PCM数据，单声道只使用left
     *
     * @return 写入mp3buf的字节数，负数表示错误
     */
    public static synchronized int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        if (mEncoder == null) {
            return -1;
        }
        int channels = mEncoder.getSourceFormat().getChannels();
        // Two bytes per sample per channel; for example, 1152 stereo samples give 1152 * 2 * 2 =
        // 4608 bytes.
        byte[] pcm = new byte[samples * channels * 2];
        for (int i = 0, j = 0; i < samples; i++) {
            for (int c = 0; c < channels; c++) {
                // With one channel only c == 0 occurs, so right is never read and may be null.
                short sample = c == 0 ? left[i] : right[i];
                // Low byte first, matching bigEndian=false in init; for example, 0x1234 becomes
                // 0x34 then 0x12.
                pcm[j++] = (byte) sample;
                pcm[j++] = (byte) (sample >> 8);
            }
        }
        try {
            return mEncoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
        } catch (RuntimeException e) {
            Logger.w(TAG, "Failed to encode.", e);
            return -2;
        }
    }

    /**
     * 输出编码器中剩余的数据
     *
     * @return 写入mp3buf的字节数，负数表示错误
     */
    public static synchronized int flush(byte[] mp3buf) {
        if (mEncoder == null) {
            return -1;
        }
        try {
            return mEncoder.encodeFinish(mp3buf);
        } catch (RuntimeException e) {
            Logger.w(TAG, "Failed to flush.", e);
            return -2;
        }
    }

    public static synchronized void close() {
        if (mEncoder != null) {
            mEncoder.close();
            mEncoder = null;
        }
    }
}
