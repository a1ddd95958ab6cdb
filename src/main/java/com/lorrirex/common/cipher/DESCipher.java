/*
 * DES cipher that passes its key and Base64 flag unchanged to BaseCipher.
 */
package com.lorrirex.common.cipher;

import com.lorrirex.common.enums.CipherType;

import java.io.UnsupportedEncodingException;

/**
 * DES加密
 *
 */
public class DESCipher extends BaseCipher {
	
	public DESCipher(String key, boolean isBase64) throws UnsupportedEncodingException {
		super(CipherType.DES, key, isBase64);
	}
}
