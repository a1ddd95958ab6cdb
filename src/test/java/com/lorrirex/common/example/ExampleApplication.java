/*
 * Minimal BaseApplication subclass that returns a fixed device type, name and icon, and names
 * ExampleMessageService as its message service. It also supplies a version-1 database whose create
 * step runs FileTransferDbHelper's script and whose upgrade step changes nothing.
 */
package com.lorrirex.common.example;

import android.database.sqlite.SQLiteDatabase;

import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.enums.DeviceType;
import com.lorrirex.common.file.FileTransferDbHelper;
import com.lorrirex.common.gcm.BaseMessageService;
import com.lorrirex.common.sql.SQLiteCreator;
import com.lorrirex.common.sql.SQLiteUpdater;

/**
 * The library's caller in its shortest form: an app subclasses BaseApplication.
 */
public class ExampleApplication extends BaseApplication {

    /**
     * Shared by the creator and the updater so both report the same schema version.
     */
    private static final int DATABASE_VERSION = 1;

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.Android_Phone;
    }

    @Override
    public String getName() {
        return "Example";
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public Class<? extends BaseMessageService> getMessageServiceClass() {
        return ExampleMessageService.class;
    }

    @Override
    public SQLiteCreator getSQLiteCreator() {
        return new SQLiteCreator() {
            @Override
            public String getName() {
                return "example.db";
            }

            @Override
            public int getVersion() {
                return DATABASE_VERSION;
            }

            @Override
            public void create(SQLiteDatabase db) {
                // Only the file-transfer schema is created.
                db.execSQL(FileTransferDbHelper.SQL_CREATE_SCRIPT);
            }
        };
    }

    @Override
    public SQLiteUpdater getSQLiteUpdater() {
        return new SQLiteUpdater(this) {
            @Override
            public int getVersion() {
                return DATABASE_VERSION;
            }

            @Override
            public int onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Returns newVersion without touching any table; with a single version there is
                // nothing to migrate.
                return newVersion;
            }
        };
    }
}
