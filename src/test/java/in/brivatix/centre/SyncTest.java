/*
 * Runs SyncWorker directly against a local CentreServer that holds two leads hashed with "salt1",
 * and pairs the phone through BridgeActivity links. paired adds "tok" to the server's accepted
 * tokens and points the stored server address at the HTTP port it bound. sync builds
 * WorkerParameters with the given run-attempt count and calls doWork synchronously, so its Result
 * and side effects can be checked right after. The server records each uploaded batch in syncs,
 * and titles reads the posted notification titles.
 */
package in.brivatix.centre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import app.leads.CallOverlay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import server.CentreServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    public static final long MINUTE = 60_000L;
    public CentreServer server;
    public SharedPreferences prefs;
    /**
     * A new instance per test gives one time base, so logged call times and expected timestamps
     * line up.
     */
    public long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        server = new CentreServer("salt1");
        server.addLead(12, "Ravi Kumar", "Hot", "Class 10", "+91 98765 43210", false);
        server.addLead(13, "Meena Iyer", "Visited", "", "09812345678", true);
        prefs = Phone.app().getSharedPreferences("nxtcentre_calls", 0);
    }

    @After
    public void tearDown() {
        // Stops the server so no listener outlives the test.
        server.stop();
    }

    public void paired() throws Exception {
        server.tokens.add("tok");
        // Port 0 lets the system pick a free port; startHttp returns the bound port, which goes
        // into the stored address.
        prefs.edit().putString("token", "tok").putString("server", "http://127.0.0.1:" + server.startHttp(0)).apply();
    }

    public ListenableWorker.Result sync(int attempt) {
        // The fifth argument is the run-attempt count, which is how a test passes 3 to reach the
        // give-up path.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, new ArrayList<>(),
                new WorkerParameters.RuntimeExtras(), attempt, 0, Executors.newSingleThreadExecutor(), null,
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return new SyncWorker(Phone.app(), params).doWork();
    }

    public SetupActivity openLink(String link) {
        return (SetupActivity) Phone.follow(Robolectric.buildActivity(BridgeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get(), new ArrayList<>());
    }

    public List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : Phone.notifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    @Test
    public void pairLinkConnectsAndTheSyncSendsLeadCallsOnly() throws Exception {
        server.startHttps(443, "target/centre.p12", "changeit");
        server.addPairCode("246810", "tok-asha", "Asha Rao");
        Phone.grant("android.permission.READ_CALL_LOG", "android.permission.POST_NOTIFICATIONS");
        // Ravi's missed call five minutes ago, Meena's 95-second call, and a 40-second call from a
        // number that belongs to no lead.
        Phone.addCall("+91 98765 43210", CallLog.Calls.MISSED_TYPE, now - 5 * MINUTE, 0);
        Phone.addCall("09812345678", CallLog.Calls.INCOMING_TYPE, now - 20 * MINUTE, 95);
        Phone.addCall("+91 99998 88877", CallLog.Calls.INCOMING_TYPE, now - 30 * MINUTE, 40);

        SetupActivity setup = openLink("nxtcentre://pair?code=246810&server=https://centre.example");
        // Opening the pair link connects with code 246810 and queues a one-off sync; the test
        // waits for that work to reach SUCCEEDED.
        assertTrue(Phone.runUntil(() -> !Phone.work("nxtcentre-sync-now").isEmpty()
                && Phone.work("nxtcentre-sync-now").get(0).getState() == WorkInfo.State.SUCCEEDED, 20));
        assertTrue(Phone.texts(setup).contains("Connected as Asha Rao"));
        Set<String> sent = new HashSet<>();
        for (JSONArray calls : server.syncs) {
            for (int i = 0; i < calls.length(); i++) sent.add(calls.getJSONObject(i).getString("number"));
        }
        // Only the two lead calls are uploaded, each number sent as ten digits; the unknown caller
        // is left out.
        assertEquals(Set.of("9876543210", "9812345678"), sent);
        assertTrue(titles().contains("Missed call from Ravi Kumar"));
        // 95 seconds shows as "1m 35s" in the call notice title.
        assertTrue(titles().contains("Call from Meena Iyer · 1m 35s"));
        assertEquals(1, new JSONArray(prefs.getString("uploads", "[]")).length());
        setup.onResume();
        assertTrue(Phone.texts(setup).stream().anyMatch(text -> text.startsWith("Last sync")));
        // Recreated (e.g. rotated) with the same launch intent, the screen doesn't pair again.
        SetupActivity rotated = Robolectric.buildActivity(SetupActivity.class, setup.getIntent()).setup(new Bundle()).get();
        // A second pairing with the used code would fail, so the absence of "Pairing failed" shows
        // the recreated screen did not try.
        Phone.run(3);
        assertFalse(Phone.texts(rotated).stream().anyMatch(text -> text.startsWith("Pairing failed")));
    }

    @Test
    public void badCodeAndUnreachableServerSayWhy() throws Exception {
        SetupActivity setup = openLink("nxtcentre://pair?code=1&server=https://centre.example");
        // Before the server listens on 443, the message names the unreachable address; once it
        // listens, code 1 gets the server's rejection text, and no token is stored either way.
        assertTrue(Phone.runUntil(() -> setup.statusMessage.startsWith("Could not reach https://centre.example"), 10));
        server.startHttps(443, "target/centre.p12", "changeit");
        SetupActivity again = openLink("nxtcentre://pair?code=1&server=https://centre.example");
        assertTrue(Phone.runUntil(() -> Phone.texts(again).contains("Pairing failed: Unknown or used pair code"), 10));
        assertFalse(prefs.contains("token"));
    }

    @Test
    public void refusedTokenDisconnectsThePhone() throws Exception {
        paired();
        // Clearing the server's tokens makes it refuse "tok" on the next sync.
        server.tokens.clear();
        CallOverlay.saveLeadDirectory(Phone.app(), new JSONArray().put(new JSONObject().put("h", "x").put("n", "A")));
        ((Application) Phone.app()).onCreate(); // signed in: the periodic sync is armed
        // A refused token still ends in success, so the work is not retried; the token is removed,
        // the disconnect message recorded, the lead directory emptied and the periodic sync
        // cancelled.
        assertEquals(ListenableWorker.Result.success(), sync(0));
        assertFalse(prefs.contains("token"));
        assertEquals("This phone was disconnected from Call Desk. Connect it again.", prefs.getString("last_error", ""));
        assertTrue(CallOverlay.loadLeadDirectory(Phone.app()).isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, Phone.work("nxtcentre-sync-periodic").get(0).getState());
    }

    @Test
    public void notModifiedKeepsTheCacheAndLeadNumbersStandInForTheDirectory() throws Exception {
        paired();
        sync(0);
        assertEquals(2, CallOverlay.loadLeadDirectory(Phone.app()).size());
        // A stale cache asks again with its ETag; a 304 keeps what is cached (here a marked salt).
        prefs.edit().putString("salt", "cached").putLong("hashes_at", 0L).apply();
        sync(0);
        assertEquals("cached", prefs.getString("salt", ""));
        // The refreshed timestamp shows the 304 still counts as a fresh check, even though the
        // cached salt was kept.
        assertTrue(System.currentTimeMillis() - prefs.getLong("hashes_at", 0L) < MINUTE);

        prefs.edit().remove("salt").apply();
        CallOverlay.saveLeadDirectory(Phone.app(), new JSONArray());
        // With no salt, an empty directory and the server not serving one, the sync still ends
        // with salt "salt1" and the hashes of both lead numbers.
        server.servesDirectory = false;
        sync(0);
        assertEquals("salt1", prefs.getString("salt", ""));
        assertEquals(Set.of(CentreServer.hash("salt1", "9876543210"), CentreServer.hash("salt1", "9812345678")),
                prefs.getStringSet("hashes", null));
    }

    @Test
    public void callLogWindowGoesOutInBatchesOfAHundred() throws Exception {
        paired();
        Phone.grant("android.permission.READ_CALL_LOG");
        // This outgoing call is 2,900 minutes old, older than every uploaded call; the 250-call
        // total below shows it is left out.
        Phone.addCall("09812345678", CallLog.Calls.OUTGOING_TYPE, now - 2 * 24 * 60 * MINUTE - 20 * MINUTE, 30);
        for (int i = 0; i < 250; i++) {
            // 250 lead calls a minute apart, from 2000 to 1751 minutes ago, alternating between
            // the two lead numbers.
            Phone.addCall(i % 2 == 0 ? "09812345678" : "+919876543210", CallLog.Calls.INCOMING_TYPE, now - 2000 * MINUTE + i * MINUTE, 10);
        }
        Phone.addCall("+91 99998 88877", CallLog.Calls.INCOMING_TYPE, now - MINUTE, 40);
        sync(0);
        // The 250 lead calls go out as 100, 100 and 50; the unknown call at now minus one minute
        // is not uploaded but still sets last_call_ts.
        assertEquals(List.of(100, 100, 50), List.of(server.syncs.get(0).length(), server.syncs.get(1).length(), server.syncs.get(2).length()));
        assertEquals(now - MINUTE, prefs.getLong("last_call_ts", 0L));
        // The next window starts 10 minutes before the newest call seen.
        Phone.addCall("09812345678", CallLog.Calls.INCOMING_TYPE, now - 8 * MINUTE, 12);
        // The window now opens at now minus 11 minutes, so only the new call at minus 8 is sent,
        // while every earlier lead call, the newest at minus 1751, falls outside.
        sync(0);
        assertEquals(1, server.syncs.get(3).length());
    }

    @Test
    public void pendingCallCarriesItsUuidAndIsThenCleared() throws Exception {
        paired();
        Phone.grant("android.permission.READ_CALL_LOG");
        String uuid = "0123456789abcdef0123456789abcdef";
        prefs.edit().putString("pending_call", new JSONObject().put("uuid", uuid).put("tel", "+919999888877").put("at", now - MINUTE).toString()).apply();
        // The pending "+919999888877" matches the logged "9999888877", a number no lead has, and
        // that call is still uploaded carrying the pending uuid.
        Phone.addCall("9999888877", CallLog.Calls.OUTGOING_TYPE, now, 20);
        sync(0);
        assertEquals(uuid, server.syncs.get(0).getJSONObject(0).getString("uuid"));
        assertFalse(prefs.contains("pending_call"));
    }

    @Test
    public void aNotifiedCallIsNotNotifiedAgain() throws Exception {
        paired();
        Phone.grant("android.permission.READ_CALL_LOG", "android.permission.POST_NOTIFICATIONS");
        Phone.addCall("+91 98765 43210", CallLog.Calls.MISSED_TYPE, now - 2 * MINUTE, 0);
        sync(0);
        // Call ids 1 and 1001: a result notice doesn't replace the missed call's.
        for (int i = 0; server.callIds.size() < 1000; i++) server.callIds.put("other" + i, 0);
        Phone.addCall("09812345678", CallLog.Calls.INCOMING_TYPE, now - MINUTE, 30);
        sync(0);
        assertEquals(2, server.syncs.size());
        assertEquals(Set.of("Missed call from Ravi Kumar", "Call from Meena Iyer · 30s"), new HashSet<>(titles()));
        // Two titles rather than three show the second sync did not notify the first call again.
        assertEquals(2, titles().size());
    }

    @Test
    public void aFailedBatchIsRetriedThenGivenUp() throws Exception {
        paired();
        Phone.grant("android.permission.READ_CALL_LOG");
        Phone.addCall("09812345678", CallLog.Calls.INCOMING_TYPE, now - MINUTE, 30);
        // Sets the server's sync failure count to 2.
        server.failingSyncs = 2;
        // The failing run asks for a retry, records the 503 in last_error and leaves last_call_ts
        // unset, so the call is sent again later.
        assertEquals(ListenableWorker.Result.retry(), sync(0));
        assertEquals("Exception: sync HTTP 503", prefs.getString("last_error", ""));
        assertFalse(prefs.contains("last_call_ts"));
        // At run attempt 3 a failing run returns failure instead of retry; the next attempt-0 run
        // succeeds and advances last_call_ts to the call's time.
        assertEquals(ListenableWorker.Result.failure(), sync(3));
        assertEquals(ListenableWorker.Result.success(), sync(0));
        assertEquals(now - MINUTE, prefs.getLong("last_call_ts", 0L));
    }
}
