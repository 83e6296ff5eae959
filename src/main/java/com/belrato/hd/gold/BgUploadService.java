/*
 * JobIntentService worker that drains the stats file written by StatsController. Each pass removes
 * a batch of lines from the file, joins them into a JSON array and posts it. If both servers
 * refuse, the batch is written back ahead of what remains and the run ends, so the next enqueue
 * starts from the same lines.
 */
package com.belrato.hd.gold;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.TpgJobIntentService;

import java.io.File;

/**
 * Uploads the stats file under the "path" extra to the stats server, batch by batch, falling back
 * to the fallback stats server; a batch that neither takes goes back to the head of the file.
 */
public class BgUploadService extends TpgJobIntentService {

    public static void enqueueWork(Context context, Intent intent) {
        // All enqueues of this service share one job id, as JobIntentService requires for each
        // class.
        enqueueWork(context, BgUploadService.class, Constants.BG_UPLOAD_SERVICE_JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The game may be closed, so the configs are loaded here.
        if (!BelratoConfigs.initConfigs(getApplicationContext()) || intent.getStringExtra("path") == null) {
            return;
        }
        String path = new File(intent.getStringExtra("path"), StatsController.STATS_FILE_NAME).getPath();
        while (FileUtil.getFileSize(path) > 0) {
            // Up to limit + 1 lines are taken, each after a newline; JSON lines hold no raw newline.
            String lines = FileUtil.getAndDeleteFileContentLineByLine(path, BelratoConfigs.STATS_FILE_BATCH_SIZE - 1);
            if (lines.isEmpty()) {
                // Ends the run when the read returned nothing, so the loop cannot repeat without
                // making progress.
                return;
            }
            // Each line starts with a newline: "\n{a}\n{b}" loses its first character and becomes
            // "[{a},{b}]".
            String body = "[" + lines.substring(1).replace("\n", ",") + "]";
            if (Utils.postHTTP(BelratoConfigs.BINGO_STATS_SERVER_ADDRESS, body).getStatusCode() != 200
                    && Utils.postHTTP(BelratoConfigs.FALLBACK_STAT_SERVER_ADDRESS, body).getStatusCode() != 200) {
                putBack(path, lines);
                return;
            }
        }
    }

    private void putBack(String path, String lines) {
        String rest = FileUtil.getAndDeleteFileContentLineByLine(path, Integer.MAX_VALUE);
        // Overwrites the file (append is false) with the failed batch first. Both parts start with
        // a newline, so the one-line-per-object format holds.
        FileUtil.putFileContent(path, lines + rest, false);
    }
}
