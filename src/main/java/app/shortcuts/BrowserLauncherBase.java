/*
 * Runs once per start and then closes. onCreate checks canLaunch, picks the URL, launches it
 * through the config from createLaunchConfig, and registers a shortcut to that URL's origin that
 * uses the same config's browser package. Subclasses override canLaunch and createLaunchConfig.
 * The default config has no browser package, so it takes the fallback path.
 */
package app.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.Collections;

/**
 * Opens the web app: the page a VIEW intent brought, else the default URL from the manifest's
 * meta-data, through createLaunchConfig(); registers the Site Settings shortcut and finishes.
 */
public abstract class BrowserLauncherBase extends Activity {
    public static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";
    public static final String MANAGE_DATA = "android.support.customtabs.action.ACTION_MANAGE_TRUSTED_WEB_ACTIVITY_DATA";

    public boolean canLaunch() {
        return true;
    }

    public CustomTabsConfig createLaunchConfig() {
        return new CustomTabsConfig(this, null, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When canLaunch is false, onCreate returns without calling finish, so the activity stays
        // open.
        if (!canLaunch()) return;
        Uri url = getLaunchUrl();
        CustomTabsConfig config = createLaunchConfig();
        config.launch(url);
        addSiteSettingsShortcut(config, url);
        finish();
    }

    public Uri getLaunchUrl() {
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            return intent.getData();
        }
        try {
            // Reads the meta-data of this activity's own manifest entry, keyed by DEFAULT_URL.
            return Uri.parse(getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData.getString(DEFAULT_URL));
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure for this activity's own component is rethrown unchecked, ending
            // onCreate.
            throw new IllegalStateException(e);
        }
    }

    /** The shortcut opens the browser's site settings for the web app's origin. */
    public void addSiteSettingsShortcut(CustomTabsConfig config, Uri url) {
        ShortcutManager manager = getSystemService(ShortcutManager.class);
        // Without a ShortcutManager no shortcut is added, and the launch itself is unaffected.
        if (manager == null) return;
        Intent siteSettings = new Intent(MANAGE_DATA, new Uri.Builder().scheme(url.getScheme()).authority(url.getAuthority()).build())
                .setPackage(config.browserPackage);
        SiteSettingsShortcuts.addSiteSettingsShortcuts(manager, Collections.singletonList(
                SiteSettingsShortcuts.applySiteSettingsLongLabel(SiteSettingsShortcuts.applySiteSettingsShortLabel(
                        SiteSettingsShortcuts.createSiteSettingsShortcut(this))).setIntent(siteSettings).build()));
    }
}
