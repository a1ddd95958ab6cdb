/*
 * Lifecycle states running from Initial through Started, Paused and Resumed to Stoped.
 */
package com.lorrirex.common.enums;

/**
 * 播放器及录音器状态
 */
public enum MediaPlayerStatus {
    Initial,
    Started,
    Paused,
    Resumed,
    Stoped
}
