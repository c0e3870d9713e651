/*
 * Serves the browser's notification calls through the service's NotificationManager: it posts,
 * cancels and lists notifications, reports the small icon, and forwards extra commands to the
 * service's helpers. Each entry point starts with checkCaller; getSmallIconBitmap reaches it
 * through getSmallIconId. checkCaller compares every package of the calling uid with the Token
 * loaded from the token store. The browser names channels, channelId maps each name to an id, and
 * the channel is created on the first notify.
 */
package binding;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.trusted.Token;

import java.util.Locale;

import app.shortcuts.DelegateHandler;

import in.brivatix.centre.DelegationService;

/**
 * The binder DelegationService hands to the browser. Only the browser whose Token the service's
 * token store holds is served; any other caller gets a SecurityException.
 */
public final class DelegationBinder extends ITrustedWebActivityService.Stub {
    public static final String KEY_PLATFORM_TAG = "android.support.customtabs.trusted.PLATFORM_TAG";
    public static final String KEY_PLATFORM_ID = "android.support.customtabs.trusted.PLATFORM_ID";
    public static final String KEY_NOTIFICATION = "android.support.customtabs.trusted.NOTIFICATION";
    public static final String KEY_CHANNEL_NAME = "android.support.customtabs.trusted.CHANNEL_NAME";
    public static final String KEY_SUCCESS = "android.support.customtabs.trusted.NOTIFICATION_SUCCESS";
    public static final String KEY_ACTIVE_NOTIFICATIONS = "android.support.customtabs.trusted.ACTIVE_NOTIFICATIONS";
    public static final String KEY_SMALL_ICON_BITMAP = "android.support.customtabs.trusted.SMALL_ICON_BITMAP";

    public final DelegationService service;

    public DelegationBinder(DelegationService service) {
        this.service = service;
    }

    public void checkCaller() {
        // A missing or empty token store leaves verified null, and then every caller is rejected.
        Token verified = service.tokenStore == null ? null : service.tokenStore.load();
        // A uid may be shared by several packages, so a match by any one of them is enough.
        String[] packages = service.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (verified != null && packages != null) {
            for (String packageName : packages) {
                if (verified.matches(packageName, service.getPackageManager())) return;
            }
        }
        throw new SecurityException("Caller is not the verified browser of this app");
    }

    public static String channelId(String channelName) {
        // For example "Lead Updates" becomes "lead_updates_channel_id"; only spaces are replaced,
        // and names that differ only in case share one channel.
        return channelName.toLowerCase(Locale.ROOT).replace(' ', '_') + "_channel_id";
    }

    public static Bundle success(boolean success) {
        Bundle result = new Bundle();
        result.putBoolean(KEY_SUCCESS, success);
        return result;
    }

    public boolean channelEnabled(String channelName) {
        NotificationChannel channel = service.notificationManager.getNotificationChannel(channelId(channelName));
        // Off when the app's notifications are disabled or when the channel exists with importance
        // NONE; a channel not yet created counts as on.
        return service.notificationManager.areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    @Override
    public Bundle areNotificationsEnabled(Bundle args) {
        checkCaller();
        return success(channelEnabled(args.getString(KEY_CHANNEL_NAME)));
    }

    @Override
    public Bundle notifyNotificationWithChannel(Bundle args) {
        checkCaller();
        String channelName = args.getString(KEY_CHANNEL_NAME);
        NotificationManager manager = service.notificationManager;
        String channelId = channelId(channelName);
        // The channel is created once with default importance; later calls leave it as the user
        // set it.
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Checked after creation, so a channel the user switched off gives success false and
        // nothing is posted.
        if (!channelEnabled(channelName)) return success(false);
        // recoverBuilder rebuilds the browser's notification so that it can be moved onto this
        // app's channel id.
        Notification notification = Notification.Builder.recoverBuilder(service, (Notification) args.getParcelable(KEY_NOTIFICATION))
                .setChannelId(channelId).build();
        // Tag and id form the same key that cancelNotification uses to remove the notification.
        manager.notify(args.getString(KEY_PLATFORM_TAG), args.getInt(KEY_PLATFORM_ID), notification);
        return success(true);
    }

    @Override
    public void cancelNotification(Bundle args) {
        checkCaller();
        service.notificationManager.cancel(args.getString(KEY_PLATFORM_TAG), args.getInt(KEY_PLATFORM_ID));
    }

    @Override
    public Bundle getActiveNotifications() {
        checkCaller();
        Bundle result = new Bundle();
        result.putParcelableArray(KEY_ACTIVE_NOTIFICATIONS, service.notificationManager.getActiveNotifications());
        return result;
    }

    @Override
    public int getSmallIconId() {
        checkCaller();
        // -1 means the icon id has not been looked up yet; the first call fills the service's
        // field and later calls reuse it.
        if (service.smallIconId == -1) service.smallIconId = service.getSmallIconId();
        return service.smallIconId;
    }

    @Override
    public Bundle getSmallIconBitmap() {
        // The caller check happens inside getSmallIconId.
        int iconId = getSmallIconId();
        Bundle result = new Bundle();
        // With no icon the bundle comes back empty rather than holding a null bitmap.
        if (iconId != -1) {
            result.putParcelable(KEY_SMALL_ICON_BITMAP, BitmapFactory.decodeResource(service.getResources(), iconId));
        }
        return result;
    }

    @Override
    public Bundle extraCommand(String commandName, Bundle args, IBinder callback) {
        checkCaller();
        // Helpers are asked in order and the first non-null answer wins; if all return null, null
        // tells the browser the command is unhandled.
        for (DelegateHandler helper : service.helpers) {
            Bundle result = helper.handleExtraCommand(service, commandName, args);
            if (result != null) return result;
        }
        return null;
    }
}
