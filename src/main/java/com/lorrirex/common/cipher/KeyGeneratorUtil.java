/*
 * Creates random secret keys through KeyGenerator for the algorithm named by a CipherType,
 * returned either as a SecretKey or as Base64 text that BaseCipher's Base64-key constructor can
 * decode. Each form has a variant with an explicit key size; without it the provider's default
 * size applies. An unknown algorithm is logged and yields an empty string or null rather than an
 * exception.
 */
package com.lorrirex.common.cipher;

import android.util.Base64;

import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.log.Logger;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * 生成密钥
 *
 */
public class KeyGeneratorUtil {
	private static final String TAG = "KeyGeneratorUtil";
	
	/**
	 * 随机生成密钥，并返回Base64编码结果
	 */
	public static String generateBase64Key(CipherType cipherType){
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(cipherType.getName());
			SecretKey secretKey = keyGenerator.generateKey();
			return Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG, "", e);
			return "";
		}
	}
	
	/**
	 * 随机生成密钥，并返回Base64编码结果
	 * @param keySize 密钥长度
	 */
	public static String generateBase64Key(CipherType cipherType, int keySize){
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(cipherType.getName());
			// A size the algorithm rejects throws InvalidParameterException, which is not caught
			// here and reaches the caller.
			keyGenerator.init(keySize);
			SecretKey secretKey = keyGenerator.generateKey();
			return Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG, "", e);
			return "";
		}
	}
	
	/**
	 * 生成密钥
	 */
	public static SecretKey generateKey(CipherType cipherType){
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(cipherType.getName());
			return keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG, "", e);
			// null here means no KeyGenerator exists for cipherType's name.
			return null;
		}
	}
	
	/**
	 * 生成密钥
	 * @param keySize 密钥长度
	 */
	public static SecretKey generateKey(CipherType cipherType, int keySize){
		try {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(cipherType.getName());
			keyGenerator.init(keySize);
			return keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException e) {
			Logger.e(TAG, "", e);
			return null;
		}
	}
}
