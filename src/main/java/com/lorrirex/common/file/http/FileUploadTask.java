/*
 * Uploads one local file to the server in fixed-size blocks, resuming from the block count stored
 * in its FileTransferItem. The constructor fills in a default URL and the file size.
 * doInBackground loops over the blocks and calls uploadFile for each one; its callback advances
 * the item, writes progress through FileTransferDbHelper and posts a Handler message. A failed
 * block is reported and retried after a pause, until the task stops or every block is done.
 * onPostExecute hands a finished task back to FileManager, and stop marks a running task as
 * Paused.
 */
package com.lorrirex.common.file.http;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.common.core.Action;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.FileDataParam;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.file.AbsFileAsyncTask;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.file.FileRespondCode;
import com.lorrirex.common.file.FileTaskStatus;
import com.lorrirex.common.file.FileTransferDbHelper;
import com.lorrirex.common.file.FileTransferError;
import com.lorrirex.common.file.FileTransferItem;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.net.http.HttpClient;
import com.lorrirex.common.util.ServerTimeUtil;
import com.lorrirex.common.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * 文件上传异步任务类
 */
public class FileUploadTask extends AbsFileAsyncTask<Integer, Integer> {

	/** 打印日志标签 */
	private static final String TAG = "FileUploadTask";

	/** 文件管理器实例 */
	private FileManager mFileManager;

	/** 底层http请求实例 */
	private HttpClient mHttpClient;

	/** Json解析实例 */
	private ObjectMapper mObjectMapper;

	/** 文件传输数据库辅助类实例 */
	private FileTransferDbHelper mFileTransferDbHelper;

	/**
	 * 构造文件上传异步任务
	 * 
	 * @param context
	 *            上下文实例
	 * @param fileTransferItem
	 *            文件传输实体
	 */
	public FileUploadTask(Context context, FileTransferItem fileTransferItem) {
		super(context, fileTransferItem);

		mFileManager = FileManager.getInstance(context);

		// A null URL falls back to the manager's upload service URL. This must run before the
		// HttpClient below is built from the item's URL.
		if (fileTransferItem.getUrl() == null) {
			String url = mFileManager.getUploadServiceUrl();
			fileTransferItem.setUrl(url);
		}

		// The size is read from disk only when the item has no positive size, so a size already
		// stored for a resumed task is kept. A missing path, a directory or an empty file throws
		// IllegalArgumentException here.
		if (fileTransferItem.getFileSize() <= 0) {
			File file = new File(fileTransferItem.getFilePath());
			if (!file.exists()) {
				throw new IllegalArgumentException("file not found: "
						+ fileTransferItem.getFilePath());
			}
			if (!file.isFile()) {
				throw new IllegalArgumentException("it is not a file : "
						+ fileTransferItem.getFilePath());
			}
			if (file.length() == 0) {
				throw new IllegalArgumentException("file length is 0: "
						+ fileTransferItem.getFilePath());
			}
			fileTransferItem.setFileSize(file.length());
		}

		mHttpClient = new HttpClient(fileTransferItem.getUrl());
		mObjectMapper = JsonUtil.getJsonObjectMapper();
		mFileTransferDbHelper = new FileTransferDbHelper(context);
	}

	@Override
	protected Integer doInBackground(String... params) {

		FileTransferItem item = getFileTransferItem();
		final String fileGuid = item.getGuid();
		// Declared final because the progress callback below captures it.
		final int blockTotalSize;

		int blockCurrentSize = item.getBlockCurrentSize();

		// A null start time marks the first run: the block count is derived and the item is
		// inserted as a new row. For example, if BLOCK_SIZE were 4, a 10-byte file gives ceil(2.5)
		// = 3 blocks.
		if (item.getStartTime() == null) {
			item.setStartTime(ServerTimeUtil.getServerTime());

			blockTotalSize = (int) Math.ceil(1.0 * item.getFileSize()
					/ FileManager.BLOCK_SIZE);

			item.setBlockTotalSize(blockTotalSize);

			mFileTransferDbHelper.insert(item);
		} else if (item.getBlockTotalSize() == 0) {
			blockTotalSize = (int) Math.ceil(1.0 * item.getFileSize()
					/ FileManager.BLOCK_SIZE);

			item.setBlockTotalSize(blockTotalSize);

			mFileTransferDbHelper.update(fileGuid, false, item.getFileSize(),
					item.getBlockTotalSize());
		} else {
			blockTotalSize = item.getBlockTotalSize();
		}

		if (item.getTaskStatus() != FileTaskStatus.Running) {
			item.setTaskStatus(FileTaskStatus.Running);

			mFileTransferDbHelper.update(fileGuid, false, item.getTaskStatus());
		}

		Handler handler = getHandler();
		if (handler != null && isRunning()) {
			handler.obtainMessage(FileRespondCode.UPLOAD_START, item).sendToTarget();
		}

		// Each pass uploads the block at the current index. The index advances only inside the
		// callback, so a failed block is sent again on the next pass; the loop also ends as soon
		// as the task stops running.
		while (isRunning()
				&& getFileTransferItem().getBlockCurrentSize() < blockTotalSize) {

			String errorMsg = uploadFile(getContext(), getFileTransferItem(),
					mHttpClient, new Action().new One<Integer>() {

						@Override
						public void invoke(Integer completedBlockSize) {

							// Progress is stored as the count of completed blocks, which is also
							// the index of the next block to send, so a later run resumes right
							// after it.
							FileTransferItem item = getFileTransferItem();
							item.setBlockCurrentSize(completedBlockSize);

							mFileTransferDbHelper.update(fileGuid, false, completedBlockSize);

							Logger.d(TAG, "Upload Progress: " + completedBlockSize + "/"
									+ blockTotalSize);

							Handler handler = getHandler();
							if (handler != null && isRunning()) {
								handler.obtainMessage(FileRespondCode.UPLOAD_UPDATE_PROGRESS, item)
										.sendToTarget();
							}
						}
					});

			// Errors are reported only while the task is still running. The 3 second sleep keeps a
			// failing server or a missing file from being retried in a tight loop.
			if (!Util.isNullOrEmpty(errorMsg) && isRunning()) {

				handler = getHandler();
				if (handler != null && isRunning()) {
					FileTransferError fileTransferError = new FileTransferError(
							fileGuid, errorMsg);

					handler.obtainMessage(FileRespondCode.UPLOAD_ERROR,
							fileTransferError).sendToTarget();
				}

				try {
					// 等待3秒
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		}

		blockCurrentSize = getFileTransferItem().getBlockCurrentSize();
		// Completion is decided by the block count, not by the server's iscomplete flag. A stopped
		// task skips this block and returns the partial count.
		if (blockCurrentSize == blockTotalSize) {
			item.setTaskStatus(FileTaskStatus.Completed);
			item.setEndTime(ServerTimeUtil.getServerTime());

			mFileTransferDbHelper.update(item.getGuid(), false,
					item.getTaskStatus());
			mFileTransferDbHelper.update(fileGuid, false, item.getEndTime(),
					false);

			handler = getHandler();
			if (handler != null && isRunning()) {
				handler.obtainMessage(FileRespondCode.UPLOAD_FINISHED, item).sendToTarget();
			}
		}

		return blockCurrentSize;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// The Integer result is unboxed for the comparison, so only a fully uploaded file is
		// handed to finishTask.
		if (result == getFileTransferItem().getBlockTotalSize()) {
			mFileManager.finishTask(getFileGuid());
		}

		setRunning(false);
	}

	@Override
	public void stop() {
		super.stop();

		FileTransferItem item = getFileTransferItem();
		// Only a Running task becomes Paused. The stop message is sent whenever a handler exists,
		// without the isRunning check used for the other messages.
		if (item.getTaskStatus() == FileTaskStatus.Running) {
			item.setTaskStatus(FileTaskStatus.Paused);

			mFileTransferDbHelper.update(getFileGuid(), false,
					item.getTaskStatus());

			// 通知暂停事件
			Handler handler = getHandler();
			if (handler != null) {
				handler.obtainMessage(FileRespondCode.UPLOAD_STOP, item).sendToTarget();
			}
		}
	}

	/**
	 * 上传文件数据块
	 * 
	 * @param context
	 *            上下文实例
	 * @param fileTransferItem
	 *            <CODE>FileTransferItem</CODE>文件传输实体
	 * @param httpClient
	 *            <CODE>HttpClient</CODE>软件开发工具包函数
	 * @param processUpdateAction
	 *            {@link Action}回调
	 * @return 如果发生错误，返回错误信息；否则返回 null
	 */
	private String uploadFile(Context context,
			FileTransferItem fileTransferItem, HttpClient httpClient,
			Action.One<Integer> processUpdateAction) {
		// Returns null when the block was accepted and an error text otherwise; any exception is
		// caught and turned into a message.
		String errorMessage = null;
		String filePath = fileTransferItem.getFilePath();

		File file = new File(filePath);
		if (!file.exists()) {
			errorMessage = "File not found: " + filePath;
			Logger.e(TAG, errorMessage);
		} else {

			FileInputStream fis = null;
			int blockCurrentSize;
			FileDataParam dataParam;
			Map<String, String> data;

			try {
				blockCurrentSize = fileTransferItem.getBlockCurrentSize();
				dataParam = new FileDataParam();
				dataParam.setGuid(fileTransferItem.getGuid());
				dataParam
						.setCompressType(String.valueOf(FileManager.COMPRESS_TYPE
								.value()));
				dataParam.setModuleCode(fileTransferItem.getModuleCode());
				dataParam.setFileType(fileTransferItem.getFileExtension());
				dataParam.setFileSize(String.valueOf(fileTransferItem
						.getFileSize()));
				dataParam.setFileSecurityLevel(String
						.valueOf(fileTransferItem.getSecurityLevel().value()));
				dataParam.setDataPacketCount(String
						.valueOf(fileTransferItem.getBlockTotalSize()));
				// The packet number sent is one-based: with 2 blocks already done, this sends
				// packet 3.
				dataParam.setDataPacketCurrent(String
						.valueOf(blockCurrentSize + 1));
				// Normal security marks the packet as default, and Lowest sends it with no cipher;
				// every other level uses DataManager's cipher type.
				dataParam
						.setDefault((fileTransferItem.getSecurityLevel() == FileSecurityLevel.Normal));
				dataParam
						.setCipherType((fileTransferItem.getSecurityLevel() == FileSecurityLevel.Lowest) ? CipherType.None
								: DataManager.CIPHER_TYPE);

				byte[] bytes = new byte[FileManager.BLOCK_SIZE];
				int byteCount;

				fis = new FileInputStream(file);
				// The cast to long keeps the offset from overflowing int for large files; block 2
				// starts at 2 * BLOCK_SIZE bytes.
				fis.skip(blockCurrentSize * (long) FileManager.BLOCK_SIZE);

				// A single read of up to BLOCK_SIZE bytes. The last block is usually shorter, and
				// only byteCount bytes are Base64-encoded.
				byteCount = fis.read(bytes, 0, FileManager.BLOCK_SIZE);

				dataParam.setContent(Base64.encodeToString(bytes, 0, byteCount,
						Base64.DEFAULT));

				DataResult dataResult = httpClient.send(dataParam);
				// Only error code "0000" counts as accepted. The parsed iscomplete value is only
				// logged, and the callback receives the new completed count.
				if ("0000".equalsIgnoreCase(dataResult.getErrorCode())) {
					data = mObjectMapper.readValue(dataResult.getResult(),
							Map.class);

					boolean isComplete = "1".equals(data.get("iscomplete"));
					Logger.d(TAG, "Server is complete: " + isComplete);

					if (processUpdateAction != null) {
						processUpdateAction.invoke(blockCurrentSize + 1);
					}
				} else {
					errorMessage = "Failed to upload file: " + filePath
							+ ", DataResult: " + dataResult;

					Logger.w(TAG, errorMessage);
				}
			} catch (Exception e) {
				errorMessage = "Failed to upload file: " + filePath;
				Logger.e(TAG, errorMessage, e);
			} finally {
				// The stream is closed on every path, and a failure to close is ignored so it
				// cannot replace the result.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}

		}

		return errorMessage;
	}
}
