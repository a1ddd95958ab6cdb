package com.lorrirex.common.update;

/**
 * The update respond code.
 *
 */
public class UpdateRespondCode
{
    public static final int SUCCESS = 0;

    /**
     * Waiting.
     */
    public static final int WAITING = 10100020;

    /**
     * The same download task is already begin.
     */
    public static final int ERROR_DUPLICATE = 10100021;

    /**
     * Waiting.
     */
    public static final int ERROR_WAITING = 10100022;

    /**
     * No need update.
     */
    public static final int ERROR_NO_NEED_UPDATE = 10100023;

    /**
     * Not found external storage for save update file.
     */
    public static final int ERROR_NOT_FOUND_EXTERNAL_STORAGE = 10100024;

    /**
     * Downloading.
     */
    public static final int ERROR_DOWNLOADING = 10100025;

    /**
     * External storage access denied.
     */
    public static final int ERROR_ACCESS_DENIED = 10100026;

    public static final int DOWNLOAD_UPDATE_PROGRESS = 10100027;

    public static final int DOWNLOAD_FINISHED = 10100028;
}
