/*
 * Tests the file logger: which levels reach the file, the line format, rolling over to numbered
 * daily files when one is full, clean-up of old and foreign files at start, copying the system log
 * when enabled, and writing to external storage. Logger and LogConfig are static, so each test
 * first stops any running logger, and the config fields are put back after it. Log files are named
 * yyyyMMdd_NNN.log and, by default, sit in a log folder under the app's data dir. Most tests read
 * the files after Logger.stop.
 */
package com.lorrirex.common.log;

import android.os.Environment;

import com.lorrirex.common.AppTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoggerTest extends AppTestCase {

    private File mLogDir;
    private String mToday;

    @Before
    public void stopStartupLogger() {
        // Stops any logger that is already running so each test starts from a stopped one with its
        // own config.
        Logger.stop();
        mLogDir = new File(app.getApplicationInfo().dataDir, "log");
        // The same yyyyMMdd form that the file names start with.
        mToday = new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    @After
    public void restoreConfig() {
        // Static config fields outlive a test, so they are reset to these values: 1 MiB per file,
        // at most 10 files, no system log copy and the default folder.
        LogConfig.FILE_MAX_SIZE = 1024 * 1024;
        LogConfig.FILE_MAX_NUMBER = 10;
        LogConfig.USE_SYSTEM_LOGGER = false;
        LogConfig.DIR_PATH = null;
    }

    private String[] logFiles() {
        String[] names = mLogDir.list();
        // File.list gives no fixed order, so the names are sorted; the zero-padded numbers make
        // text order match file order.
        Arrays.sort(names);
        return names;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(mLogDir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void linesAtOrAboveTheLowestLevelReachTheFile() throws Exception {
        Logger.start(app, "Test");
        Logger.v("Tag", "verbose line");
        Logger.i("Tag", "info line");
        Logger.w("Tag", "warn line");
        Logger.e("Tag", "error line", new IllegalStateException("boom"));
        Logger.stop();

        assertArrayEquals(new String[] {mToday + "_001.log"}, logFiles());
        String text = read(mToday + "_001.log");
        // Verbose is below the lowest level that is written, so this line is dropped.
        assertFalse(text.contains("verbose line"));
        // Each line holds a timestamp with milliseconds, the level letter, a slash and the tag,
        // then the message. An exception adds its class and message, then tab-indented stack
        // lines.
        assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} I/Tag info line\n"
                + "\\S+ \\S+ W/Tag warn line\n\\S+ \\S+ E/Tag error line\njava.lang.IllegalStateException: boom\n\tat .*"));
    }

    @Test
    public void fullFilesRollOverAndTheOldestGoesPastTheLimit() throws Exception {
        LogConfig.FILE_MAX_SIZE = 1;
        LogConfig.FILE_MAX_NUMBER = 2;
        Logger.start(app, "Test");
        for (int i = 1; i <= 3; i++) {
            Logger.e("Tag", "line " + i);
            final int line = i;
            // Waits until the newest file holds this line before logging the next one, so each
            // line lands in its own file.
            assertTrue(waitFor(5000, () -> mLogDir.list().length > 0
                    && read(logFiles()[logFiles().length - 1]).contains("line " + line)));
        }
        Logger.stop();

        // Three files were written but only two are kept, so only _001 is gone.
        assertArrayEquals(new String[] {mToday + "_002.log", mToday + "_003.log"}, logFiles());
    }

    @Test
    public void startDeletesExpiredAndForeignFilesAndResumesInTheNewest() throws Exception {
        mLogDir.mkdirs();
        // A file from a long-past date, which start must delete.
        Files.write(new File(mLogDir, "20000101_001.log").toPath(), "old\n".getBytes());
        // Not a log file name, so start deletes it as well.
        Files.write(new File(mLogDir, "notes.txt").toPath(), "x\n".getBytes());
        // Today's highest number is resumed: new lines are appended to _004 instead of starting a
        // new _001.
        Files.write(new File(mLogDir, mToday + "_004.log").toPath(), "kept\n".getBytes());

        Logger.start(app, "Test");
        Logger.e("Tag", "resumed");
        Logger.stop();

        assertArrayEquals(new String[] {mToday + "_004.log"}, logFiles());
        assertTrue(read(mToday + "_004.log").startsWith("kept\n"));
        assertTrue(read(mToday + "_004.log").contains("E/Tag resumed"));
    }

    @Test
    public void systemLoggerCopiesTheAppsLogAtOrAboveTheLowestLevel() throws Exception {
        // Also copies the app's own system log lines into the file, in the system log form with a
        // colon after the tag.
        LogConfig.USE_SYSTEM_LOGGER = true;

        Logger.start(app, "Test");
        Logger.v("Tag", "verbose line");
        Logger.d("Tag", "debug line");
        Logger.stop();

        String text = read(mToday + "_001.log");
        assertFalse(text.contains("verbose line"));
        assertTrue(text, text.contains("D/Tag: debug line\n"));
    }

    @Test
    public void systemLoggerKeepsLinesLoggedRightAfterARead() throws Exception {
        LogConfig.USE_SYSTEM_LOGGER = true;

        Logger.start(app, "Test");
        Logger.stop();
        // Printed to the log even when stopped, since the logger is in debug mode.
        for (int i = 1; i <= 15; i++) {
            Logger.i("Tag", "line " + i);
        }
        // The second start copies the system log again, so all 15 lines logged since the first
        // read must show up with none lost.
        Logger.start(app, "Test");
        Logger.stop();

        String text = read(mToday + "_001.log");
        for (int i = 1; i <= 15; i++) {
            assertTrue(text, text.contains("I/Tag: line " + i + "\n"));
        }
    }

    @Test
    public void mountedExternalStorageHoldsTheLogs() throws Exception {
        // Marks external storage as mounted so the logger uses the Example/AndroidPhone/log folder
        // on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mLogDir = new File(Environment.getExternalStorageDirectory(), "Example/AndroidPhone/log");

        Logger.start(app, "Test");
        Logger.e("Tag", "on the card");
        Logger.stop();
        // With the card there, a logger started without a context writes to the same folder.
        Logger.start(null, "Test");
        Logger.e("Tag", "without a context");
        Logger.stop();

        // Both runs appended to the same _001 file in that folder.
        assertTrue(read(mToday + "_001.log").contains("E/Tag on the card"));
        assertTrue(read(mToday + "_001.log").contains("E/Tag without a context"));
    }
}
