/*
 * Triple-DES cipher that passes its key and Base64 flag unchanged to BaseCipher.
 */
package com.lorrirex.common.cipher;

import com.lorrirex.common.enums.CipherType;

import java.io.UnsupportedEncodingException;

/**
 * DESede加密
 *
 */
public class DESedeCipher extends BaseCipher {
	
	public DESedeCipher(String key, boolean isBase64) throws UnsupportedEncodingException {
		super(CipherType.DESede, key, isBase64);
	}
}
