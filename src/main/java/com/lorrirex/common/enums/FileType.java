/*
 * Enumerates the known audio and image formats, each with an integer code and a dot-prefixed
 * extension, and looks a format up by either one. Audio formats use codes 0x01 to 0x04 and images
 * 0x65 to 0x68. Both lookups fall back to Unknown rather than throwing or returning null, so
 * callers always get a value.
 */
package com.lorrirex.common.enums;

public enum FileType {
    /**
     * 未知文件
     */
    Unknown(0x00, ""),
    /**
     * AAC/M4A录音文件
     */
    AAC_M4A(0x01, ".m4a"),
    /**
     * AMR录音文件
     */
    AMR(0x02, ".amr"),
    /**
     * MP3录音文件
     */
    MP3(0x03, ".mp3"),
    /**
     * iLBC语音编码格式
     */
    iLBC(0x04, ".ilbc"),
    /**
     * JPG图像文件
     */
    JPG(0x65, ".jpg"),
    /**
     * PNG图像文件
     */
    PNG(0x66, ".png"),
    /**
     * GIF图像文件
     */
    GIF(0x67, ".gif"),
    /**
     * BMP图像文件
     */
    BMP(0x68, ".bmp");

    private int mValue;
    private String mExtension;

    FileType(int value, String extension) {
        mValue = value;
        mExtension = extension;
    }

    public int value() {
        return mValue;
    }

    public String extension() {
        return mExtension;
    }

    /**
     * Examples: valueOf(0x66) returns PNG and valueOf(0x05) returns Unknown; code 0 also lands in
     * the default.
     */
    public static FileType valueOf(int value) {
        switch (value) {
            case 0x01: return AAC_M4A;
            case 0x02: return AMR;
            case 0x03: return MP3;
            case 0x04: return iLBC;
            case 0x65: return JPG;
            case 0x66: return PNG;
            case 0x67: return GIF;
            case 0x68: return BMP;
            default: return Unknown;
        }
    }

    /**
     * Comparison ignores case but includes the dot. ".JPG" gives JPG, while "jpg" without the dot
     * gives Unknown. Null and "" give Unknown as well, because Unknown's empty extension is never
     * tested.
     */
    public static FileType extensionOf(String extension) {
        // The extensions are all distinct, so the order of these checks does not change the
        // result.
        if (AAC_M4A.extension().equalsIgnoreCase(extension)) {
            return AAC_M4A;
        } else if (AMR.extension().equalsIgnoreCase(extension)) {
            return AMR;
        } else if (MP3.extension().equalsIgnoreCase(extension)) {
            return MP3;
        } else if (iLBC.extension().equalsIgnoreCase(extension)) {
            return iLBC;
        } else if (JPG.extension().equalsIgnoreCase(extension)) {
            return JPG;
        } else if (PNG.extension().equalsIgnoreCase(extension)) {
            return PNG;
        } else if (GIF.extension().equalsIgnoreCase(extension)) {
            return GIF;
        } else if (BMP.extension().equalsIgnoreCase(extension)) {
            return BMP;
        } else {
            return Unknown;
        }
    }
}
