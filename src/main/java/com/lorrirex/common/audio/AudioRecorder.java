/*
 * Base class for a recorder that tracks the recording status and start time while a subclass's
 * onStarting, onStopping and calculateVolumeLevel hooks drive the device. start passes the file
 * path, sampling rate and maximum duration to onStarting; on success it marks the recorder Started
 * and stamps the start time. stop and getElapsedTime measure milliseconds from that stamp. The
 * final start and stop and the status, volume and elapsed-time getters are synchronized on the
 * instance. Subclasses send the three message codes to the optional Handler.
 */
package com.lorrirex.common.audio;

import android.os.Handler;

import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.enums.MediaPlayerStatus;

import java.security.InvalidParameterException;
import java.util.Date;

/**
 * 语音录制接口
 */
public abstract class AudioRecorder {
    /**
     * 语音录制时长达到上限
     */
    public final static int AUDIO_RECORDER_MAX_DURATION_REACHED = 20000;
    /**
     * 语音录制设备异常
     */
    public final static int AUDIO_RECORDER_ERROR_RECORD = 20001;
    /**
     * 语音录制文件异常
     */
    public final static int AUDIO_RECORDER_ERROR_FILE = 20002;
    /**
     * 语音录制器状态
     */
    private volatile MediaPlayerStatus mStatus = MediaPlayerStatus.Initial;


    /**
     * 文件路径
     */
    private String mFilePath;


    /**
     * 音频采样率
     */
    private int mSamplingRate;


    /**
     * 最大录制时长
     */
    private int mMaxDuration;


    /**
     * 消息处理器
     */
    private Handler mHandler = null;


    /**
     * 开始录音时间
     */
    private Date mTime;


    /**
     * Leaves the sampling rate and maximum duration at 0 and the Handler null; the positive-rate
     * check runs only in the other constructors and setSamplingRate.
     */
    public AudioRecorder() {
    }


    /**
     * 语音录制构造函数
     *
     * @param samplingRate 音频采样率
     * @param maxDuration  最大录制时长
     */
    public AudioRecorder(int samplingRate, int maxDuration) {
        // Rejects zero or negative rates. maxDuration is not checked, and stop treats a value of 0
        // or less as no limit.
        if (samplingRate <= 0) {
            throw new InvalidParameterException("Invalid sample rate specified.");
        }
        mSamplingRate = samplingRate;
        mMaxDuration = maxDuration;
    }


    /**
     * 语音录制构造函数
     *
     * @param samplingRate 音频采样率
     * @param maxDuration  最大录制时长
     * @param handler      消息处理器
     */
    public AudioRecorder(int samplingRate, int maxDuration, Handler handler) {
        if (samplingRate <= 0) {
            throw new InvalidParameterException("Invalid sample rate specified.");
        }
        mSamplingRate = samplingRate;
        mMaxDuration = maxDuration;
        mHandler = handler;
    }


    /**
     * 录制文件存储路径
     *
     * @return 录制文件存储路径
     */
    public String getFilePath() {
        return this.mFilePath;
    }


    /**
     * 录制文件存储路径
     *
     * @param filePath 录制文件存储路径
     */
    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }


    /**
     * 音频采样率
     *
     * @return 音频采样率
     */
    public int getSamplingRate() {
        return this.mSamplingRate;
    }


    /**
     * 音频采样率
     *
     * @param samplingRate 音频采样率
     */
    public void setSamplingRate(int samplingRate) {
        if (samplingRate <= 0) {
            throw new InvalidParameterException("Invalid sample rate specified.");
        }
        mSamplingRate = samplingRate;
    }


    /**
     * 最大录制时长
     *
     * @return 最大录制时长
     */
    public int getMaxDuration() {
        return this.mMaxDuration;
    }


    /**
     * 最大录制时长
     *
     * @param maxDuration 最大录制时长
     */
    public void setMaxDuration(int maxDuration) {
        this.mMaxDuration = maxDuration;
    }


    /**
     * 消息处理器
     *
     * @return 消息处理器
     */
    public Handler getHandler() {
        return mHandler;
    }


    /**
     * 消息处理器
     *
     * @param mHandler 消息处理器
     */
    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }


    /**
     * 录音器状态
     *
     * @return 录音器状态
     */
    public synchronized MediaPlayerStatus getStatus() {
        return mStatus;
    }


    /**
     * 开始录制
     *
     * @return 操作是否成功
     */
    public final synchronized boolean start() {
        // Unlike AudioPlayer.start, this does not restart: a recorder that is still Started must
        // be stopped first, or start throws.
        if (mStatus != MediaPlayerStatus.Initial && mStatus != MediaPlayerStatus.Stoped) {
            throw new IllegalStateException("AudioRecorder status is not MediaPlayerStatus.Initial or MediaPlayerStatus.Stoped.");
        }
        boolean success = this.onStarting(mFilePath, mSamplingRate, mMaxDuration);
        // mTime is stamped only after onStarting succeeds, so device setup is not counted. On
        // failure the status and the old mTime stay unchanged.
        if (success) {
            mStatus = MediaPlayerStatus.Started;
            mTime = new Date();
        }
        return success;
    }


    /**
     * 结束录制
     *
     * @return 录音时长（毫秒）
     */
    public final synchronized int stop() {
        // Returns 0 without calling onStopping when nothing is recording, including on a second
        // stop call.
        if (mStatus == MediaPlayerStatus.Initial || mStatus == MediaPlayerStatus.Stoped) {
            return 0;
        }
        // Elapsed time is taken before onStopping, so device shutdown is not counted.
        int duration = (int) (new Date().getTime() - mTime.getTime());
        this.onStopping();
        mStatus = MediaPlayerStatus.Stoped;


        // A maxDuration of 0 or less means no cap. Otherwise the result is clamped: with
        // maxDuration 60000, a measured 60350 ms returns 60000 and a measured 42000 ms returns
        // 42000.
        return mMaxDuration <= 0 ? duration : Math.min(mMaxDuration, duration);
    }


    /**
     * 录制音量级别
     *
     * @return 录制音量级别
     */
    public synchronized double getVolumeLevel() {
        // Outside Started the hook is not called and the level is 0.
        return mStatus == MediaPlayerStatus.Started ? this.calculateVolumeLevel() : 0;
    }


    /**
     * 已经录取的时长
     *
     * @return 已经录取的时长
     */
    public synchronized int getElapsedTime() {
        return mStatus == MediaPlayerStatus.Started ? (int) (new Date().getTime() - mTime.getTime()) : 0;
    }


    /**
     * 录制文件类型
     *
     * @return 录制文件类型
     */
    public abstract FileType getType();


    /**
     * 开始录制
     *
     * @return 操作是否成功
     */
    protected abstract boolean onStarting(String filePath, int samplingRate, int maxDuration);


    /**
     * 结束录制
     */
    protected abstract void onStopping();


    /**
     * 录制音量级别
     *
     * @return 录制音量级别
     */
    protected abstract double calculateVolumeLevel();
}
