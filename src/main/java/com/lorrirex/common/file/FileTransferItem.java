package com.lorrirex.common.file;

import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.util.Util;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * 文件传输表Item
 */
public class FileTransferItem implements Serializable {

    /**
     * Keep this value fixed so that instances serialized earlier still deserialize.
     */
    private static final long serialVersionUID = -6756477756191566361L;

    /**
     * Id
     */
    private long mId;

    /**
     * 文件Guid
     */
    private String mGuid;

    /**
     * 是否文件下载任务。True：下载任务，False：非下载任务
     */
    private boolean mIsDownload;

    /**
     * 文件保密等级。默认：FileSecurityLevel.Normal
     */
    private FileSecurityLevel mSecurityLevel = FileSecurityLevel.Normal;

    /**
     * 文件下载/上传URL
     */
    private String mUrl;

    /**
     * 文件业务模块代码
     */
    private String mModuleCode;

    /**
     * 文件传输状态。默认：FileTaskStatus.Default
     */
    private FileTaskStatus mTaskStatus = FileTaskStatus.Default;

    /**
     * 文件块总大小
     */
    private int mBlockTotalSize;

    /**
     * 文件当前块大小
     */
    private int mBlockCurrentSize;

    /**
     * 文件传输开始时间
     */
    private Date mStartTime;

    /**
     * 文件传输结束时间
     */
    private Date mEndTime;

    /**
     * 文件大小
     */
    private long mFileSize;

    /**
     * 文件存储路径
     */
    private String mFilePath;

    /**
     * 文件名.该值从FilePath属性中获取
     */
    private transient String mFileName;

    /**
     * 文件后缀名.该值从FilePath属性中获取
     */
    private transient String mFileExtension;

    /**
     * Id
     * 
     * @return Id
     */
    public long getId() {
        return mId;
    }

    /**
     * Id
     * 
     * @param id Id
     */
    public void setId(long id) {
        this.mId = id;
    }

    /**
     * 文件Guid
     * 
     * @return Guid
     */
    public String getGuid() {
        return mGuid;
    }

    /**
     * 文件Guid
     * 
     * @param guid Guid
     */
    public void setGuid(String guid) {
        this.mGuid = guid;
    }

    /**
     * 是否文件下载任务。True：是，False：否
     * 
     * @return True：是，False：否
     */
    public boolean isDownload() {
        return mIsDownload;
    }

    /**
     * 是否文件下载任务。True：是，False：否
     * 
     * @param isDownload True：是，False：否
     */
    public void setDownload(boolean isDownload) {
        this.mIsDownload = isDownload;
    }

    /**
     * 文件保密等级
     * 
     * @return FileSecurityLevel
     */
    public FileSecurityLevel getSecurityLevel() {
        return mSecurityLevel;
    }

    /**
     * 文件保密等级
     * 
     * @param securityLevel FileSecurityLevel
     */
    public void setSecurityLevel(FileSecurityLevel securityLevel) {
        // insertInner calls value() on this level, so it must not be null when the item is
        // inserted; the field starts as FileSecurityLevel.Normal.
        this.mSecurityLevel = securityLevel;
    }

    /**
     * 文件下载/上传URL
     * 
     * @return URL
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * 文件下载/上传URL
     * 
     * @param url URL
     */
    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * 文件业务模块代码
     * 
     * @return 文件业务模块代码
     */
    public String getModuleCode() {
        return mModuleCode;
    }

    /**
     * 文件业务模块代码
     * 
     * @param moduleCode 文件业务模块代码
     */
    public void setModuleCode(String moduleCode) {
        this.mModuleCode = moduleCode;
    }

    /**
     * 文件传输状态
     * 
     * @return FileTaskStatus
     */
    public FileTaskStatus getTaskStatus() {
        return mTaskStatus;
    }

    /**
     * 文件传输状态
     * 
     * @param taskStatus FileTaskStatus
     */
    public void setTaskStatus(FileTaskStatus taskStatus) {
        // insertInner calls value() on this status, so it must not be null when the item is
        // inserted; the field starts as FileTaskStatus.Default.
        this.mTaskStatus = taskStatus;
    }

    /**
     * 文件块总大小
     * 
     * @return 块总大小
     */
    public int getBlockTotalSize() {
        return mBlockTotalSize;
    }

    /**
     * 文件块总大小
     * 
     * @param blockTotalSize 块总大小
     */
    public void setBlockTotalSize(int blockTotalSize) {
        this.mBlockTotalSize = blockTotalSize;
    }

    /**
     * 文件当前块大小
     * 
     * @return 当前块大小
     */
    public int getBlockCurrentSize() {
        return mBlockCurrentSize;
    }

    /**
     * 文件当前块大小
     * 
     * @param blockCurrentSize 当前块大小
     */
    public void setBlockCurrentSize(int blockCurrentSize) {
        this.mBlockCurrentSize = blockCurrentSize;
    }

    /**
     * 文件传输开始时间
     * 
     * @return Date
     */
    public Date getStartTime() {
        return mStartTime;
    }

    /**
     * 文件传输开始时间
     * 
     * @param startTime Date
     */
    public void setStartTime(Date startTime) {
        this.mStartTime = startTime;
    }

    /**
     * 文件传输结束时间
     * 
     * @return Date
     */
    public Date getEndTime() {
        return mEndTime;
    }

    /**
     * 文件传输结束时间
     * 
     * @param endTime Date
     */
    public void setEndTime(Date endTime) {
        this.mEndTime = endTime;
    }

    /**
     * 文件大小
     * 
     * @return 文件大小
     */
    public long getFileSize() {
        return mFileSize;
    }

    /**
     * 文件大小
     * 
     * @param fileSize 文件大小
     */
    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }

    /**
     * 文件存储路径
     * 
     * @return 文件存储路径
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * 文件存储路径
     * 
     * @param filePath 文件存储路径
     */
    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
        // The name and extension are taken from the new path on their next read.
        mFileName = null;
        mFileExtension = null;
    }

    /**
     * 文件名
     * 
     * @return 文件名
     */
    public String getFileName() {

        // The result is cached on first call; the field is transient, so after deserialization it
        // is computed again here. It is the text after the last File.separator: "/a/b/c.txt" gives
        // "c.txt". With no separator, lastIndexOf returns -1 and +1 yields the whole path. A null
        // or empty path gives null.
        if (mFileName == null && !Util.isNullOrEmpty(mFilePath)) {
            mFileName = mFilePath.substring(mFilePath.lastIndexOf(File.separator) + 1);
        }
        return mFileName;
    }

    /**
     * 文件后缀名
     * 
     * @return 后缀名
     */
    public String getFileExtension() {

        // The extension keeps its dot and is taken from the last dot of the file name only, so
        // dots in directory names are ignored. "c.tar.gz" gives ".gz", "README" gives "" (also
        // cached), and a null or empty path gives null.
        if (mFileExtension == null && !Util.isNullOrEmpty(mFilePath)) {
            String fileName = getFileName();
            int index = fileName.lastIndexOf(".");
            if (index == -1) {
                mFileExtension = "";
            }
            else {
                mFileExtension = fileName.substring(index);
            }
        }
        return mFileExtension;
    }
    
}
