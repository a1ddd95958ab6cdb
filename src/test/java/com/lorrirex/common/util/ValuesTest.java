/*
 * Checks that DateUtil parses and formats dates in its default and in given patterns, and how it
 * handles null, empty or unparseable input. It also checks that FileTransferItem derives a file
 * name and extension from its path, and that the enums map byte or int codes to constants,
 * including the constant that unmatched codes fall back to.
 */
package com.lorrirex.common.util;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.enums.CipherKeySite;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.enums.CompressType;
import com.lorrirex.common.enums.DeviceCategory;
import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.enums.FileType;
import com.lorrirex.common.file.FileTaskStatus;
import com.lorrirex.common.file.FileTransferItem;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Dates, file names and the enums' code mappings. */
public class ValuesTest extends AppTestCase {

    @Test
    public void dateParseAndFormat() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so this Date can equal one parsed
        // from text with no millisecond part.
        calendar.clear();
        calendar.set(2001, Calendar.JULY, 4, 12, 8, 56);
        Date date = calendar.getTime();

        assertEquals(date, DateUtil.parseDate("2001-07-04 12:08:56"));
        assertEquals("2001-07-04 12:08:56", DateUtil.formatDate(date));
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        // The pattern has no seconds field, so the 56 seconds are dropped from the output.
        assertEquals("04/07/2001 12:08", DateUtil.formatDate(date, format));
        assertEquals(date, DateUtil.parseDate("04/07/2001 12:08:56", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")));
        // A null format falls back to the default "yyyy-MM-dd HH:mm:ss" form, both for parsing and
        // for formatting.
        assertEquals(date, DateUtil.parseDate("2001-07-04 12:08:56", null));
        assertEquals("2001-07-04 12:08:56", DateUtil.formatDate(date, null));
        // Null, empty and unparseable text each give null rather than throwing, and formatting a
        // null date gives an empty string.
        assertNull(DateUtil.parseDate(null));
        assertNull(DateUtil.parseDate(""));
        assertNull(DateUtil.parseDate("not a date"));
        assertEquals("", DateUtil.formatDate(null));
        assertEquals("", DateUtil.formatDate(null, format));
    }

    @Test
    public void fileNameAndExtension() {
        FileTransferItem item = new FileTransferItem();
        // With no path set, both the name and the extension are null.
        assertNull(item.getFileName());
        assertNull(item.getFileExtension());
        item.setFilePath("/a.dir/b/c.tar.gz");
        // The name is everything after the last slash. The extension starts at the last dot and
        // keeps that dot, so "c.tar.gz" gives ".gz", and the dot in "a.dir" is ignored.
        assertEquals("c.tar.gz", item.getFileName());
        assertEquals(".gz", item.getFileExtension());
        FileTransferItem readme = new FileTransferItem();
        readme.setFilePath("README");
        assertEquals("README", readme.getFileName());
        // A name without a dot gives an empty extension, not null.
        assertEquals("", readme.getFileExtension());
    }

    @Test
    public void enumCodeMappings() {
        // Each enum is checked once with a code that matches and once with a code that gives its
        // fallback constant.
        assertEquals(CipherType.AES, CipherType.valueOf((byte) 0x03));
        assertEquals(CipherType.DESede, CipherType.valueOf((byte) 0x05));
        assertEquals(CipherType.None, CipherType.valueOf((byte) 0x02));
        assertEquals(CipherKeySite.KEYSITE192, CipherKeySite.valueOf(192));
        assertEquals(CipherKeySite.KEYSITE128, CipherKeySite.valueOf(64));
        assertEquals(CompressType.Zip, CompressType.valueOf((byte) 0x01));
        assertEquals(CompressType.None, CompressType.valueOf((byte) 0x07));
        assertEquals(DeviceCategory.Web, DeviceCategory.valueOf((byte) 0x04));
        assertEquals(DeviceCategory.None, DeviceCategory.valueOf((byte) 0x03));
        assertEquals(FileSecurityLevel.Highest, FileSecurityLevel.valueOf((byte) 2));
        assertEquals(FileSecurityLevel.Lowest, FileSecurityLevel.valueOf((byte) 9));
        assertEquals(FileType.PNG, FileType.valueOf(0x66));
        assertEquals(FileType.Unknown, FileType.valueOf(0x05));
        // The lookup expects the leading dot, accepts upper case, and gives Unknown for null.
        assertEquals(FileType.JPG, FileType.extensionOf(".JPG"));
        assertEquals(FileType.Unknown, FileType.extensionOf("jpg"));
        assertEquals(FileType.Unknown, FileType.extensionOf(null));
        assertEquals(FileTaskStatus.Paused, FileTaskStatus.valueOf(80));
        assertEquals(FileTaskStatus.Default, FileTaskStatus.valueOf(75));
    }
}
