/*
 * Handles clicks on the permission screen's buttons, with the behaviour picked by an integer kind
 * fixed at construction. Kinds 0 and 1 cast the context to PermissionGateActivity, so for those
 * kinds the listener must be built with that activity. Kind 0 walks every PermissionGroup from
 * CallOverlay.getRequiredPermissions and records each permission it requests in the
 * nxtcentre_asked preferences. On a later click, that record lets it tell a permanently denied
 * permission from one that was never asked.
 */
package app.leads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import in.brivatix.centre.PermissionGateActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shared click listener for the permission screen's buttons. {@link #kind}
 * selects the button's behaviour:
 * <ul>
 *   <li>0 — request every missing runtime permission, sending the user to the
 *       app's settings screen once Android stops asking; with everything
 *       granted, move on to the overlay permission;</li>
 *   <li>1 — open the app's settings screen;</li>
 *   <li>any other — {@link CallOverlay#dismissOverlay}.</li>
 * </ul>
 */
public final class PermissionClickListener implements View.OnClickListener {

    public final int kind;
    public final Context context;

    public PermissionClickListener(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                PermissionGateActivity activity = (PermissionGateActivity) context;
                ArrayList<String> missing = new ArrayList<>();
                boolean blocked = false;
                // The elements are cast to PermissionGroup one by one, and each group's
                // permissions are checked separately.
                Iterator<?> iterator = CallOverlay.getRequiredPermissions().iterator();
                while (iterator.hasNext()) {
                    for (String permission : ((PermissionGroup) iterator.next()).permissions) {
                        if (activity.checkSelfPermission(permission)
                                != PackageManager.PERMISSION_GRANTED) {
                            missing.add(permission);
                            // Asked before and no rationale shown: Android no longer prompts.
                            if (!activity.shouldShowRequestPermissionRationale(permission)
                                    && activity.getSharedPreferences("nxtcentre_asked",
                                            Context.MODE_PRIVATE).getBoolean(permission, false)) {
                                blocked = true;
                            }
                        }
                    }
                }
                // A single blocked permission is enough to skip the request entirely, because
                // requestPermissions would report a denial without showing any dialog. The user is
                // sent to the app details screen instead.
                if (blocked) {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())));
                    Toast.makeText(activity, "Open Permissions and allow every one, then come back",
                            Toast.LENGTH_LONG).show();
                } else if (!missing.isEmpty()) {
                    // Each permission is marked as asked before the request. After a permanent
                    // denial, the rationale check above then sees false with the flag set and
                    // routes to settings, whereas before the first request the rationale is also
                    // false but the flag is not set yet.
                    for (String permission : missing) {
                        activity.getSharedPreferences("nxtcentre_asked", Context.MODE_PRIVATE)
                                .edit().putBoolean(permission, true).apply();
                    }
                    activity.requestPermissions(missing.toArray(new String[0]), 51);
                } else {
                    // With every runtime permission granted, the overlay permission comes next,
                    // except on low-RAM devices, where this step is skipped. A null
                    // ActivityManager counts as not low-RAM.
                    ActivityManager activityManager =
                            (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    boolean lowRam = activityManager != null && activityManager.isLowRamDevice();
                    if (!lowRam && !Settings.canDrawOverlays(activity)) {
                        activity.openOverlaySettings();
                    }
                }
                break;
            }
            case 1: {
                PermissionGateActivity activity = (PermissionGateActivity) context;
                // Opens the same app details screen as the blocked path above, without checking
                // any permission state first.
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
                Toast.makeText(activity, "Permissions: allow Phone, Call logs and Notifications",
                        Toast.LENGTH_LONG).show();
                break;
            }
            default:
                // This is the only kind that works with any Context, since it never casts to
                // PermissionGateActivity.
                CallOverlay.dismissOverlay(context);
                break;
        }
    }
}
