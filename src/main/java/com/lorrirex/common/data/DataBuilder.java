/*
 * Turns a DataParam into the single form parameter json sent in a request. build writes an
 * envelope map with the cipher type code, protocol version and data. For CipherType.None the
 * DataParam is nested as an object. Otherwise the body is encrypted with the dynamic or default
 * cipher, the DataParam is serialized with that string as body, and the whole text is encrypted
 * again with the default cipher. The envelope JSON is then URL-encoded; DataParser reverses these
 * steps.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.common.cipher.BaseCipher;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 数据构建
 *
 */
public class DataBuilder {
	private static final String TAG = "DataBuilder";
	
	public byte[] build(byte[] data){
		return data;
	}
	
	public List<NameValuePair> build(DataParam data){
		String strData = "";
		ObjectMapper mapper = JsonUtil.getJsonObjectMapper();
		try {
			boolean isDefault = "1".equals(data.isDefault());
			CipherType cipherType = data.getCipherType();
			Map<String, Object> builderMap = new HashMap<String, Object>();
			builderMap.put("encrytype", String.valueOf(data.getCipherType().value()));
			builderMap.put("protocolversion", data.getProtocolVesion());
			
			
			if(cipherType == CipherType.None){
				mapper.addMixInAnnotations(DataParam.class, BodyStringFilter.class);
				mapper.setPropertyNamingStrategy(new BodyPropertyNamingStrategy());
				builderMap.put("data", data);
			}else{
				String bodyStr = mapper.writeValueAsString(data.getBodyData());
				BaseCipher defaultCipher = DataManager.getInstance().getDefaultCipher(cipherType);
				// isdefault "1" makes the body use the default key as well, and the receiver reads
				// the same isdefault field to choose its cipher.
				BaseCipher dynamicCipher = isDefault ? defaultCipher : DataManager.getInstance().getDynamicCipher(cipherType);
				bodyStr = dynamicCipher.encrypt(bodyStr);
				data.setBodyString(bodyStr);
				
				mapper.addMixInAnnotations(DataParam.class, BodyDataFilter.class);
				mapper.setPropertyNamingStrategy(new BodyPropertyNamingStrategy());
				String dataStr = mapper.writeValueAsString(data);
				dataStr = defaultCipher.encrypt(dataStr);
				
				builderMap.put("data", dataStr);
			}
			
			strData = mapper.writeValueAsString(builderMap);
			strData = URLEncoder.encode(strData, DataManager.CHARSET_NAME);
		} catch (Exception e) {
			Logger.e(TAG, "", e);
		}
		
		NameValuePair pair = new BasicNameValuePair("json", strData);
		List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
		parameterList.add(pair);
		return parameterList;
	}
}
