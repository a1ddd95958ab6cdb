/*
 * Base for file-transfer tests. Before each test it starts the test server and points FileManager
 * at its download and upload URLs. After each test it stops every task and resets the static
 * compress type, so settings don't carry over. Helpers create server-side files and local items by
 * guid, and poll the database row until a task is completed or its AsyncTask has finished.
 */
package com.lorrirex.common.file;

import android.os.AsyncTask;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.stubs.AppServer;

import org.junit.After;
import org.junit.Before;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;

/** File-transfer tests: the stand-in's file services, a FileManager pointed at them, and handlers that record. */
public abstract class FileTransferTestCase extends AppTestCase {

    protected FileManager fileManager;

    @Before
    public void startFileServices() throws Exception {
        AppServer server = startServer();
        fileManager = FileManager.getInstance(app);
        fileManager.setDownloadServiceUrl(server.getUrl(AppServer.DOWNLOAD_PATH));
        fileManager.setUploadServiceUrl(server.getUrl(AppServer.UPLOAD_PATH));
    }

    @After
    public void stopTasks() throws Exception {
        fileManager.stopAllTask();
        // Tests change this static field; the reset keeps later tests on uncompressed blocks.
        FileManager.COMPRESS_TYPE = com.lorrirex.common.enums.CompressType.None;
    }

    /** A file on the stand-in, under the guid. */
    protected byte[] serverFile(String guid, int size) throws Exception {
        // Random content makes a wrong or shifted block show up in byte comparisons.
        byte[] bytes = randomBytes(size);
        Files.write(server.getStoredFile(guid).toPath(), bytes);
        return bytes;
    }

    protected FileTransferItem downloadItem(String guid) {
        FileTransferItem item = new FileTransferItem();
        item.setGuid(guid);
        item.setDownload(true);
        // The local target is <guid>.bin in the app's files dir, and the tests expect a .tmp
        // beside it during the download.
        item.setFilePath(new File(app.getFilesDir(), guid + ".bin").getPath());
        return item;
    }

    protected FileTransferItem uploadItem(String guid, byte[] content) throws Exception {
        // The download flag is left unset, and the tests look these rows up as uploads.
        File file = new File(app.getFilesDir(), guid + ".up");
        Files.write(file.toPath(), content);
        FileTransferItem item = new FileTransferItem();
        item.setGuid(guid);
        item.setFilePath(file.getPath());
        return item;
    }

    protected FileTaskStatus rowStatus(String guid, boolean isDownload) {
        FileTransferItem row = fileManager.getFileTransferItem(guid, isDownload);
        return row == null ? null : row.getTaskStatus();
    }

    protected void waitUntilCompleted(String guid, boolean isDownload) throws Exception {
        // Completed in the database is not enough: the task must also have left FileManager, so
        // the next step doesn't race its cleanup.
        assertTrue("not completed: " + guid, waitFor(20000,
                () -> rowStatus(guid, isDownload) == FileTaskStatus.Completed && !fileManager.containsTask(guid)));
    }

    /** Waits until a task's background work has ended. */
    protected void waitUntilFinished(AbsFileAsyncTask<?, ?> task) throws Exception {
        assertTrue(waitFor(20000, () -> task.getStatus() == AsyncTask.Status.FINISHED));
    }
}
