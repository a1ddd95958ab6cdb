/*
 * Base request payload that callers subclass to add their own body. The constructor copies user id
 * and device token from DataManager and takes the current DataManager.CIPHER_TYPE, with protocol
 * version 1.0 and isdefault "0". protocolVesion and cipherType are left out of the JSON;
 * DataBuilder writes them into the envelope instead. DataBuilder also fills bodyString with the
 * encrypted body, and the naming strategy decides whether bodyString or bodyData is written as
 * body.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

import java.io.Serializable;
import java.util.Map;

/**
 * 数据基类，所有接口的data参数需继承此类，并增加body的属性及方法
 * 
 *
 */
public class DataParam implements Serializable {
	
	private static final long serialVersionUID = -506618299570996348L;
	private static final String TAG = "DataParam";
	
	@JsonIgnore
	private String protocolVesion;
	@JsonIgnore
	private CipherType cipherType;
	private String userId;
	private String deviceToken;
	private String isDefault;
	private String bodyString;
	private BodyData bodyData;
	
	/**
	 * Session values are read once here, so a DataParam made before DataManager's user id or token
	 * changes keeps the old values.
	 */
	public DataParam(){
		bodyString = "";
		DataManager dataManager = DataManager.getInstance();
		this.protocolVesion = "1.0";
		this.cipherType = DataManager.CIPHER_TYPE;
		this.userId = dataManager.getUserId();
		this.deviceToken = dataManager.getDeviceToken();
		this.isDefault = "0";
	}
	
	public String getProtocolVesion() {
		return protocolVesion;
	}
	public void setProtocolVesion(String protocolVesion) {
		this.protocolVesion = protocolVesion;
	}
	public CipherType getCipherType() {
		return cipherType;
	}
	public void setCipherType(CipherType cipherType) {
		this.cipherType = cipherType;
	}
	@JsonProperty("user")
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	@JsonProperty("devicetoken")
	public String getDeviceToken() {
		return deviceToken;
	}
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	/**
	 * Returns "1" or "0" as text, the form DataBuilder and DataParser compare against.
	 */
	@JsonProperty("isdefault")
	protected String isDefault() {
		return isDefault;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault ? "1" : "0";
	}
	
	public String getBodyString() {
		return bodyString;
	}
	protected void setBodyString(String bodyString) {
		this.bodyString = bodyString;
	}
	public BodyData getBodyData() {
		return bodyData;
	}
	protected void setBodyData(BodyData bodyData) {
		this.bodyData = bodyData;
	}
	
	
	
	/**
	 * 给整个body添加参数时调用
	 * @param params
	 */
	public void setParams(Map<String, Object> params){
		
	}
	
	@Override
	public String toString() {
		try {
			// Produces JSON from JsonUtil's mapper; on failure it logs and falls back to Object's
			// identity string.
			return JsonUtil.getJsonObjectMapper().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			Logger.e(TAG, e);
			return super.toString();
		}
	}
	
	/**
	 * 请求body类
	 */
	protected class BodyData implements Serializable{
		private static final long serialVersionUID = 7035470166922797899L;
	}
}
