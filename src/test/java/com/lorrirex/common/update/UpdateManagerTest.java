package com.lorrirex.common.update;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.stubs.AppServer;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class UpdateManagerTest extends AppTestCase {

    @Test
    public void serverUpdateInfoIsKeptByUpdateConfig() throws Exception {
        AppServer server = startServer();
        File apk = temp.newFile("app.apk");
        Files.write(apk.toPath(), new byte[1000]);
        server.setUpdate("2.0", apk, "Fixes", true);

        UpdateInfo info = UpdateManager.getInstance(app).getServerUpdateInfo("127.0.0.1", server.getPort());

        assertNotNull(info);
        assertEquals("2.0", info.getLatestVersion());
        assertEquals(1000, info.getFileSize());
        assertEquals("Fixes", info.getRemark());
        assertTrue(info.isForced());
        assertTrue(info.hasNewVersion());
        assertEquals(info.getFileGuid(), UpdateManager.getInstance(app).getLocalUpdateInfo().getFileGuid());
        UpdateInfo stored = new UpdateConfig(app).getUpdateInfo();
        assertEquals("2.0", stored.getLatestVersion());
        assertEquals(info.getFileGuid(), stored.getFileGuid());
        assertTrue(stored.isForced());
    }

    @Test
    public void fileTransferServerUrlsSurviveIntoNewFileManager() throws Exception {
        AppServer server = startServer();

        assertTrue(UpdateManager.getInstance(app).getFileTransferServerUrl("127.0.0.1", server.getPort()));

        resetSingleton(FileManager.class.getName());
        FileManager fileManager = FileManager.getInstance(app);
        assertEquals(server.getUrl(AppServer.DOWNLOAD_PATH), fileManager.getDownloadServiceUrl());
        assertEquals(server.getUrl(AppServer.UPLOAD_PATH), fileManager.getUploadServiceUrl());
    }
}
