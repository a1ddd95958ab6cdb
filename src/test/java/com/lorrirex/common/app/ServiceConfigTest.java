/*
 * Checks that ServiceConfig values persist beyond its singleton. After the singleton field is
 * reset, getInstance builds a new object that must read back every value set. After clear and
 * another reset, a fresh instance must see defaults.
 */
package com.lorrirex.common.app;

import com.lorrirex.common.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ServiceConfigTest extends AppTestCase {

    @Test
    public void settingsSurviveIntoANewInstanceAndClearRemovesThem() throws Exception {
        ServiceConfig config = ServiceConfig.getInstance(app);
        config.setUserId("user-1");
        config.setDynamicKey("key");
        config.setRouterIP("127.0.0.1");
        config.setRouterPort(8080);
        config.setKeepGcmService(true);

        // Dropping the singleton forces the next getInstance to build a new object instead of
        // returning the one that was just written.
        resetSingleton(ServiceConfig.class.getName());
        config = ServiceConfig.getInstance(app);
        assertEquals("user-1", config.getUserId());
        assertEquals("key", config.getDynamicKey());
        assertEquals("127.0.0.1", config.getRouterIP());
        assertEquals(8080, config.getRouterPort());
        assertTrue(config.isKeepGcmService());

        config.clear();
        // Resetting again after clear shows that clear removed the stored values, not only the
        // in-memory ones: userId and routerIP become null, the port 0 and the keep flag false.
        resetSingleton(ServiceConfig.class.getName());
        config = ServiceConfig.getInstance(app);
        assertNull(config.getUserId());
        assertNull(config.getRouterIP());
        assertEquals(0, config.getRouterPort());
        assertFalse(config.isKeepGcmService());
    }
}
