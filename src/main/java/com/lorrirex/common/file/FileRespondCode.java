package com.lorrirex.common.file;

/**
 * 简介:FileManager的返回码
 */
public class FileRespondCode {
    /** 成功 */
    public static final int SUCCESS = 0;
    /** 已经添加到等待队列  */
    public static final int WAITING = 10100006;
    /** 任务已经存在 */
    public static final int ERROR_TASK_DUPLICATE = 10100007;
    /** 任务正在等待 */
    public static final int ERROR_TASK_WAITING = 10100008;

    //下载返回码
    /** 向服务器请求获取文件大小 */
    public static final int DOWNLOAD_GET_FILE_SIZE_FROM_SERVER = 10100009;
    /** 下载开始 */
    public static final int DOWNLOAD_START = 10100010;
    /** 下载停止 */
    public static final int DOWNLOAD_STOP = 10100011;
    /** 更新下载进度 */
    public static final int DOWNLOAD_UPDATE_PROGRESS = 10100012;
    /** 下载完成 */
    public static final int DOWNLOAD_FINISHED = 10100013;
    /** 下载异常 */
    public static final int DOWNLOAD_ERROR = 10100014;
    /** 下载异常访问被拒绝 */
    public static final int DOWNLOAD_ERROR_ACCESS_DENIED = 10100015;
    /** 存储卡没有找到异常 */
    public static final int DOWNLOAD_ERROR_NOT_FOUND_EXTERNAL_STORAGE = 10100016;

    //上传返回码
    /** 上传开始 */
    public static final int UPLOAD_START = 10100017;
    /** 上传停止 */
    public static final int UPLOAD_STOP = 10100018;
    /** 更新上传进度 */
    public static final int UPLOAD_UPDATE_PROGRESS = 10100019;
    /** 上传完成 */
    public static final int UPLOAD_FINISHED = 10100020;
    /** 上传异常 */
    public static final int UPLOAD_ERROR = 10100021;
    /** ">>> 文件不存在！" */
    public static final int UPLOAD_ERROR_FILE_NOT_FOUND = 10100022;
    /** ">>> 它不是一个文件！" */
    public static final int UPLOAD_ERROR_NOT_FILE = 10100023;
    /** ">>> 文件大小为0！" */
    public static final int UPLOAD_ERROR_FILE_SIZE_IS_ZERO = 10100024;

}
