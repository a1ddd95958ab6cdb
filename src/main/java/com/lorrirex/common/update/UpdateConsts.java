/*
 * Holds string key names for each update field, from file GUID to the forced flag; they differ
 * from the lowercase JSON names that UpdateInfo's setters read.
 */
package com.lorrirex.common.update;

/**
 * The update consts.
 *
 */
public class UpdateConsts
{
    public static final String KEY_FILE_GUID = "FileGuid";
    
    public static final String KEY_URL = "Url";

    public static final String KEY_SERVER_FILE_PATH = "ServerFilePath";

    public static final String KEY_FILE_SIZE = "FileSize";

    public static final String KEY_LATEST_VERSION = "LatestVersion";

    public static final String KEY_REMARK = "Remark";

    public static final String KEY_IS_FORCED = "IsForced";
}
