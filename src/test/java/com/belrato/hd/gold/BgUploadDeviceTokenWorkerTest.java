/*
 * Drives the path from a new push token to its upload. The FirebaseMessaging service receives the
 * token, stores it with the app version in the gold preferences and enqueues work tagged
 * uploadNewFCMTokenWork. That work runs only with a network and posts the token with the user's
 * pid. A local server records each request, and baseConfig.json is written so the state server
 * address points at it. TestWork supplies a WorkManager whose network the tests switch on and off.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BgUploadDeviceTokenWorkerTest {
    private Context context;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and address() gives the URL written into the
        // config.
        server = new StandInServer(0).start();
        FileUtil.putFileContent(new File(context.getFilesDir(), "baseConfig.json").getPath(),
                "{\"state_server_address\":\"" + server.address() + "\",\"payment_server_address\":\"p\","
                        + "\"stats_server_address\":\"s\",\"secure_fallback_stats_server_address\":\"f\"}", false);
        // Cleared so the next config load reads the file just written.
        BelratoConfigs.configInitCompleted = false;
        TestWork.initializeTestWorkManager(context);
    }

    @After
    public void tearDown() {
        TestWork.reset();
        server.stop();
    }

    /** A new token as Firebase hands it to the app; returns the upload work it enqueued. */
    private UUID onNewToken(String token) throws Exception {
        Robolectric.buildService(FirebaseMessaging.class).create().get().onNewToken(token);
        List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosByTag("uploadNewFCMTokenWork").get();
        // Takes the newest work with the tag, because a test may call this more than once.
        return works.get(works.size() - 1).getId();
    }

    private WorkInfo info(UUID id) throws Exception {
        // Idles the main looper first so WorkManager's state changes reach the info read next.
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(context).getWorkInfoById(id).get();
    }

    @Test
    public void tokenIsPostedWithThePidOnceTheNetworkIsUp() throws Exception {
        // The pid comes from the Cocos2d-x preferences file under this key.
        context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("mf:t:user_configuration_pid", "p42").commit();
        // With the network off, the token is still stored at once, but the upload work waits.
        TestWork.setNetwork(context, false);
        UUID id = onNewToken("tok-1");
        assertEquals("tok-1", context.getSharedPreferences("gold", Context.MODE_PRIVATE).getString("registration_id", null));
        assertTrue(context.getSharedPreferences("gold", Context.MODE_PRIVATE).contains("appVersion"));
        assertEquals(WorkInfo.State.ENQUEUED, info(id).getState());
        assertTrue(server.requests.isEmpty());

        // Turning the network on lets the queued work run. Its single request carries the path,
        // pid and token.
        TestWork.setNetwork(context, true);
        assertEquals(WorkInfo.State.SUCCEEDED, info(id).getState());
        Map<String, String> request = server.requests.get(0);
        assertEquals("/user/token", request.get("path"));
        assertEquals("p42", request.get("pid"));
        assertEquals("tok-1", request.get("token"));
    }

    @Test
    public void uploadTheServerRefusesIsTriedAgainLater() throws Exception {
        // No pid is stored here. One request reaches the server, and afterwards the work is
        // ENQUEUED again with one run attempt, so a refused upload is retried rather than failed.
        TestWork.setNetwork(context, true);
        UUID id = onNewToken("tok-1");
        WorkInfo info = info(id);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void nullAndEmptyTokensGiveTheirOwnStats() throws Exception {
        // The network stays off, so only the stats logged on receiving each token are checked.
        TestWork.setNetwork(context, false);
        onNewToken(null);
        onNewToken("");
        // Stats are flushed to disk first, then up to 99 lines are read and the file deleted.
        StatsController.sharedController().flushStatsToDisk(context);
        String stats = FileUtil.getAndDeleteFileContentLineByLine(StatsController.getStatsFile(context).getPath(), 99);
        assertTrue(stats, stats.contains("\"phylum\":\"register\",\"class\":\"null\""));
        assertTrue(stats, stats.contains("\"phylum\":\"register\",\"class\":\"empty\""));
        // Neither a null nor an empty token counts as a successful registration.
        assertFalse(stats, stats.contains("\"phylum\":\"register\",\"class\":\"success\""));
    }
}
