/*
 * Posts the ongoing call notification for a lead, links it back into the lead's web page, and
 * makes sure the call and outcome channels exist before anything is posted. getNotificationManager
 * is the gate: on API 26+ it creates either channel that is missing, and it returns null or the
 * bare manager on older releases. showLeadNotification combines createBuilder, for the icon and
 * colour, with buildContentIntent, for the tap target. The deep link's host comes from the
 * nxtcentre_calls preferences, so every link follows the configured server.
 */
package app.leads;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import compat.NotificationChannels;
import format.LeadFormatter;
import in.brivatix.centre.LauncherActivity;

/**
 * Builds and posts the ongoing lead call notification, makes sure both of the
 * app's notification channels exist (API 26+), and builds the deep-link
 * intent into a lead's page.
 */
public abstract class NotificationHelper {

    /**
     * Parsed once when the class loads and set as the accent colour on every builder that
     * createBuilder returns.
     */
    public static final int brandColor = Color.parseColor("#0B2A6F");

    /** Whether notifications are allowed to be posted (always true below 13). */
    public static boolean canPostNotifications(Context context) {
        // POST_NOTIFICATIONS became a runtime permission at API 33, so below that the check
        // short-circuits to true without asking the system.
        return Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** A builder on the given channel with the shared icon and brand colour. */
    @SuppressWarnings("deprecation")
    public static Notification.Builder createBuilder(Context context, String channelId) {
        // Channels exist only from API 26, so older releases use the deprecated constructor and
        // the channelId argument has no effect there.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= 26)
                ? NotificationChannels.newBuilder(context, channelId)
                : new Notification.Builder(context);
        // The icon is looked up by name at run time, and getIdentifier returns 0 when no drawable
        // of that name is packaged.
        int iconResource = context.getResources().getIdentifier(
                "ic_notification_icon", "drawable", context.getPackageName());
        if (iconResource == 0) {
            // Falls back to a platform drawable so setSmallIcon never gets 0, since a notification
            // without a valid small icon is rejected when posted.
            iconResource = android.R.drawable.sym_call_incoming;
        }
        builder.setSmallIcon(iconResource).setColor(brandColor)
                .setAutoCancel(true);
        return builder;
    }

    /** Ongoing "on a call" notification shown while a call is live. */
    public static void showLeadNotification(Context context, LeadRecord lead,
                                            boolean incoming) {
        NotificationManager notificationManager = getNotificationManager(context);
        // Returning quietly here means the call goes on without a notification instead of failing.
        if (notificationManager == null || !canPostNotifications(context)) {
            return;
        }
        // Label and subtitle are joined with a middle dot only when both are non-empty. For
        // example, "L12" and "Pune" give "L12 · Pune", an empty label gives "Pune", and two empty
        // fields give "". Both fields must be non-null, or isEmpty throws.
        StringBuilder detailBuilder = new StringBuilder();
        String leadCode = lead.label;
        if (!leadCode.isEmpty()) {
            detailBuilder.append(leadCode);
        }
        String subtitle = lead.subtitle;
        if (!subtitle.isEmpty()) {
            if (!leadCode.isEmpty()) {
                detailBuilder.append(" \u00b7 ");
            }
            detailBuilder.append(subtitle);
        }
        String detail = detailBuilder.toString();
        // When detail is empty, the text falls back to LeadFormatter.numbered with the lead id, so
        // the second line is never blank. The tap target uses request code 7101, which differs
        // from the notification id 7100 used below.
        @SuppressWarnings("deprecation")
        Notification.Builder builder = createBuilder(context,
                "nxtcentre_caller_id")
                .setContentTitle((incoming ? "Lead calling: "
                        : "Calling lead: ")
                        + lead.name)
                .setContentText(detail.isEmpty()
                        ? LeadFormatter.numbered(
                        lead.id, "Lead #") : detail)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(buildContentIntent(context,
                        lead.id, null, 7101));
        // Before API 26 there are no channel importances, so how prominent the notification is
        // depends on the builder's priority instead.
        if (Build.VERSION.SDK_INT < 26) {
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        // A fixed id means each new call replaces the previous call notification instead of
        // stacking beside it.
        notificationManager.notify(7100, builder.build());
    }

    /** The manager with both channels guaranteed to exist. */
    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context
                .getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Before API 26 there are no channels to create, and a null manager is handed back for the
        // caller to test.
        if (notificationManager == null || Build.VERSION.SDK_INT < 26) {
            return notificationManager;
        }
        // Each channel is created only when its lookup returns null, so this method can be called
        // before every post.
        if (NotificationChannels.getCallChannel(notificationManager)
                == null) {
            NotificationChannel callChannel =
                    NotificationChannels.newCallChannel();
            NotificationChannels.configureCallChannel(callChannel);
            notificationManager.createNotificationChannel(
                    callChannel);
        }
        // The outcome channel gets an extra completeOutcomeChannel step, and both steps run before
        // createNotificationChannel because a channel's settings are fixed once it is registered.
        if (NotificationChannels.getOutcomeChannel(
                notificationManager) == null) {
            NotificationChannel outcomeChannel =
                    NotificationChannels.newOutcomeChannel();
            NotificationChannels.configureOutcomeChannel(outcomeChannel);
            NotificationChannels.completeOutcomeChannel(outcomeChannel);
            notificationManager.createNotificationChannel(
                    outcomeChannel);
        }
        return notificationManager;
    }

    /** Deep link into the lead page from any of our notifications. */
    public static PendingIntent buildContentIntent(Context context, int leadId,
                                                   String resultUuid,
                                                   int requestCode) {
        // Using the application context keeps the preferences lookup the same whichever activity
        // or service calls in.
        SharedPreferences preferences =
                context.getApplicationContext()
                .getSharedPreferences(
                "nxtcentre_calls",
                Context.MODE_PRIVATE);
        // The URL is the server base plus /student_crm/lead/<id>?app=1, with &app_result= added
        // only when resultUuid is exactly 32 lowercase hex characters. For example, leadId 42 with
        // a null uuid gives <base>/student_crm/lead/42?app=1, and a uuid with dashes or capitals
        // is left out.
        String url = preferences.getString(
                "server",
                "https://crm.example")
                + "/student_crm/lead/"
                + leadId
                + "?app=1"
                + (resultUuid != null
                && resultUuid.matches("[0-9a-f]{32}")
                ? "&app_result="
                + resultUuid : "");
        // The explicit component sends the intent to LauncherActivity, while the VIEW action and
        // the Uri carry the page to open.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url), context,
                LauncherActivity.class);
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP clears anything
        // above an existing LauncherActivity instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT replaces the data of an earlier PendingIntent with the same request code,
        // so callers need distinct request codes to keep several links live at once. IMMUTABLE is
        // required for PendingIntents from API 31.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent
                .FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, requestCode,
                intent, pendingFlags);
    }
}
