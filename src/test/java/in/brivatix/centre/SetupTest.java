package in.brivatix.centre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.work.WorkInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    public final List<Intent> external = new ArrayList<>();

    @Before
    public void setUp() {
        Phone.boot();
        ShadowBuild.setManufacturer("Xiaomi");
    }

    public SetupActivity openSetup() {
        // follow resolves the bridge activity to the SetupActivity it opens; external gathers any
        // intents aimed outside the app.
        return (SetupActivity) Phone.follow(Robolectric.buildActivity(BridgeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("nxtcentre://setup"))).setup().get(), external);
    }

    public Intent click(SetupActivity setup, String text) {
        Phone.find(setup, text).performClick();
        return shadowOf(setup).getNextStartedActivity();
    }

    @Test
    public void everyButtonLeadsWhereItSays() throws Exception {
        Phone.grant(Phone.RUNTIME_PERMISSIONS);
        Phone.app().getSharedPreferences("nxtcentre_calls", 0).edit().putString("token", "tok").putString("user_name", "Asha Rao").apply();
        // The periodic sync is scheduled first, so disconnecting has periodic work to cancel.
        SyncWorker.schedulePeriodicSync(Phone.app());
        SetupActivity setup = openSetup();
        assertTrue(Phone.texts(setup).contains("Connected as Asha Rao"));
        String packageUri = "package:in.brivatix.centre";

        // With every runtime permission granted, the first "Allow" found opens the overlay setting
        // for this package.
        Intent overlay = click(setup, "Allow");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(packageUri, overlay.getDataString());
        Intent autoStart = click(setup, "Open Auto-start settings");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, autoStart.getAction());
        assertEquals(packageUri, autoStart.getDataString());
        Intent background = click(setup, "Allow background");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, background.getAction());
        assertEquals(packageUri, background.getDataString());

        // "Sync now" starts no activity; it shows a toast and enqueues the one-off sync.
        assertNull(click(setup, "Sync now"));
        assertEquals("Sync started", ShadowToast.getTextOfLatestToast());
        assertEquals(WorkInfo.State.ENQUEUED, Phone.work("nxtcentre-sync-now").get(0).getState());

        // Disconnecting removes the token, rewrites the status line and cancels both the one-off
        // and the periodic sync work.
        click(setup, "Disconnect this phone");
        assertTrue(Phone.texts(setup).contains("Not connected. Open NxT Centre → Menu → Connect this phone."));
        assertFalse(Phone.app().getSharedPreferences("nxtcentre_calls", 0).contains("token"));
        assertEquals(WorkInfo.State.CANCELLED, Phone.work("nxtcentre-sync-now").get(0).getState());
        assertEquals(WorkInfo.State.CANCELLED, Phone.work("nxtcentre-sync-periodic").get(0).getState());

        Intent back = click(setup, "Back to NxT Centre");
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void permissionBadgeRequestsTheGroupOrOpensSettingsOnceBlocked() throws Exception {
        // Three of the four runtime permissions are granted, which leaves call history as the only
        // one the badge requests.
        Phone.grant("android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE", "android.permission.POST_NOTIFICATIONS");
        Phone.app().getSharedPreferences("nxtcentre_calls", 0).edit().putString("token", "tok").apply();
        SetupActivity setup = openSetup();
        click(setup, "Allow");
        assertEquals(List.of("android.permission.READ_CALL_LOG"), List.of(shadowOf(setup).getLastRequestedPermission().requestedPermissions));
        // Request code 41 with -1 (PackageManager.PERMISSION_DENIED) denies call history. A
        // one-off sync is still queued, and the next "Allow" opens app details with a toast naming
        // the permission.
        setup.onRequestPermissionsResult(41, new String[] {"android.permission.READ_CALL_LOG"}, new int[] {-1});
        assertEquals(1, Phone.work("nxtcentre-sync-now").size());
        Intent settings = click(setup, "Allow");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("Open Permissions and allow Call history", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardsShowOnlyWhenTheyApply() {
        // A non-Xiaomi maker, ignored battery optimisation and no token remove the auto-start,
        // background, sync and disconnect cards, while the back button stays.
        ShadowBuild.setManufacturer("Google");
        shadowOf(Phone.app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("in.brivatix.centre", true);
        List<String> texts = Phone.texts(openSetup());
        for (String absent : new String[] {"Open Auto-start settings", "Allow background", "Sync now", "Disconnect this phone"}) {
            assertFalse(absent, texts.contains(absent));
        }
        assertTrue(texts.contains("Back to NxT Centre"));
    }
}
