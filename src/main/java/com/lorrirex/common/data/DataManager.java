/*
 * Process-wide singleton holding one DataBuilder and one DataParser, plus session values (dynamic
 * key, device token, user id) that new DataParam objects copy in their constructor. Each call
 * builds a new cipher from a CipherType and either the fixed default key or the current dynamic
 * key, so a changed dynamic key applies to the next cipher created. CIPHER_TYPE is a mutable
 * static that DataParam takes as its default type and that the no-argument cipher getters use.
 */
package com.lorrirex.common.data;

import com.lorrirex.common.cipher.AESCipher;
import com.lorrirex.common.cipher.BaseCipher;
import com.lorrirex.common.cipher.DESCipher;
import com.lorrirex.common.cipher.DESedeCipher;
import com.lorrirex.common.cipher.NoneCipher;
import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

/**
 * 数据管理器，单例
 *
 */
public class DataManager {
	private static final String TAG = "Datamanager";
	public static CipherType CIPHER_TYPE = CipherType.AES;
	public static final String CHARSET_NAME = "utf-8";
	private static final String DEFAULT_KEY = "YOUR_DEFAULT_KEY";
	
	private DataBuilder mDataBuilder;
	private DataParser mDataParser;
	private String dynamicKey;
	private String deviceToken;
	private String userId = "";
	
	private static volatile DataManager mInstance = null;
	
	private DataManager(){
		mDataBuilder = new DataBuilder();
		mDataParser = new DataParser();
	}
	
	/**
	 * Double-checked locking; the volatile field makes other threads see a fully constructed
	 * instance.
	 */
	public static DataManager getInstance(){
		if(mInstance == null){
			synchronized (DataManager.class) {
				if(mInstance == null){
					mInstance = new DataManager();
				}
			}
		}
		return mInstance;
	}
	
	public DataBuilder getDataBuilder(){
		return mDataBuilder;
	}
	
	public DataParser getDataParser(){
		return mDataParser;
	}
	
	public String getDynamicKey() {
		return dynamicKey;
	}

	public void setDynamicKey(String dynamicKey) {
		this.dynamicKey = dynamicKey;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		// null becomes "", so getUserId never returns null.
		this.userId = userId == null ? "" : userId;
	}

	public BaseCipher getDynamicCipher(){
		return getCipher(CIPHER_TYPE, dynamicKey);
	}
	
	public BaseCipher getDynamicCipher(CipherType cipherType){
		return getCipher(cipherType, dynamicKey);
	}
	
	public BaseCipher getDefaultCipher(CipherType cipherType){
		return getCipher(cipherType, DEFAULT_KEY);
	}
	
	public BaseCipher getDefaultCipher(){
		return getCipher(CIPHER_TYPE, DEFAULT_KEY);
	}
	
	/**
	 * Keys are passed as plain text, not Base64. Any exception from a cipher constructor is logged
	 * and null is returned.
	 */
	private BaseCipher getCipher(CipherType cipherType, String key){
		try {
			switch (cipherType) {
			case None:
				return new NoneCipher();
			case DES:
				return new DESCipher(key, false);
			case AES:
				return new AESCipher(key, false);
			case DESede:
				return new DESedeCipher(key, false);
			default:
				return new NoneCipher();
			}
		} catch (Exception e) {
			Logger.e(TAG, "", e);
			return null;
		}
	}
}
