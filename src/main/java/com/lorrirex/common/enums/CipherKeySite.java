/*
 * Lists the supported key lengths in bits and converts between them and plain ints.
 */
package com.lorrirex.common.enums;

/**
 * 密钥的长度
 */
public enum CipherKeySite {
    KEYSITE56(56),
    KEYSITE128(128),
    KEYSITE192(192),
    KEYSITE256(256);

    private int mValue;

    CipherKeySite(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Overloads the enum's built-in valueOf(String) with an int lookup.
     */
    public static CipherKeySite valueOf(int value) {
        switch (value) {
            case 56:
                return KEYSITE56;
            case 128:
                return KEYSITE128;
            case 192:
                return KEYSITE192;
            case 256:
                return KEYSITE256;
            default:
                // Unmatched sizes fall back to 128, so valueOf(64) returns KEYSITE128.
                return KEYSITE128;
        }
    }
}
