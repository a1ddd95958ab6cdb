/*
 * Plays an audio file through Android's MediaPlayer for the AudioPlayer state machine, treating
 * the data source as a file path. Each successful onStarting builds, prepares and starts a fresh
 * MediaPlayer kept in mMediaPlayer. The pause, resume and stop hooks act on that instance.
 * Stopping or a failed step releases it and sets the field to null, which the later hooks check
 * before use.
 */
package com.lorrirex.common.audio.amr;

import android.media.MediaPlayer;
import android.os.Handler;

import com.lorrirex.common.audio.AudioPlayer;
import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.log.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Amr播放器
 */
public class AmrPlayer extends AudioPlayer {
    private final static String TAG = "AmrPlayer";
    private MediaPlayer mMediaPlayer;


    /**
     * 基础构造函数
     */
    public AmrPlayer() {
        super();
    }


    /**
     * 构造函数
     *
     * @param handler 消息处理器
     */
    public AmrPlayer(Handler handler) {
        super(handler);
    }


    @Override
    public FileType getType() {
        return FileType.AMR;
    }


    @Override
    protected boolean onStarting(Object dataSource) {
        mMediaPlayer = new MediaPlayer();
        // The audio id goes to the base onCompletion, which stops and releases this player before
        // notifying the Handler.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AmrPlayer.this.onCompletion(AmrPlayer.this.getAudioId());
            }
        });
        boolean success = false;
        // Only a String path is played; any other source, null included, logs a warning and fails
        // the start.
        if(dataSource instanceof String) {
            try {
                String audioPath = (String)dataSource;
                File file = new File(audioPath);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    FileDescriptor fd = fis.getFD();
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so the stream is closed in the finally block whether or not that call
                    // throws.
                    mMediaPlayer.setDataSource(fd);
                } finally {
                    if(fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
                success = true;
            } catch (Exception e) {
                Logger.e(TAG, "May not support playing: " + dataSource, e);
            }
        } else {
            Logger.w(TAG, "Unknown dataSource");
        }
        if(success) {
            try {
                mMediaPlayer.prepare();
            } catch (Exception e) {
                Logger.e(TAG, "May not support playing.", e);
                success = false;
            }
        }
        if(success) {
            mMediaPlayer.start();
        } else {
            // Every failure path ends here, releasing the new player so that a failed start leaves
            // mMediaPlayer null.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        return success;
    }


    @Override
    protected void onPausing() {
        if(mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }


    @Override
    protected boolean onResuming() {
        if(mMediaPlayer != null) {
            try {
                mMediaPlayer.start();
                return true;
            } catch (IllegalStateException e) {
                Logger.w(TAG, "May not support playing.", e);
                // A failed restart releases the player and returns false. The base class then
                // stays Paused, and a later stop skips the null field.
                mMediaPlayer.release();
                mMediaPlayer = null;
                return false;
            }
        }
        return false;
    }


    @Override
    protected void onStopping() {
        if(mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                Logger.d(TAG, "", e);
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
