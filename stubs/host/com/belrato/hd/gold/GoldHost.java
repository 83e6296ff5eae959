// The host for a run of the app: starts the stand-in server on 127.0.0.1:8480, launches gold in
// Robolectric (the phone) with a tapped notification's JSON, lets the GL thread run, uploads the
// stats, and prints what the game and the servers were handed. Run: mvn -B test -Dtest=GoldHost
package com.belrato.hd.gold;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoldHost {
    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(8480).start();
        String json = System.getProperty("notification", "{\"typenew\":\"2\",\"title\":\"Join me\"}");
        ActivityController<gold> game = Robolectric.buildActivity(gold.class,
                new Intent(Intent.ACTION_MAIN).setData(Uri.parse(json))).setup();
        gold.statsCount("session", 1, "start", gold.getModel(), "", "", gold.getSessionId());
        StatsController.sharedController().flushStatsToDisk(game.get());
        Robolectric.buildService(BgUploadService.class).create().get()
                .onHandleWork(new Intent().putExtra("path", game.get().getFilesDir().getPath()));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        game.pause().stop().destroy();
        System.out.println("game was handed:");
        for (String call : NativeGame.calls) {
            System.out.println("  " + call);
        }
        System.out.println("stats server received: " + server.stats);
        server.stop();
    }
}
