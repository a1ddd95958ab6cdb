/*
 * Drives the in-app update flow through one process-wide instance. getServerUpdateInfo posts the
 * app name, device type, device token and installed version to a router web service and saves any
 * parsed UpdateInfo in UpdateConfig; download later reads that saved info, starts a FileManager
 * download task keyed by the file GUID and relays the task's messages and result codes as
 * UpdateRespondCode values. stop cancels that task, and install hands a downloaded APK to the
 * system installer, first opening file permissions when it lies in the app's data directory.
 */
package com.lorrirex.common.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.data.RouterDataParam;
import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.file.FileRespondCode;
import com.lorrirex.common.file.FileTransferItem;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.net.http.HttpClient;
import com.lorrirex.common.util.FileUtil;
import com.lorrirex.common.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The update manager.
 *
 */
public class UpdateManager
{
    // //////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // //////////////////////////////////////////////////////////////////////

    private static final String TAG = "UpdateManager";

    // //////////////////////////////////////////////////////////////////////
    // FIELDS
    // //////////////////////////////////////////////////////////////////////

    private BaseApplication mApp;

    /**
     * Store for the latest UpdateInfo: written only by getServerUpdateInfo, read by
     * getLocalUpdateInfo, download and stop.
     */
    private UpdateConfig mUpdateConfig;

    private FileManager mFileManager;

    /**
     * Set when startTask returns SUCCESS or WAITING and cleared only by the DOWNLOAD_FINISHED
     * message or stop(); while set, download refuses with ERROR_DUPLICATE and stop cancels the
     * task.
     */
    private volatile boolean mDownloading = false;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile UpdateManager mInstance;

    // //////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // //////////////////////////////////////////////////////////////////////

    /**
     * New update manager.
     *
     * @param context
     */
    private UpdateManager(Context context)
    {
        // The application object must be a BaseApplication, otherwise this cast throws
        // ClassCastException.
        mApp = (BaseApplication)context.getApplicationContext();
        mUpdateConfig = new UpdateConfig(context);
        mFileManager = FileManager.getInstance(context);
    }

    /**
     * The first caller's context creates the instance; later calls ignore their argument and
     * return the same object.
     */
    public static UpdateManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            synchronized (UpdateManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new UpdateManager(context.getApplicationContext());
                }
            }
        }

        return mInstance;
    }

    // //////////////////////////////////////////////////////////////////////
    // METHODS
    // //////////////////////////////////////////////////////////////////////

    /**
     * Gets version name.
     *
     * @return
     */
    public String getLocalVersion()
    {
        // Stays empty if the package lookup fails, so download then treats any non-empty server
        // version as different.
        String versionName = "";
        try
        {
            versionName = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.e(TAG, "get versionName exception", e);
        }
        return versionName;
    }

    /**
     * Get local update info.
     *
     * @return
     */
    public UpdateInfo getLocalUpdateInfo()
    {
        return mUpdateConfig.getUpdateInfo();
    }

    /**
     * Returns true only when both the transport and business error codes are "0000" (any case) and
     * the result parses; any exception is logged and yields false. A key missing from the result
     * map passes null to the FileManager setter.
     */
    public boolean getFileTransferServerUrl(String routerIP, int routerPort)
    {

        try
        {
            String url = "http://" + routerIP + ":" + routerPort + "/LYAPPServer/WSDLServices";
            HttpClient httpClient = new HttpClient(url);

            RouterDataParam param = new RouterDataParam();
            param.setServerCode("1006");
            param.setFounctionCode("10060003");

            param.setDefault(true);

            DataResult dataResult = httpClient.send(param);

            if (!"0000".equalsIgnoreCase(dataResult.getErrorCode()))
            {
                Logger.e(TAG, "Failed to get url from file transfer server：" + dataResult.toString());
                return false;
            }

            if (!"0000".equalsIgnoreCase(dataResult.getBusinessErrorCode()))
            {
                Logger.e(TAG, "Failed to get url from file transfer server：" + dataResult.toString());
                return false;
            }

            // The result JSON is read into an untyped map keyed by service name.
            Map<String, String> result = JsonUtil.getJsonObjectMapper().readValue(dataResult.getResult(), Map.class);

            FileManager.getInstance(mApp).setDownloadServiceUrl(result.get("downloadfileservice"));
            FileManager.getInstance(mApp).setUploadServiceUrl(result.get("uploadfileservice"));

            return true;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Failed to get url from file transfer server: ", e);
        }

        return false;
    }


    /**
     * Get latest version from the queried server side.
     *
     * @param routerIP
     *            - the router address
     * @param routerPort
     *            - the router port
     * @return
     */
    public UpdateInfo getServerUpdateInfo(String routerIP, int routerPort)
    {
        // Stays null on every failure path, which tells the caller the query did not succeed.
        UpdateInfo updateInfo = null;

        try
        {
            String url = "http://" + routerIP + ":" + routerPort + "/LYAPPServer/WSDLServices";
            HttpClient httpClient = new HttpClient(url);

            RouterDataParam param = new RouterDataParam();
            param.setServerCode("1005");
            param.setFounctionCode("10050001");

            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("appname", mApp.getName());
            // The device type is sent as the string form of its numeric value.
            parameters.put("devicetype", String.valueOf(mApp.getDeviceType().value()));
            parameters.put("devicetoken", DataManager.getInstance().getDeviceToken());
            parameters.put("currentversion", getLocalVersion());
            param.setParams(parameters);

            param.setDefault(true);

            DataResult result = httpClient.send(param);

            // Both codes must be "0000", compared ignoring case, before the result is parsed;
            // otherwise the whole result is logged as a warning.
            if ("0000".equalsIgnoreCase(result.getErrorCode()) && "0000".equalsIgnoreCase(result.getBusinessErrorCode()))
            {
                String jsonResult = result.getResult();
                updateInfo = JsonUtil.getJsonObjectMapper().readValue(jsonResult, UpdateInfo.class);
                Logger.d(TAG, "Latest version info: " + updateInfo.toString());
            }
            else
            {
                Logger.w(TAG, "Failed to get version from server: " + result.toString());
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Failed to get version from server: ", e);
        }

        // Only a successful query overwrites the saved info, so a failed check leaves the previous
        // UpdateInfo in place for download.
        if (updateInfo != null)
        {
            mUpdateConfig.setUpdateInfo(updateInfo);
        }

        return updateInfo;
    }

    /**
     * Downloads update package.
     *
     * @param handler
     *            - the system message handler
     * @return - the update respond code.
     * @exception IllegalThreadStateException
     *                this method only run on the main thread.
     */
    public int download(String upgradePacketFilePath, final Handler handler)
    {
        // The anonymous Handler below is bound to the calling thread's Looper, so on the main
        // thread its message callbacks, including the mDownloading reset, run there too.
        if (!Util.isUiThread())
        {
            throw new IllegalThreadStateException("Only run on the main thread.");
        }

        UpdateInfo updateInfo = mUpdateConfig.getUpdateInfo();
        // Example: installed "1.4.0" and saved latest version "1.4.0" return ERROR_NO_NEED_UPDATE;
        // a null latest version never matches, so the download proceeds.
        if (updateInfo == null || this.getLocalVersion().equalsIgnoreCase(updateInfo.getLatestVersion()))
        {
            return UpdateRespondCode.ERROR_NO_NEED_UPDATE;
        }

        String fileGuid = updateInfo.getFileGuid();

        // Refuses when this manager already started a download or FileManager already holds a task
        // with the same GUID.
        if (mDownloading || mFileManager.containsTask(fileGuid))
        {
            return UpdateRespondCode.ERROR_DUPLICATE;
        }

        // The task is keyed by the update's file GUID, so stop() can later cancel it by the same
        // id.
        FileTransferItem item = new FileTransferItem();
        item.setGuid(fileGuid);
        item.setDownload(true);
        item.setFileSize(updateInfo.getFileSize());
        item.setFilePath(upgradePacketFilePath);
        item.setSecurityLevel(FileSecurityLevel.Normal);

        // Translates the file transfer messages into update messages
        Handler fileHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // Progress arrives with the item in obj; its current and total block sizes go
                    // out as arg1 and arg2.
                    case FileRespondCode.DOWNLOAD_UPDATE_PROGRESS:
                    {
                        FileTransferItem item = (FileTransferItem)msg.obj;
                        if (handler != null)
                        {
                            handler.obtainMessage(UpdateRespondCode.DOWNLOAD_UPDATE_PROGRESS, item.getBlockCurrentSize(), item.getBlockTotalSize()).sendToTarget();
                        }

                        break;
                    }
                    case FileRespondCode.DOWNLOAD_FINISHED:
                    {
                        // Clearing the flag here lets a later download call start again; the error
                        // cases below leave it set.
                        mDownloading = false;
                        if (handler != null)
                        {
                            handler.sendEmptyMessage(UpdateRespondCode.DOWNLOAD_FINISHED);
                        }
                        break;
                    }
                    case FileRespondCode.DOWNLOAD_ERROR:
                    {
                        if (handler != null)
                        {
                            handler.sendEmptyMessage(UpdateRespondCode.ERROR_DOWNLOADING);
                        }
                        break;
                    }
                    case FileRespondCode.DOWNLOAD_ERROR_ACCESS_DENIED:
                    {
                        if (handler != null)
                        {
                            handler.sendEmptyMessage(UpdateRespondCode.ERROR_ACCESS_DENIED);
                        }
                        break;
                    }
                }
            }
        };

        // The result is remapped below: SUCCESS passes through unchanged, WAITING and the
        // duplicate, waiting and external-storage errors map to their UpdateRespondCode
        // counterparts, and any other code throws IllegalStateException.
        int resultCode = mFileManager.startTask(item, fileHandler);

        // Translates the file manager result code into an update respond code
        switch (resultCode)
        {
            case FileRespondCode.SUCCESS:
            {
                mDownloading = true;
                break;
            }
            case FileRespondCode.WAITING:
            {
                mDownloading = true;
                resultCode = UpdateRespondCode.WAITING;
                break;
            }
            case FileRespondCode.ERROR_TASK_DUPLICATE:
            {
                resultCode = UpdateRespondCode.ERROR_DUPLICATE;
                break;
            }
            case FileRespondCode.ERROR_TASK_WAITING:
            {
                resultCode = UpdateRespondCode.ERROR_WAITING;
                break;
            }
            case FileRespondCode.DOWNLOAD_ERROR_NOT_FOUND_EXTERNAL_STORAGE:
            {
                resultCode = UpdateRespondCode.ERROR_NOT_FOUND_EXTERNAL_STORAGE;
                break;
            }
            default:
            {
                throw new IllegalStateException("Unknown error code");
            }
        }

        return resultCode;
    }

    /**
     * Stops this update downloading.
     */
    public void stop()
    {
        UpdateInfo updateInfo = mUpdateConfig.getUpdateInfo();
        if (updateInfo == null)
        {
            return;
        }

        // Without a download started by this manager there is nothing to cancel, so a FileManager
        // task with the same GUID started elsewhere is left running.
        if (!mDownloading)
        {
            return;
        }

        String fileGuid = updateInfo.getFileGuid();
        mFileManager.stopTask(fileGuid, true);
        mDownloading = false;
    }

    /**
     * Installs the update package.
     *
     * @param filePath
     *            - the local update package path(Android APK file)
     */
    public boolean install(String filePath)
    {
        // The extension test uses lastIndexOf, not endsWith, so a path such as
        // "/sdcard/app.apk.tmp" also passes; null or empty paths return false.
        if (Util.isNullOrEmpty(filePath) || (filePath.lastIndexOf(".apk") == -1))
        {
            return false;
        }

        File apkFile = new File(filePath);
        if (!apkFile.isFile())
        {
            return false;
        }

        // For a file in the app's private data directory, the parent directory gets mode 711
        // (others may traverse but not list) and the file 604 (owner read-write, others read),
        // which another process such as the installer needs in order to open it.
        if (filePath.startsWith(mApp.getApplicationInfo().dataDir))
        {
            exec(new String[] { "chmod", "711", FileUtil.getParentPath(filePath) });
            exec(new String[] { "chmod", "604", filePath });
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type application/vnd.android.package-archive makes the system route this
        // ACTION_VIEW intent to the package installer.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // Started from the application context, so the installer needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mApp.startActivity(intent);
        return true;
    }

    /**
     * Executes shell command.
     *
     * @param args
     *            - command and parameters
     * @return - the execution result.
     */
    private String exec(String[] args)
    {
        // Holds the response String.
        String result = "";

        // Create a ProcessBuilder with the commands and arguments
        ProcessBuilder processBuilder = new ProcessBuilder(args);

        Process process = null;
        InputStream errIs = null;
        InputStream inIs = null;

        // Standard error is drained completely before standard output, and the two are joined with
        // one newline in the returned text.
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read = -1;

            // Start the process
            process = processBuilder.start();

            // Get the std error
            errIs = process.getErrorStream();

            // Read the std error data and append it into the
            // ByteArrayOutputStream
            while ((read = errIs.read()) != -1)
            {
                baos.write(read);
            }

            baos.write('\n');

            // Get the std data
            inIs = process.getInputStream();

            // Read the input stream std data and append it into the
            // ByteArrayOutputStream
            while ((read = inIs.read()) != -1)
            {
                baos.write(read);
            }

            byte[] data = baos.toByteArray();
            // Decoded with the platform default charset.
            result = new String(data);
        }
        catch (Exception e)
        {
            // On any failure the error is logged and the result stays empty; install ignores the
            // returned text in both cases.
            Logger.e(TAG, "Failed to exec: " + Arrays.toString(args), e);
        }
        finally
        {
            if (errIs != null)
            {
                try
                {
                    errIs.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (inIs != null)
            {
                try
                {
                    inIs.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (process != null)
            {
                // destroy is called even after a failure, ending the child if it is still running.
                process.destroy();
            }
        }

        // Return result
        Logger.d(TAG, "exec result: " + result);
        return result;
    }
}
