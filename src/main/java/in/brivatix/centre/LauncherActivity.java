package in.brivatix.centre;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.shortcuts.BrowserLauncherBase;
import app.shortcuts.CustomTabsConfig;

import store.SharedPreferencesTokenStore;

/**
 * Launcher shell of the web app. It uses the first installed and enabled Chrome channel that
 * offers a Custom Tabs service, and sends the user to PermissionGateActivity until every
 * required permission is granted.
 */
public class LauncherActivity extends BrowserLauncherBase {
    @Override
    public final boolean canLaunch() {
        return PermissionGateActivity.hasAllPermissions(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!(PermissionGateActivity.hasAllPermissions(this) || this.isFinishing())) {
            Intent gateIntent = new Intent(this, PermissionGateActivity.class);
            gateIntent.putExtra("next", this.getIntent());
            this.startActivity(gateIntent);
            this.finish();
        }
    }

    @Override
    public final CustomTabsConfig createLaunchConfig() {
        PackageManager pm = this.getPackageManager();
        String chromePackage = null;
        for (String packageName : browserPackages) {
            boolean browserExists;
            try {
                browserExists = pm.getApplicationInfo(packageName, 0).enabled && pm.resolveService(new Intent("android.support.customtabs.action.CustomTabsService").setPackage(packageName), 0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                browserExists = false;
            }
            if (browserExists) {
                chromePackage = packageName;
                break;
            }
        }

        if (chromePackage != null) {
            return new CustomTabsConfig(this, chromePackage, 96375, new SharedPreferencesTokenStore(this));
        }
        return super.createLaunchConfig();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean signedIn = !this.getApplicationContext().getSharedPreferences("nxtcentre_calls", 0).getString("token", "").isEmpty();
        if (signedIn) {
            SyncWorker.scheduleOneTimeSync(this, 3L);
        }
        if (Build.VERSION.SDK_INT > 26) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            return;
        }
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }

    public static final String[] browserPackages = new String[]{"com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary"};

}
