/*
 * Cipher of type None, built with no key.
 */
package com.lorrirex.common.cipher;

import com.lorrirex.common.enums.CipherType;

/**
 * 不加密
 *
 */
public class NoneCipher extends BaseCipher {
	
	public NoneCipher() {
		super(CipherType.None);
	}
}
