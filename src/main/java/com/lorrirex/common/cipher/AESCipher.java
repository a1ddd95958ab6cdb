/*
 * AES cipher that passes its key and Base64 flag unchanged to BaseCipher.
 */
package com.lorrirex.common.cipher;

import com.lorrirex.common.enums.CipherType;

import java.io.UnsupportedEncodingException;

/**
 * AES加密
 *
 */
public class AESCipher extends BaseCipher {
	
	public AESCipher(String key, boolean isBase64) throws UnsupportedEncodingException {
		super(CipherType.AES, key, isBase64);
	}
}
