/*
 * Maps the three file security levels to byte codes 0 to 2 and back.
 */
package com.lorrirex.common.enums;

/**
 * 文件安全等级
 */
public enum FileSecurityLevel {
    Lowest((byte) 0),
    Normal((byte) 1),
    Highest((byte) 2);
    
    private byte mValue;
    
    FileSecurityLevel(byte value) {
        mValue = value;
    }
    
    public byte value() {
        return mValue;
    }

    public static FileSecurityLevel valueOf(byte value) {
        switch (value) {
            case 0x00: return Lowest;
            case 0x01: return Normal;
            case 0x02: return Highest;
            // Any byte outside 0 to 2 maps to Lowest, the same result as 0.
            default: return Lowest;
        }
    }
}
