/*
 * Lazily builds one SQLiteHelper per process with double-checked locking on a volatile field. Only
 * the first successful call's context matters. Its application context must be a BaseApplication,
 * or the cast throws.
 */
package com.lorrirex.common.sql;

import android.content.Context;

import com.lorrirex.common.app.BaseApplication;

/**
 * One SQLiteHelper per process, built from the application's creator and updater.
 *
 */
public class DatabaseHelper
{
    private static volatile SQLiteHelper mInstance;

    public static SQLiteHelper getInstance(Context context)
    {
        if (mInstance == null)
        {
            synchronized (DatabaseHelper.class)
            {
                // A second check is needed because another thread may have built the instance
                // while this one waited for the lock.
                if (mInstance == null)
                {
                    // Uses the application context, so passing an Activity does not keep that
                    // Activity in the singleton.
                    BaseApplication app = (BaseApplication) context.getApplicationContext();
                    mInstance = new SQLiteHelper(app, null, app.getSQLiteCreator(), app.getSQLiteUpdater());
                }
            }
        }

        return mInstance;
    }
}
