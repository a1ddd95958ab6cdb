/*
 * Defines task states, each carrying an integer code; valueOf(int) maps a code back to its state.
 */
package com.lorrirex.common.file;

/**
 * 简介:任务状态
 */
public enum FileTaskStatus {
    /** Default */
    Default(0),
    /** 等待中 */
    Waiting(60),
    /** 运行中 */
    Running(70),
    /** 暂停中 */
    Paused(80),
    /** 已完成 */
    Completed(90);

    private int mValue;

    FileTaskStatus(int value) {
        this.mValue = value;
    }
    
    public int value() {
        return mValue;
    }
    
    /**
     * This overloads the enum's built-in valueOf(String). For example, 70 gives Running, while 0
     * or 65 give Default, since only 60, 70, 80 and 90 have cases.
     */
    public static FileTaskStatus valueOf(int valueCode) {
        FileTaskStatus fileTaskStatus = Default;
        switch (valueCode) {
        case 60:
            fileTaskStatus = Waiting;
            break;
        case 70:
            fileTaskStatus = Running;
            break;
        case 80:
            fileTaskStatus = Paused;
            break;
        case 90:
            fileTaskStatus = Completed;
            break;
        default:
            break;
        }
        return fileTaskStatus;
    }
}
