/*
 * Checks BelratoConfigs.initConfigs and updateDynamicBaseConfigVar under Robolectric. Bundled
 * assets load when no downloaded copy exists, and a baseConfig.json in the app's files folder
 * overrides them. A file lacking a required key makes init fail and leaves it retryable. The
 * dynamic update rereads only the ad retry settings. Each test clears configInitCompleted so
 * initConfigs really reads again.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BelratoConfigsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BelratoConfigs.configInitCompleted = false;
    }

    /**
     * Writes into getFilesDir(), where the tests place the downloaded copy. try-with-resources
     * closes the writer before the config is read.
     */
    private void writeFile(String name, String text) throws IOException {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), name))) {
            writer.write(text);
        }
    }

    @Test
    public void loadsBundledAssets() {
        assertTrue(BelratoConfigs.initConfigs(context));
        assertEquals("http://127.0.0.1:8480", BelratoConfigs.BINGO_STATE_SERVER_ADDRESS);
        assertEquals("http://127.0.0.1:8480/stats", BelratoConfigs.BINGO_STATS_SERVER_ADDRESS);
        assertEquals(10, BelratoConfigs.STATS_BATCH_SIZE);
        assertEquals(Integer.valueOf(2500), BelratoConfigs.DELAY_BETWEEN_AD_LOAD.get("una"));
    }

    @Test
    public void downloadedCopyWinsAndSecureKeysArePreferred() throws IOException {
        // The file gives both secure_payment_server_address and payment_server_address, and the
        // payment assertion shows the secure one wins. The batch-size key is spelled
        // stats_batch_Size and is read under that exact spelling.
        writeFile("baseConfig.json", "{\"state_server_address\":\"s\",\"secure_payment_server_address\":\"p2\","
                + "\"payment_server_address\":\"p\",\"stats_server_address\":\"st\",\"stats_batch_Size\":4}");
        assertTrue(BelratoConfigs.initConfigs(context));
        assertEquals("s", BelratoConfigs.BINGO_STATE_SERVER_ADDRESS);
        assertEquals("p2", BelratoConfigs.BINGO_PAYMENT_SERVER_ADDRESS);
        assertEquals(4, BelratoConfigs.STATS_BATCH_SIZE);
        // The file has no fallback key, yet the field is set, so values missing from the download
        // are still filled.
        assertEquals("https://fallback-stats.example", BelratoConfigs.FALLBACK_STAT_SERVER_ADDRESS);
    }

    @Test
    public void missingRequiredKeyFailsAndNextCallRetries() throws IOException {
        // This file has no payment server address, so the load reports false.
        writeFile("baseConfig.json", "{\"state_server_address\":\"s\",\"stats_server_address\":\"st\"}");
        assertFalse(BelratoConfigs.initConfigs(context));
        // The flag stays false on failure, which lets the next call try again.
        assertFalse(BelratoConfigs.configInitCompleted);
        new File(context.getFilesDir(), "baseConfig.json").delete();
        // With the bad file gone, the retry loads from the bundled assets and succeeds.
        assertTrue(BelratoConfigs.initConfigs(context));
    }

    @Test
    public void dynamicUpdateRereadsOnlyAdRetryValues() throws IOException {
        assertTrue(BelratoConfigs.initConfigs(context));
        // The file also changes state_server_address and stats_batch_Size. The last two asserts
        // show both keep their values from the first load.
        writeFile("baseConfig.json", "{\"state_server_address\":\"other\",\"stats_batch_Size\":99,"
                + "\"ad_retry_for_error_code\":{\"rewarded\":[\"x\",3],\"interstitial\":[1],\"una\":[]},"
                + "\"ad_retry_limit\":{\"rewarded\":5},\"rewarded_retry_on_fail_to_show\":false}");
        BelratoConfigs.updateDynamicBaseConfigVar(context);
        // A non-numeric entry becomes 0 and numbers keep their order, so ["x",3] gives {0, 3}.
        assertArrayEquals(new int[]{0, 3}, BelratoConfigs.AD_RETRY_FOR_ERROR_CODE.get("rewarded"));
        // The file asks for a rewarded limit of 5, yet 2 is expected after the update.
        assertEquals(Integer.valueOf(2), BelratoConfigs.AD_RETRY_LIMIT.get("rewarded"));
        assertFalse(BelratoConfigs.REWARDED_RETRY_ON_FAIL_TO_SHOW);
        assertEquals("http://127.0.0.1:8480", BelratoConfigs.BINGO_STATE_SERVER_ADDRESS);
        assertEquals(10, BelratoConfigs.STATS_BATCH_SIZE);
    }
}
