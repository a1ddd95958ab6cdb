/*
 * Carries the server's answer about an available update, filled by Jackson through the
 * JsonProperty names on its setters and read through plain getters. UpdateManager saves it, takes
 * the file GUID and size for the download task, and compares the latest version with the installed
 * one. toString renders it as JSON through the shared mapper.
 */
package com.lorrirex.common.update;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lorrirex.common.data.CustomBooleanDeserialize;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.log.Logger;

/**
 * The update info.
 *
 */
public class UpdateInfo
{
    // //////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // //////////////////////////////////////////////////////////////////////

    private static final String TAG = "UpdateInfo";

    // //////////////////////////////////////////////////////////////////////
    // FIELDS
    // //////////////////////////////////////////////////////////////////////

    private String mUrl = null;

    /**
     * Used by UpdateManager as the file transfer task id, both to detect a running task and to
     * stop it.
     */
    private String mFileGuid = null;
    
    private String mServerFilePath = null;
    
    /**
     * Stays 0 when the response omits filesize; passed unchanged as the download item's size.
     */
    private long mFileSize = 0;

    /**
     * Compared case-insensitively with the installed versionName; equal values mean no download is
     * needed.
     */
    private String mLatestVersion = null;

    private String mRemark = null;

    private boolean mForced = false;

    private boolean mHasNewVersion = false;

    // //////////////////////////////////////////////////////////////////////
    // PROPERTIES
    // //////////////////////////////////////////////////////////////////////

    public String getUrl()
    {
        return mUrl;
    }

    @JsonProperty("serverurl")
    public void setUrl(String url)
    {
        mUrl = url;
    }

    public String getFileGuid()
    {
        return mFileGuid;
    }

    @JsonProperty("fileguid")
    public void setFileGuid(String fileGuid)
    {
        mFileGuid = fileGuid;
    }

    public String getServerFilePath()
    {
        return mServerFilePath;
    }

    @JsonProperty(value = "filepath")
    public void setServerFilePath(String serverFilePath)
    {
        mServerFilePath = serverFilePath;
    }

    public long getFileSize()
    {
        return mFileSize;
    }

    @JsonProperty("filesize")
    public void setFileSize(long fileSize)
    {
        mFileSize = fileSize;
    }

    public String getLatestVersion()
    {
        return mLatestVersion;
    }

    @JsonProperty("latestversion")
    public void setLatestVersion(String latestVersion)
    {
        mLatestVersion = latestVersion;
    }

    public String getRemark()
    {
        return mRemark;
    }

    @JsonProperty(value = "description")
    public void setRemark(String remark)
    {
        mRemark = remark;
    }

    public boolean isForced()
    {
        return mForced;
    }

    /**
     * The mandatory key goes through CustomBooleanDeserialize instead of Jackson's default boolean
     * handling, as does upgradeflag below.
     */
    @JsonProperty(value = "mandatory")
    @JsonDeserialize(using = CustomBooleanDeserialize.class)
    public void setForced(boolean forced)
    {
        mForced = forced;
    }

    public boolean hasNewVersion()
    {
        return mHasNewVersion;
    }

    @JsonProperty(value = "upgradeflag")
    @JsonDeserialize(using = CustomBooleanDeserialize.class)
    public void setHasNewVersion(boolean hasNewVersion)
    {
        mHasNewVersion = hasNewVersion;
    }

    // //////////////////////////////////////////////////////////////////////
    // METHODS
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String toString()
    {
        try
        {
            // If serialization fails the error is logged and Object.toString is returned, so
            // toString never throws JsonProcessingException.
            return JsonUtil.getJsonObjectMapper().writeValueAsString(this);
        }
        catch (JsonProcessingException e)
        {
            Logger.e(TAG, "", e);
            return super.toString();
        }
    }
}
