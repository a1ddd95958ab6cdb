/*
 * Reads server responses. parseToDataResult URL-decodes the text and reads the envelope's
 * protocolversion and encrytype. Unencrypted data is read as nested JSON; otherwise data is
 * decrypted with the default cipher, and body with the default or the dynamic cipher, chosen by
 * isdefault. Each step fills a DataResult, and a failure sets error code "-1" with a message and
 * stores the decoded input as result instead of throwing. parseToString only URL-decodes and
 * decrypts with the default cipher of DataManager.CIPHER_TYPE.
 */
package com.lorrirex.common.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorrirex.common.cipher.BaseCipher;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 数据解析
 *
 */
public class DataParser {
	private static final String TAG = "DataParser";
	/**
	 * Taken from JsonUtil once per parser and used for every read and write in it.
	 */
	private ObjectMapper mapper = null;
	
	public DataParser(){
		mapper = JsonUtil.getJsonObjectMapper();
	}
	
	public byte[] parseToBuffer(byte[] data){
		return data;
	}
	
	public String parseToString(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException{
		// Unlike parseToDataResult, exceptions propagate here, and the cipher type is the global
		// one rather than one read from the input.
		String decodedString = URLDecoder.decode(data, DataManager.CHARSET_NAME);
		BaseCipher defaultCipher = DataManager.getInstance().getDefaultCipher();
		String decryptedString = defaultCipher.decrypt(decodedString);
		return decryptedString;
	}
	
	@SuppressWarnings("unchecked")
	public DataResult parseToDataResult(String data){
		DataResult result = new DataResult();
		String errorMessage = null;
		Map<String, Object> map = null;
		
		try {
			// From here on, data holds the decoded text, so error paths report decoded input; if
			// decoding itself fails, the raw text is reported.
			data = URLDecoder.decode(data, DataManager.CHARSET_NAME);
			map = mapper.readValue(data, Map.class);
			result.setProtocolVesion(map.get("protocolversion").toString());
			// encrytype arrives as a number string that is parsed to a byte and mapped through
			// CipherType.valueOf; a value outside byte range throws and takes the error path
			// below.
			result.setCipherType(CipherType.valueOf(Byte.parseByte(map.get("encrytype").toString())));
		} catch (Exception e) {
			Logger.e(TAG, "Failed to check data.", e);
			map = null;
			errorMessage = "Failed to check data: " + e.toString();
		}
		
		if(errorMessage != null){
			result.setErrorCode("-1");
			result.setErrorMessage(errorMessage);
			result.setResult(data);
			return result;
		}
		
		// errorCode and errorMessage come from the data object; businessErrorCode and
		// businessErrorMessage come from the body object inside it.
		if(!map.containsKey("data")){
			result.setErrorCode("-1");
			result.setErrorMessage("'data' does not exist.");
			result.setResult(data);
			return result;
		}
		Object dataObj = map.get("data");
		
		if(result.getCipherType() == CipherType.None){
			noEncryptParse(data, result, dataObj);
		}else{
			encryptParse(data, result, dataObj);
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void noEncryptParse(String urlDecodedData, DataResult result, Object dataObj){
		Map<String, Object> dataMap;
		if(!(dataObj instanceof Map)){
			result.setErrorCode("-1");
			result.setErrorMessage("'data' format is invalid.");
			result.setResult(urlDecodedData);
			return;
		}
		
		dataMap = (Map<String, Object>)dataObj;
		Object bodyObj = dataMap.get("body");
		// The keys at this level are error and errormassage, while inside body the key is
		// errormessage; a missing key gives "-1" or a fixed message.
		result.setErrorCode(dataMap.containsKey("error") ? dataMap.get("error").toString() : "-1");
		result.setErrorMessage(dataMap.containsKey("errormassage") ? dataMap.get("errormassage").toString() : "'errormassage' does not exist");
		
		if(bodyObj == null){
			result.setErrorCode("-1");
			result.setErrorMessage("'body' does not exist.");
			result.setResult(urlDecodedData);
			return;
		}
		
		Map<String, Object> bodyMap;
		// A body that is present but not a JSON object leaves only the data-level codes set and
		// result unset.
		if(bodyObj instanceof Map){
			bodyMap = (Map<String, Object>)bodyObj;
			result.setBusinessErrorCode(bodyMap.containsKey("error") ? bodyMap.get("error").toString() : "-1");
			result.setBusinessErrorMessage(bodyMap.containsKey("errormessage") ? bodyMap.get("errormessage").toString() : "'errormessage' does not exist");
			
			try {
				// result is written back as JSON text whatever its type; a missing result key
				// gives the text null.
				result.setResult(mapper.writeValueAsString(bodyMap.get("result")));
			} catch (JsonProcessingException e) {
				Logger.e(TAG, "Read 'result' failed.", e);
				result.setBusinessErrorCode("-1");
				result.setBusinessErrorMessage("Read 'result' failed: " + e.toString());
				result.setResult(urlDecodedData);
				return;
			}
			
		}
	}
	
	@SuppressWarnings("unchecked")
	private void encryptParse(String urlDecodedData, DataResult result, Object dataObj){
		CipherType cipherType = result.getCipherType();
		// data is decrypted with the default key for the type named in the envelope, not for
		// DataManager.CIPHER_TYPE.
		BaseCipher defaultCipher = DataManager.getInstance().getDefaultCipher(cipherType);
		String dataStr = dataObj.toString();
		Map<String, Object> dataMap = null;
		
		try {
			dataStr = defaultCipher.decrypt(dataStr);
		} catch (Exception e) {
			Logger.e(TAG, "Decrypt 'data' failed: " + dataStr, e);
			result.setErrorCode("-1");
			result.setErrorMessage("Decrypt 'data' failed: " + e.toString());
			result.setResult(urlDecodedData);
			return;
		}
		try {
			dataMap = mapper.readValue(dataStr, Map.class);
		} catch (Exception e) {
			Logger.e(TAG, "Read 'data' json failed: " + dataStr, e);
			result.setErrorCode("-1");
			result.setErrorMessage("Read 'data' json failed: " + e.toString());
			result.setResult(urlDecodedData);
			return;
		}
		
		Object bodyObj = dataMap.get("body");
		// A missing isdefault counts as default, and only the string "1" counts as default when
		// present, so a numeric 1 selects the dynamic cipher.
		boolean isDefault = dataMap.containsKey("isdefault") ? "1".equals(dataMap.get("isdefault")) : true;
		BaseCipher dynamicCipher = isDefault ? defaultCipher : DataManager.getInstance().getDynamicCipher(cipherType);
		
		// These data-level codes are replaced by "-1" if body is missing, cannot be decrypted or
		// is not valid JSON.
		result.setErrorCode(dataMap.containsKey("error") ? dataMap.get("error").toString() : "-1");
		result.setErrorMessage(dataMap.containsKey("errormassage") ? dataMap.get("errormassage").toString() : "'errormassage' does not exist");
		
		if(bodyObj == null){
			result.setErrorCode("-1");
			result.setErrorMessage("'body' does not exist.");
			result.setResult(urlDecodedData);
			return;
		}
		String bodyStr = bodyObj.toString();
		Map<String, Object> bodyMap = null;
		
		try {
			bodyStr = dynamicCipher.decrypt(bodyStr);
		} catch (Exception e) {
			Logger.e(TAG, "Decrypt 'body' failed: " + bodyStr, e);
			result.setErrorCode("-1");
			result.setErrorMessage("Decrypt 'body' failed: " + e.toString());
			result.setResult(urlDecodedData);
			return;
		}
		try {
			bodyMap = mapper.readValue(bodyStr, Map.class);
		} catch (Exception e) {
			Logger.e(TAG, "Read 'body' json failed: " + bodyStr, e);
			result.setErrorCode("-1");
			result.setErrorMessage("Read 'body' json failed: " + e.toString());
			result.setResult(urlDecodedData);
			return;
		}
		
		// Business codes come only from the decrypted body; if result cannot be re-serialized, the
		// business code is set to "-1" and the data-level code is left as it was.
		result.setBusinessErrorCode(bodyMap.containsKey("error") ? bodyMap.get("error").toString() : "-1");
		result.setBusinessErrorMessage(bodyMap.containsKey("errormessage") ? bodyMap.get("errormessage").toString() : "'errormessage' does not exist");
		try {
			result.setResult(mapper.writeValueAsString(bodyMap.get("result")));
		} catch (JsonProcessingException e) {
			Logger.e(TAG, "Read 'result' failed.", e);
			result.setBusinessErrorCode("-1");
			result.setBusinessErrorMessage("Read 'result' failed: " + e.toString());
			result.setResult(urlDecodedData);
		}
	}
}
