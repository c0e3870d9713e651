/*
 * Starts the launcher activity and follows where it goes: to the permission gate while runtime or
 * overlay permissions are missing, then on to a browser. launch builds and sets up
 * LauncherActivity. Phone.follow returns the activity it lands on and collects intents aimed
 * outside the app into external, which tests read in order. Each test starts from Phone.boot
 * alone, so grants, installed browsers and stored tokens are arranged per test.
 */
package in.brivatix.centre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.provider.Settings;

import store.SharedPreferencesTokenStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    public static final String PAGE = "https://centre.example/student_crm/lead/12?app=1";
    /**
     * Collects outside intents across every follow call within one test, so indexes count from the
     * first one.
     */
    public final List<Intent> external = new ArrayList<>();

    @Before
    public void setUp() {
        Phone.boot();
    }

    public Activity launch(Intent intent) {
        return Phone.follow(Robolectric.buildActivity(LauncherActivity.class, intent).setup().get(), external);
    }

    public Intent viewPage() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE));
    }

    @Test
    public void gateAsksForEverythingAndThenOpensTheAskedPage() {
        // Nothing is granted yet, so launching the lead page stops on the gate, which lists four
        // items and an "Allow all" button.
        PermissionGateActivity gate = (PermissionGateActivity) launch(viewPage());
        assertTrue(Phone.texts(gate).containsAll(Arrays.asList("Call history", "Phone calls", "Notifications", "Display over other apps", "Allow all")));

        Phone.find(gate, "Allow all").performClick();
        assertEquals(Arrays.asList(Phone.RUNTIME_PERMISSIONS), Arrays.asList(shadowOf(gate).getLastRequestedPermission().requestedPermissions));
        Phone.grant(Phone.RUNTIME_PERMISSIONS);
        // Request code 51 with four zero results reports every runtime permission granted, after
        // which the gate sends the user to the overlay setting.
        gate.onRequestPermissionsResult(51, Phone.RUNTIME_PERMISSIONS, new int[] {0, 0, 0, 0});
        Phone.follow(gate, external);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, external.get(0).getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // Once overlay drawing is allowed, resuming the gate forwards the originally asked page to
        // LauncherActivity and finishes the gate.
        gate.onResume();
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PAGE, next.getDataString());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void blockedPermissionAndAppSettingsButtonOpenTheAppsSettings() {
        PermissionGateActivity gate = (PermissionGateActivity) launch(new Intent());
        // With CALL_PHONE marked as already asked, "Allow all" requests nothing and opens the
        // app's settings instead, so together with the settings button there are two identical
        // settings intents.
        gate.getSharedPreferences("nxtcentre_asked", 0).edit().putBoolean("android.permission.CALL_PHONE", true).apply();
        Phone.find(gate, "Allow all").performClick();
        assertNull(shadowOf(gate).getLastRequestedPermission());
        Phone.find(gate, "Open app settings").performClick();
        Phone.follow(gate, external);
        for (Intent intent : external) {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
            assertEquals("package:in.brivatix.centre", intent.getDataString());
        }
        assertEquals(2, external.size());
        gate.onBackPressed();
        assertTrue(gate.isFinishing());
    }

    @Test
    public void launcherOpensTheWebAppInChromeAsTrustedWebActivity() throws Exception {
        Phone.grantAll();
        Phone.installChrome("com.android.chrome", true);
        Phone.app().getSharedPreferences("nxtcentre_calls", 0).edit().putString("token", "tok").apply();
        Activity launcher = launch(new Intent(Intent.ACTION_MAIN));
        // Lets the launcher's posted work run before its outgoing intents are followed.
        Phone.run(0.5);
        Phone.follow(launcher, external);
        Intent twa = external.get(0);
        assertEquals("com.android.chrome", twa.getPackage());
        assertEquals("https://centre.example/student_crm/?app=1", twa.getDataString());
        assertTrue(twa.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));
        PendingIntent session = twa.getParcelableExtra("android.support.customtabs.extra.SESSION_ID");
        // The session travels as a PendingIntent with request code 96375, and launching stores
        // Chrome in the token store, which DelegationTest shows is what lets Chrome's calls
        // through.
        assertEquals(96375, shadowOf(session).getRequestCode());
        assertTrue(new SharedPreferencesTokenStore(Phone.app()).load().matches("com.android.chrome", Phone.app().getPackageManager()));
        // A dynamic site-settings shortcut is published for the origin alone and pinned to
        // Chrome's package.
        ShortcutInfo shortcut = Phone.app().getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        assertEquals("android.support.customtabs.action.SITE_SETTINGS_SHORTCUT", shortcut.getId());
        assertEquals("https://centre.example", shortcut.getIntent().getDataString());
        assertEquals("com.android.chrome", shortcut.getIntent().getPackage());
        assertEquals(1, Phone.work("nxtcentre-sync-now").size());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void withoutEnabledChromeTheLeadPageGoesToTheBrowser() throws Exception {
        Phone.grantAll();
        launch(viewPage());
        Phone.run(0.5);
        assertEquals(Intent.ACTION_VIEW, external.get(0).getAction());
        assertEquals(PAGE, external.get(0).getDataString());
        assertNull(external.get(0).getPackage());
        // The fallback VIEW intent names no package, and nothing is written to the token store.
        assertFalse(Phone.app().getSharedPreferences("nxtcentre_token_store", 0).contains("token"));

        Phone.installChrome("com.android.chrome", false);
        Phone.installChrome("com.chrome.beta", true);
        // The activity is only created and not set up, so createLaunchConfig runs without its
        // lifecycle; with Chrome installed as false and the beta as true, the beta is chosen.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).get();
        assertEquals("com.chrome.beta", launcher.createLaunchConfig().browserPackage);
    }
}
