/*
 * Runs the MP3 capture loop on its own thread. It reads PCM samples from the AudioRecord it is
 * given, encodes each chunk with Mp3Lame and appends the output to the file stream. The loop keeps
 * going while the owning recorder leaves the volatile mRecording flag set. It also stops on the
 * time limit or on a read, encode or write error, each reported to the Handler with an Mp3Recorder
 * message code. The same cleanup follows the loop however it ends. mAmplitude keeps the peak of
 * the last written chunk for volume queries.
 */
package com.lorrirex.common.audio.mp3;

import android.media.AudioRecord;
import android.os.Handler;

import com.lorrirex.common.log.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Mp3录制线程
 */
class Mp3RecordThread extends Thread {
    private static final String TAG = "Mp3RecordThread";


    /**
     * 语音录制器设备
     */
    private AudioRecord mAudioRecord;


    /**
     * 文件流
     */
    private FileOutputStream mFileOutput;


    /**
     * 音频采样率
     */
    private int mSamplingRate;


    /**
     * 音频采样数据
     */
    private int mMinBufferSize;


    /**
     * 最大录制时长
     */
    private int mMaxDuration;


    /**
     * 是否正在录制
     */
    private volatile boolean mRecording;


    /**
     * 音量振幅
     */
    private double mAmplitude;


    /**
     * 消息处理器
     */
    private Handler mHandler;


    /**
     * 构造函数
     *
     * @param audioRecord   语音录制器设备
     * @param fileOutput    文件流
     * @param samplingRate  音频采样率
     * @param minBufferSize 音频采样数据
     * @param maxDuration   最大录制时长
     * @param handler       消息处理器
     */
    public Mp3RecordThread(AudioRecord audioRecord, FileOutputStream fileOutput, int samplingRate,
                           int minBufferSize, int maxDuration, Handler handler) {
        super("Mp3 Record Thread");
        mRecording = false;
        mAudioRecord = audioRecord;
        mFileOutput = fileOutput;
        mSamplingRate = samplingRate;
        mMinBufferSize = minBufferSize;
        mMaxDuration = maxDuration;
        mHandler = handler;
        mAmplitude = 0;
    }


    /**
     * 是否正在录制
     *
     * @return 录制状态
     */
    public boolean isRecording() {
        return mRecording;
    }


    /**
     * 是否正在录制
     *
     * @param recording 录制状态
     */
    public void setRecording(boolean recording) {
        this.mRecording = recording;
    }


    /**
     * 当前录制音量振幅
     *
     * @return 当前录制音量振幅
     */
    public double getAmplitude() {
        return mAmplitude;
    }


    @Override
    public void run() {
        // Urgent-audio priority helps the loop keep draining the device while recording.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);


        // Mp3 录音的简单工作的步骤: 1. 得到 PCM 数据流. 2. 将 PCM 数据流编码成 Mp3 格式. 3. 将 Mp3 数据流写到输出流中.

        int bytesPerSample = 2;
        int numberOfChannels = 1; // 单通道

        // At 8000 Hz the sample buffer is 8000 * 2 * 1 * 5 = 80000 shorts and the MP3 buffer is
        // 7200 + 80000 * 2 * 1.25 = 207200 bytes. Each read fills at most mMinBufferSize of those
        // shorts.
        short[] buffer = new short[mSamplingRate * bytesPerSample * numberOfChannels * 5];
        byte[] mp3Buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];

        int samplesRead = 0;

        long startMilliseconds = new Date().getTime();
        while (mRecording) {
            // The limit is checked before each read against this thread's own start time. Past it,
            // the thread sends AUDIO_RECORDER_MAX_DURATION_REACHED and leaves the loop, but the
            // recorder's status stays Started until its stop is called.
            if (mMaxDuration > 0 && new Date().getTime() - startMilliseconds > mMaxDuration) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(Mp3Recorder.AUDIO_RECORDER_MAX_DURATION_REACHED);
                }
                break;
            }
            samplesRead = mAudioRecord.read(buffer, 0, mMinBufferSize);
            // A negative result is an AudioRecord error code and ends the loop; a read of zero
            // samples simply retries.
            if (samplesRead < 0) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(Mp3Recorder.AUDIO_RECORDER_ERROR_RECORD);
                }
                Logger.w(TAG, "Failed to mAudioRecord.read");
                break;
            }
            if (samplesRead <= 0) {
                continue;
            }
            // A stop request can arrive while read blocks; checking the flag again drops those
            // samples instead of encoding them.
            if (mRecording == false) {
                continue;
            }
            int encResult = Mp3Lame.encode(buffer, buffer, samplesRead, mp3Buffer);
            if (encResult < 0) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(Mp3Recorder.AUDIO_RECORDER_ERROR_RECORD);
                }
                Logger.w(TAG, "Failed to Mp3Lame.encode");
                break;
            }
            // Zero encoded bytes leave nothing to write, and a stop request seen at this point
            // skips the write.
            if (encResult == 0 || mRecording == false) {
                continue;
            }
            try {
                mFileOutput.write(mp3Buffer, 0, encResult);
            } catch (IOException e) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(Mp3Recorder.AUDIO_RECORDER_ERROR_FILE);
                }
                Logger.w(TAG, "Failed to write file.", e);
                break;
            }
            // Updated only after a successful write, so the level reflects the last chunk stored
            // in the file.
            this.mAmplitude = this.calculateAmplitude(buffer, samplesRead);
        }

        // The remaining encoder data is flushed after every exit from the loop, a stop request
        // included, and the stream and device are released even when writing it fails.
        int flushResult = Mp3Lame.flush(mp3Buffer);
        if (flushResult < 0) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(Mp3Recorder.AUDIO_RECORDER_ERROR_RECORD);
            }
            Logger.w(TAG, "Mp3Lame.flush");
        } else if (flushResult > 0) {
            try {
                mFileOutput.write(mp3Buffer, 0, flushResult);
            } catch (IOException e) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(Mp3Recorder.AUDIO_RECORDER_ERROR_FILE);
                }
                Logger.w(TAG, "Failed to write file", e);
            }
        }

        // The stream is closed before the device stops; a stop that throws is logged and release
        // still runs.
        try {
            mFileOutput.close();
        } catch (IOException e) {
            Logger.d(TAG, "", e);
        }

        try {
            mAudioRecord.stop();
        } catch (IllegalStateException e) {
            Logger.d(TAG, "", e);
        }
        mAudioRecord.release();
    }


    /**
     * 当前录制音量振幅
     *
     * @param buffer  录取音频采样数组
     * @param readLen 采样数组长度
     * @return 音量振幅
     */
    private double calculateAmplitude(short[] buffer, int readLen) {
        // Keeps the largest positive sample among the first readLen entries. Because rst starts at
        // 0, negative samples are ignored, so a chunk of only negative values yields 0; 32767 is
        // the highest possible result.
        double rst = 0;
        for (int i = 0; i < readLen; i++) {
            if (buffer[i] > rst) {
                rst = buffer[i];
            }
        }
        return rst;
    }
}
