/*
 * Builds the parameters of a file-transfer request. The constructor installs a FileBody as the
 * inherited body data, and each setter writes one field of that body by casting getBodyData back
 * to FileBody. Jackson writes the fields under the lower-case names in their @JsonProperty
 * annotations. Every value is a String, including size and packet counts, so callers format
 * numbers themselves.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 文件传输服务的参数
 */
public class FileDataParam extends DataParam {
	private static final long serialVersionUID = -2315470962741823806L;
	
	/**
	 * 文件数据类
	 */
	class FileBody extends DataParam.BodyData {
		private static final long serialVersionUID = 6420593812730159144L;
		@JsonProperty("guid")
		String guid;
		@JsonProperty("compresstype")
		String compressType;
		@JsonProperty("filetype")
		String fileType;
		@JsonProperty("modulecode")
		String moduleCode;
		@JsonProperty("filesize")
		String fileSize;
		@JsonProperty("filesecuritylevel")
		String fileSecurityLevel;
		@JsonProperty("datapacketcount")
		String dataPacketCount;
		@JsonProperty("datapacketcurrent")
		String dataPacketCurrent;
		@JsonProperty("content")
		String content;
	}
	
	public FileDataParam() {
		super();
		// Must run before any setter, because every setter casts the body data to FileBody.
		setBodyData(new FileBody());
	}
	
	/**
	 * If setBodyData later installs a BodyData that is not a FileBody, this cast throws
	 * ClassCastException.
	 */
	private FileBody getFileBody() {
		return (FileBody) getBodyData();
	}
	
	public void setGuid(String guid) {
		getFileBody().guid = guid;
	}
	
	public void setCompressType(String compressType) {
		getFileBody().compressType = compressType;
	}
	
	public void setFileType(String fileType) {
		getFileBody().fileType = fileType;
	}
	
	public void setModuleCode(String moduleCode) {
		getFileBody().moduleCode = moduleCode;
	}
	
	public void setFileSize(String fileSize) {
		getFileBody().fileSize = fileSize;
	}
	
	public void setFileSecurityLevel(String fileSecurityLevel) {
		getFileBody().fileSecurityLevel = fileSecurityLevel;
	}
	
	public void setDataPacketCount(String dataPacketCount) {
		getFileBody().dataPacketCount = dataPacketCount;
	}
	
	public void setDataPacketCurrent(String dataPacketCurrent) {
		getFileBody().dataPacketCurrent = dataPacketCurrent;
	}
	
	public void setContent(String content) {
		getFileBody().content = content;
	}
}
