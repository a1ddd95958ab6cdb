/*
 * Maps encryption types to protocol byte codes and to algorithm names for Java's crypto API; None
 * carries an empty name.
 */
package com.lorrirex.common.enums;

/**
 * 加密类型，除了None，其它枚举名称直接取Java支持的密码算法名称
 */
public enum CipherType {
    None((byte) 0x00, ""),
    DES((byte) 0x01, "DES"),
    AES((byte) 0x03, "AES"),
    DESede((byte) 0x05, "DESede");

    private byte mValue;
    private String mName;

    CipherType(byte value, String name) {
        mValue = value;
        mName = name;
    }

    public byte value() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

    /**
     * Resolves a protocol byte back to its type; the codes are not contiguous (0, 1, 3, 5).
     */
    public static CipherType valueOf(byte value) {
        switch (value) {
            case 0x00:
                return None;
            case 0x01:
                return DES;
            case 0x03:
                return AES;
            case 0x05:
                return DESede;
            default:
                // Unlisted codes such as 0x02 or 0x04 resolve to None, the same as 0x00.
                return None;
        }
    }
}
