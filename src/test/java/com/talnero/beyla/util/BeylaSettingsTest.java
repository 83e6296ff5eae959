/*
 * Checks that BeylaSettings reports 0 before any receive time is saved and afterwards returns
 * exactly the value passed to uploadReceiveTime, with ObjectStore given the application context
 * first.
 */
package com.talnero.beyla.util;

import static org.junit.Assert.assertEquals;

import com.talnero.common.lang.ObjectStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeylaSettingsTest {
    @Test
    public void keepsLastBroadcastTime() {
        ObjectStore.setContext(RuntimeEnvironment.getApplication());
        assertEquals(0L, BeylaSettings.getLastReceiveTime());
        BeylaSettings.uploadReceiveTime(1234L);
        assertEquals(1234L, BeylaSettings.getLastReceiveTime());
    }
}
