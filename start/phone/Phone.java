/*
 * The phone's part under Robolectric, for the start and the tests: what the system does at boot,
 * granting permissions, installing a browser, the call log, the user's taps on system screens,
 * launching the app's activities that the app starts, and reading what the app shows and does.
 * No class of the app is replaced here.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import chrome.ChromeStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
    public static final String PACKAGE = "in.brivatix.centre";
    public static final String[] RUNTIME_PERMISSIONS = {
            "android.permission.READ_CALL_LOG", "android.permission.CALL_PHONE",
            "android.permission.READ_PHONE_STATE", "android.permission.POST_NOTIFICATIONS"};

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the system starts with the app: the manifest's startup provider, the call log, a validated network. */
    public static void boot() {
        // A new process: no WorkManager left from an earlier run in this JVM.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // AppInitializer remembers which initializers ran; cleared so the startup provider set up
        // below runs them again.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network has internet and is validated, so the app sees an online phone.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // This must come after the static fields are cleared, or the initializers would find the
        // old instances.
        Robolectric.setupContentProvider(InitializationProvider.class, PACKAGE + ".androidx-startup");
        // Under CallLog.AUTHORITY, so queries to CallLog.Calls.CONTENT_URI reach it. addCall needs
        // boot first.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Every runtime permission the app asks for, and display over other apps. */
    public static void grantAll() {
        grant(RUNTIME_PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Installs a browser with a Custom Tabs service served by ChromeStandIn. */
    public static void installChrome(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        // A uid in 10000..10999 taken from the name's hash; the same name always gives the same
        // uid. Two names can share one.
        info.applicationInfo.uid = 10000 + Math.abs(packageName.hashCode() % 1000);
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(new Signature[] {
                new Signature(packageName.getBytes()), new Signature("release".getBytes())});
        shadowOf(app().getPackageManager()).installPackage(info);
        // Looking up the packages of this uid then gives this browser.
        shadowOf(app().getPackageManager()).setPackagesForUid(info.applicationInfo.uid, packageName);
        ComponentName service = new ComponentName(packageName, ChromeStandIn.class.getName());
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app().getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        Intent bind = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(packageName);
        // Binding with this intent returns the binder of one ChromeStandIn created here. Every
        // bind gets that same instance.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                Robolectric.buildService(ChromeStandIn.class, bind).create().get().onBind(bind));
    }

    public static int uidOf(String packageName) throws Exception {
        return app().getPackageManager().getPackageInfo(packageName, 0).applicationInfo.uid;
    }

    public static void addCall(String number, int type, long date, int duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** Lets the main looper's time and the app's background work run for the given seconds. */
    public static void run(double seconds) throws InterruptedException {
        // One step is 100 ms of main-looper time plus 20 ms of real sleep for background threads.
        // 5 s gives 50 steps; 0.15 s rounds up to 2.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Then runs whatever is due at the final looper time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the phone until the condition holds, for at most the given real seconds; returns whether it held. */
    public static boolean runUntil(java.util.concurrent.Callable<Boolean> condition, double seconds) throws Exception {
        // The deadline is real time, not looper time. A condition that already holds returns true
        // without running anything.
        long deadline = System.nanoTime() + (long) (seconds * 1e9);
        while (!condition.call()) {
            if (System.nanoTime() > deadline) return false;
            run(0.1);
            Thread.sleep(30);
        }
        return true;
    }

    /** Launches each activity of the app that was started, the way the system does; returns the last. */
    public static Activity follow(Activity current, List<Intent> external) {
        // Drains started activities in order. Activities of the app are launched here; all other
        // intents, including implicit ones, go to external.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            ComponentName component = next.getComponent();
            if (component != null && component.getPackageName().equals(PACKAGE)) {
                try {
                    // setup runs create, start and resume. Activities started by the new one are
                    // picked up by the same loop.
                    current = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), next).setup().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                external.add(next);
            }
        }
        return current;
    }

    /** The texts an activity shows, top to bottom. */
    public static List<String> texts(View view, List<String> into) {
        // Only the view's own visibility is checked, so text inside a hidden parent is still
        // listed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /** Finds the view showing exactly this text. */
    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    public static View find(View view, String text) {
        // Returns the first match depth-first, visible or not; null if none.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    public static List<WorkInfo> work(String uniqueName) throws Exception {
        // Blocks until WorkManager answers.
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork(uniqueName).get();
    }
}
