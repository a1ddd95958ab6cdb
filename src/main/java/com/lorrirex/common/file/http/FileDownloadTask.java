/*
 * Downloads a file from a server one block at a time on a background thread, resuming from a count
 * of completed blocks that the database helper stores per guid. doInBackground first checks that
 * count against the final file and its ".tmp" file, asks the server for byte size and block count
 * when either is unknown, then calls downloadFile in a loop; each call appends one decoded block
 * to the temp file and reports progress through a callback. After the last block the server gets
 * an end packet, the temp file is renamed to the final path and the item is marked completed.
 * Progress and errors reach the UI as Handler messages, and stop() turns a running item into
 * paused.
 */
package com.lorrirex.common.file.http;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.common.compressor.ZipUtil;
import com.lorrirex.common.core.Action;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.data.DataResult;
import com.lorrirex.common.data.FileDataParam;
import com.lorrirex.common.data.JsonUtil;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.enums.CompressType;
import com.lorrirex.common.enums.FileSecurityLevel;
import com.lorrirex.common.file.AbsFileAsyncTask;
import com.lorrirex.common.file.FileDownloadResult;
import com.lorrirex.common.file.FileManager;
import com.lorrirex.common.file.FileRespondCode;
import com.lorrirex.common.file.FileTaskStatus;
import com.lorrirex.common.file.FileTransferDbHelper;
import com.lorrirex.common.file.FileTransferError;
import com.lorrirex.common.file.FileTransferItem;
import com.lorrirex.common.log.Logger;
import com.lorrirex.common.net.http.HttpClient;
import com.lorrirex.common.util.ServerTimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class FileDownloadTask extends AbsFileAsyncTask<Integer, Integer>
{
	private static final String TAG = "FileDownloadTask";

	private FileManager mFileManager;
	private HttpClient mHttpClient;
	private ObjectMapper mObjectMapper;
	private FileTransferDbHelper mFileTransferDbHelper;

	/**
	 * When the item has no url, the manager's download service url is written into the item, so
	 * the HttpClient built below is always given the item's url.
	 */
	public FileDownloadTask(Context context, FileTransferItem fileTransferItem)
	{
		super(context, fileTransferItem);

		mFileManager = FileManager.getInstance(context);
		if (fileTransferItem.getUrl() == null)
		{
			fileTransferItem.setUrl(mFileManager.getDownloadServiceUrl());
		}

		mHttpClient = new HttpClient(fileTransferItem.getUrl());
		mObjectMapper = JsonUtil.getJsonObjectMapper();
		mFileTransferDbHelper = new FileTransferDbHelper(context);
	}

	@Override
	protected Integer doInBackground(String... params)
	{
		final String fileGuid;
		Handler handler;
		File file, tmpFile;
		FileTransferItem fileTransferItem = getFileTransferItem();
		fileGuid = fileTransferItem.getGuid();

		String filePath = fileTransferItem.getFilePath();

		// A negative stored count is treated as a fresh start and written back, so every later
		// step sees 0.
		int blockCurrentSize = fileTransferItem.getBlockCurrentSize();
		if (blockCurrentSize < 0)
		{
			blockCurrentSize = 0;
			fileTransferItem.setBlockCurrentSize(blockCurrentSize);
		}
		file = new File(filePath);
		// Blocks are only ever appended to tmpFile; the final file appears only when a finished
		// download is renamed.
		tmpFile = new File(getTempFilePath(filePath));

		if (blockCurrentSize > 0)
		{// 说明上次是由于网络中断或其它未知原因而停止的
			// Resetting the count in this branch does not enter the fresh-start branch below, so
			// the stored size and block total are reused without asking the server again.
			if (blockCurrentSize == fileTransferItem.getBlockTotalSize())
			{// 说明下载已完成
				if (!file.exists() && !tmpFile.exists())
				{// 说明文件已被删除或在中途被禁用
					blockCurrentSize = 0;
					fileTransferItem.setBlockCurrentSize(blockCurrentSize);
				}
			}
			else
			{// 说明下载到中途
				if (!tmpFile.exists())
				{// 说明临时文件已被删除或在中途被禁用
					// Without the temp file the counted blocks have nothing to be appended to, so
					// the count restarts at 0.
					file.delete();
					blockCurrentSize = 0;
					fileTransferItem.setBlockCurrentSize(blockCurrentSize);
				}
			}
		}
		else
		{// 从头开始下载
			// Both paths are cleared so the first append lands in an empty temp file.
			file.delete();
			tmpFile.delete();

			// A null start time marks an item not yet in the database, so the insert happens only
			// once per item.
			if (fileTransferItem.getStartTime() == null)
			{
				fileTransferItem.setStartTime(ServerTimeUtil.getServerTime());
				mFileTransferDbHelper.insert(fileTransferItem);
			}

			if (fileTransferItem.getFileSize() == 0 || fileTransferItem.getBlockTotalSize() == 0)
			{
				if (fileTransferItem.getTaskStatus() != FileTaskStatus.Running)
				{
					fileTransferItem.setTaskStatus(FileTaskStatus.Running);
					mFileTransferDbHelper.update(fileGuid, true, fileTransferItem.getTaskStatus());
				}

				handler = getHandler();
				if (handler != null && isRunning())
				{// 开始从服务器获取文件大小
					handler.obtainMessage(FileRespondCode.DOWNLOAD_GET_FILE_SIZE_FROM_SERVER).sendToTarget();
				}

				FileDownloadResult result = new FileDownloadResult();
				long[] values;

				// Retries every 3 seconds until the server returns a positive size and block count
				// or the task stops, sending each failure's error code and message to the handler.
				while (isRunning())
				{
					values = getFileSizeFromServer(fileGuid, mHttpClient, result);

					if (values != null)
					{
						fileTransferItem.setFileSize(values[0]);
						fileTransferItem.setBlockTotalSize((int) values[1]);

						mFileTransferDbHelper.update(fileGuid, true, fileTransferItem.getFileSize(),
								fileTransferItem.getBlockTotalSize());
						break;
					}
					else
					{
						if (isRunning())
						{
							handler = getHandler();
							if (handler != null && isRunning())
							{
								handler.obtainMessage(result.getErrorCode(),
										new FileTransferError(fileGuid, result.getErrorMsg())).sendToTarget();
							}
							try
							{
								Thread.sleep(3000);
							}
							catch (InterruptedException e)
							{
							}
						}
					}
				}

				// Stopped before the size arrived; stop() cancelled the task, so onPostExecute,
				// which would finish it, is not called.
				if (fileTransferItem.getFileSize() == 0 || fileTransferItem.getBlockTotalSize() == 0)
				{
					Logger.w(TAG, "Task is stopped, and file size has not been obtained from server.");
					return blockCurrentSize;
				}
			}
		}

		// The status must be Running here, because stop() only pauses and reports items in that
		// state.
		if (fileTransferItem.getTaskStatus() != FileTaskStatus.Running)
		{
			fileTransferItem.setTaskStatus(FileTaskStatus.Running);
			mFileTransferDbHelper.update(fileGuid, true, fileTransferItem.getTaskStatus());
		}

		handler = getHandler();
		if (handler != null && isRunning())
		{// 开始下载分块
			handler.obtainMessage(FileRespondCode.DOWNLOAD_START, fileTransferItem).sendToTarget();
		}

		final int blockTotalSize = fileTransferItem.getBlockTotalSize();
		FileDownloadResult result;

		// The count is re-read from the item on every pass because the callback advances it; a
		// failed block leaves the count unchanged and is requested again after 3 seconds, and a
		// pass that only creates the temp file does not advance it either.
		while (isRunning() && getFileTransferItem().getBlockCurrentSize() < blockTotalSize)
		{
			Action action = new Action();
			// Runs on this background thread inside downloadFile, only after a block has been
			// written, so the stored count never exceeds the blocks in the temp file.
			Action.One<Integer> processUpdateAction = action.new One<Integer>()
			{
				@Override
				public void invoke(Integer completedBlockSize)
				{
					FileDownloadTask task = FileDownloadTask.this;
					FileTransferItem fileTransferItem = task.getFileTransferItem();
					fileTransferItem.setBlockCurrentSize(completedBlockSize);

					task.mFileTransferDbHelper.update(fileGuid, true, completedBlockSize.intValue());
					Logger.d(TAG, "Download Progress: " + completedBlockSize + "/" + blockTotalSize);
					// For example, with 5 blocks the call for block 5 gets 5 and sends the end
					// packet before the progress message goes out.
					if (completedBlockSize == blockTotalSize)
					{
						finishDownload(getContext(), fileTransferItem, mHttpClient);
					}

					Handler handler = task.getHandler();
					if (handler != null && task.isRunning())
					{// 下载进度
						handler.obtainMessage(FileRespondCode.DOWNLOAD_UPDATE_PROGRESS, fileTransferItem).sendToTarget();
					}
				}
			};
			result = downloadFile(getContext(), fileTransferItem, mHttpClient, processUpdateAction);

			if (result.getErrorCode() != 0 && isRunning())
			{
				handler = getHandler();
				if (handler != null && isRunning())
				{
					handler.obtainMessage(result.getErrorCode(),
							new FileTransferError(fileGuid, result.getErrorMsg())).sendToTarget();
				}

				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		// Re-read because the loop may have ended through stop() before all blocks arrived.
		blockCurrentSize = getFileTransferItem().getBlockCurrentSize();
		if (blockCurrentSize == blockTotalSize)
		{// 下载完成
			// When an earlier run already renamed the temp file, it is absent and the final file
			// is kept as it is.
			if (tmpFile.exists())
			{
				file.delete();
				tmpFile.renameTo(file);
			}

			fileTransferItem.setTaskStatus(FileTaskStatus.Completed);
			fileTransferItem.setEndTime(ServerTimeUtil.getServerTime());
			mFileTransferDbHelper.update(fileGuid, true, fileTransferItem.getTaskStatus());
			mFileTransferDbHelper.update(fileGuid, true, fileTransferItem.getEndTime(), false);

			handler = getHandler();
			if (handler != null && isRunning())
			{
				handler.obtainMessage(FileRespondCode.DOWNLOAD_FINISHED, fileTransferItem).sendToTarget();
			}
		}

		// onPostExecute compares this count with the block total to decide whether the task is
		// finished.
		return blockCurrentSize;
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		if (result.intValue() == getFileTransferItem().getBlockTotalSize())
		{// 下载已完成，此处result为该文件的总分块数
			mFileManager.finishTask(getFileGuid());
		}
		// Cleared after finishTask so the running flag stays set until the manager has been told.
		setRunning(false);
	}

	@Override
	public void stop()
	{
		// super.stop() runs first so isRunning() turns false for the download loop; items that are
		// not Running, such as completed ones, are left as they are and no message is sent.
		super.stop();
		FileTransferItem fileTransferItem = getFileTransferItem();
		if (fileTransferItem.getTaskStatus() == FileTaskStatus.Running)
		{
			fileTransferItem.setTaskStatus(FileTaskStatus.Paused);
			mFileTransferDbHelper.update(getFileGuid(), true, fileTransferItem.getTaskStatus());

			Handler handler = getHandler();
			if (handler != null)
			{// 已暂停
				handler.obtainMessage(FileRespondCode.DOWNLOAD_STOP, fileTransferItem).sendToTarget();
			}
		}
	}

	/**
	 * Requests block count+1, appends it to the temp file and invokes the callback with the new
	 * count; failures come back only as an error code and message in the result.
	 */
	private FileDownloadResult downloadFile(Context context, FileTransferItem fileTransferItem, HttpClient httpClient,
			Action.One<Integer> processUpdateAction)
	{
		FileDownloadResult result = new FileDownloadResult();

		String filePath = getTempFilePath(fileTransferItem.getFilePath());
		File file = new File(filePath);
		File fileDir = file.getParentFile();
		// Missing parent directories are created so createNewFile below can succeed.
		if (!fileDir.exists())
		{
			fileDir.mkdirs();
		}

		if (!file.exists())
		{// 本次只创建临时文件，下一次调用时再下载分块
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				result.setErrorCode(FileRespondCode.DOWNLOAD_ERROR);
				result.setErrorMsg("Failed to create file: " + file.getAbsolutePath());
				Logger.e(TAG, result.getErrorMsg(), e);
			}

			return result;
		}

		FileOutputStream fileOutputStream = null;
		try
		{
			int completedBlockSize = fileTransferItem.getBlockCurrentSize();
			FileDataParam param = new FileDataParam();
			param.setGuid(fileTransferItem.getGuid());
			param.setCompressType(String.valueOf(FileManager.COMPRESS_TYPE.value()));
			param.setFileType(fileTransferItem.getFileExtension());
			param.setDataPacketCount(String.valueOf(fileTransferItem.getBlockTotalSize()));
			// Packet numbers start at 1: with 2 blocks done, "3" is requested.
			param.setDataPacketCurrent(String.valueOf(completedBlockSize + 1));
			// Normal items set the default flag; Lowest items send no cipher, all other levels use
			// the DataManager cipher type.
			param.setDefault(fileTransferItem.getSecurityLevel() == FileSecurityLevel.Normal);
			param.setCipherType(
					fileTransferItem.getSecurityLevel() == FileSecurityLevel.Lowest ? CipherType.None : DataManager.CIPHER_TYPE);
			DataResult dataResult = httpClient.send(param);

			// On this code the result is a JSON map holding the Base64 block in "content" and its
			// compress type byte in "compresstype".
			if ("0000".equalsIgnoreCase(dataResult.getErrorCode()))
			{
				@SuppressWarnings("unchecked")
				Map<String, String> data = mObjectMapper.readValue(dataResult.getResult(), Map.class);
				byte[] buffer = Base64.decode(data.get("content"), Base64.DEFAULT);
				CompressType compressType = CompressType.valueOf(Byte.parseByte(data.get("compresstype")));
				// Only Zip is unpacked; any other type is written as decoded.
				if (compressType == CompressType.Zip)
				{
					buffer = ZipUtil.unZipBuffer(buffer);
				}

				// A task stopped while the block was on its way drops it, so a temp file deleted
				// with the task is not made again.
				if (!isRunning())
				{
					return result;
				}
				// Append mode puts each block after the ones already written, so blocks must
				// arrive in order, which the 1-based packet number ensures.
				fileOutputStream = new FileOutputStream(file, true);
				fileOutputStream.write(buffer);

				if (processUpdateAction != null)
				{
					processUpdateAction.invoke(completedBlockSize + 1);
				}

				result.setErrorCode(0);
			}
			else
			{
				// One server code is reported as access denied, every other one as a plain
				// download error.
				result.setErrorCode("10040010".equals(dataResult.getErrorCode())
						? FileRespondCode.DOWNLOAD_ERROR_ACCESS_DENIED : FileRespondCode.DOWNLOAD_ERROR);
				result.setErrorMsg("Failed to download: " + dataResult);
				Logger.w(TAG, result.getErrorMsg());
			}
		}
		catch (Exception e)
		{
			result.setErrorCode(FileRespondCode.DOWNLOAD_ERROR);
			result.setErrorMsg("Failed to append file: " + file.getAbsolutePath());
			Logger.e(TAG, result.getErrorMsg(), e);
		}
		finally
		{
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				}
				catch (IOException e)
				{
				}
				fileOutputStream = null;
			}
		}

		return result;
	}

	/**
	 * Sends packet number "-2" after the last block, stopping on "0000" or after 3 attempts;
	 * nothing is returned, so the download counts as complete whatever the server answers.
	 */
	private void finishDownload(Context context, FileTransferItem fileTransferItem, HttpClient httpClient)
	{
		FileDataParam param = new FileDataParam();
		param.setGuid(fileTransferItem.getGuid());
		param.setCompressType(String.valueOf(FileManager.COMPRESS_TYPE.value()));
		param.setFileType(fileTransferItem.getFileExtension());
		param.setDataPacketCurrent("-2");
		param.setDefault(fileTransferItem.getSecurityLevel() == FileSecurityLevel.Normal);
		param.setCipherType(
				fileTransferItem.getSecurityLevel() == FileSecurityLevel.Lowest ? CipherType.None : DataManager.CIPHER_TYPE);
		DataResult dataResult = null;

		// With a limit of 3, a pause of 2 seconds follows only the first and second failure, never
		// the third.
		int attemptsMaxCount = 3, attemptsCount = 0;
		while (true)
		{
			try
			{
				dataResult = httpClient.send(param);
				if ("0000".equalsIgnoreCase(dataResult.getErrorCode()))
				{
					break;
				}
			}
			catch (Exception e)
			{
				Logger.e(TAG, "Failed to send end packet.", e);
			}

			if (++attemptsCount >= attemptsMaxCount)
			{
				break;
			}

			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * For example "/data/a.pdf" becomes "/data/a.pdf.tmp".
	 */
	public static String getTempFilePath(String filePath)
	{
		return filePath + ".tmp";
	}

	/**
	 * 获取指定文件大小
	 * 
	 * @param guid
	 *            文件guid
	 * @param httpClient
	 * @param result
	 * @return long[]{文件大小（单位：byte）,文件分块总数}
	 */
	public static long[] getFileSizeFromServer(String guid, HttpClient httpClient, FileDownloadResult result)
	{
		long fileSize;
		int blockTotalSize;
		long[] values = null;

		FileDataParam param = new FileDataParam();
		param.setGuid(guid);
		param.setCompressType(String.valueOf(FileManager.COMPRESS_TYPE.value()));
		// Packet number "-1" asks for size data; the default flag and the DataManager cipher are
		// used whatever the item's security level is.
		param.setDataPacketCurrent("-1");
		param.setDefault(true);
		param.setCipherType(DataManager.CIPHER_TYPE);
		DataResult dataResult;
		try
		{
			dataResult = httpClient.send(param);

			if ("0000".equalsIgnoreCase(dataResult.getErrorCode()))
			{

				@SuppressWarnings("unchecked")
				Map<String, String> responseValues = JsonUtil.getJsonObjectMapper().readValue(dataResult.getResult(), Map.class);
				// A missing key makes parsing throw, which the catch below turns into a download
				// error.
				fileSize = Long.parseLong(responseValues.get("filesize"));
				blockTotalSize = Integer.parseInt(responseValues.get("datapacketcount"));

				// Zero or negative values are rejected because the caller treats 0 as unknown and
				// would otherwise stop with no size.
				if (fileSize > 0 && blockTotalSize > 0)
				{
					values = new long[2];
					values[0] = fileSize;
					values[1] = blockTotalSize;
					result.setErrorCode(0);
				}
				else
				{
					result.setErrorCode(FileRespondCode.DOWNLOAD_ERROR);
					result.setErrorMsg("File size from server is invalid, fileSize: " + fileSize + ", blockTotalSize: "
							+ blockTotalSize);
					Logger.e(TAG, result.getErrorMsg());
				}
			}
			else
			{
				result.setErrorCode("10040010".equals(dataResult.getErrorCode())
						? FileRespondCode.DOWNLOAD_ERROR_ACCESS_DENIED : FileRespondCode.DOWNLOAD_ERROR);
				result.setErrorMsg("Failed to get file size: " + dataResult.toString());
				Logger.w(TAG, result.getErrorMsg());
			}
		}
		catch (Exception e)
		{
			Logger.e(TAG, "", e);
			result.setErrorCode(FileRespondCode.DOWNLOAD_ERROR);
			result.setErrorMsg(e.toString());
			// Null tells the caller to retry; the reason is left in result.
			values = null;
		}

		return values;
	}
}
