/*
 * Plays an audio file for the AudioPlayer state machine by creating a new Android MediaPlayer on
 * every start, reading the data source as a file path. onStarting opens, prepares and starts that
 * player. onStopping, a failed start and a failed resume each release it and reset mMediaPlayer to
 * null, which is why onPausing, onResuming and onStopping check the field before use.
 */
package com.lorrirex.common.audio.mp3;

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
 * Mp3播放器
 */
public class Mp3Player extends AudioPlayer {
    private final static String TAG = "Mp3Player";
    private MediaPlayer mMediaPlayer;


    /**
     * 基础构造函数
     */
    public Mp3Player() {
        super();
    }


    /**
     * 构造函数
     *
     * @param handler 消息处理器
     */
    public Mp3Player(Handler handler) {
        super(handler);
    }


    @Override
    public FileType getType() {
        return FileType.MP3;
    }


    @Override
    protected boolean onStarting(Object dataSource) {
        mMediaPlayer = new MediaPlayer();
        // On completion the base onCompletion receives the audio id; it stops, which releases this
        // player, and then messages the Handler.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Mp3Player.this.onCompletion(Mp3Player.this.getAudioId());
            }
        });
        boolean success = false;
        // Non-String sources, including null, are logged and make onStarting return false.
        if(dataSource instanceof String) {
            try {
                String audioPath = (String)dataSource;
                File file = new File(audioPath);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    FileDescriptor fd = fis.getFD();
                    // The stream can be closed in finally because MediaPlayer does not need the
                    // caller's descriptor to stay open after setDataSource returns.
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
                // prepare is synchronous and runs only if the descriptor was set; a failure here
                // is logged and falls through to the release path below.
                mMediaPlayer.prepare();
            } catch (Exception e) {
                Logger.e(TAG, "May not support playing.", e);
                success = false;
            }
        }
        if(success) {
            mMediaPlayer.start();
        } else {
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
                // When start throws on a paused player, the player is released and false is
                // returned, leaving the base status at Paused.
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
