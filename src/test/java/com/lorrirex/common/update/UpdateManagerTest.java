/*
 * Tests UpdateManager against the AppServer that AppTestCase starts. The tests cover fetching
 * update info and keeping it in UpdateConfig, fetching file transfer URLs into FileManager,
 * downloading through FileManager with progress sent to a handler, pausing with stop, and starting
 * the installer. UpdateManager and FileManager are obtained through getInstance, so a test that
 * needs a fresh FileManager resets it by class name. offerUpdate makes both server lookups that
 * the download tests run first: the update info that names the file, and the transfer URLs.
 */
package com.lorrirex.common.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.RecordingHandler;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.file.FileTaskStatus;
import com.lorrirex.stubs.AppServer;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class UpdateManagerTest extends AppTestCase {

    @Test
    public void serverUpdateInfoIsKeptByUpdateConfig() throws Exception {
        AppServer server = startServer();
        File apk = temp.newFile("app.apk");
        // 1000 bytes, so the reported file size can be checked exactly.
        Files.write(apk.toPath(), new byte[1000]);
        // Offered as a forced update with the remark Fixes.
        server.setUpdate("2.0", apk, "Fixes", true);

        UpdateInfo info = UpdateManager.getInstance(app).getServerUpdateInfo("127.0.0.1", server.getPort());

        assertNotNull(info);
        assertEquals("2.0", info.getLatestVersion());
        assertEquals(1000, info.getFileSize());
        assertEquals("Fixes", info.getRemark());
        assertTrue(info.isForced());
        assertTrue(info.hasNewVersion());
        // The file guid from the server is also kept as the local update info.
        assertEquals(info.getFileGuid(), UpdateManager.getInstance(app).getLocalUpdateInfo().getFileGuid());
        // A new UpdateConfig reads back the info that getServerUpdateInfo stored, including the
        // forced flag.
        UpdateInfo stored = new UpdateConfig(app).getUpdateInfo();
        assertEquals("2.0", stored.getLatestVersion());
        assertEquals(info.getFileGuid(), stored.getFileGuid());
        assertTrue(stored.isForced());
    }

    @Test
    public void fileTransferServerUrlsSurviveIntoNewFileManager() throws Exception {
        AppServer server = startServer();

        assertTrue(UpdateManager.getInstance(app).getFileTransferServerUrl("127.0.0.1", server.getPort()));

        // Drops the FileManager instance, so the next getInstance builds a new one that must still
        // know the URLs.
        resetSingleton(FileManager.class.getName());
        FileManager fileManager = FileManager.getInstance(app);
        assertEquals(server.getUrl(AppServer.DOWNLOAD_PATH), fileManager.getDownloadServiceUrl());
        assertEquals(server.getUrl(AppServer.UPLOAD_PATH), fileManager.getUploadServiceUrl());
    }

    /** Offers version 2.0 as a package of the given size and points the library at the stand-in. */
    private byte[] offerUpdate(String version, int size) throws Exception {
        AppServer server = startServer();
        byte[] content = randomBytes(size);
        File apk = temp.newFile();
        Files.write(apk.toPath(), content);
        server.setUpdate(version, apk, "", false);
        UpdateManager manager = UpdateManager.getInstance(app);
        assertNotNull(manager.getServerUpdateInfo("127.0.0.1", server.getPort()));
        assertTrue(manager.getFileTransferServerUrl("127.0.0.1", server.getPort()));
        return content;
    }

    @Test
    public void downloadTurnsFileMessagesIntoUpdateMessages() throws Exception {
        // Two full blocks plus 5 bytes make 3 blocks, so the final progress message reports 3 and
        // 3.
        byte[] content = offerUpdate("2.0", FileManager.BLOCK_SIZE * 2 + 5);
        File path = new File(app.getFilesDir(), "update.apk");
        RecordingHandler handler = new RecordingHandler();
        List<Message> messages = handler.messages;
        UpdateManager manager = UpdateManager.getInstance(app);

        assertEquals(UpdateRespondCode.SUCCESS, manager.download(path.getPath(), handler));
        // A second download started while the first is still running is refused as a duplicate.
        assertEquals(UpdateRespondCode.ERROR_DUPLICATE, manager.download(path.getPath(), handler));
        assertTrue(waitFor(20000, () -> !messages.isEmpty()
                && messages.get(messages.size() - 1).what == UpdateRespondCode.DOWNLOAD_FINISHED));

        // The message just before DOWNLOAD_FINISHED is the last progress update, with 3 in both
        // arg1 and arg2 for the three blocks.
        Message last = messages.get(messages.size() - 2);
        assertEquals(UpdateRespondCode.DOWNLOAD_UPDATE_PROGRESS, last.what);
        assertEquals(3, last.arg1);
        assertEquals(3, last.arg2);
        assertArrayEquals(content, Files.readAllBytes(path.toPath()));

        // A newer update offered in the same run downloads too.
        File next = temp.newFile();
        Files.write(next.toPath(), randomBytes(10));
        // Same server with a newer version: the manager must accept a second download after the
        // first one has finished.
        server.setUpdate("2.1", next, "", false);
        assertEquals("2.1", manager.getServerUpdateInfo("127.0.0.1", server.getPort()).getLatestVersion());
        RecordingHandler nextHandler = new RecordingHandler();
        assertEquals(UpdateRespondCode.SUCCESS, manager.download(path.getPath(), nextHandler));
        assertTrue(waitFor(20000, () -> nextHandler.count(UpdateRespondCode.DOWNLOAD_FINISHED) == 1));
    }

    @Test
    public void sameVersionNeedsNoUpdate() throws Exception {
        // Offering the installed version makes download return ERROR_NO_NEED_UPDATE; a null
        // handler is accepted here.
        offerUpdate(UpdateManager.getInstance(app).getLocalVersion(), 10);

        assertEquals(UpdateRespondCode.ERROR_NO_NEED_UPDATE, UpdateManager.getInstance(app).download(
                new File(app.getFilesDir(), "update.apk").getPath(), null));
    }

    @Test
    public void stopPausesTheDownload() throws Exception {
        // One hundred and twenty blocks, large enough that stop arrives while the transfer is
        // still running.
        offerUpdate("2.0", FileManager.BLOCK_SIZE * 120);
        UpdateManager manager = UpdateManager.getInstance(app);
        manager.download(new File(app.getFilesDir(), "update.apk").getPath(), null);
        String guid = manager.getLocalUpdateInfo().getFileGuid();
        FileManager fileManager = FileManager.getInstance(app);
        // Waits until some bytes of the current block have arrived, so stop interrupts a transfer
        // that has started.
        assertTrue(waitFor(20000, () -> fileManager.getFileTransferItem(guid, true) != null
                && fileManager.getFileTransferItem(guid, true).getBlockCurrentSize() > 0));

        manager.stop();

        // stop removes the task from FileManager but keeps its transfer item, marked Paused.
        assertFalse(fileManager.containsTask(guid));
        assertEquals(FileTaskStatus.Paused, fileManager.getFileTransferItem(guid, true).getTaskStatus());
    }

    @Test
    public void installStartsThePackageInstaller() throws Exception {
        File apk = new File(app.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[10]);
        UpdateManager manager = UpdateManager.getInstance(app);

        // Neither the .zip path nor the missing .apk is installed; only the existing apk is.
        assertFalse(manager.install(new File(app.getFilesDir(), "update.zip").getPath()));
        assertFalse(manager.install(new File(app.getFilesDir(), "missing.apk").getPath()));
        assertTrue(manager.install(apk.getPath()));

        // Installing starts ACTION_VIEW on the file URI with the Android package archive MIME
        // type.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }
}
