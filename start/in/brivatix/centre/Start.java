/*
 * Runs the app inside Robolectric as one scripted session, driven by system properties. It boots
 * the simulated phone first, then applies permissions, an optional browser package and call log
 * entries. After that it launches one activity per link, or a single launcher tap when no link is
 * given, and calls report after each launch. report starts the activities the screen asked for and
 * lets simulated time pass. It then prints what came out: external intents, toasts, notifications,
 * work states, shortcuts and the visible texts of the last screen. The two counters outlive each
 * report, so later reports print only what appeared since the one before.
 */
package in.brivatix.centre;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import androidx.browser.trusted.Token;
import androidx.work.WorkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import store.SharedPreferencesTokenStore;

/**
 * Starts the app under Robolectric the way a phone does and prints what it shows and does.
 * System properties (the phone's part):
 *   link   deep links (nxtcentre://...) or web app pages, opened one after another, space
 *          separated; without one the app's icon is tapped
 *   grant  "all", or a comma list of runtime permissions (READ_CALL_LOG, ...) and "overlay"
 *   chrome the package of an installed Chrome channel, e.g. com.android.chrome
 *   calls  call log entries number:type:minutesAgo:seconds, comma separated (type 1 in, 2 out, 3 missed)
 *   wait   seconds the phone runs after each step (5)
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Count of notifications already printed; report prints only the entries past this index and
     * then moves it to the list's current size.
     */
    public int notificationsShown;
    /**
     * Shown-toast count seen so far; a toast is printed only when the total grows past it, so if
     * several toasts appear in one step, only the latest one's text is printed.
     */
    public int toastsShown;

    @Test
    public void start() throws Exception {
        // Must come first: it clears WorkManager and AppInitializer statics left by earlier runs
        // and registers the call log provider that addCall inserts into.
        Phone.boot();
        String grant = System.getProperty("grant", "");
        // An empty property splits into one empty string, which the isEmpty check skips;
        // "READ_CALL_LOG" becomes "android.permission.READ_CALL_LOG", while "all" grants the four
        // listed runtime permissions plus overlay.
        for (String permission : grant.split(",")) {
            if (permission.equals("all")) Phone.grantAll();
            else if (permission.equals("overlay")) ShadowSettings.setCanDrawOverlays(true);
            else if (!permission.isEmpty()) Phone.grant("android.permission." + permission);
        }
        // The browser is always installed as enabled.
        if (!System.getProperty("chrome", "").isEmpty()) Phone.installChrome(System.getProperty("chrome"), true);
        for (String call : System.getProperty("calls", "").split(",")) {
            // Skips the single empty string an unset property splits into.
            if (call.isEmpty()) continue;
            String[] parts = call.split(":");
            // Example: "9876543210:3:15:0" inserts a missed call (type 3) dated 15 × 60,000 =
            // 900,000 ms before now, lasting 0 s; an entry with fewer than four fields throws and
            // ends the run.
            Phone.addCall(parts[0], Integer.parseInt(parts[1]), System.currentTimeMillis() - Long.parseLong(parts[2]) * 60_000L, Integer.parseInt(parts[3]));
        }
        String links = System.getProperty("link", "").trim();
        // With no links, one empty string runs the loop once as an icon tap; otherwise links split
        // on any run of whitespace.
        for (String link : links.isEmpty() ? new String[] {""} : links.split("\\s+")) {
            Intent intent;
            if (link.isEmpty()) {
                System.out.println("\n>>> tap the NxT Centre icon");
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            } else {
                System.out.println("\n>>> open " + link);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            }
            // Only nxtcentre: links go to BridgeActivity; web pages and the icon tap go to
            // LauncherActivity, and setClassName pins that component so no intent resolution
            // happens.
            Class<? extends Activity> target = link.startsWith("nxtcentre:") ? BridgeActivity.class : LauncherActivity.class;
            Activity screen = Robolectric.buildActivity(target, intent.setClassName(Phone.PACKAGE, target.getName())).setup().get();
            report(screen);
        }
    }

    public void report(Activity screen) throws Exception {
        List<Intent> external = new ArrayList<>();
        // The first follow starts the activities the screen launched during setup and collects
        // intents for other packages; the second catches those launched while time ran, adding to
        // the same list.
        screen = Phone.follow(screen, external);
        // The default of 5 seconds gives 50 steps of 100 ms on the main looper.
        Phone.run(Double.parseDouble(System.getProperty("wait", "5")));
        screen = Phone.follow(screen, external);
        // Read through the final screen; when no token is stored this is null and the printed flag
        // is false.
        Token browser = new SharedPreferencesTokenStore(screen).load();
        for (Intent intent : external) {
            // Only Custom Tabs launches carry this PendingIntent; its request code tells sessions
            // apart.
            PendingIntent session = intent.getParcelableExtra("android.support.customtabs.extra.SESSION_ID");
            System.out.println("started: " + intent.toUri(0) + (session == null ? ""
                    : " (Custom Tabs session " + shadowOf(session).getRequestCode() + ", browser token stored: "
                    + (browser != null && browser.matches(intent.getPackage(), screen.getPackageManager())) + ")"));
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Notification> notifications = Phone.notifications();
        // Math.min keeps the start index within range if notifications were removed; then nothing
        // is printed and the counter drops to the new size.
        for (Notification n : notifications.subList(Math.min(notificationsShown, notifications.size()), notifications.size())) {
            System.out.println("notification on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notificationsShown = notifications.size();
        // Each of the three unique work names may list several WorkInfo entries, and each one
        // prints its state.
        for (String name : new String[] {"nxtcentre-sync-now", "nxtcentre-sync-periodic", "nxtcentre-sync-late"}) {
            for (WorkInfo info : Phone.work(name)) System.out.println("work " + name + ": " + info.getState());
        }
        for (ShortcutInfo shortcut : screen.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            System.out.println("shortcut: " + shortcut.getShortLabel() + " -> " + shortcut.getIntent().toUri(0));
        }
        System.out.println("screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
        // A finishing screen gets no text dump.
        if (!screen.isFinishing()) {
            // Multi-line texts keep the indent on every line.
            for (String text : Phone.texts(screen)) System.out.println("  | " + text.replace("\n", "\n  | "));
        }
    }
}
