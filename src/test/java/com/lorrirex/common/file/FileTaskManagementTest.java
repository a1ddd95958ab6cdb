/*
 * Tests how FileManager schedules transfer tasks against the test server. Covered are the task
 * limit set by setMaxFileTaskSize, queuing as Waiting, refusals of duplicate and waiting starts,
 * pausing and resuming from the stored block count, deleting tasks with their files, and
 * stop-all/start-all. Tests start work with startTask and poll the database row and containsTask
 * through FileTransferTestCase helpers. They wait for a progress message before acting, so the
 * task is known to be mid-transfer. startTask must run on the main thread, as the last test shows.
 */
package com.lorrirex.common.file;

import com.lorrirex.common.RecordingHandler;
import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileTaskManagementTest extends FileTransferTestCase {

    /**
     * 120 blocks, so a download is still running when a test stops or deletes it.
     */
    private static final int BIG = FileManager.BLOCK_SIZE * 120;

    /** With a limit of 1, starts a big download and queues a small one; the big one's task once it makes progress. */
    private AbsFileAsyncTask<?, ?> startWithOneQueued(String big, String small) throws Exception {
        // The big download starts first and takes the single slot; the small one is queued behind
        // it.
        serverFile(big, BIG);
        serverFile(small, FileManager.BLOCK_SIZE);
        fileManager.setMaxFileTaskSize(1);
        RecordingHandler handler = new RecordingHandler();
        fileManager.startTask(downloadItem(big), handler);
        fileManager.startTask(downloadItem(small), null);
        // One progress message proves the big task is transferring, not queued or finished.
        assertTrue(waitFor(20000, () -> handler.count(FileRespondCode.DOWNLOAD_UPDATE_PROGRESS) > 0));
        return fileManager.getTask(big);
    }

    @Test
    public void secondTaskWaitsForTheFirstAndStartsWithItsHandler() throws Exception {
        serverFile("first", BIG);
        // One byte over a block gives two blocks, the last holding a single byte.
        byte[] second = serverFile("second", FileManager.BLOCK_SIZE + 1);
        fileManager.setMaxFileTaskSize(1);
        RecordingHandler secondHandler = new RecordingHandler();

        assertEquals(FileRespondCode.SUCCESS, fileManager.startTask(downloadItem("first"), null));
        assertEquals(FileRespondCode.WAITING, fileManager.startTask(downloadItem("second"), secondHandler));
        assertEquals(FileTaskStatus.Waiting, rowStatus("second", true));
        // A guid already running gets ERROR_TASK_DUPLICATE; one already waiting gets
        // ERROR_TASK_WAITING.
        assertEquals(FileRespondCode.ERROR_TASK_DUPLICATE, fileManager.startTask(downloadItem("first"), null));
        assertEquals(FileRespondCode.ERROR_TASK_WAITING, fileManager.startTask(downloadItem("second"), null));

        waitUntilCompleted("first", true);
        waitUntilCompleted("second", true);
        // The handler passed while queued is the one used once the task starts.
        assertTrue(secondHandler.whats().contains(FileRespondCode.DOWNLOAD_FINISHED));
        assertArrayEquals(second, Files.readAllBytes(new File(downloadItem("second").getFilePath()).toPath()));
    }

    @Test
    public void tasksUpToTheLimitRunSideBySide() throws Exception {
        byte[] content = serverFile("valid", FileManager.BLOCK_SIZE + 1);
        RecordingHandler handler = new RecordingHandler();
        // The server lacks this guid, so the task keeps reporting DOWNLOAD_ERROR and stays
        // registered; with the default limit a second download still starts beside it.
        fileManager.startTask(downloadItem("nowhere"), handler);
        assertTrue(waitFor(10000, () -> handler.count(FileRespondCode.DOWNLOAD_ERROR) > 0));

        assertEquals(FileRespondCode.SUCCESS, fileManager.startTask(downloadItem("valid"), null));
        waitUntilCompleted("valid", true);
        assertTrue(fileManager.containsTask("nowhere"));
        assertArrayEquals(content, Files.readAllBytes(new File(downloadItem("valid").getFilePath()).toPath()));
    }

    @Test
    public void pausedItemQueuedAtTheLimitKeepsItsRow() throws Exception {
        serverFile("paused", BIG);
        serverFile("running", BIG);
        fileManager.setMaxFileTaskSize(1);
        RecordingHandler handler = new RecordingHandler();
        fileManager.startTask(downloadItem("paused"), handler);
        assertTrue(waitFor(20000, () -> handler.count(FileRespondCode.DOWNLOAD_UPDATE_PROGRESS) > 0));
        // Pausing frees the single slot, which the next start takes.
        fileManager.stopTask("paused", true);
        fileManager.startTask(downloadItem("running"), null);

        // Restarting the paused item while the slot is busy queues it, and its row keeps the block
        // count reached before pausing.
        assertEquals(FileRespondCode.WAITING, fileManager.startTask(downloadItem("paused"), handler));
        FileTransferItem row = fileManager.getFileTransferItem("paused", true);
        assertEquals(FileTaskStatus.Waiting, row.getTaskStatus());
        assertTrue(row.getBlockCurrentSize() > 0);
    }

    @Test
    public void deletingARunningDownloadStartsTheQueuedOneAndRemovesItsPartialFile() throws Exception {
        AbsFileAsyncTask<?, ?> task = startWithOneQueued("deleted", "queued");

        // Deleting the running download frees the slot for the queued one and removes both its row
        // and its partial .tmp file.
        assertTrue(fileManager.deleteTask("deleted", true, true, false));
        // The task may still be writing, so the file check waits for its background work to end.
        waitUntilFinished(task);

        waitUntilCompleted("queued", true);
        assertNull(fileManager.getFileTransferItem("deleted", true));
        assertFalse(new File(downloadItem("deleted").getFilePath() + ".tmp").exists());
    }

    @Test
    public void stoppedDownloadResumesAtTheStoredBlock() throws Exception {
        byte[] content = serverFile("resume", BIG);
        RecordingHandler handler = new RecordingHandler();
        fileManager.startTask(downloadItem("resume"), handler);
        assertTrue(waitFor(20000, () -> handler.count(FileRespondCode.DOWNLOAD_UPDATE_PROGRESS) > 0));
        AbsFileAsyncTask<?, ?> task = fileManager.getTask("resume");
        fileManager.stopTask("resume", true);
        waitUntilFinished(task);

        FileTransferItem row = fileManager.getFileTransferItem("resume", true);
        assertEquals(FileTaskStatus.Paused, row.getTaskStatus());
        assertTrue(handler.whats().contains(FileRespondCode.DOWNLOAD_STOP));
        int done = row.getBlockCurrentSize();
        // Strictly between 0 and 120: some blocks done, not all.
        assertTrue("stopped at " + done, done > 0 && done < 120);
        // Marks the blocks already on disk: a resumed download keeps them, a restarted one would not.
        String tmp = downloadItem("resume").getFilePath() + ".tmp";
        // Overwrites the first three bytes of the partial file. A resumed download keeps them in
        // the final file, while a restart would replace them with server bytes.
        try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
            raf.write(new byte[] {1, 2, 3});
        }

        assertEquals(FileRespondCode.SUCCESS, fileManager.startTask(downloadItem("resume"), handler));
        waitUntilCompleted("resume", true);

        byte[] local = Files.readAllBytes(new File(downloadItem("resume").getFilePath()).toPath());
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(local, 3));
        // Every byte from index 3 on must match the server file, so the resumed blocks join the
        // kept ones without a gap.
        assertArrayEquals(Arrays.copyOfRange(content, 3, BIG), Arrays.copyOfRange(local, 3, local.length));
    }

    @Test
    public void stopAllThenStartAllRestartsPausedRowsUpToTheLimit() throws Exception {
        AbsFileAsyncTask<?, ?> task = startWithOneQueued("a", "b");

        // Stopping all pauses both the running row and the queued one.
        fileManager.stopAllTask();
        waitUntilFinished(task);
        assertEquals(FileTaskStatus.Paused, rowStatus("a", true));
        assertEquals(FileTaskStatus.Paused, rowStatus("b", true));

        // One starts, the other waits; which one is first depends on the order their rows were written.
        fileManager.startAllTask();
        boolean aStarted = fileManager.containsTask("a");
        assertTrue(aStarted != fileManager.containsTask("b"));
        assertEquals(FileTaskStatus.Waiting, rowStatus(aStarted ? "b" : "a", true));
        waitUntilCompleted("a", true);
        waitUntilCompleted("b", true);
    }

    @Test
    public void deleteTaskRemovesRowLocalAndServerFile() throws Exception {
        // An upload row; deleting it with both trailing flags true removes the row, the local file
        // and the server copy.
        FileTransferItem item = uploadItem("gone", randomBytes(1000));
        fileManager.startTask(item, null);
        waitUntilCompleted("gone", false);
        assertTrue(server.getStoredFile("gone").exists());

        assertTrue(fileManager.deleteTask("gone", false, true, true));

        assertNull(fileManager.getFileTransferItem("gone", false));
        assertFalse(new File(item.getFilePath()).exists());
        assertFalse(server.getStoredFile("gone").exists());
    }

    @Test
    public void fileSizeFromServer() throws Exception {
        serverFile("sized", FileManager.BLOCK_SIZE * 2 + 1);

        // Gives {byte size, block count}: two blocks plus one byte rounds up to 3 blocks.
        assertArrayEquals(new long[] {FileManager.BLOCK_SIZE * 2 + 1, 3}, fileManager.getFileSizeFromServer("sized"));
    }

    @Test
    public void uploadRefusalsAndWrongThread() throws Exception {
        FileTransferItem item = new FileTransferItem();
        item.setGuid("refused");
        item.setFilePath(new File(app.getFilesDir(), "missing").getPath());
        // Upload refusals come back as codes before any task starts: a missing file, a directory
        // and an empty file.
        assertEquals(FileRespondCode.UPLOAD_ERROR_FILE_NOT_FOUND, fileManager.startTask(item, null));
        item.setFilePath(app.getFilesDir().getPath());
        assertEquals(FileRespondCode.UPLOAD_ERROR_NOT_FILE, fileManager.startTask(item, null));
        assertEquals(FileRespondCode.UPLOAD_ERROR_FILE_SIZE_IS_ZERO, fileManager.startTask(uploadItem("empty", new byte[0]), null));

        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // Calls startTask from a plain thread, where FileManager must throw
        // IllegalThreadStateException. fail() throws AssertionError, which is captured too, so the
        // instanceof check also catches a missing throw.
        Thread thread = new Thread(() -> {
            try {
                fileManager.startTask(downloadItem("x"), null);
                fail();
            } catch (Throwable e) {
                thrown.set(e);
            }
        });
        thread.start();
        thread.join();
        assertTrue(thrown.get() instanceof IllegalThreadStateException);
    }
}
