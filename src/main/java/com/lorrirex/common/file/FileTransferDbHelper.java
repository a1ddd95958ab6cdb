/*
 * Stores file upload and download task records in the T_File_Transfer SQLite table and reads them
 * back as FileTransferItem objects. A record is addressed by its GUID together with the direction
 * flag, so one GUID can have both an upload row and a download row. Every write runs inside a
 * transaction, which commits only if setTransactionSuccessful was reached, and then closes the
 * helper in its finally block; reads do the same around a cursor. Times are stored as text in
 * TIME_FORMAT and parsed back with the same pattern. Inserting also copies the generated row ID
 * onto the item.
 */
package com.lorrirex.common.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.sql.SQLiteHelper;
import com.lorrirex.common.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 文件传输DB操作辅助类
 */
public class FileTransferDbHelper {

    /**
     * Tag handed to Logger when closing the helper fails.
     */
    private static final String TAG = "FileTransferDbHelper";

    /**
     * Obtained from the application at construction and closed after every public operation, so
     * each operation asks it for a database again.
     */
    private final SQLiteHelper mDbHelper;

    /**
     * The same pattern formats Start_Time and End_Time on write and parses them on read, so the
     * two uses must stay identical; a clock part is kept to milliseconds, as in 14:05:07.009.
     */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * ID
     */
    public static final String ID = "ID";

    /**
     * 文件Guid
     */
    public static final String GUID = "Guid";

    /**
     * 是否文件下载任务.1：是，0：否
     */
    public static final String IS_DOWNLOAD = "Is_Download";

    /**
     * 文件保密等级
     */
    public static final String SECURITY_LEVEL = "Security_Level";

    /**
     * 文件下载/上传URL
     */
    public static final String URL = "URL";

    /**
     * 文件业务模块代码
     */
    public static final String MODULE_CODE = "Module_Code";

    /**
     * 文件传输状态
     */
    public static final String TASK_STATUS = "Task_Status";

    /**
     * 文件块总大小
     */
    public static final String BLOCK_TOTAL_SIZE = "Block_Total_Size";

    /**
     * 文件当前块大小
     */
    public static final String BLOCK_CURRENT_SIZE = "Block_Current_Size";

    /**
     * 文件传输开始时间
     */
    public static final String START_TIME = "Start_Time";

    /**
     * 文件传输结束时间
     */
    public static final String END_TIME = "End_Time";

    /**
     * 文件大小
     */
    public static final String FILE_SIZE = "File_Size";

    /**
     * 文件存储路径
     */
    public static final String FILE_PATH = "File_Path";

    /**
     * 文件传输表
     */
    public static final String TABLE_FILE_TRANSFER = "T_File_Transfer";

    /**
     * 创建SQL
     */
    public static final String SQL_CREATE_SCRIPT = "CREATE TABLE [" + TABLE_FILE_TRANSFER + "] ("
            + "[" + ID + "] INTEGER PRIMARY KEY AUTOINCREMENT," + "[" + GUID + "] VARCHAR(50)," + "["
            + IS_DOWNLOAD + "] INTEGER," + "[" + SECURITY_LEVEL + "] INTEGER," + "[" + URL
            + "] VARCHAR(500)," + "[" + MODULE_CODE + "] VARCHAR(50)," + "[" + TASK_STATUS
            + "] INTEGER," + "[" + BLOCK_TOTAL_SIZE + "] INTEGER," + "[" + BLOCK_CURRENT_SIZE
            + "] INTEGER," + "[" + START_TIME + "] CURRENT_TIMESTAMP," + "[" + END_TIME
            + "] CURRENT_TIMESTAMP," + "[" + FILE_SIZE + "] INTEGER," + "[" + FILE_PATH
            + "] VARCHAR(500)" + ")";

    /**
     * 删除SQL
     */
    public static final String SQL_DROP_SCRIPT = "DROP TABLE IF EXISTS [" + TABLE_FILE_TRANSFER
            + "]";

    /**
     * 构造方法
     * 
     * @param context Context
     */
    public FileTransferDbHelper(Context context) {
        // The application context must be a BaseApplication, otherwise this cast throws
        // ClassCastException; every instance uses whatever SQLiteHelper that application returns.
        mDbHelper = ((BaseApplication) context.getApplicationContext()).getSQLiteHelper();
    }

    /**
     * 插入
     * 
     * @param item FileTransferItem
     * @return 记录ID，如果设置过自增ID，返回自增ID
     */
    public long insert(FileTransferItem item) {

        long count = -1;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            // insertInner returns -1 when the row could not be inserted and otherwise also sets
            // the item's ID. A RuntimeException from it skips setTransactionSuccessful, so
            // endTransaction rolls the insert back.
            count = insertInner(db, item, new SimpleDateFormat(TIME_FORMAT));
            db.setTransactionSuccessful();
        }
        finally {
            // endTransaction must run before close() so the transaction is finished before the
            // helper is closed.
            db.endTransaction();
            close();
        }
        return count;
    }

    /**
     * 批量插入。在一个事务内执行
     * 
     * @param itemList List&lt;FileTransferItem&gt;
     * @return 成功插入记录数量
     */
    public long insert(List<FileTransferItem> itemList) {

        // Null or empty input returns 0 without opening the database.
        if (itemList == null || itemList.isEmpty()) {
            return 0;
        }

        long count = 0;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            // One formatter serves the whole batch, which runs on the calling thread only.
            SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
            for (FileTransferItem item : itemList) {
                // A row whose insert returns -1 adds nothing to the count but does not stop the
                // batch, so the committed transaction may hold fewer rows than the list; five
                // items with one failure give 4. A RuntimeException from insertInner instead rolls
                // back every row of the batch.
                count += this.insertInner(db, item, timeFormat) != -1 ? 1 : 0;
            }
            db.setTransactionSuccessful();
            // The finally block still runs after this return, so the transaction ends and the
            // helper closes before the caller gets the count.
            return count;
        }
        finally {
            db.endTransaction();
            close();
        }
    }

    /**
     * 更新其任务状态
     * 
     * @param fileGuid File全局唯一标识
     * @param isDownload 是否文件下载任务
     * @param fileTaskStatus 文件传输状态
     * @return 更新记录数量
     */
    public int update(String fileGuid, boolean isDownload, FileTaskStatus fileTaskStatus) {

        int count = -1;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues cv = new ContentValues();
            // Only the status column is written; all other columns of the matched rows keep their
            // values.
            cv.put(TASK_STATUS, fileTaskStatus.value());
            // The direction is bound as the text "1" or "0"; the INTEGER affinity of Is_Download
            // lets SQLite compare it with the 1 or 0 that insertInner stored. All rows matching
            // the GUID and direction are changed, and the result counts each of them.
            count = db.update(TABLE_FILE_TRANSFER, cv, GUID + "=? AND " + IS_DOWNLOAD + "=?",
                    new String[] {
                            fileGuid, isDownload ? "1" : "0"
                    });
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            close();
        }
        return count;
    }

    /**
     * 更新文件大小及块总大小
     * 
     * @param fileGuid File全局唯一标识
     * @param isDownload 是否文件下载任务
     * @param fileSize 文件大小
     * @param blockTotalSize 块总大小
     * @return 更新记录数量
     */
    public int update(String fileGuid, boolean isDownload, long fileSize, int blockTotalSize) {

        int count = -1;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues cv = new ContentValues();
            // File size and block total change in the same statement, inside one transaction.
            cv.put(FILE_SIZE, fileSize);
            cv.put(BLOCK_TOTAL_SIZE, blockTotalSize);
            count = db.update(TABLE_FILE_TRANSFER, cv, GUID + "=? AND " + IS_DOWNLOAD + "=?",
                    new String[] {
                            fileGuid, isDownload ? "1" : "0"
                    });
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            close();
        }
        return count;
    }

    /**
     * 更新其当前块大小
     * 
     * @param fileGuid File全局唯一标识
     * @param isDownload 是否文件下载任务
     * @param blockCurrentSize 当前块大小
     * @return 更新记录数量
     */
    public int update(String fileGuid, boolean isDownload, int blockCurrentSize) {

        int count = -1;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues cv = new ContentValues();
            // With three arguments the int is taken as the current block size; this overload
            // touches no other column.
            cv.put(BLOCK_CURRENT_SIZE, blockCurrentSize);
            count = db.update(TABLE_FILE_TRANSFER, cv, GUID + "=? AND " + IS_DOWNLOAD + "=?",
                    new String[] {
                            fileGuid, isDownload ? "1" : "0"
                    });
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            close();
        }
        return count;
    }

    /**
     * 更新其开始或结束时间
     * 
     * @param fileGuid File全局唯一标识
     * @param isDownload 是否文件下载任务
     * @param time 时间
     * @param isStart 是否开始时间。True：开始时间，False：结束时间
     * @return 更新记录数量
     */
    public int update(String fileGuid, boolean isDownload, Date time, boolean isStart) {

        int count = -1;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            ContentValues cv = new ContentValues();
            // isStart chooses the column: true writes Start_Time, false writes End_Time. The date
            // becomes text through a fresh formatter in TIME_FORMAT, which is what
            // getFileTransferItemInner parses.
            cv.put(isStart ? START_TIME : END_TIME, DateUtil.formatDate(
                    time, new SimpleDateFormat(TIME_FORMAT)));
            count = db.update(TABLE_FILE_TRANSFER, cv, GUID + "=? AND " + IS_DOWNLOAD + "=?",
                    new String[] {
                            fileGuid, isDownload ? "1" : "0"
                    });
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            close();
        }
        return count;
    }

    /**
     * 获取数量
     * 
     * @param fileTaskStatus 文件传输状态。FileTaskStatus.Default：不过滤
     * @return 数量
     */
    public int getTotalCount(FileTaskStatus fileTaskStatus) {

        int count = 0;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cur = null;
        try {

            String sql = null;
            // Default means no filter here, so this method cannot count only the rows whose stored
            // status equals Default's value.
            if (fileTaskStatus == FileTaskStatus.Default) {
                sql = "select count(*) from " + TABLE_FILE_TRANSFER;
                cur = db.rawQuery(sql, null);
            }
            else {
                sql = "select count(*) from " + TABLE_FILE_TRANSFER + " where " + TASK_STATUS
                        + " = ?";
                // The status value is bound as text and compared through the column's INTEGER
                // affinity.
                cur = db.rawQuery(sql, new String[] {
                    String.valueOf(fileTaskStatus.value())
                });
            }
            // count(*) always yields one row, holding 0 for an empty table or no match.
            if (cur != null && cur.getCount() == 1 && cur.moveToFirst()) {
                count = cur.getInt(0);
            }
        }
        finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
            close();
        }
        return count;
    }

    /**
     * 获取文件传输对象
     * 
     * @param fileGuid File全局唯一标识
     * @param isDownload 是否文件下载任务
     * @return FileTransferItem。如果对应记录不存在，则返回null
     */
    public FileTransferItem getFileTransferItem(String fileGuid, boolean isDownload) {

        FileTransferItem item = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cur = null;
        try {

            // Selects every column that getFileTransferItemInner looks up by name.
            cur = db.query(TABLE_FILE_TRANSFER, new String[] {
                    ID, GUID, IS_DOWNLOAD, SECURITY_LEVEL, URL, MODULE_CODE, TASK_STATUS,
                    BLOCK_TOTAL_SIZE, BLOCK_CURRENT_SIZE, START_TIME, END_TIME, FILE_SIZE, FILE_PATH
            }, GUID + "=? AND " + IS_DOWNLOAD + "=?", new String[] {
                    fileGuid, isDownload ? "1" : "0"
            }, null, null, null);
            // No match, and equally two or more rows for the same GUID and direction, leave item
            // null.
            if (cur != null && cur.getCount() == 1) {
                if (cur.moveToFirst()) {
                    item = getFileTransferItemInner(cur, new SimpleDateFormat(TIME_FORMAT));
                }
            }
        }
        finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
            close();
        }
        return item;
    }

    /**
     * 获取文件传输列表
     * 
     * @param fileTaskStatus 文件传输状态。空表示不过滤状态
     * @param isDownload 是否文件下载任务。null时表示不过滤
     * @param position 开始位置
     * @param length 长度
     * @return List&lt;FileTransferItem&gt;
     */
    public List<FileTransferItem> getFileTransferItemList(FileTaskStatus[] fileTaskStatus,
            Boolean isDownload, long position, int length) {

        StringBuilder whereString = new StringBuilder();
        // A null or empty array adds no status condition.
        if (fileTaskStatus != null && fileTaskStatus.length > 0) {

            for (FileTaskStatus status : fileTaskStatus) {
                if (whereString.length() > 0) {
                    whereString.append(" or ");
                }
                // Status values are written into the SQL as numbers from value() rather than bound
                // as arguments.
                whereString.append(TASK_STATUS).append(" = ").append(status.value());
            }
            // The parentheses keep the or-chain together so that a following "and" applies to
            // every listed status.
            whereString.insert(0, " where (").append(")");
        }
        if (isDownload != null) {

            // Without a status filter the direction starts the where clause.
            whereString.append(whereString.length() > 0 ? " and " : " where ");
            // Example: statuses with values 2 and 3 plus isDownload true build " where
            // (Task_Status = 2 or Task_Status = 3) and Is_Download = 1".
            whereString.append(IS_DOWNLOAD).append(" = ").append(isDownload ? "1" : "0");
        }

        List<FileTransferItem> items = new ArrayList<FileTransferItem>();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cur = null;
        try {

            // whereString is either empty or starts with a space, so it joins directly after the
            // table name.
            String sql = new StringBuilder("select ").append(ID).append(",").append(GUID)
                    .append(",").append(IS_DOWNLOAD).append(",").append(SECURITY_LEVEL).append(",")
                    .append(URL).append(",").append(MODULE_CODE).append(",").append(TASK_STATUS)
                    .append(",").append(BLOCK_TOTAL_SIZE).append(",").append(BLOCK_CURRENT_SIZE)
                    .append(",").append(START_TIME).append(",").append(END_TIME).append(",")
                    .append(FILE_SIZE).append(",").append(FILE_PATH)
                    .append(" from ").append(TABLE_FILE_TRANSFER).append(whereString.toString())
                    .append(" order by ").append(ID).append(" asc limit ?, ?").toString();
            // In SQLite "limit ?, ?" takes the offset first and the row count second, so position
            // 20 and length 10 return the 21st to 30th rows in ID order. Ordering by ID keeps
            // successive pages from overlapping as long as no rows are deleted between calls.
            cur = db.rawQuery(sql, new String[] {
                    String.valueOf(position), String.valueOf(length)
            });
            if (cur != null) {

                // One formatter parses the times of every row on the page.
                SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
                while (cur.moveToNext()) {
                    FileTransferItem item = getFileTransferItemInner(cur, timeFormat);
                    items.add(item);
                }
                // The list is empty when no row matches.
                return items;
            }
        }
        finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
            close();
        }
        return items;
    }

    /**
     * 删除其指定记录
     * 
     * @param fileGuid File全局唯一标识
     * @param isDownload 是否文件下载任务
     * @return 删除记录数量
     */
    public int delete(String fileGuid, boolean isDownload) {
        // Same GUID-plus-direction match as the updates; every matching row is removed.
        return delete(GUID + "=? AND " + IS_DOWNLOAD + "=?", new String[] {
                fileGuid, isDownload ? "1" : "0"
        });
    }

    /**
     * 删除指定记录
     * 
     * @param whereClause where string. if null then to delete all rows
     * @param whereArgs String whereArgs<br/>
     *        可以包含'?'标识<br/>
     *        whereArgs: <code>Examine</code><br/>
     *        whereClause: <code>name=?</code><br/>
     *        将会转义为:<code>name = 'Examine'</code>
     * @return 删除记录数量
     */
    public int delete(String whereClause, String[] whereArgs) {

        int count = -1;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Each '?' in whereClause is bound, in order, from whereArgs, so the count of
            // placeholders and arguments must agree.
            count = db.delete(TABLE_FILE_TRANSFER, whereClause, whereArgs);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            close();
        }
        return count;
    }

    /**
     * 构造FileTransferItem
     * 
     * @param cur Cursor
     * @param timeFormat SimpleDateFormat
     * @return FileTransferItem
     */
    private FileTransferItem getFileTransferItemInner(Cursor cur, SimpleDateFormat timeFormat) {

        FileTransferItem item = new FileTransferItem();
        // Columns are found by name, so the query's column order does not matter, but every column
        // read here must be in its select list.
        item.setId(cur.getInt(cur.getColumnIndex(ID)));
        item.setGuid(cur.getString(cur.getColumnIndex(GUID)));
        // Any nonzero value reads as a download, which covers the 1 that insertInner writes for
        // true.
        item.setDownload(cur.getInt(cur.getColumnIndex(IS_DOWNLOAD)) != 0);
        // The stored security level is narrowed to a byte before valueOf, so only its low eight
        // bits reach the lookup.
        item.setSecurityLevel(FileSecurityLevel.valueOf((byte)cur.getInt(cur
                .getColumnIndex(SECURITY_LEVEL))));
        item.setUrl(cur.getString(cur.getColumnIndex(URL)));
        item.setModuleCode(cur.getString(cur.getColumnIndex(MODULE_CODE)));
        item.setTaskStatus(FileTaskStatus.valueOf(cur.getInt(cur
                .getColumnIndex(TASK_STATUS))));
        item.setBlockTotalSize(cur.getInt(cur.getColumnIndex(BLOCK_TOTAL_SIZE)));
        item.setBlockCurrentSize(cur.getInt(cur.getColumnIndex(BLOCK_CURRENT_SIZE)));
        // Start and end times are read as text and parsed with the formatter passed in, whose
        // pattern must be the one used when writing.
        item.setStartTime(DateUtil.parseDate(cur.getString(cur
                .getColumnIndex(START_TIME)), timeFormat));
        item.setEndTime(DateUtil.parseDate(cur.getString(cur
                .getColumnIndex(END_TIME)), timeFormat));
        // File size is read as a long to match the item's long field; the block sizes are ints on
        // both sides.
        item.setFileSize(cur.getLong(cur.getColumnIndex(FILE_SIZE)));
        item.setFilePath(cur.getString(cur.getColumnIndex(FILE_PATH)));
        return item;
    }

    /**
     * 插入
     * 
     * @param db SQLiteDatabase
     * @param item FileTransferItem
     * @param timeFormat SimpleDateFormat
     * @return 记录ID
     */
    private long insertInner(SQLiteDatabase db, FileTransferItem item, SimpleDateFormat timeFormat) {

        ContentValues cv = new ContentValues();
        cv.put(GUID, item.getGuid());
        // Direction is stored as 1 or 0, the two values the GUID lookups and list filter compare
        // against.
        cv.put(IS_DOWNLOAD, item.isDownload() ? 1 : 0);
        // A null security level or task status on the item throws NullPointerException here;
        // FileTransferItem starts them as Normal and Default.
        cv.put(SECURITY_LEVEL, item.getSecurityLevel().value());
        cv.put(URL, item.getUrl());
        cv.put(MODULE_CODE, item.getModuleCode());
        cv.put(TASK_STATUS, item.getTaskStatus().value());
        cv.put(BLOCK_TOTAL_SIZE, item.getBlockTotalSize());
        cv.put(BLOCK_CURRENT_SIZE, item.getBlockCurrentSize());
        cv.put(START_TIME, DateUtil.formatDate(item.getStartTime(), timeFormat));
        cv.put(END_TIME, DateUtil.formatDate(item.getEndTime(), timeFormat));
        cv.put(FILE_SIZE, item.getFileSize());
        cv.put(FILE_PATH, item.getFilePath());

        // db.insert reports failure by returning -1 rather than throwing, which the check below
        // and the batch count rely on.
        long rowId = db.insert(TABLE_FILE_TRANSFER, null, cv);
        // 将自增ID赋值给FileTransferItem
        if (rowId != -1) {

            Cursor cursor = null;
            try {
                // last_insert_rowid() gives the ID just generated on this connection; selecting it
                // from the table repeats it once per table row, and distinct collapses that to a
                // single row. After a successful insert the table holds at least the new row, so
                // one row is expected.
                String sql = "select distinct last_insert_rowid() from " + TABLE_FILE_TRANSFER;
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToPosition(0)) {
                    // ID is an INTEGER PRIMARY KEY, which SQLite uses as the rowid, so the item
                    // receives the same value this method returns.
                    item.setId(cursor.getLong(0));
                }
                else {
                    // 赋值异常
                    throw new RuntimeException("Insert error: " + sql);
                }
            }
            finally {
                // The cursor is closed even when the RuntimeException above is thrown.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return rowId;
    }

    /**
     * 关闭
     */
    private void close() {

        try {
            // A failure while closing is logged and swallowed, so it neither hides an exception
            // already leaving a finally block nor turns a finished operation into an error.
            mDbHelper.close();
        }
        catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }
}
