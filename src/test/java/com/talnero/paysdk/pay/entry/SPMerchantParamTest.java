/*
 * Checks the validation in SPMerchantParam's builder and its round trips through a Bundle and a
 * JSON string. With build type Test, a bad field throws IllegalArgumentException. With Prod, the
 * message only goes to a toast and build still returns a param. The build type is set through
 * static SPConfigManager calls, so tearDown sets it back to Prod after every test.
 */
package com.talnero.paysdk.pay.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.talnero.paysdk.base.config.SPBuildType;
import com.talnero.paysdk.base.config.SPConfigManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SPMerchantParamTest {
    @Before
    public void setUp() {
        SPPayService.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        SPConfigManager.setBuildType(SPBuildType.Prod);
    }

    /**
     * Every field is set here, and each case changes one field to reach one check.
     */
    private SPMerchantParam.Builder complete() {
        return new SPMerchantParam.Builder().setMerchantId("m1").setOrderId("o1").setAmount("10.5")
                .setCurrency("INR").setSubject("").setCustId("c1").setToken("t1").setCountryCode("IN");
    }

    @Test
    public void invalidParamThrowsOutsideProdAndToastsInProd() {
        SPConfigManager.setBuildType(SPBuildType.Test);
        try {
            // An empty orderId must throw with exactly this message.
            complete().setOrderId("").build();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("orderId is not present or empty", e.getMessage());
        }
        try {
            // An amount with three decimals must also throw; only the exception type is checked.
            complete().setAmount("1.234").build();
            fail();
        } catch (IllegalArgumentException expected) {
        }

        SPConfigManager.setBuildType(SPBuildType.Prod);
        // In Prod the empty token is kept in the built param, and its message goes to a toast
        // instead of an exception.
        SPMerchantParam param = complete().setToken("").build();
        assertEquals("token is not present", ShadowToast.getTextOfLatestToast());
        assertEquals("", param.getToken());
        Bundle bundle = new Bundle();
        // A duration of "soon" is read back from the Bundle as a timeout of 0, not as an error.
        SPMerchantParam.writeToBundle(complete().addParams(Collections.singletonMap(
                SPMerchantParam.KEY_PAY_VALID_DURATION, "soon")).build(), bundle);
        assertEquals(0, SPMerchantParam.readFromBundle(bundle).getTimeoutInSeconds());
        // An empty JSON object gives null, not an exception.
        assertNull(SPMerchantParam.createFromJsonString("{}"));
    }

    @Test
    public void bundleAndJsonRoundTrip() {
        SPMerchantParam param = complete().setTimeoutInSeconds(30).setExtra("x").build();
        Bundle bundle = new Bundle();
        SPMerchantParam.writeToBundle(param, bundle);
        assertEquals(param.getParaMap(), SPMerchantParam.readFromBundle(bundle).getParaMap());
        SPMerchantParam fromJson = SPMerchantParam.createFromJsonString(param.toJsonString());
        assertEquals(param.getParaMap(), fromJson.getParaMap());
        assertEquals(30, fromJson.getTimeoutInSeconds());
        // The id joins merchantId and orderId with an underscore: "m1" + "_" + "o1".
        assertEquals("m1_o1", fromJson.getId());
    }
}
