/*
 * Round-trips a JSON string with non-ASCII text through the DES, AES and DESede ciphers. Each
 * cipher is built once from a KeyGeneratorUtil Base64 key and once from a plain key of the length
 * its algorithm needs. cipher() maps a CipherType to its implementation. The tests also check that
 * NoneCipher passes text through, that a wrong or short key fails, and that generated keys have
 * the expected sizes.
 */
package com.lorrirex.common.cipher;

import android.util.Base64;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.enums.CipherType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

public class CipherTest extends AppTestCase {

    /**
     * Non-ASCII characters make the round trip cover multi-byte text.
     */
    private static final String TEXT = "{\"user\":\"用户\",\"n\":1}";

    private static BaseCipher cipher(CipherType type, String key, boolean isBase64) throws Exception {
        // Any type other than DES and AES, None included, gets a DESedeCipher.
        switch (type) {
            case DES: return new DESCipher(key, isBase64);
            case AES: return new AESCipher(key, isBase64);
            default: return new DESedeCipher(key, isBase64);
        }
    }

    @Test
    public void encryptThenDecryptWithGeneratedAndPlainKeys() throws Exception {
        // Matched to types by index: 8 bytes for DES, 16 for AES, 24 for DESede.
        String[] plainKeys = {"8bytekey", "sixteen byte key", "twenty-four byte key 24b"};
        CipherType[] types = {CipherType.DES, CipherType.AES, CipherType.DESede};
        for (int i = 0; i < types.length; i++) {
            BaseCipher generated = cipher(types[i], KeyGeneratorUtil.generateBase64Key(types[i]), true);
            String encrypted = generated.encrypt(TEXT);
            assertNotEquals(TEXT, encrypted);
            assertEquals(TEXT, generated.decrypt(encrypted));

            BaseCipher plain = cipher(types[i], plainKeys[i], false);
            assertEquals(TEXT, plain.decrypt(plain.encrypt(TEXT)));
        }
        BaseCipher none = new NoneCipher();
        assertEquals(TEXT, none.encrypt(TEXT));
        assertEquals(TEXT, none.decrypt(TEXT));
    }

    @Test
    public void wrongKeyDoesNotGiveTheTextBack() throws Exception {
        String encrypted = new AESCipher("sixteen byte key", false).encrypt(TEXT);
        // A wrong key passes the test whether it throws BadPaddingException or yields different
        // text.
        try {
            assertNotEquals(TEXT, new AESCipher("another 16 b key", false).decrypt(encrypted));
        } catch (javax.crypto.BadPaddingException expected) {
            // a wrong key most often fails the padding check
        }
        try {
            // Five bytes is not a valid AES key length, so encrypt must throw InvalidKeyException.
            new AESCipher("short", false).encrypt(TEXT);
            fail();
        } catch (java.security.InvalidKeyException expected) {
        }
    }

    @Test
    public void keyGeneratorWithASize() {
        // 256 bits decode to 32 bytes. A 168-bit DESede key encodes as 24 bytes, one parity bit
        // per byte. The AES default is 16 bytes.
        assertEquals(32, Base64.decode(KeyGeneratorUtil.generateBase64Key(CipherType.AES, 256), Base64.DEFAULT).length);
        assertEquals(24, KeyGeneratorUtil.generateKey(CipherType.DESede, 168).getEncoded().length);
        assertEquals(16, KeyGeneratorUtil.generateKey(CipherType.AES).getEncoded().length);
        // CipherType.None yields an empty string instead of a key.
        assertEquals("", KeyGeneratorUtil.generateBase64Key(CipherType.None));
    }
}
