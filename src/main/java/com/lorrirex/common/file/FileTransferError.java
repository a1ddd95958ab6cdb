/*
 * Pairs a file's guid with its error message; both are fixed at construction and are not checked
 * for null.
 */
package com.lorrirex.common.file;

/**
 * 文件传输错误，作为错误消息的Message.obj
 */
public class FileTransferError {
    private String mFileGuid;
    private String mErrorMsg;

    public FileTransferError(String fileGuid, String errorMsg) {
        mFileGuid = fileGuid;
        mErrorMsg = errorMsg;
    }

    public String getFileGuid() {
        return mFileGuid;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
