/*
 * Records microphone audio to a file with Android's MediaRecorder and the AMR-NB encoder, as an
 * AudioRecorder subclass. onStarting configures, prepares and starts a new MediaRecorder kept in
 * mMediaRecorder, and onStopping stops and releases it. calculateVolumeLevel scales its peak
 * amplitude for the base class's getVolumeLevel.
 */
package com.lorrirex.common.audio.amr;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import com.lorrirex.common.audio.AudioRecorder;
import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.log.Logger;

/**
 * Amr录音器
 */
public class AmrRecorder extends AudioRecorder {
    private static final String TAG = "AmrRecorder";
    private MediaRecorder mMediaRecorder;


    /**
     * 基础构造函数
     */
    public AmrRecorder() {
        super();
    }


    /**
     * Amr语音录制构造函数
     *
     * @param samplingRate 音频采样率
     * @param maxDuration  最大录制时长
     */
    public AmrRecorder(int samplingRate, int maxDuration) {
        super(samplingRate, maxDuration);
    }


    /**
     * Amr语音录制构造函数
     *
     * @param samplingRate 音频采样率
     * @param maxDuration  最大录制时长
     * @param handler      消息处理器
     */
    public AmrRecorder(int samplingRate, int maxDuration, Handler handler) {
        super(samplingRate, maxDuration, handler);
    }


    @Override
    public FileType getType() {
        return FileType.AMR;
    }


    @Override
    protected boolean onStarting(String filePath, int samplingRate, int maxDuration) {
        // MediaRecorder requires this order: audio source, then output format, then encoder,
        // output file and limits, then prepare, then start.
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Devices at ICE_CREAM_SANDWICH_MR1 or later get the AMR_NB output format and older ones
        // get THREE_GPP; both use the AMR_NB encoder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        } else {
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        }
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setOutputFile(filePath);
        mMediaRecorder.setMaxDuration(maxDuration);
        mMediaRecorder.setAudioSamplingRate(samplingRate);
        // 达到最大录制时长时通知消息处理器
        if(maxDuration > 0) {
            // Registered only when a limit is set. The listener just forwards
            // AUDIO_RECORDER_MAX_DURATION_REACHED to the Handler; it does not call stop, so the
            // base status stays Started until the caller stops the recorder.
            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                    switch (what) {
                        case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                            Handler handler = AmrRecorder.this.getHandler();
                            if(handler != null) {
                                handler.sendEmptyMessage(AUDIO_RECORDER_MAX_DURATION_REACHED);
                            }
                        default:
                            break;
                    }
                }
            });
        }
        try {
            mMediaRecorder.prepare();
        } catch (Exception e) {
            Logger.e(TAG, "May not support recording.", e);
            // A failed prepare or start releases the recorder and returns false, so the base class
            // never marks it Started.
            mMediaRecorder.release();
            mMediaRecorder = null;
            return false;
        }
        try {
            mMediaRecorder.start();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "May not support recording.", e);
            mMediaRecorder.release();
            mMediaRecorder = null;
            return false;
        }
        return true;
    }


    @Override
    protected void onStopping() {
        try {
            // If stop throws IllegalStateException, the exception is logged and the recorder is
            // still released.
            mMediaRecorder.stop();
        } catch (IllegalStateException e) {
            Logger.d(TAG, "", e);
        }
        mMediaRecorder.release();
        mMediaRecorder = null;
    }


    @Override
    protected double calculateVolumeLevel() {
        if (this.mMediaRecorder != null) {
            try {
                // getMaxAmplitude returns the peak absolute amplitude since its previous call, at
                // most 32767, so the level lies in [0, 7). For example, 16384 gives 7 * 16384 /
                // 32768 = 3.5.
                return 7 * this.mMediaRecorder.getMaxAmplitude() / 32768.0;
            } catch (IllegalStateException e) {
                Logger.d(TAG, "", e);
            }
        }
        return 0;
    }
}
