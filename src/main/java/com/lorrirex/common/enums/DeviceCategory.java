/*
 * Maps terminal categories to protocol byte codes and back.
 */
package com.lorrirex.common.enums;

/**
 * 终端的类型
 */
public enum DeviceCategory {
    None((byte) -1),
    PC((byte) 0x01),
    Mobile((byte) 0x02),
    Web((byte) 0x04);

    private byte mValue;

    DeviceCategory(byte value) {
        mValue = value;
    }

    public byte value() {
        return mValue;
    }

    public static DeviceCategory valueOf(byte value) {
        switch (value) {
            case 0x01:
                return PC;
            case 0x02:
                return Mobile;
            case 0x04:
                return Web;
            default:
                // None's own code, -1, has no case and reaches this default, as do codes like
                // 0x03; all yield None.
                return None;
        }
    }
}
