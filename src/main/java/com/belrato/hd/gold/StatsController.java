/*
 * Collects counter stats as JSON lines in an in-memory queue and writes them to stats.txt in the
 * app's files directory. sendCounterStats adds a line, trims the queue to its maximum and, once a
 * batch is full, schedules flushStatsToDisk on a single background thread. The flush appends under
 * the queue's lock and then empties the queue. Because the lock is held for the whole file write,
 * adding and flushing never interleave.
 */
package com.belrato.hd.gold;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues counter stats in memory and flushes them to the stats file, one JSON object a line, which
 * BgUploadService uploads to the stats server.
 */
public class StatsController {
    public static final String STATS_FILE_NAME = "stats.txt";

    private static StatsController sharedController;

    private final List<String> queue = new ArrayList<>();
    /**
     * One thread runs every asynchronous flush in order, so two flushes never write the file at
     * the same time.
     */
    private final ExecutorService flushExecutor = Executors.newSingleThreadExecutor();

    public static synchronized StatsController sharedController() {
        if (sharedController == null) {
            sharedController = new StatsController();
        }
        return sharedController;
    }

    public static File getStatsFile(Context context) {
        return new File(context.getFilesDir(), STATS_FILE_NAME);
    }

    /**
     * Queues one stat line. Past MAX_STATS_QUEUE_SIZE the oldest line is dropped; a queue of
     * STATS_BATCH_SIZE lines is flushed to disk off the calling thread.
     */
    public void sendCounterStats(Context context, String counter, int value, String kingdom, String phylum,
                                 String classField, String family, String genus) {
        BelratoConfigs.initConfigs(context);
        JSONObject stat = new JSONObject();
        try {
            stat.put("counter", counter);
            stat.put("value", value);
            stat.put("kingdom", kingdom);
            stat.put("phylum", phylum);
            stat.put("class", classField);
            stat.put("family", family);
            stat.put("genus", genus);
            stat.put("ts", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        boolean batchReady;
        synchronized (queue) {
            queue.add(stat.toString());
            // With a maximum of 3, adding a fourth line drops the oldest, so the newest lines
            // survive.
            while (queue.size() > BelratoConfigs.MAX_STATS_QUEUE_SIZE) {
                queue.remove(0);
            }
            batchReady = queue.size() >= BelratoConfigs.STATS_BATCH_SIZE;
        }
        if (batchReady) {
            // The flush is only scheduled here; the caller returns without waiting for the disk
            // write.
            flushStatsToDiskAsync(context, null);
        }
    }

    /**
     * Appends the queued lines to the stats file, each after a newline as FileUtil reads them back.
     * Lines that would take the file past MAX_STATS_FILE_SIZE are dropped.
     */
    public void flushStatsToDisk(Context context) {
        BelratoConfigs.initConfigs(context);
        String path = getStatsFile(context).getPath();
        synchronized (queue) {
            long size = FileUtil.getFileSize(path);
            StringBuilder content = new StringBuilder();
            for (String line : queue) {
                // The extra 1 counts the newline. With 990 on disk and a limit of 1000, an
                // 8-character line fits (999) but a 10-character line does not (1001).
                if (size + content.length() + line.length() + 1 > BelratoConfigs.MAX_STATS_FILE_SIZE) {
                    break;
                }
                content.append('\n').append(line);
            }
            // The queue is cleared whether or not every line fit, so the first line that doesn't
            // fit and all lines after it are dropped.
            queue.clear();
            if (content.length() > 0) {
                FileUtil.putFileContent(path, content.toString(), true);
            }
        }
    }

    public void flushStatsToDiskAsync(final Context context, final Runnable callback) {
        flushExecutor.execute(new Runnable() {
            @Override
            public void run() {
                flushStatsToDisk(context);
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }
}
