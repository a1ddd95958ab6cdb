/*
 * Coordinates file uploads and downloads through one process-wide instance. Each transfer is keyed
 * by its file GUID, runs as an AsyncTask on the shared thread pool, and has its status kept in
 * FileTransferDbHelper. One fair read-write lock guards the live-task map, the handler map, the
 * task limit and both service URLs: getters take the read lock and mutating calls take the write
 * lock. When the live-task count reaches the limit, new work is stored as Waiting. Stopping a
 * task, or finishing or deleting a live one, calls startWaitingTask, which pulls one Waiting row
 * and runs it with the handler remembered for its GUID.
 */
package com.lorrirex.common.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.lorrirex.common.app.BaseApplication;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.FileDataParam;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.enums.CompressType;
import com.lorrirex.common.file.http.FileDownloadTask;
import com.lorrirex.common.file.http.FileUploadTask;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.net.http.HttpClient;
import com.lorrirex.common.util.FileUtil;
import com.lorrirex.common.util.ServerTimeUtil;
import com.lorrirex.common.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * 简介:文件管理类，全局单例对象，可以多线程操作。
 * 上传或下载的进度和结果通过Handler回调，消息码见{@link FileRespondCode}。
 */
public class FileManager {
    private static final String TAG = "FileManager";
    /**
     * Name of the SharedPreferences file that holds the two service URLs under the keys below; the
     * constructor reads them and the URL setters commit them.
     */
    private static final String SP_NAME = "FileConfig";
    private static final String KEY_CONFIG_DOWNLOAD_URL = "DOWNLOAD_URL";
    private static final String KEY_CONFIG_UPLOAD_URL = "UPLOAD_URL";

    /**
     * 默认数据块大小
     */
    public static final int BLOCK_SIZE = 64 * 1024;
    /**
     * 文件传输时的压缩类型
     */
    public static CompressType COMPRESS_TYPE = CompressType.None;
    
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile FileManager mInstance;
    
    private BaseApplication mApp;
    /**
     * Read and write views of one fair ReentrantReadWriteLock, so waiting threads acquire it
     * roughly in arrival order.
     */
    private Lock mRLock, mWLock;
    /**
     * Upper bound on entries in mFileTasks, with a default of 5; startTask, stopTask, startAllTask
     * and startWaitingTask compare the live count against it.
     */
    private int mMaxFileTaskSize = 5;
    private String mDownloadServiceUrl;
    private String mUploadServiceUrl;
    /**
     * Live tasks keyed by file GUID. Within this class, entries leave only through stopTask,
     * finishTask, deleteTask or stopAllTask.
     */
    private HashMap<String, AbsFileAsyncTask<?,?>> mFileTasks;
    /**
     * Callback handler per GUID, also kept for Waiting items that have no AsyncTask yet so
     * startWaitingTask can attach it later; stopAllTask leaves this map untouched.
     */
    private HashMap<String, Handler> mFileHandler;
    private FileTransferDbHelper mFileTransferDbHelper;
    
    private FileManager(Context context) {
        // The cast throws ClassCastException if the application object is not a BaseApplication.
        mApp = (BaseApplication) context.getApplicationContext();
        mFileTasks = new HashMap<String, AbsFileAsyncTask<?,?>>();
        mFileHandler = new HashMap<>();
        ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
        mRLock = readWriteLock.readLock();
        mWLock = readWriteLock.writeLock();
        mFileTransferDbHelper = new FileTransferDbHelper(context);
        
        //将运行中的任务和等待中的任务都改为暂停状态
        List<FileTransferItem> itemList;
        // A fresh instance has no live tasks, so any row still marked Running or Waiting is stale;
        // each one is set to Paused and runs again only through startTask or startAllTask.
        FileTaskStatus[] fileTaskStatus = new FileTaskStatus[]{
                FileTaskStatus.Running, 
                FileTaskStatus.Waiting
                };
        itemList = mFileTransferDbHelper.getFileTransferItemList(fileTaskStatus, null, -1, -1);
        for (FileTransferItem item : itemList) {
            mFileTransferDbHelper.update(item.getGuid(), item.isDownload(), FileTaskStatus.Paused);
        }
        
        // This is the same preferences file the URL setters commit to, so URLs configured in an
        // earlier run are restored here.
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp.contains(KEY_CONFIG_DOWNLOAD_URL)) {
            mDownloadServiceUrl = sp.getString(KEY_CONFIG_DOWNLOAD_URL, null);
        }
        if (sp.contains(KEY_CONFIG_UPLOAD_URL)) {
            mUploadServiceUrl = sp.getString(KEY_CONFIG_UPLOAD_URL, null);
        }
    }
    
    /**
     * The unsynchronized null check keeps later calls lock-free, and the second check inside the
     * class lock stops two first callers from both constructing an instance. Only the first
     * caller's context is used.
     */
    public static FileManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (FileManager.class) {
                if (mInstance == null) {
                    mInstance = new FileManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取最大任务数
     * @return 任务数
     */
    public int getMaxFileTaskSize() {
        mRLock.lock();
        try {
            return mMaxFileTaskSize;
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 设置最大任务数
     * @param maxFileTaskSize 最大任务数
     */
    public void setMaxFileTaskSize(int maxFileTaskSize) {
        mWLock.lock();
        try {
            // Zero or negative values throw while the lock is held, and the finally block still
            // releases it. Lowering the limit below the live count stops no task; it only holds
            // back new ones until the count drops below the new limit.
            if (maxFileTaskSize <= 0)
                throw new IllegalArgumentException("maxFileTaskSize <= 0");
            this.mMaxFileTaskSize = maxFileTaskSize;
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 获取下载服务URL
     * @return 下载服务URL地址
     */
    public String getDownloadServiceUrl() {
        mRLock.lock();
        try {
            return mDownloadServiceUrl;
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 设置下载服务URL
     * @param downloadServiceUrl 下载服务的URL地址
     */
    public void setDownloadServiceUrl(String downloadServiceUrl) {
        mWLock.lock();
        try {
            // The field and the preferences change under one write lock, so no reader sees the new
            // field before the commit. commit writes synchronously, so this call waits on disk
            // I/O.
            this.mDownloadServiceUrl = downloadServiceUrl;
            SharedPreferences sp = mApp.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_CONFIG_DOWNLOAD_URL, downloadServiceUrl);
            editor.commit();
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 获取上传服务URL
     * @return 上传服务的URL地址
     */
    public String getUploadServiceUrl() {
        mRLock.lock();
        try {
            return mUploadServiceUrl;
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 设置上传服务URL
     * @param uploadServiceUrl 上传服务的URL地址
     */
    public void setUploadServiceUrl(String uploadServiceUrl) {
        mWLock.lock();
        try {
            this.mUploadServiceUrl = uploadServiceUrl;
            SharedPreferences sp = mApp.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_CONFIG_UPLOAD_URL, mUploadServiceUrl);
            editor.commit();
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 设置文件任务管理器的Handler，此函数可以在子窗体中恢复回调接口。
     * @param fileGuid 文件的GUID
     * @param handler 上传或下载文件的回调接口（一般是UI窗体）
     */
    public void setHandler(String fileGuid, Handler handler) {
        // Null or empty GUIDs are ignored before any lock is taken.
        if (Util.isNullOrEmpty(fileGuid)) {
            return;
        }
        mWLock.lock();
        try {
            //添加进FileHandler
            mFileHandler.put(fileGuid, handler);
            
            // The handler is stored even when no live task exists, so a Waiting item later started
            // by startWaitingTask picks it up; a live task receives it right away.
            AbsFileAsyncTask<?, ?> task = mFileTasks.get(fileGuid);
            if (task != null) {
                task.setHandler(handler);
            }
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 移除对Handler对象的引用
     * @param fileGuid 文件的GUID
     */
    public void removeHandler(String fileGuid) {
        if (Util.isNullOrEmpty(fileGuid)) {
            return;
        }
        mWLock.lock();
        try {
            //移除引用
            mFileHandler.remove(fileGuid);
            
            // The live task is not stopped here; only its handler reference is cleared.
            AbsFileAsyncTask<?, ?> task = mFileTasks.get(fileGuid);
            if (task != null) {
                task.setHandler(null);
            }
        } finally {
            mWLock.unlock();
        }
    }
    
    /**
     * 判断是否已经存在该任务
     * @param fileGuid 文件ID
     * @return 是否存在
     */
    public boolean containsTask(String fileGuid) {
        mRLock.lock();
        try {
            return mFileTasks.containsKey(fileGuid);
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * @param fileGuid :文件ID
     * @return 正在执行的任务，不存在时为null
     */
    public AbsFileAsyncTask<?,?> getTask(String fileGuid) {
        mRLock.lock();
        try {
            return mFileTasks.get(fileGuid);
        } finally {
            mRLock.unlock();
        }
    }
    
    /**
     * 添加任务并执行
     * @param fileTransferItem 文件传输信息
     * @param handler 回调UI的线程，如果是窗体应该传递this，否则可以传递null
     * @return {@link FileRespondCode}中的返回码
     */
    public int startTask(FileTransferItem fileTransferItem, Handler handler) {
        // Calls from any thread other than the UI thread throw IllegalThreadStateException. Path
        // checks run before the lock is taken.
        if (!Util.isUiThread()) {
            throw new IllegalThreadStateException("Only run on the main thread.");
        }
        boolean isDownload = fileTransferItem.isDownload();
        String filePath = fileTransferItem.getFilePath();
        
        if (isDownload) {
            //没有外部存储卡时，只能下载到应用的数据目录
            if (!FileUtil.checkSDCard()) {
                // Without external storage, only paths under the app's data directory are
                // accepted. Both sides are lower-cased, so a difference in letter case alone does
                // not reject a path.
                String filesDir = mApp.getApplicationInfo().dataDir.toLowerCase();
                if (!filePath.toLowerCase().startsWith(filesDir)) {
                    Logger.w(TAG, "external storage not found: " + filePath);
                    return FileRespondCode.DOWNLOAD_ERROR_NOT_FOUND_EXTERNAL_STORAGE;//"未检测到外部存储卡！" 
                }
            }
        } else {
            // Uploads need an existing, regular, non-empty file. The checks run in that order, so
            // a missing path reports not found before the other two codes.
            File file = new File(filePath);
            if (!file.exists()) {
                Logger.w(TAG, "file not found: " + filePath);
                return FileRespondCode.UPLOAD_ERROR_FILE_NOT_FOUND;//">>> 文件不存在！" 
            } else if (!file.isFile()) {
                Logger.w(TAG, "it is not a file : " + filePath);
                return FileRespondCode.UPLOAD_ERROR_NOT_FILE;//">>> 它不是一个文件！"
            } else if (file.length() == 0) {
                Logger.w(TAG, "file length is 0: " + filePath);
                return FileRespondCode.UPLOAD_ERROR_FILE_SIZE_IS_ZERO;//"文件大小为0！"
            }
        }
        mWLock.lock();
        try {
            //从数据库中获取最新的fileTransferItem
            FileTransferItem dbfileTransferItem = getFileTransferItem(
                    fileTransferItem.getGuid(), isDownload);
            // A stored row, when present, takes precedence over the caller's item, so its saved
            // status and fields are used; a GUID with no row falls back to the argument.
            if (dbfileTransferItem == null) {
                dbfileTransferItem = fileTransferItem;
            }
            FileTaskStatus fileTaskStatus = dbfileTransferItem.getTaskStatus();
            String fileGuid = fileTransferItem.getGuid();
            // A live task under this GUID, or a row still marked Running, is refused as a
            // duplicate, and a Waiting row gets its own code so the item is not queued twice.
            // Paused, Completed and Default rows continue.
            if (mFileTasks.containsKey(fileGuid) || fileTaskStatus == FileTaskStatus.Running) {
                Logger.i(TAG, "Task is exist: " + fileGuid);
                return FileRespondCode.ERROR_TASK_DUPLICATE;//"任务已经存在！"
            } else if (fileTaskStatus == FileTaskStatus.Waiting) {
                Logger.i(TAG, "Task is waitting: " + fileGuid);
                return FileRespondCode.ERROR_TASK_WAITING;//"任务正在等待！"
            }

            // Queue case: for example, with a limit of 5 and 5 live tasks, the item is stamped
            // with server time, the current service URL and Waiting, then stored, and its handler
            // is kept for startWaitingTask.
            if (mFileTasks.size() >= mMaxFileTaskSize) {
                Logger.i(TAG, "Task size(" + mFileTasks.size() 
                        + ") is greater than " + mMaxFileTaskSize);
                //以等待中状态保存到数据库
                dbfileTransferItem.setStartTime(ServerTimeUtil.getServerTime());
                dbfileTransferItem.setUrl((isDownload) ? mDownloadServiceUrl : mUploadServiceUrl);
                dbfileTransferItem.setTaskStatus(FileTaskStatus.Waiting);
                // A stored row (e.g. Paused) is only marked Waiting; a new item is inserted.
                if (dbfileTransferItem != fileTransferItem) {
                    mFileTransferDbHelper.update(fileGuid, isDownload, FileTaskStatus.Waiting);
                } else {
                    mFileTransferDbHelper.insert(dbfileTransferItem);
                }
                
                //添加进FileHandler
                mFileHandler.put(fileGuid, handler);
                
                return FileRespondCode.WAITING;//"已添加到等待队列！"
            }
            // The direction flag picks the task type. The handler is set before executeOnExecutor
            // so the first callbacks already reach it, and THREAD_POOL_EXECUTOR lets tasks run in
            // parallel instead of on AsyncTask's serial default.
            AbsFileAsyncTask<?, ?> task;
            if (isDownload) {
                task = new FileDownloadTask(mApp, dbfileTransferItem);
            } else {
                task = new FileUploadTask(mApp, dbfileTransferItem);
            }
            task.setHandler(handler);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mFileTasks.put(fileGuid, task);
            
            //添加进FileHandler
            mFileHandler.put(fileGuid, handler);
            
        } finally {
            mWLock.unlock();
        }
        return FileRespondCode.SUCCESS;
    }

    /**
     * 结束任务，并修改<p>
     * {@link FileTaskStatus}<p>
     * 为暂停状态
     * @param fileGuid fileGuid:文件id
     * @param isDownload 是否是下载
     */
    public void stopTask(String fileGuid, boolean isDownload) {
        // The live task is stopped only if it is still running and its kind matches isDownload; a
        // task of the other kind is not stopped but is still removed from both maps.
        mWLock.lock();
        try {
            AbsFileAsyncTask<?, ?> task = mFileTasks.get(fileGuid);
            if (task != null) {
                if (!task.isStopped() && (task instanceof FileDownloadTask) == isDownload) {
                    task.stop();
                }
                mFileTasks.remove(fileGuid);
                mFileHandler.remove(fileGuid);
            }
            //修改之前的任务状态
            mFileTransferDbHelper.update(fileGuid, isDownload, FileTaskStatus.Paused);
            
            // Whether or not a live task existed, the row for this GUID and direction is now
            // Paused, which also takes a Waiting row out of the queue. If a slot is free, at most
            // one Waiting row is started.
            if (mFileTasks.size() < mMaxFileTaskSize) {
                //执行之前的等待中的任务
                startWaitingTask();
            }
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 结束任务<BR>
     * 只能在UI时调用
     * @param fileGuid 文件ID
     */
    public void finishTask(String fileGuid) {
        // UI-thread only. An unknown GUID is only logged. A known GUID is dropped from both maps
        // without stopping the task or touching its database row, then one Waiting row may start
        // in the freed slot.
        if (!Util.isUiThread()) {
            throw new IllegalThreadStateException("Only run on the main thread.");
        }        
        mWLock.lock();
        try {
            if (!mFileTasks.containsKey(fileGuid)) {
                Logger.w(TAG, "'fileGuid' is not exist: " + fileGuid);
            } else {
                mFileTasks.remove(fileGuid);
                mFileHandler.remove(fileGuid);
                //执行之前的等待中的任务
                startWaitingTask();
            }
            
        } finally {
            mWLock.unlock();
        }
    }
    
    /**
     * 删除任务
     * @param fileGuid :文件id
     * @param isDownload :是否下载
     * @param deleteLocalFile 是否删除本地文件
     * @param deleteServerFile 是否删除服务器端文件
     * @return 是否删除成功
     */
    public boolean deleteTask(String fileGuid, boolean isDownload
            , boolean deleteLocalFile, boolean deleteServerFile) {
        //删除服务器文件
        if (deleteServerFile && !deleteServerFile(fileGuid)) {
            return false;
        }
        mWLock.lock();
        try {
            AbsFileAsyncTask<?, ?> task = mFileTasks.get(fileGuid);
            if (task != null) {
                // This uses the same kind-match rule as stopTask: a task of the other kind is
                // removed without being stopped.
                if (!task.isStopped() && (task instanceof FileDownloadTask) == isDownload) {
                    task.stop();
                }
                mFileTasks.remove(fileGuid);
                mFileHandler.remove(fileGuid);
            }
            // The row is read before it is deleted because its file path is needed to remove the
            // local file and its temp file; with no row, no local file is touched.
            FileTransferItem item = mFileTransferDbHelper.getFileTransferItem(fileGuid, isDownload);
            if (item != null) {
                mFileTransferDbHelper.delete(fileGuid, isDownload);
                //删除本地文件
                if (deleteLocalFile) {
                    File file = new File(item.getFilePath());
                    // The results of both deletes are not checked, so a file that is already
                    // missing does not change the true return value.
                    file.delete();
                    // A download in progress keeps its blocks in the temp file.
                    new File(FileDownloadTask.getTempFilePath(item.getFilePath())).delete();
                }
            }
            // Only removing a live task frees a slot, so a Waiting row is started only in that
            // case.
            if (task != null) {
                //执行之前的等待中的任务
                startWaitingTask();
            }
        } finally {
            mWLock.unlock();
        }
        return true;
    }
    
    /**
     * 重启所有任务
     */
    public void startAllTask() {
        //执行之前保存的暂停中的任务，超出最大任务数的改为等待中
        mWLock.lock();
        try {
            // Paused rows are restarted up to the number of free slots. For example, a limit of 5
            // with 2 live tasks gives 3, so the first 3 Paused rows start and the rest are marked
            // Waiting. These tasks get no handler here; setHandler can attach one later.
            List<FileTransferItem> fileTransferItemList = 
                    mFileTransferDbHelper.getFileTransferItemList(new FileTaskStatus[]{
                            FileTaskStatus.Paused
                            }, null, -1, -1);
            
            // If the limit was lowered below the live count, this value is zero or negative and
            // every Paused row becomes Waiting.
            int blockTaskSize = mMaxFileTaskSize - mFileTasks.size() ;
            
            for (FileTransferItem fileTransferItem : fileTransferItemList) {
                if (blockTaskSize > 0) {
                    AbsFileAsyncTask<?, ?> task;
                    if (fileTransferItem.isDownload()) {
                        task = new FileDownloadTask(mApp, fileTransferItem);
                    } else {
                        task = new FileUploadTask(mApp, fileTransferItem);
                    }
                    mFileTasks.put(fileTransferItem.getGuid(), task);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    blockTaskSize--;
                } else {
                    //修改数据库中的状态为等待中
                    mFileTransferDbHelper.update(fileTransferItem.getGuid(), 
                            fileTransferItem.isDownload(), FileTaskStatus.Waiting);
                }
            }
        } finally {
            mWLock.unlock();
        }
    }
    
    /**
     * 停止所有任务并修改状态为暂停中
     */
    public void stopAllTask() {
        mWLock.lock();
        try {
            //停止当前所有任务
            for (AbsFileAsyncTask<?, ?> task : mFileTasks.values()) {
                // Every live task is stopped and the map is emptied. Then all Running and Waiting
                // rows become Paused, so nothing resumes until startTask or startAllTask is
                // called.
                if (task != null && !task.isStopped()) {
                    task.stop();
                }
            }
            mFileTasks.clear();
            
            List<FileTransferItem> fileTransferItemList = 
                    mFileTransferDbHelper.getFileTransferItemList(new FileTaskStatus[]{
                            FileTaskStatus.Running, 
                            FileTaskStatus.Waiting
                            }, null, -1, -1);
            
            //将运行中和等待中的任务改为暂停中
            for (FileTransferItem fileTransferItem : fileTransferItemList) {
                mFileTransferDbHelper.update(fileTransferItem.getGuid(), 
                        fileTransferItem.isDownload(), FileTaskStatus.Paused);
            }
        } finally {
            mWLock.unlock();
        }
    }
    
    /**
     * 从数据库获取文件传输信息
     * @param fileGuid 文件ID
     * @param isDownload 是否是下载
     * @return 文件传输信息，不存在时为null
     */
    public FileTransferItem getFileTransferItem(String fileGuid, boolean isDownload) {
        // Reads straight from the database helper without taking the manager lock.
        return mFileTransferDbHelper.getFileTransferItem(fileGuid, isDownload);
    }

    /**
     * 获取服务器文件大小
     * @param fileGuid :下载的文件ID
     * @return 返回服务器文件大小
     */
    public long[] getFileSizeFromServer(String fileGuid) {
        // A new HttpClient is built for each call from the download URL, and the field is read
        // without the lock.
        return getFileSizeFromServer(fileGuid, new HttpClient(mDownloadServiceUrl));
    }

    /**
     * 获取服务器文件大小
     * @param fileGuid 文件ID
     * @param httpClient 网络连接类
     * @return 文件大小
     */
    public long[] getFileSizeFromServer(String fileGuid, HttpClient httpClient) {
        FileDownloadResult result = new FileDownloadResult();
        // A new FileDownloadResult is passed to the static helper and is not returned, so anything
        // it records is dropped here.
        return FileDownloadTask.getFileSizeFromServer(fileGuid, httpClient, result);
    }
    
    /**
     * 删除服务器文件
     * @param fileGuid 文件ID
     * @return 返回删除是否成功
     */
    public boolean deleteServerFile(String fileGuid) {
        // The delete request goes to the upload service URL.
        return deleteServerFile(fileGuid, new HttpClient(mUploadServiceUrl));
    }
    
    /**
     * 删除服务器文件
     * @param fileGuid 文件ID
     * @param httpClient 网络连接类
     * @return 返回删除是否成功
     */
    public boolean deleteServerFile(String fileGuid, HttpClient httpClient) {
        boolean result = false;
        //构造网络传输实体对象
        FileDataParam jsonParam = new FileDataParam();
        jsonParam.setGuid(fileGuid);
        jsonParam.setCompressType(String.valueOf(COMPRESS_TYPE.value()));
        jsonParam.setDataPacketCurrent("-1");//delete the file
        jsonParam.setDefault(true);
        jsonParam.setCipherType(DataManager.CIPHER_TYPE);
        try {
            DataResult dataResult = httpClient.send(jsonParam);
            // Success needs error code "0000" and a JSON result whose "iscomplete" entry is the
            // string "1", compared case-insensitively. Any other code or value is logged and
            // returns false. Any exception, including a parse failure or a non-string
            // "iscomplete", is logged and also returns false.
            if("0000".equalsIgnoreCase(dataResult.getErrorCode())) {
                @SuppressWarnings("rawtypes")
                Map map = JsonUtil.getJsonObjectMapper().readValue(dataResult.getResult(), Map.class);
                if ("1".equalsIgnoreCase((String) map.get("iscomplete"))) {
                    result = true;
                } else {
                    Logger.w(TAG, "Failed to delete file: " + dataResult.toString());
                }
            } else {
                Logger.w(TAG, "Failed to delete file: " + dataResult.toString());
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
        return result;
    }
    
    /**
     * 执行等待中的任务
     */
    private void startWaitingTask() {
        // Nothing starts while the live tasks are at the limit, also after the limit was lowered.
        if (mFileTasks.size() >= mMaxFileTaskSize) {
            return;
        }
        // Runs only from stopTask, finishTask and deleteTask, all of which hold the write lock.
        // Each call starts at most one task.
        List<FileTransferItem> fileTransferItemList = 
                mFileTransferDbHelper.getFileTransferItemList(new FileTaskStatus[]{
                        FileTaskStatus.Waiting
                        }, null, 0, 1);
        
        if (fileTransferItemList != null && !fileTransferItemList.isEmpty()) {
            // More than one row is logged as an error, but only the first row is started.
            if (fileTransferItemList.size() > 1) {
                //返回多条数据则是出错
                Logger.e(TAG, "finishTask: fileTransferItemList error.");
            }
            FileTransferItem fileTransferItem = fileTransferItemList.get(0);
            AbsFileAsyncTask<?, ?> task;
            if (fileTransferItem.isDownload()) {
                task = new FileDownloadTask(mApp, fileTransferItem);
            } else {
                task = new FileUploadTask(mApp, fileTransferItem);
            }
            
            // The handler saved for this GUID by startTask or setHandler is reattached; if none is
            // saved, the task gets null.
            Handler handler = mFileHandler.get(task.getFileGuid());
            task.setHandler(handler);
            
            //开启等待中的任务
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mFileTasks.put(fileTransferItem.getGuid(), task);
        }
    }
}
