/*
 * Builds the Site Settings shortcut through chained ShortcutInfo.Builder helpers, then registers
 * finished shortcuts with the ShortcutManager.
 */
package app.shortcuts;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.List;

/**
 * Helpers for building and registering the Site Settings dynamic shortcut.
 */
public abstract class SiteSettingsShortcuts {
    public static ShortcutInfo.Builder createSiteSettingsShortcut(BrowserLauncherBase launcher) {
        // The launcher serves as the builder's Context, and the string is the shortcut id.
        return new ShortcutInfo.Builder(launcher, "android.support.customtabs.action.SITE_SETTINGS_SHORTCUT");
    }

    public static ShortcutInfo.Builder applySiteSettingsShortLabel(ShortcutInfo.Builder builder) {
        return builder.setShortLabel("Site Settings");
    }

    public static ShortcutInfo.Builder applySiteSettingsLongLabel(ShortcutInfo.Builder builder) {
        return builder.setLongLabel("Manage website notifications, permissions, etc.");
    }

    /**
     * The raw list should hold built ShortcutInfo objects.
     */
    public static void addSiteSettingsShortcuts(ShortcutManager manager, List list) {
        manager.addDynamicShortcuts(list);
    }
}
