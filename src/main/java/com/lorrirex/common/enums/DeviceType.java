/*
 * Device kinds, each pairing a one-byte code with a display name that differs from the constant's
 * own name.
 */
package com.lorrirex.common.enums;

/**
 * 设备类型，名称用作日志目录的一部分
 */
public enum DeviceType {
    Android_Phone((byte) 0x01, "AndroidPhone"),
    Android_Pad((byte) 0x02, "AndroidPad");

    private byte mValue;
    private String mName;

    DeviceType(byte value, String name) {
        mValue = value;
        mName = name;
    }

    public byte value() {
        return mValue;
    }

    /**
     * Returns the stored name rather than name(); for example, Android_Phone gives "AndroidPhone".
     */
    public String getName() {
        return mName;
    }
}
