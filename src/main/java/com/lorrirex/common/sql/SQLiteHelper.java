/*
 * Opens an SQLite database whose name and version come from the given creator, hands table
 * creation to the creator and version changes to the optional updater chain, and always passes the
 * application context to SQLiteOpenHelper. The write-ahead-logging switch and the body of close()
 * run only when SDK_INT reaches MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING. dispose() closes
 * the database without that check.
 */
package com.lorrirex.common.sql;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * SQLiteOpenHelper.
 *
 */
public class SQLiteHelper extends SQLiteOpenHelper
{
    // //////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // //////////////////////////////////////////////////////////////////////

    public static final int MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING = Integer.MAX_VALUE;

    // //////////////////////////////////////////////////////////////////////
    // FIELDS
    // //////////////////////////////////////////////////////////////////////

    private final SQLiteCreator mCreator;

    /**
     * May be null; onUpgrade and onDowngrade then do nothing, so a version change is accepted
     * without touching the schema.
     */
    private final SQLiteUpdater mUpdater;

    // //////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // //////////////////////////////////////////////////////////////////////

    public SQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory, SQLiteCreator creator, SQLiteUpdater updater)
    {
        // creator must be non-null here, because its name and version are read before any field is
        // set; that version decides whether SQLiteOpenHelper calls onCreate, onUpgrade or
        // onDowngrade.
        super(context.getApplicationContext(), creator.getName(), factory, creator.getVersion());

        mCreator = creator;
        mUpdater = updater;
    }

    @TargetApi(MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING)
    public SQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory, SQLiteCreator creator, SQLiteUpdater updater, boolean writeAheadLoggingEnabled)
    {
        super(context.getApplicationContext(), creator.getName(), factory, creator.getVersion());

        // With the threshold at Integer.MAX_VALUE no SDK_INT reaches it, so the
        // writeAheadLoggingEnabled argument is not applied.
        if (Build.VERSION.SDK_INT >= MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING)
        {
            setWriteAheadLoggingEnabled(writeAheadLoggingEnabled);
        }

        mCreator = creator;
        mUpdater = updater;
    }

    /**
     * The DatabaseErrorHandler overload of SQLiteOpenHelper is marked for Honeycomb and later;
     * errorHandler is passed straight through.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler, SQLiteCreator creator, SQLiteUpdater updater)
    {
        super(context.getApplicationContext(), creator.getName(), factory, creator.getVersion(), errorHandler);

        mCreator = creator;
        mUpdater = updater;
    }

    @TargetApi(MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING)
    public SQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler, SQLiteCreator creator, SQLiteUpdater updater, boolean writeAheadLoggingEnabled)
    {
        super(context.getApplicationContext(), creator.getName(), factory, creator.getVersion(), errorHandler);

        if (Build.VERSION.SDK_INT >= MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING)
        {
            setWriteAheadLoggingEnabled(writeAheadLoggingEnabled);
        }

        mCreator = creator;
        mUpdater = updater;
    }

    // //////////////////////////////////////////////////////////////////////
    // OVERRIDE METHODS
    // //////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs only when the database does not yet exist; mCreator is not null-checked, unlike
        // mUpdater.
        mCreator.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (mUpdater != null)
        {
            mUpdater.update(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (mUpdater != null)
        {
            // SQLiteUpdater's default onDowngrade throws SQLiteException, so a downgrade fails
            // unless a step in the updater chain overrides it.
            mUpdater.downgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public synchronized void close()
    {
        // Since the threshold is Integer.MAX_VALUE, this check is false on any device and close()
        // leaves the database open; callers that need it closed use dispose().
        if (Build.VERSION.SDK_INT >= MIN_ANDROID_VERSION_SUPPORT_WRITE_AHEAD_LOGGING)
        {
            super.close();
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // METHODS
    // //////////////////////////////////////////////////////////////////////

    public synchronized void dispose()
    {
        // Skips the SDK check in close() and releases the open database.
        super.close();
    }
}
