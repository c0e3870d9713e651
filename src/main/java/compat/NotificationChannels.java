/*
 * Gives callers the ids, names and settings of the notification channels. The get methods look a
 * channel up by id and return null until it exists. The new methods build a channel with high
 * importance, and the configure and complete methods add description, lock-screen visibility,
 * vibration and badge. Registering the channel is left to the caller.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's two notification channels (API 26+): "nxtcentre_caller_id" for the ongoing lead call
 * notice and "nxtcentre_calls" for missed-call and call-result reminders.
 */
public abstract class NotificationChannels {
    public static final String CALL_CHANNEL_ID = "nxtcentre_caller_id";
    public static final String OUTCOME_CHANNEL_ID = "nxtcentre_calls";

    public static Notification.Builder newBuilder(Context context, String channelId) {
        // This two-argument Builder constructor exists from API 26.
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel getCallChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CALL_CHANNEL_ID);
    }

    public static NotificationChannel newCallChannel() {
        // IMPORTANCE_HIGH makes a sound and can show the notice on top of the screen.
        return new NotificationChannel(CALL_CHANNEL_ID, "Lead calls", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureCallChannel(NotificationChannel channel) {
        channel.setDescription("Shows which lead is on the line during a call");
        // VISIBILITY_PUBLIC shows the full notice on a locked screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static NotificationChannel getOutcomeChannel(NotificationManager manager) {
        return manager.getNotificationChannel(OUTCOME_CHANNEL_ID);
    }

    public static NotificationChannel newOutcomeChannel() {
        return new NotificationChannel(OUTCOME_CHANNEL_ID, "Call results", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureOutcomeChannel(NotificationChannel channel) {
        channel.setDescription("Missed calls from leads and reminders to add a call result");
    }

    public static void completeOutcomeChannel(NotificationChannel channel) {
        // Like other channel settings, these count only if set before the channel is first
        // created; after that the system keeps the user's choice.
        channel.enableVibration(true);
        channel.setShowBadge(true);
    }
}
