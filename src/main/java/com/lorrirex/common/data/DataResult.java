/*
 * Holds one response from the data protocol platform: protocol version, cipher type, the result
 * payload, and two tiers of error code and message, one for the transport and one for the
 * business. It is a plain bean filled through its setters. toString serializes the whole object
 * through the shared Jackson mapper from JsonUtil, so every getter here shapes that JSON text.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

import java.io.Serializable;

/**
 * 包含数据协议平台通讯协议的响应数据
 */
public class DataResult implements Serializable {
	private static final long serialVersionUID = -3174078021348223150L;
	private static final String TAG = "DataResult";
	private String protocolVesion;
	/**
	 * Null until setCipherType is called; nothing in this class sets a default.
	 */
	private CipherType cipherType;
	/**
	 * 结果数据
	 */
	private String result = "";
	/**
	 * 返回结果的错误码
	 */
	private String errorCode;
	/**
	 * 返回结果的错误信息
	 */
	private String errorMessage;
	/**
	 * 返回结果业务的错误码
	 */
	private String businessErrorCode;
	/**
	 * 返回结果业务的错误信息
	 */
	private String businessErrorMessage;
	
	public String getProtocolVesion() {
		return protocolVesion;
	}

	public CipherType getCipherType() {
		return cipherType;
	}

	public String getResult() {
		return result;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getBusinessErrorCode() {
		return businessErrorCode;
	}

	public String getBusinessErrorMessage() {
		return businessErrorMessage;
	}

	public void setProtocolVesion(String protocolVesion) {
		this.protocolVesion = protocolVesion;
	}

	public void setCipherType(CipherType cipherType) {
		this.cipherType = cipherType;
	}
	
	/**
	 * The result starts as an empty string, but passing null here replaces it, so getResult can
	 * return null.
	 */
	public void setResult(String result) {
		this.result = result;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setBusinessErrorCode(String businessErrorCode) {
		this.businessErrorCode = businessErrorCode;
	}

	public void setBusinessErrorMessage(String businessErrorMessage) {
		this.businessErrorMessage = businessErrorMessage;
	}

	@Override
	public String toString() {
		// If serialization fails, the exception is logged under TAG and an empty string is
		// returned, so toString never returns null.
		String jsonStr = null;
		try {
			jsonStr = JsonUtil.getJsonObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			Logger.e(TAG, "", e);
			jsonStr = "";
		}
		return jsonStr;
	}
}
