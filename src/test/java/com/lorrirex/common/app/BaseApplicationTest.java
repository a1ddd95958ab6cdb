package com.lorrirex.common.app;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.data.DataManager;
import com.lorrirex.common.mobile.MobileUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class BaseApplicationTest extends AppTestCase {

    @Test
    public void onCreateSetsPermissionAndDeviceToken() {
        assertEquals(Consts.PERMISSION_PHONE_BROADCAST, app.getBroadcastPermission());
        String token = DataManager.getInstance().getDeviceToken();
        assertNotNull(token);
        assertEquals(MobileUtil.getDeviceId(app), token);
    }
}
