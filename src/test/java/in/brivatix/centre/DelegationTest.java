/*
 * Exercises the notification-delegation service through the binder interface a browser would call,
 * with the calling UID faked to choose which installed browser is calling. setUp installs two
 * browser packages, binds DelegationService with the service action intent and wraps the returned
 * binder in an ITrustedWebActivityService proxy, so every call goes through the stub. Each test
 * then stores a token for one package; calls from a UID without a matching stored token are
 * refused with SecurityException.
 */
package in.brivatix.centre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.trusted.Token;

import binding.DelegationBinder;
import store.SharedPreferencesTokenStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class DelegationTest {
    public ITrustedWebActivityService service;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        Phone.grantAll();
        Phone.installChrome("com.android.chrome", true);
        Phone.installChrome("com.other.browser", true);
        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE");
        service = ITrustedWebActivityService.Stub.asInterface(
                Robolectric.buildService(DelegationService.class, bind).create().get().onBind(bind));
        // Calls default to Chrome's UID; tests switch it with setCallingUid to act as another
        // caller.
        ShadowBinder.setCallingUid(Phone.uidOf("com.android.chrome"));
    }

    /**
     * Builds the bundle used for notify, cancel and enabled queries: tag "web", the given id, a
     * channel name and a notification created on a "browser" channel.
     */
    public static Bundle args(int id) {
        Bundle args = new Bundle();
        args.putString(DelegationBinder.KEY_PLATFORM_TAG, "web");
        args.putInt(DelegationBinder.KEY_PLATFORM_ID, id);
        args.putString(DelegationBinder.KEY_CHANNEL_NAME, "Lead alerts");
        args.putParcelable(DelegationBinder.KEY_NOTIFICATION, new Notification.Builder(Phone.app(), "browser")
                .setContentTitle("New lead: Asha").setSmallIcon(android.R.drawable.star_on).build());
        return args;
    }

    @Test
    public void storedBrowserPostsCancelsAndListsNotifications() throws Exception {
        new SharedPreferencesTokenStore(Phone.app()).store(Token.create("com.android.chrome", Phone.app().getPackageManager()));
        // The notification arrives on the "browser" channel but is posted on a channel derived
        // from the name: "Lead alerts" becomes "lead_alerts_channel_id".
        assertTrue(service.notifyNotificationWithChannel(args(5)).getBoolean(DelegationBinder.KEY_SUCCESS));
        NotificationManager manager = Phone.app().getSystemService(NotificationManager.class);
        assertEquals("Lead alerts", manager.getNotificationChannel("lead_alerts_channel_id").getName());
        assertEquals("lead_alerts_channel_id", manager.getActiveNotifications()[0].getNotification().getChannelId());
        assertEquals("New lead: Asha", manager.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(service.areNotificationsEnabled(args(5)).getBoolean(DelegationBinder.KEY_SUCCESS));
        assertEquals(1, service.getActiveNotifications().getParcelableArray(DelegationBinder.KEY_ACTIVE_NOTIFICATIONS).length);
        assertEquals(R.drawable.ic_notification_icon, service.getSmallIconId());
        assertNotNull(service.getSmallIconBitmap().getParcelable(DelegationBinder.KEY_SMALL_ICON_BITMAP));
        // 0 is PackageManager.PERMISSION_GRANTED, since setUp granted every permission.
        assertEquals(0, service.extraCommand("checkNotificationPermission", new Bundle(), null).getInt("permissionStatus"));

        // Cancelling with the same tag and id 5 removes the only active notification.
        service.cancelNotification(args(5));
        assertEquals(0, service.getActiveNotifications().getParcelableArray(DelegationBinder.KEY_ACTIVE_NOTIFICATIONS).length);
    }

    @Test
    public void anyOtherCallerIsRefusedAndUnknownCommandsAreUnhandled() throws Exception {
        // Before any token is stored, even Chrome's UID is refused, so the token store and not the
        // UID alone decides access.
        assertThrows(SecurityException.class, () -> service.getSmallIconId());
        new SharedPreferencesTokenStore(Phone.app()).store(Token.create("com.android.chrome", Phone.app().getPackageManager()));
        ShadowBinder.setCallingUid(Phone.uidOf("com.other.browser"));
        // With Chrome's token stored, another browser's UID is refused and nothing gets posted.
        assertThrows(SecurityException.class, () -> service.notifyNotificationWithChannel(args(6)));
        assertEquals(0, Phone.notifications().size());
        ShadowBinder.setCallingUid(Phone.uidOf("com.android.chrome"));
        // An unrecognised command returns null rather than a result bundle.
        assertNull(service.extraCommand("getNotificationPermissionRequestPendingIntent", new Bundle(), null));
    }
}
