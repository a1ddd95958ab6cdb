/*
 * Mutable holder of a download's outcome, with an error code that starts at 0 and a message that
 * starts null until set.
 */
package com.lorrirex.common.file;

/**
 * 文件下载结果，错误码0表示成功
 */
public class FileDownloadResult {
    private int mErrorCode = 0;
    private String mErrorMsg;

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        mErrorMsg = errorMsg;
    }
}
