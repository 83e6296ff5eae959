/*
 * Robolectric tests of ShareItPaymentService.startShareItPayment, with StandInServer answering as
 * the state, payment and stats server. A purchase asks the server's /user/getPaymentInfo for an
 * order, sets gold.is_payment_in_progress and starts the SPWebActivity cashier with the order's
 * merchant parameters. Leaving the cashier, confirming its exit dialog, or a success notification
 * each end in a game call (nativeProcessPurchase or nativeOrderProcessing) and a purchase stat. A
 * blocked or failed order ends without a cashier, and the game gets an empty order id and a 3000
 * stat. gameCalls idles the main looper and leaves out the identifier hand-over calls that gold
 * makes when it starts.
 */
package com.belrato.inappbilling.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.belrato.hd.gold.BelratoConfigs;
import com.belrato.hd.gold.FileUtil;
import com.belrato.hd.gold.NativeGame;
import com.belrato.hd.gold.StandInServer;
import com.belrato.hd.gold.StatsController;
import com.belrato.hd.gold.gold;
import com.talnero.paysdk.bean.SPPayListenerResult;
import com.talnero.paysdk.pay.entry.SPMerchantParam;
import com.talnero.paysdk.pay.session.PayResultNotifier;
import com.talnero.paysdk.web.SPWebActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareItPaymentServiceTest {
    private StandInServer server;
    private gold game;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0).start();
        FileUtil.putFileContent(new File(RuntimeEnvironment.getApplication().getFilesDir(), "baseConfig.json").getPath(),
                "{\"state_server_address\":\"" + server.address() + "\",\"payment_server_address\":\"" + server.address()
                        + "\",\"stats_server_address\":\"" + server.address() + "/stats\"}", false);
        // Forces the config written above to be read instead of one loaded earlier.
        BelratoConfigs.configInitCompleted = false;
        NativeGame.calls.clear();
        // The activity is built after the config and the cleared call list, so its start-up calls
        // are the only ones recorded before a purchase.
        game = Robolectric.buildActivity(gold.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The game calls of the purchase (gold's start also hands the identifiers over). */
    private String gameCalls() {
        shadowOf(Looper.getMainLooper()).idle();
        // Works on a copy so that filtering never changes NativeGame.calls, which later tests
        // clear themselves.
        List<String> calls = new ArrayList<>(NativeGame.calls);
        calls.removeIf(call -> call.startsWith("nativeUpdateIdentifiers"));
        return calls.toString();
    }

    private String stats() throws Exception {
        // Queued stats may still be in memory, so they are written out before the file is read.
        StatsController.sharedController().flushStatsToDisk(game);
        return new String(Files.readAllBytes(StatsController.getStatsFile(game).toPath()), StandardCharsets.UTF_8);
    }

    /** Buys the package and opens the cashier screen that the purchase started. */
    private SPWebActivity buy(String packageId) throws Exception {
        // Arguments are price, package id and player id, as the request checks in the first test
        // show.
        ShareItPaymentService.startShareItPayment("49.99", packageId, "p7");
        assertTrue(gold.is_payment_in_progress);
        // The cashier intent is the one the game activity started, and building SPWebActivity from
        // it runs the cashier as the purchase opened it.
        Intent cashier = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(SPWebActivity.class, cashier).setup().get();
    }

    @Test
    public void purchaseOpensCashierWithOrderAndBackCancelsToGame() throws Exception {
        SPWebActivity cashier = buy("pkg1");
        // The first request the server recorded is the order lookup, with the path and query
        // fields split into the map.
        Map<String, String> asked = server.requests.get(0);
        assertEquals("/user/getPaymentInfo", asked.get("path"));
        assertEquals("p7", asked.get("pid"));
        assertEquals("pkg1", asked.get("package_id"));
        assertEquals("49.99", asked.get("price"));

        SPMerchantParam param = cashier.getMerchantParam();
        // The server numbers orders per server instance, so the first order is order-1-pkg1, and a
        // second purchase in the same test gets order-2.
        assertEquals("order-1-pkg1", param.getOrderId());
        assertEquals("merchant-standin", param.getMerchantId());
        assertEquals("49.99", param.getAmount());
        assertEquals("INR", param.getCurrency());
        assertEquals("IN", param.getCountryCode());
        assertEquals("p7", param.getCustId());
        assertFalse(param.getToken().isEmpty());
        assertTrue(cashier.getWebParam().getUrl().startsWith("https://cashier."));

        // Back without paying clears the progress flag and hands the game the package, an empty
        // second field and the order id.
        cashier.onBackPressed();
        assertFalse(gold.is_payment_in_progress);
        assertEquals("[nativeTrackPaymentStartTime[], nativeProcessPurchase[pkg1, , order-1-pkg1]]", gameCalls());
        assertTrue(stats().contains("\"counter\":\"purchase_complete\""));
    }

    @Test
    public void pendingGoesToGameAsPendingOrderAndPaidOnlyWhenSet() throws Exception {
        SPWebActivity cashier = buy("pkg2");
        // The page registers an exit dialog through the native bridge; its url must be the
        // cashier's current url, and exitType 1 is passed through as given.
        cashier.getPageController().invokeNative("{\"method\":\"setExitDialog\",\"args\":{\"url\":\""
                + cashier.getWebParam().getUrl() + "\",\"content\":\"Leave?\",\"exitType\":1}}");
        cashier.onBackPressed();
        // Back now shows that dialog, and confirming it reports the order as pending instead of
        // processing the purchase.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(gameCalls().endsWith("nativeOrderProcessing[false, pkg2, Pending Order]]"));
        assertTrue(stats().contains("\"counter\":\"purchase_pending\""));

        NativeGame.calls.clear();
        SPWebActivity paid = buy("pkg3");
        // The success result is delivered under the cashier's manager key, which ties it to this
        // purchase.
        PayResultNotifier.notifyResult(SPPayListenerResult.createSuccess("paid", null), paid.getManagerKey());
        assertEquals("[nativeTrackPaymentStartTime[], nativeProcessPurchase[pkg3, , order-2-pkg3]]", gameCalls());
    }

    @Test
    public void blockedOrMissingOrderEndsWith3000() throws Exception {
        // A block message from the server stops the purchase before any cashier starts.
        server.paymentBlockMsg = "Payments are paused";
        ShareItPaymentService.startShareItPayment("49.99", "pkg4", "p7");
        assertNull(shadowOf(game).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment Stopped", shadowOf(dialog).getTitle().toString());
        assertEquals("Payments are paused", shadowOf(dialog).getMessage().toString());
        assertEquals("[nativeTrackPaymentStartTime[], nativeProcessPurchase[pkg4, , ]]", gameCalls());
        String stats = stats();
        assertTrue(stats.contains("\"class\":\"payment_blocked\""));
        // The blocked purchase is logged with class payment_blocked and code 3000.
        assertTrue(stats.contains("\"phylum\":\"3000\""));

        NativeGame.calls.clear();
        // An empty player id also ends without a cashier and with an empty order id, and leaves
        // the progress flag cleared.
        ShareItPaymentService.startShareItPayment("49.99", "pkg5", "");
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals("[nativeTrackPaymentStartTime[], nativeProcessPurchase[pkg5, , ]]", gameCalls());
        assertFalse(gold.is_payment_in_progress);
    }
}
