/*
 * Holds shared constants: preference keys, a success code and the two broadcast permissions that
 * BaseApplication chooses between by device type.
 */
package com.lorrirex.common.app;

public class Consts {
	
	/** Whether or not turn on debug */
	public static final boolean DEBUG = true;
	
    public static final String SUCCESS = "0000";
	public static final String KEY_CURRENT_USER_ID = "CURRENT_USER_ID";
	public static final String KEY_CURRENT_USER_TEXT = "CURRENT_USER_TEXT";
	
	public static final String KEY_NEW_INTENT_NEED_RESET = "NEW_INTENT_NEED_RESET";
	
    /**
     * BaseApplication.onCreate picks this one for phones; every other device gets the pad
     * permission.
     */
    public static final String PERMISSION_PHONE_BROADCAST = "com.lorrirex.permission.PHONE_BROADCAST";
    public static final String PERMISSION_PAD_BROADCAST = "com.lorrirex.permission.PAD_BROADCAST";
	
}
