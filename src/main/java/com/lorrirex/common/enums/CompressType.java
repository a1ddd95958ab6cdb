/*
 * Maps compression types to protocol byte codes and names; only Zip is defined beyond None.
 */
package com.lorrirex.common.enums;

/**
 * 压缩类型
 */
public enum CompressType {
    None((byte) 0x00, ""),
    Zip((byte) 0x01, "Zip");

    private byte mValue;
    private String mName;

    CompressType(byte value, String name) {
        mValue = value;
        mName = name;
    }

    public byte value() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

    public static CompressType valueOf(byte value) {
        switch (value) {
            case 0x00:
                return None;
            case 0x01:
                return Zip;
            default:
                // Every byte other than 0x01 yields None, including unknown codes.
                return None;
        }
    }
}
