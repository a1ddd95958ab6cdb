/*
 * Checks MobileUtil's phone helpers against Robolectric's telephony, SMS and activity shadows. The
 * tests cover building a device id from device identifiers, sending a text through SmsManager, the
 * intents started for SMS, dialling and calling, and recognising mobile numbers. Each test sets
 * the shadow state it needs, calls the helper, and reads back what the helper left in the shadows.
 */
package com.lorrirex.common.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lorrirex.common.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MobileUtilTest extends AppTestCase {

    @Test
    public void deviceIdIsMadeFromAndroidIdImeiAndSimSerial() {
        // The shadow lets the test set the IMEI and SIM serial that the helper reads.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("356938035643809");
        phone.setSimSerialNumber("89860012345678901234");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = MobileUtil.getDeviceId(app);
        // A round trip through UUID.fromString shows the id is in canonical UUID text form.
        assertEquals(id, UUID.fromString(id).toString());
        // The same inputs give the same id on a second call.
        assertEquals(id, MobileUtil.getDeviceId(app));

        // The ANDROID_ID makes the high half, the IMEI and the SIM serial the low half.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String otherAndroidId = MobileUtil.getDeviceId(app);
        // Characters 0 to 17 are the first three UUID groups, the high 64 bits, and from 18 on
        // come the dash and the last two groups, the low 64 bits. Changing ANDROID_ID changes only
        // the first part.
        assertNotEquals(id.substring(0, 18), otherAndroidId.substring(0, 18));
        assertEquals(id.substring(18), otherAndroidId.substring(18));

        // Changing only the IMEI changes the low half and keeps the high half taken from
        // ANDROID_ID.
        phone.setDeviceId("356938035643817");
        String otherImei = MobileUtil.getDeviceId(app);
        assertEquals(otherAndroidId.substring(0, 18), otherImei.substring(0, 18));
        assertNotEquals(otherAndroidId.substring(18), otherImei.substring(18));
    }

    @Test
    public void sendSmsHandsTheTextToSmsManager() {
        // An empty text is refused and nothing reaches SmsManager.
        assertFalse(MobileUtil.sendSMS("13800138000", ""));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        assertTrue(MobileUtil.sendSMS("13800138000", "hello"));
        assertEquals("13800138000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void smsDialAndCallStartTheirIntents() {
        // These helpers start activities, so they need an Activity; its shadow records the started
        // intents in order.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ShadowActivity shadow = shadowOf(activity);

        // Opens the messaging app with the number in an smsto: URI and the text as sms_body,
        // without sending it.
        MobileUtil.sendSMS(activity, "13800138000", "hello");
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("smsto:13800138000"), sms.getData());
        assertEquals("hello", sms.getStringExtra("sms_body"));

        // With no number given, the call button action is started.
        MobileUtil.dial(activity);
        assertEquals(Intent.ACTION_CALL_BUTTON, shadow.getNextStartedActivity().getAction());
        MobileUtil.dial(activity, "13800138000");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13800138000"), dial.getData());
        // call uses ACTION_CALL, while dial only fills in the number with ACTION_DIAL.
        MobileUtil.call(activity, "13800138000");
        assertEquals(Intent.ACTION_CALL, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void isMobile() {
        // Eleven digits starting with 1 pass, with or without a +86 or (86) prefix.
        assertTrue(MobileUtil.isMobile("13800138000"));
        assertTrue(MobileUtil.isMobile("+8613800138000"));
        assertTrue(MobileUtil.isMobile("(86)15912345678"));
        // Too few digits.
        assertFalse(MobileUtil.isMobile("12345"));
        // The right length, but 12 is not an accepted prefix.
        assertFalse(MobileUtil.isMobile("12800138000"));
        // The 16, 17 and 19 prefixes are accepted.
        assertTrue(MobileUtil.isMobile("16612345678"));
        assertTrue(MobileUtil.isMobile("17712345678"));
        assertTrue(MobileUtil.isMobile("19912345678"));
        // A non-digit inside the number makes it fail.
        assertFalse(MobileUtil.isMobile("1|812345678"));
    }
}
