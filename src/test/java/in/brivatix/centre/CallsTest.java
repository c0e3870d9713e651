/*
 * Drives the call-state receiver and the caller overlay through simulated phone-state broadcasts,
 * and checks what a call with a known lead puts on screen. setUp stores a token, a salt and a
 * server address in the "nxtcentre_calls" preferences. It also saves a one-entry lead directory
 * whose "h" value is hashWithSalt("salt1", "9876543210"), so test numbers that carry those ten
 * digits match lead 12. phoneState sends each broadcast and drains the main looper before
 * assertions run, and overlays counts the views attached to the shadow window manager.
 */
package in.brivatix.centre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import app.leads.CallOverlay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    @Before
    public void setUp() throws Exception {
        Phone.boot();
        Phone.grantAll();
        // Both static fields outlive a single test, so they are reset here; otherwise a view or
        // call flag left by an earlier test would change what the next broadcast does.
        CallStateReceiver.callInProgress = false;
        CallOverlay.overlayView = null;
        Phone.app().getSharedPreferences("nxtcentre_calls", 0).edit().putString("token", "tok")
                .putString("salt", "salt1").putString("server", "https://centre.example").apply();
        CallOverlay.saveLeadDirectory(Phone.app(), new JSONArray().put(new JSONObject()
                .put("h", SyncWorker.hashWithSalt("salt1", "9876543210")).put("id", 12)
                .put("n", "Ravi Kumar").put("s", "Hot lead").put("o", "Class 10")));
    }

    public static void phoneState(String state, String number) {
        Phone.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
        // Idling the main looper delivers the broadcast and runs anything it posted, so callers
        // can assert as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(Phone.app().getSystemService(WindowManager.class))).getViews().size();
    }

    @Test
    public void leadCallShowsTheOverlayWhoseButtonsWork() throws Exception {
        // The dashed, zero-prefixed form "098765-43210" still matches lead 12, as the later
        // "+919876543210" ring does.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "098765-43210");
        assertEquals(1, overlays());
        assertTrue(Phone.texts(CallOverlay.overlayView, new java.util.ArrayList<>()).containsAll(java.util.List.of(
                "NxT Centre · LEAD CALLING", "RK", "Ravi Kumar", "Hot lead  ·  Class 10", "Open", "✕")));

        // A drag from y 10 to y 70 at the same x must move the overlay window down by exactly 60
        // in its layout params.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) CallOverlay.overlayView.getLayoutParams();
        int top = params.y;
        long t = SystemClock.uptimeMillis();
        CallOverlay.overlayView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        CallOverlay.overlayView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 70, 0));
        assertEquals(top + 60, params.y);

        Phone.find(CallOverlay.overlayView, "Open").performClick();
        Intent open = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://centre.example/student_crm/lead/12?app=1", open.getDataString());
        assertEquals(0, overlays());

        // Clears the static call flag again before the second ring in this test, as setUp does.
        CallStateReceiver.callInProgress = false;
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        Phone.find(CallOverlay.overlayView, "✕").performClick();
        assertEquals(0, overlays());
    }

    @Test
    public void idleRemovesTheOverlayAndQueuesBothSyncs() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(0, overlays());
        assertEquals(WorkInfo.State.ENQUEUED, Phone.work("nxtcentre-sync-now").get(0).getState());
        WorkInfo late = Phone.work("nxtcentre-sync-late").get(0);
        // Reads the late sync's initial delay from WorkManager's stored spec on a separate thread
        // and waits for it; 90_000 ms is 90 seconds, while the "now" sync is already enqueued.
        assertEquals(90_000L, (long) java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl
                .getInstance(Phone.app()).getWorkDatabase().workSpecDao().getWorkSpec(late.getId().toString()).initialDelay).get());
    }

    @Test
    public void unknownNumberOrSignedOutPhoneShowsNothing() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919999888877");
        assertEquals(0, overlays());
        // Removing only the token stops a known lead's ring from showing anything, and overlayView
        // stays null rather than merely detached.
        Phone.app().getSharedPreferences("nxtcentre_calls", 0).edit().remove("token").apply();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        assertEquals(0, overlays());
        assertNull(CallOverlay.overlayView);
    }

    @Test
    public void outgoingCallShowsOnlyWithinTwoMinutesOfTheCallLink() throws Exception {
        // 121_000 ms is just over two minutes since the call link was stored, so OFFHOOK shows
        // nothing; 60_000 ms falls inside the window and shows the outgoing-call header.
        String pending = new JSONObject().put("uuid", "u").put("tel", "+919876543210").put("at", System.currentTimeMillis() - 121_000L).toString();
        Phone.app().getSharedPreferences("nxtcentre_calls", 0).edit().putString("pending_call", pending).apply();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(0, overlays());
        pending = new JSONObject().put("uuid", "u").put("tel", "+919876543210").put("at", System.currentTimeMillis() - 60_000L).toString();
        Phone.app().getSharedPreferences("nxtcentre_calls", 0).edit().putString("pending_call", pending).apply();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(Phone.texts(CallOverlay.overlayView, new java.util.ArrayList<>()).contains("NxT Centre · CALLING LEAD"));
    }

    @Test
    public void withoutTheOverlayPermissionTheCallNoticeIsANotification() {
        // With overlay drawing refused, the same ring posts notification 7100 on
        // "nxtcentre_caller_id"; its text joins status and class with single spaces, unlike the
        // overlay's double-spaced line.
        ShadowSettings.setCanDrawOverlays(false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        assertEquals(0, overlays());
        Notification notice = shadowOf(Phone.app().getSystemService(android.app.NotificationManager.class)).getNotification(7100);
        assertEquals("nxtcentre_caller_id", notice.getChannelId());
        assertEquals("Lead calling: Ravi Kumar", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hot lead · Class 10", notice.extras.getString(Notification.EXTRA_TEXT));
    }
}
