/*
 * Drives FileTransferDbHelper directly on the app's database. Rows are keyed by guid plus a
 * download flag, so "a" holds one download row and one upload row. The test inserts one item and
 * then a list, and updates status, sizes, block progress and end time by key. It then checks the
 * stored row, counts, filtered and paged list queries, and deletes.
 */
package com.lorrirex.common.file;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.enums.FileSecurityLevel;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FileTransferDbHelperTest extends AppTestCase {

    /**
     * A fixed security level and path let the round trip of those columns be checked.
     */
    private static FileTransferItem item(String guid, boolean isDownload, FileTaskStatus status) {
        FileTransferItem item = new FileTransferItem();
        item.setGuid(guid);
        item.setDownload(isDownload);
        item.setTaskStatus(status);
        item.setSecurityLevel(FileSecurityLevel.Highest);
        item.setFilePath("/data/" + guid + ".bin");
        return item;
    }

    private static String guids(List<FileTransferItem> items) {
        StringBuilder sb = new StringBuilder();
        for (FileTransferItem item : items) {
            // Each row prints as guid plus d or u, such as "ad bd", so an ordered result compares
            // as one string.
            sb.append(item.getGuid()).append(item.isDownload() ? "d " : "u ");
        }
        return sb.toString().trim();
    }

    @Test
    public void insertUpdateQueryAndDelete() {
        FileTransferDbHelper db = new FileTransferDbHelper(app);
        FileTransferItem first = item("a", true, FileTaskStatus.Running);
        // Insert returns a positive value and sets the item's id.
        assertTrue(db.insert(first) > 0);
        assertTrue(first.getId() > 0);
        assertEquals(3, db.insert(Arrays.asList(item("a", false, FileTaskStatus.Waiting),
                item("b", true, FileTaskStatus.Paused), item("c", false, FileTaskStatus.Running))));
        // A null list inserts nothing and returns 0.
        assertEquals(0, db.insert((List<FileTransferItem>) null));

        Date end = new Date(1700000000123L);
        assertEquals(1, db.update("a", true, FileTaskStatus.Completed));
        // Each update overload sets different columns of the same row and returns the number of
        // rows changed, 0 for an unknown guid.
        assertEquals(1, db.update("a", true, 5000L, 3));
        assertEquals(1, db.update("a", true, 2));
        assertEquals(1, db.update("a", true, end, false));
        assertEquals(0, db.update("missing", true, FileTaskStatus.Completed));
        FileTransferItem row = db.getFileTransferItem("a", true);
        assertEquals(FileTaskStatus.Completed, row.getTaskStatus());
        assertEquals(5000L, row.getFileSize());
        assertEquals(3, row.getBlockTotalSize());
        assertEquals(2, row.getBlockCurrentSize());
        assertEquals(end, row.getEndTime());
        // No update set a start time, so it stays null.
        assertNull(row.getStartTime());
        assertEquals(FileSecurityLevel.Highest, row.getSecurityLevel());
        assertEquals(FileTaskStatus.Waiting, db.getFileTransferItem("a", false).getTaskStatus());

        // Default counts every row: four in all.
        assertEquals(4, db.getTotalCount(FileTaskStatus.Default));
        assertEquals(1, db.getTotalCount(FileTaskStatus.Running));
        FileTaskStatus[] open = {FileTaskStatus.Running, FileTaskStatus.Waiting, FileTaskStatus.Paused};
        // Rows whose status is in the array; a null direction means both directions; -1, -1
        // returns every match.
        assertEquals("au bd cu", guids(db.getFileTransferItemList(open, null, -1, -1)));
        assertEquals("au cu", guids(db.getFileTransferItemList(open, false, -1, -1)));
        // The last two arguments act as offset and limit over rows in insertion order (ad, au, bd,
        // cu): (2, 5) skips ad and au and gives bd cu, and (1, 1) gives only au.
        assertEquals("bd cu", guids(db.getFileTransferItemList(null, null, 2, 5)));
        assertEquals("au", guids(db.getFileTransferItemList(null, null, 1, 1)));
        assertEquals("ad bd", guids(db.getFileTransferItemList(null, true, 0, 10)));

        assertEquals(1, db.delete("a", true));
        assertNull(db.getFileTransferItem("a", true));
        // Null guid and null direction delete every remaining row: three after "a" the download
        // was removed.
        assertEquals(3, db.delete(null, null));
    }
}
