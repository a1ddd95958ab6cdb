/*
 * Runs end-to-end transfers through FileManager against the test server. They cover an upload
 * spanning three blocks, downloads with the compress type set to None and then Zip, and a download
 * of a guid the server lacks. Each test checks the exact sequence of codes the RecordingHandler
 * received, then the bytes stored on the other side and the database row.
 */
package com.lorrirex.common.file;

import com.lorrirex.common.RecordingHandler;
import com.lorrirex.common.enums.CompressType;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class FileTransferTest extends FileTransferTestCase {

    @Test
    public void uploadSendsBlocksAndCompletes() throws Exception {
        // Two full blocks plus 100 bytes make 3 blocks, hence three progress messages and a stored
        // block count of 3.
        byte[] content = randomBytes(FileManager.BLOCK_SIZE * 2 + 100);
        FileTransferItem item = uploadItem("up-1", content);
        RecordingHandler handler = new RecordingHandler();

        assertEquals(FileRespondCode.SUCCESS, fileManager.startTask(item, handler));
        waitUntilCompleted("up-1", false);

        assertEquals(Arrays.asList(FileRespondCode.UPLOAD_START, FileRespondCode.UPLOAD_UPDATE_PROGRESS,
                FileRespondCode.UPLOAD_UPDATE_PROGRESS, FileRespondCode.UPLOAD_UPDATE_PROGRESS,
                FileRespondCode.UPLOAD_FINISHED), handler.whats());
        assertArrayEquals(content, Files.readAllBytes(server.getStoredFile("up-1").toPath()));
        FileTransferItem row = fileManager.getFileTransferItem("up-1", false);
        assertEquals(3, row.getBlockCurrentSize());
        assertNotNull(row.getEndTime());
    }

    @Test
    public void downloadPlainAndZippedBlocks() throws Exception {
        for (CompressType compressType : new CompressType[] {CompressType.None, CompressType.Zip}) {
            // COMPRESS_TYPE is static; FileTransferTestCase resets it to None after each test.
            FileManager.COMPRESS_TYPE = compressType;
            String guid = "down-" + compressType;
            // Two blocks plus 7 bytes is three blocks, so three progress messages follow the size
            // lookup and the start.
            byte[] content = serverFile(guid, FileManager.BLOCK_SIZE * 2 + 7);
            FileTransferItem item = downloadItem(guid);
            RecordingHandler handler = new RecordingHandler();

            assertEquals(FileRespondCode.SUCCESS, fileManager.startTask(item, handler));
            waitUntilCompleted(guid, true);

            assertEquals(Arrays.asList(FileRespondCode.DOWNLOAD_GET_FILE_SIZE_FROM_SERVER, FileRespondCode.DOWNLOAD_START,
                    FileRespondCode.DOWNLOAD_UPDATE_PROGRESS, FileRespondCode.DOWNLOAD_UPDATE_PROGRESS,
                    FileRespondCode.DOWNLOAD_UPDATE_PROGRESS, FileRespondCode.DOWNLOAD_FINISHED), handler.whats());
            assertArrayEquals(content, Files.readAllBytes(new File(item.getFilePath()).toPath()));
            // The .tmp file exists only while downloading and is gone once the download completes.
            assertFalse(new File(item.getFilePath() + ".tmp").exists());
        }
    }

    @Test
    public void unknownGuidReportsErrorsUntilStopped() throws Exception {
        RecordingHandler handler = new RecordingHandler();
        assertEquals(FileRespondCode.SUCCESS, fileManager.startTask(downloadItem("nowhere"), handler));

        // Errors repeat while the task runs; waiting for two shows it keeps retrying rather than
        // ending.
        assertTrue(waitFor(10000, () -> handler.count(FileRespondCode.DOWNLOAD_ERROR) >= 2));
        // The second recorded message carries a FileTransferError that names the failing guid.
        FileTransferError error = (FileTransferError) handler.messages.get(1).obj;
        assertEquals("nowhere", error.getFileGuid());
        AbsFileAsyncTask<?, ?> task = fileManager.getTask("nowhere");
        fileManager.stopTask("nowhere", true);
        waitUntilFinished(task);

        // Stopping leaves the row Paused, not failed.
        assertEquals(FileTaskStatus.Paused, rowStatus("nowhere", true));
        assertTrue(handler.whats().contains(FileRespondCode.DOWNLOAD_STOP));
    }
}
