/*
 * Tests SQLiteHelper's version migration through a chain of SQLiteUpdater objects, each linked to
 * the one before it. Every open uses the same chain.db file with a given target version, records
 * each updater step in mSteps, and returns the version the database ends at. The helper is
 * disposed after each open so the next open reopens the file. Upgrades run the chain from old to
 * new, and downgrades run it backwards one version per step.
 */
package com.lorrirex.common.sql;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lorrirex.common.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SQLiteHelperTest extends AppTestCase {

    private final List<String> mSteps = new ArrayList<>();

    /**
     * Creates table T on first open; the file name is fixed so every open in a test reaches the
     * same database.
     */
    private static SQLiteCreator creator(final int version) {
        return new SQLiteCreator() {
            @Override
            public String getName() {
                return "chain.db";
            }

            @Override
            public int getVersion() {
                return version;
            }

            @Override
            public void create(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE T (A INTEGER)");
            }
        };
    }

    /** An updater to the version, after prev; it records its steps and can be made to refuse downgrades. */
    private SQLiteUpdater updater(final int version, SQLiteUpdater prev, final boolean canDowngrade) {
        // onUpgrade lifts the version to this updater's own and returns it, while onDowngrade
        // lowers it by one. For example, the version 3 updater takes 3 down to 2.
        SQLiteUpdater updater = new SQLiteUpdater(prev) {
            @Override
            public int getVersion() {
                return version;
            }

            @Override
            public int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                mSteps.add("up " + oldVersion + "->" + version);
                return version;
            }

            @Override
            public int onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (!canDowngrade) {
                    // Falls back to the base onDowngrade, which the last test expects to throw
                    // SQLiteException.
                    return super.onDowngrade(db, oldVersion, newVersion);
                }
                mSteps.add("down " + oldVersion + "->" + (version - 1));
                return version - 1;
            }
        };
        return updater;
    }

    private int open(int version, SQLiteUpdater updater) {
        SQLiteHelper helper = new SQLiteHelper(app, null, creator(version), updater);
        try {
            return helper.getWritableDatabase().getVersion();
        } finally {
            // Disposed in finally, so a throwing open still releases the helper.
            helper.dispose();
        }
    }

    @Test
    public void upgradeAndDowngradeRunTheChainInOrder() {
        // Creates the database at version 1 with no updater.
        open(1, null);
        SQLiteUpdater chain = updater(3, updater(2, null, true), true);

        // Going from 1 to 3 runs the version 2 updater and then the version 3 one.
        assertEquals(3, open(3, chain));
        assertEquals(Arrays.asList("up 1->2", "up 2->3"), mSteps);

        mSteps.clear();
        // Going from 3 back to 1 runs them in reverse: the version 3 updater first, then the
        // version 2 one.
        assertEquals(1, open(1, chain));
        assertEquals(Arrays.asList("down 3->2", "down 2->1"), mSteps);
    }

    @Test
    public void defaultDowngradeThrows() {
        open(2, updater(2, null, false));
        try {
            // Opening the version 2 database at version 1 reaches the default onDowngrade, which
            // throws.
            open(1, updater(2, null, false));
            fail();
        } catch (SQLiteException expected) {
        }
    }
}
