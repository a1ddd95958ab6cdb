/*
 * Static helpers for phone features. They build a device identifier from telephony and settings
 * values and send SMS either directly through SmsManager or by opening a messaging screen. They
 * also dial or call through intents and check mobile numbers against a pattern with an optional
 * +86 prefix.
 */
package com.lorrirex.common.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lorrirex.common.log.Logger;
import com.lorrirex.common.util.Util;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileUtil {

	private static final String TAG = "MobileUtil";
	
	//匹配手机号：可选前缀+86、86、(+86)或(86)，后接以1开头、第二位为3至9的11位数字
	public static final String MOBILE_REGEX = "^((\\+86)|(86)|\\(\\+86\\)|\\(86\\))?1[3-9][0-9]\\d{8}$";			
	
	/**
	 * 获取设备唯一标识，结合IMEI、SIM卡序列号和ANDROID_ID
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {
		
		// Each missing value becomes an empty string so hashCode can be called. The ANDROID_ID
		// hash fills the UUID's high 64 bits. The IMEI hash is shifted into the upper half of the
		// low 64 bits and the SIM serial hash fills the lower half. The mask 0xffffffffL is needed
		// because a negative int widens with 32 leading one bits that would overwrite the IMEI
		// part.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String imei = tm.getDeviceId();
		if(imei == null) {
			imei = "";
		}
		
		String simSerialNumber = tm.getSimSerialNumber();
		if(simSerialNumber == null) {
			simSerialNumber = "";
		}
		
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId == null) {
			androidId = "";
		}
		
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)imei.hashCode() << 32) | (simSerialNumber.hashCode() & 0xffffffffL));		
		return deviceUuid.toString();
	}
	
	/**
	 * 发送短信
	 * @param tel
	 * @param msg
	 */
	public static boolean sendSMS(String tel, String msg) {
		
		// A null or empty text returns false without sending; SmsManager's
		// IllegalArgumentException, for example on an empty number, is logged and also reported as
		// false.
		if(Util.isNullOrEmpty(msg)) {
			Logger.w(TAG, "'msg' is null or empty.");
			return false;
		}
		
		try {
			SmsManager smsManager = SmsManager.getDefault();
			smsManager.sendTextMessage(tel, null, msg, null, null);
			return true;
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "", e);
			return false;
		}		
	}
	
	/**
	 * 发送短信
	 * @param tel
	 * @param msg
	 */	
	public static void sendSMS(Context context, String tel, String msg) {
		
		// Only opens a messaging screen with number and text filled in; the user sends it.
		Uri smsToUri = Uri.parse("smsto:" + tel);
		Intent intent = new Intent(Intent.ACTION_VIEW, smsToUri);
		intent.putExtra("sms_body", msg);
		intent.putExtra("address", tel);
		context.startActivity(intent);
	}
	

	/**
	 * 拨打电话
	 */
	public static void dial(Context context) {
		
		// Opens the dialer with no number entered.
		Intent callIntent = new Intent(Intent.ACTION_CALL_BUTTON);
		context.startActivity(callIntent);
	}
	
	/**
	 * 拨打电话
	 * @param tel 要拨打的电话号码
	 */
	public static void dial(Context context, String tel) {
		
		// ACTION_DIAL shows the number without placing the call, unlike call below.
		Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		context.startActivity(callIntent);
	}
	
	/**
	 * 打电话(需要权限：android.permission.CALL_PHONE)
	 * @param tel 要拨打的电话号码
	 */
	public static void call(Context context, String tel) {
		
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
		context.startActivity(callIntent);
	}
	
	/**
	 * 验证手机号码是否有效
	 * @param mobile
	 * @return
	 */
	public static boolean isMobile(String mobile) {
		 
		// matches requires the whole string to fit: +8613812345678 passes (prefix +86, then 11
		// digits starting with 13), while 12812345678 fails on its second digit.
		Pattern p = Pattern.compile(MOBILE_REGEX); 
		Matcher m = p.matcher(mobile); 
	    return m.matches(); 
	}	
}
