/*
 * Forms a backward-linked chain of schema migration steps, each reporting the version it targets
 * through getVersion. update walks back to the oldest step whose version is above the starting
 * version, then applies each step's onUpgrade on the way forward, feeding the version each one
 * returns to the next. downgrade runs its own onDowngrade first and then walks back.
 */
package com.lorrirex.common.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Database Updater.
 *
 */
public abstract class SQLiteUpdater
{
    // //////////////////////////////////////////////////////////////////////
    // FIELDS
    // //////////////////////////////////////////////////////////////////////

    private Context mContext;

    /**
     * Set by the second constructor or setPrevUpdater; null marks the oldest step. Steps built
     * with the second constructor have a null context.
     */
    private SQLiteUpdater mPrevUpdater = null;

    // //////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // //////////////////////////////////////////////////////////////////////

    protected SQLiteUpdater(Context context)
    {
        mContext = context;
    }

    protected SQLiteUpdater(SQLiteUpdater prevUpdater)
    {
        mPrevUpdater = prevUpdater;
    }

    // //////////////////////////////////////////////////////////////////////
    // PROPERTIES
    // //////////////////////////////////////////////////////////////////////

    public abstract int getVersion();

    public Context getContext()
    {
        return mContext;
    }

    public void setPrevUpdater(SQLiteUpdater prevUpdater)
    {
        mPrevUpdater = prevUpdater;
    }

    // //////////////////////////////////////////////////////////////////////
    // METHODS
    // //////////////////////////////////////////////////////////////////////

    public int update(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion > newVersion)
        {
            throw new IllegalArgumentException("'oldVersion' is greater than 'newVersion'.");
        }

        if (oldVersion == newVersion)
        {
            return newVersion;
        }

        int resultVersion = oldVersion;

        // Example with steps v2 <- v3 <- v4 and update(db, 1, 4) on v4: v3 (3 > 1) recurses into
        // v2 (2 > 1), v2 has no previous step and runs onUpgrade(1, 4); its result, say 2, feeds
        // v3's onUpgrade(2, 4), and that result feeds v4's onUpgrade.
        if (mPrevUpdater != null)
        {
            int prevVersion = mPrevUpdater.getVersion();
            if (prevVersion > oldVersion)
            {
                resultVersion = mPrevUpdater.update(db, oldVersion, newVersion);
            }
        }

        resultVersion = onUpgrade(db, resultVersion, newVersion);

        return resultVersion;
    }

    public int downgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < newVersion)
        {
            throw new IllegalArgumentException("'oldVersion' is less than 'newVersion'.");
        }

        if (oldVersion == newVersion)
        {
            return oldVersion;
        }

        int resultVersion = onDowngrade(db, oldVersion, newVersion);

        if (mPrevUpdater != null)
        {
            int prevVersion = mPrevUpdater.getVersion();
            // A previous step runs only if its version is above the target; with v2 <- v3 and
            // downgrade(db, 3, 2) on v3, only v3's onDowngrade runs, since 2 is not above 2.
            if (prevVersion > newVersion)
            {
                resultVersion = mPrevUpdater.downgrade(db, resultVersion, newVersion);
            }
        }

        return resultVersion;
    }

    public abstract int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public int onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }
}
