/*
 * Checks how a game request's outcome turns into stat lines and into calls back to the game. setUp
 * starts the activity, drops the stat lines written during startup, and builds a callback with the
 * same request fields that gold.fbPostRequest receives, so assertStat can hard-code bonus and
 * table. Each test sends or fails a request and idles the main looper so queued results run. It
 * then reads NativeGame.calls and the new stat lines.
 */
package com.belrato.hd.gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookException;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FbGameRequestCallbackTest {
    private gold activity;
    private FbGameRequestCallback callback;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(gold.class).setup().get();
        // Reading the stats here throws away the lines written at startup, so each test's stats()
        // sees only its own lines.
        stats();
        NativeGame.calls.clear();
        Bundle data = new Bundle();
        data.putString("requestFrom", "bonus");
        data.putString("medium", "table");
        data.putString("vid", "label");
        callback = new FbGameRequestCallback(activity, data);
    }

    /** The stat lines sent since the last call. */
    private String[] stats() {
        // The flush pushes buffered stats into the file, and the reader deletes what it returns,
        // so no line is seen twice; a leading newline is stripped so that split does not give an
        // empty first element.
        StatsController.sharedController().flushStatsToDisk(activity);
        return FileUtil.getAndDeleteFileContentLineByLine(StatsController.getStatsFile(activity).getPath(), 100)
                .replaceFirst("^\n", "").split("\n");
    }

    private static void assertStat(String line, int value, String kingdom, String classField, String genus)
            throws Exception {
        JSONObject stat = new JSONObject(line);
        assertEquals("fb_request_send", stat.getString("counter"));
        assertEquals(value, stat.getInt("value"));
        assertEquals(kingdom, stat.getString("kingdom"));
        assertEquals("bonus", stat.getString("phylum"));
        assertEquals(classField, stat.getString("class"));
        assertEquals("table", stat.getString("family"));
        assertEquals(genus, stat.getString("genus"));
    }

    @Test
    public void successSendsAStatPerRecipientAndHandsTheIdsToTheGame() throws Exception {
        gold.fbPostRequest("Play with me", "u1,u2", "bonus", "table", "label");
        shadowOf(Looper.getMainLooper()).idle();
        // The game gets the recipient ids unchanged, as one comma-joined string next to the vid.
        assertEquals(Arrays.asList("nativeOnViralRequestSuccess[label, u1,u2]"), NativeGame.calls);
        String[] lines = stats();
        // There is one line per recipient; each has value 2, the recipient count, and both share
        // the request id in genus.
        assertEquals(2, lines.length);
        String requestId = new JSONObject(lines[0]).getString("genus");
        assertFalse(requestId.isEmpty());
        assertStat(lines[0], 2, "success", "u1", requestId);
        assertStat(lines[1], 2, "success", "u2", requestId);
    }

    @Test
    public void cancelAndErrorSendTheirStatAndTheCancelCall() throws Exception {
        // An empty recipient list ends as a cancel, with value 1 and empty class and genus.
        gold.fbPostRequest("Play with me", "", "bonus", "table", "label");
        shadowOf(Looper.getMainLooper()).idle();
        // the stand-in dialog reports no errors, so the error comes by hand
        callback.onError(new FacebookException("no network"));
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel and error both reach the game as the same cancel call; only their stats differ,
        // as cancel and fail.
        assertEquals(Arrays.asList("nativeOnViralRequestCancel[label]", "nativeOnViralRequestCancel[label]"),
                NativeGame.calls);
        String[] lines = stats();
        assertStat(lines[0], 1, "cancel", "", "");
        assertStat(lines[1], 1, "fail", "", "");
    }
}
