/*
 * Robolectric tests that write a base config file pointing at a local StandInServer, queue counter
 * stats through StatsController, flush them to the stats file, and then run BgUploadService's work
 * to post them. setUp starts one server that receives requests, and starts then stops a second one
 * only to get an address where nothing listens; that address serves as an unreachable primary or
 * fallback. configure must run before send, because it rewrites the config and clears
 * configInitCompleted so that the next stats call reads the config again. The tests cover upload
 * order, routing to the fallback, keeping batches that failed, and the caps on queue and file
 * size.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest {
    private Context context;
    private StandInServer server;
    /**
     * Address of a server that has already stopped, so every connection to it fails.
     */
    private String closed;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new StandInServer(0).start();
        // Port 0 lets the system pick a free port, so the address recorded before stopping is one
        // nothing will answer on.
        StandInServer stopped = new StandInServer(0).start();
        closed = stopped.address();
        stopped.stop();
        // Cleared so no config cached by an earlier test survives into this one.
        BelratoConfigs.configInitCompleted = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The state server is always the live server, and extra is appended raw inside the JSON
     * object, so it must be empty or begin with a comma.
     */
    private void configure(String stats, String fallback, String extra) throws Exception {
        FileUtil.putFileContent(new File(context.getFilesDir(), "baseConfig.json").getPath(),
                "{\"state_server_address\":\"" + server.address() + "\",\"payment_server_address\":\"p\","
                        + "\"stats_server_address\":\"" + stats + "\",\"secure_fallback_stats_server_address\":\""
                        + fallback + "\"" + extra + "}", false);
        // Without this reset the new file would be ignored in favour of the config already loaded.
        BelratoConfigs.configInitCompleted = false;
    }

    /**
     * Counter values run 0 to count-1, so later asserts can tell the order from "value"; the flush
     * moves the in-memory queue into the stats file that the upload reads.
     */
    private void send(int count) {
        for (int i = 0; i < count; i++) {
            StatsController.sharedController().sendCounterStats(context, "push", i, "k", "p", "c", "f", "g");
        }
        StatsController.sharedController().flushStatsToDisk(context);
    }

    /**
     * Runs the service's work directly on the test thread, handing it the files directory as the
     * "path" extra.
     */
    private void upload() {
        Intent intent = new Intent().putExtra("path", context.getFilesDir().getPath());
        Robolectric.buildService(BgUploadService.class).create().get().onHandleWork(intent);
    }

    @Test
    public void queuedStatsAreFlushedAndUploadedInOrder() throws Exception {
        // A batch size of 2 sends the five stats as batches of 2, 2 and 1, yet the server must
        // still see them in order 0 to 4.
        configure(server.address() + "/stats", closed, ",\"stats_batch_file_size\":2");
        send(5);
        upload();
        List<String> received = server.stats.get("/stats");
        assertEquals(5, received.size());
        for (int i = 0; i < 5; i++) {
            JSONObject stat = new JSONObject(received.get(i));
            assertEquals(i, stat.getInt("value"));
            assertEquals("push", stat.getString("counter"));
            assertEquals("g", stat.getString("genus"));
        }
        // Reading and deleting up to 9 lines gives an empty string, which shows the upload left
        // nothing behind in the stats file.
        assertEquals("", FileUtil.getAndDeleteFileContentLineByLine(StatsController.getStatsFile(context).getPath(), 9));
    }

    @Test
    public void fallbackTakesStatsWhenPrimaryIsDownAndFailedBatchStays() throws Exception {
        // Primary unreachable and fallback live, so both stats must arrive under /fallbackstats.
        configure(closed, server.address() + "/fallbackstats", "");
        send(2);
        upload();
        assertEquals(2, server.stats.get("/fallbackstats").size());

        // With both addresses unreachable, the stats valued 0, 1 and 2 fail and must stay on disk.
        configure(closed, closed, "");
        send(3);
        upload();
        // One more stat, valued 0, is queued behind the failed batch before the primary comes
        // back.
        send(1);
        configure(server.address() + "/stats", closed, "");
        upload();
        List<String> received = server.stats.get("/stats");
        // Trace: the kept batch 0, 1, 2 goes first and the later 0 goes last, giving 4 stats with
        // index 2 valued 2 and index 3 valued 0.
        assertEquals(4, received.size());
        assertEquals(0, new JSONObject(received.get(0)).getInt("value"));
        assertEquals(2, new JSONObject(received.get(2)).getInt("value"));
        assertEquals(0, new JSONObject(received.get(3)).getInt("value"));
    }

    @Test
    public void queueAndFileStayWithinTheirSizes() throws Exception {
        // Both servers are down, so nothing uploads and only the queue and file limits decide what
        // is kept.
        configure(closed, closed, ",\"max_stats_queue_size\":3,\"stats_batch_Size\":100,\"max_stats_file_size\":500");
        send(5);
        String content = FileUtil.getAndDeleteFileContentLineByLine(StatsController.getStatsFile(context).getPath(), 100);
        // substring(1) drops the first character of the returned content, so that split yields
        // exactly the stored lines.
        String[] lines = content.substring(1).split("\n");
        assertEquals(3, lines.length);
        // With a queue limit of 3, values 0 and 1 are dropped and the oldest kept stat is value 2.
        assertEquals(2, new JSONObject(lines[0]).getInt("value"));

        // Twenty more stats would pass the 500-byte limit if nothing were trimmed, so the file
        // must stay non-empty yet at or below it.
        send(20);
        long size = FileUtil.getFileSize(StatsController.getStatsFile(context).getPath());
        assertTrue(size > 0 && size <= 500);
        assertFalse(size > 500);
    }
}
