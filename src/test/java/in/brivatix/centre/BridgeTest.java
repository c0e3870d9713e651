package in.brivatix.centre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import server.CentreServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    public final List<Intent> external = new ArrayList<>();
    public SharedPreferences prefs;
    public CentreServer media;

    @Before
    public void setUp() {
        Phone.boot();
        // The same preferences file CallerPrefs uses, so tests can seed the token, salt and hashes
        // directly.
        prefs = Phone.app().getSharedPreferences("nxtcentre_calls", 0);
    }

    @After
    public void tearDown() {
        if (media != null) media.stop();
    }

    /**
     * external is never cleared, so each test refers to its intents by the order in which they
     * were started.
     */
    public List<Intent> open(String link) {
        Phone.follow(Robolectric.buildActivity(BridgeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get(), external);
        return external;
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers a bare package with the shadow package manager so the activity sees it as
        // installed.
        shadowOf(Phone.app().getPackageManager()).installPackage(info);
    }

    @Test
    public void callLinkDialsOrCallsSyncedLeadsAndRemembersThePendingCall() throws Exception {
        // Five digits are no valid number, so only a toast appears and no intent is started.
        open("nxtcentre://call?tel=98765");
        assertEquals("No valid phone number", ShadowToast.getTextOfLatestToast());
        assertTrue(external.isEmpty());

        // Pairs the phone and caches the hash of 9876543210 salted with "s", so that number counts
        // as a synced lead.
        prefs.edit().putString("token", "tok").putStringSet("hashes", Set.of(SyncWorker.hashWithSalt("s", "9876543210"))).putString("salt", "s").apply();
        // The tel decodes to "+91 98765 43210". Without CALL_PHONE the activity dials it without
        // spaces and saves the uuid and number as the pending call.
        open("nxtcentre://call?uuid=0123456789abcdef0123456789abcdef&tel=%2B91%2098765%2043210");
        assertEquals(Intent.ACTION_DIAL, external.get(0).getAction());
        // %2B is the encoded + of +919876543210 inside the tel: URI.
        assertEquals("tel:%2B919876543210", external.get(0).getDataString());
        JSONObject pending = new JSONObject(prefs.getString("pending_call", ""));
        assertEquals("0123456789abcdef0123456789abcdef", pending.getString("uuid"));
        assertEquals("+919876543210", pending.getString("tel"));

        Phone.grant("android.permission.CALL_PHONE");
        // With CALL_PHONE granted, a synced lead is called directly; 098765-43210 still matches
        // the cached hash.
        open("nxtcentre://call?uuid=not-a-uuid&tel=098765-43210");
        assertEquals(Intent.ACTION_CALL, external.get(1).getAction());
        // 09999888877 has no cached hash, so even with the permission the activity only dials.
        open("nxtcentre://call?tel=09999888877");
        assertEquals(Intent.ACTION_DIAL, external.get(2).getAction());
        // The pending call still holds the first uuid, so neither the invalid uuid nor the call
        // without one replaced it.
        assertEquals("0123456789abcdef0123456789abcdef", new JSONObject(prefs.getString("pending_call", "")).getString("uuid"));
    }

    @Test
    public void syncLinkQueuesASyncWhenPairedElseOpensSetup() throws Exception {
        open("nxtcentre://sync");
        // When unpaired, no sync work is queued.
        assertEquals(0, Phone.work("nxtcentre-sync-now").size());
        prefs.edit().putString("token", "tok").apply();
        open("nxtcentre://sync");
        assertEquals("Syncing calls…", ShadowToast.getTextOfLatestToast());
        // Once a token exists, the link shows a toast and queues exactly one unique work.
        assertEquals(1, Phone.work("nxtcentre-sync-now").size());
    }

    @Test
    public void whatsAppLinkOpensTheChatInTheInstalledApp() {
        open("nxtcentre://wa?phone=12345&text=Hi");
        assertEquals("This lead has no valid phone number", ShadowToast.getTextOfLatestToast());
        open("nxtcentre://wa?phone=09876543210&text=Hi%20there");
        // The leading 0 is dropped and 91 put in front. With no chat package installed, the intent
        // has no package, so any handler may take it.
        assertEquals("https://wa.me/919876543210?text=Hi%20there", external.get(0).getDataString());
        assertNull(external.get(0).getPackage());
        install("com.whatsapp.w4b");
        open("nxtcentre://wa?phone=%2B91%2098765%2043210");
        // A missing text parameter leaves text= empty, and the link is now tied to the one
        // installed package.
        assertEquals("https://wa.me/919876543210?text=", external.get(1).getDataString());
        assertEquals("com.whatsapp.w4b", external.get(1).getPackage());
        install("com.whatsapp");
        open("nxtcentre://wa?phone=9876543210&text=Hi");
        // With both packages installed, the link goes to the one installed second.
        assertEquals("com.whatsapp", external.get(2).getPackage());
    }

    @Test
    public void mediaIsDownloadedAndSharedOrFallsBackToTheTextChat() throws Exception {
        install("com.whatsapp");
        media = new CentreServer("s");
        // Serves HTTPS on a free port, chosen by passing 0, with the test keystore. The handler
        // answers brochure.pdf with 200 and any other path with 404, sending the same bytes either
        // way.
        int port = media.startHttps(0, "target/centre.p12", "changeit");
        media.servers.get(0).createContext("/media/", exchange -> {
            byte[] pdf = "%PDF-1.4 brochure".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("brochure.pdf") ? 200 : 404, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        String base = "https://centre.example:" + port + "/media/";
        open("nxtcentre://wa?phone=9876543210&text=Fees&mime=application/pdf&media=" + Uri.encode(base + "brochure.pdf"));
        // The download runs in the background, so the test polls, with a limit of 10, until one
        // intent has been collected and none is waiting.
        assertTrue(Phone.runUntil(() -> Phone.follow(null, external) == null && external.size() == 1, 10));
        Intent share = external.get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals("com.whatsapp", share.getPackage());
        // The share carries a chat id built from the same number, and the text as its caption.
        assertEquals("919876543210@s.whatsapp.net", share.getStringExtra("jid"));
        assertEquals("Fees", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI under the app's fileprovider authority, and its
        // bytes match what the server sent.
        assertEquals("content://in.brivatix.centre.fileprovider/wa_share/" + stream.getLastPathSegment(), stream.toString());
        assertEquals("%PDF-1.4 brochure", new String(Phone.app().getContentResolver().openInputStream(stream).readAllBytes(), StandardCharsets.UTF_8));

        // gone.pdf gets a 404, so the activity falls back to the chat link, with the media URL on
        // a new line after the text and no jid extra.
        open("nxtcentre://wa?phone=9876543210&text=Fees&media=" + Uri.encode(base + "gone.pdf"));
        assertTrue(Phone.runUntil(() -> Phone.follow(null, external) == null && external.size() == 2, 10));
        assertEquals(Intent.ACTION_VIEW, external.get(1).getAction());
        assertEquals("https://wa.me/919876543210?text=" + Uri.encode("Fees\n" + base + "gone.pdf"), external.get(1).getDataString());
        assertFalse(external.get(1).hasExtra("jid"));
    }
}
