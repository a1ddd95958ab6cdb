/*
 * Records microphone audio as MP3 by pairing an AudioRecord with an Mp3RecordThread. onStarting
 * opens the output file, starts the AudioRecord, initialises Mp3Lame and hands the device and
 * stream to a new thread that reads, encodes and writes. onStopping clears that thread's flag,
 * waits for it to end and then closes Mp3Lame. calculateVolumeLevel scales the thread's last peak
 * sample.
 */
package com.lorrirex.common.audio.mp3;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.lorrirex.common.audio.AudioRecorder;
import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Mp3语音录制器
 */
public class Mp3Recorder extends AudioRecorder {
    private static final String TAG = "Mp3Recorder";


    /**
     * Mp3录制线程
     */
    private Mp3RecordThread mThread;


    /**
     * 基础构造函数
     */
    public Mp3Recorder() {
        super();
    }


    /**
     * Mp3语音录制构造函数
     *
     * @param samplingRate 音频采样率
     * @param maxDuration  最大录制时长
     */
    public Mp3Recorder(int samplingRate, int maxDuration) {
        super(samplingRate, maxDuration);
    }


    /**
     * Mp3语音录制构造函数
     *
     * @param samplingRate 音频采样率
     * @param maxDuration  最大录制时长
     * @param handler      消息处理器
     */
    public Mp3Recorder(int samplingRate, int maxDuration, Handler handler) {
        super(samplingRate, maxDuration, handler);
    }


    @Override
    public FileType getType() {
        return FileType.MP3;
    }


    @Override
    protected boolean onStarting(String filePath, int samplingRate, int maxDuration) {
        // 这里创建一个 PCM 数据流. 使用 AudioRecord 来封装, 从 MIC 采集音频.
        int miniBufferSize = AudioRecord.getMinBufferSize(samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for an unsupported rate or format, and
        // then no device is created.
        if (miniBufferSize < 0) {
            Logger.w(TAG, "Failed to AudioRecord.getMinBufferSize");
            return false;
        }
        // The device buffer is twice the minimum; for example, a minimum of 640 bytes gives 1280.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, miniBufferSize * 2);

        File file = new File(filePath);
        FileOutputStream fileOutput = null;
        try {
            // The file is opened before recording starts, so a file failure only releases a device
            // that has not captured anything and deletes any file left behind.
            fileOutput = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Logger.w(TAG, "Failed to create file: " + filePath, e);
            audioRecord.release();
            if (file.exists()) {
                file.delete();
            }
            return false;
        }

        try {
            // startRecording throws IllegalStateException when the AudioRecord did not initialise;
            // the device, the stream and the new file are then all released or removed.
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            Logger.w(TAG, "Failed to startRecording.", e);
            audioRecord.release();
            try {
                fileOutput.close();
            } catch (IOException e1) {
                Logger.d(TAG, "", e1);
            }
            if (file.exists()) {
                file.delete();
            }
            return false;
        }

        // 初始化 Mp3Lame 的编码配置参数
        Mp3Lame.init(samplingRate, 1, samplingRate, 32);

        // The flag is set before start because the thread's constructor leaves it false, and a
        // loop that saw false would skip straight to its cleanup.
        mThread = new Mp3RecordThread(audioRecord, fileOutput, samplingRate, miniBufferSize, maxDuration, this.getHandler());
        mThread.setRecording(true);
        mThread.start();
        return true;
    }


    @Override
    protected void onStopping() {
        // The thread is copied to a local so it can still be joined after the field is cleared.
        Mp3RecordThread thread = mThread;
        if (mThread != null) {
            // The thread flushes the encoder, closes the stream and releases the device itself once
            // it sees the cleared flag.
            mThread.setRecording(false);
            mThread.interrupt();
            mThread = null;
        }
        try {
            // Joined, so the thread's last encode and flush are done before Mp3Lame.close.
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
        }

        Mp3Lame.close();
    }


    @Override
    protected double calculateVolumeLevel() {
        // 音量范围 [0~0X7FFF, 32767]
        Mp3RecordThread thread = this.mThread;
        // A peak of at most 32767 maps to [0, 7); for example, 16384 gives 3.5. With no thread, as
        // after stop, the level is 0. A thread that ended on its time limit still reports its last
        // peak.
        return thread != null ? (7 * thread.getAmplitude()) / 32768.0 : 0;
    }
}
