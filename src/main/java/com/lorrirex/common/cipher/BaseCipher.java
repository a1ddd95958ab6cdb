/*
 * Wraps a symmetric javax.crypto cipher whose algorithm name comes from a CipherType, turning
 * strings into Base64 ciphertext and back. A subclass picks one of three constructors: type only,
 * a string key turned into a SecretKeySpec, or a ready SecretKey. encrypt and decrypt each build a
 * new Cipher per call from the stored type and key, so no Cipher state is kept between calls. For
 * CipherType.None both return their input unchanged.
 */
package com.lorrirex.common.cipher;

import android.util.Base64;

import com.lorrirex.common.enums.CipherType;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密基类
 *
 */
public abstract class BaseCipher {
	
	public static final String CHARSET_NAME = "utf-8";
	private SecretKey secretKey = null;
	private CipherType cipherType;
	
	protected BaseCipher(CipherType cipherType) {
		this.cipherType = cipherType;
	}
	
	/**
	 * 
	 * @param cipherType 加密类型
	 * @param key 密钥
	 * @param isBase64 当前key是否为base64编码格式，是则先解码
	 */
	protected BaseCipher(CipherType cipherType, String key, boolean isBase64) throws UnsupportedEncodingException{
		this.cipherType = cipherType;
		byte[] bytes;
		
		// With None no key is built and secretKey stays null; encrypt and decrypt return before
		// using it for that type.
		if(cipherType != CipherType.None){
			if(isBase64){
				bytes = Base64.decode(key, Base64.DEFAULT);
			}else{
				bytes = key.getBytes(CHARSET_NAME);
			}
			
			// The same algorithm name serves as the key algorithm here and as the Cipher
			// transformation in encrypt and decrypt.
			secretKey = new SecretKeySpec(bytes, cipherType.getName());
		}
	}
	
	protected BaseCipher(CipherType cipherType, SecretKey key){
		this.cipherType = cipherType;
		this.secretKey = key;
	}
	
	/**
	 * 将原始字符串加密，并返回base64编码
	 */
	public String encrypt(String sourceStr) throws NoSuchAlgorithmException,
	NoSuchPaddingException, UnsupportedEncodingException,
	InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
		if(cipherType == CipherType.None){
			return sourceStr;
		}
		
		Cipher cipher = Cipher.getInstance(cipherType.getName());
		byte[] bytes = sourceStr.getBytes(CHARSET_NAME);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);// 设置为加密模式
		byte[] result = cipher.doFinal(bytes);
		return Base64.encodeToString(result, Base64.DEFAULT);
	}
	
	/**
	 * 将密文解密，并返回原文
	 */
	public String decrypt(String encryptedStr) throws NoSuchAlgorithmException,
	NoSuchPaddingException, InvalidKeyException,
	IllegalBlockSizeException, BadPaddingException,
	UnsupportedEncodingException{
		if(cipherType == CipherType.None){
			return encryptedStr;
		}
		
		Cipher cipher = Cipher.getInstance(cipherType.getName());
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		// Reverses encrypt step by step: Base64-decode, decrypt, then read the bytes as UTF-8.
		byte[] byteEncrypted = Base64.decode(encryptedStr, Base64.DEFAULT);
		byte[] decrypted = cipher.doFinal(byteEncrypted);
		return new String(decrypted, CHARSET_NAME);
	}
}
