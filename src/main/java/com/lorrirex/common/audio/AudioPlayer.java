/*
 * Base class that runs a subclass's playback hooks through a small state machine held in mStatus.
 * The final, synchronized start, pause, resume and stop each check the status, call the matching
 * onStarting, onPausing, onResuming or onStopping hook, and change the status only when that hook
 * runs or reports success. setDataSource stops playback when the source changes. Subclasses call
 * onCompletion when a track ends; it stops the player and posts an AUDIO_PLAYER_COMPLETION message
 * carrying the given object to the optional Handler.
 */
package com.lorrirex.common.audio;

import android.os.Handler;

import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.enums.MediaPlayerStatus;

/**
 * 语音播放器接口
 */
public abstract class AudioPlayer {
    /**
     * 语音播放器播放完成
     */
    public static final int AUDIO_PLAYER_COMPLETION = 10000;
    /**
     * 语音播放器状态
     */
    private volatile MediaPlayerStatus mStatus = MediaPlayerStatus.Initial;
    /**
     * 可能存在业务所用, 默认值为null
     */
    private String mAudioId = null;


    /**
     * 消息处理器
     */
    private Handler mHandler = null;


    /**
     * 数据源音频
     */
    private Object mDataSource;


    /**
     * 基础构造函数
     */
    public AudioPlayer() {

    }


    /**
     * 构造函数
     *
     * @param handler 消息处理器
     */
    public AudioPlayer(Handler handler) {
        mHandler = handler;
    }


    /**
     * 音频ID
     *
     * @return 音频ID
     */
    public String getAudioId() {
        return mAudioId;
    }


    /**
     * 音频ID
     *
     * @param audioId 音频ID
     */
    public void setAudioId(String audioId) {
        mAudioId = audioId;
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
     * @param handler 消息处理器
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }


    /**
     * 获取数据源
     *
     * @return 数据源
     */
    public synchronized Object getDataSource() {
        return mDataSource;
    }


    /**
     * 设置数据源，数据源改变时停止播放
     *
     * @param dataSource 数据源
     */
    public synchronized void setDataSource(Object dataSource) {
        // Stops only on a real change: null to a value, or a value that is not equals() to the new
        // one, which includes replacing a value with null. Setting an equal source, or null over
        // null, keeps the current playback.
        if (mDataSource == null && dataSource != null
                || mDataSource != null && !mDataSource.equals(dataSource)) {
            this.stop();
        }
        mDataSource = dataSource;
    }


    /**
     * 播放器状态
     *
     * @return 播放器状态
     */
    public synchronized MediaPlayerStatus getStatus() {
        return mStatus;
    }


    /**
     * 播放音频数据
     *
     * @return 操作是否成功
     */
    public final synchronized boolean start() {
        // Starting again from an active or paused state first runs stop, so the subclass releases
        // the previous playback before onStarting opens a new one.
        if (mStatus != MediaPlayerStatus.Initial && mStatus != MediaPlayerStatus.Stoped) {
            this.stop();
        }
        boolean success = this.onStarting(this.mDataSource);
        // On failure the status stays where stop left it, Stoped or still Initial, so a later stop
        // does not call onStopping again.
        if (success) {
            mStatus = MediaPlayerStatus.Started;
        }
        return success;
    }


    /**
     * 暂停播放
     */
    public final synchronized void pause() {
        // Pausing from Initial, Paused or Stoped is ignored and onPausing is not called.
        if (mStatus == MediaPlayerStatus.Started || mStatus == MediaPlayerStatus.Resumed) {
            this.onPausing();
            mStatus = MediaPlayerStatus.Paused;
        }
    }


    /**
     * 恢复播放
     *
     * @return 操作是否成功
     */
    public final synchronized boolean resume() {
        boolean success = false;
        // Only a paused player resumes; in any other state false is returned without calling
        // onResuming.
        if (mStatus == MediaPlayerStatus.Paused) {
            success = this.onResuming();
            if (success) {
                mStatus = MediaPlayerStatus.Resumed;
            }
        }
        return success;
    }


    /**
     * 停止播放
     */
    public final synchronized void stop() {
        if (mStatus == MediaPlayerStatus.Initial || mStatus == MediaPlayerStatus.Stoped) {
            return;
        }
        this.onStopping();
        mStatus = MediaPlayerStatus.Stoped;
    }


    /**
     * 播放文件(音频流)类型
     *
     * @return 播放器类型
     */
    public abstract FileType getType();


    /**
     * 开始播放音频数据
     *
     * @return 操作是否成功
     */
    protected abstract boolean onStarting(Object dataSource);


    /**
     * 暂停播放
     */
    protected abstract void onPausing();


    /**
     * 恢复播放
     *
     * @return 操作是否成功
     */
    protected abstract boolean onResuming();


    /**
     * 清理资源
     */
    protected abstract void onStopping();


    /**
     * 正常完成播放
     */
    protected <T> void onCompletion(T t) {
        // stop runs first, so the hooks have released playback and the status is Stoped before the
        // Handler's receiver gets the message.
        this.stop();
        if (mHandler != null) {
            mHandler.obtainMessage(AUDIO_PLAYER_COMPLETION, t).sendToTarget();
        }
    }
}
