package app.shortcuts;

import android.content.Context;
import android.os.Bundle;

import app.leads.NotificationHelper;

/**
 * Answers the browser's extra command "checkNotificationPermission": whether the web app's
 * notifications may be posted (permissionStatus 0 allow, 1 block). Other commands give null, so the
 * browser sees them unhandled.
 */
public final class DelegateHandler {
    public static final String CHECK_NOTIFICATION_PERMISSION = "checkNotificationPermission";

    public Bundle handleExtraCommand(Context context, String commandName, Bundle args) {
        // Matched exactly, case included.
        if (!CHECK_NOTIFICATION_PERMISSION.equals(commandName)) return null;
        Bundle result = new Bundle();
        result.putInt("permissionStatus", NotificationHelper.canPostNotifications(context) ? 0 : 1);
        // success is true even when blocked; permissionStatus carries the answer.
        result.putBoolean("success", true);
        return result;
    }
}
