/*
 * Builds the request parameter for the platform's RouterData call. The constructor swaps the base
 * body for a RouterBody that carries a function code and a parameter map, and presets the
 * language. setFounctionCode and setParams then reach that body by casting getBodyData() to
 * RouterBody. Replacing the body through setBodyData with another type makes those casts throw
 * ClassCastException. toString wraps the base class's string form in a hand-built envelope.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 数据协议平台RouterData的参数
 */
public class RouterDataParam extends DataParam {
	private static final long  serialVersionUID = 7082317902112983260L;
	/**
	 * 语言版本
	 */
	private String lan; 
	/**
	 * 业务服务器标识
	 */
	private String serverCode;
	
	/**
	 * 服务器数据类
	 */
	class RouterBody extends DataParam.BodyData {
		private static final long serialVersionUID = -4158192650932860360L;
		/**
		 * 功能号
		 */
		String functionCode;
		/**
		 * 参数体
		 */
		Map<String, Object> parameters = new HashMap<String, Object>();
		
		/**
		 * Serialized under the lowercase key "functioncode"; parameters keep the key derived from
		 * getParameters.
		 */
		@JsonProperty("functioncode")
		public String getFunctionCode() {
			return functionCode;
		}
		
		public void setFunctionCode(String functionCode) {
			this.functionCode = functionCode;
		}

		public Map<String, Object> getParameters() {
			return parameters;
		}
		
		/**
		 * Replaces the whole map; passing null makes getParameters return null.
		 */
		public void setParams(Map<String, Object> parameters) {
			this.parameters = parameters;
		}
	}
	
	public RouterDataParam() {
		super();
		// 默认使用RouterBody代替基类的BodyData
		setBodyData(new RouterBody());

		// Captured once at construction from the default locale's language code, for example "zh";
		// later locale changes are not picked up.
		lan = Locale.getDefault().getLanguage();
	}
	
	public String getLan() {
		return lan;
	}
	
	public void setLan(String lan) {
		this.lan = lan;
	}

	@JsonProperty("servercode")
	public String getServerCode() {
		return serverCode;
	}
	
	public void setServerCode(String serverCode) {
		this.serverCode = serverCode;
	}
	
	public void setFounctionCode(String founctionCode) {
		RouterBody body = (RouterBody) getBodyData();
		body.setFunctionCode(founctionCode);
	}
	
	@Override
	public void setParams(Map<String, Object> params) {
		RouterBody body = (RouterBody) getBodyData();
		body.setParams(params);
	}
	
	@Override
	public String toString() {
		// getCipherType() must be non-null here or value() throws NullPointerException. For
		// example, version "1.0" with AES yields
		// {"protocolvesion":"1.0","encrytype":"3","data":...}, because the byte 0x03 is appended
		// as the number 3.
		StringBuffer sb = new StringBuffer("{");
		sb.append("\"protocolvesion\":\"").append(getProtocolVesion()).append("\",");
		sb.append("\"encrytype\":\"").append(getCipherType().value()).append("\",");
		sb.append("\"data\":").append(super.toString());
		sb.append("}");
		
		return sb.toString();
	}
}
