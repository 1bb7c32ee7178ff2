/*
 * Runs the in-app purchase path against PlayStore and GameServer, which the tests drive and
 * inspect, and checks what the engine hears through onIABFinished(code, amount). preparePurchase
 * must follow Host.start before any purchase. A paid purchase is sent to the game server,
 * credited, reported to Track.payment and consumed so it can be bought again; if the exchange
 * fails the purchase stays owned until a later purchase or prepare credits it. Codes seen: 0
 * credited, 2 canceled, 6 server unreachable, 7 owned but rejected, 4 owned and credited.
 */
package jp.co.obranix.framework;

import it.partytrack.sdk.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// in-app purchase (setup, pending purchases, purchase flow, AES exchange with the game server, consume)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PurchaseTest
{
    @Before
    public void setUp()
    {
        Engine.reset();
        PlayStore.reset();
        GameServer.reset();
        Track.reset();
    }

    private static void startAndPrepare()
    {
        Host.start(null);
        GameActivity.preparePurchase();
    }

    // the engine buys; returns the records of onIABFinished once one more has come
    private static String buy(final String sku)
    {
        // Counted first so the wait and the returned record refer to this purchase only; up to 10
        // s is allowed.
        final int before = Engine.calls("onIABFinished").size();
        GameActivity.purchase(sku);
        assertTrue(Host.await(() -> Engine.calls("onIABFinished").size() > before, 10000));
        return Engine.calls("onIABFinished").get(before);
    }

    private static String closedPort() throws Exception
    {
        // Port 0 picks a free loopback port; closing it leaves a port that refuses connections.
        final ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        s.close();
        return "http://127.0.0.1:" + s.getLocalPort() + "/";
    }

    @Test
    public void paidPurchaseIsCreditedTrackedAndConsumedUnpaidIsCanceled()
    {
        startAndPrepare();
        // Marks the next purchase as paid; without it the store answers as canceled, as the second
        // buy shows.
        PlayStore.payNext();
        assertEquals("onIABFinished(0, 100)", buy("coin100"));
        assertEquals(1, GameServer.received().size());
        // The body is URL-encoded: %7B, %22 and %3A are "{", quote and colon of the purchase JSON.
        assertTrue(GameServer.received().get(0), GameServer.received().get(0).matches(
            "uid=user0001&purch=%7B.*%22productId%22%3A%22coin100%22.*&sig=.+"));
        assertEquals(Arrays.asList("payment(coin100, 100, JPY, 1)"), Track.calls());

        // consumed: the same item can be bought again; this time the user cancels
        assertEquals("onIABFinished(2, -1)", buy("coin100"));
        // A canceled purchase is never sent to the server.
        assertEquals(1, GameServer.received().size());
    }

    @Test
    public void failedExchangeKeepsThePurchaseOwnedUntilTheServerCreditsIt() throws Exception
    {
        startAndPrepare();
        // Saved so the real server and key can be restored below.
        final String api = Engine.get("U:apiSrv");
        final String key = Engine.get("IAP:key");
        Engine.set("U:apiSrv", closedPort());
        PlayStore.payNext();
        assertEquals("onIABFinished(6, -1)", buy("coin100"));

        // owned: the store answers 7 and the owned purchase is exchanged; a key the server lacks gives a server error
        Engine.set("U:apiSrv", api);
        Engine.set("IAP:key", "not the server's key");
        assertEquals("onIABFinished(7, -1)", buy("coin100"));
        // With the wrong key nothing is recorded as received.
        assertTrue(GameServer.received().isEmpty());

        Engine.set("IAP:key", key);
        assertEquals("onIABFinished(4, 100)", buy("coin100"));
        // Tracking happens once, on the successful exchange only.
        assertEquals(Arrays.asList("payment(coin100, 100, JPY, 1)"), Track.calls());
        assertEquals("onIABFinished(2, -1)", buy("coin100"));
    }

    @Test
    public void purchaseLeftFromBeforeIsCollectedAtPrepare() throws Exception
    {
        startAndPrepare();
        Engine.set("U:apiSrv", closedPort());
        PlayStore.payNext();
        assertEquals("onIABFinished(6, -1)", buy("coin100"));

        // A fresh launch: the engine forgets everything, but the store still holds the unexchanged
        // purchase.
        Engine.reset();
        startAndPrepare();
        // Prepare alone exchanges it; the tracked payment shows it was credited.
        assertTrue(Host.await(() -> Track.calls().size() == 1, 10000));
        assertEquals("onIABFinished(2, -1)", buy("coin100")); // consumed: bought anew, canceled
        // The collected purchase sends the engine no onIABFinished; only the new cancel is heard.
        assertEquals(Arrays.asList("onIABFinished(2, -1)"), Engine.calls("onIABFinished"));
        assertEquals(1, GameServer.received().size());
    }
}
