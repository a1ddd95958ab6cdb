/*
 * Stores one UpdateInfo as separate keys in a private SharedPreferences file and rebuilds it on
 * read. setUpdateInfo writes every field and commits. getUpdateInfo uses the latest-version key as
 * the sign that something was stored. Each method opens the preferences by name, so the two
 * methods share state only through that file.
 */
package com.lorrirex.common.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The update config, kept in the "UpdateConfig" shared preferences.
 *
 */
public class UpdateConfig
{
    private static final String SP_NAME = "UpdateConfig";

    private Context mContext;

    public UpdateConfig(Context context)
    {
        // Keeping only the application context means no Activity is held by this object.
        mContext = context.getApplicationContext();
    }

    /**
     * Gets the stored update info, null while none is stored.
     */
    public UpdateInfo getUpdateInfo()
    {
        SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Only the latest-version key is checked. When it is present, any other key that is
        // missing reads back as null, 0 or false.
        if (!sp.contains(UpdateConsts.KEY_LATEST_VERSION))
        {
            return null;
        }

        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.setFileGuid(sp.getString(UpdateConsts.KEY_FILE_GUID, null));
        updateInfo.setUrl(sp.getString(UpdateConsts.KEY_URL, null));
        updateInfo.setServerFilePath(sp.getString(UpdateConsts.KEY_SERVER_FILE_PATH, null));
        updateInfo.setFileSize(sp.getLong(UpdateConsts.KEY_FILE_SIZE, 0));
        updateInfo.setLatestVersion(sp.getString(UpdateConsts.KEY_LATEST_VERSION, null));
        updateInfo.setRemark(sp.getString(UpdateConsts.KEY_REMARK, null));
        updateInfo.setForced(sp.getBoolean(UpdateConsts.KEY_IS_FORCED, false));
        return updateInfo;
    }

    public void setUpdateInfo(UpdateInfo updateInfo)
    {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(UpdateConsts.KEY_FILE_GUID, updateInfo.getFileGuid());
        editor.putString(UpdateConsts.KEY_URL, updateInfo.getUrl());
        editor.putString(UpdateConsts.KEY_SERVER_FILE_PATH, updateInfo.getServerFilePath());
        editor.putLong(UpdateConsts.KEY_FILE_SIZE, updateInfo.getFileSize());
        // SharedPreferences treats putString with a null value as removing the key, so saving a
        // null latest version makes getUpdateInfo return null afterwards.
        editor.putString(UpdateConsts.KEY_LATEST_VERSION, updateInfo.getLatestVersion());
        editor.putString(UpdateConsts.KEY_REMARK, updateInfo.getRemark());
        editor.putBoolean(UpdateConsts.KEY_IS_FORCED, updateInfo.isForced());
        // commit writes to disk before returning, so it blocks the calling thread.
        editor.commit();
    }
}
